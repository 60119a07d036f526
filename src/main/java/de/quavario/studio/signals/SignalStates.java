package de.quavario.studio.signals;

import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.SignalStateHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalGroup;
import de.quavario.simInfra.signals.SignalGroupState;
import de.quavario.simInfra.signals.SignalPlanStates;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.simInfra.signals.SignalsData;

import java.awt.Color;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The resolution of signal states. With a run given, the states come from the run's state log;
 * without one, from the signal plans.
 */
public final class SignalStates {

    public static final Color GREEN = new Color(0, 176, 64);
    public static final Color YELLOW = new Color(255, 214, 0);
    public static final Color RED_YELLOW = new Color(255, 120, 0);
    public static final Color RED = new Color(222, 30, 30);
    public static final Color OFF = new Color(150, 150, 150);

    private SignalStates() {
    }

    /**
     * The group state at the scenario clock {@code time}.
     *
     * @param run   the rendered run (its state log), may be null to use the signal plans
     * @param time  scenario seconds
     */
    public static SignalGroupState groupState(SignalsData data, EventsProcessing run, SignalSystem system, Id<SignalGroup> group, double time) {
        // Without a run the states come straight from the plans; a run whose log lacks this group
        // shows OFF rather than falling back to the plans.
        if (run == null) {
            return SignalPlanStates.stateAt(data, system.getId(), group, time);
        }
        SignalStateHandler states = run.getSignalStates();
        // The log is keyed by the string forms of the ids, so both ids are turned to strings
        // before the lookup.
        SignalGroupState s = states == null ? null : states.stateAt(system.getId().toString(), group.toString(), time);
        return s == null ? SignalGroupState.OFF : s;
    }

    /** The state of one signal head, derived from the states of its groups. */
    public static SignalGroupState signalState(SignalsData data, EventsProcessing run, SignalSystem system, Signal signal, double time) {
        // The group lookup is passed on as a function, so the same rule for deriving a head's
        // state serves both the plans and a run's log.
        return SignalPlanStates.signalState(data, system, signal, g -> groupState(data, run, system, g, time));
    }

    /**
     * How long the head has shown its current state and how long until it changes, in seconds:
     * {elapsed, remaining}; Double.NaN where no change is found within {@code horizon} seconds.
     */
    public static double[] timing(SignalsData data, EventsProcessing run, SignalSystem system, Signal signal, double time, int horizon) {
        SignalGroupState now = signalState(data, run, system, signal, time);
        // Probing starts at whole seconds. At time 12.4 the forward scan tests 13, 14, ..., so a
        // change first seen at 15 gives remaining 2.6.
        double second = Math.floor(time);
        double remaining = Double.NaN;
        double elapsed = Double.NaN;
        for (int s = 1; s <= horizon; s++) {
            // States are compared by identity; enum constants make that equal to value equality.
            if (signalState(data, run, system, signal, second + s) != now) {
                remaining = second + s - time;
                break;
            }
        }
        for (int s = 0; s <= horizon; s++) {
            // This tests the second before second - s. At time 12.4, if the state at 10 differs
            // but 11 and 12 match, then s = 1 and elapsed = 12.4 - 11 = 1.4.
            if (signalState(data, run, system, signal, second - s - 1) != now) {
                elapsed = time - (second - s);
                break;
            }
        }
        return new double[]{elapsed, remaining};
    }

    /**
     * A message explaining why assigned signal states do not show on the map.
     *
     * @param text    the message shown to the user
     * @param warning whether the message points at a problem (shown as a warning) rather than just
     *                describing that some systems have no state (shown as info)
     */
    public record LoadHint(String text, boolean warning) {
    }

    /**
     * Diagnose a just-assigned state log against the network's signal systems.
     *
     * @param states  the freshly assigned log (null gives no message)
     * @param signals the current network's signal systems (keys are system ids)
     * @param network the network's name for the message text
     * @return the hint, or null when there is nothing worth saying
     */
    public static LoadHint loadHint(SignalStateHandler states, SignalsData signals, String network) {
        if (states == null) {
            return null;
        }
        // A null signals object counts as a network without signals.
        boolean networkHasSignals = signals != null && !signals.getSystems().isEmpty();
        if (states.isEmpty()) {
            // A run without signal events says why the map shows none instead of staying silent.
            return networkHasSignals
                    ? new LoadHint("The run has no signal events (signalGroupStateChangedEvent); the run"
                            + " gets no Traffic Signals from Events row (network '" + network + "' has signals).", false)
                    : null;
        }
        int total = states.systemIds().size();
        if (!networkHasSignals) {
            return new LoadHint("The run contains signal states for " + total + " signal system(s), but network '"
                    + network + "' has no traffic signals to show them on.\nLoad the run's signal files on"
                    + " this network (File > Import > Load Traffic Signals...); the states are kept with the"
                    + " run and appear then.", true);
        }
        Set<String> known = new HashSet<>();
        for (Id<SignalSystem> id : signals.getSystems().keySet()) {
            known.add(id.toString());
        }
        // Sorted so that the examples in the message come out in a stable order.
        List<String> unmatched = states.systemIds().stream().filter(id -> !known.contains(id)).sorted().toList();
        if (unmatched.isEmpty()) {
            return null;
        }
        // At most five ids are listed; with seven unmatched the text reads "a, b, c, d, e, ...".
        String examples = String.join(", ", unmatched.subList(0, Math.min(5, unmatched.size())))
                + (unmatched.size() > 5 ? ", ..." : "");
        // If no id matches at all, the message is a warning that points at loading the signal
        // files. A partial match is only reported as info.
        if (unmatched.size() == total) {
            return new LoadHint("The run contains signal states for " + total + " signal system(s), but none of"
                    + " their ids matches a signal system of network '" + network + "' (e.g. " + examples + ").\n"
                    + "Are the signal files of this run loaded on this network?", true);
        }
        return new LoadHint("Signal states: " + (total - unmatched.size()) + " of " + total
                + " signal system(s) of the run match the signals of network '" + network
                + "'; without a match: " + examples + ".", false);
    }

    /**
     * A null state is painted like OFF.
     */
    public static Color colorOf(SignalGroupState state) {
        if (state == null) {
            return OFF;
        }
        return switch (state) {
            case GREEN -> GREEN;
            case YELLOW -> YELLOW;
            case REDYELLOW -> RED_YELLOW;
            case RED -> RED;
            case OFF -> OFF;
        };
    }
}
