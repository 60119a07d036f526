/*
 * Loads a semicolon persons CSV that replaces the current rows, then loads a second file that
 * appends to them. It writes all rows out gzip-named and reads them back into a new manager. The
 * row count, the person id and the optional first-activity coordinate must survive this round
 * trip.
 */
package de.quavario.studio.tripsLegsFromCsv;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Loading a persons CSV (replace and append) and writing it back as the export does. */
class PersonsCsvManagerTest {

	@Test
	void personsLoadAppendAndWriteBack(@TempDir Path dir) throws Exception {
		Path first = dir.resolve("persons.csv");
		// p2 has empty coordinate cells, so it must load with a null firstActCoord instead of
		// failing.
		Files.writeString(first, "person;score;first_act_x;first_act_y\np1;12.5;100;200\np2;9;;\n");
		Path second = dir.resolve("more.csv");
		Files.writeString(second, "person;score;first_act_x;first_act_y\np3;1;5;6\n");

		PersonsCsvManager persons = new PersonsCsvManager();
		persons.loadPersons(first.toFile(), true, null, () -> false);
		assertEquals(2, persons.getRowCount());
		assertEquals("p1", persons.getRawPersons().get(0).personId);
		assertEquals(200.0, persons.getRawPersons().get(0).firstActCoord.getY(), 1e-9);
		assertNull(persons.getRawPersons().get(1).firstActCoord, "a row without coordinates has none");

		// Passing false appends, giving 2 + 1 = 3 rows.
		persons.loadPersons(second.toFile(), false, null, () -> false);
		assertEquals(3, persons.getRowCount());

		// The output name ends in .gz, and the reload must read that file back as the same three
		// rows.
		File out = dir.resolve("out.csv.gz").toFile();
		persons.writeCsvTo(out);
		PersonsCsvManager reread = new PersonsCsvManager();
		reread.loadPersons(out, true, null, () -> false);
		assertEquals(3, reread.getRowCount());
		// Row order survives the round trip, so p3 is still last at index 2.
		assertEquals("p3", reread.getRawPersons().get(2).personId);
		assertEquals(5.0, reread.getRawPersons().get(2).firstActCoord.getX(), 1e-9);
	}
}
