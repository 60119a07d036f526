/*
 * Writes a plans file in the v4 layout, reads it with PopulationStreamReader, and passes each
 * person to an added PersonAlgorithm, here a list's add method. The first test checks that persons
 * then go to the algorithm in file order instead of into the Population. It also checks that each
 * leg's route gains its start and end links from the surrounding activities. The second test
 * throws CancellationException from the algorithm and expects the read to stop there.
 */
package de.quavario.simInfra.io;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.population.Population;
import de.quavario.simInfra.population.Route;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The person-by-person population reading the program uses: {@link PopulationStreamReader} with a
 * {@link PersonAlgorithm} that receives each person.
 */
class PopulationStreamReaderTest {

    @TempDir
    Path dir;

    /**
     * Person 1 has two legs: one with intermediate links 11 12, and one with an empty route
     * between two activities on link 13. Persons 2 and 3 hold a single activity each.
     */
    private static final String PLANS_V4 = """
            <?xml version="1.0" encoding="utf-8"?>
            <!DOCTYPE plans SYSTEM "http://www.matsim.org/files/dtd/plans_v4.dtd">
            <plans>
              <person id="1">
                <plan selected="yes">
                  <act type="home" link="10" x="0" y="0" end_time="08:00"/>
                  <leg mode="car"><route>11 12</route></leg>
                  <act type="work" link="13" x="1" y="1" end_time="17:00"/>
                  <leg mode="car"><route></route></leg>
                  <act type="shop" link="13" x="1" y="1"/>
                </plan>
              </person>
              <person id="2">
                <plan selected="yes"><act type="home" link="20" x="5" y="5"/></plan>
              </person>
              <person id="3">
                <plan selected="yes"><act type="home" link="30" x="5" y="5"/></plan>
              </person>
            </plans>
            """;

    @Test
    void personsGoToTheAlgorithmWithRoutesCompletedFromTheirActivities() throws Exception {
        Path file = dir.resolve("plans.xml.gz");
        // The file is written through newXmlWriter to a .gz name, so the reader must open
        // compressed input.
        try (var w = MStudioStreams.newXmlWriter(file.toString())) {
            w.write(PLANS_V4);
        }
        Population population = new Population();
        PopulationStreamReader reader = new PopulationStreamReader(population, null);
        List<Person> seen = new ArrayList<>();
        reader.addAlgorithm(seen::add);
        reader.readFile(file.toString(), s -> { });

        // With an algorithm the persons are handed over instead of stored.
        assertTrue(population.getPersons().isEmpty());
        assertEquals(List.of(Id.createIdForPerson("1"), Id.createIdForPerson("2"), Id.createIdForPerson("3")),
                seen.stream().map(Person::getId).toList());

        List<? extends PlanElement> elements = seen.get(0).getSelectedPlan().getPlanElements();
        Route toWork = ((PlanLeg) elements.get(1)).getRoute();
        assertEquals(Id.createIdForLink("10"), toWork.getStartLinkId());
        assertEquals(Id.createIdForLink("13"), toWork.getEndLinkId());
        // The route text 11 12 gets link 10 of the home activity in front and link 13 of the work
        // activity behind, giving 10 11 12 13.
        assertEquals("10 11 12 13", toWork.getRouteDescription());
        Route toShop = ((PlanLeg) elements.get(3)).getRoute();
        // Both activities around the empty route lie on link 13, so its description is that one
        // link.
        assertEquals("13", toShop.getRouteDescription());
    }

    @Test
    void cancellingInTheAlgorithmStopsTheRead() throws Exception {
        Path file = dir.resolve("plans.xml");
        Files.writeString(file, PLANS_V4, StandardCharsets.UTF_8);
        PopulationStreamReader reader = new PopulationStreamReader(new Population(), null);
        List<Person> seen = new ArrayList<>();
        reader.addAlgorithm(p -> {
            seen.add(p);
            // The algorithm throws on the second person, so person 3 must never be delivered.
            if (seen.size() == 2) throw new CancellationException("cancelled");
        });

        // The exception may come back wrapped by the reader, so its cause chain is searched for
        // the CancellationException.
        Exception e = assertThrows(Exception.class, () -> reader.readFile(file.toString(), s -> { }));
        Throwable cause = e;
        while (cause != null && !(cause instanceof CancellationException)) cause = cause.getCause();
        assertTrue(cause instanceof CancellationException, e.toString());
        // Exactly two persons were seen, so reading did not go on after the throw.
        assertEquals(2, seen.size());
    }
}
