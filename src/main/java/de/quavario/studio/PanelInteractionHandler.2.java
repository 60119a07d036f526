package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.annotations.AnnotationManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/**
 * Mouse listener for the studio panel.
 */
public class PanelInteractionHandler extends MouseAdapter {

    private static class FilterIcon implements Icon {
		private final Color color;
		private final int size;

		FilterIcon(Color color, int size) {
			this.color = color;
			this.size = size;
		}

		@Override
		public int getIconWidth() {
			return size;
		}

		@Override
		public int getIconHeight() {
			return size;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Draws on a copy of the graphics so the antialiasing hint and color do not leak to
			// the caller; the copy is disposed at the end.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(color);

			int s = size;
			// Padding and neck scale with the icon size but stay at least 1 pixel, so very small
			// icons still draw a visible shape; size 16 gives pad 2 and neck 1.
			int pad = Math.max(1, s / 8);
			int left = x + pad;
			int right = x + s - pad;
			int top = y + pad;
			int midX = x + s / 2;
			int neck = Math.max(1, s / 9);
			int bowlY = y + s / 2;

			// Trichter-Polygon (Top breit, Mitte schmal, Spitze nach unten)
			java.awt.Polygon funnel = new java.awt.Polygon();
			funnel.addPoint(left, top);
			funnel.addPoint(right, top);
			funnel.addPoint(midX + neck, bowlY);
			funnel.addPoint(midX + neck, y + s - pad);
			funnel.addPoint(midX - neck, y + s - pad);
			funnel.addPoint(midX - neck, bowlY);

			g2.fill(funnel);
			g2.dispose();
		}
	}
	
	private final QuavaRioPanel panel;
    private final SelectionModel selectionModel;
    private final ElementLocator locator;

    private Node targetNode;
    private List<PtRoute> activeRouteBatch = new ArrayList<>();

    public Node getTargetNode() { return targetNode; }

	
	@Override
	public void mouseClicked(MouseEvent e) {
		// --- Doppelklick auf Kommentar ---
		if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1
				&& panel.getCurrentMode() == QuavaRioPanel.Mode.SELECT) {
			AnnotationManager.Annotation clickedAnnotation = panel.getAnnotationManager().findAnnotationAt(panel.getMouseWorldCoords(), 8.0,
					panel);
			// Only comments open the inline editor; other annotation types fall through to the
			// later double-click handling.
			if (clickedAnnotation instanceof AnnotationManager.Comment) {
				// Speichere den Zustand, bevor das Editieren beginnt
				if (panel.getAppReference().getUndoRedoManager() != null) {
					panel.getAppReference().getUndoRedoManager()
							.recordStateBeforeEdit(Collections.singletonList(clickedAnnotation));
				}
				panel.startInlineCommentEdit((AnnotationManager.Comment) clickedAnnotation, e.getPoint());
				e.consume();
				return; // Wichtig: Nicht weiter verarbeiten
			}
		}

		// ---	Isochrone Mode: Doppelklick setzt Zentrum ---
		if (panel.getCurrentMode() == QuavaRioPanel.Mode.ISOCHRONE && e.getButton() == MouseEvent.BUTTON1) {

			if (panel.getIsochroneManager() != null) {
				// A double click also delivers a first event with click count 1, so the old result
				// is cleared before the new center is set.
				if (e.getClickCount() == 2) {
					panel.getIsochroneManager().setCenter(e.getPoint());
				} else if (e.getClickCount() == 1) {
					// Einzelklick löscht das alte Ergebnis
					panel.getIsochroneManager().clear();
				}
			}
			// In isochrone mode every left click ends here, so no later branch sees it.
			return;
		}

