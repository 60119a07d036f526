/*
 * Integration tests for FacilitiesReader and FacilitiesWriter: each test reads facilities XML into
 * a scenario container or builds a Facilities object by hand, writes it back into a shared output
 * directory, and checks the result. The round-trip tests write both a plain and a gzip copy,
 * decompress the gzip copy and the input into temporary files, then compare each with XMLUnit. The
 * v1 test checks selected values after the first read and again after reading back the written
 * file. The link test inspects the raw written text, and setUp must create the output directory
 * before any writer runs.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioScenarioContainer;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.FacilityActivityOption;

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
import org.xmlunit.diff.ElementSelector;
import org.xmlunit.diff.ElementSelectors;

/**
 * This test class provides an integration test for the FacilitiesReader and FacilitiesWriter.
 * It covers multiple file types (standard v2, compressed v2, and legacy v1),
 * content verification, and the v1-to-v2 conversion process with attribute handling.
 */
class FacilitiesReaderWriterTest {

    /**
     * Relative path, so it resolves against the JVM working directory; files written here are kept
     * after the run, while temporary copies are deleted.
     */
    private static final Path outputDir = Paths.get("test/output/de/quavario/simInfra/io/facilities");

    @BeforeAll
    static void setUp() throws Exception {
        // Does nothing if the directory already exists, so repeated runs don't fail here.
        Files.createDirectories(outputDir);
    }

    /**
     * Tests that a standard, uncompressed facilities XML file can be read and then written to a similar new file.
     */
    @Test
    void testRoundTripForFacilitiesXml() throws Exception {
        Path facilitiesFile = Paths.get("test/input/de/quavario/simInfra/io/population/facilities_ch_notZipped.xml");
        // The input has no .gz suffix, so the helper copies it unchanged before comparing.
        performReadWriteRoundTrip(facilitiesFile);
    }

    /**
     * Tests that a gzip-compressed facilities XML file can be read and then written to a similar new file.
     */
    @Test
    void testRoundTripForFacilitiesXmlGz() throws Exception {
        Path facilitiesFile = Paths.get("test/input/de/quavario/simInfra/io/population/facilities_ch.xml.gz");
        // The reader is given the .gz path directly, so it is expected to decompress by itself;
        // the helper strips ".gz" from the output name and writes "facilities_ch.xml" plus
        // "facilities_ch.xml.gz".
        performReadWriteRoundTrip(facilitiesFile);
    }

    /**
     * Tests the round trip for the Metropole Ruhr facilities file.
     */
    @Test
    void testRoundTripForFacilitiesXmlRuhr() throws Exception {
        Path facilitiesFile = Paths.get("test/input/de/quavario/simInfra/io/population/facilities_metropole_ruhr.xml");
        performReadWriteRoundTrip(facilitiesFile);
    }

