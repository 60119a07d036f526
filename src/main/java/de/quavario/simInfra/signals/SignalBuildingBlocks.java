package de.quavario.simInfra.signals;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.network.TurnRestrictionsRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pre-made building blocks that drop a small, complete piece of traffic-light infrastructure on
 * the network - the links, the signals and the fixed-time plan already wired together.
 *
 * Five blocks are offered:
 * <ul>
 *   <li>{@link Type#PEDESTRIAN_CROSSING} - one link with a single signal and a plan that is green
 *       for the cars most of the cycle and red while pedestrians cross.
 *   <li>{@link Type#T_CROSSING_1_LANE} - a three-arm junction (main road + side road) with
 *       one lane per direction and a main/side-road phase split weighted in favour of the main road.
 *   <li>{@link Type#X_CROSSING_1_LANE} - a four-arm crossing with one lane per direction and a
 *       two-phase (opposing approaches together) plan.
 *   <li>{@link Type#T_CROSSING_SEPARATE_LANES} - like the T-crossing, but every approach has its own
 *       turning lane (left / straight / right) modelled as its own link, with separate left-turn
 *       groups and per-lane banned exits.
 *   <li>{@link Type#X_CROSSING_SEPARATE_LANES} - four approaches, three lanes each, with a
 *       protected-left-turn phase plan.
 * </ul>
 *
 * <p>In the separate-lanes blocks each turning lane is its own short link, joined by a helper link
 * to a common split node, and disallowed-next-link lists restrict each lane to its own exit.
 *
 * <p>System ids and the ids of created nodes and links are derived from a free id base built from
 * the block type's prefix; position, orientation and size come from a small {@link Params} struct.
 */
public final class SignalBuildingBlocks {

    /** Which of the five block shapes to insert. The {@link #getLabel() label} is shown in the UI. */
    public enum Type {
        PEDESTRIAN_CROSSING("Pedestrian Crossing", "pedCrossing",
                "One link with a signal at its end: cars green most of the cycle, red while pedestrians cross."),
        T_CROSSING_1_LANE("T-Crossing (1 lane)", "tCrossing",
                "A T junction, links in both directions, one signal per approach: main road, then side road."),
        X_CROSSING_1_LANE("X-Crossing (1 lane)", "xCrossing",
                "A four-arm crossing, links in both directions, one signal per approach: two phases by direction."),
        T_CROSSING_SEPARATE_LANES("T-Crossing (separate lanes)", "tCrossingLanes",
                "A T junction whose approaches have one lane per turning direction, as links branching off before the junction."),
        X_CROSSING_SEPARATE_LANES("X-Crossing (separate lanes)", "xCrossingLanes",
                "A crossing whose approaches have a left, a straight and a right lane, as links branching off before the junction; protected left turns.");

        private final String label;
        private final String idPrefix;
        private final String description;

        Type(String label, String idPrefix, String description) {
            this.label = label;
            this.idPrefix = idPrefix;
            this.description = description;
        }

        public String getLabel() {
            return label;
        }

        public String getDescription() {
            return description;
        }

        /** Default cycle length in seconds for this block type. */
        public int defaultCycle() {
            return switch (this) {
                case PEDESTRIAN_CROSSING -> 60;
                case T_CROSSING_1_LANE -> 70;
                case X_CROSSING_1_LANE, T_CROSSING_SEPARATE_LANES, X_CROSSING_SEPARATE_LANES -> 90;
            };
        }

        public boolean hasSeparateLanes() {
            return this == T_CROSSING_SEPARATE_LANES || this == X_CROSSING_SEPARATE_LANES;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** The user-tunable shape and timing of an inserted block. */
    public static final class Params {
        /** Compass bearing of the main corridor, in degrees (0 = North, 90 = East). */
        public double bearingDeg = 90;
        /** Length of each approach stub (meters). */
        public double armLength = 200;
        /** Speed on every created link (km/h), converted to m/s internally. */
        public double freespeedKmh = 50;
        /** Capacity per lane (veh/h). */
        public double capacityPerLane = 900;
        /** Distance from each junction centre to where the turning lanes split off (separate-lanes blocks). */
        public double splitDistance = 100;
        /** Spacing between adjacent lanes on an approach (meters). */
        public double laneSpacing = 4;
        /** Distance from the junction centre of each movement lane's stop line (separate-lanes blocks). */
        public double stopLineDistance = 15;

        public int cycleTime = 90;
        public int intergreen = 5;
        public int pedestrianGreen = 15;
        public Set<String> modes = Set.of("car");
    }

    /** What was created, returned to the caller so it can render and select the new pieces. */
    public record Result(List<Node> nodes, List<Link> links, SignalSystem system) {
    }

    private SignalBuildingBlocks() {
    }

    /**
     * Build a block centred at {@code at}, wiring nodes, links and signals into {@code network} and
     * {@code signals}.
     */
    public static Result insert(Type type, Network network, SignalsData signals, MStudioCoord at, Params p) {
        // The id base is chosen before anything is created, so every node, link and the system id
        // share one prefix that no existing system or node already uses.
        Builder b = new Builder(network, freeIdBase(network, signals, type.idPrefix), p);
        // Runs before the plan is installed so a freshly created signals data set has amber times
        // when the new plan is added.
        SignalSystemGenerator.giveDefaultAmberTimesIfNew(signals);

        Id<SignalSystem> systemId = Id.createId(b.base, SignalSystem.class);
        SignalSystem system = new SignalSystem(systemId);
        signals.getSystems().put(systemId, system);

        // Compass bearing (0 = North, clockwise) -> math angle (0 = East, counter-clockwise) is 90 - bearing.
        double phi = Math.toRadians(90 - p.bearingDeg);

        // Arm order matters: arm 0 and arm 1 are opposite each other, so for the T the main road
        // is arms 0 and 1 and the side road (arm 2) points to the right of the bearing.
        switch (type) {
            case PEDESTRIAN_CROSSING -> pedestrianCrossing(b, signals, system, at, phi);
            case T_CROSSING_1_LANE -> oneLane(b, signals, system, at,
                    new double[]{phi, phi + Math.PI, phi - Math.PI / 2}, true);
            case X_CROSSING_1_LANE -> oneLane(b, signals, system, at,
                    new double[]{phi, phi + Math.PI / 2, phi + Math.PI, phi + 3 * Math.PI / 2}, false);
            case T_CROSSING_SEPARATE_LANES -> separateLanes(b, signals, system, at,
                    new double[]{phi, phi + Math.PI, phi - Math.PI / 2}, true);
            case X_CROSSING_SEPARATE_LANES -> separateLanes(b, signals, system, at,
                    new double[]{phi, phi + Math.PI / 2, phi + Math.PI, phi + 3 * Math.PI / 2}, false);
        }

        signals.markChanged();
        return new Result(b.nodes, b.links, system);
    }

    // ======================================================================
    // Block: a single link crossed by pedestrians
    // ======================================================================

    private static void pedestrianCrossing(Builder b, SignalsData signals, SignalSystem system,
                                           MStudioCoord c, double phi) {
        // The signalled link ends at the given point, so the stop line sits at the click position
        // and the link runs back against the bearing.
        Node west = b.node("a", c.getX() - b.p.armLength * Math.cos(phi), c.getY() - b.p.armLength * Math.sin(phi));
        Node east = b.node("b", c.getX(), c.getY());
        Link link = b.link("l", west, east, 1);

        Signal signal = new Signal(Id.createId(link.getId().toString(), Signal.class), link.getId());
        system.addSignal(signal);

        SignalGroup cars = new SignalGroup(Id.createId("cars", SignalGroup.class));
        cars.getSignalIds().add(signal.getId());
        signals.groupsOf(system.getId()).put(cars.getId(), cars);

        // cycle = green + 2*intergreen + pedestrianGreen
        int cycle = Math.max(10, b.p.cycleTime);
        // Cars get what is left after the pedestrian green and two intergreens, clamped so bad
        // params never yield a green below 1 s. With the defaults, cycle 90, pedestrianGreen 15
        // and intergreen 5 give 90 - 15 - 10 = 65 s of car green.
        int carsGreen = Math.max(1, cycle - Math.max(1, b.p.pedestrianGreen) - 2 * Math.max(0, b.p.intergreen));
        SignalPlan plan = new SignalPlan(Id.createId("1", SignalPlan.class));
        plan.setCycleTime(cycle);
        plan.setOffset(0);
        plan.addGroupSettings(new SignalGroupSettings(cars.getId(), 0, carsGreen));
        SignalController controller = new SignalController(SignalController.FIXED_TIME);
        controller.getPlans().add(plan);
        signals.getControllers().put(system.getId(), controller);
    }

    // ======================================================================
    // Blocks: one lane per direction (T and X)
    // ======================================================================

    private static void oneLane(Builder b, SignalsData signals, SignalSystem system,
                                MStudioCoord c, double[] arms, boolean tJunction) {
        Node centre = b.node("c", c.getX(), c.getY());
        List<Signal> perArm = new ArrayList<>();
        for (int k = 0; k < arms.length; k++) {
            Node end = b.node("e" + k,
                    c.getX() + b.p.armLength * Math.cos(arms[k]),
                    c.getY() + b.p.armLength * Math.sin(arms[k]));
            Link in = b.link("in" + k, end, centre, 1);
            b.link("out" + k, centre, end, 1);
            Signal signal = new Signal(Id.createId(in.getId().toString(), Signal.class), in.getId());
            system.addSignal(signal);
            perArm.add(signal);
        }

        List<SignalGroup> phases = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        if (tJunction) {
            // Main road: arms 0 and 1; side road: arm 2.
            phases.add(group("mainRoad", perArm.get(0), perArm.get(1)));  weights.add(2);
            phases.add(group("sideRoad", perArm.get(2)));                weights.add(1);
        } else {
            // Opposing arms together: arms 0+2, then arms 1+3.
            phases.add(group("phase1", perArm.get(0), perArm.get(2)));    weights.add(1);
            phases.add(group("phase2", perArm.get(1), perArm.get(3)));    weights.add(1);
        }
        SignalSystemGenerator.installFixedTimePlan(signals, system.getId(), phases, weights,
                b.p.cycleTime, b.p.intergreen);
    }

    // ======================================================================
    // Blocks: separate turning lanes per approach (T and X)
    // ======================================================================

    private enum Turn { LEFT, STRAIGHT, RIGHT }

    private record Movement(int exitArm, Turn turn, double angle) {
    }

    private static void separateLanes(Builder b, SignalsData signals, SignalSystem system,
                                      MStudioCoord c, double[] arms, boolean tJunction) {
        Params p = b.p;
        // The split is held inside the arm (at most 80 % of its length), so the inbound stub from
        // the end node to the split node is never reversed or zero-length.
        double split = Math.min(p.splitDistance, p.armLength * 0.8);
        // Lane nodes start up to 20 m (or a quarter of the split distance, if smaller) closer to
        // the centre than the split node. For example, split 100 gives laneStart 80, and split 40
        // gives laneStart 30.
        double laneStart = split - Math.min(20.0, split * 0.25);     // lane node distance from centre
        // The stop line is kept at no more than half of laneStart, so each lane link always has
        // positive length.
        double stopLine = Math.min(p.stopLineDistance, laneStart * 0.5);

        Node centre = b.node("c", c.getX(), c.getY());
        Link[] exits = new Link[arms.length];      // exit link per arm (centre -> exit node)
        Node[] ends = new Node[arms.length];       // outer end node per arm

        // Outbound stubs.
        for (int k = 0; k < arms.length; k++) {
            Frame f = new Frame(c, arms[k]);
            ends[k] = b.node("e" + k, f.x(p.armLength, 0), f.y(p.armLength, 0));
            // The exit node is offset to the left (negative right) of the outbound direction, so
            // the leaving lane does not overlap the inbound lanes on the same arm.
            Node exitNode = b.node("x" + k, f.x(stopLine, -p.laneSpacing), f.y(stopLine, -p.laneSpacing));
            exits[k] = b.link("exit" + k, centre, exitNode, 1);
            b.link("out" + k, exitNode, ends[k], 1);
        }

        List<List<Signal>> leftSignals = new ArrayList<>();
        List<List<Signal>> otherSignals = new ArrayList<>();

        for (int k = 0; k < arms.length; k++) {
            // Resolve this arm's outgoing movements once, so the physical lane order and the
            // signal->group assignment always agree (a left/straight/right classification by angle).
            List<Movement> movements = new ArrayList<>();
            // Inbound traffic on arm k travels towards the centre, which is the arm angle plus pi;
            // turn angles are measured from that heading.
            double heading = arms[k] + Math.PI;
            for (int m = 0; m < arms.length; m++) {
                if (m == k) continue;
                double turn = normalise(arms[m] - heading);
                // Turns more than 45 degrees to the left count as LEFT, more than 45 degrees to
                // the right as RIGHT, and everything in between as STRAIGHT.
                Turn kind = turn > Math.PI / 4 ? Turn.LEFT : (turn < -Math.PI / 4 ? Turn.RIGHT : Turn.STRAIGHT);
                movements.add(new Movement(m, kind, turn));
            }
            // Sorting by descending angle puts the leftmost movement first; lane i then gets
            // offset (i+1)*laneSpacing, so left lanes lie nearest the road centre.
            movements.sort(Comparator.comparingDouble(Movement::angle).reversed()); // leftmost first

            int n = movements.size();
            Frame f = new Frame(c, arms[k]);
            // Lane offsets lie right of the inbound direction; the split node sits in the middle of them.
            double splitOffset = p.laneSpacing * (n + 1) / 2.0;
            Node splitNode = b.node("s" + k, f.x(split, splitOffset), f.y(split, splitOffset));
            // The inbound link carries all n lanes until the split, so its capacity matches the
            // lanes it feeds.
            b.link("in" + k, ends[k], splitNode, n);

            List<Signal> lefts = new ArrayList<>();
            List<Signal> others = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                Movement mv = movements.get(i);
                String name = mv.turn().name().toLowerCase();
                double offset = p.laneSpacing * (i + 1);

                Node laneNode;
                // Only an odd lane count has a lane exactly at the split offset; that lane reuses
                // the split node, and adding a helper there would create a zero-length link.
                if (Math.abs(offset - splitOffset) < 1e-9) {
                    laneNode = splitNode;                 // the middle lane starts at the split node itself
                } else {
                    laneNode = b.node("n" + k + "_" + name, f.x(laneStart, offset), f.y(laneStart, offset));
                    b.link("helper" + k + "_" + name, splitNode, laneNode, 1);
                }
                Node stopNode = b.node("p" + k + "_" + name, f.x(stopLine, offset), f.y(stopLine, offset));

                Link lane = b.link("lane" + k + "_" + name, laneNode, stopNode, 1);
                Link entry = b.link("entry" + k + "_" + name, stopNode, centre, 1);

                Link own = exits[mv.exitArm()];
                // The restriction sits on the entry link, whose next links are the exits from the
                // centre.
                banAllExitsBut(entry, exits, own);       // each lane may only leave through its own exit

                Signal signal = new Signal(Id.createId(lane.getId().toString(), Signal.class), lane.getId());
                system.addSignal(signal);
                // Lanes are split into left and other signals so protected-left phases can switch
                // the left-turn lanes separately.
                if (mv.turn() == Turn.LEFT) lefts.add(signal); else others.add(signal);
            }
            leftSignals.add(lefts);
            otherSignals.add(others);
        }

        List<SignalGroup> phases = new ArrayList<>();
        List<Integer> weights = new ArrayList<>();
        if (tJunction) {
            // main-road arms 0 & 1 straight and right | main-road lefts 0 & 1 | side arm 2 all lanes
            phases.add(group("mainThrough", concat(otherSignals.get(0), otherSignals.get(1)))); weights.add(2);
            phases.add(group("mainLeft",    concat(leftSignals.get(0), leftSignals.get(1))));  weights.add(1);
            phases.add(group("sideRoad",    concat(leftSignals.get(2), otherSignals.get(2))));  weights.add(1);
        } else {
            // four phases: through on opposing arms 0+2, their lefts, then the same for arms 1+3.
            phases.add(group("through1", concat(otherSignals.get(0), otherSignals.get(2)))); weights.add(2);
            phases.add(group("left1", concat(leftSignals.get(0), leftSignals.get(2))));      weights.add(1);
            phases.add(group("through2", concat(otherSignals.get(1), otherSignals.get(3)))); weights.add(2);
            phases.add(group("left2", concat(leftSignals.get(1), leftSignals.get(3))));      weights.add(1);
        }
        SignalSystemGenerator.installFixedTimePlan(signals, system.getId(), phases, weights,
                p.cycleTime, p.intergreen);
    }

    /**
     * Disallow, for every allowed mode of {@code lane}, all exit links except {@code allowed} as next
     * links, stored as the "disallowedNextLinks" attribute when any restriction results.
     */
    private static void banAllExitsBut(Link lane, Link[] exits, Link allowed) {
        TurnRestrictionsRegistry reg = new TurnRestrictionsRegistry();
        for (Link e : exits) {
            if (e == allowed) continue;
            for (String mode : lane.getAllowedModes()) {
                reg.registerRestriction(mode, List.of(e.getId()));
            }
        }
        if (!reg.hasNoRestrictions()) {
            lane.getAttributes().putAttribute("disallowedNextLinks", reg);
        }
    }

    /** A local coordinate frame whose origin is the centre and whose axis runs along a heading. */
    private record Frame(MStudioCoord centre, double angle) {
        double x(double along, double right) {
            // Rotates the (along, right) pair into world coordinates; a positive right value
            // points clockwise from the heading, which is to the right in a y-up frame.
            return centre.getX() + along * Math.cos(angle) - right * Math.sin(angle);
        }

        double y(double along, double right) {
            return centre.getY() + along * Math.sin(angle) + right * Math.cos(angle);
        }
    }

    // ---------------------------------------------------------------- helpers --

    private static SignalGroup group(String id, Signal... members) {
        return group(id, List.of(members));
    }

    private static SignalGroup group(String id, List<Signal> members) {
        SignalGroup g = new SignalGroup(Id.createId(id, SignalGroup.class));
        for (Signal s : members) g.getSignalIds().add(s.getId());
        return g;
    }

    private static List<Signal> concat(List<Signal> a, List<Signal> b) {
        List<Signal> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    private static double normalise(double a) {
        while (a <= -Math.PI) a += 2 * Math.PI;
        while (a > Math.PI) a -= 2 * Math.PI;
        return a;
    }

    private static String freeIdBase(Network network, SignalsData signals, String prefix) {
        // Tries suffix 1, 2, 3 and so on; since the number of ids is finite, the loop always ends.
        for (int i = 1; ; i++) {
            String base = prefix + "_" + i;
            boolean taken = signals.getSystems().containsKey(Id.createId(base, SignalSystem.class));
            // A base also counts as taken if any existing node id starts with it plus "_". This
            // check is needed because nodes created by an earlier block can stay after its system
            // is removed.
            for (var it = network.getNodes().keySet().iterator(); !taken && it.hasNext(); ) {
                if (it.next().toString().startsWith(base + "_")) {
                    taken = true;
                }
            }
            if (!taken) return base;
        }
    }

    /** Creates nodes/links with deterministic ids under a shared prefix and tracks what it added. */
    private static final class Builder {
        final Network network;
        final String base;
        final Params p;
        final List<Node> nodes = new ArrayList<>();
        final List<Link> links = new ArrayList<>();

        Builder(Network network, String base, Params p) {
            this.network = network;
            this.base = base;
            this.p = p;
        }

        Node node(String suffix, double x, double y) {
            Node n = new Node(Id.createIdForNode(base + "_" + suffix), new MStudioCoord(x, y));
            network.addNode(n);
            nodes.add(n);
            return n;
        }

        Link link(String suffix, Node from, Node to, int lanes) {
            Link l = new Link(Id.createIdForLink(base + "_" + suffix), from, to);
            double dx = to.getCoord().getX() - from.getCoord().getX();
            double dy = to.getCoord().getY() - from.getCoord().getY();
            // Lengths are at least 1 m, so coincident nodes still produce a valid link.
            l.setLengthMeters(Math.max(1.0, Math.hypot(dx, dy)));
            // Converts km/h to m/s; for example, 50 km/h becomes about 13.9 m/s.
            l.setFreespeed(p.freespeedKmh / 3.6);
            l.setNumberOfLanes(lanes);
            // Flow capacity scales with the lane count, so a three-lane inbound link at 900 veh/h
            // per lane gets 2700.
            l.setFlowCapacity(p.capacityPerLane * lanes);
            l.setAllowedModes(new HashSet<>(p.modes));
            network.addLink(l);
            links.add(l);
            return l;
        }
    }
}
