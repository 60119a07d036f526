package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.style.StylerStop;
import de.quavario.studio.transit.TransitManager;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import org.locationtech.jts.geom.Envelope;

/**
 * JPanel for QuavaRio that handles the interactive editing of the map.
 */
public class QuavaRioPanel extends JPanel {

	// ====================================================================
	// 1. FIELDS
	// ====================================================================

	//This is the Layer currently being edited
	private NetworkLayer editNetworkLayer;

    /// This is the transit layer belonging to the edit network
    private TransitManager editTransitLayer;

	/// All imported DRT-stops layers. Draw-first at index 0 (topmost), edit
	/// target {@link #editDrtStopsLayer}.
	private final java.util.List<de.quavario.studio.drt.DrtStopsManager>
			drtStopsLayers = new java.util.ArrayList<>();

	/// The DRT-stops layer an "Add DRT Stop" click is directed at. Must always be
	/// a member of {@link #drtStopsLayers}.
	private de.quavario.studio.drt.DrtStopsManager editDrtStopsLayer;

	private final QuavaRioGuiApp appReference;
	private final SelectionModel selectionModel;
	private final QuavaRioPainter painter;
	private final CoordinateTransformer coordinateTransformer;

    private List<Layer.LayerKey> layerOrder =
        de.quavario.studio.Layer.defaultLayerKeyOrder();
	private Mode currentMode = Mode.MOVE_MAP;

    // --- Fields for "Add New Transit Line" mode ---

    /// List of stops defined for the transit route currently under construction.
    private List<TransitManager.TransitStopEntry> currentRouteStopEntries = new ArrayList<>();
    /**
     * IDs of the links created for the transit route currently under construction.
     */
	private List<Id<Link>> currentRouteLinkIds = new ArrayList<>();
    private Object lastClickedElementForRoute = null;
    private boolean expectingStopForRoute = true;

	// Whether the OSM background is drawn (display coordinates then may need transforming)
	private boolean drawOsmBackground = false;

	// ====================================================================
	// 2. TRANSIT LINE AND DRT STOP EDITING
	// ====================================================================

