package de.quavario.simInfra.population;

import java.util.List;
import java.util.Random;

/**
 * Selects a random plan from the set of plans of a person 
 */
public class PlanSelector {
    /**
     * One shared generator for all selectors.
     */
    private static final Random random = new Random();

    /**
     * Selects a random plan from the person's plans.
     * Uses java.util.Random for the selection process.
     * 
     * @param person The person from whose plans to select
     * @return A randomly selected plan, or null if the person has no plans
     */
    public Plan selectRandomPlan(Person person) {
        if (person == null) {
            return null;
        }
        
        List<? extends Plan> plans = person.getPlans();
        if (plans == null || plans.isEmpty()) {
            return null;
        }
        
        // Each plan has the same chance of selection; plan scores are ignored.
        int index = random.nextInt(plans.size());
        return plans.get(index);
    }
}
