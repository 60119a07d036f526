package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.network.TransitRouteRepair;
import de.quavario.studio.transit.TransitManager;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class PanelInteractionHandler extends MouseAdapter {
	private final QuavaRioPanel panel;
	private final ViewState viewState;
	private final SelectionModel selectionModel;
	private final ElementLocator locator;

	// Ephemeral drag state - only valid between press/drag/release of a single gesture.
	private Point lastMousePosition;
	private Point dragStartPoint;
	private Node nodeBeingDragged;
	private Point2D nodeDragStartDisplayCoord;
	private List<PtStopFacility> stopsToMoveWithNode = new ArrayList<>();
	private MStudioCoord nodeToConnectOriginalCoord; // For undo functionality

	// Drag-path editing states
	private boolean isDraggingRoute = false;
	private Boolean isDraggingRouteStart = null;
	private boolean isRightClickInteraction = false;
	private List<PtRoute> activeRouteBatch = new ArrayList<>();

	// Per-drag map: route -> its edit context.
	private Map<PtRoute, RouteEditContext> routeEditContexts = new HashMap<>();

	// Per-drag map: route -> its current dragged path.
	private Map<PtRoute, List<Id<Link>>> activeDraggedPaths = new HashMap<>();

	/**
	 * Converts native network coordinates to screen coordinates via their display coordinates.
	 */
	private Point2D getScreenPos(MStudioCoord nativeCoord) {
		if (nativeCoord == null) return null;
		MStudioCoord displayCoord = locator.getDisplayCoord(nativeCoord);
		if (displayCoord == null) return null;
		return viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());
	}

	/**
	 * Handles the logic when clicking in transit editing mode
	 */
	private void handleTransitRouteClick(Point screenClickPoint) {
		// Stops take priority over links: a link is only searched for when no stop lies within 8
		// pixels of the click.
		PtStopFacility clickedStop = locator.findStopFacilityAtScreenPos(screenClickPoint, 8.0);

		Link clickedLink = (clickedStop == null) ? locator.findLinkAtScreenPos(screenClickPoint, 8.0) : null;
		Network network = panel.getNetwork();
		TransitManager transitManager = panel.getTransitManager();
		Node lastNodeConnectedTo = null; // This will be the true end-node of the last link part of path + stop facility

		// Determine the node we are currently "at" for connecting the next segment.
		if (panel.getLastClickedElementForRoute() instanceof Node) {
			lastNodeConnectedTo = (Node) panel.getLastClickedElementForRoute();
		} else if (panel.getLastClickedElementForRoute() instanceof Link) {
			lastNodeConnectedTo = ((Link) panel.getLastClickedElementForRoute()).getToNode();
		}

		if (panel.isExpectingStopForRoute()) {
			if (clickedStop != null) {
				Id<Link> stopLoopLinkId = clickedStop.getLinkId(); // The actual link ID where the stop is
				if (stopLoopLinkId == null) { JOptionPane.showMessageDialog(panel, "Clicked stop facility " + clickedStop.getId() + " has no link ID.", "Error", JOptionPane.ERROR_MESSAGE); return; }
				if (network == null || network.getLinks() == null) { System.err.println("Network or links missing"); return; }
				Link stopActualLink = network.getLinks().get(stopLoopLinkId);
				if (stopActualLink == null) { JOptionPane.showMessageDialog(panel, "Link " + stopLoopLinkId + " for stop " + clickedStop.getId() + " not found in network.", "Error", JOptionPane.ERROR_MESSAGE); return; }
				// A stop's link must start at the current end node, or the route would have a gap.
				if (lastNodeConnectedTo != null && !stopActualLink.getFromNode().equals(lastNodeConnectedTo)) {
					JOptionPane.showMessageDialog(panel, "Stop " + clickedStop.getId() + " (on node " + stopActualLink.getFromNode().getId() + ") is not connected from the previous element's node (" + lastNodeConnectedTo.getId() + "). Add intermediate links.", "Route Connection Error", JOptionPane.WARNING_MESSAGE);
					return;
				}
				double arrivalOffset = 0, departureOffset = 0; boolean awaitDep = true; double minimumStopTime = 0.0;
				// The first stop gets zero offsets without prompting; later stops get an arrival
				// estimate of the previous departure plus free-flow time over the links added
				// since the previous stop's link.
				if (!panel.getCurrentRouteStopEntries().isEmpty()) {
					double estimatedTravelTime = 0;
					Id<Link> previousStopTrueLoopLinkId = panel.getCurrentRouteStopEntries().get(panel.getCurrentRouteStopEntries().size() - 1).getFacilityLinkId();
					int prevStopLoopLinkIndexInRoute = panel.getCurrentRouteLinkIds().lastIndexOf(previousStopTrueLoopLinkId);
					// When the previous stop's link is missing or is the last link, no links lie
					// in between and the estimate adds no travel time.
					if (prevStopLoopLinkIndexInRoute != -1 && prevStopLoopLinkIndexInRoute < panel.getCurrentRouteLinkIds().size() - 1) {
						for (int i = prevStopLoopLinkIndexInRoute + 1; i < panel.getCurrentRouteLinkIds().size(); i++) {
							Link l = network.getLinks().get(panel.getCurrentRouteLinkIds().get(i));
							// Links with zero or negative free speed are skipped to avoid division
							// by zero; for example 500 m at 10 m/s adds 50 s.
							if (l != null && l.getFreespeed() > 0) estimatedTravelTime += l.getLengthMeters() / l.getFreespeed();
						}
					}
					double prevDepOffset = panel.getCurrentRouteStopEntries().get(panel.getCurrentRouteStopEntries().size() - 1).getDepartureOffset();
					arrivalOffset = prevDepOffset + estimatedTravelTime;
					String arrOffsetStr = JOptionPane.showInputDialog(panel, "Arrival offset for stop " + clickedStop.getId() + ":", MStudioTimeFormatUtils.writeTime(arrivalOffset));
					// Cancelling either dialog aborts the click without adding the stop.
					if (arrOffsetStr == null) return;
					try {
						arrivalOffset = MStudioTimeFormatUtils.parseTime(arrOffsetStr);
					} catch (Exception e) {
						// Input that parseTime rejects is retried as a plain number of seconds.
						try {
							arrivalOffset = Double.parseDouble(arrOffsetStr);
						} catch (NumberFormatException nfe) { JOptionPane.showMessageDialog(panel, "Invalid time format for arrival offset.", "Error", JOptionPane.ERROR_MESSAGE); return; }
					}

					// The suggested departure is 30 s after the arrival.
					String depOffsetStr = JOptionPane.showInputDialog(panel, "Departure offset for stop " + clickedStop.getId() + ":", MStudioTimeFormatUtils.writeTime(arrivalOffset + 30));
					if (depOffsetStr == null) return;
					try {
						departureOffset = MStudioTimeFormatUtils.parseTime(depOffsetStr);
					} catch (Exception e) {
						try {
							departureOffset = Double.parseDouble(depOffsetStr);
						} catch (NumberFormatException nfe) { JOptionPane.showMessageDialog(panel, "Invalid time format for departure offset.", "Error", JOptionPane.ERROR_MESSAGE); return; }
					}
					if (departureOffset < arrivalOffset) { JOptionPane.showMessageDialog(panel, "Departure offset must be >= arrival offset.", "Error", JOptionPane.ERROR_MESSAGE); return; }
				} else { departureOffset = 0; arrivalOffset = 0; }
				panel.getCurrentRouteStopEntries().add(new TransitManager.TransitStopEntry(clickedStop.getId(), stopLoopLinkId, arrivalOffset, departureOffset, awaitDep,minimumStopTime));
				// The stop's link is also appended to the link sequence, so the next link must
				// start at this link's to-node.
				panel.getCurrentRouteLinkIds().add(stopLoopLinkId);
				panel.setLastClickedElementForRoute(stopActualLink.getToNode()); // For stops, user likely intends next link to start from here
				panel.setExpectingStopForRoute(false);
				selectionModel.notifyListener();
			} else { JOptionPane.showMessageDialog(panel, "Please click on a transit stop facility.", "Add Transit Route", JOptionPane.INFORMATION_MESSAGE); }
		} else { // Not expecting a stop, expecting a link or an explicit stop click
			if (clickedLink != null) {
				if (lastNodeConnectedTo != null && !clickedLink.getFromNode().equals(lastNodeConnectedTo)) {
					JOptionPane.showMessageDialog(panel, "Link " + clickedLink.getId() + " (from " + clickedLink.getFromNode().getId() + ") is not connected to previous element's node (" + lastNodeConnectedTo.getId() + ").", "Route Connection Error", JOptionPane.WARNING_MESSAGE);
					return;
				}
				// IMPORTANT: Check if this link has a defined stop.
				if (transitManager != null && transitManager.getTransitSchedule() != null && transitManager.getTransitSchedule().getFacilities() != null) {
					// Create a copy of values to iterate over for safe modification inside loop
					Collection<PtStopFacility> facilitiesCopy = new ArrayList<>(transitManager.getTransitSchedule().getFacilities().values());
					for (PtStopFacility tsf : facilitiesCopy) {
						// A link clicked that hosts a stop is handled as a stop click; the
						// recursive call runs with expectingStop set, finds the stop under the
						// same point, and returns from that branch.
						if (tsf.getLinkId() != null && tsf.getLinkId().equals(clickedLink.getId())) {

							panel.setExpectingStopForRoute(true);
							handleTransitRouteClick(screenClickPoint);
							return;
						}
					}
				}

				panel.getCurrentRouteLinkIds().add(clickedLink.getId());
				panel.setLastClickedElementForRoute(clickedLink); // Next segment will start from this link's ToNode
				panel.setExpectingStopForRoute(false); // Remain expecting a link or explicit stop click
				selectionModel.notifyListener();
			} else if (clickedStop != null) {
				// Reached only when a stop was hit, since the link search is skipped whenever a
				// stop is found.
				panel.setExpectingStopForRoute(true);
				handleTransitRouteClick(screenClickPoint);

			} else {
				JOptionPane.showMessageDialog(panel, "Please click on a link or a transit stop facility.", "Add Transit Route", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		panel.repaint();
	}

	/**
	 * Resets all temporary interaction states.
	 */
	public void resetInteractionState() {
		// Reset drag states
		lastMousePosition = null;
		dragStartPoint = null;
		nodeBeingDragged = null;
		nodeDragStartDisplayCoord = null;
		stopsToMoveWithNode.clear();
		isRightClickInteraction = false;

		// Reset route dragging state
		isDraggingRoute = false;
		isDraggingRouteStart = null;
		activeRouteBatch.clear();
		routeEditContexts.clear();
		activeDraggedPaths.clear();
	}

	private record DroppedLink(Link link, Node fromNode, Node toNode) {
	}

	private record PlannedLink(Link oldLink, Node fromNode, Node toNode) {
	}

	private record ReferenceRelocationPlan(
			Map<CountStation, Id<Link>> countsToMove,
			List<CountStation> countsToRemove,
			Map<Facility, Id<Link>> facilitiesToMove,
			List<Facility> facilitiesToDetach) {
		/**
		 * Moved references are not losses; only counts that would be removed or facilities that
		 * would be detached call for confirmation.
		 */
		boolean hasLosses() {
			return !countsToRemove.isEmpty() || !facilitiesToDetach.isEmpty();
		}
	}

	/**
	 * Merges the provided node (nodeToMerge) into targetNode by rewiring links and removing nodeToMerge.
	 * Returns false without changing anything if the user cancels the merge.
	 */
	private boolean mergeNodes(Node nodeToMerge, Node targetNode) {
		Network network = panel.getNetwork();
		List<Link> linksToRemove = new ArrayList<>();
		List<DroppedLink> droppedLinks = new ArrayList<>();
		List<PlannedLink> plannedLinks = new ArrayList<>();
		List<Link> linksCreated = new ArrayList<>();
		List<PtStopFacility> stopsToRelocate = new ArrayList<>();

		Map<Id<PtStopFacility>, MStudioCoord> oldStopCoords = new HashMap<>();
		Map<Id<PtStopFacility>, Id<Link>> oldStopLinks = new HashMap<>();
		Map<Id<PtStopFacility>, MStudioCoord> newStopCoords = new HashMap<>();
		Map<Id<PtStopFacility>, Id<Link>> newStopLinks = new HashMap<>();

		if (panel.getTransitManager() != null && panel.getTransitManager().isTransitScheduleLoaded()) {
			for (PtStopFacility stop : panel.getTransitManager().getTransitSchedule().getFacilities().values()) {
				// Stops are matched by exact coordinate equality with the node being merged, not
				// by link.
				if (stop.getCoord().equals(nodeToMerge.getCoord())) {
					stopsToRelocate.add(stop);
					// The recorded old coordinate is nodeToConnectOriginalCoord, not the stop's
					// current coordinate, so undo puts the stop back where the node was before it
					// was dragged onto the target.
					oldStopCoords.put(stop.getId(), new MStudioCoord(nodeToConnectOriginalCoord.getX(), nodeToConnectOriginalCoord.getY()));
					oldStopLinks.put(stop.getId(), stop.getLinkId());
				}
			}
		}
		if (panel.getDrtStopsManager() != null && panel.getDrtStopsManager().hasStops()) {
			for (PtStopFacility stop : panel.getDrtStopsManager().getDrtSchedule().getFacilities().values()) {
				if (stop.getCoord().equals(nodeToMerge.getCoord())) {
					stopsToRelocate.add(stop);
					oldStopCoords.put(stop.getId(), new MStudioCoord(nodeToConnectOriginalCoord.getX(), nodeToConnectOriginalCoord.getY()));
					oldStopLinks.put(stop.getId(), stop.getLinkId());
				}
			}
		}

		Set<Link> allLinksToProcess = new HashSet<>();
		allLinksToProcess.addAll(nodeToMerge.getIngoingLinks().values());
		allLinksToProcess.addAll(nodeToMerge.getOutgoingLinks().values());

		for (Link oldLink : allLinksToProcess) {
			linksToRemove.add(oldLink);
			Node fromNode = oldLink.getFromNode().getId().equals(nodeToMerge.getId()) ? targetNode : oldLink.getFromNode();
			Node toNode = oldLink.getToNode().getId().equals(nodeToMerge.getId()) ? targetNode : oldLink.getToNode();

			boolean hasStop = false;
			if (panel.getTransitManager() != null && panel.getTransitManager().isTransitScheduleLoaded()) {
				for (PtStopFacility stop : panel.getTransitManager().getTransitSchedule().getFacilities().values()) {
					if (stop.getLinkId() != null && stop.getLinkId().equals(oldLink.getId())) {
						hasStop = true;
						break;
					}
				}
			}

			// The old link collapses to a self-loop on targetNode; a link that already was a
			// self-loop or that hosts a stop is recreated so its stop and length survive, any
			// other collapsing link is dropped.
			if (fromNode.getId().equals(targetNode.getId()) && toNode.getId().equals(targetNode.getId())) {
				// Only drop the link if it wasn't already a self-loop and doesn't host a stop.
				// Existing self-loops and stop-facility links are kept.
				if (oldLink.getFromNode().getId().equals(oldLink.getToNode().getId()) || hasStop) {
					plannedLinks.add(new PlannedLink(oldLink, fromNode, toNode));
				} else {
					droppedLinks.add(new DroppedLink(oldLink, fromNode, toNode));
				}
				continue;
			}

			// Checked against targetNode's current outgoing links, which still include links from
			// nodeToMerge that are removed later; a link duplicating an existing connection is
			// dropped unless a stop sits on it.
			boolean isDuplicate = fromNode.getOutgoingLinks().values().stream()
					.anyMatch(l -> l.getToNode().getId().equals(toNode.getId()));
			if (isDuplicate && !hasStop) {
				droppedLinks.add(new DroppedLink(oldLink, fromNode, toNode));
				continue;
			}
			plannedLinks.add(new PlannedLink(oldLink, fromNode, toNode));
		}

		Set<Id<Link>> droppedLinkIds = new HashSet<>();
		for (DroppedLink dropped : droppedLinks) {
			droppedLinkIds.add(dropped.link().getId());
		}

		Set<Id<Link>> removedLinkIds = new HashSet<>();
		for (Link link : linksToRemove) {
			removedLinkIds.add(link.getId());
		}

		// Link replacements: dropped link -> surviving link for the same endpoints, computed
		// before anything changes.
		Map<Id<Link>, Id<Link>> linkReplacements = new LinkedHashMap<>();
		// Replacements must be resolved before any link is removed, because
		// findSurvivingLinkAfterMerge reads the live outgoing links of the endpoints. A null value
		// means no link will connect those endpoints after the merge.
		for (DroppedLink dropped : droppedLinks) {
			linkReplacements.put(dropped.link().getId(), findSurvivingLinkAfterMerge(dropped.fromNode(), dropped.toNode(), plannedLinks, removedLinkIds));
		}

		ReferenceRelocationPlan relocationPlan = planReferenceRelocation(linkReplacements);

		List<PtRoute> affectedRoutes = findTransitRoutesUsingLinks(droppedLinkIds);

		// Both confirmations happen before anything is changed, so answering No leaves the
		// network, stops and routes untouched and the method returns false.
		if (!affectedRoutes.isEmpty() && !confirmTransitRouteAdaption(affectedRoutes)) {
			return false;
		}

		if (relocationPlan.hasLosses() && !confirmReferenceLosses(relocationPlan)) {
			return false;
		}

		// Affected routes that were contiguous before the merge.
		Set<PtRoute> intactBeforeMerge = new HashSet<>();
		for (PtRoute route : affectedRoutes) {
			if (TransitRouteRepair.isContiguous(network, route.getNetworkRoute())) {
				intactBeforeMerge.add(route);
			}
		}

		UndoRedoManager undoManager = panel.getAppReference().getUndoRedoManager();
		if (undoManager != null) {
			// All removals, recreations and relocations below become one undo step; the finally
			// block closes the compound edit even when a step throws.
			undoManager.beginCompoundEdit();
		}
		try {
			// Old links are removed before the planned links are added because each recreated link
			// reuses its old link's id.
			for (Link link : linksToRemove) {
				network.removeLink(link.getId());
			}

			for (PlannedLink planned : plannedLinks) {
				linksCreated.add(createMergedLink(network, planned));
			}

			// The node is removed only after all its links are gone, so no link is left pointing
			// at a removed node.
			network.removeNode(nodeToMerge.getId());

			if (!stopsToRelocate.isEmpty()) {
				for (PtStopFacility stop : stopsToRelocate) {
					stop.setCoord(targetNode.getCoord());
					// A stop is kept on its link if that link still touches targetNode; otherwise
					// it takes the first outgoing link, then the first ingoing one, and with
					// neither it keeps its link and a warning is logged.
					boolean linkValid = targetNode.getOutgoingLinks().containsKey(stop.getLinkId()) ||
							targetNode.getIngoingLinks().containsKey(stop.getLinkId());
					if (!linkValid) {
						Id<Link> newLinkIdForStops = null;
						if (!targetNode.getOutgoingLinks().isEmpty()) {
							newLinkIdForStops = targetNode.getOutgoingLinks().values().iterator().next().getId();
						} else if (!targetNode.getIngoingLinks().isEmpty()) {
							newLinkIdForStops = targetNode.getIngoingLinks().values().iterator().next().getId();
						}
						if (newLinkIdForStops != null) {
							stop.setLinkId(newLinkIdForStops);
						} else {
							panel.getAppReference().getInfoText().append("\nWarning: Could not find a link for relocated stop " + stop.getId() + " at target node " + targetNode.getId());
						}
					}
					newStopCoords.put(stop.getId(), new MStudioCoord(stop.getCoord().getX(), stop.getCoord().getY()));
					newStopLinks.put(stop.getId(), stop.getLinkId());
				}
			}

			if (undoManager != null) {
				undoManager.recordNetworkMerge(nodeToMerge, linksToRemove, linksCreated, nodeToConnectOriginalCoord, oldStopCoords, oldStopLinks, newStopCoords, newStopLinks);
			}

			panel.getAppReference().getInfoText().append("\nConnected and removed Node " + nodeToMerge.getId() + ". Links rewired to Node " + targetNode.getId());
			// Stop relocation, reference relocation and route adaption run after the network
			// change and pass undoManager, so they join the same compound edit.
			relocateStopsOnDroppedLinks(linkReplacements, stopsToRelocate, undoManager);
			applyReferenceRelocation(relocationPlan, undoManager);
			List<String> brokenRoutes = adaptTransitRoutes(affectedRoutes, intactBeforeMerge, linkReplacements, undoManager);
			panel.onDataChanged();
			selectionModel.clearSelection();
			selectionModel.addNodeToSelection(targetNode);
			if (!brokenRoutes.isEmpty()) {
				// The warning is deferred so it appears after the merge returns and the panel has
				// refreshed.
				SwingUtilities.invokeLater(() -> warnAboutBrokenRoutes(brokenRoutes));
			}
			return true;
		} finally {
			if (undoManager != null) {
				undoManager.endCompoundEdit();
			}
		}
	}

	/**
	 * Recreates a planned link between its new endpoints with the old link's id and attributes
	 * (see {@link #copyLinkAttributes}). Self-loops keep the old link's length, all other links
	 * use the straight-line distance.
	 */
	private Link createMergedLink(Network network, PlannedLink planned) {
		Link oldLink = planned.oldLink();
		Node fromNode = planned.fromNode();
		Node toNode = planned.toNode();
		Link newLink = new Link(Id.createIdForLink(oldLink.getId().toString()), fromNode, toNode);
		copyLinkAttributes(oldLink, newLink);
		// A self-loop's endpoints coincide, so the straight-line distance would be zero; the old
		// length is kept instead.
		if (fromNode.getId().equals(toNode.getId())) {
			newLink.setLengthMeters(oldLink.getLengthMeters());
		} else {
			newLink.setLengthMeters(MStudioNetworkUtils.getEuclideanDistance(fromNode.getCoord(), toNode.getCoord()));
		}
		network.addLink(newLink);
		return newLink;
	}

	/**
	 * Prefers a recreated link with the same endpoints and returns its old id, which
	 * createMergedLink reuses; otherwise any existing link between the endpoints that is not being
	 * removed.
	 */
	private Id<Link> findSurvivingLinkAfterMerge(Node fromNode, Node toNode, List<PlannedLink> plannedLinks, Set<Id<Link>> removedLinkIds) {
		for (PlannedLink planned : plannedLinks) {
			if (planned.fromNode().getId().equals(fromNode.getId()) && planned.toNode().getId().equals(toNode.getId())) {
				return planned.oldLink().getId();
			}
		}

		for (Link link : fromNode.getOutgoingLinks().values()) {
			if (!removedLinkIds.contains(link.getId()) && link.getToNode().getId().equals(toNode.getId())) {
				return link.getId();
			}
		}
		return null;
	}

	private List<PtRoute> findTransitRoutesUsingLinks(Set<Id<Link>> linkIds) {
		List<PtRoute> routes = new ArrayList<>();
		// An empty id set or no loaded schedule yields an empty list, which makes the caller skip
		// the route confirmation.
		if (linkIds.isEmpty() || panel.getTransitManager() == null || !panel.getTransitManager().isTransitScheduleLoaded()) {
			return routes;
		}
		for (PtLine line : panel.getTransitManager().getTransitSchedule().getPtLines().values()) {
			for (PtRoute route : line.getRoutes().values()) {
				if (route.getNetworkRoute() != null && TransitRouteRepair.usesAnyLink(route.getNetworkRoute(), linkIds)) {
					routes.add(route);
				}
			}
		}
		return routes;
	}

	private boolean confirmTransitRouteAdaption(List<PtRoute> affectedRoutes) {
		StringBuilder message = new StringBuilder();
		message.append(affectedRoutes.size())
				.append(" transit route(s) use link(s) that disappear when these nodes are merged:\n");
		// Lists at most five routes; with 8 affected routes, five are named followed by "... and 3
		// more."
		affectedRoutes.stream()
				.limit(5)
				.forEach(route -> message.append("- ").append(describeTransitRoute(route)).append("\n"));
		if (affectedRoutes.size() > 5) {
			message.append("... and ").append(affectedRoutes.size() - 5).append(" more.\n");
		}
		message.append("\nQuavaRio adapts these routes to the remaining links. Routes that cannot be adapted are reported afterwards.\n\nMerge anyway?");

		int answer = JOptionPane.showConfirmDialog(panel, message.toString(),
				"Merge Nodes Used By Transit", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		return answer == JOptionPane.YES_OPTION;
	}

}