    public void buildNewTransitLineStop(Point2D clickCoordsInDisplayCrs) {
        // If there is no transit layer, we cannot work
		if (editTransitLayer == null) {
			return;
		}

		// The transit layer is reconciled with the edit network before resolving the target, so
		// the nodes and links below go into the network that the stops refer to.
		ensureTransitLayerMatchesEditNetwork();
		NetworkLayer targetNetworkLayer = editNetworkLayerForTransit();
		Network targetNetwork = targetNetworkLayer != null
			? targetNetworkLayer.getNetwork()
			: null;
		if (targetNetwork == null) {
			return;
		}
		bindEditTransitLayerIfUnbound(targetNetworkLayer);

        // --- Coordinate Transformation ---
        MStudioCoord matsimCoord;
		//Conversion only if the Input is in display Format
		if (drawOsmBackground && coordinateTransformer.isTransformNeeded()) {
			matsimCoord = coordinateTransformer.transformOsmToMatsim(
                new MStudioCoord(clickCoordsInDisplayCrs.getX(),
                clickCoordsInDisplayCrs.getY()));
        } else {
            matsimCoord = new MStudioCoord(clickCoordsInDisplayCrs.getX(),
				clickCoordsInDisplayCrs.getY());
        }

		// If the transformer cannot map the point, nothing is created.
		if (matsimCoord == null) {
			return;
		}

        // Create the new node for the stop in the target Network
		Node newNode = createAndAddNode(matsimCoord, maxNodeIdIn(targetNetwork) + 1L, targetNetworkLayer);

        // Create a short loop link on the new node that the stop is placed on
		long maxLinkId = maxLinkIdIn(targetNetwork);
        // The loop link ID is derived from the node ID. If that ID is already taken, the next
        // numeric link ID is used instead.
        Id<Link> loopLinkId = Id.createIdForLink("stop_loop_" + newNode.getId().toString());
		if (targetNetwork.getLinks().containsKey(loopLinkId)) { // Ensure uniqueness if needed
			loopLinkId = Id.createIdForLink(String.valueOf(maxLinkId + 1L));
        }

        // A link from a node to itself gives the stop facility a link to sit on without touching
        // any existing link.
        Link loopLink = new Link(loopLinkId, newNode, newNode);
        loopLink.setLengthMeters(1.0);
        loopLink.setFreespeed(13.89);
        loopLink.setFlowCapacity(1000.0);
        loopLink.setNumberOfLanes(1.0);
        loopLink.setAllowedModes(Collections.singleton("pt"));
		targetNetwork.addLink(loopLink);
		Envelope linkEnvelope = new Envelope(
			matsimCoord.getX(), matsimCoord.getX(),
			matsimCoord.getY(), matsimCoord.getY());
		targetNetworkLayer.getLinkSpatialIndex().insert(linkEnvelope, loopLink.getId());

        // Connect the previous route node to the new node, if there is one
        Link connLink=null;
        Node lastNode = (lastClickedElementForRoute instanceof Node) ? (Node) lastClickedElementForRoute : null;
        if (lastNode != null) {
                // maxLinkId + 2 is used so this ID cannot collide with maxLinkId + 1, which the
                // loop link may have taken.
                Id<Link> connLinkId = Id.createIdForLink(String.valueOf(maxLinkId + 2L));
                connLink = new Link(connLinkId, lastNode, newNode);
                // Simple setup for the connecting link.
                // Length is the straight-line distance between the nodes.
                connLink.setLengthMeters(MStudioNetworkUtils.getEuclideanDistance(lastNode.getCoord(), newNode.getCoord()));
                connLink.setFreespeed(13.89);
                connLink.setFlowCapacity(1000.0);
                connLink.setNumberOfLanes(1.0);
                connLink.setAllowedModes(Collections.singleton("pt"));
				targetNetwork.addLink(connLink);
				Envelope connLinkEnvelope = new Envelope(
					lastNode.getCoord().getX(), newNode.getCoord().getX(),
					lastNode.getCoord().getY(), newNode.getCoord().getY());
				targetNetworkLayer.getLinkSpatialIndex().insert(connLinkEnvelope, connLink.getId());

                // The connecting link is recorded before the loop link, so currentRouteLinkIds
                // keeps travel order, with each stop's loop following its incoming connection.
                currentRouteLinkIds.add(connLinkId);
        }

		// Create transit stop facility on the new node
        String stopIdBase = editTransitLayer.suggestNextStopFacilityId(newNode.getId().toString());
        PtStopFacility newStop = editTransitLayer.addTransitStopFacility(newNode, stopIdBase, loopLink);

        if (editTransitLayer != null) {
            editTransitLayer.indexStop(newStop);
        }

        currentRouteLinkIds.add(loopLinkId);

        // The first stop arrives at offset 0. Each later stop arrives 60 s after the previous
        // departure, with a 30 s dwell. Example: stops at 0/30, 90/120, 180/210.
        double arrivalOffset = currentRouteStopEntries.isEmpty() ? 0.0 :
            currentRouteStopEntries.get(currentRouteStopEntries.size() - 1).getDepartureOffset() + 60.0;
        double departureOffset = arrivalOffset + 30.0;
        currentRouteStopEntries.add(new TransitManager.TransitStopEntry(
				newStop.getId(),
				loopLinkId,
				arrivalOffset,
				departureOffset,
				true,
				0.0
		));

        // Only a Node is used as the previous route element, so the next click connects from this
        // stop's node.
        lastClickedElementForRoute = newNode;
        expectingStopForRoute = false;

        selectionModel.clearSelection();
		selectionModel.addStopFacilityToSelection(newStop);

        // Record the creation of this transit stop for Undo/Redo
        if (appReference.getUndoRedoManager() != null) {
            java.util.Set<Id<Node>> newNodes = new java.util.HashSet<>();
            newNodes.add(newNode.getId());
            java.util.Set<Id<Link>> newLinks = new java.util.HashSet<>();
            newLinks.add(loopLinkId);
            if (connLink != null) {
                newLinks.add(connLink.getId());
            }
            // The undo history gets both the network additions and the stop addition, so undo can
            // remove all of them.
            appReference.getUndoRedoManager().recordNetworkAddition(newNodes, newLinks);
            appReference.getUndoRedoManager().recordTransitStopAddition(newStop.getId());
        }

		// UI Updates
		painter.invalidateLinkCache();
		appReference.setControlsEnabled(true);
		appReference.rebuildLayerControls();
        selectionModel.notifyListener();
        repaint();
    }

