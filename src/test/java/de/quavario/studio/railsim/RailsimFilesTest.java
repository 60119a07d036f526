/*
 * Tests the loading of railsim output files. TrainStatesProcessing reads per-train rows, answers
 * each train's head, tail and occupied links at a given time, and can write its states to a gzip
 * file that reads back the same. RailsimDynamicLinkAttributes reads rows per link and returns the
 * value that holds at a given time. Rows that cannot be read are skipped, and the tests show
 * parsing goes on past them. JUnit injects a fresh temporary directory into the dir field for each
 * test.
 */
package de.quavario.studio.railsim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The railsim output files the program loads: train states and dynamic link attributes. */
class RailsimFilesTest {

    @TempDir
    Path dir;

    private static List<String> ids(List<Id<Link>> links) {
        // A null list is passed through as null, so an absence can also be compared.
        return links == null ? null : links.stream().map(Object::toString).toList();
    }

    @Test
    void trainStatesGiveEachTrainItsPositionAndOccupiedLinksOverTime() throws Exception {
        Path csv = dir.resolve("trainStates.csv");
        // t1's rows are out of time order, t2 has one row at 25, and the "broken,line" row is
        // skipped without failing the parse.
        Files.writeString(csv, String.join("\n",
                "vehicle,time,acceleration,speed,targetSpeed,headLink,headPosition,headX,headY,tailLink,tailPosition,tailX,tailY",
                "t1,20,0,0,0,B,0,200,0,A,0,150,0",
                "t1,10,0,0,0,A,0,100,0,A,0,50,0",
                "t1,30,0,0,0,C,0,300,0,B,0,250,0",
                "t2,25,0,0,0,X,0,7,8,X,0,5,6",
                "broken,line",
                ""));
        TrainStatesProcessing trains = new TrainStatesProcessing();
        trains.parseTrainStatesFile(csv.toFile());

        // Minimum and maximum are taken over the rows of all trains.
        assertEquals(10, trains.getMinTime());
        assertEquals(30, trains.getMaxTime());
        // At time 5 no train has a row yet.
        assertTrue(trains.getTrainPositionsAtTime(5).isEmpty());
        // At 22, t1 shows its row at 20: head x 200, with links A to B from tail to head. There is
        // no interpolation toward the row at 30.
        List<TrainStatesProcessing.RenderableTrain> at22 = trains.getTrainPositionsAtTime(22);
        assertEquals(1, at22.size(), "t2 starts later");
        assertEquals(200, at22.get(0).head().getX());
        assertEquals(List.of("A", "B"), ids(at22.get(0).occupiedLinks()));
        // t2's last row is at 25, and it is still shown at 30.
        List<TrainStatesProcessing.RenderableTrain> atEnd = trains.getTrainPositionsAtTime(30);
        assertEquals(List.of("t1", "t2"), atEnd.stream().map(t -> t.id().toString()).toList());
        assertEquals(List.of("B", "C"), ids(atEnd.get(0).occupiedLinks()));

        // The project export writes the states out; reading them back gives the same trains.
        File saved = dir.resolve("trainStates.csv.gz").toFile();
        // The file name ends in .gz, and parsing reads the compressed file back.
        trains.saveToFile(saved);
        TrainStatesProcessing reread = new TrainStatesProcessing();
        reread.parseTrainStatesFile(saved);
        assertEquals(ids(atEnd.get(0).occupiedLinks()), ids(reread.getTrainPositionsAtTime(30).get(0).occupiedLinks()));
        assertEquals(250, reread.getTrainPositionsAtTime(30).get(0).tail().getX());
    }

    @Test
    void linkStatesAreLookedUpAtTheTimeShown() throws Exception {
        Path csv = dir.resolve("linkStates.csv");
        // The L1 rows are out of order. L2 has an unreadable time, "short,1" has too few fields,
        // and L3 has an empty vehicle field.
        Files.writeString(csv, String.join("\n",
                "link,time,state,vehicle",
                "L1,50,free,t9",
                "L1,10,blocked,t1",
                "L2,oops,blocked,t2",
                "short,1",
                "L3,20,free,",
                ""));
        RailsimDynamicLinkAttributes attributes = new RailsimDynamicLinkAttributes();
        attributes.parse(csv.toFile());

        Id<Link> l1 = Id.createIdForLink("L1");
        // The first L1 row is at 10, so time 9 has no value.
        assertNull(attributes.getAttributeAtTime(l1, "state", 9));
        assertEquals("blocked", attributes.getAttributeAtTime(l1, "state", 49));
        // Asking for "Vehicle" while the header says "vehicle" still finds t1.
        assertEquals("t1", attributes.getAttributeAtTime(l1, "Vehicle", 49));
        assertEquals("free", attributes.getAttributeAtTime(l1, "state", 50));
        // L2's only row was dropped, so it has no state at any time.
        assertNull(attributes.getAttributeAtTime(Id.createIdForLink("L2"), "state", 100));
        // A row whose last field is empty is kept.
        assertEquals("free", attributes.getAttributeAtTime(Id.createIdForLink("L3"), "state", 20));
        // The values collected for state come from the kept rows only.
        assertEquals(Set.of("free", "blocked"), attributes.getKnownAttribute2KnownValues("state"));
        assertEquals(10, attributes.getMinTime());
        assertEquals(50, attributes.getMaxTime());
    }
}
