/*
 * Writes a households XML file, reads it with HouseholdsReader into a Households container, writes
 * that to a .gz path with HouseholdsWriter and reads the result again, so every field checked has
 * passed through both the reader and the writer. The second test feeds malformed or foreign files
 * and expects a SAXException whose message names the household and the offending value. It also
 * expects looksLikeHouseholds to reject a population file before any reading.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.population.Household;
import de.quavario.simInfra.population.Households;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Households as the program reads and writes them: {@link HouseholdsReader} into a
 * {@link Households} container and {@link HouseholdsWriter} back to a (gzip) file.
 */
class HouseholdsReaderWriterTest {

    @TempDir
    Path dir;

    /**
     * Covers escaped characters in a reference and in an attribute, whitespace around the income,
     * typed attributes, and a household h2 with no content at all.
     */
    private static final String HOUSEHOLDS = """
            <?xml version="1.0" encoding="UTF-8"?>
            <households xmlns="http://www.matsim.org/files/dtd">
              <household id="h1">
                <members><personId refId="p1"/><personId refId="p2"/></members>
                <vehicles><vehicleDefinitionId refId="car &amp; bike"/></vehicles>
                <income currency="EUR" period="month"> 2500.50 </income>
                <attributes>
                  <attribute name="size" class="java.lang.Integer">2</attribute>
                  <attribute name="note" class="java.lang.String">a &lt; b</attribute>
                </attributes>
              </household>
              <household id="h2"/>
            </households>
            """;

    @Test
    void readWriteReadKeepsEveryHousehold() throws Exception {
        Path in = dir.resolve("households.xml");
        Files.writeString(in, HOUSEHOLDS, StandardCharsets.UTF_8);
        assertTrue(HouseholdsReader.looksLikeHouseholds(in.toFile()));

        Households first = new Households();
        new HouseholdsReader(first).readFile(in.toString());
        Path out = dir.resolve("households_out.xml.gz");
        new HouseholdsWriter(first).write(out.toString());
        // The check also accepts the gzip output, so it reads through compression.
        assertTrue(HouseholdsReader.looksLikeHouseholds(out.toFile()));

        Households second = new Households();
        new HouseholdsReader(second).readFile(out.toString());

        // Households come back in file order, h1 before h2.
        assertEquals(List.of(Id.createId("h1", Household.class), Id.createId("h2", Household.class)),
                List.copyOf(second.getHouseholds().keySet()));
        Household h1 = second.get(Id.createId("h1", Household.class));
        assertEquals(List.of(Id.createIdForPerson("p1"), Id.createIdForPerson("p2")), h1.getMemberIds());
        // The &amp; is decoded on read and must be escaped again by the writer for this to hold.
        assertEquals(List.of("car & bike"), h1.getVehicleIds());
        // The spaces around the income are trimmed; BigDecimal equality also compares scale, so
        // the trailing zero of 2500.50 must survive.
        assertEquals(new BigDecimal("2500.50"), h1.getIncome());
        assertEquals("EUR", h1.getIncomeCurrency());
        assertEquals(Household.IncomePeriod.MONTH, h1.getIncomePeriod());
        // The class attribute turns the value 2 into an Integer, and a &lt; b is unescaped to a <
        // b.
        assertEquals(2, h1.getAttributes().getAttribute("size"));
        assertEquals("a < b", h1.getAttributes().getAttribute("note"));

        Household h2 = second.get(Id.createId("h2", Household.class));
        assertTrue(h2.getMemberIds().isEmpty());
        // A household without an income element has a null income, not zero.
        assertNull(h2.getIncome());
        assertTrue(h2.getAttributes().isEmpty());
    }

    @Test
    void badContentIsRejectedWithTheHouseholdNamed() throws Exception {
        Path period = dir.resolve("period.xml");
        // A period value the reader does not know, here fortnight, fails the read.
        Files.writeString(period, "<households><household id=\"h7\"><income period=\"fortnight\">1</income></household></households>");
        SAXException e = assertThrows(SAXException.class, () -> new HouseholdsReader(new Households()).readFile(period.toString()));
        assertTrue(e.getMessage().contains("\"h7\"") && e.getMessage().contains("fortnight"), e.getMessage());

        Path member = dir.resolve("member.xml");
        // A personId without refId is rejected, and the message names the missing attribute.
        Files.writeString(member, "<households><household id=\"h8\"><members><personId/></members></household></households>");
        e = assertThrows(SAXException.class, () -> new HouseholdsReader(new Households()).readFile(member.toString()));
        assertTrue(e.getMessage().contains("\"h8\"") && e.getMessage().contains("refId"), e.getMessage());

        Path population = dir.resolve("plans.xml");
        Files.writeString(population, "<population><person id=\"1\"/></population>");
        assertFalse(HouseholdsReader.looksLikeHouseholds(population.toFile()));
        // A file with a population root fails both the quick check and a full read.
        assertThrows(SAXException.class, () -> new HouseholdsReader(new Households()).readFile(population.toString()));
    }
}