    /// Cancels the transit line under construction and removes the stops, links
    /// and nodes created for it.
    public void cancelNewTransitLine() {
        if (currentMode != Mode.ADD_NEW_TRANSIT_LINE) return;

        java.util.Set<Id<PtStopFacility>> stopIdsToRemove = new java.util.HashSet<>();
        for(TransitManager.TransitStopEntry entry : currentRouteStopEntries) {
            stopIdsToRemove.add(entry.getStopFacilityId());
        }

        java.util.Set<Id<Node>> nodeIdsToRemove = new java.util.HashSet<>();
        java.util.Set<Id<Link>> linkIdsToRemove = new java.util.HashSet<>(currentRouteLinkIds);
		// Nodes are taken from both ends of every recorded link. Each node is either a new stop
		// node or the previous stop's node, both created by this route.
		if (network() != null) {
			for (Id<Link> linkId : currentRouteLinkIds) {
				Link l = network().getLinks().get(linkId);
                if (l != null) {
                    nodeIdsToRemove.add(l.getFromNode().getId());
                    nodeIdsToRemove.add(l.getToNode().getId());
                }
            }
        }

        // Stops are removed from the schedule before their links and nodes go, so no stop still
        // points at a removed link.
        if (editTransitLayer != null && !stopIdsToRemove.isEmpty()) {
            editTransitLayer.removeStopsFromScheduleFast(stopIdsToRemove);
        }

		if (network() != null) {
			for (Id<Link> linkId : linkIdsToRemove) {
				// All links are removed before any node, so no link is left referring to a missing
				// node.
				network().removeLink(linkId);
            }
			for (Id<Node> nodeId : nodeIdsToRemove) {
				network().removeNode(nodeId);
            }
        }

        onDataChanged();
        repaint();
    }

    // --- DRT stops accessors ---------------------------------------------------

	/// The DRT-stops layer an interactive "Add DRT Stop" click is directed at.
    public de.quavario.studio.drt.DrtStopsManager getDrtStopsManager() { return editDrtStopsLayer; }

    public void setDrtStopsManager(de.quavario.studio.drt.DrtStopsManager manager) {
		// This replaces all DRT layers with one layer. A null manager yields a fresh empty layer,
		// so the list is never empty afterwards.
		drtStopsLayers.clear();
		drtStopsLayers.add(manager != null ? manager
			: new de.quavario.studio.drt.DrtStopsManager());
		editDrtStopsLayer = drtStopsLayers.get(0);
		editDrtStopsLayer.buildSpatialIndex();
		syncDrtStopsLayerKeys();
        buildAllSpatialIndices();
        repaint();
    }

	/// All DRT-stops layers in draw order (index 0 = topmost). Read-only view.
	public java.util.List<de.quavario.studio.drt.DrtStopsManager> getDrtStopsLayers() {
		return java.util.Collections.unmodifiableList(drtStopsLayers);
	}

	public de.quavario.studio.drt.DrtStopsManager getEditDrtStopsLayer() {
		return editDrtStopsLayer;
	}

	public void setEditDrtStopsLayer(de.quavario.studio.drt.DrtStopsManager layer) {
		if (layer != null && drtStopsLayers.contains(layer)) {
			editDrtStopsLayer = layer;
		}
	}

	/// DRT-stops layer lookup by layer id. A non-null id is matched against each
	/// layer's id; a null id falls back to the first layer.
	public de.quavario.studio.drt.DrtStopsManager getDrtStopsLayerById(
			String layerId) {
		if (layerId == null) {
			return drtStopsLayers.isEmpty() ? null : drtStopsLayers.get(0);
		}
		for (de.quavario.studio.drt.DrtStopsManager layer : drtStopsLayers) {
			if (layer.getLayerId().equals(layerId)) {
				return layer;
			}
		}
		return null;
	}

