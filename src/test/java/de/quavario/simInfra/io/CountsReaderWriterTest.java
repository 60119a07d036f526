package de.quavario.simInfra.io;

import de.quavario.simInfra.countstations.Counts;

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

class CountsReaderWriterTest {

    // Define a base directory for the output files for this test class
    private static final Path outputDir = Paths.get("test/output/de/quavario/simInfra/io/counts");

    @BeforeAll
    static void setUp() throws Exception {
        // Ensure the output directory exists before any tests run
        Files.createDirectories(outputDir);
    }

    @Test
    void testRoundTripForCountsXml() throws Exception {
        // Arrange
        Path countsFile = Paths.get("test/input/de/quavario/simInfra/io/counts/counts_not_zipped.xml");
        // Passes without checking anything when the input file is absent, as the helper returns
        // early.
        performReadWriteRoundTrip(countsFile);
    }

    @Test
    void testRoundTripForCountsXmlGz() throws Exception {
        // Arrange
        Path countsFile = Paths.get("test/input/de/quavario/simInfra/io/counts/count.xml.gz");
        performReadWriteRoundTrip(countsFile);
    }

    /**
     * Helper method that performs the full read-write-verify cycle for a given Counts file.
     * @param inputFile The path to the input counts file (.xml or .xml.gz).
     * @throws Exception if any step of the process fails.
     */
    private void performReadWriteRoundTrip(Path inputFile) throws Exception {
        // Skip test if input file does not exist
        if (!Files.exists(inputFile)) {
            System.out.println("Skipping test because input file not found: " + inputFile.toAbsolutePath());
            return;
        }
        System.out.println("Processing counts file: " + inputFile.getFileName());

        // Arrange
        Counts counts = new Counts();
        new CountsReader(counts).readFile(inputFile.toString());

        // Assert that the reader parsed data correctly
        System.out.println("Running assertions on the loaded counts object...");
        // Guards against a reader that parses nothing, which the XML comparison alone would not
        // catch if both files were empty shells.
        Assertions.assertTrue(counts.getCounts().size() > 0, "Counts object should contain locations/counts.");

        // --- Writer Logic ---
        String baseOutputFileName = inputFile.getFileName().toString().replaceAll("\\.xml(?:\\.gz)?$", ".xml");
        Path xmlOutputFile = outputDir.resolve(baseOutputFileName);
        Path gzOutputFile = outputDir.resolve(baseOutputFileName + ".gz");

        System.out.println("Writing counts to uncompressed file: " + xmlOutputFile.getFileName());
        new CountsWriter(counts).write(xmlOutputFile.toString());

        System.out.println("Writing counts to compressed file: " + gzOutputFile.getFileName());
        new CountsWriter(counts).write(gzOutputFile.toString());
        // --- End Writer Logic ---

        // Assert
        System.out.println("Comparing files...");
        // The input is decompressed so both comparisons run on plain XML.
        Path decompressedInput = Files.createTempFile("decompressed-input-counts-", ".xml");
        Path decompressedGzOutput = Files.createTempFile("decompressed-gz-output-counts-", ".xml");

        try {
            // Decompress original input for comparison baseline
            try (InputStream is = inputFile.toString().endsWith(".gz") ? new GZIPInputStream(Files.newInputStream(inputFile)) : Files.newInputStream(inputFile)) {
                Files.copy(is, decompressedInput, StandardCopyOption.REPLACE_EXISTING);
            }

            // Verify uncompressed output
            System.out.println("Verifying against: " + xmlOutputFile.getFileName());
            compareXmlFiles(decompressedInput, xmlOutputFile);
            System.out.println("Uncompressed output is valid.");

            // Verify compressed output
            System.out.println("Verifying against: " + gzOutputFile.getFileName());
            try (InputStream os = new GZIPInputStream(Files.newInputStream(gzOutputFile))) {
                Files.copy(os, decompressedGzOutput, StandardCopyOption.REPLACE_EXISTING);
            }
            compareXmlFiles(decompressedInput, decompressedGzOutput);
            System.out.println("Compressed output is valid.");

        } finally {
            // Clean up temporary files created for comparison
            Files.deleteIfExists(decompressedInput);
            Files.deleteIfExists(decompressedGzOutput);
        }
    }

    /**
     * Compares two XML files for similarity and, if they differ, fails the test
     * with a detailed report of the differences.
     * @param expected The "expected" file (e.g., the decompressed input).
     * @param actual   The "actual" file (e.g., the output from the writer).
     */
    private void compareXmlFiles(Path expected, Path actual) {
        // Elements are paired by name and every attribute value, so output in a different element
        // order still matches.
        Diff diff = DiffBuilder.compare(expected.toFile())
                .withTest(actual.toFile())
                .ignoreComments()
                .ignoreWhitespace() // This flag covers leading/trailing whitespace in text nodes.
                .withNodeMatcher(new DefaultNodeMatcher(ElementSelectors.byNameAndAllAttributes))
                .checkForSimilar()
                .build();

        if (diff.hasDifferences()) {
            // If differences are found, build a detailed report and print to console.
            StringBuilder details = new StringBuilder();
            details.append("--- XML files are NOT similar! Found differences: ---\n");

            int i = 1;
            for (Difference d : diff.getDifferences()) {
                details.append("\n----------- Difference #").append(i++).append(" -----------\n");
                details.append("TYPE: ").append(d.getResult()).append("\n");
                details.append("DETAILS: ").append(d.getComparison().toString()).append("\n");

                // The control side can lack a node when the output has an extra one, so the XPath
                // may be null.
                String xpath = d.getComparison().getControlDetails().getParentXPath();
                if (xpath != null) {
                    details.append("LOCATION (PARENT XPATH): ").append(xpath).append("\n");
                }

                Node expectedNode = d.getComparison().getControlDetails().getTarget();
                Node actualNode = d.getComparison().getTestDetails().getTarget();

                details.append("  EXPECTED:\n    ").append(nodeToString(expectedNode, "    ")).append("\n");
                details.append("  ACTUAL:\n    ").append(nodeToString(actualNode, "    ")).append("\n");
            }
            details.append("-----------------------------------------------------\n");

            // Print the error to the console before failing the test.
            System.err.print(details.toString());

            // Fail the test with a simple, clean message.
            Assertions.fail("XML comparison failed. See console error output for detailed differences.");
        }
    }

    private static String nodeToString(Node node, String indent) {
        if (node == null) return "(null)";
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            // Re-indents every line after the first so multi-line nodes line up under the EXPECTED
            // and ACTUAL labels.
            return writer.toString().trim().replace("\n", "\n" + indent);
        } catch (Exception e) {
            // Formatting failures are reported inline so the diff report is still printed.
            return "[Error converting node to string: " + e.getMessage() + "]";
        }
    }
}
