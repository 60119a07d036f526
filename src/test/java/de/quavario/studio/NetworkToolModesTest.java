package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.studio.network.NetworkLayer;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The network editing tools of the mode row, driven the way a person drives them: the tool's
 * mode is set on the map panel (what its radio button does) and mouse events go to the panel's
 * own listeners. Each check looks at the network and then takes the edit back with Undo.
 */
@Timeout(120)
public class NetworkToolModesTest {

	private static QuavaRioGuiApp app;
	private static QuavaRioPanel panel;
	private static MapMouse mouse;
	private static List<String> dialogs;

	@BeforeAll
	public static void startApplication(@TempDir Path workDir) throws Exception {
		DemoScenarioTestSupport.allowInMemorySwing();
		app = DemoScenarioTestSupport.startWithDemoScenario(workDir);
		panel = app.getNetworkPanel();
		mouse = new MapMouse(panel);
		dialogs = MapMouse.answerDialogs();
		// Without a person at the screen the tools take their defaults instead of asking.
		QuavaRioGuiApp.setInteractive(false);
	}

	@AfterAll
	public static void disposeApplication() {
		MapMouse.stopAnsweringDialogs();
		QuavaRioGuiApp.setInteractive(true);
		if (app != null) {
			DemoScenarioTestSupport.onEdt(app::dispose);
		}
	}

	@BeforeEach
	public void plainSelection() {
		DemoScenarioTestSupport.onEdt(() -> {
			panel.setMode(QuavaRioPanel.Mode.MOVE_MAP);
			panel.getSelectionModel().clearSelection();
		});
		dialogs.clear();
	}

	private static Network network() {
		return panel.getNetwork();
	}

	private static Node node(String id) {
		return network().getNodes().get(Id.createIdForNode(id));
	}

	private static UndoRedoManager undo() {
		return app.getUndoRedoManager();
	}

	private static void undoOnce() {
		DemoScenarioTestSupport.onEdt(() -> undo().undoFromUi(1, panel));
	}

	private static void redoOnce() {
		DemoScenarioTestSupport.onEdt(() -> undo().redoFromUi(1, panel));
	}

	private static Set<Id<Node>> nodeIds() {
		return new HashSet<>(network().getNodes().keySet());
	}

	private static Set<Id<Link>> linkIds() {
		return new HashSet<>(network().getLinks().keySet());
	}

	/** Add Node on empty ground, then Add Link from the new node to a grid node; both undo in turn. */
	@Test
	public void addNodeAndLinkByClicks() {
		Set<Id<Node>> nodesBefore = nodeIds();
		Set<Id<Link>> linksBefore = linkIds();
		// The centre of a grid cell: no node or link lies there.
		MStudioCoord free = new MStudioCoord(2684400, 1248000);

		mouse.setMode(QuavaRioPanel.Mode.ADD_NODE);
		mouse.click(free);
		Set<Id<Node>> added = nodeIds();
		added.removeAll(nodesBefore);
		Assertions.assertEquals(1, added.size(), "one click adds one node");
		Node newNode = network().getNodes().get(added.iterator().next());
		Assertions.assertEquals(free.getX(), newNode.getCoord().getX(), 1.0);
		Assertions.assertEquals(free.getY(), newNode.getCoord().getY(), 1.0);
		Assertions.assertTrue(panel.getSelectionModel().getSelectedNodes().contains(newNode), "the new node is selected");

		mouse.setMode(QuavaRioPanel.Mode.ADD_LINK);
		mouse.click(free);
		mouse.click(node("n3_4").getCoord());
		Set<Id<Link>> addedLinks = linkIds();
		addedLinks.removeAll(linksBefore);
		Assertions.assertEquals(1, addedLinks.size(), "clicking two nodes adds one link");
		Link link = network().getLinks().get(addedLinks.iterator().next());
		Assertions.assertEquals(newNode, link.getFromNode());
		Assertions.assertEquals(node("n3_4"), link.getToNode());

		undoOnce();
		Assertions.assertEquals(linksBefore, linkIds(), "undo takes the link back");
		Assertions.assertEquals(nodesBefore.size() + 1, network().getNodes().size(), "the node stays until its own undo");
		redoOnce();
		Assertions.assertTrue(network().getLinks().containsKey(link.getId()), "redo brings the link back");
		undoOnce();
		undoOnce();
		Assertions.assertEquals(nodesBefore, nodeIds(), "undo takes the node back");
		Assertions.assertEquals(linksBefore, linkIds());
	}

