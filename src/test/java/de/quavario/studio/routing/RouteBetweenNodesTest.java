/*
 * Starts the demo studio once for the class, clicks the routing manager from node n0_0 to node
 * n0_4, then polls the selection model until the route computed in the background shows up there.
 * It then compares the selected link ids with the four links of the grid's bottom row. The app and
 * panel are shared and set in the @BeforeAll method, and @AfterAll closes the routing dialog
 * before disposing the app.
 */
package de.quavario.studio.routing;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.crs.DemoStudio;

import java.awt.Point;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The "Compute Route" tool: two map clicks on the demo network give the route, selected on the map. */
class RouteBetweenNodesTest {

    private static QuavaRioGuiApp app;
    private static QuavaRioPanel panel;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // One app serves every test of the class, so a selection or open dialog left by one test
        // carries into the next.
        app = DemoStudio.start(dir, false);
        panel = app.getNetworkPanel();
    }

    @AfterAll
    static void stop() {
        // The dialog is closed on the EDT before disposal, since the route test leaves it open.
        DemoStudio.onEdt(() -> panel.getRoutingManager().closeDialog());
        DemoStudio.dispose(app);
    }

    @Test
    void twoClicksRouteAlongTheBottomRowOfTheGrid() throws Exception {
        RoutingManager routing = panel.getRoutingManager();
        MStudioCoord from = panel.getNetwork().getNodes().get(Id.createIdForNode("n0_0")).getCoord();
        MStudioCoord to = panel.getNetwork().getNodes().get(Id.createIdForNode("n0_4")).getCoord();
        DemoStudio.onEdt(() -> {
            // Clearing first means the wait loop below can only end on links that the new route
            // selects.
            panel.getSelectionModel().clearSelection();
            routing.showDialog();
            // Both clicks pass the same screen point. What differs is the map coordinate: the
            // start node first, then the end node.
            routing.handleMapClick(new Point(0, 0), from);
            routing.handleMapClick(new Point(0, 0), to);
        });
        // The route is computed in the background and selected on the EDT afterwards.
        long until = System.currentTimeMillis() + 30_000;
        // Polls for at most 30 s. If the route is selected after 400 ms, the loop runs about eight
        // 50 ms sleeps.
        while (panel.getSelectionModel().getSelectedLinks().isEmpty() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
            // Running an empty task on the EDT waits until events queued before it, such as
            // selecting the finished route, have been handled.
            DemoStudio.onEdt(() -> { });
        }
        Set<String> route = panel.getSelectionModel().getSelectedLinks().stream()
                .map(Link::getId).map(Object::toString).collect(Collectors.toSet());
        // Set comparison ignores order but fails on any missing or extra link along n0_0 to n0_4.
        assertEquals(Set.of("n0_0-n0_1", "n0_1-n0_2", "n0_2-n0_3", "n0_3-n0_4"), route);
        // The dialog must still be open after the route is found.
        assertTrue(routing.isDialogVisible());
    }
}
