package de.quavario.simInfra.io;

import de.quavario.simInfra.MStudioScenarioContainer;
import de.quavario.simInfra.pt.PtSchedule;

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

/**
 * Tests the round-trip reading and writing of MATSim transit schedule files.
 * This class systematically tests the PtScheduleReader and PtScheduleWriter to
 * ensure data integrity and format consistency.
 *
 */
class TransitScheduleReaderWriterTest {

	/**
	 * The root directory for all output files generated during tests.
	 * All generated files and directories are kept for easy manual inspection.
	 */
	private static final Path outputDir = Paths.get("test/output/de/quavario/simInfra/io/transit");

	/**
	 * Setup method to ensure the output directory exists before any tests are run.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		// The output directory is kept after the run so written schedules can be inspected; later
		// runs overwrite files with the same names.
		Files.createDirectories(outputDir);
	}

	@Test
	void testRoundTripForScheduleRailsim() throws Exception {
		final Path scheduleFile = Paths.get("test/input/de/quavario/simInfra/io/transit/schedule_railsim.xml");
		performReadWriteRoundTrip(scheduleFile);
	}

	/**
	 * A test case for a standard, uncompressed MATSim transit schedule XML file.
	 */
	@Test
	void testRoundTripForScheduleXml() throws Exception {
		final Path scheduleFile = Paths.get("test/input/de/quavario/simInfra/io/transit/transitSchedule_ch_notZipped.xml");
		performReadWriteRoundTrip(scheduleFile);
	}

	/**
	 * A test case for the same Swiss schedule but using the 'stopAreaId' attribute
	 */
	@Test
	void testRoundTripForScheduleXmlWithStopArea() throws Exception {
		final Path scheduleFile = Paths.get("test/input/de/quavario/simInfra/io/transit/transitSchedule_ch_notZipped_withStopArea.xml");
		performReadWriteRoundTrip(scheduleFile);
	}

	/**
	 * A test case for a Gzipped MATSim transit schedule file.
	 */
	@Test
	void testRoundTripForScheduleXmlGz() throws Exception {
		final Path scheduleFile = Paths.get("test/input/de/quavario/simInfra/io/transit/transitSchedule_ch.xml.gz");
		performReadWriteRoundTrip(scheduleFile);
	}

	/**
	 * A test case for a Berlin-style schedule file.
	 */
	@Test
	void testRoundTripForScheduleXmlBerlinStyle() throws Exception {
		final Path scheduleFile = Paths.get("test/input/de/quavario/simInfra/io/transit/transitSchedule_berlin.xml");
		performReadWriteRoundTrip(scheduleFile);
	}

	/**
	 * Test case for a schedule file containing the 'allowBoarding' attribute.
	 */
	@Test
	void testRoundTripForScheduleXmlWithAllowBoardingAttribute() throws Exception {
		final Path scheduleFile = Paths.get("test/input/de/quavario/simInfra/io/transit/transitSchedule_ch_with-allowBoarding.xml");
		performReadWriteRoundTrip(scheduleFile);
	}

