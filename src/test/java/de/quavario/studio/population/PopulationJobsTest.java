/*
 * Tests PopulationManager jobs: loading a plans file, merging it under an id prefix, simplifying
 * plans and drawing a sample. commuter builds one person in memory, and plansFile writes a
 * two-person XML file to the temporary directory. Loading and merging take a message consumer and
 * a cancel check; when the check returns true, loading throws CancellationException. simplifyPlans
 * and drawSample return counts keyed by name, and the tests trace those counts.
 */
package de.quavario.studio.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.population.Population;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Population layer jobs: loading and merging a plans file, simplifying plans (helper activities,
 * chained legs, link ids) and drawing a sample.
 */
class PopulationJobsTest {

	/** home - walk - pt interaction - pt - work, with a second, unselected plan. */
	private static Person commuter(String id) {
		Person p = new Person(Id.createIdForPerson(id));
		Plan plan = new Plan(p);
		PlanActivity home = new PlanActivity("home", new MStudioCoord(0, 0));
		home.setLinkId(Id.createIdForLink("l1"));
		// 7 * 3600 = 25200 seconds, that is 07:00.
		home.setActivityEndTime(7 * 3600);
		plan.addPlanActivity(home);
		PlanLeg walk = new PlanLeg("walk");
		// With FROM_ROUTING_MODE this routing mode becomes the mode of the merged leg.
		walk.setRoutingMode("pt");
		plan.addPlanLeg(walk);
		// This type contains "interaction", the text later passed to simplifyPlans.
		plan.addPlanActivity(new PlanActivity("pt interaction", new MStudioCoord(10, 0)));
		plan.addPlanLeg(new PlanLeg("pt"));
		plan.addPlanActivity(new PlanActivity("work", new MStudioCoord(1000, 0)));
		p.addPlanToPerson(plan);
		Plan other = new Plan(p);
		other.addPlanActivity(new PlanActivity("home", new MStudioCoord(0, 0)));
		p.addPlanToPerson(other);
		// The first plan is left unselected, and the simplify test still finds it changed, so
		// simplifying reaches plans other than the selected one.
		p.setSelectedPlan(other);
		return p;
	}

	/** Two persons with two plans each, the second one selected. */
	private static File plansFile(Path dir) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE population SYSTEM \"http://www.matsim.org/files/dtd/population_v6.dtd\">\n<population>\n");
		// Each person gets an unselected car plan followed by a selected plan that has only home.
		for (String id : List.of("p1", "p2")) {
			xml.append("<person id=\"").append(id).append("\">\n")
					.append("<plan selected=\"no\"><activity type=\"home\" x=\"0\" y=\"0\" end_time=\"07:00:00\"/>")
					.append("<leg mode=\"car\"/><activity type=\"work\" x=\"1000\" y=\"0\"/></plan>\n")
					.append("<plan selected=\"yes\"><activity type=\"home\" x=\"0\" y=\"0\"/></plan>\n")
					.append("</person>\n");
		}
		Path file = dir.resolve("plans.xml");
		java.nio.file.Files.writeString(file, xml.append("</population>\n"));
		return file.toFile();
	}

	@Test
	void plansFileLoadsAndMergesUnderAPrefixKeepingTheSelectedPlan(@TempDir Path dir) throws Exception {
		File file = plansFile(dir);
		PopulationManager manager = new PopulationManager();
		// An empty Facilities is passed, and the cancel check never fires.
		Population loaded = manager.loadPopulation(new Facilities(), file, msg -> { }, () -> false);
		assertEquals(2, loaded.getPersons().size());
		// The loaded population has to become the manager's own before merging, since the merge
		// adds to it.
		manager.setPopulation(loaded);

		// The prefix turns p1 and p2 into m_p1 and m_p2, so the population goes from 2 to 4
		// persons.
		manager.mergePopulation(new Facilities(), file, "m_", msg -> { }, () -> false);
		assertEquals(4, manager.getPopulation().getPersons().size());
		Person merged = manager.getPopulation().getPersons().get(Id.createIdForPerson("m_p1"));
		assertEquals(2, merged.getPlans().size());
		// The second plan was marked selected in the file, and it stays selected after the merge.
		assertSame(merged.getPlans().get(1), merged.getSelectedPlan());

		List<Person> again = manager.readPersonsToMerge(new Facilities(), file, "m_", msg -> { }, () -> false, null);
		assertTrue(again.isEmpty(), "ids already present are skipped");
		// A cancel check that returns true at once ends loading with an exception instead of a
		// partial population.
		assertThrows(CancellationException.class,
				() -> manager.loadPopulation(new Facilities(), file, msg -> { }, () -> true));
	}

	@Test
	void simplifyingDropsHelpersMergesTheirLegsAndClearsLinks() {
		PopulationManager manager = new PopulationManager();
		Person p = commuter("p1");
		manager.getPopulation().addPerson(p);
		// pt interaction is dropped (helpersRemoved 1). The walk and pt legs around it become one
		// leg whose mode is walk's routing mode pt (legsConsolidated 1). home's link l1 is cleared
		// (linksRemoved 1). That leaves home, pt, work.
		Map<String, Integer> stats = manager.simplifyPlans(List.of(p), PopulationManager.LegMode.FROM_ROUTING_MODE,
				null, true, "interaction");

		assertEquals(1, stats.get("helpersRemoved"));
		assertEquals(1, stats.get("legsConsolidated"));
		assertEquals(1, stats.get("linksRemoved"));
		List<PlanElement> elements = p.getPlans().get(0).getPlanElements();
		assertEquals(3, elements.size());
		assertEquals("pt", ((PlanLeg) elements.get(1)).getTransportMode());
		assertEquals("work", ((PlanActivity) elements.get(2)).getType());
		assertEquals(null, ((PlanActivity) elements.get(0)).getLinkId());
		// A SPECIFIED mode that is only blank is refused.
		assertThrows(IllegalArgumentException.class, () -> manager.simplifyPlans(List.of(p),
				PopulationManager.LegMode.SPECIFIED, " ", false, null));
	}

	@Test
	void sampleKeepsTheRoundedShare() {
		PopulationManager manager = new PopulationManager();
		for (int i = 0; i < 5; i++) manager.getPopulation().addPerson(commuter("p" + i));
		// Half of 5 is 2.5, and the sample keeps 3 of them.
		Map<String, Integer> stats = manager.drawSample(0.5);
		assertEquals(3, stats.get("kept"));
		assertEquals(2, stats.get("removed"));
		assertEquals(3, manager.getPopulation().getPersons().size());
		assertFalse(manager.getPopulation().getPersons().isEmpty());
	}
}
