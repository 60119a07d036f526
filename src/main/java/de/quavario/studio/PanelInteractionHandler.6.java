package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.spider.SpiderManager;
import de.quavario.studio.transit.TransitManager;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import org.locationtech.jts.geom.Envelope;

// Handles mouse input for the panel
public class PanelInteractionHandler extends MouseAdapter {

	private final QuavaRioPanel panel; // Store reference to the panel
	private final ViewState viewState;
	private final ElementLocator locator;
	private final CoordinateTransformer transformer;

	// User interaction state
	private List<PtStopFacility> stopsToMoveWithNode = new ArrayList<>();
	private Node nodeToConnect;
	private Node targetNode; // To store the node under the cursor during connection
	private MStudioCoord nodeToConnectOriginalCoord;

	// Debounce Timer for Zoom
	private final Timer zoomDebounceTimer;

	@Override
	public void mouseMoved(MouseEvent e) {
		// The world coordinate is taken again on every move so the status display and measure tool
		// follow the cursor.
		this.panel.setLastMousePosition(e.getPoint());
		// Ensure mouse world coords are always updated
		this.panel.setMouseWorldCoords(viewState.screenToWorld(e.getPoint()));
		updateCursor(e.getPoint());

		if (panel.getCurrentMode() == QuavaRioPanel.Mode.MEASURE) {
			panel.repaint();
		} else if (panel.getCurrentMode() == QuavaRioPanel.Mode.SPIDER_VIEW
				|| panel.getSpiderManager().isDialogVisible()) {
			Link linkUnderMouse = null;
			if (this.panel.getDrawLinks()) {
				linkUnderMouse = locator.findLinkAtScreenPos(e.getPoint(), 8.0);
			}
			// The hovered link is cleared when links are hidden, so no highlight stays on a layer
			// that cannot be seen.
			this.panel.getSpiderManager().setHoveredLink(linkUnderMouse != null ? linkUnderMouse.getId() : null);
		} else {
			this.panel.getSpiderManager().setHoveredLink(null);
		}

		if (panel.getCurrentMode() == QuavaRioPanel.Mode.ISOCHRONE && panel.getIsochroneManager() != null) {
			String hoverInfo = panel.getIsochroneManager().getHoverInfo(e.getPoint());
			// Update tooltip only if it has changed to avoid flickering
			if (hoverInfo != null && !hoverInfo.equals(panel.getToolTipText())) {
				panel.setToolTipText(hoverInfo);
			} else if (hoverInfo == null && panel.getToolTipText() != null) {
				panel.setToolTipText(null);
			}
		} else if (panel.getToolTipText() != null) {
			panel.setToolTipText(null);
		}

		panel.repaint();
	}

	public void abortConnectNetwork() {
		// Only acts while a connect drag is active; otherwise this does nothing. The node and the
		// stops that moved with it go back to the node's original coordinate.
		if (nodeToConnect != null && nodeToConnectOriginalCoord != null) {
			nodeToConnect.setCoord(new MStudioCoord(nodeToConnectOriginalCoord.getX(), nodeToConnectOriginalCoord.getY()));
			for (PtStopFacility stopToMove : stopsToMoveWithNode) {
				stopToMove.setCoord(new MStudioCoord(nodeToConnectOriginalCoord.getX(), nodeToConnectOriginalCoord.getY()));
			}
			nodeToConnect = null;
			targetNode = null;
			nodeToConnectOriginalCoord = null;
			stopsToMoveWithNode.clear();
			// Link, transit line and stop drawings depend on the moved coordinates, so their
			// caches must be rebuilt.
			panel.getPainter().invalidateLinkCache();
			panel.getPainter().invalidateTransitLineCache();
			panel.getPainter().invalidateStopCache();
			panel.repaint();
		}
	}

