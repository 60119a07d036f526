/*
 * Drives the main studio window's actions on shared state: the network panel and its selection
 * model, the optional undo/redo manager, and the info text area that logs every outcome. The
 * simulation run argument comes from the studio mode; AUTO mode inspects the loaded network, DRT
 * and fleet data each time it is asked. Each events layer gets a row of person controls: a
 * visibility toggle, a styler, a search by person id at the panel's current time, and a size
 * slider. Network edits (cut, paste) change the edit-mode network first, then record the change
 * for undo/redo, then refresh the panel and notify selection listeners, in that order.
 */
package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.PersonMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Person;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtVehiclesManager;
import de.quavario.studio.events.PersonFromEvents;
import de.quavario.studio.network.NetworkClipboard;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.style.StylerDialogPerson;

import java.awt.BorderLayout;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** <p>
 *  The QuavaRioGuiApp class is the main GUI application window.
 *  </p>
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    // The label shown in the menu reflects the current path (or "Not set").
    private String matsimJarPath;
    /**
     * Stays null until the menu item is created; updateMatsimJarLabel does nothing while it is
     * null.
     */
    private JMenuItem matsimJarPathLabel;
    // Switchable mode affecting the run argument of the simulation.
    private StudioMode studioMode = StudioMode.STANDARD;
    // Free-form run argument for StudioMode.CUSTOM.
    private String customRunArgument = "";
    // Main components
    private QuavaRioPanel networkPanel;
    /**
     * Only its fleets are read here; any loaded fleet makes AUTO mode count as DRT.
     */
    private DrtVehiclesManager drtVehiclesManager = new DrtVehiclesManager();
    /**
     * One slider per events layer, keyed by the layer id; building a row again for the same layer
     * replaces the stored slider.
     */
    private final Map<String, JSlider> personSizeSliders = new LinkedHashMap<>();
    private JTextArea infoTextArea;
    /**
     * May be null; every use below checks it before recording or asking whether it is busy.
     */
    private UndoRedoManager undoRedoManager;

    /**
     * Shows only the file name and puts the full path in the tooltip, e.g. "lib/sim.jar" is shown
     * as "sim.jar"; a null or empty path shows "Not set" with no tooltip.
     */
    private void updateMatsimJarLabel() {
        if (matsimJarPathLabel != null) {
            if (matsimJarPath != null && !matsimJarPath.isEmpty()) {
                File jarFile = new File(matsimJarPath);
                matsimJarPathLabel.setText(jarFile.getName());
                matsimJarPathLabel.setToolTipText(matsimJarPath);
            } else {
                matsimJarPathLabel.setText("Not set");
                matsimJarPathLabel.setToolTipText(null);
            }
        }
    }

    /**
     * Whether RailSim simulation mode is active.
     */
    public boolean isRailsimModeActive() {
        return studioMode == StudioMode.RAILSIM;
    }

    StudioMode getStudioMode() {
        return studioMode;
    }

    /**
     * Inspect the loaded networks, DRT stops/areas and loaded fleets, and
     * derive the matching RailSim/DRT/signals combination.
     */
    StudioMode.AutoChoice detectAutoChoice() {
        // Each flag is set once any layer qualifies; the loop does not stop early because railsim
        // and signals are tracked together.
        boolean railsim = false;
        boolean signals = false;
        for (NetworkLayer layer : networkPanel.getNetworkLayerObjects()) {
            if (!railsim && StudioMode.hasRailsimAttributes(layer.getNetwork())) railsim = true;
            if (!signals && layer.hasSignals()) signals = true;
        }
        // DRT counts as present when any fleet is loaded, any DRT stop data exists, or (in the
        // loop below) any DRT area layer has polygons.
        boolean drt = (drtVehiclesManager != null && !drtVehiclesManager.getFleets().isEmpty())
                || networkPanel.hasAnyDrtStopsData();
        for (DrtAreaManager areaLayer : networkPanel.getDrtAreaLayers()) {
            if (areaLayer.hasPolygons()) drt = true;
        }
        return new StudioMode.AutoChoice(railsim, drt, signals);
    }

    /**
     * The run argument for the current mode. {@code STANDARD} returns {@code null},
     * {@code AUTO} the argument of the detected choice, {@code CUSTOM} the typed
     * argument (or {@code null} when blank); every other mode returns its fixed argument.
     */
    String resolveRunArgument() {
        // AUTO calls detectAutoChoice on every call, so the argument always reflects the data
        // loaded at that moment.
        switch (studioMode) {
            case STANDARD:
                return null;
            case AUTO:
                return detectAutoChoice().argument();
            case CUSTOM:
                // Only an empty string maps to null, the same as STANDARD; any other typed text is
                // passed through unchanged.
                return customRunArgument.isEmpty() ? null : customRunArgument;
            default:
                return studioMode.getRunArgument();
        }
    }

    // Creates the person controls panel for a single Events layer row:
    // visibility toggle + person styler button on top, person search and size slider below.
    private JPanel createPersonControlsPanel(Layer.LayerKey layerKey) {
        // Returns null when no events layer matches the key's sub-id, so callers must handle a
        // missing row.
        EventsProcessing eventsLayer = networkPanel.getEventsLayerById(layerKey.subId());
        if (eventsLayer == null) return null;

        // Toggling visibility repaints and re-evaluates which controls are enabled, since drawn
        // persons change what the canvas shows.
        JButton showPersonsButton = createLayerVisibilityButton(
                "Toggle " + eventsLayer.getDisplayName() + " — Persons' Legs",
                eventsLayer.getDrawPersonsFromEvents(),
                isVisible -> {
                    eventsLayer.setDrawPersonsFromEvents(isVisible);
                    networkPanel.repaint();
                    setControlsEnabled(editNetworkHasData());
                });
        // The canvas is repainted once setVisible returns, so any style changes made in the dialog
        // become visible.
        JComponent styleButton = createStyleButton(e -> {
            StylerDialogPerson dialog = new StylerDialogPerson(this, eventsLayer.getPersonStyler(),
                    networkPanel, eventsLayer);
            dialog.setVisible(true);
            networkPanel.repaint();
        });

        JPanel topRowPanel = new JPanel(new BorderLayout());
        topRowPanel.add(showPersonsButton, BorderLayout.WEST);
        topRowPanel.add(styleButton, BorderLayout.EAST);

        JTextField searchField = new JTextField(8);
        JButton findButton = new ButtonUtils().createActionButtonWithIcon("Find", "find.svg", 15);
        // An empty or whitespace-only id does nothing; without a person movement handler the
        // search cannot run, so the user is told to load person events.
        findButton.addActionListener(e -> {
            String idStr = searchField.getText().trim();
            if (idStr.isEmpty()) return;
            if (eventsLayer.getPersonMovementHandler() == null) {
                JOptionPane.showMessageDialog(this,
                        "Person events must be loaded to find persons.", "Info",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // The person's state is looked up at the panel's current time on the network this
            // events layer is drawn against, so the same id can be found or missing depending on
            // the time.
            Id<Person> personId = Id.createIdForPerson(idStr);
            Object personState = eventsLayer.getPersonMovementHandler()
                    .getPersonStateAtTime(personId, networkPanel.getCurrentTime(),
                            networkPanel.networkFor(eventsLayer));
            // A renderable person is wrapped with this layer's id so the selection knows which
            // events layer it came from; any other non-null state is selected as is, and null
            // means the person is absent at that time.
            if (personState instanceof PersonMovementHandler.RenderablePerson p) {
                // Tag the person with the id of this events layer.
                networkPanel.centerOnAndSelect(new PersonFromEvents(eventsLayer.getLayerId(), p));
            } else if (personState != null) {
                networkPanel.centerOnAndSelect(personState);
            } else {
                JOptionPane.showMessageDialog(this,
                        "Person with ID '" + idStr + "' not found in events at the current time.",
                        "Search Result", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        JPanel searchPanel = createLayerSearchPanel(searchField, findButton);

        // The slider covers 1 to 25000 with exponent 3; the listener converts the raw position
        // back with powerSliderValue using the same three values, so they must be changed
        // together.
        JSlider personSizeSlider = createPowerSlider("Person Size", 1, 25000,
                eventsLayer.getPersonSize(), 3,
                e -> {
                    double value = powerSliderValue(
                            ((JSlider) e.getSource()).getValue(), 1, 25000, 3);
                    eventsLayer.setPersonSize(value);
                    networkPanel.repaint();
                });
        // The slider starts enabled only when the layer has person data and persons are being
        // drawn.
        personSizeSlider.setEnabled(eventsLayer.hasPersonData()
                && eventsLayer.getDrawPersonsFromEvents());
        personSizeSliders.put(eventsLayer.getLayerId(), personSizeSlider);

        // The row's label is built from the PERSONS layer type and this events layer; the top row,
        // search panel and slider are stacked inside it.
        JPanel panel = createReorderableLayerPanel(layerKey,
                eventsRowLabel(Layer.LayerType.PERSONS.toString(), eventsLayer),
                topRowPanel, searchPanel, personSizeSlider);
        installEventsLayerContextMenu(panel, eventsLayer);
        return panel;
    }

    private boolean askForQuitConfirmation() {
        // While undo/redo is restoring data, a warning with "Keep Waiting" as the default replaces
        // the normal question. Only "Quit Anyway" (option index 0, equal to YES_OPTION) returns
        // true; closing the dialog returns false.
        if (undoRedoManager != null && undoRedoManager.isBusy()) {
            Object[] options = {"Quit Anyway", "Keep Waiting"};
            int answer = JOptionPane.showOptionDialog(this,
                    "Undo/Redo is still restoring the loaded data.\n"
                            + "Quitting now loses the data it is putting back.\n\nQuit anyway?",
                    "Restore in Progress",
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                    null, options, options[1]);
            return answer == JOptionPane.YES_OPTION;
        }
        int choice = JOptionPane.showConfirmDialog(this,
                "Are you sure you want to quit QuavaRio?",
                "Confirm Quit", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        return choice == JOptionPane.YES_OPTION;
    }

    private void confirmAndQuit() {
        // Ends the JVM with status 0 right after confirmation; this method does no other shutdown
        // work.
        if (askForQuitConfirmation()) System.exit(0);
    }

    /**
     * Detaches the selected part of the edit-mode network from the rest. Each boundary node that
     * still has unselected links is cloned, and those links are rewired onto the clone, so the
     * selection keeps its original nodes and the outside keeps the clones.
     */
    void cutSelectedElements() {
        SelectionModel sm = networkPanel.getSelectionModel();
        NetworkLayer editNetworkLayer = networkPanel.getEditNetworkLayer();
        Network network = editNetworkLayer != null ? editNetworkLayer.getNetwork() : null;
        if (network == null) {
            JOptionPane.showMessageDialog(this, "No network is in edit mode.",
                    "No Edit Network", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Only elements of the network that is in edit mode are cut (a same-id
        // twin in another loaded network is not); the rest are counted.
        Set<Id<Node>> selectedNodeIds = new HashSet<>();
        Set<Id<Link>> selectedLinkIds = new HashSet<>();
        Set<String> skippedLayerNames = new LinkedHashSet<>();
        int skippedElements = 0;
        for (Node node : sm.getSelectedNodes()) {
            // Identity comparison: a node counts only if it is the exact object stored in the edit
            // network under its id, so a node with the same id in another loaded network is
            // skipped and its layer name is collected for the message.
            if (network.getNodes().get(node.getId()) == node) {
                selectedNodeIds.add(node.getId());
            } else {
                skippedElements++;
                NetworkLayer owner = networkPanel.getNetworkLayerForNode(node);
                if (owner != null) skippedLayerNames.add(owner.getName());
            }
        }
        for (Link link : sm.getSelectedLinks()) {
            if (network.getLinks().get(link.getId()) == link) {
                selectedLinkIds.add(link.getId());
            } else {
                skippedElements++;
                NetworkLayer owner = networkPanel.getNetworkLayerForLink(link);
                if (owner != null) skippedLayerNames.add(owner.getName());
            }
        }

        if (selectedNodeIds.isEmpty() && selectedLinkIds.isEmpty()) {
            String message = skippedElements > 0
                    ? skippedElements + " selected element(s) belong to "
                      + namedNetworkLayers(skippedLayerNames)
                      + ", which is not in edit mode.\nSwitch that network's pencil"
                      + " icon on to cut them."
                    : "Please select at least one node or link to cut.";
            // The dialog appears only in interactive use, but the message is always written to the
            // info area, with line breaks flattened to spaces.
            if (isInteractive()) {
                JOptionPane.showMessageDialog(this, message, "No Selection",
                        JOptionPane.INFORMATION_MESSAGE);
            }
            infoTextArea.append("\n" + message.replace("\n", " "));
            return;
        }

        // Combine all nodes and links to form the component to be cut
        Set<Id<Node>> componentNodeIds = new HashSet<>(selectedNodeIds);
        // Endpoints of selected links join the component, e.g. selecting only link A→B gives
        // component nodes {A, B} even when neither node was selected.
        for (Id<Link> linkId : selectedLinkIds) {
            Link link = network.getLinks().get(linkId);
            if (link != null) {
                componentNodeIds.add(link.getFromNode().getId());
                componentNodeIds.add(link.getToNode().getId());
            }
        }

        // A component node becomes a boundary node when any of its ingoing or outgoing links is
        // not selected; those links are the ones cut away from it.
        Map<Node, List<Link>> boundaryNodesToExternalLinks = new HashMap<>();
        for (Id<Node> nodeId : componentNodeIds) {
            Node node = network.getNodes().get(nodeId);
            if (node == null) continue;

            List<Link> externalLinks = new ArrayList<>();
            for (Link link : node.getIngoingLinks().values()) {
                if (!selectedLinkIds.contains(link.getId())) {
                    externalLinks.add(link);
                }
            }
            for (Link link : node.getOutgoingLinks().values()) {
                if (!selectedLinkIds.contains(link.getId())) {
                    externalLinks.add(link);
                }
            }

            if (!externalLinks.isEmpty()) {
                boundaryNodesToExternalLinks.put(node, externalLinks);
            }
        }

        // With no unselected link touching the component, it is already detached and nothing is
        // changed.
        if (boundaryNodesToExternalLinks.isEmpty()) {
            infoTextArea.append("\nSelection is not connected to the rest of the network. Nothing to cut.");
            return;
        }

        long externalLinkCount = boundaryNodesToExternalLinks.values().stream().mapToLong(List::size).sum();
        String confirmationMessage = "In " + editNetworkLayer.getDisplayName()
                + ", this will cut " + externalLinkCount + " external links by cloning " + boundaryNodesToExternalLinks.size()
                + " boundary nodes." + "\n Continue?";
        if (skippedElements > 0) {
            confirmationMessage += "\n\n" + skippedElements
                    + " selected element(s) are left alone: they belong to "
                    + namedNetworkLayers(skippedLayerNames) + ", which is not in edit mode.";
        }
        // OK_OPTION and YES_OPTION share the value 0, so "Yes" proceeds; in non-interactive use
        // the cut runs without asking.
        if (isInteractive()
                && JOptionPane.showConfirmDialog(this, confirmationMessage, "Confirm Cut", JOptionPane.YES_NO_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }

        // Collecting data for UndoRedoManager
        List<Link> externalLinksList = new ArrayList<>();
        // Endpoints are captured before rewiring so undo can restore them. A link touching two
        // boundary nodes is listed under both, and the containsKey check keeps its first,
        // still-original endpoints.
        Map<Link, Node> undoFromNodes = new HashMap<>();
        Map<Link, Node> undoToNodes = new HashMap<>();

        for (List<Link> extLinks : boundaryNodesToExternalLinks.values()) {
            for (Link l : extLinks) {
                if (!undoFromNodes.containsKey(l)) {
                    externalLinksList.add(l);
                    undoFromNodes.put(l, l.getFromNode());
                    undoToNodes.put(l, l.getToNode());
                }
            }
        }

        List<Node> clonedNodes = new ArrayList<>();

        // Each clone is offset by +1 in x and -1 in y, e.g. a node at (100, 200) gets a clone at
        // (101, 199).
        double gap = 1.0; // arbitrary offset
        Set<Node> originalBoundaryNodes = boundaryNodesToExternalLinks.keySet();
        for (Map.Entry<Node, List<Link>> entry : boundaryNodesToExternalLinks.entrySet()) {
            Node originalNode = entry.getKey();
            List<Link> externalLinks = entry.getValue();

            MStudioCoord originalCoord = originalNode.getCoord();
            MStudioCoord newCoord = new MStudioCoord(originalCoord.getX() + gap, originalCoord.getY() - gap);

            // The suffix is the network's node count at that moment, which grows after each
            // addNode, so clones made in one cut get different ids, e.g. node "7" in a 50-node
            // network becomes "cut_7_50".
            Id<Node> clonedNodeId = Id.createIdForNode("cut_" + originalNode.getId().toString() + "_" + network.getNodes().size());
            Node clonedNode = new Node(clonedNodeId, newCoord);
            network.addNode(clonedNode);
            clonedNodes.add(clonedNode);

            for (Link linkToRewire : externalLinks) {
                // The link is taken out of the network while its endpoints change and added back
                // afterwards under the same id.
                network.removeLink(linkToRewire.getId());

                // Both ends are checked separately, so a loop link on the boundary node gets both
                // its from and to node moved to the clone.
                if (linkToRewire.getFromNode().equals(originalNode)) {
                    linkToRewire.setFromNode(clonedNode);
                }
                if (linkToRewire.getToNode().equals(originalNode)) {
                    linkToRewire.setToNode(clonedNode);
                }

                network.addLink(linkToRewire);
            }
        }

        // Endpoints are read again after rewiring; these post-cut values are what redo puts back.
        Map<Link, Node> redoFromNodes = new HashMap<>();
        Map<Link, Node> redoToNodes = new HashMap<>();
        for (Link l : externalLinksList) {
            redoFromNodes.put(l, l.getFromNode());
            redoToNodes.put(l, l.getToNode());
        }

        if (undoRedoManager != null) {
            undoRedoManager.recordCutOperation(externalLinksList, clonedNodes, undoFromNodes, undoToNodes, redoFromNodes, redoToNodes);
        }

        // Add the original boundary nodes to the selection
        for (Node node : originalBoundaryNodes) {
            sm.addNodeToSelection(node);
        }

        // The panel refreshes its data before selection listeners are notified, so listeners see
        // the rewired network.
        networkPanel.onDataChanged();
        sm.notifyListener();
        infoTextArea.append("\nCut " + externalLinkCount + " boundary links by creating " + boundaryNodesToExternalLinks.size() + " new nodes.");
    }

    /** Internal in-app clipboard for network copy & paste. */
    private final NetworkClipboard networkClipboard = new NetworkClipboard();

    /** A network selection is available (nodes, links, or both). */
    public boolean canCopyNetworkSelection() {
        // True when at least one node or link is selected; the copy does not have to target the
        // edit network.
        SelectionModel sm = networkPanel.getSelectionModel();
        return !sm.getSelectedNodes().isEmpty() || !sm.getSelectedLinks().isEmpty();
    }

    /** Something was copied earlier AND a network is in edit mode. */
    public boolean canPasteNetworkElements() {
        NetworkLayer editLayer = networkPanel.getEditNetworkLayer();
        // Both a filled clipboard and an edit-mode network with a loaded network are needed.
        return !networkClipboard.isEmpty()
                && editLayer != null && editLayer.getNetwork() != null;
    }

    /** Copy the selected nodes/links into the in-app clipboard. */
    public void copySelectedNetworkElements() {
        SelectionModel sm = networkPanel.getSelectionModel();
        // copy returns false when nothing is selected; the clipboard's counts are reported only
        // when the copy succeeds.
        if (!networkClipboard.copy(sm.getSelectedNodes(), sm.getSelectedLinks())) {
            infoTextArea.append("\nCopy: select at least one node or link first.");
            return;
        }
        infoTextArea.append("\nCopied " + networkClipboard.nodeCount()
                + " node(s) and " + networkClipboard.linkCount() + " link(s).");
    }

    /** Paste the clipboard at a map coordinate into the network in edit mode. */
    public void pasteNetworkElements(MStudioCoord at) {
        // Checks run in a fixed order: empty clipboard, then missing edit network, then a null
        // anchor, which returns silently with no message.
        if (networkClipboard.isEmpty()) {
            infoTextArea.append("\nPaste: nothing has been copied yet.");
            return;
        }
        NetworkLayer editLayer = networkPanel.getEditNetworkLayer();
        Network network = editLayer != null ? editLayer.getNetwork() : null;
        if (network == null) {
            if (isInteractive()) {
                JOptionPane.showMessageDialog(this,
                        "No network is in edit mode.\nSwitch a network's pencil icon on to paste into it.",
                        "No Edit Network", JOptionPane.INFORMATION_MESSAGE);
            }
            infoTextArea.append("\nPaste: no network is in edit mode.");
            return;
        }
        if (at == null) return;

        // The pasted nodes and links are added to the edit network before undo is recorded; undo
        // stores their ids and the edit layer's id.
        NetworkClipboard.Pasted pasted = networkClipboard.paste(network, at);

        // Record after the fact (the add already happened) so paste is undoable.
        List<Id<Node>> nodeIds = new ArrayList<>();
        for (Node n : pasted.nodes()) nodeIds.add(n.getId());
        List<Id<Link>> linkIds = new ArrayList<>();
        for (Link l : pasted.links()) linkIds.add(l.getId());
        if (undoRedoManager != null) {
            undoRedoManager.recordNetworkAddition(nodeIds, linkIds, editLayer.getLayerId());
        }

        // Select the pasted elements.
        SelectionModel sm = networkPanel.getSelectionModel();
        // The old selection is replaced by the pasted elements so they can be moved or deleted
        // right away.
        sm.clearSelection();
        for (Node n : pasted.nodes()) sm.addNodeToSelection(n);
        for (Link l : pasted.links()) sm.addLinkToSelection(l);
        // The node rows are shown only when nodes were pasted without any links; the link rows are
        // shown whenever links were pasted.
        networkPanel.showEditNetworkRows(!pasted.nodes().isEmpty() && pasted.links().isEmpty(),
                !pasted.links().isEmpty());

        networkPanel.onDataChanged();
        sm.notifyListener();
        networkPanel.repaint();
        infoTextArea.append("\nPasted " + pasted.nodes().size() + " node(s) and "
                + pasted.links().size() + " link(s) into " + editLayer.getDisplayName() + ".");
    }

    /** Paste anchored at the current mouse position over the network canvas, or at its centre. */
    public void pasteNetworkElementsAtMouse() {
        // getMousePosition is null when the pointer is outside the panel; the paste then anchors
        // at the panel centre, e.g. (400, 300) on an 800×600 panel.
        Point mouse = networkPanel.getMousePosition();
        if (mouse == null) mouse = new Point(networkPanel.getWidth() / 2, networkPanel.getHeight() / 2);
        pasteNetworkElements(networkPanel.matsimCoordAtScreen(mouse));
    }
}
