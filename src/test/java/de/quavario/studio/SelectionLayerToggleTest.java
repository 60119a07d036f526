/*
 * Checks that clearing one kind of selection on SelectionModel returns true and leaves the other
 * two kinds selected, and that the panel's show/hide setters reach the model the same way. The
 * three unit tests share filledModel, a fresh model holding one node, one link and one stop. The
 * last test builds the full application and reads the model back from its network panel.
 */
package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.licensing.LicenseManager;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Hiding a layer must take that kind's selection with it, and only that kind's:
 * a hidden node, link or stop can never still be selected.
 */
public class SelectionLayerToggleTest {

	@BeforeAll
	public static void setupHeadless() {
		// Sets AWT to non-headless so the full application in the last test can be built; this
		// needs a display to run.
		System.setProperty("java.awt.headless", "false");
	}

	private static Node node(String id, double x, double y) {
		return new Node(Id.createIdForNode(id), new MStudioCoord(x, y));
	}

	/**
	 * One entry of each kind, so a size of 1 shows a kind was left alone and an empty set shows it
	 * was cleared.
	 */
	private static SelectionModel filledModel() {
		SelectionModel model = new SelectionModel(null, null);
		Node a = node("n1", 0, 0);
		Node b = node("n2", 100, 0);
		model.addNodeToSelection(a);
		// The link joins the same two nodes but is added as its own entry, so it counts only among
		// links.
		model.addLinkToSelection(new Link(Id.createIdForLink("l1"), a, b));
		model.addStopFacilityToSelection(new PtStopFacility(
				Id.createId("s1", PtStopFacility.class), new MStudioCoord(50, 0), false));
		return model;
	}

	@Test
	public void clearNodeSelectionLeavesLinksAndStopsAlone() {
		SelectionModel model = filledModel();
		// The true result reports that the call removed something; a second call on the now empty
		// set gives false.
		Assertions.assertTrue(model.clearNodeSelection());
		Assertions.assertTrue(model.getSelectedNodes().isEmpty());
		Assertions.assertEquals(1, model.getSelectedLinks().size());
		Assertions.assertEquals(1, model.getSelectedStopFacilities().size());
		Assertions.assertFalse(model.clearNodeSelection(), "clearing an empty selection is not a change");
	}

	@Test
	public void clearLinkSelectionLeavesNodesAndStopsAlone() {
		SelectionModel model = filledModel();
		Assertions.assertTrue(model.clearLinkSelection());
		Assertions.assertTrue(model.getSelectedLinks().isEmpty());
		Assertions.assertEquals(1, model.getSelectedNodes().size());
		Assertions.assertEquals(1, model.getSelectedStopFacilities().size());
	}

	@Test
	public void clearStopFacilitySelectionLeavesNodesAndLinksAlone() {
		SelectionModel model = filledModel();
		Assertions.assertTrue(model.clearStopFacilitySelection());
		Assertions.assertTrue(model.getSelectedStopFacilities().isEmpty());
		Assertions.assertEquals(1, model.getSelectedNodes().size());
		Assertions.assertEquals(1, model.getSelectedLinks().size());
	}

	/** The full wiring: the panel's show/hide switch must reach the model. */
	@Test
	public void hidingALayerOnThePanelOnlyDeselectsThatLayer() throws Exception {
		QuavaRioGuiApp app = new QuavaRioGuiApp(new LicenseManager());
		QuavaRioPanel panel = app.getNetworkPanel();
		SelectionModel model = panel.getSelectionModel();
		Node a = node("n1", 0, 0);
		Node b = node("n2", 100, 0);
		Link link = new Link(Id.createIdForLink("l1"), a, b);
		PtStopFacility stop = new PtStopFacility(
				Id.createId("s1", PtStopFacility.class), new MStudioCoord(50, 0), false);
		model.addNodeToSelection(a);
		model.addLinkToSelection(link);
		model.addStopFacilityToSelection(stop);

		// Layers are hidden in the order nodes, stops, links, and each step checks the kinds still
		// shown; links go last so their count is checked after both earlier hides.
		panel.setDrawNodes(false);
		Assertions.assertTrue(model.getSelectedNodes().isEmpty(), "hiding nodes must deselect nodes");
		Assertions.assertEquals(1, model.getSelectedLinks().size(), "hiding nodes must not deselect links");
		Assertions.assertEquals(1, model.getSelectedStopFacilities().size(), "hiding nodes must not deselect stops");

		panel.setDrawStops(false);
		Assertions.assertTrue(model.getSelectedStopFacilities().isEmpty());
		Assertions.assertEquals(1, model.getSelectedLinks().size(), "hiding stops must not deselect links");

		panel.setDrawLinks(false);
		Assertions.assertTrue(model.getSelectedLinks().isEmpty());
		// Frees the application's windows; it runs only if every assertion before it passes.
		app.dispose();
	}
}
