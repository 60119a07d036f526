package de.quavario.simInfra.signals;

import de.quavario.simInfra.Id;

import java.util.Map;
import java.util.function.Function;

/**
 * Evaluates signal state from signal plans.
 */
public final class SignalPlanStates {

    private SignalPlanStates() { }

    /**
     * State of a signal group at {@code timeSeconds} for a {@link SignalController#isFixedTime()}
     * (plan based) controller. Non-fixed-time systems are not mirrored here; their signals read as
     * {@link SignalGroupState#OFF} (dark).
     */
    public static SignalGroupState stateAt(SignalsData data, Id<SignalSystem> systemId, Id<SignalGroup> groupId,
            double timeSeconds) {
        // A system without a controller, or one that is not fixed-time, reads dark rather than
        // red.
        SignalController controller = data.getControllers().get(systemId);
        if (controller == null || !controller.isFixedTime()) {
            return SignalGroupState.OFF;
        }
        SignalPlan plan = controller.activePlanAt(timeSeconds);
        // A missing or non-positive cycle would make the modulo below undefined, so such a plan
        // reads dark.
        if (plan == null || plan.getCycleTime() == null || plan.getCycleTime() <= 0) {
            return SignalGroupState.OFF;
        }
        SignalGroupSettings settings = plan.getGroupSettings().get(groupId);
        // A group the plan does not mention stays red for the whole cycle.
        if (settings == null) {
            return SignalGroupState.RED;
        }
        int cycle = plan.getCycleTime();
        int offset = plan.getOffset() == null ? 0 : plan.getOffset();
        int t = secondInCycle(timeSeconds, cycle, offset);

        // Amber times are looked up for the group's first signal only; a group without signals
        // passes null.
        Id<Signal> representative = firstSignal(data, systemId, groupId);
        int amber = data.getAmberTimes() == null ? 0 : data.getAmberTimes().amberFor(systemId, representative);
        int redAmber = data.getAmberTimes() == null ? 0 : data.getAmberTimes().redAmberFor(systemId, representative);
        return stateInCycle(t, cycle, settings.getOnset(), settings.getDropping(), amber, redAmber);
    }

    /** Position within the cycle, 0-based; the offset shifts the cycle against time 0. */
    public static int secondInCycle(double timeSeconds, int cycle, int offset) {
        // floorMod keeps the result in 0..cycle-1 even for negative times or offsets, e.g. time 5
        // with offset 10 in a 90 s cycle gives 85.
        return (int) Math.floorMod((long) Math.floor(timeSeconds) - offset, (long) cycle);
    }

    /**
     * Green from onset (inclusive) to dropping (exclusive); the last {@code amber} seconds of the green
     * are yellow; the {@code redAmber} seconds just before the onset are red-yellow.
     */
    public static SignalGroupState stateInCycle(int second, int cycle, int onset, int dropping, int amber,
            int redAmber) {
        // Taken modulo the cycle so a green may wrap past the cycle end, e.g. onset 80, dropping
        // 10, cycle 90 gives 20 s of green; onset equal to dropping means never green.
        int greenLen = Math.floorMod(dropping - onset, cycle);
        if (greenLen == 0) {
            return SignalGroupState.RED;
        }
        int sinceOnset = Math.floorMod(second - onset, cycle);
        if (sinceOnset < greenLen) {
            int tillDrop = greenLen - sinceOnset;
            // Yellow takes the last amber seconds out of the green rather than extending it: with
            // 20 s green and 3 s amber, seconds 17..19 after onset are yellow.
            return (amber > 0 && tillDrop <= amber) ? SignalGroupState.YELLOW : SignalGroupState.GREEN;
        }
        int tillOnset = cycle - sinceOnset;
        // Red-yellow takes the last redAmber seconds of the red before the onset, so the red phase
        // shrinks by that much.
        return (redAmber > 0 && tillOnset <= redAmber) ? SignalGroupState.REDYELLOW : SignalGroupState.RED;
    }

    private static Id<Signal> firstSignal(SignalsData data, Id<SignalSystem> systemId, Id<SignalGroup> groupId) {
        Map<Id<SignalGroup>, SignalGroup> groups = data.getGroups().get(systemId);
        if (groups == null) {
            return null;
        }
        SignalGroup g = groups.get(groupId);
        // Returns null rather than failing when the system, group or signal list is missing.
        return (g == null || g.getSignalIds().isEmpty()) ? null : g.getSignalIds().get(0);
    }

    /**
     * Resolved state of one signal head: the most permissive of its groups' states (e.g. green wins over
     * red); {@link SignalGroupState#OFF} when none of its groups has a state.
     */
    public static SignalGroupState signalState(SignalsData data, SignalSystem system, Signal signal,
            Function<Id<SignalGroup>, SignalGroupState> groupState) {
        SignalGroupState best = null;
        // A signal in several groups takes the most permissive of their states; groups for which
        // the function returns null are skipped.
        for (SignalGroup group : data.groupsOf(system, signal)) {
            SignalGroupState s = groupState.apply(group.getId());
            if (s != null && (best == null || s.permissiveness() > best.permissiveness())) {
                best = s;
            }
        }
        return best == null ? SignalGroupState.OFF : best;
    }
}
