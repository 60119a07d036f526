/*
 * Main application window that keeps the order of the map layers, ties data layers to one network
 * layer, creates or selects inverse links, builds the icon buttons for the layer controls and
 * warns about high memory use. Most actions read or change state held by networkPanel, such as the
 * selection, the edit network layer and the network layers with their spatial indexes. The
 * layerOrder list is reloaded from the panel after every key sync, and every local reorder is
 * pushed back through layerOrderChanged. Status messages are appended to infoTextArea, and modal
 * dialogs are shown only when isInteractive() is true. The memory check relies on performancePanel
 * samples and on flags kept across calls.
 */
package de.quavario.studio;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import org.locationtech.jts.geom.Envelope;

/**
 * Top-level frame; it also registers as a selection listener of the map panel.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	/**
	 * Central map component; most methods here delegate to it, so it must be set before any action
	 * runs.
	 */
	private QuavaRioPanel networkPanel;
	private JTextArea infoTextArea;
	private ImageIcon showLayerIcon, hideLayerIcon, editTargetIcon, editTargetInactiveIcon;
	/**
	 * Drawing order of all layers as layer keys; the locked background layers are kept out of
	 * every reordering.
	 */
	private List<Layer.LayerKey> layerOrder;

	/**
	 * May be null, in which case created inverse links are simply not recorded for undo.
	 */
	private UndoRedoManager undoRedoManager;

	// Animation Buttons
	private ImageIcon recordIcon, stopIcon, playAnimationIcon, pauseAnimationIcon, resetAnimationIcon;

	private PerformancePanel performancePanel;
	private Timer memoryMonitorTimer;
	/**
	 * True while the current stretch of high memory use has already produced a dialog; it is
	 * cleared once usage falls back under 90%.
	 */
	private boolean memoryWarningShown = false;
	/**
	 * Set from the dialog's checkbox; it silences further warnings until the application is
	 * restarted.
	 */
	private boolean suppressMemoryWarnings = false;
	/** Consecutive memory-monitor samples above 90%. */
	private int consecutiveHighMemorySamples = 0;

	/** "Add/Show Inverse Links": an existing inverse gets selected; a missing one is
	 *  created only in the edit network (undoable), never in a foreign layer. */
	void addOrShowInverseLinksAction() {
		// Works on the panel's live selection model, which is cleared and refilled further down.
		SelectionModel selection = networkPanel.getSelectionModel();
		Set<Link> selectedLinks = selection.getSelectedLinks();
		if (selectedLinks.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Please select one or more links first.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		NetworkLayer editLayer = networkPanel.getEditNetworkLayer();
		// Stays null when no layer is in edit mode; then nothing can be created and links without
		// an inverse count as foreign.
		Network editNetwork = (editLayer != null) ? editLayer.getNetwork() : null;

		List<Link> existingInverseLinks = new ArrayList<>();
		List<Link> linksNeedingCreation = new ArrayList<>();
		Set<String> foreignLayerNames = new LinkedHashSet<>();
		int foreignLinksWithoutInverse = 0;

		// Analyze the selected links.
		for (Link link : selectedLinks) {
			Node fromNode = link.getFromNode();
			Node toNode = link.getToNode();

			// Search for an existing inverse link among the outgoing links of the to-node.
			Link inverseLink = null;
			// The inverse is the first outgoing link of the to-node that leads back to the
			// from-node. For a loop link whose two ends are the same node, the link itself
			// matches.
			for (Link outLink : toNode.getOutgoingLinks().values()) {
				if (outLink.getToNode().equals(fromNode)) {
					inverseLink = outLink;
					break;
				}
			}

			if (inverseLink != null) {
				existingInverseLinks.add(inverseLink);
				continue;
			}

			// No inverse exists. Creation is allowed only in the edit network:
			// undo records edit-network additions.
			NetworkLayer owner = networkPanel.getNetworkLayerForLink(link);
			// A link counts as part of the edit network when its owning layer is the edit layer,
			// or when no owner is known but the edit network maps the link's id to this very Link
			// object.
			boolean isEditNetworkLink = owner == editLayer
					|| (owner == null && editNetwork != null && editNetwork.getLinks().get(link.getId()) == link);

			if (isEditNetworkLink && editNetwork != null) {
				linksNeedingCreation.add(link);
			} else {
				// Foreign links are only counted and named; links without a known owner add to the
				// count but to no name.
				foreignLinksWithoutInverse++;
				if (owner != null) {
					foreignLayerNames.add(owner.getName());
				}
			}
		}

		// Empty when every link without an inverse can be created, which lets later code test
		// isEmpty() to decide whether to append the note.
		String foreignNote = (foreignLinksWithoutInverse == 0) ? "" :
				(foreignLinksWithoutInverse + " selected link(s) have no inverse yet and none is created: "
				+ "they belong to " + namedNetworkLayers(foreignLayerNames) + ", which is not in edit mode.");

		// Nothing to select and nothing to create → report and exit.
		if (existingInverseLinks.isEmpty() && linksNeedingCreation.isEmpty()) {
			// This point is reached only when nothing exists to select and nothing may be created;
			// the hint about the pencil icon appears only if foreign links caused that.
			String message = (foreignLinksWithoutInverse > 0)
					? foreignNote + "\nSwitch that network's pencil icon on to create them."
					: "The selected links have no inverse links.";
			if (isInteractive()) {
				JOptionPane.showMessageDialog(this, message, "No Inverse Links", JOptionPane.INFORMATION_MESSAGE);
			}
			infoTextArea.append("\n" + message.replace("\n", " "));
			return;
		}

		// Confirm before creating anything.
		if (!linksNeedingCreation.isEmpty()) {
			String message = String.format(
					"%d inverse link(s) already exist and will be selected.\n%d new inverse link(s) will be created in %s.\n%s\nDo you want to proceed?",
					existingInverseLinks.size(), linksNeedingCreation.size(), editLayer.getDisplayName(),
					foreignNote.isEmpty() ? "" : "\n" + foreignNote + "\n");
			// Without interaction the answer is taken as yes, so batch runs create the links
			// without asking.
			int choice = !isInteractive() ? JOptionPane.YES_OPTION : JOptionPane.showConfirmDialog(this, message,
				"Confirm Inverse Link Creation",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE);

			if (choice != JOptionPane.YES_OPTION) {
				return; // User cancelled
			}
		}

		// Create the missing inverse links in the edit network (none in foreign layers).
		List<Link> createdInverseLinks = new ArrayList<>();
		// Ids of the new links, handed to the undo manager as one addition.
		Set<Id<Link>> newlyCreatedForUndo = new HashSet<>();

		// Pre-compute a safe, unique starting ID number once to avoid re-scanning the network for every link.
		long nextLinkId = linksNeedingCreation.isEmpty() ? 0 :
				editNetwork.getLinks().keySet().stream()
						.map(id -> id.toString().replaceAll("[^0-9]", ""))
						.filter(s -> !s.isEmpty())
						.mapToLong(s -> {
							try {
								return Long.parseLong(s);
							} catch (NumberFormatException e) {
								return 0L;
							}
						})
						.max()
						.orElse(0L) + 1;

		// Example of how the start id is found: with existing ids "12" and "link_7a3", the digits
		// give 12 and 73, so numbering starts at 74. Digit strings too long for a long count as 0.
		for (Link linkToInvert : linksNeedingCreation) {
			Node fromNode = linkToInvert.getFromNode();
			Node toNode = linkToInvert.getToNode();

			// Generate a unique ID efficiently starting from our pre-calculated ID.
			while (editNetwork.getLinks().containsKey(Id.createIdForLink(String.valueOf(nextLinkId)))) {
				nextLinkId++;
			}
			// Moves past the assigned id so the next link in this loop never gets the same number.
			long assignedLinkId = nextLinkId++;
			Id<Link> newLinkId = Id.createIdForLink(String.valueOf(assignedLinkId));

			// The new link runs from the original's to-node back to its from-node and copies its
			// length, speed, capacity and lanes.
			Link newInverseLink = new Link(newLinkId, toNode, fromNode);
			newInverseLink.setLengthMeters(linkToInvert.getLengthMeters());
			newInverseLink.setFreespeed(linkToInvert.getFreespeed());
			newInverseLink.setFlowCapacity(linkToInvert.getFlowCapacity());
			newInverseLink.setNumberOfLanes(linkToInvert.getNumberOfLanes());
			// The new link gets its own copy of the mode set, so changing the modes of one link
			// leaves the other unchanged.
			newInverseLink.setAllowedModes(new HashSet<>(linkToInvert.getAllowedModes()));

			// Copy the remaining attributes without duplicating the standard link attributes.
			java.util.Set<String> standardAttrs = java.util.Set.of(
				"from", "to", "length", "freespeed", "capacity", "permlanes", "modes");
			// Keys are compared in lower case, so an attribute such as "Capacity" is skipped as
			// well, since it is already set explicitly above.
			linkToInvert.getAttributes().getAsMap().forEach((key, value) -> {
				if (!standardAttrs.contains(key.toLowerCase())) {
					newInverseLink.getAttributes().putAttribute(key, value);
				}
			});

			editNetwork.addLink(newInverseLink);
			createdInverseLinks.add(newInverseLink);
			newlyCreatedForUndo.add(newInverseLink.getId());

			// Update the SPATIAL INDEX OF THE EDITED LAYER so the new link is clickable.
			Envelope linkEnvelope = new Envelope(
					fromNode.getCoord().getX(), toNode.getCoord().getX(),
					fromNode.getCoord().getY(), toNode.getCoord().getY());
			// Indexed by the bounding box of the two node coordinates, the same box whichever way
			// the link runs.
			editLayer.getLinkSpatialIndex().insert(linkEnvelope, newInverseLink.getId());
		}

		// Record undo information for the newly created links
		if (undoRedoManager != null && !newlyCreatedForUndo.isEmpty()) {
			// Recorded only after every link has been added, so one undo removes the whole batch.
			undoRedoManager.recordNetworkAddition(null, newlyCreatedForUndo, editLayer.getLayerId());
		}

		// Update the selection
		selection.clearSelection();
		// Existing inverses come first, followed by the new ones in creation order.
		List<Link> allInverseLinksToSelect = new ArrayList<>(existingInverseLinks);
		allInverseLinksToSelect.addAll(createdInverseLinks);

		for (Link link : allInverseLinksToSelect) {
			selection.addLinkToSelection(link);
		}

		// Final UI updates
		if (!createdInverseLinks.isEmpty()) {
			// Broadcast the data change so all other components are notified
			networkPanel.onDataChanged();
			// Clear the painter's link cache so the new links get drawn
			networkPanel.getPainter().invalidateLinkCache();
		}

		// Notify the listener and repaint.
		selection.notifyListener();
		// onDataChanged and the cache reset run only when links were created; selecting existing
		// inverses needs only the listener call and a repaint.
		networkPanel.repaint();

		// Append a specific message regarding the creation of new links.
		if (!createdInverseLinks.isEmpty()) {
			infoTextArea.append("\nCreated " + createdInverseLinks.size() + " new inverse link(s) in "
					+ editLayer.getDisplayName() + ". Selected " + allInverseLinksToSelect.size() + " total inverse link(s).");
		} else {
			infoTextArea.append("\nSelected " + existingInverseLinks.size() + " existing inverse link(s).");
		}

		if (!foreignNote.isEmpty()) {
			infoTextArea.append("\n" + foreignNote);
		}
	}

	/**
	 * Swaps the layer with the nearest visible, movable neighbour in the given direction. Example:
	 * with order [A, B(hidden), C, background], moving A by +1 skips B and swaps with C, giving
	 * [C, B, A, background].
	 */
	private void moveLayer(Layer.LayerKey layerKey, int direction) {
		// Background layers never move themselves.
		if (layerKey.type() == Layer.LayerType.OSM_BACKGROUND || layerKey.type() == Layer.LayerType.BACKGROUND_COLOR) {
			return;
		}

		int currentIndex = layerOrder.indexOf(layerKey);
		if (currentIndex < 0) {
			return;
		}

		int targetIndex = -1;
		int searchIndex = currentIndex + direction;

		while (searchIndex >= 0 && searchIndex < layerOrder.size()) {
			Layer.LayerKey nextLayer = layerOrder.get(searchIndex);

			// Stop searching if we hit a locked layer
			if (nextLayer.type() == Layer.LayerType.OSM_BACKGROUND || nextLayer.type() == Layer.LayerType.BACKGROUND_COLOR) {
				// A locked layer ends the search, so no layer can jump past a background layer.
				break;
			}

			// If the next layer in the list is hidden, skip it and continue searching in the same direction.
			if (isLayerVisible(nextLayer)) {
				// We found a visible layer to swap with.
				targetIndex = searchIndex;
				break;
			}

			// Continue to the next layer in the list for both the up and down arrow cases.
			searchIndex += direction;
		}

		// With no visible neighbour before the list edge or a locked layer, the order stays
		// unchanged and no refresh is triggered.
		if (targetIndex != -1) {
			Collections.swap(layerOrder, currentIndex, targetIndex);
			layerOrderChanged();
		}
		// If targetIndex is still -1, no valid swap was found (e.g., boundary or locked layer), so do nothing.
	}

	/** Places {@code layerKey} directly before {@code before} in the layer order;
	 *  {@code before == null} (or a locked layer) puts it after the other movable
	 *  layers, just before the first locked layer. Locked layers never move. */
	void moveLayerBefore(Layer.LayerKey layerKey, Layer.LayerKey before) {
		if (isLockedLayer(layerKey.type()) || !layerOrder.contains(layerKey)) {
			return;
		}
		// Works on a copy so that layerOrder is changed only if the result differs. Example: [A,
		// B, C, background] with layerKey C and before A gives [C, A, B, background].
		java.util.List<Layer.LayerKey> order = new java.util.ArrayList<>(layerOrder);
		order.remove(layerKey);
		// indexOf is taken after the removal, so the target index is already correct for the
		// shortened list; a before key missing from the list also yields -1.
		int target = before == null || isLockedLayer(before.type()) ? -1 : order.indexOf(before);
		if (target < 0) {
			// Just before the first locked layer, or at the end if there is none.
			target = order.size();
			for (int i = 0; i < order.size(); i++) {
				if (isLockedLayer(order.get(i).type())) {
					target = i;
					break;
				}
			}
		}
		order.add(target, layerKey);
		// Dropping C back at the end of [A, B, C, background] yields the same list, so no refresh
		// is triggered.
		if (order.equals(layerOrder)) {
			return;
		}
		// Changed in place rather than replaced, so every holder of this list reference sees the
		// new order.
		layerOrder.clear();
		layerOrder.addAll(order);
		layerOrderChanged();
	}

	/**
	 * Same locked types as those checked inline in moveLayer.
	 */
	private static boolean isLockedLayer(Layer.LayerType type) {
		return type == Layer.LayerType.OSM_BACKGROUND || type == Layer.LayerType.BACKGROUND_COLOR;
	}

	/**
	 * Each layer family in the panel is reordered from the new order before the panel receives the
	 * whole order, the controls are rebuilt and the map is repainted.
	 */
	private void layerOrderChanged() {
		networkPanel.reorderCountsLayersFromLayerOrder();
		networkPanel.reorderFacilitiesLayersFromLayerOrder();
		networkPanel.reorderDrtStopsLayersFromLayerOrder();
		networkPanel.reorderDrtAreaLayersFromLayerOrder();
		networkPanel.reorderNetworkLayersFromLayerOrder();
		networkPanel.reorderTransitLayersFromLayerOrder();
		networkPanel.reorderPopulationLayersFromLayerOrder();
		networkPanel.reorderXyTimeLayersFromLayerOrder();
		networkPanel.reorderEventsLayersFromLayerOrder();
		networkPanel.reorderDrtCsvLayersFromLayerOrder();
		networkPanel.reorderPolygonLayersFromLayerOrder();
		networkPanel.setLayerOrder(layerOrder);
		rebuildLayerControls();
		networkPanel.repaint();
	}

	/**
	 * After the panel syncs its keys the field is read again, so later moves work on the panel's
	 * current order; the other sync methods below follow the same pattern.
	 */
	private void syncCountsLayerKeys() {
		networkPanel.syncCountsLayerKeys();
		layerOrder = networkPanel.getLayerOrder();
	}

	/** Binds a layer to the network its link references belong to:
	 *  automatic when only one network layer exists or in batch mode, otherwise a
	 *  chooser with the best-matching layer as default. False when the user cancels.
	 *
	 *  @param linkIds link ids referenced by the layer (null to skip matching) */
	private boolean bindLayerToNetwork(NetworkBoundLayer layer, Collection<Id<Link>> linkIds) {
		// Null layers and missing networks are treated as success, so callers can go on loading.
		if (layer == null) {
			return true;
		}
		List<QuavaRioPanel.NetworkLayerRef> candidates = networkPanel.getNetworkLayers();
		if (candidates.isEmpty()) {
			return true; // no network: nothing to bind
		}
		// A single network is bound without matching or asking.
		if (candidates.size() == 1) {
			layer.setNetworkLayerId(candidates.get(0).id());
			return true;
		}
		// The first candidate is the default when no link ids are given; candidates are scored by
		// how many of the ids they contain, and because the comparison is strict, ties keep the
		// earlier candidate.
		QuavaRioPanel.NetworkLayerRef bestMatch = candidates.get(0);
		if (linkIds != null && !linkIds.isEmpty()) {
			int bestScore = -1;
			for (QuavaRioPanel.NetworkLayerRef candidate : candidates) {
				int score = networkPanel.countMatchingLinks(candidate, linkIds);
				if (score > bestScore) {
					bestScore = score;
					bestMatch = candidate;
				}
			}
		}
		// Batch mode always takes the best match without asking.
		if (!isInteractive()) {
			layer.setNetworkLayerId(bestMatch.id());
			return true;
		}
		QuavaRioPanel.NetworkLayerRef chosen = (QuavaRioPanel.NetworkLayerRef) JOptionPane.showInputDialog(
			this,
			"Which network do the link references of '" + layer.getName() + "' belong to?",
			"Bind Layer To Network",
			JOptionPane.QUESTION_MESSAGE,
			null,
			candidates.toArray(),
			bestMatch);
		// Cancelling leaves the layer's binding unchanged and tells the caller to abort.
		if (chosen == null) {
			return false;
		}
		layer.setNetworkLayerId(chosen.id());
		return true;
	}

	/** Binds an unbound layer to a network: the single present network when
	 *  unambiguous, otherwise via a chooser. In batch mode with several networks the
	 *  layer stays unbound. False when the user cancels the chooser. */
	public boolean ensureBoundToANetwork(NetworkBoundLayer layer) {
		if (layer == null) {
			return true;
		}
		String boundId = layer.getNetworkLayerId();
		// The id "network-main" is treated like having no binding.
		if (boundId != null && !"network-main".equals(boundId)) {
			return true; // already bound
		}
		if (!isInteractive() && networkPanel.getNetworkLayers().size() > 1) {
			return true; // ambiguous in batch mode: leave unbound
		}
		// Passing null skips link matching, so the chooser opens with the first network selected.
		return bindLayerToNetwork(layer, null);
	}

	/** Guard applied when an object of a network-bound layer is acted upon in
	 *  {@code clickedNetwork}. An unbound layer is bound to that network; a layer bound
	 *  to another network refuses the action with a message.
	 *  @return true when the object may be acted upon, false when it is refused */
	public boolean ensureLayerBelongsTo(NetworkBoundLayer layer, NetworkLayer clickedNetwork, String elementNoun) {
		if (layer == null || clickedNetwork == null) {
			return true;
		}
		// Networks without data never refuse an action.
		if (!clickedNetwork.hasData()) {
			return true; // no data in that network: nothing to guard
		}
		String boundId = layer.getNetworkLayerId();
		// A layer whose bound network is gone counts as unbound,
		// so this gesture re-binds it to the network it is edited in.
		boolean unbound = boundId == null || "network-main".equals(boundId)
			|| networkPanel.getNetworkLayerById(boundId) == null;
		// The layer is bound to the network it is being edited in, and this takes effect before
		// the action goes on.
		if (unbound) {
			layer.setNetworkLayerId(clickedNetwork.getLayerId());
			// Refresh the data layers panel to show the new binding.
			refreshDataLayersPanel();
			return true;
		}
		if (boundId.equals(clickedNetwork.getLayerId())) {
			return true;
		}
		// Cannot be null here, because a binding whose layer is missing was already treated as
		// unbound above.
		NetworkLayer bound = networkPanel.getNetworkLayerById(boundId);
		if (isInteractive()) {
			JOptionPane.showMessageDialog(this,
				"The current " + layerKindOf(layer) + " layer belongs to " + bound.getDisplayName() + ".\n"
					+ "This " + elementNoun + " would go into " + clickedNetwork.getDisplayName() + ".\n\n"
					+ "A layer refers to one network only. Work in " + bound.getDisplayName() + ".",
				"Wrong Network", JOptionPane.WARNING_MESSAGE);
		}
		// The refusal is also logged in batch mode, where no dialog is shown.
		infoTextArea.append("\n'" + layer.getName() + "' belongs to network '" + bound.getName()
			+ "'; a " + elementNoun + " in '" + clickedNetwork.getName() + "' was refused.");
		return false;
	}

	/** Generic noun for guard messages; never null. */
	private static String layerKindOf(NetworkBoundLayer layer) {
		// Checked in order; any other layer type gives "data".
		if (layer instanceof CountsManager) return "counts";
		if (layer instanceof FacilitiesManager) return "facilities";
		if (layer instanceof PopulationManager) return "population";
		if (layer instanceof TransitManager) return "transit";
		if (layer instanceof DrtStopsManager) return "DRT stops";
		if (layer instanceof EventsProcessing) return "events";
		return "data";
	}

	/** Link variant for call sites that hold a Link rather than a NetworkLayer. */
	public boolean ensureLayerBelongsToNetworkOf(NetworkBoundLayer layer, Link clickedLink, String elementNoun) {
		// If the link has no known owning layer, the clicked network is null and the guard allows
		// the action.
		return ensureLayerBelongsTo(layer, networkPanel.getNetworkLayerForLink(clickedLink), elementNoun);
	}

	private void syncFacilitiesLayerKeys() {
		networkPanel.syncFacilitiesLayerKeys();
		layerOrder = networkPanel.getLayerOrder();
	}

	private void syncDrtStopsLayerKeys() {
		networkPanel.syncDrtStopsLayerKeys();
		layerOrder = networkPanel.getLayerOrder();

	}

	private void syncDrtAreaLayerKeys() {
		networkPanel.syncDrtAreaLayerKeys();
		layerOrder = networkPanel.getLayerOrder();
	}
	private void syncDrtCsvLayerKeys() {
		networkPanel.syncDrtCsvLayerKeys();
		layerOrder = networkPanel.getLayerOrder();
	}
	private void syncXyTimeLayerKeys() {
		networkPanel.syncXyTimeLayerKeys();
		layerOrder = networkPanel.getLayerOrder();
	}

	private void syncNetworkLayerKeys() {
		networkPanel.syncNetworkLayerKeys();
		layerOrder = networkPanel.getLayerOrder();
	}

	private void loadActionIcons() {
		final int displaySize = 24;
		final int layerIconSize = 18; // Use a slightly smaller size for layer controls

		// A failed load prints a warning and yields null, so each icon field below may be null and
		// buttons then show no icon.
		BiFunction<String, Integer, ImageIcon> loadSvg = (name, size) -> {
			try {
				return new FlatSVGIcon("logos/" + name, size, size);
			} catch (Exception e) {
				System.err.println("Warning: Could not load " + name);
				return null;
			}
		};

		// Load main action icons
		recordIcon = loadSvg.apply("record_video.svg", displaySize);
		stopIcon = loadSvg.apply("stop_video.svg", displaySize);
		playAnimationIcon = loadSvg.apply("play_animation.svg", displaySize);
		// The pause state uses the stop_animation graphic.
		pauseAnimationIcon = loadSvg.apply("stop_animation.svg", displaySize);
		resetAnimationIcon = loadSvg.apply("reset_animation.svg", displaySize);

		// Load icons for eye buttons
		showLayerIcon = loadSvg.apply("show_layer.svg", layerIconSize);
		hideLayerIcon = loadSvg.apply("hide_layer.svg", layerIconSize);

		// Load the pencil icons
		editTargetIcon = loadSvg.apply("edit_attributes.svg", layerIconSize);
		editTargetInactiveIcon = loadSvg.apply("edit_attributes_inactive.svg", layerIconSize);
	}

	/**
	 * Creates a button with a fixed icon (not selection-dependent). Same visual
	 * style as createLayerVisibilityButton but without state management.
	 */
	private JButton createLayerIconToggleButton(String toolTipText, ImageIcon icon) {
		// No action listener is attached here; the caller adds its own behaviour.
		JButton button = new JButton();
		button.setIcon(icon);
		button.setToolTipText(toolTipText);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		button.setOpaque(false);
		button.setCursor(new Cursor(Cursor.HAND_CURSOR));
		return button;
	}


	/**
	 * The icon doubles as the visibility state, so the action gets true after a click on a hidden
	 * layer and false after a click on a shown one.
	 */
	private JButton createLayerVisibilityButton(String toolTipText, boolean initialState, Consumer<Boolean> action) {
		JButton button = new JButton();
		button.setIcon(initialState ? showLayerIcon : hideLayerIcon);
		button.setToolTipText(toolTipText);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		button.setOpaque(false);
		button.setCursor(new Cursor(Cursor.HAND_CURSOR));

		// The button's own state is the source of truth.
		button.addActionListener(e -> {
			// The state is inverted based on the icon that is currently showing.
			boolean newVisibilityState = (button.getIcon() == hideLayerIcon);
			button.setIcon(newVisibilityState ? showLayerIcon : hideLayerIcon);
			action.accept(newVisibilityState);
		});

		return button;
	}

	/**
	 * Cleanup when the application is closing
	 */
	@Override
	public void dispose() {
		// Timers and panel updates are stopped before the frame is released, so no sampling runs
		// on a disposed window.
		if (memoryMonitorTimer != null) {
			memoryMonitorTimer.stop();
		}
		if (performancePanel != null) {
			performancePanel.stopUpdates();
		}
		super.dispose();
	}

	/** Switch for the memory warnings: the system property quavario.memoryWarnings set to "off" disables them. */
	private static boolean memoryWarningsEnabled() {
		// Warnings are on unless the property is exactly "off", ignoring case; any other value
		// leaves them on.
		return !"off".equalsIgnoreCase(System.getProperty("quavario.memoryWarnings", "on"));
	}

	/**
	 * Check memory usage and show warning if above 90% of heap limit
	 */
	private void checkMemoryUsage() {
		if (suppressMemoryWarnings || !memoryWarningsEnabled()) {
			return;
		}
		// Only show warning when the app is actually visible to the user.
		if (!isShowing()) {
			return;
		}

		if (performancePanel == null) {
			return;
		}

		// Prefer the post-GC usage fraction (0..1); when it is not available yet (negative),
		// fall back to the current usage fraction.
		double currentUsage = performancePanel.getPostGcMemoryUsagePercentage();
		if (currentUsage < 0) {
			// Both values are fractions from 0 to 1, compared with 0.90 below.
			currentUsage = performancePanel.getCurrentMemoryUsagePercentage();
		}

		// Fires only on sustained pressure: at least three consecutive samples above 90%.
		if (currentUsage > 0.90) {
			consecutiveHighMemorySamples++;
		} else {
			consecutiveHighMemorySamples = 0;
			memoryWarningShown = false; // Reset when back under the threshold
			return;
		}
		// Example: samples of 0.92, 0.95 and 0.91 show the dialog on the third one. Later high
		// samples keep raising the count but show nothing more until a sample at or below 90%
		// resets both the count and the flag.
		if (!memoryWarningShown && consecutiveHighMemorySamples >= 3) {
			memoryWarningShown = true;

			// Rounded to a whole percent, so 0.915 appears as 92%.
			String usagePercent = String.format("%.0f%%", currentUsage * 100.0);
			String summaryMessage =
					"<html><body style='font-family: sans-serif; width: 400px;'>" +
							// Title
							"<h2 style='color: #B00000;'>High Memory Usage Warning (" + usagePercent + ")</h2>" +
							// General description
							"<p>Application memory usage is critically high. This can lead to slow performance or instability.</p>" +
							"<p><b>It is highly recommended to save your work immediately.</b></p>" +
							// Recommended actions
							"<hr><h3>Recommended Actions</h3>" +
							"<ul>" +
							"<li><b>Remove unnecessary layers:</b> Only load files you genuinely want to work on.</li>" +
							"<li><b>Reduce your analysis:</b> If the memory usage is dominated by the processing of simulation events: " +
							"Uncheck some analysis modules and focus on what you really need. Or reduce your events processing to a limited time period, e.g. from 6.00 to 8.00.</li>" +
							"<li><b>Monitor Resources:</b> Open the <i>CPU/Memory Panel</i> on the right to see what is impacting memory.</li>" +
							"<li><b>Hardware:</b> If the above measures do not resolve the issue and you regularly encounter memory limitations, " +
							"consider using a machine with more RAM.</li>" +
							"<li><b>Bug Reporting:</b> If you believe there is a bug causing excessive memory usage (e.g., a <b>Memory Leak</b>, " +
							"frequent <b>Out-of-Memory errors</b>, or an <b>inefficient data structure</b>), please report this via our contact " +
							"form on our website: www.transit-tools.example. Please provide detailed reproduction steps to assist us in troubleshooting.</li>" +
							"<li><b>Increase Memory Limit:</b> The application defaults to 75% of system RAM. " +
							"If you have sufficient RAM for the operating system and background processes you may increase this value.</li>" +
							"</ul>" +
							// Link to the detailed instructions
							"<p style='margin-top: 10px;'><a href='show_instructions'><b>&#9654; Click here for instructions on how to increase allocated memory</b></a></p>" +
							"</body></html>";

			// Shown inside the option pane so the HTML can hold the link to the instructions;
			// HONOR_DISPLAY_PROPERTIES lets the pane use the component's font.
			JEditorPane messagePane = new JEditorPane("text/html", summaryMessage);
			messagePane.setEditable(false);
			messagePane.setOpaque(false);
			messagePane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);

			// Listener to handle the click on the internal link
			messagePane.addHyperlinkListener(e -> {
				// Only the internal link reference starts the instructions dialog, and nothing is
				// opened outside the application.
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && "show_instructions".equals(e.getDescription())) {
					showMemoryConfigInstructions();
				}
			});

			JCheckBox dontShowAgainCheckBox = new JCheckBox("Do not show this message again during this session");

			JPanel dialogPanel = new JPanel(new BorderLayout(0, 15));
			dialogPanel.add(messagePane, BorderLayout.CENTER);
			dialogPanel.add(dontShowAgainCheckBox, BorderLayout.SOUTH);

			// Modal; the checkbox is read only after the user closes the dialog.
			JOptionPane.showMessageDialog(this, dialogPanel, "High Memory Usage", JOptionPane.WARNING_MESSAGE);

			if (dontShowAgainCheckBox.isSelected()) {
				suppressMemoryWarnings = true;
				// A null guard on infoTextArea is kept here.
				if (infoTextArea != null) {
					infoTextArea.append("\nHigh memory usage warnings have been suppressed for this session.");
				}
			}
		}
	}


}