    /**
     * Tests that a facilities_v1 file is correctly read, written as v2 and read back
     * with its data intact.
     */
    @Test
    void testRoundTripForFacilitiesV1Upgrade() throws Exception {
        // Two facilities cover both shapes: the first has capacity and one open time, and the
        // second has an activity with no children.
        String v1Xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<!DOCTYPE facilities SYSTEM \"http://www.matsim.org/files/dtd/facilities_v1.dtd\">\n" +
                "<facilities name=\"SiouxFalls Facilities\">\n" +
                "\t<facility id=\"10000_17\" x=\"685633.44\" y=\"4823306.5\">\n" +
                "\t\t<activity type=\"home\">\n" +
                "\t\t\t<capacity value=\"4.0\" />\n" +
                "\t\t\t<opentime day=\"wkday\" start_time=\"00:00:00\" end_time=\"30:00:00\" />\n" +
                "\t\t</activity>\n" +
                "\t</facility>\n" +
                "\t<facility id=\"10001_17\" x=\"685673.61\" y=\"4823300.36\">\n" +
                "\t\t<activity type=\"shop\" />\n" +
                "\t</facility>\n" +
                "</facilities>";

        // Goes into the system temp directory, not outputDir, and is removed in the finally block
        // even when an assertion fails.
        Path inputFile = Files.createTempFile("facilities_v1_input_", ".xml");
        Files.write(inputFile, v1Xml.getBytes(StandardCharsets.UTF_8));

        System.out.println("Testing facilities v1 to v2 upgrade...");

        try {
            // Read the old v1 file into a MStudioScenarioContainer
            MStudioScenarioContainer scenario1 = new MStudioScenarioContainer();
            // readFile takes a path string; the reader fills the container, and getFacilities then
            // returns what it loaded.
            new FacilitiesReader(scenario1).readFile(inputFile.toString());
            Facilities facilities1 = scenario1.getFacilities();

            /* ----- ASSERTIONS ON THE LOADED OLD v1 FILE ----- */
            Assertions.assertTrue(facilities1.getFacilities().size() == 2,
                    "V1 file should load 2 facilities.");
            // The root element's name attribute is expected to land in the Facilities attribute
            // map, not in a dedicated field.
            Assertions.assertTrue("SiouxFalls Facilities".equals(facilities1.getAttributes().getAttribute("name")),
                    "Root name attribute should be read.");

            Facility facilityWithData = facilities1.getFacilities().get(Id.createId("10000_17", Facility.class));
            Assertions.assertTrue(facilityWithData.hasActivityType("home"),
                    "Home activity should exist.");
            FacilityActivityOption homeOption = facilityWithData.getActivityOption("home");
            double capacity = homeOption.getCapacity();
            // If no open time was parsed this yields null, so the equals check below fails with
            // its message instead of throwing IndexOutOfBoundsException.
            String endTime = homeOption.getOpenTimes().isEmpty() ? null : homeOption.getOpenTimes().get(0).getEndTime();
            Assertions.assertTrue(capacity == 4.0,
                    "Capacity should be read as 4.0.");
            // An end time of "30:00:00" is past 24 hours, and it must survive as the exact string,
            // not be normalised or rejected.
            Assertions.assertTrue("30:00:00".equals(endTime),
                    "End time should be read as '30:00:00'.");

            // Quickly test our IO cycle
            // Write the loaded v1 data back out as a v2 file
            Path v2OutputFile = outputDir.resolve("facilities_v2_upgraded_with_attrs.xml");
            // The writer always writes the current format, which is how a v1 input comes out as
            // v2; this file stays in outputDir for inspection.
            new FacilitiesWriter(facilities1).write(v2OutputFile.toString());
            System.out.println("Writing upgraded v2 file to: " + v2OutputFile.getFileName());


            /* ----- SECOND CYCLE: Second read InputV2 to MStudioScenario ----- */
            // Read the written v2 file back in
            MStudioScenarioContainer scenario2 = new MStudioScenarioContainer();
            // A fresh container keeps the second read apart from the first, so the checks below
            // prove what the written file holds.
            new FacilitiesReader(scenario2).readFile(v2OutputFile.toString());
            Facilities facilities2 = scenario2.getFacilities();

            // Assert that the upgraded V2 file loaded the
            // data that was from the original v1
            Assertions.assertTrue(facilities2.getFacilities().size() == 2,
                    "Upgraded V2 file should retain 2 facilities.");
            Facility facilityAfterRoundtrip = facilities2.getFacilities().get(Id.createId("10000_17", Facility.class));
            FacilityActivityOption homeOptionAfterRoundtrip = facilityAfterRoundtrip.getActivityOption("home");
            double capacityAfter = homeOptionAfterRoundtrip.getCapacity();
            // Same null guard as after the first read, applied to the reread option.
            String endTimeAfter = homeOptionAfterRoundtrip.getOpenTimes().isEmpty() ? null : homeOptionAfterRoundtrip.getOpenTimes().get(0).getEndTime();
            Assertions.assertTrue(capacityAfter == 4.0,
                    "Capacity should be written and read correctly as 4.0.");
            Assertions.assertTrue("30:00:00".equals(endTimeAfter),
                    "End time should be written and read correctly as '30:00:00'.");
        } finally {
            // Only the temp input is removed; the upgraded v2 output stays in outputDir.
            Files.deleteIfExists(inputFile);
        }
    }

