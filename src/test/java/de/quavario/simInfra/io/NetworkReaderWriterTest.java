package de.quavario.simInfra.io;

import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Network;

import java.io.InputStream;
import java.io.StringWriter;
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

/**
 * Test class for {@link NetworkReader} and {@link NetworkWriter}.
 * It verifies that network data can be read from a file, and then
 * written back to a file that is structurally similar to the original,
 * both for uncompressed and gzipped formats.
 */
class NetworkReaderWriterTest {

    /**
     * Relative path, resolved against the working directory of the test run; outputs here are kept
     * after the tests finish.
     */
    private static final Path outputDir = Paths.get("test/output/de/quavario/simInfra/io/network");

    @BeforeAll
    static void setUp() throws Exception {
        // Ensure the output directory exists before any test runs.
        Files.createDirectories(outputDir);
    }

    @Test
    void testRoundTripForNetworkXml() throws Exception {
        Path networkFile = Paths.get("test/input/de/quavario/simInfra/io/network/network_railsim_notZipped.xml");
        performReadWriteRoundTrip(networkFile);
    }

    @Test
    void testRoundTripForNetworkXmlGz() throws Exception {
        Path networkFile = Paths.get("test/input/de/quavario/simInfra/io/network/network_railsim.xml.gz");
        performReadWriteRoundTrip(networkFile);
    }

    @Test
    void testRoundTripForLargerNetworCH() throws Exception {
        Path networkFile = Paths.get("test/input/de/quavario/simInfra/io/network/network_ch.xml.gz");
        performReadWriteRoundTrip(networkFile);
    }

    @Test
    void testRoundTripForNetworkBerlinStyle() throws Exception {
        Path networkFile = Paths.get("test/input/de/quavario/simInfra/io/network/network_berlin.xml.gz");
        performReadWriteRoundTrip(networkFile);
    }

    @Test
    void testRoundTripForLargerPtNetworCH() throws Exception {
        Path networkFile = Paths.get("test/input/de/quavario/simInfra/io/network/transitNetwork_ch.xml.gz");
        performReadWriteRoundTrip(networkFile);
    }

    @Test
    void testReadV1AndUpgradeToV2() throws Exception {
        // Arrange
        Path networkFile = Paths.get("test/input/de/quavario/simInfra/io/network/network_v1_test.xml");
        System.out.println("Processing v1 network file: " + networkFile.getFileName());

        // Act: Read the v1 file
        Network network = MStudioNetworkUtils.createNetwork();
        new NetworkReader(network).readFile(networkFile.toString());

        // Assert: Check if data was loaded correctly and defaults were applied
        Assertions.assertTrue(network.getNodes().size() == 15, "Network should contain exactly 15 nodes from the v1 snippet.");
        Assertions.assertTrue(network.getLinks().size() == 23, "Network should contain exactly 23 links from the v1 snippet.");
        // Only the first link in iteration order is checked, so this asserts the default mode on
        // one link, not on all 23.
        Assertions.assertTrue(network.getLinks().values().iterator().next().getAllowedModes().contains("car"), "V1 Links should default to mode 'car'.");

        // Act: Write the network back out in the new v2 format
        Path xmlOutputFile = outputDir.resolve("network_v1_converted_to_v2.xml");
        System.out.println("Writing upgraded network to file: " + xmlOutputFile.getFileName());
        // The output has no ".gz" suffix, so it is written uncompressed; re-reading it below
        // checks that the v2 output parses and keeps the node and link counts.
        new NetworkWriter(network).write(xmlOutputFile.toString());

        // Assert (Round-trip check): Read the new v2 file to ensure it's valid
        Network network2 = MStudioNetworkUtils.createNetwork();
        new NetworkReader(network2).readFile(xmlOutputFile.toString());
        Assertions.assertTrue(network2.getNodes().size() == 15, "Re-read v2 network should still contain exactly 15 nodes.");
        Assertions.assertTrue(network2.getLinks().size() == 23, "Re-read v2 network should still contain exactly 23 links.");
        System.out.println("V1 to V2 conversion round-trip successful.");
    }

