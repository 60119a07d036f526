/*
 * Checks that the five signal files can be read, written back and read again without loss. Each
 * file type's XML text is written to a temporary file, its type is recognised by detection, and it
 * is read into one shared SignalsData. The test then checks the parsed values, writes every type
 * to compressed files, reads those into a fresh SignalsData and writes again, and the two written
 * texts must match. A second test feeds a wrong file type, a legacy schema file and a non-integer
 * cycle time, and expects each to fail with a SAXException that names the problem.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.signals.AmberTimes;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalGroup;
import de.quavario.simInfra.signals.SignalPlan;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.simInfra.signals.SignalsData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The five signal files read by {@link SignalsReader} (type found by {@link SignalsReader#detect})
 * and written back by {@link SignalsWriter}.
 */
class SignalsReaderWriterTest {

    /**
     * JUnit injects a new temporary directory for each test, so the files written by one test are
     * never seen by another.
     */
    @TempDir
    Path dir;

    /**
     * Inserted into each root element through the %s placeholder, so every sample file carries the
     * namespace. Only the signal systems text also has an XML declaration, so detection is tried
     * with and without one.
     */
    private static final String NS = " xmlns=\"http://www.matsim.org/files/dtd\"";

    /**
     * Map.of accepts at most ten pairs, so the five entries fit. Copying them into an EnumMap
     * makes iteration follow the declaration order of FileType rather than the unspecified order
     * of Map.of.
     */
    private static final Map<SignalsReader.FileType, String> FILES = new EnumMap<>(Map.of(
            SignalsReader.FileType.SIGNAL_SYSTEMS, """
                    <?xml version="1.0" encoding="UTF-8"?>
                    <signalSystems%s>
                      <signalSystem id="s1"><signals>
                        <signal id="sig1" linkIdRef="l1"><lane refId="l1.ol"/></signal>
                        <signal id="sig2" linkIdRef="l2">
                          <turningMoveRestrictions><toLink refId="l3"/><toLink refId="l4"/></turningMoveRestrictions>
                        </signal>
                      </signals></signalSystem>
                    </signalSystems>""".formatted(NS),
            SignalsReader.FileType.SIGNAL_GROUPS, """
                    <signalGroups%s>
                      <signalSystem refId="s1">
                        <signalGroup id="g1"><signal refId="sig1"/></signalGroup>
                        <signalGroup id="g2"><signal refId="sig2"/></signalGroup>
                      </signalSystem>
                    </signalGroups>""".formatted(NS),
            SignalsReader.FileType.SIGNAL_CONTROL, """
                    <signalControl%s>
                      <signalSystem refId="s1"><signalSystemController>
                        <controllerIdentifier> DefaultPlanbasedSignalSystemController </controllerIdentifier>
                        <signalPlan id="p1">
                          <start daytime="06:00:00"/><stop daytime="22:00:00"/>
                          <cycleTime sec="90"/><offset sec="5"/>
                          <signalGroupSettings refId="g1"><onset sec="0"/><dropping sec="40"/></signalGroupSettings>
                          <signalGroupSettings refId="g2"><onset sec="45"/><dropping sec="85"/></signalGroupSettings>
                        </signalPlan>
                      </signalSystemController></signalSystem>
                    </signalControl>""".formatted(NS),
            SignalsReader.FileType.AMBER_TIMES, """
                    <amberTimes%s>
                      <globalDefaults><redAmber seconds="1"/><amber seconds="3"/><amberTimeGreen proportion="0.5"/></globalDefaults>
                      <signalSystem refId="s1">
                        <systemDefaults><amber seconds="4"/></systemDefaults>
                        <signal refId="sig2"><redAmber seconds="2"/></signal>
                      </signalSystem>
                    </amberTimes>""".formatted(NS),
            SignalsReader.FileType.INTERGREEN_TIMES, """
                    <intergreenTimes%s>
                      <signalSystem refId="s1">
                        <endingSignalGroup refId="g1">
                          <beginningSignalGroup refId="g2" timeSeconds="5"/>
                        </endingSignalGroup>
                        <endingSignalGroup refId="g2">
                          <beginningSignalGroup refId="g1"/>
                        </endingSignalGroup>
                      </signalSystem>
                    </intergreenTimes>""".formatted(NS)));

