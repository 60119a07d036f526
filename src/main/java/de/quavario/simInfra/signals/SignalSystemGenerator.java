package de.quavario.simInfra.signals;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Node;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Creates signalised junctions, each with a fixed-time controller holding one plan whose greens follow
 * one another without overlap:
 *
 * <ul>
 *   <li><b>Standard approach</b> ({@link #createForNode}) — signals per incoming link, grouped into
 *       phases by a {@link Template}.</li>
 *   <li><b>Approach by approach</b> ({@link #addEmptySystem}, {@link #placeSignal}) — an empty junction
 *       plus default plan; signals are then added one approach at a time.</li>
 * </ul>
 */
public final class SignalSystemGenerator {

    /** Default cycle length, used when none is supplied. */
    public static final int DEFAULT_CYCLE = 90;
    /** Default inter-green, used when none is supplied. */
    public static final int DEFAULT_INTERGREEN = 5;
    /** Every generated plan uses this id. */
    public static final String DEFAULT_PLAN_ID = "1";
    /** Default amber and red-amber times in seconds. */
    public static final int DEFAULT_AMBER = 3;
    public static final int DEFAULT_RED_AMBER = 1;

    private SignalSystemGenerator() { }

    /** The standard junction signal-system id for a node; {@link #createForNode} uses it. */
    public static Id<SignalSystem> systemIdFor(Node node) {
        return Id.createId(node.getId().toString(), SignalSystem.class);
    }

    /** Phase schemes for {@link #createForNode}. */
    public enum Template {
        TWO_PHASES("Two phases by direction",
                "One signal per approach. Opposite approaches share a phase, left turns go with the through traffic."),
        PROTECTED_LEFT("Four phases with protected left turns",
                "Per approach one signal for through and right, one for the left turn. Per direction first through and"
                        + " right, then the left turns on their own; through phases get twice the green."),
        APPROACH_BY_APPROACH("One phase per approach",
                "One signal per approach, each approach green on its own in turn — for irregular or very busy"
                        + " junctions.");

        private final String label;
        private final String description;

        Template(String label, String description) {
            this.label = label;
            this.description = description;
        }

        /** Explanation of the scheme. */
        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Populates a signal system for {@code node}, or returns {@code null} when it has no ingoing link
     * other than loops from the node itself. Uses the two-phase scheme.
     */
    public static SignalSystem createForNode(SignalsData data, Node node, int cycleTime, int intergreen) {
        return createForNode(data, node, systemIdFor(node), Template.TWO_PHASES, cycleTime, intergreen);
    }

    /**
     * Populates the system {@code systemId} for {@code node} with the phase {@code template} and a
     * sequential fixed-time plan, replacing any existing system of that id; returns {@code null} when
     * the node has no real approach.
     */
    public static SignalSystem createForNode(SignalsData data, Node node, Id<SignalSystem> systemId,
            Template template, int cycleTime, int intergreen) {
        List<Link> incoming = new ArrayList<>();
        for (Link link : node.getIngoingLinks().values()) {
            // a loop starting at the node itself is no real approach
            if (link.getFromNode() != node) {
                incoming.add(link);
            }
        }
        if (incoming.isEmpty()) {
            return null;
        }
        giveDefaultAmberTimesIfNew(data);
        // Removed first so the ids below do not collide with a system built earlier for the same
        // node.
        data.removeSystem(systemId);

        SignalSystem system = new SignalSystem(systemId);
        data.getSystems().put(systemId, system);

        List<SignalGroup> phases = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        // The first approach sets the reference axis; approaches in line with it form the first
        // phase pair.
        double axis = bearing(incoming.get(0));

        switch (template) {
            case TWO_PHASES: {
                SignalGroup phase1 = new SignalGroup(Id.createId("phase1", SignalGroup.class));
                SignalGroup phase2 = new SignalGroup(Id.createId("phase2", SignalGroup.class));
                for (Link link : incoming) {
                    Signal signal = new Signal(Id.createId(link.getId().toString(), Signal.class), link.getId());
                    system.addSignal(signal);
                    (inLine(bearing(link), axis) ? phase1 : phase2).getSignalIds().add(signal.getId());
                }
                addPhase(phases, weights, phase1, 1);
                addPhase(phases, weights, phase2, 1);
                break;
            }
            case PROTECTED_LEFT: {
                SignalGroup[] through = { new SignalGroup(Id.createId("through1", SignalGroup.class)),
                        new SignalGroup(Id.createId("through2", SignalGroup.class)) };
                SignalGroup[] left = { new SignalGroup(Id.createId("left1", SignalGroup.class)),
                        new SignalGroup(Id.createId("left2", SignalGroup.class)) };
                for (Link link : incoming) {
                    // Index 0 holds the approaches in line with the reference axis, index 1 the
                    // crossing ones.
                    int a = inLine(bearing(link), axis) ? 0 : 1;
                    List<Id<Link>> lefts = new ArrayList<>();
                    List<Id<Link>> others = new ArrayList<>();
                    for (Link out : node.getOutgoingLinks().values()) {
                        if (out.getToNode() == link.getFromNode()) {
                            continue; // U-turn back: no movement
                        }
                        (isLeftTurn(link, out) ? lefts : others).add(out.getId());
                    }
                    // A split is only worth it when the approach has both left and non-left exits;
                    // a signal with no listed target links is added to a single phase.
                    if (lefts.isEmpty() || others.isEmpty()) {
                        // all-through (or all-left) approach: one signal in the respective phase
                        Signal signal = new Signal(Id.createId(link.getId().toString(), Signal.class), link.getId());
                        system.addSignal(signal);
                        (others.isEmpty() && !lefts.isEmpty() ? left[a] : through[a]).getSignalIds().add(signal.getId());
                        continue;
                    }
                    Signal straight = new Signal(Id.createId(link.getId().toString(), Signal.class), link.getId());
                    straight.getToLinkIds().addAll(others);
                    system.addSignal(straight);
                    through[a].getSignalIds().add(straight.getId());
                    // Suffixed id, made unique, so it cannot clash with the through signal named
                    // after the link.
                    Signal turn = new Signal(uniqueSignalId(system, link.getId() + "_left"), link.getId());
                    turn.getToLinkIds().addAll(lefts);
                    system.addSignal(turn);
                    left[a].getSignalIds().add(turn.getId());
                }
                // Phase order is through1, left1, through2, left2; through phases have weight 2,
                // so they get about twice the green.
                for (int a = 0; a < 2; a++) {
                    addPhase(phases, weights, through[a], 2);
                    addPhase(phases, weights, left[a], 1);
                }
                break;
            }
            case APPROACH_BY_APPROACH: {
                // clockwise around the node, starting at the first approach: one signal, one green phase each
                incoming.sort(Comparator.comparingDouble(l -> {
                    // Angle measured clockwise from the axis and wrapped to 0..2π; the first
                    // approach sorts at 0 and comes first.
                    double clockwise = (axis - bearing(l)) % (2 * Math.PI);
                    return clockwise < 0 ? clockwise + 2 * Math.PI : clockwise;
                }));
                int n = 1;
                for (Link link : incoming) {
                    Signal signal = new Signal(Id.createId(link.getId().toString(), Signal.class), link.getId());
                    system.addSignal(signal);
                    SignalGroup phase = new SignalGroup(Id.createId("phase" + n++, SignalGroup.class));
                    phase.getSignalIds().add(signal.getId());
                    addPhase(phases, weights, phase, 1);
                }
                break;
            }
            default:
                break;
        }

        // Phases without signals are dropped here, so an empty template case yields a plan without
        // groups.
        installFixedTimePlan(data, systemId, phases, weights, cycleTime, intergreen);
        return system;
    }

    /**
     * (Re-)creates one sequential fixed-time plan (id {@code "1"}) for the phases that hold signals:
     * greens in turn weighted per phase, separated by equal inter-greens; the plan's controller replaces
     * the system's controller; inter-greens between every phase pair are set as well.
     */
    public static void installFixedTimePlan(SignalsData data, Id<SignalSystem> systemId, List<SignalGroup> allPhases,
            List<Integer> allWeights, int cycleTime, int intergreen) {
        List<SignalGroup> phases = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        for (int i = 0; i < allPhases.size(); i++) {
            // Filtered again so callers may pass phases without signals.
            addPhase(phases, weights, allPhases.get(i), allWeights.get(i));
        }
        Map<Id<SignalGroup>, SignalGroup> groups = data.groupsOf(systemId);
        for (SignalGroup phase : phases) {
            groups.put(phase.getId(), phase);
        }

        SignalPlan plan = new SignalPlan(Id.createId(DEFAULT_PLAN_ID, SignalPlan.class));
        // Cycles under 10 s are raised to 10.
        int cycle = Math.max(10, cycleTime);
        plan.setCycleTime(cycle);
        plan.setOffset(0);
        // Caps the inter-green so each phase keeps at least one second of green; e.g. cycle 90, 4
        // phases, inter-green 5 gives gap 5 and 70 s for green. A single phase keeps at most a
        // quarter of the cycle as gap.
        int gap = phases.size() == 1
                ? Math.max(0, Math.min(intergreen, cycle / 4))
                : Math.max(0, Math.min(intergreen, (cycle - phases.size()) / phases.size()));
        int available = cycle - gap * phases.size();
        int totalWeight = weights.stream().mapToInt(Integer::intValue).sum();
        int onset = 0;
        for (int i = 0; i < phases.size(); i++) {
            // the last phase takes whatever is left, so rounding never overruns the cycle
            int green = (i == phases.size() - 1)
                    ? cycle - gap - onset
                    : Math.max(1, Math.min((int) Math.round((double) available * weights.get(i) / totalWeight),
                            cycle - onset - gap - (phases.size() - 1 - i) * (1 + gap)));
            plan.addGroupSettings(new SignalGroupSettings(phases.get(i).getId(), onset, onset + green));
            // Each phase begins one gap after the previous one drops, so the greens never overlap.
            onset += green + gap;
        }
        // A new controller always replaces the old one, dropping any other plans it held.
        SignalController controller = new SignalController("DefaultPlanbasedSignalSystemController");
        controller.getPlans().add(plan);
        data.getControllers().put(systemId, controller);

        IntergreenTimes intergreens = data.getIntergreenTimes();
        // The same gap is written for every ordered pair of distinct phases, not just for
        // successive ones.
        if (intergreens != null && phases.size() > 1) {
            for (SignalGroup ending : phases) {
                for (SignalGroup beginning : phases) {
                    if (ending != beginning) {
                        intergreens.put(systemId, ending.getId(), beginning.getId(), gap);
                    }
                }
            }
        }
        data.markChanged();
    }

    private static void addPhase(List<SignalGroup> phases, List<Integer> weights, SignalGroup phase, int weight) {
        if (!phase.getSignalIds().isEmpty()) {
            phases.add(phase);
            weights.add(weight);
        }
    }

    /** Counter-clockwise turn from {@code in} to {@code out} between 45 and 162 degrees. */
    static boolean isLeftTurn(Link in, Link out) {
        double turn = normalise(bearing(out) - bearing(in));
        // The upper bound equals 162 degrees in radians; sharper turns count as not left, and the
        // lower bound excludes straight-ahead movements.
        return turn > Math.PI / 4 && turn < 2.827433388230814;
    }

    private static double normalise(double angle) {
        // Brings the angle into (-π, π] so a turn across the ±π boundary is measured as the short
        // way round.
        while (angle <= -Math.PI) {
            angle += 2 * Math.PI;
        }
        while (angle > Math.PI) {
            angle -= 2 * Math.PI;
        }
        return angle;
    }

    /**
     * Creates an empty signalised junction with the default plan — {@code null} when a system with
     * that id already exists. Signals are then placed one by one with {@link #placeSignal}.
     */
    public static SignalSystem addEmptySystem(SignalsData data, Id<SignalSystem> id) {
        // An existing system is left untouched, including its controller.
        if (data.getSystems().containsKey(id)) {
            return null;
        }
        giveDefaultAmberTimesIfNew(data);
        SignalSystem system = new SignalSystem(id);
        data.getSystems().put(id, system);
        SignalController controller = new SignalController("DefaultPlanbasedSignalSystemController");
        SignalPlan plan = new SignalPlan(Id.createId(DEFAULT_PLAN_ID, SignalPlan.class));
        plan.setCycleTime(DEFAULT_CYCLE);
        plan.setOffset(0);
        controller.getPlans().add(plan);
        data.getControllers().put(id, controller);
        data.markChanged();
        return system;
    }

    /**
     * Adds one signal-head facing the traffic on {@code link} to the signal system of the node the link
     * ends at. Creates system, signal, a group holding just this signal (named after the signal, or
     * suffixed when colliding) and, for a system without controller, the default plan.
     *
     * @return the new signal, or {@code null} when {@code link} already carries one
     */
    public static Signal placeSignal(SignalsData data, Link link) {
        // The system id derives from the end node, so signals placed on one node's approaches join
        // a shared system.
        Node node = link.getToNode();
        giveDefaultAmberTimesIfNew(data);
        Id<SignalSystem> systemId = systemIdFor(node);
        SignalSystem system = data.getSystem(systemId);
        if (system == null) {
            system = new SignalSystem(systemId);
            data.getSystems().put(systemId, system);
        }
        for (Signal existing : system.getSignals().values()) {
            // At most one signal per link is placed this way; a second call for the same link
            // changes nothing.
            if (link.getId().equals(existing.getLinkId())) {
                return null;
            }
        }
        Id<Signal> signalId = uniqueSignalId(system, link.getId().toString());
        Signal signal = new Signal(signalId, link.getId());
        system.addSignal(signal);

        Map<Id<SignalGroup>, SignalGroup> groups = data.groupsOf(systemId);
        Id<SignalGroup> groupId = Id.createId(signalId.toString(), SignalGroup.class);
        // Suffixes start at _2, matching uniqueSignalId.
        for (int i = 2; groups.containsKey(groupId); i++) {
            groupId = Id.createId(signalId + "_" + i, SignalGroup.class);
        }
        SignalGroup group = new SignalGroup(groupId);
        group.getSignalIds().add(signalId);
        groups.put(groupId, group);

        // An existing controller is kept, and its plan gets no settings for the new group, so the
        // new group shows red until a plan is installed.
        if (!data.getControllers().containsKey(systemId)) {
            SignalController controller = new SignalController("DefaultPlanbasedSignalSystemController");
            SignalPlan plan = new SignalPlan(Id.createId(DEFAULT_PLAN_ID, SignalPlan.class));
            plan.setCycleTime(DEFAULT_CYCLE);
            plan.setOffset(0);
            controller.getPlans().add(plan);
            data.getControllers().put(systemId, controller);
        }
        data.markChanged();
        return signal;
    }

    /** Fills the default amber times when there are none yet and no signal system exists. */
    static void giveDefaultAmberTimesIfNew(SignalsData data) {
        // Only for a fresh data set: once any system exists, missing amber times stay missing.
        if (data.getSystems().isEmpty() && data.getAmberTimes() == null) {
            AmberTimes amber = new AmberTimes();
            // Arguments follow the red-amber and amber defaults of 1 s and 3 s.
            amber.setGlobalDefaults(new AmberTimes.Times(DEFAULT_RED_AMBER, DEFAULT_AMBER));
            data.setAmberTimes(amber);
        }
    }

    /** A signal id derived from {@code base}, made unique within the system. */
    private static Id<Signal> uniqueSignalId(SignalSystem system, String base) {
        Id<Signal> id = Id.createId(base, Signal.class);
        for (int i = 2; system.getSignals().containsKey(id); i++) {
            id = Id.createId(base + "_" + i, Signal.class);
        }
        return id;
    }

    /** Direction of a link in radians, counter-clockwise from the x axis. */
    static double bearing(Link link) {
        MStudioCoord from = link.getFromNode().getCoord();
        MStudioCoord to = link.getToNode().getCoord();
        // Uses only the end-node positions, so a curved link counts as its straight chord.
        return Math.atan2(to.getY() - from.getY(), to.getX() - from.getX());
    }

    /** True when two bearings (mod 180 degrees) point the same way along one axis. */
    static boolean inLine(double a, double b) {
        // Folded to 0..π/2 so opposite directions count as in line; the 45 degree limit splits
        // approaches into two axes.
        double d = Math.abs(a - b) % Math.PI;
        if (d > Math.PI / 2) {
            d = Math.PI - d;
        }
        return d < Math.PI / 4;
    }
}