    @Test
    void aFacilityLocatedOnlyByItsLinkIsWrittenInFull() throws Exception {
        Facilities facilities = new Facilities();
        // The null second argument leaves the facility without a coordinate, so the link id is its
        // only location.
        Facility byLink = new Facility(Id.createId("f1", Facility.class), null);
        byLink.setLinkId(Id.createIdForLink("l1"));
        facilities.addFacility(byLink);
        Path out = outputDir.resolve("facility_by_link.xml");
        new FacilitiesWriter(facilities).write(out.toString());

        String written = Files.readString(out, StandardCharsets.UTF_8);
        // The exact tag text requires the id and linkId attributes in that order and no x or y
        // attributes at all.
        Assertions.assertTrue(written.contains("<facility id=\"f1\" linkId=\"l1\">"), written);
        // Requires the root to be closed and followed by one newline, so the writer must have
        // finished and flushed the whole document.
        Assertions.assertTrue(written.endsWith("</facilities>\n"), written);
    }

    /**
     * Helper method to perform a full read-write cycle and compare the results of an uncompressed and a compressed output file.
     */
    private void performReadWriteRoundTrip(Path inputFile) throws Exception {
        // Fails with the absolute path, which shows where the relative input path was resolved
        // when the working directory is wrong.
        Assertions.assertTrue(Files.exists(inputFile), "Input file not found: " + inputFile.toAbsolutePath());
        System.out.println("Processing facilities file: " + inputFile.getFileName());

        MStudioScenarioContainer scenario = new MStudioScenarioContainer();
        new FacilitiesReader(scenario).readFile(inputFile.toString());
        Facilities facilities = scenario.getFacilities();

        /*------ ASSERTION ------
        DO a general assertion of the Facilities to be able
        to check facilities count if it is greater than 0
        */
        System.out.println("Running assertions on the loaded facilities object...");
        // Guards against a reader that loads nothing; an empty result could otherwise still
        // produce a small file that passes fewer checks.
        Assertions.assertTrue(facilities.getFacilities().size() > 0,
                "Facilities container should contain facilities.");

        // Strips an optional ".gz" after ".xml": "facilities_ch.xml.gz" becomes
        // "facilities_ch.xml" and "facilities_ch_notZipped.xml" is unchanged.
        String baseOutputFileName = inputFile.getFileName().toString().replaceAll("\\.xml(?:\\.gz)?$", ".xml");
        Path xmlOutputFile = outputDir.resolve(baseOutputFileName);
        Path gzOutputFile = outputDir.resolve(baseOutputFileName + ".gz");

        System.out.println("Writing facilities to uncompressed file: " + xmlOutputFile.getFileName());
        new FacilitiesWriter(facilities).write(xmlOutputFile.toString());

        System.out.println("Writing facilities to compressed file: " + gzOutputFile.getFileName());
        // The same Facilities object is written twice; the ".gz" name is what the test expects to
        // make the writer compress.
        new FacilitiesWriter(facilities).write(gzOutputFile.toString());

        System.out.println("Comparing files...");
        // Both temp files exist from here on and are deleted in the finally block whatever the
        // comparison outcome.
        Path decompressedInput = Files.createTempFile("decompressed-facilities-input-", ".xml");
        Path decompressedGzOutput = Files.createTempFile("decompressed-facilities-gz-output-", ".xml");

        try {
            // Decompress input file (it might be .gz) to a temp file for comparison
            try (InputStream is = inputFile.toString().endsWith(".gz")
                    ? new GZIPInputStream(Files.newInputStream(inputFile))
                    : Files.newInputStream(inputFile)) {
                // REPLACE_EXISTING is needed because createTempFile already made the empty target
                // file.
                Files.copy(is, decompressedInput, StandardCopyOption.REPLACE_EXISTING);
            }

            System.out.println("Verifying against: " + xmlOutputFile.getFileName());
            compareXmlFiles(decompressedInput, xmlOutputFile);
            System.out.println("Uncompressed facilities output is valid.");

            System.out.println("Verifying against: " + gzOutputFile.getFileName());
            // If the writer did not compress, GZIPInputStream throws on the missing gzip header
            // and the test errors here.
            try (InputStream os = new GZIPInputStream(Files.newInputStream(gzOutputFile))) {
                Files.copy(os, decompressedGzOutput, StandardCopyOption.REPLACE_EXISTING);
            }
            // Both outputs are compared with the same decompressed input, so the plain and gzip
            // outputs must hold equivalent XML.
            compareXmlFiles(decompressedInput, decompressedGzOutput);
            System.out.println("Compressed facilities output is valid.");

        } finally {
            Files.deleteIfExists(decompressedInput);
            Files.deleteIfExists(decompressedGzOutput);
        }
    }