	/// @return true if the stop is a DRT stop in any layer.
	public boolean isDrtStop(PtStopFacility stop) {
		if (stop == null) return false;
		for (de.quavario.studio.drt.DrtStopsManager layer : drtStopsLayers) {
			if (layer.getDrtSchedule() != null
					&& layer.getDrtSchedule().getFacilities().get(stop.getId()) == stop) {
				return true;
			}
		}
		return false;
	}

	/// @return true if the stop belongs to the edit-target layer.
	public boolean isInEditDrtStopsLayer(PtStopFacility stop) {
		return editDrtStopsLayer != null && getDrtStopsLayerFor(stop) == editDrtStopsLayer;
	}

	/// The DRT layer owning the stop (live reference check across all layers);
	/// the edit-target layer when the stop is unknown.
	public de.quavario.studio.drt.DrtStopsManager getDrtStopsLayerFor(PtStopFacility stop) {
		if (stop != null) {
			for (de.quavario.studio.drt.DrtStopsManager layer : drtStopsLayers) {
				if (layer.getDrtSchedule() != null
						&& layer.getDrtSchedule().getFacilities().get(stop.getId()) == stop) {
					return layer;
				}
			}
		}
		// A stop that no layer owns maps to the edit target, so isInEditDrtStopsLayer treats
		// unknown stops as belonging to it.
		return editDrtStopsLayer;
	}

	/// Create and register a new, empty DRT-stops layer. It becomes the topmost
	/// drawn layer.
	public de.quavario.studio.drt.DrtStopsManager addDrtStopsLayer(String name) {
		de.quavario.studio.drt.DrtStopsManager layer =
			new de.quavario.studio.drt.DrtStopsManager(name);
		layer.setExplicit(true);
		// Inserting at index 0 makes the layer the topmost drawn. It is not made the edit target.
		drtStopsLayers.add(0, layer);
		syncDrtStopsLayerKeys();
		return layer;
	}

	/// Remove a DRT-stops layer. The last remaining layer cannot be removed.
	public void removeDrtStopsLayer(de.quavario.studio.drt.DrtStopsManager layer) {
		// At least one layer must always remain, so editDrtStopsLayer can fall back to index 0.
		if (layer == null || drtStopsLayers.size() <= 1) return;
		drtStopsLayers.remove(layer);
		if (editDrtStopsLayer == layer) {
			editDrtStopsLayer = drtStopsLayers.get(0); // fall back to the topmost layer
		}
		syncDrtStopsLayerKeys();
	}

	/// Index of a DRT-stops layer in the draw-first list (0 = topmost), or -1.
	public int indexOfDrtStopsLayer(de.quavario.studio.drt.DrtStopsManager layer) {
		return drtStopsLayers.indexOf(layer);
	}

	/// Re-insert a removed DRT-stops layer at {@code index} (clamped to the list
	/// size); its spatial index is rebuilt.
	public void insertDrtStopsLayer(de.quavario.studio.drt.DrtStopsManager layer,
			int index) {
		// A layer already in the list is ignored to avoid duplicate entries.
		if (layer == null || drtStopsLayers.contains(layer)) return;
		// The index is clamped to the range 0 to size, so an index saved before other layers were
		// removed still inserts.
		int at = Math.max(0, Math.min(index, drtStopsLayers.size()));
		drtStopsLayers.add(at, layer);
		layer.buildSpatialIndex();
		syncDrtStopsLayerKeys();
	}

	/// The next free numbered default name for a new DRT-stops layer, not already
	/// taken by an existing layer.
	public String nextDrtStopsLayerName() {
		java.util.Set<String> taken = new java.util.HashSet<>();
		for (de.quavario.studio.drt.DrtStopsManager layer : drtStopsLayers) {
			taken.add(layer.getName());
		}
		return nextNumberedName(taken);
	}

