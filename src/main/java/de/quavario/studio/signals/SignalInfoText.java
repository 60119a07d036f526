/*
 * Appends a plain-text report about the selected signals and signal systems to the caller's
 * StringBuilder, evaluated at the panel's current time. For each item it looks up the network
 * layer that holds it and reads that layer's SignalsData. It then writes the link, phases, target
 * links, controller and current state. States come from SignalStates, either from the plan or from
 * the selected run's signal events. At most max items of each kind are written, followed by a
 * count of the rest.
 */
package de.quavario.studio.signals;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalController;
import de.quavario.simInfra.signals.SignalGroup;
import de.quavario.simInfra.signals.SignalPlan;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.network.NetworkLayer;

import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

/** Text for the signal panel of the information window: which signal / signal system is selected,
 *  what the plan puts into effect at the current time, and - if a run is selected - what its
 *  signal events showed at that moment. */
public final class SignalInfoText {

    private SignalInfoText() {
    }

    public static void append(StringBuilder sb, QuavaRioPanel panel,
                              Collection<Signal> signals, Collection<SignalSystem> systems, int max) {
        // The time and run are read once, so every line of the report refers to the same moment
        // and the same source.
        double time = panel.getCurrentTime();
        EventsProcessing run = panel.getSelectionModel().getSignalSelectionRun();
        String source = run == null ? " (from the plan)" : " (from the signal events of run " + run.getName() + ")";

        if (!signals.isEmpty()) {
            sb.append("Traffic Signals (").append(signals.size()).append("):\n");
            // max must be zero or more, since Stream.limit throws IllegalArgumentException on a
            // negative size. A signal whose layer is null is skipped but still uses up one of the
            // max places.
            signals.stream().limit(max).forEach(s -> {
                NetworkLayer layer = panel.networkLayerOfSignal(s);
                if (layer == null) {
                    return;
                }
                SignalsData data = layer.getSignals();
                SignalSystem system = data.systemOf(s);
                sb.append("  ID: ").append(s.getId())
                  .append(", Signal System: ").append(system.getId())
                  .append(", Link: ").append(s.getLinkId());
                // The layer name is added only when more than one network layer exists.
                if (panel.getNetworkLayerObjects().size() > 1) {
                    sb.append(" [").append(layer.getDisplayName()).append("]");
                }
                sb.append("\n");
                String groups = data.groupsOf(system, s).stream().map(g -> g.getId().toString())
                        .collect(Collectors.joining(", "));
                sb.append("    Phases: ").append(groups.isEmpty() ? "none — no plan switches this signal" : groups).append("\n");
                // With no network, or with a link ID the network does not contain, the target list
                // stays empty and is printed as "-".
                Link link = layer.getNetwork() == null ? null : layer.getNetwork().getLinks().get(s.getLinkId());
                String targets = link == null ? "" : SignalMapGeometry.targetsOf(s, link).stream()
                        .map(l -> l.getId().toString()).collect(Collectors.joining(", "));
                sb.append("    Lets through to: ").append(targets.isEmpty() ? "-" : targets)
                  .append(s.getToLinkIds().isEmpty() ? " (all outgoing links)" : "").append("\n");
                if (!s.getLaneIds().isEmpty()) {
                    sb.append("    Lanes (deprecated in MATSim, kept as read): ")
                      .append(String.join(", ", s.getLaneIds())).append("\n");
                }
                sb.append("    Controller: ").append(controllerText(data.getControllers().get(system.getId()))).append("\n");
                sb.append("    State at ").append(MStudioTimeFormatUtils.writeTime(time)).append(": ")
                  .append(SignalStates.signalState(data, run, system, s, time)).append(source).append("\n");
            });
            // The remainder is counted from the collection size, so 12 signals with max 10 prints
            // "...and 2 more."
            if (signals.size() > max) {
                sb.append("  ...and ").append(signals.size() - max).append(" more.\n");
            }
        }

        if (!systems.isEmpty()) {
            sb.append("Signal Systems (").append(systems.size()).append("):\n");
            systems.stream().limit(max).forEach(sys -> {
                NetworkLayer layer = panel.networkLayerOfSignalSystem(sys);
                if (layer == null) {
                    return;
                }
                SignalsData data = layer.getSignals();
                // The group map can be null when the system has no entry; then 0 phases are
                // reported and the Now line is left out.
                Map<Id<SignalGroup>, SignalGroup> groups = data.getGroups().get(sys.getId());
                sb.append("  ID: ").append(sys.getId())
                  .append(", Signals: ").append(sys.getSignals().size())
                  .append(", Phases: ").append(groups == null ? 0 : groups.size()).append("\n");
                SignalController c = data.getControllers().get(sys.getId());
                sb.append("    Controller: ").append(controllerText(c)).append("\n");
                if (c != null && !c.getPlans().isEmpty()) {
                    // The active plan may be null at this time; then only the list of plan IDs is
                    // printed, and the cycle is shown only when the plan has one.
                    SignalPlan plan = c.activePlanAt(time);
                    sb.append("    Plans: ")
                      .append(c.getPlans().stream().map(p -> p.getId().toString()).collect(Collectors.joining(", ")))
                      .append(plan != null ? "; in force at " + MStudioTimeFormatUtils.writeTime(time) + ": "
                                + plan.getId() + (plan.getCycleTime() != null ? " (cycle " + plan.getCycleTime() + " s)" : "") : "")
                      .append("\n");
                }
                if (groups != null && !groups.isEmpty()) {
                    sb.append("    Now").append(source).append(": ");
                    // Each phase is written as its ID followed by its state at this time, for
                    // example "g1=" plus what groupState returns.
                    sb.append(groups.values().stream().map(SignalGroup::getId)
                            .map(g -> g + "=" + SignalStates.groupState(data, run, sys, g, time))
                            .collect(Collectors.joining(", ")));
                    sb.append("\n");
                }
            });
            if (systems.size() > max) {
                sb.append("  ...and ").append(systems.size() - max).append(" more.\n");
            }
        }
    }

    private static String controllerText(SignalController c) {
        if (c == null) {
            return "none";
        }
        // A null or blank identifier is shown as "(no identifier)". A controller that is not
        // fixed-time is labelled as configured in the MATSim config, with its state shown from
        // events only.
        String id = c.getIdentifier() != null && !c.getIdentifier().isBlank() ? c.getIdentifier() : "(no identifier)";
        return c.isFixedTime()
                ? id + " (fixed-time)"
                : id + " (configured in the MATSim config; shown from events only)";
    }
}