    /**
     * Compares two XML files for similarity using XMLUnit, ignoring comments and whitespace.
     *
     * @param expected The path to the expected XML file.
     * @param actual The path to the actual XML file.
     */
    private void compareXmlFiles(Path expected, Path actual) {
        // Elements are paired by name and id attribute value, so facilities written in another
        // order still match; checkForSimilar counts only differences XMLUnit rates as different,
        // and ignoreWhitespace drops whitespace-only text and trims the rest.
        Diff diff = DiffBuilder.compare(expected.toFile())
                .withTest(actual.toFile())
                .ignoreComments()
                .ignoreWhitespace()
                .withNodeMatcher(new DefaultNodeMatcher(new ElementSelector[]{ElementSelectors.byNameAndAttributes("id")}))
                .checkForSimilar()
                .build();

        // All differences are collected before failing, so one run shows every mismatch rather
        // than only the first.
        if (diff.hasDifferences()) {
            StringBuilder details = new StringBuilder("--- XML facilities files are NOT similar! Found differences: ---\n");
            int i = 1;
            for (Difference d : diff.getDifferences()) {
                details.append("\n----------- Difference #").append(i++).append(" -----------\n");
                details.append("TYPE: ").append(d.getResult()).append("\n");
                details.append("DETAILS: ").append(d.getComparison().toString()).append("\n");
                // The control side is the input file, and its target node can be null when a node
                // exists only in the output.
                details.append("  EXPECTED:\n    ").append(nodeToString(d.getComparison().getControlDetails().getTarget(), "    ")).append("\n");
                details.append("  ACTUAL:\n    ").append(nodeToString(d.getComparison().getTestDetails().getTarget(), "    ")).append("\n");
            }
            System.err.print(details.toString());
            // The assertion message stays short; the full per-difference listing goes to standard
            // error just before.
            Assertions.fail("XML facilities comparison failed. See console error output for detailed differences.");
        }
    }

    /**
     * A difference target can be null or a non-Node value, and both are printed without the XML
     * transformer.
     */
    private static String nodeToString(Object node, String indent) {
        if (node == null) return "(null)";
        if (!(node instanceof Node)) return node.toString();

        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // The indent amount uses a property key that the JDK's built-in transformer honours;
            // without it indentation may be zero.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource((Node) node), new StreamResult(writer));
            // Trims the serialised text and adds the indent after every newline, so a multi-line
            // node stays aligned under its EXPECTED or ACTUAL heading.
            return writer.toString().trim().replace("\n", "\n" + indent);
        } catch (Exception e) {
            // A failed serialisation turns into text, so building the report cannot throw and hide
            // the comparison failure.
            return "[Error converting node to string: " + e.getMessage() + "]";
        }
    }
}