    /**
     * Helper method to perform a full round-trip test on a given network file.
     * It handles both compressed and uncompressed outputs and verifies them.
     *
     * @param inputFile The network file to use for the test.
     * @throws Exception if any I/O or parsing error occurs.
     */
    private void performReadWriteRoundTrip(Path inputFile) throws Exception {
        // Fails early with the absolute path, since relative input paths depend on the working
        // directory the tests run from.
        Assertions.assertTrue(Files.exists(inputFile), "Input file not found: " + inputFile.toAbsolutePath());
        System.out.println("Processing network file: " + inputFile.getFileName());

        //Act: Read the source file
        Network network = MStudioNetworkUtils.createNetwork();
        new NetworkReader(network).readFile(inputFile.toString());

        //Assert 1: Check if the network object is populated correctly
        System.out.println("Running assertions on the loaded network object...");
        // Only checks for a nonzero count; the structural comparison below is what catches lost or
        // changed elements.
        Assertions.assertTrue(network.getNodes().size() > 0, "Network should contain nodes.");
        Assertions.assertTrue(network.getLinks().size() > 0, "Network should contain links.");

        // Prepare output file names and paths
        String baseOutputFileName = inputFile.getFileName().toString().replaceAll("\\.xml(?:\\.gz)?$", ".xml");
        Path xmlOutputFile = outputDir.resolve(baseOutputFileName);
        Path gzOutputFile = outputDir.resolve(baseOutputFileName + ".gz");

        // Act: Write the network object to disk (both compressed and uncompressed)
        System.out.println("Writing network to uncompressed file: " + xmlOutputFile.getFileName());
        new NetworkWriter(network).write(xmlOutputFile.toString());

        System.out.println("Writing network to compressed file: " + gzOutputFile.getFileName());
        // The same writer class is given a ".gz" path here, so this test only passes if the writer
        // picks gzip output from the file extension; the output is read back through
        // GZIPInputStream below.
        new NetworkWriter(network).write(gzOutputFile.toString());

        // Assert 2: Compare the original file with the newly written files
        System.out.println("Comparing files...");

        // Decompress the original input file if it's a .gz file, otherwise copy it.
        Path decompressedInput = Files.createTempFile("decompressed-input-", ".xml");
        // Both temp files are created before the try so the finally block can always delete them,
        // even when decompression or comparison throws.
        Path decompressedGzOutput = Files.createTempFile("decompressed-gz-output-", ".xml");

        try {
            // The input is chosen by extension alone: a ".gz" name that isn't really gzipped fails
            // here with an I/O error instead of a comparison failure.
            try (InputStream is = inputFile.toString().endsWith(".gz")
                    ? new GZIPInputStream(Files.newInputStream(inputFile))
                    : Files.newInputStream(inputFile)) {
                Files.copy(is, decompressedInput, StandardCopyOption.REPLACE_EXISTING);
            }

            // Compare original vs. uncompressed output
            System.out.println("Verifying against: " + xmlOutputFile.getFileName());
            // Both comparisons use the decompressed original as the control side, so a difference
            // always reports the input as EXPECTED and the written file as ACTUAL.
            compareXmlFiles(decompressedInput, xmlOutputFile);
            System.out.println("Uncompressed output is valid.");

            // Compare original vs. decompressed compressed output
            System.out.println("Verifying against: " + gzOutputFile.getFileName());
            // The gz output is decompressed to a temp file first because compareXmlFiles reads
            // plain XML files from disk.
            try (InputStream os = new GZIPInputStream(Files.newInputStream(gzOutputFile))) {
                Files.copy(os, decompressedGzOutput, StandardCopyOption.REPLACE_EXISTING);
            }
            compareXmlFiles(decompressedInput, decompressedGzOutput);
            System.out.println("Compressed output is valid.");

        } finally {
            // Clean up temporary decompressed files
            Files.deleteIfExists(decompressedInput);
            // Only the temp copies are deleted; written outputs stay in outputDir for inspection
            // and are overwritten on the next run.
            Files.deleteIfExists(decompressedGzOutput);
        }
    }

    /**
     * Compares two XML files, ignoring comments, whitespace and attribute order.
     * Fails the test and prints detailed differences if they are not structurally similar.
     *
     * @param expected The path to the reference XML file.
     * @param actual   The path to the generated XML file.
     */
    private void compareXmlFiles(Path expected, Path actual) {
        // Create a DiffBuilder instance
        Diff diff = DiffBuilder.compare(expected.toFile())
                .withTest(actual.toFile())
                .ignoreComments()
                .ignoreWhitespace()
                // Match elements by name and all of their attributes
                .withNodeMatcher(new DefaultNodeMatcher(ElementSelectors.byNameAndAllAttributes))
                .checkForSimilar()
                .build();

        // If there are differences, fail the test with a detailed message
        if (diff.hasDifferences()) {
            StringBuilder details = new StringBuilder();
            details.append("--- XML files are NOT similar! Found differences: ---\n");

            int i = 1;

            // Numbering starts at 1 and counts every difference XMLUnit reports, including the
            // ones checkForSimilar rates as similar only.
            for (Difference d : diff.getDifferences()) {
                details.append("\n----------- Difference #").append(i++).append(" -----------\n");
                details.append("TYPE: ").append(d.getResult()).append("\n");
                details.append("DETAILS: ").append(d.getComparison().toString()).append("\n");

                // Get the XPath of the parent node where the difference occurred
                String xpath = d.getComparison().getControlDetails().getParentXPath();
                details.append("LOCATION (PARENT XPATH): ").append(xpath).append("\n");

                // Get the actual DOM nodes and print them for easy comparison
                Node expectedNode = d.getComparison().getControlDetails().getTarget();
                Node actualNode = d.getComparison().getTestDetails().getTarget();

                details.append("  EXPECTED:\n    ").append(nodeToString(expectedNode, "    ")).append("\n");
                details.append("  ACTUAL:\n    ").append(nodeToString(actualNode, "    ")).append("\n");
            }
            details.append("-----------------------------------------------------\n");

            // Print to console for visibility during builds or CI runs
            System.err.print(details.toString());

            // Fail the test with a clear, concise message
            Assertions.fail("XML comparison failed. See console error output for detailed differences.");
        }
    }

    /**
     * Helper method to format an XML DOM node into a readable string.
     *
     * @param node   The node to format.
     * @param indent The indentation string for subsequent lines.
     * @return A formatted string representation of the node.
     */
    private static String nodeToString(Node node, String indent) {
        // A null node means the node is absent on that side of the comparison, so it is printed as
        // a marker, not treated as an error.
        if (node == null) {
            return "(null)";
        }
        try {
            // Use a transformer to get a clean string representation of the XML node
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This key is honored only by the Xalan-derived transformer that ships with the JDK;
            // other implementations ignore it and use their own indent.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            // Trim whitespace and indent all subsequent lines
            return writer.toString().trim().replace("\n", "\n" + indent);
        } catch (Exception e) {
            // Formatting only affects the failure message, so an error here is returned as text
            // and never hides the real comparison failure.
            return "[Error converting node to string: " + e.getMessage() + "]";
        }
    }
}
