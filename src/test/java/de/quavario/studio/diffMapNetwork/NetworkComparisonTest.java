/*
 * Checks the network comparison end to end, on the demo network and on small networks built by
 * hand. The first test captures the live edit layer as A, edits three links, captures B and puts
 * the live network back. It then runs the comparison on the EDT and reads the per-link attributes
 * and the spatial index of the result network. The other tests call calculateDifferences directly
 * on copies of the demo network, matching links once by id and once by position. All tests share
 * one demo window, started before them and disposed after them.
 */
package de.quavario.studio.diffMapNetwork;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.crs.DemoStudio;
import de.quavario.studio.network.NetworkLayer;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Envelope;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * "Calculate Differences...": the demo network captured as A, edited and captured as B, and the
 * differences computed; the settings kept in a project are written and read back.
 */
class NetworkComparisonTest {

    /**
     * Shared by every test and built once in start, so all tests read the same loaded demo
     * network; a test that edits it has to put it back.
     */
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
    void editedNetworkIsComparedLinkByLink(@TempDir Path dir) throws Exception {
        NetworkComparisonManager diff = panel.getNetworkComparisonManager();
        NetworkLayer layer = panel.getEditNetworkLayer();
        Network live = layer.getNetwork();
        // Each of the three links is edited in its own way, so each kind of difference (a changed
        // number, a new attribute, a missing link) shows up on a separate link.
        Link slowed = link(live, "n0_0-n0_1");
        Link tagged = link(live, "n0_1-n0_2");
        Link removed = link(live, "n0_2-n0_3");

        // A is captured before any edit, so it holds the network exactly as loaded.
        DemoStudio.onEdt(() -> diff.captureStateAsA(panel, layer));
        // The edits, the capture of B and the restore all run in one EDT task. The assertions
        // below rely on B keeping the edited state after the live links are put back, and the
        // later tests rely on the restore.
        DemoStudio.onEdt(() -> {
            slowed.setFreespeed(5.0);
            tagged.getAttributes().putAttribute("surface", "gravel");
            live.removeLink(removed.getId());
            diff.captureStateAsB(panel, layer);
            // the live network back as loaded
            slowed.setFreespeed(8.33);
            tagged.getAttributes().removeAttribute("surface");
            live.addLink(removed);
        });
        assertTrue(diff.isAReady() && diff.isBReady());

        CountDownLatch done = new CountDownLatch(1);
        // performComparison reports completion through the first callback, and the latch lets the
        // test thread wait up to 60 seconds for it. The last callback only prints a failure, so a
        // failed comparison ends in the await below returning false.
        DemoStudio.onEdt(() -> diff.performComparison(done::countDown, null, Throwable::printStackTrace));
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertTrue(diff.hasData());

        Network result = diff.getComparisonNetwork();
        // A has the 62 loaded links and B has 61 after the removal. The result holds their union
        // by id, so the removed link still counts and the total is 62.
        assertEquals(62, result.getLinks().size());
        Link r1 = link(result, "n0_0-n0_1");
        // The difference is B minus A: 5.0 - 8.33 = -3.33.
        assertEquals(-3.33, (Double) r1.getAttributes().getAttribute("diff_freespeed"), 1e-9);
        assertEquals(Boolean.TRUE, r1.getAttributes().getAttribute("has_diff_attributes"));
        Link r2 = link(result, "n0_1-n0_2");
        // surface exists only in B, so the result marks it as new and keeps B's value under the
        // val_B_ prefix.
        assertEquals("New in B", r2.getAttributes().getAttribute("diff_surface"));
        assertEquals("gravel", r2.getAttributes().getAttribute("val_B_surface"));
        // The removed link is present only in A.
        assertEquals("A_only", link(result, "n0_2-n0_3").getAttributes().getAttribute("compare_presence"));
        // An untouched link is the control: it is present in both and has no attribute difference.
        Link same = link(result, "n3_3-n3_4");
        assertEquals("Both", same.getAttributes().getAttribute("compare_presence"));
        assertEquals(Boolean.FALSE, same.getAttributes().getAttribute("has_diff_attributes"));
        // Hovering the map finds the compared links.
        assertTrue(diff.getSpatialIndex().query(new Envelope(2683100, 2683100, 1247000, 1247000)).contains(r1.getId()));

        // The project keeps labels and options, and a reloaded file restores them.
        diff.setSpatialComparison(true);
        File settings = dir.resolve("diffmap_settings.bin").toFile();
        diff.saveSettingsToFile(settings);
        // Spatial comparison was switched on just before saving, so reading it back shows the
        // option is written; labelB names B's link count, 61 here.
        NetworkComparisonManager.Settings s = NetworkComparisonManager.loadSettingsFromFile(settings);
        assertTrue(s.spatialComparison);
        assertTrue(s.labelB.endsWith("61 links"));
        // clear drops the computed result, so hasData turns false.
        diff.clear();
        assertFalse(diff.hasData());
    }