	/// Find a DRT stop by id in any layer's schedule. Null when no layer holds the id.
	public PtStopFacility findDrtStopInAnyLayer(Id<PtStopFacility> stopId) {
		if (stopId == null) return null;
		for (de.quavario.studio.drt.DrtStopsManager layer : drtStopsLayers) {
			PtStopFacility stop =
				layer.getDrtSchedule().getFacilities().get(stopId);
			if (stop != null) return stop;
		}
		return null;
	}

	/// True when any of the DRT layers holds stops.
	public boolean hasAnyDrtStopsData() {
		for (de.quavario.studio.drt.DrtStopsManager layer : drtStopsLayers) {
			if (layer.hasStops()) return true;
		}
		return false;
	}

	/// Reconcile the DRT layers in {@link #layerOrder} with {@link #drtStopsLayers}:
	/// layers without a key are inserted at the top of the DRT run, existing keys
	/// keep their order. Only the DRT run is touched.
	public void syncDrtStopsLayerKeys() {
		int anchor = layerOrderAnchorFor(
			de.quavario.studio.Layer.LayerType.DRT_STOPS);
		java.util.List<de.quavario.studio.Layer.LayerKey> existing =
			new java.util.ArrayList<>();
		for (de.quavario.studio.Layer.LayerKey key : layerOrder) {
			if (key.type() != de.quavario.studio.Layer.LayerType.DRT_STOPS) continue;
			for (de.quavario.studio.drt.DrtStopsManager layer : drtStopsLayers) {
				if (layer.getLayerId().equals(key.subId())) {
					existing.add(key);
					break;
				}
			}
		}
		java.util.List<de.quavario.studio.Layer.LayerKey> wanted =
			new java.util.ArrayList<>();
		for (de.quavario.studio.drt.DrtStopsManager layer : drtStopsLayers) {
			de.quavario.studio.Layer.LayerKey key =
				de.quavario.studio.Layer.LayerKey.of(
					de.quavario.studio.Layer.LayerType.DRT_STOPS, layer.getLayerId());
			// New layers go before existing keys, so a newly added layer appears at the top of the
			// DRT run while previously ordered layers keep their relative order.
			if (!existing.contains(key)) wanted.add(key);
		}
		wanted.addAll(existing);
		// All DRT keys are removed and re-added as one contiguous run at the anchor. Keys of
		// layers no longer in drtStopsLayers are dropped here.
		layerOrder.removeIf(k ->
			k.type() == de.quavario.studio.Layer.LayerType.DRT_STOPS);
		// The anchor is clamped because removing the DRT keys can shorten layerOrder below the
		// anchor position.
		layerOrder.addAll(Math.min(anchor, layerOrder.size()), wanted);
		// The list is re-derived from layerOrder so that index 0 of drtStopsLayers matches the
		// first DRT key.
		reorderDrtStopsLayersFromLayerOrder();
	}

	/// Reorder {@link #drtStopsLayers} to DRT-layer-key order in
	/// {@link #layerOrder}; layers without a key keep their relative order at the end.
	public void reorderDrtStopsLayersFromLayerOrder() {
		java.util.List<de.quavario.studio.drt.DrtStopsManager> reordered =
			new java.util.ArrayList<>();
		for (de.quavario.studio.Layer.LayerKey key : layerOrder) {
			if (key.type() != de.quavario.studio.Layer.LayerType.DRT_STOPS
					|| key.subId() == null) continue;
			for (de.quavario.studio.drt.DrtStopsManager layer : drtStopsLayers) {
				// The contains check keeps a layer from being added twice if layerOrder holds
				// duplicate keys for it.
				if (layer.getLayerId().equals(key.subId()) && !reordered.contains(layer)) {
					reordered.add(layer);
				}
			}
		}
		for (de.quavario.studio.drt.DrtStopsManager layer : drtStopsLayers) {
			if (!reordered.contains(layer)) reordered.add(layer);
		}
		drtStopsLayers.clear();
		drtStopsLayers.addAll(reordered);
	}

	/// Spatial index of the edit-target layer. Empty (non-null) when there is no
	/// edit-target layer.
	public org.locationtech.jts.index.quadtree.Quadtree getDrtStopSpatialIndex() {
		// A fresh empty Quadtree keeps callers free of null checks. Inserts into it are not kept.
		return editDrtStopsLayer != null
			? editDrtStopsLayer.getSpatialIndex()
			: new org.locationtech.jts.index.quadtree.Quadtree();
	}