    @Test
    void readWriteReadKeepsAllFiveFiles() throws Exception {
        // A single SignalsData collects all five files, so the groups, control, amber and
        // intergreen data all refer to the system s1 and its signals and groups as read from the
        // first file.
        SignalsData data = new SignalsData();
        SignalsReader reader = new SignalsReader(data);
        // The files are read in FileType declaration order. Each is named after its root element,
        // for example signalGroups.xml.
        for (Map.Entry<SignalsReader.FileType, String> e : FILES.entrySet()) {
            Path f = dir.resolve(e.getKey().rootElement + ".xml");
            Files.writeString(f, e.getValue(), StandardCharsets.UTF_8);
            // Detection must find the same type from the file's content before the reader is told
            // that type.
            assertEquals(e.getKey(), SignalsReader.detect(f.toFile()));
            reader.read(e.getKey(), f.toString());
        }

        Id<SignalSystem> s1 = Id.createId("s1", SignalSystem.class);
        Signal sig1 = data.getSystems().get(s1).getSignals().get(Id.createId("sig1", Signal.class));
        Signal sig2 = data.getSystems().get(s1).getSignals().get(Id.createId("sig2", Signal.class));
        // The lane comes from the lane refId inside the signal, and the to-links come from the
        // turningMoveRestrictions in document order, l3 before l4.
        assertEquals(List.of("l1.ol"), sig1.getLaneIds());
        assertEquals(List.of(Id.createIdForLink("l3"), Id.createIdForLink("l4")), sig2.getToLinkIds());
        assertEquals(List.of(Id.createId("sig2", Signal.class)),
                data.getGroups().get(s1).get(Id.createId("g2", SignalGroup.class)).getSignalIds());
        // The identifier in the file is padded with spaces on both sides, so the reader must trim
        // it.
        assertEquals("DefaultPlanbasedSignalSystemController", data.getControllers().get(s1).getIdentifier());
        SignalPlan plan = data.getControllers().get(s1).getPlans().get(0);
        // Daytimes are read as seconds after midnight: 06:00:00 gives 6 × 3600 = 21600, and
        // 22:00:00 gives 22 × 3600 = 79200.
        assertEquals(21600.0, plan.getStartTime());
        assertEquals(79200.0, plan.getStopTime());
        assertEquals(90, plan.getCycleTime());
        assertEquals(5, plan.getOffset());
        assertEquals(45, plan.getGroupSettings().get(Id.createId("g2", SignalGroup.class)).getOnset());
        AmberTimes amber = data.getAmberTimes();
        // The global amber of 3 s is read apart from the system default of 4 s for s1, and sig2's
        // own red-amber of 2 s sits below both. The proportion of 0.5 is read from the global
        // defaults but is queried on AmberTimes itself.
        assertEquals(3, amber.getGlobalDefaults().getAmber());
        assertEquals(0.5, amber.getAmberTimeGreen());
        assertEquals(4, amber.getSystems().get(s1).getSystemDefaults().getAmber());
        assertEquals(2, amber.getSystems().get(s1).getSignalTimes().get(Id.createId("sig2", Signal.class)).getRedAmber());
        Id<SignalGroup> g1 = Id.createId("g1", SignalGroup.class);
        Id<SignalGroup> g2 = Id.createId("g2", SignalGroup.class);
        // g1 to g2 has timeSeconds 5. g2 to g1 has no time, so get returns null, yet the pair must
        // still be stored, as the containsKey check shows.
        assertEquals(5, data.getIntergreenTimes().get(s1, g1, g2));
        assertNull(data.getIntergreenTimes().get(s1, g2, g1));
        assertTrue(data.getIntergreenTimes().getSystems().get(s1).get(g2).containsKey(g1));

        // Writing what was read and reading it again must give the same files once more.
        Map<SignalsReader.FileType, String> written = writeAll(data, "a");
        // The fresh SignalsData is filled only from the compressed files written with suffix "a",
        // so nothing is carried over from the first read.
        SignalsData again = new SignalsData();
        for (SignalsReader.FileType type : SignalsReader.FileType.values()) {
            new SignalsReader(again).read(type, dir.resolve(type.rootElement + "_a.xml.gz").toString());
        }
        // The comparison is between two written outputs, not against the hand-written inputs, so
        // formatting differences from the sample texts do not matter. Only data lost or changed on
        // the second round trip would fail it.
        assertEquals(written, writeAll(again, "b"));
    }

    /**
     * Writes every file type from the given data and returns the decompressed text of each, keyed
     * by type. The suffix keeps the two rounds of files apart in the same directory.
     */
    private Map<SignalsReader.FileType, String> writeAll(SignalsData data, String suffix) throws Exception {
        Map<SignalsReader.FileType, String> texts = new EnumMap<>(SignalsReader.FileType.class);
        for (SignalsReader.FileType type : SignalsReader.FileType.values()) {
            // The name ends in .xml.gz, and the text is read back with a helper that accepts
            // compressed input, so the written files are expected to be gzip.
            Path f = dir.resolve(type.rootElement + "_" + suffix + ".xml.gz");
            new SignalsWriter(data).write(type, f.toString());
            assertEquals(type, SignalsReader.detect(f.toFile()));
            // Detection is also run on the written file, so the writer's output must still be
            // recognisable by its content.
            try (var in = MStudioStreams.openMaybeCompressed(f.toString())) {
                texts.put(type, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return texts;
    }

    @Test
    void wrongOrLegacyFilesAreRefused() throws Exception {
        Path groups = dir.resolve("groups.xml");
        Files.writeString(groups, FILES.get(SignalsReader.FileType.SIGNAL_GROUPS));
        // A signal groups file given to the signal systems reader must be refused with a message
        // naming the actual file type.
        SAXException e = assertThrows(SAXException.class,
                () -> new SignalsReader(new SignalsData()).readSignalSystems(groups.toString()));
        assertTrue(e.getMessage().contains("looks like a signal groups file"), e.getMessage());

        Path legacy = dir.resolve("legacy.xml");
        // This root element points at the version 1.1 schema and lacks the namespace attribute.
        // Detection must return null for it, and reading it must fail with a message that mentions
        // legacy.
        Files.writeString(legacy, "<signalSystems xsi:schemaLocation=\"http://www.matsim.org/files/dtd "
                + "http://www.matsim.org/files/dtd/signalSystems_v1.1.xsd\"/>");
        assertNull(SignalsReader.detect(legacy.toFile()));
        e = assertThrows(SAXException.class, () -> new SignalsReader(new SignalsData()).readSignalSystems(legacy.toString()));
        assertTrue(e.getMessage().contains("legacy"), e.getMessage());

        Path control = dir.resolve("control.xml");
        // Replacing the cycle time of 90 with 1.5 makes the control file invalid. The error
        // message must quote the rejected value, including its quotation marks.
        Files.writeString(control, FILES.get(SignalsReader.FileType.SIGNAL_CONTROL).replace("sec=\"90\"", "sec=\"1.5\""));
        e = assertThrows(SAXException.class, () -> new SignalsReader(new SignalsData()).readSignalControl(control.toString()));
        assertTrue(e.getMessage().contains("\"1.5\""), e.getMessage());
    }
}