    @Test
    void spatialComparisonMatchesLinksByPositionNotId() {
        // A fresh manager, not the panel's, so the spatial option set here does not change the
        // shared window.
        NetworkComparisonManager diff = new NetworkComparisonManager();
        Network a = panel.getNetwork();
        // B: the same geometry under other ids.
        Network b = de.quavario.simInfra.MStudioNetworkUtils.createNetwork();
        // Each node and link is copied under an id prefixed with x, keeping its coordinates and
        // the link values set below, so only the ids differ.
        a.getNodes().values().forEach(n -> b.addNode(new de.quavario.simInfra.network.Node(
                Id.createIdForNode("x" + n.getId()), n.getCoord())));
        for (Link l : a.getLinks().values()) {
            Link c = new Link(Id.createIdForLink("x" + l.getId()), b.getNodes().get(Id.createIdForNode("x" + l.getFromNode().getId())),
                    b.getNodes().get(Id.createIdForNode("x" + l.getToNode().getId())));
            c.setLengthMeters(l.getLengthMeters());
            c.setFreespeed(l.getFreespeed());
            c.setFlowCapacity(l.getFlowCapacity());
            c.setNumberOfLanes(l.getNumberOfLanes());
            c.setAllowedModes(l.getAllowedModes());
            b.addLink(c);
        }
        // Matched by id, no link finds a partner: 62 A-only plus 62 B-only links give 124.
        assertEquals(124, diff.calculateDifferences(a, b, null, null).getLinks().size());
        diff.setSpatialComparison(true);
        // Matched by position, each copy finds its original, so the result has 62 links and all of
        // them are present in both.
        Network spatial = diff.calculateDifferences(a, b, null, null);
        assertEquals(62, spatial.getLinks().size());
        assertTrue(spatial.getLinks().values().stream()
                .allMatch(l -> "Both".equals(l.getAttributes().getAttribute("compare_presence"))));
    }

    @Test
    void spatialComparisonOfRenamedLinksFlagsNoAttributeChange() {
        NetworkComparisonManager diff = new NetworkComparisonManager();
        diff.setSpatialComparison(true);
        Network a = panel.getNetwork();
        Link orig = link(a, "n0_0-n0_1");
        Network b = de.quavario.simInfra.MStudioNetworkUtils.createNetwork();
        // B holds one link with new node and link ids but the coordinates and values of n0_0-n0_1.
        b.addNode(new de.quavario.simInfra.network.Node(Id.createIdForNode("p"), orig.getFromNode().getCoord()));
        b.addNode(new de.quavario.simInfra.network.Node(Id.createIdForNode("q"), orig.getToNode().getCoord()));
        Link renamed = new Link(Id.createIdForLink("renamed"), b.getNodes().get(Id.createIdForNode("p")),
                b.getNodes().get(Id.createIdForNode("q")));
        renamed.setLengthMeters(orig.getLengthMeters());
        renamed.setFreespeed(orig.getFreespeed());
        renamed.setFlowCapacity(orig.getFlowCapacity());
        renamed.setNumberOfLanes(orig.getNumberOfLanes());
        renamed.setAllowedModes(orig.getAllowedModes());
        b.addLink(renamed);
        // Only that link can be present in both; the other 61 links of A stay A-only.
        Link matched = diff.calculateDifferences(a, b, null, null).getLinks().values().stream()
                .filter(l -> "Both".equals(l.getAttributes().getAttribute("compare_presence"))).findFirst().get();
        // The different ids alone are not reported as an attribute difference.
        assertEquals(Boolean.FALSE, matched.getAttributes().getAttribute("has_diff_attributes"));
    }

    @Test
    void aValueWithATimeSeriesKeepsItsDifference() {
        // Two one-link networks with the same ids: A (i = 0) has volume 100 and B (i = 1) has
        // volume 150, each with a time-series string next to it.
        Network[] nets = new Network[2];
        for (int i = 0; i < 2; i++) {
            nets[i] = de.quavario.simInfra.MStudioNetworkUtils.createNetwork();
            Link orig = link(panel.getNetwork(), "n0_0-n0_1");
            nets[i].addNode(new de.quavario.simInfra.network.Node(orig.getFromNode().getId(), orig.getFromNode().getCoord()));
            nets[i].addNode(new de.quavario.simInfra.network.Node(orig.getToNode().getId(), orig.getToNode().getCoord()));
            Link l = new Link(orig.getId(), nets[i].getNodes().get(orig.getFromNode().getId()),
                    nets[i].getNodes().get(orig.getToNode().getId()));
            l.getAttributes().putAttribute("volume_total", 100.0 + 50 * i);
            l.getAttributes().putAttribute("timeseries_volume_total", "0:" + (100 + 50 * i));
            nets[i].addLink(l);
        }
        Network result = new NetworkComparisonManager().calculateDifferences(nets[0], nets[1], null, null);
        // The time-series attribute does not replace the difference of the plain value: 150 - 100
        // = 50.
        assertEquals(50.0, (Double) link(result, "n0_0-n0_1").getAttributes().getAttribute("diff_volume_total"), 1e-9);
    }

    /**
     * Looks a link up by its id string; for an unknown id it returns whatever the link map gives.
     */
    private static Link link(Network net, String id) {
        return net.getLinks().get(Id.createIdForLink(id));
    }
}
