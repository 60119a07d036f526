package de.quavario.studio.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.io.PopulationWriter;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Checks that cloning with coordinate blurring and facility cloning keeps shared facility and
 * coordinate references shared in each clone.
 */
class PopulationManagerCloneTest {

	@Test
	void testClonePersonsWithSharedFacilitiesAndCoords() throws Exception {
		// 1. INIT MANAGERS
		PopulationManager popManager = new PopulationManager();
		FacilitiesManager facManager = new FacilitiesManager();

		// Relative to the working directory; the written XML files are left there for inspection.
		Path outputDir = Paths.get("test/output");
		Files.createDirectories(outputDir);

		// ==============================================================================
		// 2. CREATE FACILITIES
		// We explicitly give them coordinates to test the Edge Case 2 (Null Facility ID but valid Coordinate)
		// ==============================================================================
		MStudioCoord originalHomeCoord = new MStudioCoord(1000.0, 8000.0);
		Id<Facility> homeFacId = Id.createId("fac_home", Facility.class);
		Facility homeFac = new Facility(homeFacId, originalHomeCoord);
		facManager.getFacilities().addFacility(homeFac);

		MStudioCoord originalWorkCoord = new MStudioCoord(5000.0, 8000.0);
		Id<Facility> workFacId = Id.createId("fac_work", Facility.class);
		Facility workFac = new Facility(workFacId, originalWorkCoord);
		facManager.getFacilities().addFacility(workFac);

		MStudioCoord originalShopCoord = new MStudioCoord(8000.0, 5000.0);
		Id<Facility> shopFacId = Id.createId("fac_shop", Facility.class);
		Facility shopFac = new Facility(shopFacId, originalShopCoord);
		facManager.getFacilities().addFacility(shopFac);

		// ==============================================================================
		// 3. CREATE PERSONS
		// ==============================================================================

		// --- PERSON 1: Shared Facility across 3 activities ---
		Id<Person> personId1 = Id.createIdForPerson("p_test_1");
		Person p1 = new Person(personId1);
		Plan plan1 = new Plan(p1);

		// Use the EXACT SAME homeFac object instance for Activity 1 and Activity 3
		PlanActivity p1a1 = new PlanActivity("home", homeFac.getCoord());
		p1a1.setFacilityId(homeFacId);

		PlanActivity p1a2 = new PlanActivity("work", workFac.getCoord());
		p1a2.setFacilityId(workFacId);

		// Same facility as the first activity, so the clone must map both to one cloned facility.
		PlanActivity p1a3 = new PlanActivity("home", homeFac.getCoord());
		p1a3.setFacilityId(homeFacId); // Returning to the EXACT SAME activity data

		plan1.addPlanActivity(p1a1);
		plan1.addPlanLeg(new PlanLeg("car"));
		plan1.addPlanActivity(p1a2);
		plan1.addPlanLeg(new PlanLeg("car"));
		plan1.addPlanActivity(p1a3);

		p1.addPlanToPerson(plan1);
		p1.setSelectedPlan(plan1);
		popManager.getPopulation().addPerson(p1);

		// --- PERSON 2: Mixed Facility Null cases ---
		Id<Person> personId2 = Id.createIdForPerson("p_test_2");
		Person p2 = new Person(personId2);
		Plan plan2 = new Plan(p2);

		PlanActivity p2a1 = new PlanActivity("shop", shopFac.getCoord());
		p2a1.setFacilityId(shopFacId); // Normal Facility

		MStudioCoord originalLeisureCoord = new MStudioCoord(8000.0, 1000.0);
		PlanActivity p2a2 = new PlanActivity("leisure", originalLeisureCoord);
		// NO Facility ID! But valid Coordinate.

		plan2.addPlanActivity(p2a1);
		plan2.addPlanLeg(new PlanLeg("walk"));
		plan2.addPlanActivity(p2a2);

		p2.addPlanToPerson(plan2);
		p2.setSelectedPlan(plan2);
		popManager.getPopulation().addPerson(p2);

		// --- PERSON 3: Shared Coordinates across 3 activities (Matryoshka plan) ---
		Id<Person> personId3 = Id.createIdForPerson("p_test_3");
		Person p3 = new Person(personId3);
		Plan plan3 = new Plan(p3);

		MStudioCoord p3SharedHomeCoord = new MStudioCoord(1000.0, 1000.0);

		PlanActivity p3a1 = new PlanActivity("home", p3SharedHomeCoord);
		PlanActivity p3a2 = new PlanActivity("work", new MStudioCoord(5000.0, 1000.0));
		// Same coordinate object as p3a1; the clone must blur it once and give both activities the
		// same result.
		PlanActivity p3a3 = new PlanActivity("home", p3SharedHomeCoord); // Identical coordinate object!

		plan3.addPlanActivity(p3a1);
		plan3.addPlanLeg(new PlanLeg("pt"));
		plan3.addPlanActivity(p3a2);
		plan3.addPlanLeg(new PlanLeg("pt"));
		plan3.addPlanActivity(p3a3);

		p3.addPlanToPerson(plan3);
		p3.setSelectedPlan(plan3);
		popManager.getPopulation().addPerson(p3);

		// ==============================================================================
		// 4. SAVE ORIGINAL TO XML
		// ==============================================================================
		File origPlansFile = outputDir.resolve("plans_original.xml").toFile();
		File origFacFile = outputDir.resolve("facilities_original.xml").toFile();

		new PopulationWriter(popManager.getPopulation()).write(origPlansFile.getAbsolutePath());
		facManager.saveFacilities(origFacFile);

		System.out.println("Saved original plans to: " + origPlansFile.getAbsolutePath());

		// ==============================================================================
		// 5. EXECUTE CLONING WITH BLURRING
		// ==============================================================================
		Map<String, Double> blurRadii = new HashMap<>();
		blurRadii.put("home", 500.0);
		blurRadii.put("work", 500.0);
		blurRadii.put("shop", 500.0);
		blurRadii.put("leisure", 500.0);

		Map<String, PopulationManager.TimeBlurConfiguration> timeConfigs = new HashMap<>();

		// enableFacilityCloning = true
		// blurCoordinates = true
		ClonePersonDialog.CloningOptions options = new ClonePersonDialog.CloningOptions(
			false, 1,
			true, blurRadii,
			false, timeConfigs,
			true, false, false
		);

		// Execute on all 3 persons
		PopulationManager.CloneResult result = popManager.clonePersons(
			Arrays.asList(p1, p2, p3), options, facManager,
			progressMsg -> System.out.println("Test Progress: " + progressMsg)
		);

		// ==============================================================================
		// 6. SAVE CLONED TO XML
		// ==============================================================================
		File clonedPlansFile = outputDir.resolve("plans_cloned.xml").toFile();
		File clonedFacFile = outputDir.resolve("facilities_cloned.xml").toFile();

		new PopulationWriter(popManager.getPopulation()).write(clonedPlansFile.getAbsolutePath());
		facManager.saveFacilities(clonedFacFile);

		System.out.println("Saved cloned plans to: " + clonedPlansFile.getAbsolutePath());

		// ==============================================================================
		// 7. ULTIMATE ASSERTIONS (COVERING THE CRITICAL EDGE CASES)
		// ==============================================================================

		// 7.1 Total Checks
		// EXPECTATION: Id generation handles duplicate IDs automatically, appending _clone1.
		// So 3 persons must be cloned, and 3 facilities must be cloned in total.
		Assertions.assertEquals(3, result.personsCloned(), "Exactly 3 persons should be cloned.");
		// Home, work and shop are each cloned once, although home is used twice by person 1.
		Assertions.assertEquals(3, result.clonedFacilities().size(), "Exactly 3 distinct facilities should be cloned.");

		// 7.2 Assert PERSON 1 (Shared Facility ID across activities)
		Person clone1 = popManager.getPopulation().getPersons().get(Id.createIdForPerson("p_test_1_clone1"));
		Assertions.assertNotNull(clone1, "Clone 1 must exist.");

		List<PlanElement> elements1 = clone1.getSelectedPlan().getPlanElements();
		PlanActivity c1Act1Home = (PlanActivity) elements1.get(0);
		// Plan elements alternate activity and leg, so index 4 is the third activity.
		PlanActivity c1Act3Home = (PlanActivity) elements1.get(4);

		// EDGE CASE 1: Both Home activities must share the reference to the EXACT SAME new Facility ID
		Assertions.assertNotNull(c1Act1Home.getFacilityId(), "Clone 1 Home must have a facility.");
		Assertions.assertEquals(c1Act1Home.getFacilityId(), c1Act3Home.getFacilityId(),
			"P1: Both Home activities MUST point to the EXACT SAME cloned facility.");
		Assertions.assertNotEquals(homeFacId, c1Act1Home.getFacilityId(), "P1: Cloned facility must differ from original.");

		// Ensure the newly created Home Facility in the manager holds the EXACT coordinates of the blurred AP
		Facility newlyRegisteredHomeFac = facManager.getFacilities().getFacilities().get(c1Act1Home.getFacilityId());
		// Only X is compared; Y of the cloned facility is not checked.
		Assertions.assertEquals(c1Act1Home.getCoord().getX(), newlyRegisteredHomeFac.getCoord().getX(), 0.0001,
			"P1: Cloned Facility's coordinate must match the blurred Activity coordinate.");


		// 7.3 Assert PERSON 2 (Mixed Nulls / Coordinates with no Facility ID)
		Person clone2 = popManager.getPopulation().getPersons().get(Id.createIdForPerson("p_test_2_clone1"));
		Assertions.assertNotNull(clone2, "Clone 2 must exist.");

		List<PlanElement> elements2 = clone2.getSelectedPlan().getPlanElements();
		PlanActivity c2Act1Shop = (PlanActivity) elements2.get(0);
		PlanActivity c2Act2Leisure = (PlanActivity) elements2.get(2);

		// Shop should still have its facility ID, and the facility should be cloned
		Assertions.assertNotNull(c2Act1Shop.getFacilityId(), "P2: Shop activity should have a cloned facility.");
		Assertions.assertNotEquals(shopFacId, c2Act1Shop.getFacilityId(), "P2: Shop cloned facility must differ from original.");

		// EDGE CASE 2: Leisure activity has NO facility ID, so nothing should crash. It just gets blurred coords.
		Assertions.assertNull(c2Act2Leisure.getFacilityId(), "P2: Leisure activity should NOT have a facility ID, just like the original.");
		// Compares an MStudioCoord by equals; this shows a move only if MStudioCoord compares by
		// value.
		Assertions.assertNotEquals(originalLeisureCoord, c2Act2Leisure.getCoord(), "P2: Leisure coordinate should be blurred.");


		// 7.4 Assert PERSON 3 (Shared Coordinates across activities without Facilities)
		Person clone3 = popManager.getPopulation().getPersons().get(Id.createIdForPerson("p_test_3_clone1"));
		Assertions.assertNotNull(clone3, "Clone 3 must exist.");

		List<PlanElement> elements3 = clone3.getSelectedPlan().getPlanElements();
		PlanActivity c3Act1Home = (PlanActivity) elements3.get(0);
		PlanActivity c3Act3Home = (PlanActivity) elements3.get(4);

		// EDGE CASE 3: There is no Facility ID.
		Assertions.assertNull(c3Act1Home.getFacilityId(), "P3: First Home should have no facility.");
		Assertions.assertNull(c3Act3Home.getFacilityId(), "P3: Second Home should have no facility.");

		// EDGE CASE 4: The coordinates were blurred identically for both activities
		Assertions.assertNotEquals(p3SharedHomeCoord, c3Act1Home.getCoord(), "P3: Home coordinate should be blurred (moved).");
		// Compared with a tolerance rather than by reference, so two separate coordinates with
		// equal values also pass.
		Assertions.assertEquals(c3Act1Home.getCoord().getX(), c3Act3Home.getCoord().getX(), 0.0001,
			"P3: The X coordinate of both Home activities MUST be identical after blurring.");
		Assertions.assertEquals(c3Act1Home.getCoord().getY(), c3Act3Home.getCoord().getY(), 0.0001,
			"P3: The Y coordinate of both Home activities MUST be identical after blurring.");

		System.out.println("Clone Facilities Test Passed: All edge cases (Shared Facilities, Mixed Null Facilities, and Shared Coordinates) behaved as expected.");
	}
}
