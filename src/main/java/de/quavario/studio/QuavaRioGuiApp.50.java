/*
 * Loads, merges and exports road networks for the studio window and routes schedule loads through
 * a shared load gate. A network file is read on a SwingWorker into a fresh Network, and its done()
 * step on the event thread applies it in one of three ways: merged into the network being edited,
 * added as a new layer, or replacing the current network together with its transit manager. Each
 * worker is registered with loadGate before it starts, and a cancellable progress dialog is shown
 * after it. The methods share the network and transitManager fields, the network panel, the
 * scenario file list and the info text area, which collects progress messages. Export writes a
 * chosen layer to XML on a background worker, then shows any attribute warnings.
 */
package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.io.NetworkReader;
import de.quavario.simInfra.io.NetworkWriter;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.network.EditorDialogNetwork;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.transit.TransitManager;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Main window; as a selection listener of the network panel it is told about selection changes,
 * and it owns the load, merge and export flows below.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /**
     * Lists loaded scenario files under string labels such as "Network" or "Transit Schedule"; a
     * replace removes the schedule and vehicle entries.
     */
    private ScenarioFilesPanel scenarioFilesPanel;

    /**
     * An open network editor dialog; a finished network load disposes it and sets this back to
     * null.
     */
    private EditorDialogNetwork networkDialog = null;

	/**
	 * Holds the network layers, the edit-mode layer and the CRS service that these flows read and
	 * update.
	 */
	private QuavaRioPanel networkPanel;
    /**
     * The network that a replace swaps out; a merge captures this reference when the load starts.
     */
    private Network network;
    /**
     * Rebuilt from scratch whenever a network replace runs, so it always belongs to the current
     * network.
     */
    private TransitManager transitManager;

	/**
	 * Receives progress, skip notices and results; the loadGate lambda checks for null because
	 * notices can arrive while this is still unassigned.
	 */
	private JTextArea infoTextArea;

    /** Serializes slow "Load … from file" operations (network / schedule);
     *  its notices are posted to the info area. */
    final LoadGate loadGate = new LoadGate(msg -> {
        // The null check is needed because the gate is built by a field initializer, which runs
        // before this area has been created.
        if (infoTextArea != null)
            infoTextArea.append(msg);
    });

    // Layers within the network panel whose sections the user has collapsed; persists across rebuilds.
    private final Set<String> collapsedLayers = new HashSet<>(Set.of(Layer.LayerKey.of(Layer.LayerType.BACKGROUND_COLOR).id()));

    /**
     * May be null; every use below checks it first, so loads still work with no undo history.
     */
    private UndoRedoManager undoRedoManager;

    /**
     * Copies every node and link of read into target, putting prefix in front of each ID. A node
     * whose prefixed ID already exists in target is skipped, and the existing node stays. Any link
     * that ends at a skipped node is then dropped without a message. For example, with prefix
     * "b_", node "12" becomes "b_12"; if target already has "b_12", every read link touching "12"
     * is lost. An empty prefix keeps the IDs, so all overlapping IDs are skipped.
     */
    void mergeNetworkInto(Network target, NetworkLayer targetLayer, Network read, String prefix) {
        // Sizes are taken before the merge so the final report counts only what was added.
        int nodesBefore = target.getNodes().size();
        int linksBefore = target.getLinks().size();

        // Coordinates in the file's declared CRS are converted to the merge target layer's CRS.
        // With no declared source the coords are copied as-is.
        UnaryOperator<MStudioCoord> incoming =
                networkPanel.getCrsService().incoming(
                        CrsLayer.declaredIn(read.getAttributes()), targetLayer);

    	// Keyed by the node's ID in the read file, so the links can find their copied endpoints;
    	// only nodes that were actually added appear here.
    	Map<Id<Node>, Node> newNodeMap = new HashMap<>();
    	for (Node oldNode : read.getNodes().values()) {
    		Id<Node> newId = Id.createIdForNode(prefix + oldNode.getId().toString());
    		// On a duplicate ID the node already in the target wins; the read node is reported and
    		// skipped.
    		if (target.getNodes().containsKey(newId)) {
    			infoTextArea.append("Skipping duplicate node ID after prefixing: " + newId + "\n");
    			continue;
    		}
    		// A null converter means the file declares no CRS, so the coordinate is used
    		// unchanged.
    		Node newNode = new Node(newId, incoming != null
    				? incoming.apply(oldNode.getCoord()) : oldNode.getCoord());
    		// copy all attributes
    		newNode.getAttributes().getAsMap().putAll(oldNode.getAttributes().getAsMap());
    		target.addNode(newNode);
    		newNodeMap.put(oldNode.getId(), newNode);
    	}

    	// Runs after all nodes are in place, because a link needs both of its endpoint nodes.
    	for (Link oldLink : read.getLinks().values()) {
    		Id<Link> newId = Id.createIdForLink(prefix + oldLink.getId().toString());
    		// A link whose prefixed ID already exists is reported and skipped, just as nodes are.
    		if (target.getLinks().containsKey(newId)) {
    			infoTextArea.append("Skipping duplicate link ID after prefixing: " + newId + "\n");
    			continue;
    		}

    		// Returns null when the endpoint was skipped as a duplicate, or when it is not in the
    		// read node map.
    		Node newFromNode = newNodeMap.get(oldLink.getFromNode().getId());
    		Node newToNode = newNodeMap.get(oldLink.getToNode().getId());

    		// When an endpoint is missing, the link is dropped without any message; it appears
    		// only as a lower added count.
    		if (newFromNode != null && newToNode != null) {
    			// After the core attributes are copied, a positive length from the file is kept,
    			// and a length of zero or less is replaced by the straight-line distance between
    			// the endpoints' converted coordinates.
    			Link newLink = new Link(newId, newFromNode, newToNode);

    			// Copy all core attributes
    			copyLinkAttributes(oldLink, newLink);

    			// Ensure length is calculated if missing
    			newLink.setLengthMeters(oldLink.getLengthMeters() > 0 ? oldLink.getLengthMeters() : MStudioNetworkUtils.getEuclideanDistance(newFromNode.getCoord(), newToNode.getCoord()));

    			// The link is added only after its length has been set, so the target never holds
    			// a link without a length.
    			target.addLink(newLink);
    		}
    	}
    	// The counts are size differences, so skipped duplicates are excluded; the message has no
    	// leading newline and continues the current line.
    	infoTextArea.append(String.format("Added %d nodes and %d links.", target.getNodes().size() - nodesBefore, target.getLinks().size() - linksBefore));
    }

    /**
     * Chooses how to apply the file, then reads it in the background. The choice codes are 0 for
     * merge, 1 for replace and 2 for a new layer. An empty edit network always means replace. A
     * non-interactive load onto existing data adds a layer. agentNetworkLoadReplacesInPlace forces
     * a replace, and otherwise an interactive load with data asks the user. onCompletion receives
     * true only when the file was applied.
     */
    private void loadNetworkFromFileNow(File networkFile, Consumer<Boolean> onCompletion) {
        boolean wasAlreadyLoaded = editNetworkHasData();
        // Replace is the default; it is used whenever no data is loaded and no dialog is shown.
        int choice = 1;
        String prefix = "";

        // With data present and no user to ask, the new network is added beside the old one rather
        // than replacing it.
        if (wasAlreadyLoaded && !isInteractive()) choice = 2;
        // This check comes after the non-interactive default, so it overrides it back to replace.
        if (agentNetworkLoadReplacesInPlace()) {
            choice = 1;
        } else if (wasAlreadyLoaded && isInteractive()) {
            // One column of rows holding the question, three radio options and the prefix row.
            JPanel dialogPanel = new JPanel(new GridLayout(0, 1, 5, 5));
            dialogPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            dialogPanel.add(new JLabel("A network is already loaded. How would you like to proceed?"));

            JRadioButton mergeRadio = new JRadioButton("Merge with existing network");
            JRadioButton replaceRadio = new JRadioButton("Replace: drop every network, schedule, run and counts layer, and load this file as the only network");
            // A second network can sit next to the first as a layer — the existing network and its Nodes/Links
            // rows are kept, and the new one gets its own rows.
            JRadioButton newLayerRadio = new JRadioButton("Add as new network layer", true);
            // The new-layer option starts selected, so pressing OK without a change adds a layer.
            newLayerRadio.setToolTipText("Keeps the loaded network and adds this one alongside it, with its own Nodes and Links rows");
            // The group makes the three options mutually exclusive, so exactly one is selected
            // when OK is pressed.
            ButtonGroup group = new ButtonGroup();
            group.add(mergeRadio);
            group.add(replaceRadio);
            group.add(newLayerRadio);

            JTextField prefixField = new JTextField();
            JPanel prefixPanel = new JPanel(new BorderLayout(5, 0));
            JLabel prefixLabel = new JLabel("ID Prefix for new network (optional):");
            prefixPanel.add(prefixLabel, BorderLayout.WEST);
            prefixPanel.add(prefixField, BorderLayout.CENTER);

            // The prefix row starts disabled to match the default option; only the merge option
            // enables it.
            prefixLabel.setEnabled(false);
            prefixField.setEnabled(false);

            // Only a merge can produce ID clashes, so only a merge makes use of a prefix.
            mergeRadio.addActionListener(e -> {
                prefixLabel.setEnabled(true);
                prefixField.setEnabled(true);
            });
            replaceRadio.addActionListener(e -> {
                prefixLabel.setEnabled(false);
                prefixField.setEnabled(false);
            });
            newLayerRadio.addActionListener(e -> {
                prefixLabel.setEnabled(false);
                prefixField.setEnabled(false);
            });

            dialogPanel.add(mergeRadio);
            dialogPanel.add(replaceRadio);
            dialogPanel.add(newLayerRadio);
            dialogPanel.add(prefixPanel);

            // This call blocks on the event thread until the user answers.
            int result = JOptionPane.showConfirmDialog(this, dialogPanel, "Load Network Option",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

            // Cancel or closing the dialog ends here before any worker exists, and the callback
            // reports false.
            if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
                if (onCompletion != null) onCompletion.accept(false);
                return;
            }
            // The selected radio button is mapped to its choice code, with replace as the
            // fallback.
            choice = mergeRadio.isSelected() ? 0 : (newLayerRadio.isSelected() ? 2 : 1);
            // The prefix is trimmed and read only for a merge; it stays empty for the other
            // choices.
            if (choice == 0) prefix = prefixField.getText().trim();
        }

        // Effectively final copies so the worker's inner methods can capture them.
        final int finalChoice = choice;
        final String finalPrefix = prefix;

        // Only a merge is described as "Merging"; both replace and new layer are described as
        // "Loading".
        final String operationVerb = (finalChoice == 0) ? "Merging" : "Loading";
        final String operationPastTense = (finalChoice == 0) ? "merged" : "loaded";

        setTitle(getTitleBase() + " - " + operationVerb + ": " + networkFile.getName());
        // The target network and layer are captured now, on the event thread, so a merge applies
        // to what was being edited when the load began.
        final Network mergeTarget = (finalChoice == 0) ? network : null;
        // Merging targets whichever network layer is in edit mode.
        final NetworkLayer mergeTargetLayer = (finalChoice == 0) ?
                networkPanel.getEditNetworkLayer() : null;

        // doInBackground parses the file off the event thread; publish sends text to process,
        // which appends it on the event thread; done applies the result on the event thread.
        SwingWorker<Network, String> worker = new SwingWorker<>() {
            @Override
            protected Network doInBackground() throws Exception {
                publish("\n\n" + operationVerb + " network from: " + networkFile.getName() + "... \n");
                // Parsing into a new, empty network means a failed read leaves the current network
                // untouched.
                Network newNetwork = MStudioNetworkUtils.createNetwork();
                NetworkReader reader = new NetworkReader(newNetwork);
                // Progress text from the reader is forwarded through publish, so it is never
                // appended from the background thread.
                reader.readFile(networkFile.getAbsolutePath(), (val) -> publish(val));
                return newNetwork;
            }

            @Override
            protected void process(List<String> chunks) {
                for (String message : chunks) {
                    infoTextArea.append(message);
                }
            }

            @Override
            protected void done() {
                // Stays false on cancel or error, and the finally block uses it to choose between
                // fitting the view and repainting.
                boolean success = false; // Flag to track if the operation was successful
                try {
                    // Returning here still runs the finally block, so the controls are rebuilt and
                    // the callback receives false.
                    if (isCancelled()) {
                        infoTextArea.append("\nNetwork " + operationPastTense + " was cancelled by the user.");
                        return;
                    }
                    // The editor dialog is closed before get(), so it is also closed when the read
                    // fails.
                    if (networkDialog != null) {
                        networkDialog.dispose();
                        networkDialog = null;
                    }

                    // A read failure is thrown here wrapped in ExecutionException; the generic
                    // catch below reports it through describeForUser.
                    Network newNetwork = get();

                    // For a merge, success is set only at the shared line after the branches, once
                    // the merge and the message have finished without error.
                    if (finalChoice == 0) {
                        mergeNetworkInto(mergeTarget, mergeTargetLayer, newNetwork, finalPrefix);
                        networkPanel.onDataChanged();
                        infoTextArea.append("\nNetwork " + operationPastTense + " successfully. Total nodes: " + mergeTarget.getNodes().size() + ", Total links: " + mergeTarget.getLinks().size() + ".");
                    } else if (finalChoice == 2) {
                        // The new layer is named from the file, takes its CRS from the file, and
                        // shows links but not nodes.
                        NetworkLayer addedLayer = networkPanel.addNetworkLayer(newNetwork, networkLayerNameFor(networkFile));
                        addedLayer.setSourceFile(networkFile);
                        addedLayer.layerCrs().markLoaded(true);
                        addedLayer.setDrawLinks(true);
                        addedLayer.setDrawNodes(false); // keep big networks light by default
                        // The new network becomes the edit target.
                        networkPanel.setEditNetworkLayer(addedLayer);
                        // Called after the edit layer is switched, so any state it takes from the
                        // panel reflects the added layer.
                        setNetworkFieldFromPanel();
                        // The layer addition is recorded so it can be undone, but only when an
                        // undo manager exists.
                        if (undoRedoManager != null)
                            undoRedoManager.recordNetworkLayerAdded(addedLayer);
                        syncNetworkLayerKeys();
                        networkPanel.onDataChanged();
                        // Adds an entry labelled with the layer name; since success is true, the
                        // finally block also sets the plain "Network" entry to this file.
                        scenarioFilesPanel.setFile("Network (" + addedLayer.getName() + ")", networkFile);
                        infoTextArea.append("\nNetwork added as layer '" + addedLayer.getName() + "': "
                                + newNetwork.getNodes().size() + " nodes, " + newNetwork.getLinks().size() + " links.");
                        success = true;
                    } else { // This is the "Replace" logic
                        // The full state is recorded before anything changes, so an undo restores
                        // the old network and its schedule.
                        if (undoRedoManager != null) {
                            // With no network loaded this is just a load, not a replace.
                            String undoName = network == null || network.getNodes().isEmpty()
                                    ? "Load network from " : "Replace network from ";
                            // The undo label says "Load" when the current network is null or has
                            // no nodes, and "Replace" otherwise.
                            undoRedoManager.recordFullStateBeforeEdit(undoName + networkFile.getName());
                        }

                        // Replaces the network field; the transit manager is rebuilt to match the
                        // new network.
                        network = newNetwork; // Assign the newly parsed network
                        transitManager = new TransitManager(network); // Create a fresh transit manager

                        // UI cleanup for old scenario files
                        scenarioFilesPanel.removeFile("Transit Schedule");
                        // Removes the schedule and vehicle entries together with the "Transit
                        // Schedule" entry above, because the fresh transit manager holds neither.
                        scenarioFilesPanel.removeFile("Transit Vehicles");

                        // Load the new network into the edit network layer, replacing the previously
                        // loaded one.
                        networkPanel.replaceNetwork(network, transitManager, !wasAlreadyLoaded);
                        // The panel replaced the network inside the edit layer, so that layer is
                        // renamed only if it had an automatic name, and its CRS is marked as
                        // loaded from the file.
                        NetworkLayer replacedLayer = networkPanel.getEditNetworkLayer();
                        // An auto-named layer adopts the loaded file's name.
                        if (replacedLayer != null)
                            adoptFileNameIfAutoNamed(replacedLayer.getName(), replacedLayer::setName,
                                    () -> networkLayerNameFor(networkFile, replacedLayer));
                        // The layer's CRS comes from the loaded file.
                        if (replacedLayer != null)
                            replacedLayer.layerCrs().markLoaded(true);
                        // Called after the rename and the CRS update, so listeners see the
                        // finished layer.
                        networkPanel.onDataChanged();

                        // Default display settings are chosen only on a first load; a replace
                        // keeps the user's current settings.
                        if (!wasAlreadyLoaded) {
                            // Integer division rounds down to whole megabytes: a 5.9 MB file gives
                            // 5 and keeps nodes visible, while a 6.2 MB file gives 6 and hides
                            // them.
                            long fileSizeInMB = networkFile.length() / (1024 * 1024);
                            if (fileSizeInMB > 5) {
                                networkPanel.setDrawNodes(false);
                                // The Nodes section of the layer panel also starts collapsed.
                                collapsedLayers.add(Layer.LayerType.NODES.name());
                                infoTextArea.append("\nLarge network file detected. Hiding Nodes by default to improve performance.");
                            } else {
                                networkPanel.setDrawNodes(true);
                            }
                            networkPanel.setDrawLinks(true);
                        }

                        infoTextArea.append("\nNetwork " + operationPastTense + " successfully: " + networkFile.getName() + ". " + network.getNodes().size() + " nodes, " + network.getLinks().size() + " links.");
                    }

                    // Reached by all three choices; a failure jumps to a catch block first, which
                    // leaves the error title instead.
                    setTitle(getTitleBase() + " - " + networkFile.getName());
                    success = true; // Mark as successful

                } catch (CancellationException e) {
                    // get() throws this when the worker was cancelled after the earlier
                    // isCancelled check.
                    infoTextArea.append("\nNetwork " + operationPastTense + " was cancelled by the user.");
                } catch (Exception e) {
                    // The stack trace goes to the console, and the user sees only the innermost
                    // cause message from describeForUser.
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "Error " + operationVerb.toLowerCase() + " network: " + describeForUser(e), "Network " + operationVerb + " Error", JOptionPane.ERROR_MESSAGE);
                    setTitle(getTitleBase() + " (Error)");
                } finally {
                    // Runs on every outcome, so the layer controls and the enabled state always
                    // match the data that is now loaded.
                    rebuildLayerControls();
                    setControlsEnabled(editNetworkHasData());

                    if (success) {
                        scenarioFilesPanel.setFile("Network", networkFile);
                        if (!wasAlreadyLoaded) {
                            // A first successful load zooms to the network; later loads only
                            // repaint and keep the current view.
                            networkPanel.fitToView(); // Zoom on first load
                        } else {
                            networkPanel.repaint();
                        }

                    } else {
                        networkPanel.repaint(); // Repaint on failure
                    }

                    // Trigger the completion callback after all UI updates are finished.
                    if (onCompletion != null) {
                        boolean finalSuccess = success;
                        // Deferred to a later event so the callback runs after this done() and its
                        // UI updates have finished.
                        SwingUtilities.invokeLater(() -> onCompletion.accept(finalSuccess));
                    }
                }
            }
        };

        // The dialog is created before the worker starts, and the worker is registered with
        // loadGate before execute; the dialog is shown last, after the work has begun.
        JDialog progressDialog = createCancellableProgressDialog(operationVerb + " Network", operationVerb + " " + networkFile.getName() + "...", worker);
        loadGate.track(worker);
        worker.execute();
        progressDialog.setVisible(true);
    }

    /** Surfaces the root cause of a load failure: walks down through
     *  {@code ExecutionException} and {@code InvocationTargetException} wrappers
     *  to the innermost cause and falls back to its exception type when it
     *  carries no message. */
    static String describeForUser(Throwable t) {
        // Only ExecutionException and InvocationTargetException are unwrapped. For example, an
        // ExecutionException around an InvocationTargetException around an IOException with
        // message "bad header" gives "bad header". A NullPointerException with no message gives
        // "NullPointerException". A wrapper with no cause stops the loop and is described itself.
        Throwable cause = t;
        while ((cause instanceof ExecutionException
                || cause instanceof InvocationTargetException)
                && cause.getCause() != null)
            cause = cause.getCause();
        String message = cause.getMessage();
        // A blank message counts as missing, so the user never sees an empty description.
        return message != null && !message.isBlank() ? message : cause.getClass().getSimpleName();
    }

    /**
     * Copies link properties and attributes between links; the allowed modes go into a new
     * HashSet, so later mode edits on one link do not change the other's set.
     */
    private void copyLinkAttributes(Link source, Link destination) {
    	destination.setFreespeed(source.getFreespeed());
    	destination.setFlowCapacity(source.getFlowCapacity());
    	destination.setNumberOfLanes(source.getNumberOfLanes());
    	destination.setType(source.getType());
    	destination.setOrigId(source.getOrigId());

    	// Copy booleans and collections
    	destination.setOneway(source.isOneway());
    	destination.setAllowedModes(new HashSet<>(source.getAllowedModes()));

    	// Attributes are copied one entry at a time through putAttribute, after the core fields
    	// have been set.
    	for(Map.Entry<String, Object> entry : source.getAttributes().getAsMap().entrySet()) {
    		destination.getAttributes().putAttribute(entry.getKey(), entry.getValue());
    	}
    }

    /**
     * Replaces any .xml.gz or .xml ending, matched in any letter case, with the first extension of
     * the chooser's current filter, which must be a FileNameExtensionFilter. With the gzip filter,
     * "net.xml" and "net" both become "net.xml.gz", while "net.txt" becomes "net.txt.xml.gz".
     */
    private String ensureFileExtension(String path, JFileChooser fc) {
        String desiredExtension = ((FileNameExtensionFilter) fc.getFileFilter()).getExtensions()[0];
        String filename = new File(path).getName();
        String baseName = filename;

        // The longer ending is checked first; otherwise "a.xml.gz" would not match ".xml" and
        // would keep ".gz" in front of the new extension.
        if (baseName.toLowerCase().endsWith(".xml.gz")) {
            baseName = baseName.substring(0, baseName.length() - 7);
        } else if (baseName.toLowerCase().endsWith(".xml")) {
            baseName = baseName.substring(0, baseName.length() - 4);
        }

        String correctedFilename = baseName + "." + desiredExtension;
        File parentDir = new File(path).getParentFile();
        return new File(parentDir, correctedFilename).getAbsolutePath();
    }

    /** Sanitizes a layer name for use as a default export filename. */
    private static String safeFileNamePart(String s) {
        // Null or blank names become "export"; each run of other characters becomes one
        // underscore, so "Berlin Net/2" becomes "Berlin_Net_2".
        if (s == null || s.isBlank()) return "export";
        return s.trim().replaceAll("[^A-Za-z0-9._-]+", "_");
    }

    /**
     * Asks which layer to export, then a target file, then writes the file on a background worker
     * that converts coordinates with the layer's export CRS.
     */
    private void exportNetworkToFile() {
        NetworkLayer pickedNetworkLayer = chooseNetworkLayer("Export which network?", "Export Network");
        // The same warning covers both no layer picked and a layer without data.
        if (pickedNetworkLayer == null || !pickedNetworkLayer.hasData()) {
            JOptionPane.showMessageDialog(this, "No network loaded or network is empty.", "Export Error", JOptionPane.WARNING_MESSAGE);
            return;
        }
        Network networkToExport = pickedNetworkLayer.getNetwork();

        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Save MATSim Network '" + pickedNetworkLayer.getName() + "' As...");
        // Has no extension; ensureFileExtension adds one from the filter that is selected when the
        // user saves.
        fc.setSelectedFile(new File("network_" + safeFileNamePart(pickedNetworkLayer.getName())));
        // Set first, so it is the selected filter, and its first extension "xml.gz" becomes the
        // default extension.
        fc.setFileFilter(new FileNameExtensionFilter("MATSim GZipped XML (*.xml.gz)", "xml.gz", "gz"));
        fc.addChoosableFileFilter(new FileNameExtensionFilter("MATSim XML (*.xml)", "xml"));

        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            // The extension is fixed before the existence check, so the overwrite prompt refers to
            // the file that will actually be written.
            String path = ensureFileExtension(file.getAbsolutePath(), fc);

            File fileToCheck = new File(path);
            if (fileToCheck.exists()) {
                int result = JOptionPane.showConfirmDialog(this,
                        "The file \"" + fileToCheck.getName() + "\" already exists.\nDo you want to overwrite it?",
                        "Confirm Overwrite", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                // Any answer other than Yes ends the export without writing.
                if (result != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            // The writer is built here on the event thread; done() later reads its warnings after
            // the write has finished.
            NetworkWriter networkWriter = new NetworkWriter(networkToExport);
            // Write coordinates through the picked layer's export mapping.
            networkWriter.setCoordinateTransform(exportCrs(pickedNetworkLayer));

            SwingWorker<String, Void> worker = new SwingWorker<>() {
                @Override
                protected String doInBackground() throws Exception {
                    networkWriter.write(path);
                    // The success text names the panel's MATSim data CRS.
                    return "Network exported to:\n" + path + "\n(CRS: " + networkPanel.getMatsimDataCrsName() + ")";
                }

                @Override
                protected void done() {
                    try {
                        String result = get();
                        // Read only after get() succeeds; warnings do not stop the write, they
                        // only change the dialog.
                        List<String> warnings = networkWriter.getWarnings();

                        if (warnings.isEmpty()) {
                            JOptionPane.showMessageDialog(QuavaRioGuiApp.this, result, "Export Successful", JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            StringBuilder sb = new StringBuilder("<html>");
                            sb.append(result.replace("\n", "<br>"));
                            sb.append("<br><br><b>Warning: ").append(warnings.size()).append(" attribute(s) could not be written correctly:</b><br>");
                            // At most ten warnings are shown: with 13 warnings the dialog lists 10
                            // and adds "... and 3 more", and all 13 go to stderr.
                            int shown = Math.min(10, warnings.size());
                            for (int i = 0; i < shown; i++) {
                                // Each warning is escaped because the dialog text is rendered as
                                // HTML.
                                sb.append("&bull; ").append(escapeHtml(warnings.get(i))).append("<br>");
                            }
                            if (warnings.size() > shown) {
                                sb.append("... and ").append(warnings.size() - shown).append(" more (see console).<br>");
                            }
                            sb.append("</html>");

                            warnings.forEach(w -> System.err.println("NetworkWriter warning: " + w));
                            JOptionPane.showMessageDialog(QuavaRioGuiApp.this, sb.toString(), "Export Completed with Warnings", JOptionPane.WARNING_MESSAGE);
                        }

                    } catch (CancellationException e) {
                        // On a cancelled export, the possibly partial file at the target path is
                        // deleted.
                        infoTextArea.append("\nNetwork XML export cancelled by user.");
                        new File(path).delete();
                    } catch (Exception e) {
                        // Only one level of wrapping is removed here, unlike describeForUser.
                        Throwable cause = e.getCause() != null ? e.getCause() : e;
                        cause.printStackTrace();
                        JOptionPane.showMessageDialog(QuavaRioGuiApp.this, "Error exporting network: " + cause.getMessage(), "Export Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            };

            // The same order as the network load: register with loadGate, start the worker, then
            // show the dialog.
            JDialog progressDialog = createCancellableProgressDialog("Exporting Network", "Writing network XML file...", worker);
            loadGate.track(worker);
            worker.execute();
            progressDialog.setVisible(true);
        }
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped a second
     * time; quote characters are left as they are.
     */
    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Chooses the wording by whether any network is loaded: if one is, the network in edit mode is
     * empty, so the user is told to switch the edit layer.
     */
    private String scheduleNeedsEditNetworkMessage() {
        if (networkPanel.isNetworkLoaded()) {
            return "The network in edit mode is empty, and a transit schedule is created for the\n"
                    + "network it is loaded into.\n\n"
                    + "Switch the blue pencil to the network this schedule belongs to \u2014 in the layer\n"
                    + "panel or in Data Layers \u2014 and load the schedule again.";
        }
        return "A network must be loaded before loading a schedule.";
    }

    private void loadTransitScheduleFromFileDialog() {
        JFileChooser fc = createFileChooser();
        fc.setDialogTitle("Load MATSim Transit Schedule File");
        fc.setFileFilter(new FileNameExtensionFilter("Schedule Files (*.xml, *.xml.gz)", "xml", "gz"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // The cast chooses the Consumer overload, because a bare null would fit both the
            // Runnable and the Consumer version.
            loadTransitScheduleFromFile(fc.getSelectedFile(), true, (Consumer<Boolean>) null);
        }
    }

    /**
     * Public method to load a transit schedule from a given file, with a completion callback.
     */
    public void loadTransitScheduleFromFile(File scheduleFile, boolean clearExistingScheduleDataInTM, Runnable onCompletion) {
        // Converts a Runnable callback into a Consumer that ignores the success flag; a null
        // callback stays null.
        loadTransitScheduleFromFile(scheduleFile, clearExistingScheduleDataInTM,
                onCompletion == null ? null : ok -> onCompletion.run());
    }

    /** Load path with a completion result: true when the schedule was applied. */
    public void loadTransitScheduleFromFile(File scheduleFile, boolean clearExistingScheduleDataInTM, Consumer<Boolean> onCompletion) {
        // Runs through the load gate so it cannot overlap another load.
        loadGate.run(LoadGate.Kind.TRANSIT, "Schedule " + scheduleFile.getName(),
                () -> loadTransitScheduleFromFileNow(scheduleFile, clearExistingScheduleDataInTM, onCompletion));
    }
}
