package de.quavario.simInfra.signals;

import java.util.ArrayList;
import java.util.List;

/**
 * The controller of a {@link SignalSystem}: an identifier of the control scheme and its plans.
 */
public class SignalController {

    /**
     * A controller is fixed-time only when its identifier is exactly this string, which is what
     * isFixedTime compares against.
     */
    public static final String FIXED_TIME = "DefaultPlanbasedSignalSystemController";

    private String identifier;
    private final List<SignalPlan> plans = new ArrayList<>();

    public SignalController(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public boolean isFixedTime() {
        return FIXED_TIME.equals(identifier);
    }

    public List<SignalPlan> getPlans() {
        return plans;
    }

    /** The first plan covering {@code timeOfDay}, in list order; {@code null} if none does. */
    public SignalPlan activePlanAt(double timeOfDay) {
        for (SignalPlan plan : plans) {
            if (plan.isActiveAt(timeOfDay)) {
                return plan;
            }
        }
        return null;
    }

    /**
     * Plans are copied one by one, so editing the copy does not change this controller's plans.
     */
    SignalController copy() {
        SignalController c = new SignalController(identifier);
        for (SignalPlan p : plans) {
            c.plans.add(p.copy());
        }
        return c;
    }
}