	/** One undo step of several edits takes them back newest first: new nodes and link, then that link deleted. */
	@Test
	public void compoundEditUndoesNewestEditFirst() {
		Set<Id<Node>> nodesBefore = nodeIds();
		Set<Id<Link>> linksBefore = linkIds();
		DemoScenarioTestSupport.onEdt(() -> {
			Node a = MStudioNetworkUtils.createNode(Id.createIdForNode("ca"), new MStudioCoord(2684300, 1248100));
			Node b = MStudioNetworkUtils.createNode(Id.createIdForNode("cb"), new MStudioCoord(2684500, 1248100));
			Link ab = MStudioNetworkUtils.createLink(Id.createIdForLink("ca-cb"), a, b, network(), 200, 13.89, 1000, 1);
			network().addNode(a);
			network().addNode(b);
			network().addLink(ab);
			undo().beginCompoundEdit("Add and delete");
			undo().recordNetworkAddition(List.of(a.getId(), b.getId()), List.of(ab.getId()));
			undo().recordDeletion(null, List.of(ab), null, null, null, null, null, null, null, null);
			network().removeLink(ab.getId());
			undo().endCompoundEdit();
		});
		undoOnce();
		Assertions.assertEquals(nodesBefore, nodeIds());
		Assertions.assertEquals(linksBefore, linkIds(), "the deleted link does not come back without its nodes");
	}

	/** Move Node: a drag moves the node by the dragged distance; undo puts it back. */
	@Test
	public void moveNodeByDrag() {
		Node moved = node("n2_1");
		MStudioCoord start = moved.getCoord();
		MStudioCoord target = new MStudioCoord(start.getX() + 100, start.getY() + 60);

		mouse.setMode(QuavaRioPanel.Mode.MOVE_NODE);
		mouse.drag(start, target);
		Assertions.assertEquals(target.getX(), moved.getCoord().getX(), 2.0, "the node follows the mouse");
		Assertions.assertEquals(target.getY(), moved.getCoord().getY(), 2.0);

		undoOnce();
		Assertions.assertEquals(start.getX(), moved.getCoord().getX(), 1e-9, "undo puts the node back");
		Assertions.assertEquals(start.getY(), moved.getCoord().getY(), 1e-9);
	}

	/** Split Link: a click on a link splits it and its opposite direction; undo joins them again. */
	@Test
	public void splitLinkByClick() {
		Set<Id<Link>> linksBefore = linkIds();
		Set<Id<Node>> nodesBefore = nodeIds();

		mouse.setMode(QuavaRioPanel.Mode.SPLIT_LINK);
		mouse.click(new MStudioCoord(2683200, 1248200)); // middle of n3_0 - n3_1
		Assertions.assertFalse(network().getLinks().containsKey(Id.createIdForLink("n3_0-n3_1")), "the clicked link is split");
		Assertions.assertFalse(network().getLinks().containsKey(Id.createIdForLink("n3_1-n3_0")), "and so is its opposite");
		Assertions.assertEquals(linksBefore.size() + 2, network().getLinks().size(), "two links became four");
		Assertions.assertEquals(nodesBefore.size() + 1, network().getNodes().size(), "one node in the middle");
		Assertions.assertEquals(4, panel.getSelectionModel().getSelectedLinks().size(),
				"the new halves are selected");

		undoOnce();
		Assertions.assertEquals(linksBefore, linkIds(), "undo restores the original links");
		Assertions.assertEquals(nodesBefore, nodeIds(), "and drops the split node");
	}

