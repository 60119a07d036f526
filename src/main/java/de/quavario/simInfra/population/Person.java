/*
 * Holds a person's plans and a pointer to the selected one, plus custom attributes. The first plan
 * added becomes selected when nothing is selected yet. Removing the selected plan picks a random
 * remaining plan through PlanSelector, or clears the selection when none remain.
 */
package de.quavario.simInfra.population;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioAttributes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Person {
    private final Id<Person> id;
    private final List<Plan> plans = new ArrayList<>();
    /**
     * Stays null until a plan is added or set; setSelectedPlan does not check that the plan is in
     * the list.
     */
    private Plan selectedPlan = null;
    private final MStudioAttributes attributes = new MStudioAttributes();

    public Person(final Id<Person> id) {
        this.id = id;
    }

    public Id<Person> getId() {
        return this.id;
    }

    public Plan getSelectedPlan() {
        return this.selectedPlan;
    }

    public void setSelectedPlan(final Plan plan) {
        this.selectedPlan = plan;
    }

    public void addPlanToPerson(Plan p) {
        this.plans.add(p);
        // Only the first plan added while nothing is selected becomes selected; later additions
        // keep the current selection.
        if(selectedPlan == null) {
            selectedPlan = p;
        }
    }

    public List<? extends Plan> getPlans() {
        return Collections.unmodifiableList(this.plans);
    }

    public MStudioAttributes getAttributes() {
        return this.attributes;
    }

    /**
     * Removes a plan from this person. If the removed plan was the selected plan,
     * one of the remaining plans is selected at random. If no plans remain, the
     * selected plan becomes null.
     */
    public boolean removePlanFromPerson(Plan plan) {
        // Plan does not override equals, so removal is by identity; it happens before reselection,
        // so the random draw cannot return the removed plan, e.g. plans [A,B,C] with B selected
        // and removed draws from [A,C].
        boolean result = this.plans.remove(plan);
        if (this.getSelectedPlan() == plan) {
            // If the plan was not in the list, the selection is left unchanged.
            if (result) {
                if (!this.plans.isEmpty()) {
                    PlanSelector selector = new PlanSelector();
                    Plan newSelected = selector.selectRandomPlan(this);
                    this.setSelectedPlan(newSelected);
                } else {
                    this.selectedPlan = null;
                }
            }
        }
        return result;
    }
}
