package de.quavario.simInfra.population;

import java.util.ArrayList;
import java.util.List;

/**
 * A person's plan: an ordered list of activities and legs with an optional score and type.
 */
public class Plan {


    private final Person person;
    private String type;
    private final List<PlanElement> elements = new ArrayList<>();

    private Double score;

    /**
     * Constructs an empty plan which has no {@link PlanActivity}s or {@link PlanLeg}s and has no score and which
     * belongs to the given {@link Person}.
     */
    public Plan(final Person person) {
        this.person = person;
    }

    /**
     * The live list is returned, so elements can be inserted or removed here without the add
     * methods.
     */
    public List<PlanElement> getPlanElements() {
        return this.elements;
    }

    /**
     * Adds a {@link PlanActivity} to this Plan.
     *
     * @param planActivity the Activity to add
     */
    public void addPlanActivity(final PlanActivity planActivity) {
        // Elements are appended in call order; the plan does not check that activities and legs
        // alternate.
        this.elements.add(planActivity);
    }

    /**
     * Adds a {@link PlanLeg} to this Plan.
     *
     * @param planLeg the Leg to add
     */
    public void addPlanLeg(final PlanLeg planLeg) {
        this.elements.add(planLeg);
    }

    /**
     * Returns the current score of the plan.
     *
     * @return The current score of the plan or null if the plan does not
     *         have a score.
     */
    public Double getScore() {
        return this.score;
    }

    /**
     * Returns the <code>Person</code> whose daily action is described by
     * this <code>Plan</code>.
     *
     * @return The person whose daily action is described by this plan.
     */
    public Person getPerson() {
        return this.person;
    }

    /**
     * Sets the current score of the plan.
     *
     * @param score The new score of the plan.
     */
    public void setScore(Double score) {
        this.score = score;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }
}
