/*
 * Builds a 200 by 200 grid road network, loads it into the application's network panel and paints
 * it offscreen three times, timing each paint and failing if it exceeds a millisecond limit. The
 * three paints share the panel's view state and painter, so their order matters: the first starts
 * from a fitted view with an emptied link cache, the second zooms relative to that view, and the
 * third pans relative to the zoomed view. The grid helpers give every link the same attributes, so
 * only the number and placement of links vary.
 */
package de.quavario.studio.performance;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.ViewState;
import de.quavario.studio.licensing.LicenseManager;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class NetworkRenderingPerformanceTest {

    /**
     * JUnit runs this once before any test, so the property is set before the test builds its GUI
     * objects.
     */
    @BeforeAll
    public static void setupHeadless() {
        // Force non-headless mode so we can create hidden UI components and paint them
        System.setProperty("java.awt.headless", "false");
    }

    /**
     * Stress tests the rendering of a large network for a full view, a zoomed-in view and a small pan.
     */
    @Test
    public void testLargeNetworkZoomAndPanPerformance() throws Exception {
        System.out.println("--- Starting Large Network Performance Test ---");

        // 1. Generate a massive grid network
        // 200x200 grid = 40,000 nodes, creating 159,200 directional links
        long startGen = System.currentTimeMillis();
        // With 100 m spacing the nodes span 0 to 19,900 m on both axes.
        Network largeNetwork = createMassiveGridNetwork(200, 200, 100.0);
        System.out.println("Generated " + largeNetwork.getLinks().size() + " links in " + (System.currentTimeMillis() - startGen) + " ms.");

        // 2. Initialize the GUI components for the test
        LicenseManager dummyLicenseManager = new LicenseManager();
        QuavaRioGuiApp app = new QuavaRioGuiApp(dummyLicenseManager);
        app.getNetworkPanel().setNetwork(largeNetwork, app.getTransitManager());
        app.setControlsEnabled(true);
        app.getNetworkPanel().setDrawNodes(false); // Turn off nodes to measure raw link rendering speed
        app.getNetworkPanel().setDrawLinks(true);

        QuavaRioPanel panel = app.getNetworkPanel();
        panel.setSize(new Dimension(1920, 1080));
        BufferedImage screenBuffer = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = screenBuffer.createGraphics();
        // The finally block disposes the graphics context and the app even when an assertion fails
        // partway through.
        try {

        // -------------------------------------------------------------------
        // TEST 1: Full Initial Render
        // -------------------------------------------------------------------
        panel.fitToView();
        // Emptying the cache makes the first timing include all link drawing, not whatever an
        // earlier paint left behind.
        panel.getPainter().invalidateLinkCache(); // Ensure the link cache is empty

        long startFullPaint = System.currentTimeMillis();
        // Timings use wall-clock milliseconds around one paint call, so they include whatever work
        // paint does internally.
        panel.paint(g2d);
        long endFullPaint = System.currentTimeMillis();
        long durationFullPaint = (endFullPaint - startFullPaint);
        System.out.println("Test 1: Full Network Render took: " + durationFullPaint + " ms");
        Assertions.assertTrue(durationFullPaint < 1500, "Full render is too slow! Took " + durationFullPaint + "ms");

        // -------------------------------------------------------------------
        // TEST 2: Zoomed-In View
        // -------------------------------------------------------------------
        ViewState viewState = panel.getViewState();
        // Shift the translation, then zoom in 10x
        viewState.setTransform(
                viewState.getTranslateX() + 1000.0,
                viewState.getTranslateY() + 1000.0,
                viewState.getScale() * 10.0
        );

        long startZoomPaint = System.currentTimeMillis();
        panel.paint(g2d);
        // This paint draws from the transform set just above; nothing invalidates the link cache
        // between the three paints.
        long durationZoomPaint = System.currentTimeMillis() - startZoomPaint;
        System.out.println("Test 2: Zoomed-in Render took: " + durationZoomPaint + " ms");
        Assertions.assertTrue(durationZoomPaint < 500, "Zoom render is too slow! Took " + durationZoomPaint + "ms");

        // -------------------------------------------------------------------
        // TEST 3: Panning
        // -------------------------------------------------------------------
        // Pan just a tiny bit to the right, keeping most of the viewport visible
        viewState.setTransform(
                viewState.getTranslateX() + (50.0 / viewState.getScale()),
                viewState.getTranslateY(),
                viewState.getScale()
        );

        long startPanPaint = System.currentTimeMillis();
        panel.paint(g2d);
        long durationPanPaint = System.currentTimeMillis() - startPanPaint;
        System.out.println("Test 3: Small Pan (Cached) Render took: " + durationPanPaint + " ms");

        // A small pan is expected to be very fast
        Assertions.assertTrue(durationPanPaint < 50, "Cached pan is too slow! Took " + durationPanPaint + "ms");

        } finally {
            g2d.dispose();
            app.dispose();
        }
        System.out.println("--- Test Complete ---");
    }

    private Network createMassiveGridNetwork(int cols, int rows, double linkLengthMeters) {
        Network network = MStudioNetworkUtils.createNetwork();
        // Indexing by grid position lets the link loop find each neighbour directly instead of
        // searching the network.
        Node[][] nodeGrid = new Node[cols][rows];

        // IDs are assigned column by column, so the node at (x, y) gets ID x * rows + y + 1, for
        // example (1, 0) gets 201 when rows is 200.
        int nodeId = 1;
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                Node n = new Node(
                        Id.createIdForNode(String.valueOf(nodeId++)),
                        new MStudioCoord(x * linkLengthMeters, y * linkLengthMeters)
                );
                network.addNode(n);
                nodeGrid[x][y] = n;
            }
        }

        int linkId = 1;
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                Node current = nodeGrid[x][y];

                // Connect Right
                if (x < cols - 1) {
                    Node right = nodeGrid[x + 1][y];
                    // Both directions of a pair get consecutive link IDs.
                    network.addLink(createDefaultLink(linkId++, current, right, linkLengthMeters));
                    network.addLink(createDefaultLink(linkId++, right, current, linkLengthMeters));
                }

                // Connect Down
                if (y < rows - 1) {
                    Node down = nodeGrid[x][y + 1];
                    network.addLink(createDefaultLink(linkId++, current, down, linkLengthMeters));
                    network.addLink(createDefaultLink(linkId++, down, current, linkLengthMeters));
                }
            }
        }

        return network;
    }

    /**
     * Every link gets the given length, identical speed, capacity and lane values, and the "car"
     * mode.
     */
    private Link createDefaultLink(int id, Node from, Node to, double length) {
        Link link = new Link(Id.createIdForLink(String.valueOf(id)), from, to);
        link.setLengthMeters(length);
        link.setFreespeed(13.88);
        link.setFlowCapacity(1000.0);
        link.setNumberOfLanes(1.0);
        link.getAllowedModes().add("car");
        return link;
    }
}
