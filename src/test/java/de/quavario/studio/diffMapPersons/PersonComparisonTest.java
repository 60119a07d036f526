/*
 * Tests the person comparison on two small persons CSVs written to a temporary directory. Rows are
 * joined by person id, and the test checks the differences, the presence of each person and the
 * count of persons without a location. It then checks the overview statistics at two neutral
 * thresholds, and last a pair of files that share no score column.
 */
package de.quavario.studio.diffMapPersons;

import de.quavario.studio.tripsLegsFromCsv.PersonsCsvManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** "Compare Persons...": scores of two persons CSVs joined per person, and the overview statistics. */
class PersonComparisonTest {

    @Test
    void personsAreJoinedByIdAndCountedAsWinnersLosersAndOneSided(@TempDir Path dir) throws Exception {
        // A has p1, p2, p3 and p5, where p5 has no score. B has p1, p2, p4, p5 and p6, where p6
        // has no coordinates.
        PersonsCsvManager a = persons(dir, "a.csv", "person;executed_score;first_act_x;first_act_y",
                "p1;100;0;0", "p2;50;10;0", "p3;80;20;0", "p5;;30;0");
        PersonsCsvManager b = persons(dir, "b.csv", "person;executed_score;first_act_x;first_act_y",
                "p1;110;0;0", "p2;40;10;0", "p4;90;40;0", "p5;70;30;0", "p6;70.5;;");

        PersonComparisonManager comparison = new PersonComparisonManager();
        comparison.compareDirectly(a, b);
        assertNull(comparison.getSourceMismatch());
        assertEquals("executed_score", comparison.getUsedScoreColumn());
        Map<String, PersonComparisonManager.PersonDiff> rows = comparison.getPersons().stream()
                .collect(Collectors.toMap(PersonComparisonManager.PersonDiff::personId, Function.identity()));
        // The join keeps every id from either file, p1 to p6.
        assertEquals(6, rows.size());
        // Differences are B minus A: 110 - 100 = 10 for p1, and (40 - 50) / 50 = -0.2 for p2.
        assertEquals(10.0, rows.get("p1").diff(), 1e-9);
        assertEquals(-0.2, rows.get("p2").relDiff(), 1e-9);
        assertEquals(PersonComparisonManager.Presence.A_ONLY, rows.get("p3").presence());
        assertEquals(PersonComparisonManager.Presence.B_ONLY, rows.get("p4").presence());
        // A missing score gives no difference; a person without a place is counted as such.
        assertFalse(rows.get("p5").hasDiff());
        // Only p6 has empty coordinates.
        assertEquals(1, comparison.getWithoutLocationCount());

        comparison.setNeutralThreshold(10);
        // A difference of exactly 10 is neutral at threshold 10, so the bound is inclusive.
        assertTrue(comparison.isNeutral(rows.get("p1")));
        PersonComparisonStats strict = PersonComparisonStats.of(comparison.getPersons(), 0);
        // At threshold 0, p1 wins and p2 loses, p3 is A-only, and p4 and p6 are B-only; the mean
        // of the two differences, 10 and -10, is 0.
        assertEquals(1, strict.winners());
        assertEquals(1, strict.losers());
        assertEquals(1, strict.onlyA());
        assertEquals(2, strict.onlyB());
        assertEquals(0.0, strict.meanDiff(), 1e-9);
        // At threshold 10, both p1 and p2 fall in the neutral band.
        assertEquals(2, PersonComparisonStats.of(comparison.getPersons(), 10).neutral());

        // Without a common score column the reason is reported instead of a silent empty join.
        PersonsCsvManager c = persons(dir, "c.csv", "person;utility", "p1;3");
        // c has only a utility column, which A lacks, and A's executed_score is not in c.
        comparison.compareDirectly(a, c);
        assertTrue(comparison.getSourceMismatch().startsWith("no score column was found"), comparison.getSourceMismatch());
    }

    /**
     * Writes the lines with a trailing newline and loads them as a persons layer.
     */
    private static PersonsCsvManager persons(Path dir, String name, String... lines) throws Exception {
        File file = dir.resolve(name).toFile();
        Files.writeString(file.toPath(), String.join("\n", lines) + "\n");
        PersonsCsvManager layer = new PersonsCsvManager();
        layer.loadPersons(file, true, null, null);
        return layer;
    }
}