	/** Move Selection and Rotate Selection drag all selected nodes; each is one undo step. */
	@Test
	public void moveAndRotateSelection() {
		Node a = node("n0_3");
		Node b = node("n0_4");
		MStudioCoord aStart = a.getCoord();
		MStudioCoord bStart = b.getCoord();
		DemoScenarioTestSupport.onEdt(() -> {
			panel.getSelectionModel().addNodeToSelection(a);
			panel.getSelectionModel().addNodeToSelection(b);
		});

		mouse.setMode(QuavaRioPanel.Mode.MOVE_SELECTION);
		Assertions.assertEquals(2, panel.getSelectionModel().getSelectedNodes().size(), "the mode keeps the selection");
		mouse.drag(aStart, new MStudioCoord(aStart.getX(), aStart.getY() + 200));
		Assertions.assertEquals(aStart.getY() + 200, a.getCoord().getY(), 2.0, "the grabbed node moves");
		Assertions.assertEquals(bStart.getY() + 200, b.getCoord().getY(), 2.0, "and the other selected node with it");
		Assertions.assertEquals(bStart.getX(), b.getCoord().getX(), 2.0);
		undoOnce();
		Assertions.assertEquals(aStart, a.getCoord(), "undo puts both back");
		Assertions.assertEquals(bStart, b.getCoord());

		// Undo clears the selection. Grabbing n0_4 and dragging it a quarter turn around the pair's
		// centre (n0_3 + 200 m).
		DemoScenarioTestSupport.onEdt(() -> {
			panel.getSelectionModel().addNodeToSelection(a);
			panel.getSelectionModel().addNodeToSelection(b);
		});
		mouse.setMode(QuavaRioPanel.Mode.ROTATE_SELECTED);
		MStudioCoord pivot = new MStudioCoord((aStart.getX() + bStart.getX()) / 2, aStart.getY());
		mouse.drag(bStart, new MStudioCoord(pivot.getX(), pivot.getY() + 200));
		Assertions.assertEquals(pivot.getX(), b.getCoord().getX(), 3.0, "a quarter turn puts the east node above the centre");
		Assertions.assertEquals(pivot.getY() + 200, b.getCoord().getY(), 3.0);
		Assertions.assertEquals(pivot.getY() - 200, a.getCoord().getY(), 3.0, "and the west node below it");
		undoOnce();
		Assertions.assertEquals(aStart, a.getCoord(), "undo takes the rotation back");
		Assertions.assertEquals(bStart, b.getCoord());
	}

	/** Connect Network: a node dropped onto another merges into it; undo separates them again. */
	@Test
	public void connectNetworkMergesDroppedNode() {
		Set<Id<Node>> nodesBefore = nodeIds();
		Set<Id<Link>> linksBefore = linkIds();
		MStudioCoord free = new MStudioCoord(2684400, 1248000);
		mouse.setMode(QuavaRioPanel.Mode.ADD_NODE);
		mouse.click(free);
		mouse.setMode(QuavaRioPanel.Mode.ADD_LINK);
		mouse.click(free);
		mouse.click(node("n2_3").getCoord());
		Set<Id<Node>> added = nodeIds();
		added.removeAll(nodesBefore);
		Id<Node> loose = added.iterator().next();
		int stepsBefore = undo().undoHistory().size();

		mouse.setMode(QuavaRioPanel.Mode.CONNECT_NETWORK);
		mouse.drag(free, node("n3_4").getCoord());
		Assertions.assertFalse(network().getNodes().containsKey(loose), "the dragged node is merged away");
		Assertions.assertTrue(node("n3_4").getOutgoingLinks().values().stream()
				.anyMatch(l -> l.getToNode() == node("n2_3")), "its link now leaves the target node");
		Assertions.assertEquals(stepsBefore + 1, undo().undoHistory().size(), "the merge is one undo step");

		undoOnce();
		Assertions.assertTrue(network().getNodes().containsKey(loose), "undo brings the merged node back");
		Assertions.assertEquals(free.getX(), network().getNodes().get(loose).getCoord().getX(), 1.0,
				"at the place it was dragged from");
		undoOnce();
		undoOnce();
		Assertions.assertEquals(nodesBefore, nodeIds());
		Assertions.assertEquals(linksBefore, linkIds());
	}

	/** Place Traffic Signal and the signal building blocks: a click places them; undo removes them. */
	@Test
	public void signalToolsPlaceOnClick() {
		NetworkLayer layer = panel.getEditNetworkLayer();
		SignalsData signals = layer.getSignals();
		int systemsBefore = signals.getSystems().size();

		mouse.setMode(QuavaRioPanel.Mode.ADD_SIGNAL);
		mouse.click(new MStudioCoord(2684000, 1247800)); // middle of n2_2 - n2_3 and back
		Assertions.assertEquals(systemsBefore + 1, signals.getSystems().size(), "a click on a link places a signal system");
		undoOnce();
		Assertions.assertEquals(systemsBefore, signals.getSystems().size(), "undo removes it");

		Set<Id<Node>> nodesBefore = nodeIds();
		Set<Id<Link>> linksBefore = linkIds();
		DemoScenarioTestSupport.onEdt(() -> app.setSignalBuildingBlockType(
				de.quavario.simInfra.signals.SignalBuildingBlocks.Type.PEDESTRIAN_CROSSING));
		Assertions.assertEquals(QuavaRioPanel.Mode.ADD_SIGNAL_BLOCK, panel.getCurrentMode());
		mouse.click(new MStudioCoord(2685200, 1248600));
		Assertions.assertTrue(network().getNodes().size() > nodesBefore.size(), "the block adds its nodes");
		Assertions.assertTrue(network().getLinks().size() > linksBefore.size(), "and its links");
		Assertions.assertEquals(systemsBefore + 1, signals.getSystems().size(), "with its signal system");
		undoOnce();
		Assertions.assertEquals(nodesBefore, nodeIds(), "one undo removes the whole block");
		Assertions.assertEquals(linksBefore, linkIds());
		Assertions.assertEquals(systemsBefore, signals.getSystems().size());
	}

