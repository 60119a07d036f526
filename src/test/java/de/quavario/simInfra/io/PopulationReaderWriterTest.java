/*
 * Round-trip tests for population file I/O: most tests read a population file into a fresh
 * MStudioScenarioContainer, write it back through PopulationWriter as both plain and gzipped XML,
 * and compare each output with the decompressed input using XMLUnit. The output directory is
 * created once before any test runs, and both round-trip helpers share the comparison and
 * node-printing helpers. One path loads facilities into the same container before the population
 * and uses a comparator that tolerates differences in activity coordinates and attribute counts.
 * The v4 test instead checks each leg's route against its neighbouring activities, both after
 * reading and after a write-and-reread cycle.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.MStudioScenarioContainer;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.Population;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xmlunit.builder.DiffBuilder;
import org.xmlunit.diff.ComparisonResult;
import org.xmlunit.diff.ComparisonType;
import org.xmlunit.diff.DefaultNodeMatcher;
import org.xmlunit.diff.Diff;
import org.xmlunit.diff.Difference;
import org.xmlunit.diff.DifferenceEvaluators;
import org.xmlunit.diff.ElementSelectors;

class PopulationReaderWriterTest {

    /**
     * Relative path, so outputs land under the JVM working directory; files written here are not
     * deleted and are overwritten on the next run.
     */
    private static final Path outputDir = Paths.get("test/output/de/quavario/simInfra/io/population");

    @BeforeAll
    static void setUp() throws Exception {
        // Runs once before all tests because every round trip writes into outputDir;
        // createDirectories does nothing if the directory already exists.
        Files.createDirectories(outputDir);
    }

    @Test
    void testRoundTripForPopulationXml() throws Exception {
        final Path populationFile = Paths.get("test/input/de/quavario/simInfra/io/population/plans_ch_notZipped.xml");
        performReadWriteRoundTrip(populationFile);
    }

    @Test
    void testRoundTripForPopulationBerlin() throws Exception {
        final Path populationFile = Paths.get("test/input/de/quavario/simInfra/io/population/berlin-v6.4-0.1pct_shortened.plans.xml.gz");
        performReadWriteRoundTrip(populationFile);
    }

    @Test
    void testRoundTripForPopulationBerlinInitial() throws Exception {
        final Path facilitiesFile = Paths.get("test/input/de/quavario/simInfra/io/population/berlin-v6.4-facilities.xml.gz");
        final Path populationFile = Paths.get("test/input/de/quavario/simInfra/io/population/berlin-v6.4-0.1pct.plans-initial.xml.gz");
        performReadWriteRoundTripFacilitiesAndPlans(facilitiesFile, populationFile);
    }

    @Test
    void testRoundTripForPopulationOuptutPlan() throws Exception {
        final Path populationFile = Paths.get("test/input/de/quavario/simInfra/io/population/output_plan.xml");
        performReadWriteRoundTrip(populationFile);
    }

    @Test
    void testRoundTripForPopulationXmlGz() throws Exception {
        final Path populationFile = Paths.get("test/input/de/quavario/simInfra/io/population/plans_ch.xml.gz");
        performReadWriteRoundTrip(populationFile);
    }

    @Test
    void testReadV4AndUpgradeToV6() throws Exception {
        // GIVEN: A slimmed-down version of a MATSim v4 population
        final Path populationFile = Paths.get("test/input/de/quavario/simInfra/io/population/plans_v4_test.xml");
        System.out.println("Processing v4 population file: " + populationFile.getFileName());

        MStudioScenarioContainer scenario = new MStudioScenarioContainer();

        // WHEN: Reading the v4 file into the scenario
        new PopulationReader(scenario).readFile(populationFile.toString());
        // The reader fills the container's population in place, so the test takes it from the
        // scenario rather than from the reader.
        Population population = scenario.getPopulation();

        // THEN: Verify snippet parsed correctly from memory
        Assertions.assertTrue(population.getPersons().size() == 2, "Population should contain exactly 2 persons from the v4 snippet.");
        // Checked on the freshly read data first, so a failure here points at the reader rather
        // than the writer.
        verifyUpgradedRoutes(population);

        // WHEN: Export to XML to verify format strictly writes out correctly
        final Path xmlOutputFile = outputDir.resolve("plans_v4_converted_to_v6.xml");
        System.out.println("Writing upgraded population to file: " + xmlOutputFile.getFileName());
        // Writes to a fixed name, so repeated runs replace the previous upgraded file.
        new PopulationWriter(population).write(xmlOutputFile.toString());

        // THEN: Sanity check — re-read the newly generated V6 file to ensure stability
        MStudioScenarioContainer scenario2 = new MStudioScenarioContainer();
        // A new container is used so the re-read cannot see persons left over from the first read.
        new PopulationReader(scenario2).readFile(xmlOutputFile.toString());
        Population population2 = scenario2.getPopulation();
        
        // Exactly 2, not just more than 0: a duplicated or dropped person during write or re-read
        // would change the count.
        Assertions.assertTrue(population2.getPersons().size() == 2, "Re-read v6 population should still contain exactly 2 persons.");
        verifyUpgradedRoutes(population2);

        System.out.println("V4 to V6 conversion round-trip successful.");
    }

    @Test
    void testRoundTripForPopulationWithUndefinedTT() throws Exception {
        final Path populationFile = Paths.get("test/input/de/quavario/simInfra/io/population/ptTutorial.0.plans.xml.gz");
        performReadWriteRoundTrip(populationFile);
    }



    /**
     * Walks every leg of every plan of every person and requires its route to start at the
     * preceding activity's link and end at the following activity's link. It assumes each leg sits
     * between two activities: a leg at index 0 or at the end throws IndexOutOfBoundsException, and
     * a non-activity neighbour throws ClassCastException.
     */
    private void verifyUpgradedRoutes(Population pop) {
        for (Person person : pop.getPersons().values()) {
            for (Plan plan : person.getPlans()) {
                List<PlanElement> elements = plan.getPlanElements();
                for (int i = 0; i < elements.size(); i++) {
                    PlanElement element = elements.get(i);
                    // Matching on the simple class name means only objects whose runtime class is
                    // named exactly PlanLeg are checked; other PlanElement types are skipped.
                    if (element.getClass().getSimpleName().equals("PlanLeg")) {
                        de.quavario.simInfra.population.PlanLeg leg = (de.quavario.simInfra.population.PlanLeg) element;
                        de.quavario.simInfra.population.Route route = leg.getRoute();

                        Assertions.assertNotNull(route, "Route should not be null after upgrade.");

                        de.quavario.simInfra.population.PlanActivity prevAct = (de.quavario.simInfra.population.PlanActivity) elements.get(i - 1);
                        de.quavario.simInfra.population.PlanActivity nextAct = (de.quavario.simInfra.population.PlanActivity) elements.get(i + 1);

                        // String.valueOf turns a null link id into "null", so two missing ids
                        // compare as equal rather than throwing.
                        String prevActLink = String.valueOf(prevAct.getLinkId());
                        String nextActLink = String.valueOf(nextAct.getLinkId());

                        String routeStartLink = String.valueOf(route.getStartLinkId());
                        String routeEndLink = String.valueOf(route.getEndLinkId());

                        // Start link matches originating activity, end link matches arrival activity
                        Assertions.assertEquals(prevActLink, routeStartLink, "Route start_link must match preceding activity link.");
                        Assertions.assertEquals(nextActLink, routeEndLink, "Route end_link must match following activity link.");

                        String routeDesc = route.getRouteDescription();
                        if (routeDesc != null && !routeDesc.trim().isEmpty()) {
                            // Splitting on runs of whitespace tolerates multiple spaces; for
                            // example "1 2 3" with start link 1 and end link 3 passes, while "2 3"
                            // with start link 1 fails on the first-link check.
                            String[] links = routeDesc.trim().split("\\s+");
                            // First and last link in an existing route should be the start and end link
                            Assertions.assertEquals(routeStartLink, links[0], "First link in route sequence string should be the start_link.");
                            Assertions.assertEquals(routeEndLink, links[links.length - 1], "Last link in route sequence string should be the end_link.");
                        } else {
                            // Only if start and end link are the same can the route be empty
                            Assertions.assertEquals(routeStartLink, routeEndLink, "Empty route strings should only occur if start and end links are identical.");
                        }
                    }
                }
            }
        }
    }

    private void performReadWriteRoundTrip(final Path inputFile) throws Exception {
        // Fails fast with the absolute path so a wrong working directory is obvious instead of
        // surfacing as a reader error.
        Assertions.assertTrue(Files.exists(inputFile), "Input file not found: " + inputFile.toAbsolutePath());
        System.out.println("Processing population file: " + inputFile.getFileName());

        // Read population
        MStudioScenarioContainer scenario = new MStudioScenarioContainer();
        new PopulationReader(scenario).readFile(inputFile.toString());
        Population population = scenario.getPopulation();

        System.out.println("Running assertions on the loaded population object...");
        Assertions.assertTrue(population.getPersons().size() > 0, "Population should contain persons.");

        // Strips an optional .gz after .xml so both outputs share one base name: "plans_ch.xml.gz"
        // becomes "plans_ch.xml" and "plans_ch.xml.gz", while "output_plan.xml" stays unchanged. A
        // name not ending in .xml or .xml.gz passes through as is.
        final String baseOutputFileName = inputFile.getFileName().toString().replaceAll("\\.xml(?:\\.gz)?$", ".xml");
        final Path xmlOutputFile = outputDir.resolve(baseOutputFileName);
        final Path gzOutputFile = outputDir.resolve(baseOutputFileName + ".gz");

        System.out.println("Writing population to uncompressed file: " + xmlOutputFile.getFileName());
        // The same population is written twice; only the target file name differs, and the .gz
        // output is later read through GZIPInputStream, so that step fails unless a path ending in
        // .gz yields gzipped content.
        new PopulationWriter(population).write(xmlOutputFile.toString());

        System.out.println("Writing population to compressed file: " + gzOutputFile.getFileName());
        new PopulationWriter(population).write(gzOutputFile.toString());

        System.out.println("Comparing files...");
        // createTempFile creates empty files right away, which is why the copies below need
        // REPLACE_EXISTING.
        final Path decompressedInput = Files.createTempFile("decompressed-population-input-", ".xml");
        final Path decompressedGzOutput = Files.createTempFile("decompressed-population-gz-output-", ".xml");

        try {
            // 1. Handle the input file on disk as the master
            try (InputStream is = inputFile.toString().endsWith(".gz")
                    ? new GZIPInputStream(Files.newInputStream(inputFile))
                    : Files.newInputStream(inputFile)) {
                // Compression is chosen purely from the ".gz" suffix of the input name, so the
                // comparator always receives plain XML regardless of the input format.
                Files.copy(is, decompressedInput, StandardCopyOption.REPLACE_EXISTING);
            }

            // 2. Compare against the uncompressed output
            System.out.println("Verifying against: " + xmlOutputFile.getFileName());

            // The input is the control and the output is the test document, so in failure reports
            // EXPECTED shows input nodes and ACTUAL shows written nodes.
            compareXmlFiles(decompressedInput, xmlOutputFile);

            System.out.println("Uncompressed population output is valid.");

            // 3. Decompress and compare the .gz output
            System.out.println("Verifying against: " + gzOutputFile.getFileName());
            // Throws a ZipException if the written .gz file is not actually gzip data.
            try (InputStream os = new GZIPInputStream(Files.newInputStream(gzOutputFile))) {
                Files.copy(os, decompressedGzOutput, StandardCopyOption.REPLACE_EXISTING);
            }

            // Both outputs are checked against the same decompressed input, so the plain and
            // gzipped writes must agree with each other as well.
            compareXmlFiles(decompressedInput, decompressedGzOutput);
            System.out.println("Compressed population output is valid.");

        } finally {
            // Runs even when a comparison fails, so temp files do not pile up; the files in
            // outputDir are kept for inspection.
            Files.deleteIfExists(decompressedInput);
            Files.deleteIfExists(decompressedGzOutput);
        }
    }
    /**
     * Same flow as performReadWriteRoundTrip, except facilities are read into the container first
     * and both comparisons use compareXmlFilesWithTolerance instead of the strict comparator.
     */
    private void performReadWriteRoundTripFacilitiesAndPlans(final Path facilitiesInputFile, final Path plansInputFile) throws Exception {
        Assertions.assertTrue(Files.exists(facilitiesInputFile), "Input file not found: " + facilitiesInputFile.toAbsolutePath());
        System.out.println("Processing facilities file: " + facilitiesInputFile.getFileName());
        Assertions.assertTrue(Files.exists(plansInputFile), "Input file not found: " + plansInputFile.toAbsolutePath());
        System.out.println("Processing population file: " + plansInputFile.getFileName());

        // Read facilities and population
        MStudioScenarioContainer scenario = new MStudioScenarioContainer();
        // Facilities are read before the population so both live in the one scenario when the
        // plans are parsed; swapping these two calls changes what the population reader sees.
        new FacilitiesReader(scenario).readFile(facilitiesInputFile.toString());
        new PopulationReader(scenario).readFile(plansInputFile.toString());
        Population population = scenario.getPopulation();

        System.out.println("Running assertions on the loaded population object...");
        Assertions.assertTrue(population.getPersons().size() > 0, "Population should contain persons.");

        // Only the plans file is written and compared; the facilities file is never written back.
        final String baseOutputFileName = plansInputFile.getFileName().toString().replaceAll("\\.xml(?:\\.gz)?$", ".xml");
        final Path xmlOutputFile = outputDir.resolve(baseOutputFileName);
        final Path gzOutputFile = outputDir.resolve(baseOutputFileName + ".gz");

        System.out.println("Writing population to uncompressed file: " + xmlOutputFile.getFileName());
        new PopulationWriter(population).write(xmlOutputFile.toString());

        System.out.println("Writing population to compressed file: " + gzOutputFile.getFileName());
        new PopulationWriter(population).write(gzOutputFile.toString());

        System.out.println("Comparing files...");
        final Path decompressedInput = Files.createTempFile("decompressed-population-input-", ".xml");
        final Path decompressedGzOutput = Files.createTempFile("decompressed-population-gz-output-", ".xml");

        try {
            // 1. Handle the input file on disk as the master
            try (InputStream is = plansInputFile.toString().endsWith(".gz")
                    ? new GZIPInputStream(Files.newInputStream(plansInputFile))
                    : Files.newInputStream(plansInputFile)) {
                Files.copy(is, decompressedInput, StandardCopyOption.REPLACE_EXISTING);
            }

            // 2. Compare against the uncompressed output
            System.out.println("Verifying against: " + xmlOutputFile.getFileName());
            // Uses the tolerant comparator, which accepts differing x/y values and attribute
            // counts on activity elements; any other difference still fails.
            compareXmlFilesWithTolerance(decompressedInput, xmlOutputFile);
            System.out.println("Uncompressed population output is valid.");

            // 3. Decompress and compare the .gz output
            System.out.println("Verifying against: " + gzOutputFile.getFileName());
            try (InputStream os = new GZIPInputStream(Files.newInputStream(gzOutputFile))) {
                Files.copy(os, decompressedGzOutput, StandardCopyOption.REPLACE_EXISTING);
            }

            compareXmlFilesWithTolerance(decompressedInput, decompressedGzOutput);
            System.out.println("Compressed population output is valid.");

        } finally {
            Files.deleteIfExists(decompressedInput);
            Files.deleteIfExists(decompressedGzOutput);
        }
    }

    /**
     * Builds a similar-level XMLUnit diff that ignores comments and whitespace and pairs elements
     * by name plus their id attribute, so reordered siblings with ids still match. A chained
     * evaluator runs XMLUnit's default logic first, then downgrades two kinds of DIFFERENT results
     * on activity elements to SIMILAR; since checkForSimilar only reports DIFFERENT results, those
     * no longer fail.
     */
    private void compareXmlFilesWithTolerance(final Path expected, final Path actual) {
        final Diff diff = DiffBuilder.compare(expected.toFile()).withTest(actual.toFile())
                .ignoreComments()
                .ignoreWhitespace()
                // Match elements by name and their 'id' attribute to ignore reordering
                .withNodeMatcher(new DefaultNodeMatcher(ElementSelectors.byNameAndAttributes("id")))
                .withDifferenceEvaluator(DifferenceEvaluators.chain(
                        DifferenceEvaluators.Default, // Chain with default logic for all other elements
                        (comparison, outcome) -> {
                            // If the default evaluator has already found a difference, check if it is an
                            // exception.
                            if (outcome == ComparisonResult.DIFFERENT) {
                                // Only the test-side XPath is inspected, and it can be null when
                                // the test document has no node for this comparison, hence the
                                // null check below.
                                final String testXPath = comparison.getTestDetails().getXPath();

                                // Exception 1: Ignore attribute-level differences (@x, @y) only for
                                // <activity> nodes.
                                if (testXPath != null && (testXPath.endsWith("/@x") || testXPath.endsWith("/@y"))) {
                                    // For example
                                    // "/population[1]/person[1]/plan[1]/activity[2]/@x" becomes
                                    // SIMILAR, whereas an @x under any path without "/activity" is
                                    // left DIFFERENT.
                                    if (testXPath.contains("/activity")) {
                                        return ComparisonResult.SIMILAR;
                                    }
                                }

                                // Exception 2: Ignore element-level difference of having a different *number*
                                // of attributes.
                                if (comparison.getType() == ComparisonType.ELEMENT_NUM_ATTRIBUTES) {
                                    // The test node is preferred, with the control node as
                                    // fallback, so a mismatch is still classified when one side
                                    // has no target.
                                    org.w3c.dom.Node affectedNode = comparison.getTestDetails().getTarget() != null
                                            ? (org.w3c.dom.Node) comparison.getTestDetails().getTarget()
                                            : (org.w3c.dom.Node) comparison.getControlDetails().getTarget();

                                    // Only the element name is checked, so an activity anywhere in
                                    // the tree with more or fewer attributes than in the input
                                    // passes.
                                    if (affectedNode != null && "activity".equals(affectedNode.getNodeName())) {
                                        return ComparisonResult.SIMILAR;
                                    }
                                }
                            }
                            // For all other cases where no specific rule matched, use the default outcome.
                            return outcome;
                        }))
                .checkForSimilar()
                .build();

        // Collects every remaining difference into one numbered report on stderr before failing,
        // so one run shows all mismatches rather than only the first.
        if (diff.hasDifferences()) {
            final StringBuilder details = new StringBuilder(
                    "--- XML population files are NOT similar! Found differences: ---\n");
            int i = 1;
            for (Difference d : diff.getDifferences()) {
                details.append("\n----------- Difference #").append(i++).append(" -----------\n");
                details.append("TYPE: ").append(d.getResult()).append("\n");
                details.append("DETAILS: ").append(d.getComparison().toString()).append("\n");
                details.append("  EXPECTED:\n    ")
                        .append(nodeToString(d.getComparison().getControlDetails().getTarget(), "    ")).append("\n");
                details.append("  ACTUAL:\n    ")
                        .append(nodeToString(d.getComparison().getTestDetails().getTarget(), "    ")).append("\n");
            }

            System.err.print(details.toString());
            Assertions.fail("XML population comparison failed. See console error output for detailed differences.");
        }
    }

    /**
     * Strict counterpart of compareXmlFilesWithTolerance: same whitespace, comment and id-based
     * matching, but no exceptions, so any DIFFERENT result (e.g. a changed attribute value) fails
     * the test while results XMLUnit rates only SIMILAR are accepted.
     */
    private void compareXmlFiles(final Path expected, final Path actual) {
        final Diff diff = DiffBuilder.compare(expected.toFile()).withTest(actual.toFile())
                .ignoreComments()
                .ignoreWhitespace()
                .withNodeMatcher(new DefaultNodeMatcher(ElementSelectors.byNameAndAttributes("id")))
                .checkForSimilar()
                .build();

        if (diff.hasDifferences()) {
            final StringBuilder details = new StringBuilder("--- XML population files are NOT similar! Found differences: ---\n");
            int i = 1;
            for (Difference d : diff.getDifferences()) {
                details.append("\n----------- Difference #").append(i++).append(" -----------\n");
                details.append("TYPE: ").append(d.getResult()).append("\n");
                details.append("DETAILS: ").append(d.getComparison().toString()).append("\n");
                details.append("  EXPECTED:\n    ").append(nodeToString(d.getComparison().getControlDetails().getTarget(), "    ")).append("\n");
                details.append("  ACTUAL:\n    ").append(nodeToString(d.getComparison().getTestDetails().getTarget(), "    ")).append("\n");
            }

            System.err.print(details.toString());
            Assertions.fail("XML population comparison failed. See console error output for detailed differences.");
        }
    }

    /**
     * Renders a comparison target for the failure report: null gives "(null)", non-DOM objects use
     * their toString, and DOM nodes are serialized through an identity Transformer.
     */
    private static String nodeToString(Object node, String indent) {
        if (node == null) {
            return "(null)";
        }
        if (!(node instanceof org.w3c.dom.Node)) {
            return node.toString();
        }
        try {
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            // No XML declaration and two-space indentation keep each node's dump short and
            // readable; the indent-amount key is the Apache-style property name, which a
            // Transformer may ignore if it does not support it.
            transformer.setOutputProperty("omit-xml-declaration", "yes");
            transformer.setOutputProperty("indent", "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            StringWriter writer = new StringWriter();
            transformer.transform(new DOMSource((org.w3c.dom.Node) node), new StreamResult(writer));
            // Trimming drops the trailing newline, and the indent is inserted after each remaining
            // newline so continuation lines line up under the four spaces the caller already
            // wrote.
            return writer.toString().trim().replace("\n", "\n" + indent);
        } catch (Exception e) {
            // Returns the error text instead of throwing so a single unprintable node cannot hide
            // the rest of the difference report.
            return "[Error converting node to string: " + e.getMessage() + "]";
        }
    }

}
