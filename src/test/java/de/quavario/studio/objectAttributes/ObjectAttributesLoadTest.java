/*
 * Tests the object-attributes import from file to network. A temporary XML file is checked and
 * parsed by ObjectAttributesReader into a map from object id to attributes. ObjectAttributesImport
 * then picks the best layer among the panel's candidates, reports which ids match and which values
 * already exist, and applies the values under a skip or overwrite policy. One demo studio is
 * started for the whole class and disposed after it, so both tests share its panel and network,
 * and the link attribute changed in the first test stays changed.
 */
package de.quavario.studio.objectAttributes;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;
import de.quavario.simInfra.network.Link;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.crs.DemoStudio;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** "Load Object Attributes...": a file read, matched against the loaded demo layers, and applied. */
class ObjectAttributesLoadTest {

    private static QuavaRioGuiApp app;
    private static QuavaRioPanel panel;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // The fields are static because JUnit runs @BeforeAll and @AfterAll as static methods; the
        // app is started once, in its own temporary directory, and reused by every test.
        app = DemoStudio.start(dir, false);
        panel = app.getNetworkPanel();
    }

    @AfterAll
    static void stop() {
        DemoStudio.dispose(app);
    }

    @Test
    void linkAttributesAreMatchedToTheNetworkAndAppliedBySkipOrOverwrite(@TempDir Path dir) throws Exception {
        File file = dir.resolve("linkAttributes.xml").toFile();
        // The file holds three objects: one with two typed attributes and a padded string value,
        // one whose value does not parse as its declared class, and one whose id names no link.
        Files.writeString(file.toPath(), String.join("\n",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
                "<!DOCTYPE objectAttributes SYSTEM \"objectattributes_v1.dtd\">",
                "<objectAttributes>",
                "  <object id=\"n0_0-n0_1\">",
                "    <attribute name=\"lanesNote\" class=\"java.lang.String\"> narrow </attribute>",
                "    <attribute name=\"speedLimit\" class=\"java.lang.Integer\">30</attribute>",
                "  </object>",
                "  <object id=\"n0_1-n0_2\"><attribute name=\"speedLimit\" class=\"java.lang.Integer\">x</attribute></object>",
                "  <object id=\"no-such-link\"><attribute name=\"speedLimit\" class=\"java.lang.Integer\">50</attribute></object>",
                "</objectAttributes>", ""));
        // The quick check has to accept the file, and read below parses the same file in full.
        assertTrue(ObjectAttributesReader.looksLikeObjectAttributes(file));
        Map<String, MStudioAttributes> objects = ObjectAttributesReader.read(file);
        // The value is written as " narrow " in the file, so the reader trims the text.
        assertEquals("narrow", objects.get("n0_0-n0_1").getAttribute("lanesNote"));
        // The declared class is applied, so the value is the Integer 30 and not the text "30".
        assertEquals(30, objects.get("n0_0-n0_1").getAttribute("speedLimit"));
        // A value that does not fit its declared class stays text.
        assertEquals("x", objects.get("n0_1-n0_2").getAttribute("speedLimit"));

        ObjectAttributesImport data = new ObjectAttributesImport(objects);
        // Each attribute name appears once, although speedLimit occurs on all three objects.
        assertEquals(List.of("lanesNote", "speedLimit"), data.attributeNames());
        // Links is chosen because two of the three object ids are link ids.
        ObjectAttributesTarget links = data.bestTarget(ObjectAttributesTarget.candidates(panel));
        assertEquals("Links", links.getKind());

        Link link = panel.getNetwork().getLinks().get(Id.createIdForLink("n0_0-n0_1"));
        // The link gets the text "30" while the file brings the Integer 30, so the values differ
        // in type but agree as text.
        link.getAttributes().putAttribute("speedLimit", "30");
        ObjectAttributesImport.Report report = data.analyse(links);
        // n0_0-n0_1 and n0_1-n0_2 match links, and no-such-link does not.
        assertEquals(2, report.matched());
        assertEquals(List.of("no-such-link"), report.missingIds());
        // Already set on one link, and equal by its text.
        assertEquals(new ObjectAttributesImport.ExistingCount(1, 0), report.existing().get("speedLimit"));

        // The two matched links carry three values: lanesNote and speedLimit on the first,
        // speedLimit on the second. SKIP leaves the one speedLimit already present, giving 2 and
        // 1; OVERWRITE then writes all 3 and skips none.
        assertEquals(new ObjectAttributesImport.Result(2, 2, 1), data.apply(links, ObjectAttributesImport.ExistingPolicy.SKIP));
        // The skipped value is still the text set above.
        assertEquals("30", link.getAttributes().getAttribute("speedLimit"));
        assertEquals(new ObjectAttributesImport.Result(2, 3, 0), data.apply(links, ObjectAttributesImport.ExistingPolicy.OVERWRITE));
        // After OVERWRITE the text is replaced by the Integer from the file.
        assertEquals(30, link.getAttributes().getAttribute("speedLimit"));
    }

    @Test
    void otherXmlFilesAndBrokenObjectsAreRefused(@TempDir Path dir) throws Exception {
        File network = dir.resolve("network.xml").toFile();
        Files.writeString(network.toPath(), "<?xml version=\"1.0\"?>\n<network><nodes/></network>\n");
        // A file with a network root is not taken for object attributes, and reading it fails with
        // a SAXException.
        assertFalse(ObjectAttributesReader.looksLikeObjectAttributes(network));
        assertThrows(SAXException.class, () -> ObjectAttributesReader.read(network));

        File noId = dir.resolve("noId.xml").toFile();
        // This file has no XML declaration or DOCTYPE and is still parsed as far as the object,
        // which fails for its missing id.
        Files.writeString(noId.toPath(), "<objectAttributes><object><attribute name=\"a\">1</attribute></object></objectAttributes>");
        SAXException e = assertThrows(SAXException.class, () -> ObjectAttributesReader.read(noId));
        assertTrue(e.getMessage().contains("no id"));
    }
}