	/** Railsim's Add Switch, in Railsim studio mode: a click builds the switch; undo removes it. */
	@Test
	public void railsimSwitchOnClick() {
		Set<Id<Node>> nodesBefore = nodeIds();
		Set<Id<Link>> linksBefore = linkIds();
		StudioMode before = app.getStudioMode();
		DemoScenarioTestSupport.onEdt(() -> app.applyStudioMode(StudioMode.RAILSIM));
		try {
			mouse.setMode(QuavaRioPanel.Mode.ADD_SWITCH);
			mouse.click(new MStudioCoord(2685200, 1248600));
			Assertions.assertEquals(nodesBefore.size() + 3, network().getNodes().size(), "a switch has three nodes");
			Assertions.assertEquals(linksBefore.size() + 4, network().getLinks().size(), "two branches and their ways back");
			undoOnce();
			Assertions.assertEquals(nodesBefore, nodeIds(), "undo removes the switch");
			Assertions.assertEquals(linksBefore, linkIds());
		} finally {
			DemoScenarioTestSupport.onEdt(() -> app.applyStudioMode(before));
		}
	}

	/** Add Multiple Nodes/Links: a drawn path, confirmed in the length prompt, becomes a chain. */
	@Test
	public void drawnPathBecomesNodesAndLinks() {
		Set<Id<Node>> nodesBefore = nodeIds();
		Set<Id<Link>> linksBefore = linkIds();
		mouse.setMode(QuavaRioPanel.Mode.ADD_MULTIPLE_NODES_AND_LINKS);
		// The prompt offers 100 m as the shortest link; a 600 m stroke gives a chain of links.
		mouse.drag(new MStudioCoord(2683100, 1248500), new MStudioCoord(2683700, 1248500));
		Assertions.assertEquals(1, dialogs.size(), "the length prompt: " + dialogs);
		Set<Id<Link>> added = linkIds();
		added.removeAll(linksBefore);
		Assertions.assertTrue(added.size() >= 2, "the path is cut into several links: " + added);
		for (Id<Link> id : added) {
			Assertions.assertTrue(network().getLinks().get(id).getLengthMeters() >= 100 - 1e-6,
					"no link is shorter than the prompted minimum");
		}
		undoOnce();
		Assertions.assertEquals(nodesBefore, nodeIds(), "one undo removes the whole chain");
		Assertions.assertEquals(linksBefore, linkIds());
	}

	/** Bicycle building block: a click opens the parameter dialog; Insert builds it, undo removes it. */
	@Test
	public void bicycleHighwayFromItsDialog() {
		Set<Id<Node>> nodesBefore = nodeIds();
		Set<Id<Link>> linksBefore = linkIds();
		mouse.setMode(QuavaRioPanel.Mode.ADD_BIKE_HIGHWAY);
		mouse.click(new MStudioCoord(2685200, 1248600));
		Assertions.assertEquals(1, dialogs.size(), "the parameter dialog: " + dialogs);
		Assertions.assertTrue(network().getLinks().size() > linksBefore.size(), "the highway's links are added");
		undoOnce();
		Assertions.assertEquals(nodesBefore, nodeIds(), "one undo removes it");
		Assertions.assertEquals(linksBefore, linkIds());
	}