	/**
	 * Tests the upgrade path from an old v1 schedule file to the v2 format.
	 * This test only checks that the upgraded file can be read back with the same number of stops, lines and routes.
	 */
	@Test
	void testRoundTripForScheduleXmlV1Upgrade() throws Exception {
		final String v1Xml =
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
			"<!DOCTYPE transitSchedule SYSTEM \"http://www.matsim.org/files/dtd/transitSchedule_v1.dtd\">\n" +
			"<transitSchedule>\n" +
			"\t<transitStops>\n" +
			"\t\t<stopFacility id=\"1\" x=\"1050\" y=\"1050\" linkRefId= \"11\"/>\n" +
			"\t\t<stopFacility id=\"2a\" x=\"2050\" y=\"2940\" linkRefId= \"12\"/>\n" +
			"\t\t<stopFacility id=\"2b\" x=\"2050\" y=\"2960\" linkRefId= \"32\"/>\n" +
			"\t\t<stopFacility id=\"3\" x=\"3950\" y=\"1050\" linkRefId= \"33\"/>\n" +
			"\t</transitStops>\n" +
			"\t<transitLine id=\"Blue Line\">\n" +
			"\t\t<transitRoute id=\"1to3\">\n" +
			"\t\t\t<transportMode>train</transportMode>\n" +
			"\t\t\t<routeProfile>\n" +
			"\t\t\t\t<stop refId=\"1\" departureOffset=\"00:00:00\"/>\n" +
			"\t\t\t\t<stop refId=\"2a\" arrivalOffset=\"00:03:20\" departureOffset=\"00:04:00\"/>\n" +
			"\t\t\t\t<stop refId=\"3\" arrivalOffset=\"00:09:00\" />\n" +
			"\t\t\t</routeProfile>\n" +
			"\t\t\t<route>\n" +
			"\t\t\t\t<link refId=\"11\"/>\n" +
			"\t\t\t\t<link refId=\"12\"/>\n" +
			"\t\t\t\t<link refId=\"23\"/>\n" +
			"\t\t\t\t<link refId=\"33\"/>\n" +
			"\t\t\t</route>\n" +
			"\t\t\t<departures>\n" +
			"\t\t\t\t<departure id=\"01\" departureTime=\"06:00:00\" vehicleRefId=\"tr_1\" />\n" +
			"\t\t\t\t<departure id=\"02\" departureTime=\"06:15:00\" vehicleRefId=\"tr_2\" />\n" +
			"\t\t\t</departures>\n" +
			"\t\t</transitRoute>\n" +
			"\t</transitLine>\n" +
			"</transitSchedule>";

		final Path inputFile = Files.createTempFile("schedule_v1_input_", ".xml");
		Files.write(inputFile, v1Xml.getBytes(StandardCharsets.UTF_8));

		try {
			// 1. Read the v1 input file
			final MStudioScenarioContainer tempScenario1 = new MStudioScenarioContainer();
			new PtScheduleReader(tempScenario1).readFile(inputFile.toString());
			final PtSchedule schedule1 = tempScenario1.getPtSchedule();

			// The v1 upgrade compares only counts, because the v1 text differs from the v2 output
			// in its DOCTYPE and formatting.
			Assertions.assertTrue(schedule1.getFacilities().size() == 4, "V1 file should load 4 stops.");
			Assertions.assertTrue(schedule1.getPtLines().size() == 1, "V1 file should load 1 line.");
			Assertions.assertTrue(schedule1.getPtLines().values().iterator().next().getRoutes().size() == 1, "V1 file should load 1 route.");

			// 2. Write the upgraded schedule to a v2 file
			final Path v2OutputFile = outputDir.resolve("schedule_v2_upgraded.xml");
			// The upgraded output lands in the shared output directory and is not deleted; only
			// the temporary v1 input is.
			new PtScheduleWriter(schedule1).write(v2OutputFile.toString());

			// 3. Read the newly written v2 file
			final MStudioScenarioContainer tempScenario2 = new MStudioScenarioContainer();
			new PtScheduleReader(tempScenario2).readFile(v2OutputFile.toString());
			final PtSchedule schedule2 = tempScenario2.getPtSchedule();

			// 4. Assert that the upgraded file is equivalent
			Assertions.assertTrue(schedule2.getFacilities().size() == 4, "Upgraded V2 file should retain 4 stops.");
			Assertions.assertTrue(schedule2.getPtLines().size() == 1, "Upgraded V2 file should retain 1 line.");
			Assertions.assertTrue(schedule2.getPtLines().values().iterator().next().getRoutes().size() == 1, "Upgraded V2 file should retain 1 route.");
		} finally {
			Files.deleteIfExists(inputFile);
		}
	}

