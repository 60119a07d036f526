package de.quavario.simInfra.signals;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Fixed-time signals generated at a four-arm junction by {@link SignalSystemGenerator}, checked by
 * {@link SignalsValidator} and run by {@link SignalPlanStates}.
 */
class SignalSystemGeneratorTest {

    private final Network network = new Network();
    private final Node centre = node("c", 0, 0);

    SignalSystemGeneratorTest() {
        arm("n", 0, 100);
        arm("e", 100, 0);
        arm("s", 0, -100);
        arm("w", -100, 0);
    }

    @Test
    void twoPhasesAlternateWithTheirIntergreenAndValidate() {
        SignalsData data = new SignalsData();
        data.setIntergreenTimes(new IntergreenTimes());
        SignalSystem system = SignalSystemGenerator.createForNode(data, centre, 90, 5);
        Id<SignalSystem> id = system.getId();
        Id<SignalGroup> phase1 = Id.createId("phase1", SignalGroup.class);
        Id<SignalGroup> phase2 = Id.createId("phase2", SignalGroup.class);

        // The first approach (from the north) shares its phase with the opposite one.
        assertEquals(List.of(Id.createId("nc", Signal.class), Id.createId("sc", Signal.class)),
                data.getGroups().get(id).get(phase1).getSignalIds());
        assertEquals(List.of(Id.createId("ec", Signal.class), Id.createId("wc", Signal.class)),
                data.getGroups().get(id).get(phase2).getSignalIds());
        assertEquals(List.of(), SignalsValidator.validate(data, network));

        // Greens 0-40 and 45-85 with the default amber of 3 s and red-amber of 1 s.
        assertEquals(SignalGroupState.GREEN, SignalPlanStates.stateAt(data, id, phase1, 10));
        assertEquals(SignalGroupState.YELLOW, SignalPlanStates.stateAt(data, id, phase1, 38));
        assertEquals(SignalGroupState.RED, SignalPlanStates.stateAt(data, id, phase1, 60));
        assertEquals(SignalGroupState.REDYELLOW, SignalPlanStates.stateAt(data, id, phase2, 44));
        assertEquals(SignalGroupState.GREEN, SignalPlanStates.stateAt(data, id, phase2, 90 + 50));

        // A plan whose greens follow too closely breaks the intergreen.
        data.getControllers().get(id).getPlans().get(0).getGroupSettings().get(phase2).setOnset(42);
        List<String> problems = SignalsValidator.validate(data, network);
        assertEquals(1, problems.size(), problems.toString());
        assertTrue(problems.get(0).contains("turns green 2 s after"), problems.get(0));
    }

    @Test
    void protectedLeftTurnsGetTheirOwnSignalsWithoutContradiction() {
        SignalsData data = new SignalsData();
        SignalSystem system = SignalSystemGenerator.createForNode(data, centre, SignalSystemGenerator.systemIdFor(centre),
                SignalSystemGenerator.Template.PROTECTED_LEFT, 120, 4);

        // Coming from the north (heading south), east is the left turn, south straight on, west right.
        Signal left = system.getSignals().get(Id.createId("nc_left", Signal.class));
        assertEquals(List.of(Id.createIdForLink("ce")), left.getToLinkIds());
        Signal straight = system.getSignals().get(Id.createId("nc", Signal.class));
        assertEquals(List.of(Id.createIdForLink("cs"), Id.createIdForLink("cw")), straight.getToLinkIds());
        assertEquals(List.of(), SignalsValidator.validate(data, network));

        // Two signals for all directions on one link, green at different times, contradict each other.
        straight.getToLinkIds().clear();
        straight.setTurningMoveRestrictions(false);
        left.getToLinkIds().clear();
        left.setTurningMoveRestrictions(false);
        assertEquals(List.of("c/nc", "c/nc_left"),
                SignalsValidator.contradictingSignals(data).get(Id.createIdForLink("nc")));
    }

    @Test
    void everyPhaseOfAShortCycleKeepsAGreen() {
        SignalsData data = new SignalsData();
        SignalSystemGenerator.createForNode(data, centre, SignalSystemGenerator.systemIdFor(centre),
                SignalSystemGenerator.Template.APPROACH_BY_APPROACH, 10, 1);
        // Four phases of 1.5 s share: rounding the first greens up must not take the last one's.
        assertEquals(List.of(), SignalsValidator.validate(data, network));
    }

    @Test
    void placingASignalTwiceOnALinkAddsNothing() {
        SignalsData data = new SignalsData();
        Link nc = network.getLinks().get(Id.createIdForLink("nc"));
        Signal signal = SignalSystemGenerator.placeSignal(data, nc);
        assertNotNull(signal);
        assertNull(SignalSystemGenerator.placeSignal(data, nc));
        Id<SignalSystem> id = SignalSystemGenerator.systemIdFor(centre);
        assertEquals(1, data.getSystem(id).getSignals().size());
        assertEquals(List.of(signal.getId()), data.getGroups().get(id).get(Id.createId("nc", SignalGroup.class)).getSignalIds());
        assertEquals(90, data.getControllers().get(id).getPlans().get(0).getCycleTime());
    }

    private Node node(String id, double x, double y) {
        Node n = new Node(Id.createIdForNode(id), new MStudioCoord(x, y));
        network.addNode(n);
        return n;
    }

    /** an arm node with one link into the centre and one out of it */
    private void arm(String id, double x, double y) {
        Node arm = node(id, x, y);
        network.addLink(new Link(Id.createIdForLink(id + "c"), arm, centre));
        network.addLink(new Link(Id.createIdForLink("c" + id), centre, arm));
    }
}