	/// True when any DRT layer is visible.
	public boolean getDrawDrtStops() {
		for (de.quavario.studio.drt.DrtStopsManager layer : drtStopsLayers) {
			if (layer.isVisible()) return true;
		}
		return false;
	}

	/// Sets visibility on ALL DRT layers.
	public void setDrawDrtStops(boolean visible) {
		for (de.quavario.studio.drt.DrtStopsManager layer : drtStopsLayers) {
			layer.setVisible(visible);
		}
		repaint();
	}

	public double getDrtStopSize() {
		// 200.0 is returned as the size when no edit layer exists.
		return editDrtStopsLayer != null ? editDrtStopsLayer.getSize() : 200.0;
	}

	public void setDrtStopSize(double size) {
		if (editDrtStopsLayer != null) editDrtStopsLayer.setSize(size);
		repaint();
	}

	public StylerStop getDrtStopStyler() {
		return editDrtStopsLayer != null ? editDrtStopsLayer.getStyler() : new StylerStop();
	}

	public void setDrtStopStyler(StylerStop styler) {
		if (editDrtStopsLayer != null) editDrtStopsLayer.setStyler(styler);
	}

	/// Opens a dialog to create and add a new DRT stop on the specified link.
	/// Returns the new stop or null if the user cancelled or an error occurred.
	public PtStopFacility addDrtStopViaDialog(Link clickedLink) {
		de.quavario.studio.drt.DrtStopsManager drtStopsManager = editDrtStopsLayer;
		if (drtStopsManager == null) {
			JOptionPane.showMessageDialog(this, "DrtStopsManager not available.", "Error", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// Bind the edit layer to the network of the clicked link if it is still unbound.
		bindDrtStopsLayerIfUnbound(drtStopsManager, getNetworkLayerForLink(clickedLink));

		// A DRT stop sits at the to-node of the clicked link.
		Node toNode = clickedLink.getToNode();

		String stopIdBase = MStudioIdInput.askForId(
			this,
			"Enter ID for new DRT stop at Node " + toNode.getId() + ":",
			drtStopsManager.suggestNextStopId(toNode.getId().toString()));

		PtStopFacility newStop = null;
		// A cancelled or blank input adds nothing. The ID is trimmed before use.
		if (stopIdBase != null && !stopIdBase.trim().isEmpty()) {
			newStop = drtStopsManager.addStopFacility(toNode, stopIdBase.trim(), clickedLink);
			if (newStop != null) {
				selectionModel.clearAndSelect(newStop);
			} else {
				JOptionPane.showMessageDialog(this, "Failed to add DRT stop. An existing stop may have the same ID.", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}

		repaint();
		appReference.rebuildLayerControls();
		return newStop;
	}

	// ====================================================================
	// 3. HELPER METHODS
	// ====================================================================

	/**
	 * Creates a new Node with a given explicit ID in the edit network layer
	 * by calling the main overload.
	 *
	 * @param coord      The coordinate for the new node (in MATSim CRS).
	 * @param explicitId The explicit ID for the new node (e.g., "123").
	 * @return The newly created Node.
	 */
    private Node createAndAddNode(MStudioCoord coord, long explicitId) {
		return createAndAddNode(coord, explicitId, editNetworkLayer);
	}

	/**
	 * Creates a new Node with a given explicit ID in the given {@code targetLayer}
	 * and adds it to that layer's network.
     */
	private Node createAndAddNode(MStudioCoord coord, long explicitId,
			de.quavario.studio.network.NetworkLayer targetLayer) {
        Id<Node> newNodeId = Id.createIdForNode(String.valueOf(explicitId));
        Node newNode = new Node(newNodeId, coord);
		// Without a target layer the node goes into network(), and no spatial index is updated.
		Network target = targetLayer != null ? targetLayer.getNetwork() : network();
		// With no network, the node is returned but not added anywhere.
		if (target == null) {
			return newNode;
        }
		target.addNode(newNode);

		if (targetLayer != null) {
			Envelope nodeEnvelope = new Envelope(coord.getX(), coord.getX(), coord.getY(), coord.getY());
			targetLayer.getNodeSpatialIndex().insert(nodeEnvelope, newNode.getId());
        }
		// This runs after each node is added, so unbound layers attach once a network exists.
		pinUnboundLayersToTheOnlyNetwork();
        return newNode;
    }

	/** Max purely-numeric node id in {@code net}; mirrors {@link #getMaxNodeId()} for any layer. */
	private static long maxNodeIdIn(Network net) {
		long max = 0L;
		if (net == null) {
			return max;
		}
		for (Id<Node> id : net.getNodes().keySet()) {
			try {
				// Non-numeric IDs are skipped. An empty network yields 0, so the first generated
				// ID is 1.
				max = Math.max(max, Long.parseLong(id.toString()));
			} catch (NumberFormatException ignore) {
			}
		}
		return max;
	}

	/** Max purely-numeric link id in {@code net}; mirrors {@link #getMaxLinkId()} for any layer. */
	private static long maxLinkIdIn(Network net) {
		long max = 0L;
		if (net == null) {
			return max;
		}
		for (Id<Link> id : net.getLinks().keySet()) {
			try {
				max = Math.max(max, Long.parseLong(id.toString()));
			} catch (NumberFormatException ignore) {
			}
		}
		return max;
    }

    // Overload using the next free numeric node id
    private Node createAndAddNode(MStudioCoord coord) {
        return createAndAddNode(coord, getMaxNodeId() + 1L);
    }

    // Overload using the next free numeric link id
    private Link createAndAddLink(Node fromNode, Node toNode) {
        return createAndAddLink(fromNode, toNode, getMaxLinkId() + 1L);
    }

    /**
	 * Creates a new Link with a given explicit ID.
	 * This method is the base for all link creation.
	 *
	 * @param fromNode   The origin Node.
	 * @param toNode     The destination Node.
	 * @param explicitId The explicit ID for the new link.
	 * @return The newly created Link.
     */
    private Link createAndAddLink(Node fromNode, Node toNode, long explicitId) {
        Id<Link> newLinkId = Id.createIdForLink(String.valueOf(explicitId));
        Link newLink = new Link(newLinkId, fromNode, toNode);

		newLink.setLengthMeters(MStudioNetworkUtils.getEuclideanDistance(fromNode.getCoord(), toNode.getCoord()));
		// 13.89 m/s is about 50 km/h.
		newLink.setFreespeed(13.89); // Default to ~50 km/h
		newLink.setFlowCapacity(1000.0);
		newLink.setNumberOfLanes(1.0);
		newLink.setAllowedModes(Collections.singleton("car"));

		// Railsim mode: stamp simulation attributes on the new link. Per-link
		// resource-id means every newly drawn track is its own independent resource.
		if (appReference.isRailsimModeActive()) {
			newLink.getAttributes().putAttribute("railsimTrainCapacity", 1); // integer
			newLink.getAttributes().putAttribute("railsimResourceId", newLinkId.toString()); // string
			newLink.setAllowedModes(java.util.Collections.singleton("rail"));
		}

        // The link always goes into network(), while the spatial index used is editNetworkLayer's.
        // Both must refer to the same layer.
        network().addLink(newLink);

		// Also add to the specific link spatial index if the layer exists
		if (editNetworkLayer != null) {
			MStudioCoord from = newLink.getFromNode().getCoord();
			MStudioCoord to = newLink.getToNode().getCoord();
			// The envelope spans both endpoints. Envelope orders min and max itself, so the
			// direction of the link does not matter.
			Envelope linkEnvelope = new Envelope(from.getX(), to.getX(), from.getY(), to.getY());
			editNetworkLayer.getLinkSpatialIndex().insert(linkEnvelope, newLink.getId());
		}

		return newLink;
    }

    /**
	 * Creates a sequence of nodes and links along a given path with a minimum link length.
	 *
	 * @param pathWorldCoords  The coordinates defining the path.
	 * @param minLinkLength    The minimum length of a link in meters.
     */
	public void createNodesAndLinksFromPath(List<Point2D> pathWorldCoords, double minLinkLength) {
		if (pathWorldCoords.size() < 2 || network() == null) return;

		// 1. Convert all path coordinates to MATSim CRS
		List<MStudioCoord> pathMatsimCoords = new ArrayList<>();
		if (getDrawOsmBackground() && getCoordinateTransformer().isTransformNeeded()) {
			for (Point2D p : pathWorldCoords) {
				MStudioCoord matsimCoord = getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(p.getX(), p.getY()));
				if (matsimCoord != null) pathMatsimCoords.add(matsimCoord);
			}
		} else {
			for (Point2D p : pathWorldCoords) {
				pathMatsimCoords.add(new MStudioCoord(p.getX(), p.getY()));
			}
		}
		// Points the transformer cannot map are dropped, so fewer than two usable points leaves
		// the network unchanged.
		if (pathMatsimCoords.size() < 2) return;

		// 2. Get next available IDs
		long currentMaxNodeId = getMaxNodeId();
		long currentMaxLinkId = getMaxLinkId();

		// 3. Process the path
		Node lastCreatedNode = createAndAddNode(pathMatsimCoords.get(0), ++currentMaxNodeId);
		double accumulatedDistance = 0.0;
		MStudioCoord currentSegmentStart = pathMatsimCoords.get(0);

		for (int i = 1; i < pathMatsimCoords.size(); i++) {
            MStudioCoord currentSegmentEnd = pathMatsimCoords.get(i);
            double segmentLength = MStudioNetworkUtils.getEuclideanDistance(currentSegmentStart, currentSegmentEnd);

			// Emits a node each time the distance walked since the last node reaches
			// minLinkLength, possibly several times within one long segment. Example:
			// minLinkLength 100, segments of 30 then 250 give nodes at 100 and 200 along the path,
			// leaving 80 carried into the next segment.
			while (accumulatedDistance + segmentLength >= minLinkLength) {
				// Only the first split of a segment can have a non-zero carry. After that the
				// carry is 0, so each further piece is exactly minLinkLength.
				double distanceNeeded = minLinkLength - accumulatedDistance;
				double fraction = distanceNeeded / segmentLength;

				// Calculate new interpolated coordinate
				double newX = currentSegmentStart.getX() + fraction * (currentSegmentEnd.getX() - currentSegmentStart.getX());
				double newY = currentSegmentStart.getY() + fraction * (currentSegmentEnd.getY() - currentSegmentStart.getY());
                MStudioCoord interpolatedCoord = new MStudioCoord(newX, newY);

				// Create new node and link with explicit IDs
				Node newNode = createAndAddNode(interpolatedCoord, ++currentMaxNodeId);
				createAndAddLink(lastCreatedNode, newNode, ++currentMaxLinkId);

				// Update state for the next segment piece
				lastCreatedNode = newNode;
				// The remaining length is measured from the new interpolated start, so fractions
				// stay relative to the shrinking segment.
				segmentLength -= distanceNeeded;
				accumulatedDistance = 0.0;
                currentSegmentStart = interpolatedCoord;
            }

			// What is left of the segment, below minLinkLength, carries over so nodes are spaced
			// by path length and not reset at each input vertex.
			accumulatedDistance += segmentLength;
			currentSegmentStart = currentSegmentEnd;
		}

		// 4. Add the final node to close the path
		MStudioCoord endPoint = pathMatsimCoords.get(pathMatsimCoords.size() - 1);
		// The last point gets its own node only when it is more than 1 unit from the last emitted
		// node. Otherwise the path ends on that node, avoiding a near-zero link.
		if (MStudioNetworkUtils.getEuclideanDistance(endPoint, lastCreatedNode.getCoord()) > 1.0) {
			Node finalNode = createAndAddNode(endPoint, ++currentMaxNodeId);
			createAndAddLink(lastCreatedNode, finalNode, ++currentMaxLinkId);
		}

		// 5. Update the UI
		getAppReference().setControlsEnabled(isNetworkLoaded());
		getAppReference().rebuildLayerControls();
		getSelectionModel().clearSelection();
		painter.invalidateLinkCache();
		repaint();
	}

}
