package de.quavario.studio.signals;

import de.quavario.analysis.SignalStateHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalGroupState;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.simInfra.signals.SignalSystemGenerator;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.simInfra.simulationEvents.SignalGroupStateChangedEvent;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.crs.DemoStudio;
import de.quavario.studio.network.NetworkLayer;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A signal system created at a node of the demo network: its fixed-time plan as the map and the
 * information window show it, the heads laid out on the map and hit by a click, and the hint given
 * when a run's signal events are assigned.
 */
class SignalPlanOnMapTest {

    private static QuavaRioGuiApp app;
    private static QuavaRioPanel panel;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        app = DemoStudio.start(dir, false);
        panel = app.getNetworkPanel();
    }

    @AfterAll
    static void stop() {
        DemoStudio.dispose(app);
    }

    @Test
    void twoPhasePlanSwitchesHeadsAndIsShownOnTheMap() {
        Node node = panel.getNetwork().getNodes().get(Id.createIdForNode("n1_2"));
        SignalSystem[] created = new SignalSystem[1];
        DemoStudio.onEdt(() -> created[0] = app.createSignalSystemForNode(node, null,
                new QuavaRioGuiApp.SignalTemplateChoice(SignalSystemGenerator.Template.TWO_PHASES, 90, 5)));
        SignalSystem system = created[0];
        assertNotNull(system);
        NetworkLayer layer = panel.getEditNetworkLayer();
        SignalsData data = layer.getSignals();
        assertEquals(node.getIngoingLinks().size(), system.getSignals().size());

        // Over one cycle every head of the plan shows green and red, and the next change is known.
        for (Signal signal : system.getSignals().values()) {
            Set<SignalGroupState> seen = EnumSet.noneOf(SignalGroupState.class);
            for (int t = 0; t < 90; t++) {
                seen.add(SignalStates.signalState(data, null, system, signal, t));
            }
            assertTrue(seen.containsAll(EnumSet.of(SignalGroupState.GREEN, SignalGroupState.RED)), seen.toString());
            double[] timing = SignalStates.timing(data, null, system, signal, 10.5, 120);
            assertTrue(timing[1] > 0 && timing[1] <= 90, "remaining " + timing[1]);
        }

        // Every head is laid out on the map, and a click on one finds it.
        SignalMapGeometry.Layout map = panel.signalLayout(layer);
        Signal first = system.getSignals().values().iterator().next();
        List<SignalMapGeometry.Light> lights = map.lightsOf(first);
        assertFalse(lights.isEmpty());
        assertSame(first, SignalMapGeometry.lightAt(map, lights.get(0).centre(), 3).signal);

        StringBuilder info = new StringBuilder();
        SignalInfoText.append(info, panel, List.of(first), List.of(), 10);
        assertTrue(info.toString().contains("Signal System: " + system.getId()), info.toString());
        assertTrue(info.toString().contains("(from the plan)"), info.toString());

        // A run's signal events for this system match; events for an unknown system are flagged.
        SignalStateHandler states = new SignalStateHandler();
        states.process(new SignalGroupStateChangedEvent(0, system.getId().toString(), "1", SignalGroupState.GREEN));
        assertNull(SignalStates.loadHint(states, data, "demo"));
        states.process(new SignalGroupStateChangedEvent(0, "elsewhere", "1", SignalGroupState.RED));
        SignalStates.LoadHint partial = SignalStates.loadHint(states, data, "demo");
        assertFalse(partial.warning());
        assertTrue(partial.text().contains("1 of 2"));
        assertTrue(SignalStates.loadHint(new SignalStateHandler(), new SignalsData(), "demo") == null);
    }
}