	/**
	 * Handles selecting a single link and/or stop for the spider view. If 'append'
	 * is false, the current selection is cleared first. Clicking on a selected
	 * element removes it from the selection.
	 *
	 * @param screenClickPoint The point on the screen where the user clicked.
	 * @param append           If true, adds/removes the element from the selection.
	 *                         If false, replaces the selection with the element
	 *                         under the cursor or clears selection if nothing is
	 *                         clicked.
	 */
	private void handleSpiderSingleSelection(Point screenClickPoint, boolean append) {
		// Prevent interaction if the target layers are not visible
		if (!panel.getDrawLinks() && !panel.getDrawStops()) {
			JOptionPane.showMessageDialog(panel,
					"Cannot select element: 'Show Links' and/or 'Show Stops' layer is not active.", "Layer Inactive",
					JOptionPane.WARNING_MESSAGE);
			return;
		}

		SpiderManager sm = panel.getSpiderManager();

		// When replacing the selection, it is cleared before the hit test; clicking an already
		// selected element then adds it again instead of removing it.
		if (!append) {
			sm.getSpiderLinks().clear();
			sm.getSpiderStopIds().clear();
		}

		// Prioritize finding a stop
		PtStopFacility clickedStop = locator.findStopFacilityAtScreenPos(screenClickPoint, 8);
		if (clickedStop != null && this.panel.getDrawStops()) {
			Id<PtStopFacility> stopId = clickedStop.getId();
			if (sm.getSpiderStopIds().contains(stopId)) {
				sm.removeSpiderStop(stopId);
				this.panel.getAppReference().getInfoText().append("\nRemoved stop from Spider View: " + stopId);
			} else {
				sm.addSpiderStop(stopId);
				this.panel.getAppReference().getInfoText().append("\nAdded stop to Spider View: " + stopId);
			}
		} else {
			// If no stop was found, try finding a link
			Link clickedLink = locator.findLinkAtScreenPos(screenClickPoint, 8);
			if (clickedLink != null && this.panel.getDrawLinks()) {
				Id<Link> linkId = clickedLink.getId();
				if (sm.getSpiderLinks().contains(linkId)) {
					sm.removeSpiderLink(linkId);
					this.panel.getAppReference().getInfoText().append("\nRemoved link from Spider View: " + linkId);
				} else {
					sm.addSpiderLink(linkId);
					this.panel.getAppReference().getInfoText().append("\nAdded link to Spider View: " + linkId);
				}
			} else if (!append) {
				// If nothing was clicked and not appending, clear everything
				sm.clear();
			}
		}
	}

	/**
	 * Handles selecting all links and stops intersected by the selection box.
	 *
	 * @param append If true, adds to the existing selection. If false, clears first.
	 */
	private void handleSpiderBoxSelection(boolean append) {
		Rectangle2D.Double sRect = this.panel.getSelectionRectangle();
		// A click with no drag gives a zero-size rectangle, which is handled as a single selection
		// rather than here.
		if (sRect == null || sRect.getWidth() <= 0 || sRect.getHeight() <= 0) {
			return;
		}

		Network currentNetwork = this.panel.getNetwork();
		TransitManager currentTransitManager = this.panel.getTransitManager();

		// The selection rectangle is in screen pixels. We need to convert its bounds to
		// the world coordinate system of the data being drawn (which might be OSM).
		Point2D worldTopLeft = viewState.screenToWorld(new Point2D.Double(sRect.getMinX(), sRect.getMinY()));
		Point2D worldBottomRight = viewState.screenToWorld(new Point2D.Double(sRect.getMaxX(), sRect.getMaxY()));
		Envelope displayEnvelope = new Envelope(worldTopLeft.getX(), worldBottomRight.getX(), worldTopLeft.getY(),
				worldBottomRight.getY());

		// If we are showing the OSM background, our world coordinates are in OSM's
		// system.
		// We must transform them back to MATSim's system to query the spatial indexes,
		// which are in MATSim coordinates.
		Envelope nativeEnvelope;
		if (this.panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
			// Top-left in world terms is (minX, maxY), because screen y grows downward while world
			// y grows upward.
			MStudioCoord nativeTopLeft = transformer
					.transformOsmToMatsim(new MStudioCoord(displayEnvelope.getMinX(), displayEnvelope.getMaxY()));

			MStudioCoord nativeBottomRight = transformer
					.transformOsmToMatsim(new MStudioCoord(displayEnvelope.getMaxX(), displayEnvelope.getMinY()));

			// If the transform failed, we cannot proceed.
			if (nativeTopLeft == null || nativeBottomRight == null) {
				// Without both corners in native coordinates, the index cannot be queried, so the
				// selection stays as it is.
				return;
			}

			// The OSM-to-native transform can flip the y direction, so the native min y comes from
			// the bottom-right corner and the max y from the top-left one.
			nativeEnvelope = new Envelope(nativeTopLeft.getX(), nativeBottomRight.getX(), nativeBottomRight.getY(),
					nativeTopLeft.getY());
		} else {
			nativeEnvelope = displayEnvelope;
		}

		Set<Id<Link>> linksToSelect = new HashSet<>();
		Set<Id<PtStopFacility>> stopsToSelect = new HashSet<>();

		// Maps native coordinates to the current display coordinate system
		// (MATSim or OSM) for the screen position checks.
		Function<MStudioCoord, MStudioCoord> getDisplayCoordFunc = matsimCoord -> locator.getDisplayCoord(matsimCoord);

		// Find all stops within the box using the pre-built stop spatial index for
		// efficiency.
		if (this.panel.getDrawStops() && currentTransitManager != null
				&& currentTransitManager.isTransitScheduleLoaded()) {
			List<Id<PtStopFacility>> candidateIds = this.panel.getStopSpatialIndex().query(nativeEnvelope);

			for (Id<PtStopFacility> stopId : candidateIds) {
				// The index can return ids that are no longer in the schedule; those are skipped.
				PtStopFacility stop = currentTransitManager.getTransitSchedule().getFacilities().get(stopId);
				if (stop == null) {
					continue;
				}

				// Convert the stop's native MATSim coordinate to the appropriate display
				// coordinate system for comparison against the selection box, which is in
				// screen pixels.
				MStudioCoord displayCoord = getDisplayCoordFunc.apply(stop.getCoord());
				Point2D screenPos = viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());
				// The index query only gives candidates; the exact check is done in screen pixels
				// against the drawn position.
				if (sRect.contains(screenPos)) {
					stopsToSelect.add(stopId);
				}
			}
		}