	/** Select: a click picks the link under the mouse, Shift adds, a drawn box selects what it covers. */
	@Test
	public void selectByClickAndBox() {
		SelectionModel selection = panel.getSelectionModel();
		mouse.setMode(QuavaRioPanel.Mode.SELECT);
		mouse.click(new MStudioCoord(2683000, 1247200)); // middle of the n0_0 - n1_0 pair
		Assertions.assertEquals(1, selection.getSelectedLinks().size(), "a click selects one link");
		Link first = selection.getSelectedLinks().iterator().next();
		Assertions.assertTrue(first.getId().toString().matches("n0_0-n1_0|n1_0-n0_0"), first.getId().toString());

		mouse.click(new MStudioCoord(2684600, 1247200), java.awt.event.InputEvent.SHIFT_DOWN_MASK, 1);
		Assertions.assertEquals(2, selection.getSelectedLinks().size(), "Shift adds to the selection");

		mouse.click(new MStudioCoord(2684400, 1248000));
		Assertions.assertFalse(selection.hasSelection(), "a click on empty ground clears it");

		// A box around the nodes n2_3, n2_4, n3_3, n3_4 and nothing else.
		mouse.drag(new MStudioCoord(2684100, 1248300), new MStudioCoord(2684700, 1247700));
		Set<String> boxed = new HashSet<>();
		selection.getSelectedNodes().forEach(n -> boxed.add(n.getId().toString()));
		Assertions.assertEquals(Set.of("n2_3", "n2_4", "n3_3", "n3_4"), boxed, "the box selects the nodes inside it");

		// Select by polygon: a triangle around n0_0, n0_1 and n1_0, closed on its first corner.
		mouse.setMode(QuavaRioPanel.Mode.POLYGON_SELECT);
		mouse.click(new MStudioCoord(2682900, 1246900));
		mouse.click(new MStudioCoord(2683600, 1246900));
		mouse.click(new MStudioCoord(2682900, 1247600));
		mouse.click(new MStudioCoord(2682900, 1246900));
		Set<String> inside = new HashSet<>();
		selection.getSelectedNodes().forEach(n -> inside.add(n.getId().toString()));
		Assertions.assertEquals(Set.of("n0_0", "n0_1", "n1_0"), inside, "the polygon selects the nodes inside it");
	}

	/** Delete: the selected link goes after the confirmation; undo brings it back. */
	@Test
	public void deleteSelectedLinkAndUndo() throws Exception {
		Id<Link> id = Id.createIdForLink("n3_1-n3_2");
		Link link = network().getLinks().get(id);
		DemoScenarioTestSupport.onEdt(() -> {
			panel.getSelectionModel().addLinkToSelection(link);
			app.deleteSelectedElements();
		});
		// The dependency check runs in the background; the confirmation and the deletion follow.
		long deadline = System.currentTimeMillis() + 20_000;
		while (network().getLinks().containsKey(id) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		Assertions.assertFalse(network().getLinks().containsKey(id), "the link is deleted: " + dialogs);
		Assertions.assertTrue(dialogs.stream().anyMatch(d -> d.startsWith("Confirm Deletion")), dialogs.toString());
		DemoScenarioTestSupport.onEdt(() -> { }); // let the deletion's own follow-up events run
		undoOnce();
		Assertions.assertTrue(network().getLinks().containsKey(id), "undo restores it");
		Assertions.assertSame(node("n3_1"), network().getLinks().get(id).getFromNode());
	}

	/** Copy and paste at the mouse, and Add Inverse Link, each one undo step. */
	@Test
	public void clipboardAndInverseLinks() {
		Set<Id<Node>> nodesBefore = nodeIds();
		Set<Id<Link>> linksBefore = linkIds();
		DemoScenarioTestSupport.onEdt(() -> {
			panel.getSelectionModel().addNodeToSelection(node("n3_3"));
			panel.getSelectionModel().addNodeToSelection(node("n3_4"));
			panel.getSelectionModel().addLinkToSelection(network().getLinks().get(Id.createIdForLink("n3_3-n3_4")));
			app.copySelectedNetworkElements();
			app.pasteNetworkElementsAtMouse();
		});
		Assertions.assertEquals(nodesBefore.size() + 2, network().getNodes().size(), "paste adds copies of both nodes");
		Assertions.assertEquals(linksBefore.size() + 1, network().getLinks().size(), "and of the link");
		Link pasted = panel.getSelectionModel().getSelectedLinks().iterator().next();
		Assertions.assertFalse(linksBefore.contains(pasted.getId()), "the pasted link is selected");

		DemoScenarioTestSupport.onEdt(app::addOrShowInverseLinksAction);
		Assertions.assertEquals(linksBefore.size() + 2, network().getLinks().size(), "the pasted link gets its inverse");
		Link inverse = panel.getSelectionModel().getSelectedLinks().iterator().next();
		Assertions.assertEquals(pasted.getFromNode(), inverse.getToNode());
		Assertions.assertEquals(pasted.getToNode(), inverse.getFromNode());

		undoOnce();
		Assertions.assertEquals(linksBefore.size() + 1, network().getLinks().size(), "undo removes the inverse");
		undoOnce();
		Assertions.assertEquals(nodesBefore, nodeIds(), "and then the pasted copy");
		Assertions.assertEquals(linksBefore, linkIds());
	}
}