	/**
	 * Reads a schedule file, writes it uncompressed and compressed, and compares both outputs with the input.
	 */
	private void performReadWriteRoundTrip(final Path inputFile) throws Exception {
		// 1. Assertions: Ensure the input file exists
		Assertions.assertTrue(Files.exists(inputFile), "Input file not found: " + inputFile.toAbsolutePath());
		System.out.println("Processing transit schedule file: " + inputFile.getFileName());

		// 2. Read the input file into a temporary scenario
		final MStudioScenarioContainer tempScenario = new MStudioScenarioContainer();
		new PtScheduleReader(tempScenario).readFile(inputFile.toString());
		final PtSchedule schedule = tempScenario.getPtSchedule();

		// 3. Assertions: Check the schedule object after reading
		System.out.println("Running assertions on the loaded schedule object...");
		Assertions.assertTrue(schedule.getFacilities().size() > 0, "Schedule should contain stop facilities.");
		Assertions.assertTrue(schedule.getPtLines().size() > 0, "Schedule should contain transit lines.");
		// Check that every route of every line has stops
		schedule.getPtLines().values().forEach(line ->
			line.getRoutes().values().forEach(route ->
				Assertions.assertTrue(route.getPtRouteStops().size() > 0, "Each route should contain stops.")
			)
		);

		// 4. Define output paths for both uncompressed and compressed versions
		final String baseOutputFileName = inputFile.getFileName().toString().replaceAll("\\.xml(?:\\.gz)?$", ".xml");
		final Path xmlOutputFile = outputDir.resolve(baseOutputFileName);
		final Path gzOutputFile = outputDir.resolve(baseOutputFileName + ".gz");

		// 5. Perform the write operations
		System.out.println("Writing schedule to uncompressed file: " + xmlOutputFile.getFileName());
		new PtScheduleWriter(schedule).write(xmlOutputFile.toString());
		System.out.println("Writing schedule to compressed file: " + gzOutputFile.getFileName());
		new PtScheduleWriter(schedule).write(gzOutputFile.toString());


		// 6. Validation: Compare input and output
		System.out.println("Comparing files...");
		// Both sides are decompressed to plain files first because the XML diff reads files
		// directly and cannot read gzip.
		final Path decompressedInput = Files.createTempFile("decompressed-input-", ".xml");
		final Path decompressedGzOutput = Files.createTempFile("decompressed-gz-output-", ".xml");

		try {
			// a) Prepare the input file for comparison.
			try (final InputStream is = inputFile.toString().endsWith(".gz") ? new GZIPInputStream(Files.newInputStream(inputFile)) : Files.newInputStream(inputFile)) {
				Files.copy(is, decompressedInput, StandardCopyOption.REPLACE_EXISTING);
			}

			// b) Compare input against the UNCOMPRESSED output file.
			System.out.println("Verifying against: " + xmlOutputFile.getFileName());
			compareXmlFiles(decompressedInput, xmlOutputFile);
			System.out.println("Uncompressed output is valid.");

			// c) Compare input against the COMPRESSED output file.
			System.out.println("Verifying against: " + gzOutputFile.getFileName());
			try (final InputStream os = new GZIPInputStream(Files.newInputStream(gzOutputFile))) {
				Files.copy(os, decompressedGzOutput, StandardCopyOption.REPLACE_EXISTING);
			}
			compareXmlFiles(decompressedInput, decompressedGzOutput);
			System.out.println("Compressed output is valid.");

		} finally {
			// Clean up temporary comparison files
			Files.deleteIfExists(decompressedInput);
			Files.deleteIfExists(decompressedGzOutput);
		}
	}

	/**
	 * A helper method to compare two XML files semantically.
	 * On failure, it prints a detailed diff report to the standard error stream.
	 *
	 * @param expected The path to the original ("expected") file.
	 * @param actual The path to the newly written ("actual") file.
	 */
	private void compareXmlFiles(final Path expected, final Path actual) {
		// Matching elements by name and all attributes lets sibling order differ, while ignoring
		// comments and whitespace accepts the writer's own indentation; checkForSimilar also
		// tolerates differences XMLUnit rates as similar, such as quoting style.
		final Diff diff = DiffBuilder.compare(expected.toFile())
				.withTest(actual.toFile())
				.ignoreComments()
				.ignoreWhitespace()
				.withNodeMatcher(new DefaultNodeMatcher(ElementSelectors.byNameAndAllAttributes))
				.checkForSimilar()
				.build();

		if (diff.hasDifferences()) {
			final StringBuilder details = new StringBuilder("--- XML files are NOT similar! Found differences: ---\n");
			int i = 1;
			for (final Difference d : diff.getDifferences()) {
				details.append("\n----------- Difference #").append(i++).append(" -----------\n");
				details.append("TYPE: ").append(d.getResult()).append("\n");
				details.append("DETAILS: ").append(d.getComparison().toString()).append("\n");
				// The control side is the original input and the test side is the writer's output.
				details.append("  EXPECTED:\n    ").append(nodeToString(d.getComparison().getControlDetails().getTarget(), "    ")).append("\n");
				details.append("  ACTUAL:\n    ").append(nodeToString(d.getComparison().getTestDetails().getTarget(), "    ")).append("\n");
			}
			System.err.print(details.toString());
			Assertions.fail("XML comparison failed. See console error output for detailed differences.");
		}
	}

	/**
	 * Converts an XML node to a pretty-printed string.
	 */
	private static String nodeToString(final Object node, final String indent) {
		if(node == null) {
			return "(null)";
		}

        // Difference targets may be absent or not DOM nodes, so anything that is not a Node is
        // shown by its toString.
        if (!(node instanceof Node)) {
            return node.toString();
        }
        try {
			final TransformerFactory tf = TransformerFactory.newInstance();
			final Transformer transformer = tf.newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// This output property is specific to the Xalan-based transformer; other
			// implementations may ignore it.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			final StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource((Node) node), new StreamResult(writer));
			// Continuation lines are indented so a multi-line node lines up under the report
			// heading.
			return writer.toString().trim().replace("\n", "\n" + indent);
		} catch (final Exception e) {
			return "[Error converting node to string: " + e.getMessage() + "]";
		}
	}
}
