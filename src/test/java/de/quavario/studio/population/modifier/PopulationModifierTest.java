/*
 * Tests PopulationModifier on an eight-person population that is rebuilt before each test. filter
 * cuts the population down to the persons that match, findMatching only reports matches, and
 * adjustByPercentage clones or removes persons within the matching subset only. A FilterConfig
 * combines a spatial criterion, an attribute condition and activity-type text with the drawn area.
 */
package de.quavario.studio.population.modifier;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.studio.population.PopulationManager;

import java.util.Random;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The population modifier: persons selected by an area and attribute criteria are kept (cut),
 * increased by cloning or decreased by removal.
 */
class PopulationModifierTest {

	private final GeometryFactory gf = new GeometryFactory();
	/** The drawn area: a 100 m square around the origin. */
	private final Geometry area = gf.toGeometry(new Envelope(-50, 50, -50, 50));
	private PopulationManager manager;

	/** Persons 0-3 live inside the area and work outside, 4-7 live and work outside; even ones are 40, odd ones 20. */
	@BeforeEach
	void population() {
		manager = new PopulationManager();
		for (int i = 0; i < 8; i++) {
			Person p = new Person(Id.createIdForPerson("p" + i));
			p.getAttributes().putAttribute("age", i % 2 == 0 ? 40 : 20);
			Plan plan = new Plan(p);
			// Homes of p0 to p3 lie at the origin inside the area, the others at (500, 500). Every
			// work place at (-500, 0) lies outside.
			plan.addPlanActivity(new PlanActivity("home", new MStudioCoord(i < 4 ? 0 : 500, i < 4 ? 0 : 500)));
			plan.addPlanLeg(new PlanLeg("car"));
			plan.addPlanActivity(new PlanActivity("work", new MStudioCoord(-500, 0)));
			p.addPlanToPerson(plan);
			p.setSelectedPlan(plan);
			manager.getPopulation().addPerson(p);
		}
	}

	@Test
	void cutKeepsOnlyThePersonsMatchingAreaAndAttribute() {
		PopulationModifier modifier = new PopulationModifier(gf);
		PopulationModifier.FilterConfig cfg = new PopulationModifier.FilterConfig();
		cfg.attributeName = "age";
		cfg.attributeCondition = PopulationModifier.Condition.GREATER_THAN;
		cfg.attributeValue = "30";
		// The area leaves p0 to p3, and age above 30 keeps the even ones, p0 and p2. So 2 persons
		// match and the other 6 are removed. The value "30" is given as text, yet it is compared
		// against the Integer ages.
		PopulationModifier.Result r = modifier.filter(manager, cfg, area);
		assertEquals(2, r.matchingBefore);
		assertEquals(6, r.removed.size());
		assertTrue(manager.getPopulation().getPersons().containsKey(Id.createIdForPerson("p2")));

		PopulationModifier.FilterConfig all = new PopulationModifier.FilterConfig();
		all.spatialCriterion = PopulationModifier.Criterion.ALL_ACTIVITIES_IN_AREA;
		assertTrue(modifier.findMatching(manager.getPopulation(), all, area).isEmpty(), "work lies outside");
		// After the cut only p0 and p2 remain, and both of their legs start at the origin inside
		// the area.
		all.spatialCriterion = PopulationModifier.Criterion.ANY_LEG_TOUCHES_AREA;
		assertEquals(2, modifier.findMatching(manager.getPopulation(), all, area).size());
	}

	@Test
	void increaseClonesAndDecreaseRemovesWithinTheMatchingSubset() {
		PopulationModifier modifier = new PopulationModifier(gf);
		PopulationModifier.FilterConfig cfg = new PopulationModifier.FilterConfig();
		// "HOME" matches the activity type "home", so case is ignored. Together with the area, p0
		// to p3 match.
		cfg.activityTypeContains = "HOME";

		// 50 % of the 4 matching persons gives 2 clones, named after their source person, which
		// brings the population from 8 to 10. The seeded Random makes the choice repeatable.
		PopulationModifier.Result up = modifier.adjustByPercentage(manager, cfg, area, 50, new Random(1), null, null, null);
		assertEquals(4, up.matchingBefore);
		assertEquals(2, up.added.size());
		assertEquals(10, manager.getPopulation().getPersons().size());
		for (Id<Person> id : up.added) {
			assertTrue(id.toString().matches("p[0-3]_clone\\d+"), id.toString());
			assertTrue(manager.getPopulation().getPersons().containsKey(id));
		}

		// The clones live at their source's home, so 6 persons now match. −50 % of 6 removes 3,
		// which leaves 7.
		PopulationModifier.Result down = modifier.adjustByPercentage(manager, cfg, area, -50, new Random(1), null, null, null);
		assertEquals(6, down.matchingBefore);
		assertEquals(3, down.removed.size());
		assertEquals(7, manager.getPopulation().getPersons().size());
		assertFalse(down.removed.stream().anyMatch(id -> id.toString().startsWith("p4")), "only matching persons go");
	}

	@Test
	void anInterruptedIncreaseReturnsTheClonesItAlreadyAdded() {
		PopulationModifier modifier = new PopulationModifier(gf);
		PopulationModifier.FilterConfig cfg = new PopulationModifier.FilterConfig();
		cfg.activityTypeContains = "HOME";
		// The dialog's Cancel interrupts the job thread; here it comes before the third of four clones.
		PopulationModifier.Result r;
		try {
			// +100 % of 4 would add 4 clones. The interrupt set from the progress message stops
			// the job with 2 added, and those 2 stay in the population.
			r = modifier.adjustByPercentage(manager, cfg, area, 100, new Random(1), null, null,
					msg -> { if (msg.contains("cloned 3 of")) Thread.currentThread().interrupt(); });
		} finally {
			// The interrupt flag is cleared in finally, so it does not leak into later tests that
			// run on the same thread.
			Thread.interrupted();
		}
		assertEquals(2, r.added.size());
		assertEquals(10, manager.getPopulation().getPersons().size());
	}
}