		// --- Transit Stop Detachment (Double Click on Station) ---
		if (panel.getCurrentMode() == QuavaRioPanel.Mode.EDIT_TRANSIT_ROUTE && e.getClickCount() == 2
				&& e.getButton() == MouseEvent.BUTTON1 && !activeRouteBatch.isEmpty()) {

			// The 16-pixel search radius is twice the 8 used for picking comments.
			PtStopFacility clickedStop = locator.findStopFacilityAtScreenPos(e.getPoint(), 16.0);

			if (clickedStop != null) {
				List<PtRoute> routesContainingStop = new ArrayList<>();
				for (PtRoute route : activeRouteBatch) {
					// Stops are matched by facility id, not by object identity.
					boolean contains = route.getPtRouteStops().stream()
							.anyMatch(s -> s.getPtStopFacility().getId().equals(clickedStop.getId()));
					if (contains) {
						routesContainingStop.add(route);
					}
				}

				// ONLY prevent the edit if one of the selected routes left with less than 2
				// stops
				if (!routesContainingStop.isEmpty()) {

					// A route that holds the stop and has two stops or fewer would drop below two,
					// so the whole batch is refused, not just that route.
					boolean anyRouteTooShort = routesContainingStop.stream()
							.anyMatch(r -> r.getPtRouteStops().size() <= 2);
					if (anyRouteTooShort) {
						JOptionPane.showMessageDialog(panel,
								"Cannot detach this stop. One or more selected transit routes would have fewer than 2 stops.",
								"Action Denied", JOptionPane.WARNING_MESSAGE);
						e.consume();
						return;
					}

					// One prompt for the whole batch
					int confirm = JOptionPane.showConfirmDialog(panel,
							"Do you want to detach transit stop '" + clickedStop.getId() + "' from "
									+ routesContainingStop.size() + " selected Route(s)?\n\n"
									+ "After detaching, the route anchors will be updated. If you remove a start or end stop, the paths will be automatically trimmed.",
							"Detach Transit Stop", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

					if (confirm == JOptionPane.YES_OPTION) {

						if (panel.getAppReference().getUndoRedoManager() != null) {
							// The state of every affected route is saved once, before any route
							// changes, so one undo restores the whole batch.
							panel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(routesContainingStop);
						}

						// Modify all routes in the batch
						for (PtRoute routeToEdit : routesContainingStop) {
							int stopIndex = -1;
							for (int i = 0; i < routeToEdit.getPtRouteStops().size(); i++) {
								if (routeToEdit.getPtRouteStops().get(i).getPtStopFacility().getId()
										.equals(clickedStop.getId())) {
									stopIndex = i;
									break;
								}
							}

							// Runs only for routes that contain the stop, so stopIndex is never -1
							// here; first and last are captured before the removal, which shifts
							// the indices.
							boolean wasFirst = (stopIndex == 0);
							boolean wasLast = (stopIndex == routeToEdit.getPtRouteStops().size() - 1);

							// Remove the stop
							routeToEdit.getPtRouteStops().remove(stopIndex);

							// Update NetworkRoute if endpoints were changed
							if ((wasFirst || wasLast) && routeToEdit.getNetworkRoute() != null) {
								// Flattens start link, middle links and end link into one ordered
								// path; the end link is not repeated when it equals the last
								// middle link, so a route ending on its last middle link gives no
								// duplicate.
								List<Id<Link>> fullLinks = new ArrayList<>();
								if (routeToEdit.getNetworkRoute().getStartLinkId() != null)
									fullLinks.add(routeToEdit.getNetworkRoute().getStartLinkId());
								if (routeToEdit.getNetworkRoute().getLinkIds() != null)
									fullLinks.addAll(routeToEdit.getNetworkRoute().getLinkIds());
								if (routeToEdit.getNetworkRoute().getEndLinkId() != null
										&& (fullLinks.isEmpty() || !fullLinks.get(fullLinks.size() - 1)
												.equals(routeToEdit.getNetworkRoute().getEndLinkId())))
									fullLinks.add(routeToEdit.getNetworkRoute().getEndLinkId());

								if (wasFirst) {
									Id<Link> oldFirstLinkId = clickedStop.getLinkId();
									int oldIdx = fullLinks.indexOf(oldFirstLinkId);
									Id<Link> newStartLinkId = routeToEdit.getPtRouteStops().get(0).getPtStopFacility()
											.getLinkId();

									int linkIdx = -1;
									// Searches forward from where the removed stop's link sits, so
									// a link the path visits twice is matched after the old start;
									// with the old link absent, the search starts at 0.
									for (int k = Math.max(oldIdx, 0); k < fullLinks.size(); k++) {
										if (fullLinks.get(k).equals(newStartLinkId)) {
											linkIdx = k;
											break;
										}
									}
									// Falls back to the first occurrence anywhere when no match
									// follows the old position; if the new first stop's link is
									// not on the path at all, the path stays untrimmed.
									if (linkIdx == -1)
										linkIdx = fullLinks.indexOf(newStartLinkId);

									if (linkIdx != -1) {
										// Keeps the new start link and everything after it, e.g.
										// links [a,b,c,d] with the new first stop on c become
										// [c,d].
										fullLinks = new ArrayList<>(fullLinks.subList(linkIdx, fullLinks.size()));
									}

								} else {
									Id<Link> oldLastLinkId = clickedStop.getLinkId();
									int oldIdx = fullLinks.lastIndexOf(oldLastLinkId);
									Id<Link> newEndLinkId = routeToEdit.getPtRouteStops()
											.get(routeToEdit.getPtRouteStops().size() - 1).getPtStopFacility()
											.getLinkId();

									int linkIdx = -1;
									// Mirror of the start case: searches backward from the last
									// occurrence of the removed stop's link, and from the final
									// element when that link is missing.
									for (int k = Math.min(oldIdx, fullLinks.size() - 1); k >= 0; k--) {
										if (fullLinks.get(k).equals(newEndLinkId)) {
											linkIdx = k;
											break;
										}
									}
									if (linkIdx == -1)
										linkIdx = fullLinks.lastIndexOf(newEndLinkId);

									if (linkIdx != -1) {
										// Keeps everything up to and including the new end link,
										// e.g. [a,b,c,d] with the new last stop on b become [a,b].
										fullLinks = new ArrayList<>(fullLinks.subList(0, linkIdx + 1));
									}
								}

								if (!fullLinks.isEmpty()) {
									Id<Link> startLink = fullLinks.get(0);
									Id<Link> endLink = fullLinks.get(fullLinks.size() - 1);
									List<Id<Link>> intermediate = new ArrayList<>();
									// With one or two links there are no middle links; a single
									// link becomes both start and end.
									if (fullLinks.size() > 2)
										intermediate = new ArrayList<>(fullLinks.subList(1, fullLinks.size() - 1));

									routeToEdit.getNetworkRoute().setStartLink(startLink);
									routeToEdit.getNetworkRoute().setEndLink(endLink);
									routeToEdit.getNetworkRoute().setMiddleLinkIds(intermediate);
								}
							}

							panel.getAppReference().getInfoText().append("\nDetached stop " + clickedStop.getId()
									+ " from route " + routeToEdit.getId() + ". Path updated.");
						}

						// The detached stop is deselected so the selection holds nothing that was
						// just removed from the edited routes.
						if (selectionModel.getSelectedStopFacilities().contains(clickedStop)) {
							selectionModel.toggleSelection(clickedStop);
							selectionModel.notifyListener();
						}
						panel.onDataChanged();
						panel.repaint();
					}
					e.consume();
					return;
				}
			}
		}

		// --- allgemeines Doppelklick Behandeln/EditorZeigen ---
		if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
			// Double clicks outside SELECT mode open no editor.
			if (panel.getCurrentMode() != QuavaRioPanel.Mode.SELECT) {
				return;
			}

			SelectionModel sm = panel.getSelectionModel();

			// Check how many items are selected
			int numSelectedNodes = sm.getSelectedNodes().size();
			int numSelectedLinks = sm.getSelectedLinks().size();
			int numSelectedStops = sm.getSelectedStopFacilities().size();
			int numSelectedTransitRoutes = sm.getSelectedTransitRoutes().size();

			int numSelectedPlanActivities = sm.getSelectedPlanActivities().size();
			int numSelectedPlanLegs = sm.getSelectedPlanLegs().size();
			int numSelectedTransitLines = sm.getSelectedTransitLines().size();
			int numSelectedCounts = sm.getSelectedCounts().size();
			int numSelectedxytpoints = sm.getSelectedXyTimePoints().size();
			int numSelectedPolygons = sm.getSelectedPolygons().size();
			int numSelectedDrtAreas = sm.getSelectedDrtAreas().size();
			int numSelectedDrtStops = sm.getSelectedDrtStops().size();

			// Total count of all selectable items
			int totalEditableItems = numSelectedNodes + numSelectedLinks + numSelectedStops + numSelectedPolygons + numSelectedTransitRoutes +
					numSelectedPlanActivities + numSelectedPlanLegs + numSelectedCounts + numSelectedxytpoints + numSelectedDrtAreas +
					numSelectedDrtStops;

			// Transit lines are left out of the total, so a single line opens the editor only when
			// nothing else is selected.
			boolean isSingleLineEdit = (numSelectedTransitLines == 1) && (totalEditableItems == 0);

			// Open the attribute editor if exactly 1 item OR 1 Transit Line is selected
			if (totalEditableItems == 1 || isSingleLineEdit) {
				panel.getAppReference().openAttributeEditor();
				e.consume();
			}
		}
	}
}
