/*
 * Creates population objects and copies one plan's elements into another. copyFromTo walks the
 * source plan in order and adds a fresh activity or leg for each element, built by the two element
 * copiers.
 */
package de.quavario.simInfra;

import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.population.Population;

public class MStudioPopulationUtils {
	
	private MStudioPopulationUtils() {
	}
	
	public static Population createPopulation() {
		return new Population();
	}
	
    public static Person createPerson(Id<Person> id) {
        return new Person(id);
    }

    public static Plan createPlan(Person person) {
        return new Plan(person);
    }

	public static PlanActivity createPLanActivity(PlanActivity originalAct) {
		// Each of end time, maximum duration and start time is set only when present and defined,
		// so an undefined time stays unset on the copy instead of making inSeconds throw.
		PlanActivity newAct = new PlanActivity(originalAct.getType(), originalAct.getCoord());
        if (originalAct.getActivityEndTime() != null && originalAct.getActivityEndTime().isDefined()) {
            newAct.setActivityEndTime(originalAct.getActivityEndTime().inSeconds());
        }
        if (originalAct.getMaximumDuration() != null && originalAct.getMaximumDuration().isDefined()) {
            newAct.setMaximumDuration(originalAct.getMaximumDuration().inSeconds());
        }
        if (originalAct.getActivityStartTime() != null && originalAct.getActivityStartTime().isDefined()) {
            newAct.setActivityStartTime(originalAct.getActivityStartTime().inSeconds());
        }
        newAct.setLinkId(originalAct.getLinkId());
        newAct.setFacilityId(originalAct.getFacilityId());
		return newAct;
	}

	public static PlanLeg createPlanLeg(PlanLeg originalLeg) {
		// Only the transport mode is carried over to the new leg.
		return new PlanLeg(originalLeg.getTransportMode());
	}
	
	/**
	 * Elements that are neither activities nor legs are skipped; the source plan is only read.
	 */
	public static void copyFromTo( Plan from, Plan to ) {
		for (PlanElement pe : from.getPlanElements()) {
			if ( pe instanceof PlanActivity pa ){
				to.addPlanActivity( createPLanActivity( pa ) );
			}
			else if ( pe instanceof PlanLeg pl ){
				to.addPlanLeg( createPlanLeg( pl ) );
			}
		}
	}
	
}