		// Find all links within the box using the pre-built spatial index for
		// efficiency.
		if (this.panel.getDrawLinks() && currentNetwork != null && this.panel.getLinkSpatialIndex() != null) {
			double linkOffset = this.panel.getLinkOffset();
			// The index holds links at their native geometry, but they are drawn shifted by the
			// offset, so the query box is grown by that offset to keep shifted links that lie just
			// outside the unshifted box.
			Envelope linkQueryEnvelope = new Envelope(nativeEnvelope);
			if (Math.abs(linkOffset) > 0) {
				linkQueryEnvelope.expandBy(Math.abs(linkOffset));
			}

			List<Id<Link>> candidateIds = this.panel.getLinkSpatialIndex().query(linkQueryEnvelope);

			for (Id<Link> linkId : candidateIds) {
				Link link = currentNetwork.getLinks().get(linkId);
				if (link == null) {
					continue;
				}

				// Convert the link's native MATSim coordinates to the appropriate display
				// coordinate system for accurate screen position checking.
				MStudioCoord fromDisplay = getDisplayCoordFunc.apply(link.getFromNode().getCoord());
				MStudioCoord toDisplay = getDisplayCoordFunc.apply(link.getToNode().getCoord());

				// Apply visual offset if needed, perpendicular to the link direction,
				// before converting to screen coords.
				if (Math.abs(linkOffset) > 1e-9) {
					double linkDx = toDisplay.getX() - fromDisplay.getX();
					double linkDy = toDisplay.getY() - fromDisplay.getY();
					double linkLen = Math.sqrt(linkDx * linkDx + linkDy * linkDy);
					// A zero-length link has no direction, so it is left unshifted rather than
					// divided by zero.
					if (linkLen > 0) {
						// Unit normal (-dy, dx) scaled by the offset. For a link running along +x
						// with offset 2, px = 0 and py = 2, so the drawn line sits 2 units above
						// the link.
						double px = -linkDy / linkLen * linkOffset;
						double py = linkDx / linkLen * linkOffset;
						fromDisplay = new MStudioCoord(fromDisplay.getX() + px, fromDisplay.getY() + py);
						toDisplay = new MStudioCoord(toDisplay.getX() + px, toDisplay.getY() + py);
					}
				}

				Point2D fromScreen = viewState.worldToScreen(fromDisplay.getX(), fromDisplay.getY());
				Point2D toScreen = viewState.worldToScreen(toDisplay.getX(), toDisplay.getY());
				Line2D.Double screenLine = new Line2D.Double(fromScreen, toScreen);

				// Links are hit-tested as screen segments, so a link crossing the box counts even
				// when neither endpoint lies inside it.
				if (screenLine.intersects(sRect)) {
					linksToSelect.add(linkId);
				}
			}
		}

		// An empty result is only passed on when replacing the selection, so that it clears it; in
		// append mode it would change nothing.
		if (!linksToSelect.isEmpty() || !stopsToSelect.isEmpty() || !append) {
			this.panel.getSpiderManager().addSpiderElements(linksToSelect, stopsToSelect, append);
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		double rotation = e.getPreciseWheelRotation();

		// Calculate a dynamic multiplier based on scroll speed.
		double dynamicMultiplier = 1.0 + Math.abs(rotation) * 5.0;
		// Base step of 3% per notch, scaled up with faster scrolling. One notch (rotation 1) gives
		// multiplier 6, zoomPower 0.18 and factor 1/1.18, about 0.847.
		double zoomPower = (1.03 - 1.0) * dynamicMultiplier;

		double zoomFactor;
		if (rotation > 0) { // Scrolling down
			// Scrolling down uses the reciprocal of the zoom-in factor, so one notch out exactly
			// undoes one notch in.
			zoomFactor = 1 / (1 + zoomPower);
		} else { // Scrolling up
			zoomFactor = 1 + zoomPower;
		}

		// Zooming about the world point under the cursor keeps that point fixed on screen.
		Point2D mouseWorldDisplayPos = viewState.screenToWorld(e.getPoint());
		viewState.zoom(zoomFactor, mouseWorldDisplayPos);
		// World coordinates are read again after the zoom because the same screen pixel now maps
		// to a different world point.
		panel.setMouseWorldCoords(viewState.screenToWorld(e.getPoint()));
		panel.repaint(); // Repaint immediately for responsive feel

		// Restart the one-shot debounce timer that fires once zooming stops
		zoomDebounceTimer.setRepeats(false);
		zoomDebounceTimer.restart();
	}
}
