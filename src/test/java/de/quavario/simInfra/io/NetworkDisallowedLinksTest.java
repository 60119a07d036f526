/*
 * Reads a gzipped network file that carries turn restrictions, checks two links' parsed
 * restrictions in memory, writes the network back out as plain and as gzipped XML, and compares
 * each output with the decompressed input. performReadWriteRoundTrip runs these steps in order:
 * the in-memory check happens between reading and writing. compareXmlFiles fails the test on the
 * first pair of files that is not similar, and uses nodeToString to render each differing node.
 * Output files stay in outputDir, which setUp creates before any test runs; the temporary
 * decompressed copies are removed in a finally block.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.TurnRestrictionsRegistry;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;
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

class NetworkDisallowedLinksTest {

    /**
     * A relative path, so it resolves against the working directory of the test run; files written
     * here are not deleted afterwards.
     */
    private static final Path outputDir = Paths.get("test/output/de/quavario/simInfra/io/network");

    @BeforeAll
    static void setUp() throws Exception {
        // Does nothing if the directory already exists, so repeated runs pass this step; the
        // writers below need the directory to exist.
        Files.createDirectories(outputDir);
    }

    @Test
    void testSiouxFallsDisallowedLinks() throws Exception {
        // Input file containing disallowed links
        Path networkFile = Paths.get("test/input/de/quavario/simInfra/io/network/network_sioux_falls_disallowedLinks.xml.gz");
        performReadWriteRoundTrip(networkFile);
    }

    private void performReadWriteRoundTrip(Path inputFile) throws Exception {
        Assertions.assertTrue(Files.exists(inputFile), "Input file not found: " + inputFile.toAbsolutePath());

        System.out.println("Processing network file: " + inputFile.getFileName());

        // Load in Memory
        Network network = MStudioNetworkUtils.createNetwork();
        new NetworkReader(network).readFile(inputFile.toString());

        // memory verification
        verifyTurnRestrictionsInMemory(network);

        // Example: "network_sioux_falls_disallowedLinks.xml.gz" becomes
        // "network_sioux_falls_disallowedLinks.xml", and a name ending in plain ".xml" is
        // unchanged; the gz output name then adds ".gz" back.
        String baseOutputFileName = inputFile.getFileName().toString().replaceAll("\\.xml(?:\\.gz)?$", ".xml");
        Path xmlOutputFile = outputDir.resolve(baseOutputFileName);
        Path gzOutputFile = outputDir.resolve(baseOutputFileName + ".gz");

        // Write to uncompressed file
        System.out.println("Writing network to uncompressed file: " + xmlOutputFile.getFileName());
        new NetworkWriter(network).write(xmlOutputFile.toString());

        // Write to compressed file
        System.out.println("Writing network to compressed file: " + gzOutputFile.getFileName());
        // Same writer type as the plain output; the later GZIPInputStream read of this file
        // requires that a ".gz" target yields gzip-compressed data.
        new NetworkWriter(network).write(gzOutputFile.toString());

        System.out.println("Comparing files...");
        // XMLUnit compares files here, so both gzipped sources are first expanded into temporary
        // files.
        Path decompressedInput = Files.createTempFile("decompressed-input-", ".xml");
        Path decompressedGzOutput = Files.createTempFile("decompressed-gz-output-", ".xml");

        try {
            // Decompress original input for the XML comparison
            try (InputStream is = new GZIPInputStream(Files.newInputStream(inputFile))) {
                Files.copy(is, decompressedInput, StandardCopyOption.REPLACE_EXISTING);
            }

            // Compare Input vs Uncompressed Output
            System.out.println("Verifying against: " + xmlOutputFile.getFileName());
            // A failure here calls Assertions.fail, so the compressed output is then never
            // compared.
            compareXmlFiles(decompressedInput, xmlOutputFile);
            System.out.println("Uncompressed output is valid (Matches input XML structure).");

            // Compare Input vs Decompressed Compressed Output
            System.out.println("Verifying against: " + gzOutputFile.getFileName());
            try (InputStream os = new GZIPInputStream(Files.newInputStream(gzOutputFile))) {
                Files.copy(os, decompressedGzOutput, StandardCopyOption.REPLACE_EXISTING);
            }
            compareXmlFiles(decompressedInput, decompressedGzOutput);
            System.out.println("Compressed output is valid.");

        } finally {
            Files.deleteIfExists(decompressedInput);
            Files.deleteIfExists(decompressedGzOutput);
        }
    }


    private void verifyTurnRestrictionsInMemory(Network network) {
        // --- 1. Verify Link 65_2 ---
        // Expectation: Forbids turn to "68_1"
        Link link1 = network.getLinks().get(Id.createIdForLink("65_2"));
        Assertions.assertNotNull(link1, "Link 65_2 should exist in the network");

        // The reader is expected to store a TurnRestrictionsRegistry object under this key rather
        // than the raw attribute text.
        Object attr1 = link1.getAttributes().getAttribute("disallowedNextLinks");
        Assertions.assertNotNull(attr1, "Link 65_2 should have the 'disallowedNextLinks' attribute");
        Assertions.assertTrue(attr1 instanceof TurnRestrictionsRegistry,
                "Attribute should be of type TurnRestrictionsRegistry, but was " + attr1.getClass().getName());

        TurnRestrictionsRegistry dnl1 = (TurnRestrictionsRegistry) attr1;

        // Check "car" mode
        Set<List<Id<Link>>> carRestrictions1 = dnl1.getRestrictionsForMode("car");
        Assertions.assertFalse(carRestrictions1.isEmpty(), "Link 65_2 should have car restrictions");

        // Check specific restriction: a sequence starting with the forbidden link
        boolean found68_1 = carRestrictions1.stream()
                .anyMatch(seq -> !seq.isEmpty() && seq.get(0).toString().equals("68_1"));
        Assertions.assertTrue(found68_1, "Link 65_2 should forbid turn to 68_1");


        // --- 2. Verify Link 67_2 ---
        // Expectation: Forbids turn to "44_1"
        Link link2 = network.getLinks().get(Id.createIdForLink("67_2"));
        Assertions.assertNotNull(link2, "Link 67_2 should exist");

        // Unlike link 65_2, the type is not asserted before the cast, so a value of another type
        // surfaces as a ClassCastException rather than an assertion message.
        TurnRestrictionsRegistry dnl2 = (TurnRestrictionsRegistry)link2.getAttributes().getAttribute("disallowedNextLinks");
        Assertions.assertNotNull(dnl2, "Link 67_2 should have TurnRestrictionsRegistry object");

        Set<List<Id<Link>>> carRestrictions2 = dnl2.getRestrictionsForMode("car");
        boolean found44_1 = carRestrictions2.stream()
                .anyMatch(seq -> !seq.isEmpty() && seq.get(0).toString().equals("44_1"));

        Assertions.assertTrue(found44_1, "Link 67_2 should forbid turn to 44_1");

        System.out.println("In-Memory Object Verification Passed: Readers correctly parsed JSON to Objects.");
    }

    private void compareXmlFiles(Path expected, Path actual) {
        // Comments and whitespace are ignored. Elements are paired only when their name and every
        // attribute match, so reordered siblings still line up. With checkForSimilar,
        // hasDifferences reports only differences that XMLUnit rates DIFFERENT, not ones it rates
        // SIMILAR.
        final Diff diff = DiffBuilder.compare(expected.toFile())
                .withTest(actual.toFile())
                .ignoreComments()
                .ignoreWhitespace()
                .withNodeMatcher(new DefaultNodeMatcher(ElementSelectors.byNameAndAllAttributes))
                .checkForSimilar()
                .build();

        if (diff.hasDifferences()) {
            final StringBuilder details = new StringBuilder();
            details.append("--- XML files are NOT similar! Found differences: ---\n");
            int i = 1;

            for (final Difference d : diff.getDifferences()) {
                details.append("\n----------- Difference #").append(i++).append(" -----------\n");
                details.append("TYPE: ").append(d.getResult()).append("\n");
                details.append("DETAILS: ").append(d.getComparison().toString()).append("\n");

                // The XPath is taken from the expected (control) side, even when the differing
                // node exists only in the actual file.
                String xpath = d.getComparison().getControlDetails().getParentXPath();
                details.append("LOCATION (PARENT XPATH): ").append(xpath).append("\n");

                final Node expectedNode = d.getComparison().getControlDetails().getTarget();
                final Node actualNode = d.getComparison().getTestDetails().getTarget();

                details.append("  EXPECTED:\n    ").append(nodeToString(expectedNode, "    ")).append("\n");
                details.append("  ACTUAL:\n    ").append(nodeToString(actualNode, "    ")).append("\n");
            }
            details.append("-----------------------------------------------------\n");
            System.err.print(details.toString());
            // The full report goes to standard error; the assertion message only points there.
            Assertions.fail("XML comparison failed. See console error output for detailed differences.");
        }
    }

    private static String nodeToString(Node node, String indent) {
        // A target is null when the node exists on only one side, for example an element that is
        // missing from the output.
        if (node == null) return "(null)";
        try {
            final TransformerFactory tf = TransformerFactory.newInstance();
            final Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // An output property understood by the JDK's built-in transformer; it sets the indent
            // width for nested elements to two spaces.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            final StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(writer));
            // Each following line gets the indent, so a multi-line node stays nested under its
            // EXPECTED or ACTUAL label.
            return writer.toString().trim().replace("\n", "\n" + indent);
        } catch (final Exception e) {
            // A node that fails to serialize becomes a note in the report, so the remaining
            // differences are still printed and the test still fails.
            return "[Error converting node to string: " + e.getMessage() + "]";
        }
    }
}
