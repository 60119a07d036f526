package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.routing.DijkstraPathCalculator;
import de.quavario.simInfra.routing.LinkDisutility;
import de.quavario.simInfra.routing.LinkTime;
import de.quavario.simInfra.routing.RoutePath;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.isochrone.IsochroneManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.routing.RoutingManager;
import de.quavario.studio.spider.SpiderManager;
import de.quavario.studio.style.StylerTrain;
import de.quavario.studio.transit.TransitManager;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class QuavaRioPanel extends JPanel{
	private final List<NetworkLayer> networkLayers = new ArrayList<>();
	private final List<TransitManager> transitLayers = new ArrayList<>();
	private TransitManager editTransitLayer;
	private final QuavaRioGuiApp appReference;
	private final List<EventsProcessing> eventsLayers = new ArrayList<>();
	private IsochroneManager isochroneManager;
	private RoutingManager routingManager;
	private final ViewState viewState;
	private final SelectionModel selectionModel;
	private final QuavaRioPainter painter;
	private final ElementLocator elementLocator;
	private final CoordinateTransformer coordinateTransformer;
	private PanelInteractionHandler interactionHandler;
	private double trainWidth = 5.0;
	private boolean drawVehicles = true;
	private boolean drawTrainStates = true;
	private StylerTrain trainStyler;
	private SpiderManager spiderManager;
	private boolean isRouteSnappingInProgress = false;
	private PtRoute activeSnappedRoute = null;
	private List<Id<Link>> temporarySnappedPath = null;
	private List<Layer.LayerKey> layerOrder = Layer.defaultLayerKeyOrder();
	private final List<DrtAreaManager> drtAreaLayers = new ArrayList<>();
	private Mode currentMode = Mode.MOVE_MAP;
	private CountStation countBeingDragged;
	private Link currentSnapLink;
	private Point2D mouseWorldCoords;
	private java.awt.geom.Rectangle2D.Double selectionRectangle;
	private Node fromNodeForLink;
	private List<TransitManager.TransitStopEntry> currentRouteStopEntries = new ArrayList<>();
	private List<Id<Link>> currentRouteLinkIds = new ArrayList<>();
	private Object lastClickedElementForRoute = null;
	private boolean expectingStopForRoute = true;

	/**
	 * Transit layers named by STOPS keys in layerOrder come first, in that key order, and the
	 * contains check keeps each layer from appearing twice. Layers with no matching key keep their
	 * relative order and go after them, so no layer is ever dropped.
	 */
	public void reorderTransitLayersFromLayerOrder() {
		List<TransitManager> reordered = new ArrayList<>();
		for (Layer.LayerKey key : layerOrder) {
			if (key.type() == Layer.LayerType.STOPS && key.subId() != null) {
				for (TransitManager tri : transitLayers) {
					if (tri.getLayerId().equals(key.subId())) {
						if (!reordered.contains(tri)) {
							reordered.add(tri);
						}
					}
				}
			}
		}
		for (TransitManager tri : transitLayers) {
			if (!reordered.contains(tri)) {
				reordered.add(tri);
			}
		}
		transitLayers.clear();
		transitLayers.addAll(reordered);
	}

	public QuavaRioGuiApp getAppReference() {
		return this.appReference;
	}

	public ViewState getViewState() {
		return this.viewState;
	}

	public SelectionModel getSelectionModel() {
		return this.selectionModel;
	}

	public ElementLocator getElementLocator() {
		return this.elementLocator;
	}

	public Mode getCurrentMode() {
		return this.currentMode;
	}

	public Point2D getMouseWorldCoords() {
		return this.mouseWorldCoords;
	}

	/**
	 * With the OSM background drawn and a transform needed, the screen point is in OSM
	 * coordinates. It has to be converted back into network coordinates before use.
	 */
	public MStudioCoord matsimCoordAtScreen(final Point screen) {
		final Point2D display = this.viewState.screenToWorld(screen);
		if (this.getDrawOsmBackground() && this.coordinateTransformer.isTransformNeeded()) {
			return this.coordinateTransformer.transformOsmToMatsim(new MStudioCoord(display.getX(), display.getY()));
		}
		return new MStudioCoord(display.getX(), display.getY());
	}

	public void setMouseWorldCoords(final Point2D coords) {
		this.mouseWorldCoords = coords;
	}

	public java.awt.geom.Rectangle2D.Double getSelectionRectangle() {
		return this.selectionRectangle;
	}

	public void setSelectionRectangle(final java.awt.geom.Rectangle2D.Double rect) {
		this.selectionRectangle = rect;
	}

	public Node getFromNodeForLink() {
		return this.fromNodeForLink;
	}

	public void setFromNodeForLink(final Node node) {
		this.fromNodeForLink = node;
	}

	public List<TransitManager.TransitStopEntry> getCurrentRouteStopEntries() {
		return this.currentRouteStopEntries;
	}

	public List<Id<Link>> getCurrentRouteLinkIds() {
		return this.currentRouteLinkIds;
	}

	public Object getLastClickedElementForRoute() {
		return this.lastClickedElementForRoute;
	}

	public void setLastClickedElementForRoute(final Object element) {
		this.lastClickedElementForRoute = element;
	}

	public boolean isExpectingStopForRoute() {
		return this.expectingStopForRoute;
	}

	public void setExpectingStopForRoute(final boolean expecting) {
		this.expectingStopForRoute = expecting;
	}

	public StylerTrain getTrainStyler() {
		return this.trainStyler;
	}

	/**
	 * Only rows that are off get turned on. Caches and layer controls are refreshed only when
	 * something actually changed, and with no edit layer the call does nothing.
	 */
	public void showEditNetworkRows(final boolean nodes, final boolean links) {
		final NetworkLayer editLayer = getEditNetworkLayer();
		if (editLayer == null) return;
		boolean changed = false;
		if (nodes && !editLayer.getDrawNodes()) {
			editLayer.setDrawNodes(true);
			changed = true;
		}
		if (links && !editLayer.getDrawLinks()) {
			editLayer.setDrawLinks(true);
			changed = true;
		}
		if (!changed) return;
		if (painter != null) {
			painter.invalidateNodeCache();
			painter.invalidateLinkCache();
		}
		if (appReference != null) appReference.rebuildLayerControls();
		repaint();
	}

	public void setDrawNodes(final boolean drawNodes) {
		for (final NetworkLayer nl : networkLayers)
			nl.setDrawNodes(drawNodes);
		// Hidden nodes cannot stay selected, so hiding them also drops them from the selection.
		if (!drawNodes && selectionModel != null) {
			selectionModel.clearNodeSelection();
		}
		if (painter != null) painter.invalidateNodeCache();
		repaint();
	}

	public void setDrawLinks(final boolean drawLinks) {
		for (final NetworkLayer nl : networkLayers)
			nl.setDrawLinks(drawLinks);
		if (!drawLinks && selectionModel != null) {
			selectionModel.clearLinkSelection();
		}
		if (painter != null) painter.invalidateLinkCache();
		repaint();
	}

	public void setDrawStops(final boolean drawStops) {
		for (final TransitManager tri : transitLayers)
			tri.setDrawStops(drawStops);
		if (!drawStops && selectionModel != null) {
			selectionModel.clearStopFacilitySelection();
		}
		repaint();
	}

	public void setDrawTransitLines(final boolean drawTransitLines) {
		for (final TransitManager tri : transitLayers)
			tri.setDrawTransitLines(drawTransitLines);
		repaint();
	}

	public void setDrawVehicles(final boolean drawVehicles) {
		this.drawVehicles = drawVehicles;
		for (final EventsProcessing processor : eventsLayers) {
			processor.setDrawVehicles(drawVehicles);
		}
		repaint();
	}

	public boolean getDrawTrainStates() {
		return this.drawTrainStates;
	}

	public void setDrawTrainStates(final boolean draw) {
		this.drawTrainStates = draw;
		repaint();
	}

	public double getTrainWidth() {
		return this.trainWidth;
	}

	public void setTrainWidth(final double width) {
		// The width is clamped to at least 0.1, for example 0 or -3 become 0.1.
		this.trainWidth = Math.max(0.1, width);
		repaint();
	}

	public void setMode(final Mode mode) {
		// The measurement dialog closes before the same-mode early return. Re-selecting MEASURE
		// therefore leaves it open, and every other mode closes it.
		if (this.currentMode == Mode.MEASURE && mode != Mode.MEASURE) {
			closeMeasurementDialog();
		}
		final Mode oldMode = this.currentMode;
		if (oldMode == mode) return;
		this.currentMode = mode;
		warnIfTransitRouteModeCannotDraw();
		if (mode == Mode.MEASURE) initMeasurementMode();
		if (mode == Mode.ISOCHRONE) isochroneManager.initMode();
		if (mode == Mode.ROUTING) routingManager.showDialog();
		if (mode == Mode.SPIDER_VIEW) spiderManager.initMode();
		if (oldMode == Mode.SPIDER_VIEW && mode != Mode.SPIDER_VIEW) spiderManager.closeDialog();
		if (mode != Mode.MOVE_COUNT) {
			this.countBeingDragged = null;
			this.currentSnapLink = null;
		}
		if (mode == Mode.ADD_NODE) showEditNetworkRows(true, false);
		if (mode == Mode.ADD_TRANSIT_STOP && !getDrawStops()) setDrawStops(true);
		if (mode == Mode.ADD_MULTIPLE_NODES_AND_LINKS) showEditNetworkRows(false, true);
		if (mode == Mode.ADD_NEW_TRANSIT_LINE) {
			showEditNetworkRows(true, true);
			if (!getDrawStops()) setDrawStops(true);
		}
		if (mode == Mode.ADD_SWITCH || mode == Mode.ADD_CROSSING || mode == Mode.ADD_UNDERPASS || mode == Mode.ADD_STATION
				|| mode == Mode.ADD_BIKE_HIGHWAY || mode == Mode.ADD_BIKE_BRIDGE || mode == Mode.ADD_BIKE_TUNNEL || mode == Mode.ADD_SIGNAL_BLOCK) {
			showEditNetworkRows(true, true);
		}
		if (mode == Mode.ADD_LINK) showEditNetworkRows(true, true);
		if (mode == Mode.SPLIT_LINK) {
			showEditNetworkRows(true, true);
		} else clearSplitLinkPreview();
		if (mode == Mode.ADD_PLAN && (!getDrawPlanActivities() || !getDrawPlanLegs())) {
			if (!getDrawPlanActivities()) setDrawPlanActivities(true);
		}
		if (mode == Mode.ADD_SNAPPED_TRANSIT_ROUTE && !getDrawStops()) {
			setDrawStops(true);
		}
		if (mode != Mode.ADD_MULTIPLE_NODES_AND_LINKS) {
			resetMultipleNodeLinkDrawingState();
		}
		if (mode != Mode.ADD_PLAN) {
			resetPlanBuildingState();
		}
		if (mode != Mode.POLYGON_SELECT) clearPolygonSelectVertices();
		if (mode != Mode.ADD_DRT_AREA) {
			for (final DrtAreaManager drtAreaManger : drtAreaLayers) {
				drtAreaManger.cancelCurrentPolygon();
			}
		}
		if (mode == Mode.ADD_FACILITY && !getDrawFacilities()) setDrawFacilities(true);
		// A snapped route being built survives only the pure navigation modes and its own mode.
		// Any other mode discards both the partial route and the provisional active route.
		if (mode != Mode.MOVE_MAP && mode != Mode.ZOOM_IN && mode != Mode.ZOOM_OUT && mode != Mode.ADD_SNAPPED_TRANSIT_ROUTE) {
			resetSnappedRouteBuildingState();
			resetActiveSnappedRoute();
		}
		if (mode == Mode.ADD_TRANSIT_ROUTE) {
			// The route draft starts by expecting a stop only when it is empty. A draft left
			// partly built keeps its current expectation.
			if (this.currentRouteStopEntries.isEmpty() && this.currentRouteLinkIds.isEmpty()) {
				this.expectingStopForRoute = true;
			}
		}
		// The selection is kept only in modes that act on or merely view it. Every editing mode
		// starts with nothing selected.
		if (mode != Mode.SELECT && mode != Mode.POLYGON_SELECT && mode != Mode.MOVE_MAP && mode != Mode.ZOOM_IN
				&& mode != Mode.ZOOM_OUT && mode != Mode.MOVE_SELECTION && mode != Mode.ROTATE_SELECTED && mode != Mode.MOVE_FACILITY) {
			if (selectionModel.hasSelection()) selectionModel.clearSelection();
		}
		this.selectionRectangle = null;
		this.interactionHandler.resetInteractionState();
		if (mode != Mode.ADD_LINK && this.fromNodeForLink != null) {
			this.fromNodeForLink = null;
		}
		this.appReference.rebuildLayerControls();
		this.appReference.setControlsEnabled(isNetworkLoaded());
		// getMousePosition returns null when the pointer is outside the panel. The panel centre
		// then stands in for the cursor update, and the world mouse coordinate keeps its previous
		// value.
		final Point currentMousePos = getMousePosition();
		if (isShowing() && currentMousePos != null) {
			this.mouseWorldCoords = viewState.screenToWorld(currentMousePos);
			interactionHandler.updateCursor(currentMousePos);
		} else if (isShowing()) {
			interactionHandler.updateCursor(new Point(getWidth() / 2, getHeight() / 2));
		} else {
			setCursor(Cursor.getDefaultCursor());
		}
		// This is always true here, since equal modes returned early above.
		if (oldMode != mode) {
			selectionModel.notifyListener();
		}
		repaint();
	}

	public void resetActiveSnappedRoute() {
		this.activeSnappedRoute = null;
		this.isRouteSnappingInProgress = false;
		this.temporarySnappedPath = null;
		repaint();
	}

	/**
	 * On every exit path the snapped-route building state is reset, whether the call succeeds or
	 * fails, so a later click starts a fresh pair of stops.
	 */
	public void createAndFinalizeSnappedRoute(final PtStopFacility startStop, final PtStopFacility endStop) {
		if (startStop.equals(endStop)) {
			JOptionPane.showMessageDialog(this, "Start and end stops cannot be the same.", "Route Creation Error",
					JOptionPane.ERROR_MESSAGE);
			resetSnappedRouteBuildingState();
			return;
		}
		Network routeNetwork = editNetworkForTransit();
		if (routeNetwork == null) {
			resetSnappedRouteBuildingState();
			return;
		}
		final Link startLink = routeNetwork.getLinks().get(startStop.getLinkId());
		final Link endLink = routeNetwork.getLinks().get(endStop.getLinkId());
		if (startLink == null || endLink == null) {
			JOptionPane.showMessageDialog(this, "Could not find the network link for the start or end stop.",
					"Route Creation Error", JOptionPane.ERROR_MESSAGE);
			resetSnappedRouteBuildingState();
			return;
		}
		final LinkTime travelTime = new LinkTime();
		final LinkDisutility travelDisutility = new LinkDisutility();
		final DijkstraPathCalculator router = new DijkstraPathCalculator(travelDisutility, travelTime);
		Node fromNode = startLink.getToNode();
		Node toNode = endLink.getFromNode();
		// Routing runs from the start link's to-node to the end link's from-node, so neither stop
		// link appears in path.links(). Both stop links are added explicitly around the routed
		// part.
		final RoutePath path = router.calcLeastCostPath(fromNode, toNode, 0.0, null, null);
		if (path == null) {
			JOptionPane.showMessageDialog(this, "No path could be found between the selected stops.", "Routing Error",
					JOptionPane.ERROR_MESSAGE);
			resetSnappedRouteBuildingState();
			return;
		}
		final TransitManager.NewRouteInfo newRouteInfo = editTransitLayer.promptForNewRouteInfo(this);
		if (newRouteInfo == null) {
			resetSnappedRouteBuildingState();
			return;
		}

		// Each node passed may carry a "stop_loop_" link, which is inserted into the path right after it
		final java.util.List<Id<Link>> fullLinkPath = new ArrayList<>();
		Node currentNode;
		Id<Link> loopLinkId;

		currentNode = startLink.getFromNode();
		loopLinkId = Id.createIdForLink("stop_loop_" + currentNode.getId().toString());
		if (routeNetwork.getLinks().containsKey(loopLinkId)) {
			fullLinkPath.add(loopLinkId);
		}
		fullLinkPath.add(startLink.getId());

		currentNode = startLink.getToNode();
		loopLinkId = Id.createIdForLink("stop_loop_" + currentNode.getId().toString());
		if (routeNetwork.getLinks().containsKey(loopLinkId)) {
			fullLinkPath.add(loopLinkId);
		}

		// When the start link's to-node already equals the end link's from-node, the path may
		// carry no links. In that case currentNode stays at the start link's to-node.
		if (path.links() != null) {
			for (final Link intermediateLink : path.links()) {
				fullLinkPath.add(intermediateLink.getId());
				currentNode = intermediateLink.getToNode();
				loopLinkId = Id.createIdForLink("stop_loop_" + currentNode.getId().toString());
				if (routeNetwork.getLinks().containsKey(loopLinkId)) {
					fullLinkPath.add(loopLinkId);
				}
			}
		}

		// Both routing paths end at or after the to-node of the last intermediate link, so after a
		// complete route this node equals endLink's from-node. A mismatch is only logged, and the
		// route is still built from whatever links were gathered.
		if (!currentNode.equals((endLink.getFromNode()))) {
			System.err.println("Warning: Path discontinuity detected when creating route.");
		}

		// The end link is appended unless it is already last, which guards against adding it
		// twice. Its own trailing loop link is added only in that case.
		if (fullLinkPath.isEmpty() || !fullLinkPath.get(fullLinkPath.size() - 1).equals(endLink.getId())) {
			fullLinkPath.add(endLink.getId());
			currentNode = endLink.getToNode();
			loopLinkId = Id.createIdForLink("stop_loop_" + currentNode.getId().toString());
			if (routeNetwork.getLinks().containsKey(loopLinkId)) {
				fullLinkPath.add(loopLinkId);
			}
		}

		this.activeSnappedRoute = editTransitLayer.createProvisionalTransitRoute(newRouteInfo.lineId(),
				newRouteInfo.routeId(), newRouteInfo.transportMode(), fullLinkPath);

		// A null provisional route is reported as fewer than two stops along the path. The message
		// relies on that being the reason createProvisionalTransitRoute returns null.
		if (this.activeSnappedRoute != null) {
			this.isRouteSnappingInProgress = true;
			onDataChanged();
			selectionModel.clearAndSelect(this.activeSnappedRoute);
			appReference.setControlsEnabled(isNetworkLoaded());
			appReference.getInfoText().append("\nInitial route created for line '" + newRouteInfo.lineId() + "'. It has "
					+ this.activeSnappedRoute.getPtRouteStops().size() + " stops.");
		} else {
			JOptionPane.showMessageDialog(this, "Failed to create initial route. The path must contain at least two stops.",
					"Error", JOptionPane.ERROR_MESSAGE);
		}
		// This runs on success too. Only the building state is cleared, and the active snapped
		// route stays selected.
		resetSnappedRouteBuildingState();
		this.appReference.getNetworkPanel().setDrawTransitLines(true);
		this.appReference.rebuildLayerControls();
	}

	/**
	 * This replaces the JVM-wide default handler, so it affects uncaught exceptions on every
	 * thread, not just this panel's.
	 */
	private void installGlobalExceptionHandler() {
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
			// Exceptions raised anywhere in the 3D viewer package (or its causes) get a dialog instead of just a log
			boolean is3DViewerException = false;
			Throwable cause = throwable;
			// The walk goes through the whole cause chain, so a viewer failure wrapped in another
			// exception is still recognised.
			while (cause != null) {
				for (final StackTraceElement element : cause.getStackTrace()) {
					if (element.getClassName().startsWith("de.quavario.studio.visualize3d.")) {
						is3DViewerException = true;
						break;
					}
				}
				if (is3DViewerException) break;
				cause = cause.getCause();
			}
			if (is3DViewerException) {
				// The handler may run on any thread, so the dialog is built on the event dispatch
				// thread.
				SwingUtilities.invokeLater(() -> {
					System.err.println("An uncaught exception from the 3D viewer was captured:");
					throwable.printStackTrace();
					String extraGuidance = "";
					// Only the throwable and its direct cause are checked for OutOfMemoryError,
					// not deeper causes.
					if (throwable instanceof OutOfMemoryError || (throwable.getCause() != null && throwable.getCause() instanceof OutOfMemoryError)) {
						extraGuidance = "This error is typically caused by loading a very large or complex area.\n"
								+ "Please try selecting a smaller area.\n\n";
					}
					final StringWriter sw = new StringWriter();
					final PrintWriter pw = new PrintWriter(sw);
					throwable.printStackTrace(pw);
					final String stackTrace = sw.toString();
					final JTextArea textArea = new JTextArea(
							"An unexpected error occurred in the 3D Viewer.\n"
									+ "The main application can continue, but it is recommended to close the 3D Viewer window.\n\n"
									+ extraGuidance
									+ "Error details:\n" + stackTrace);
					textArea.setEditable(false);
					// Setting the caret to 0 makes the dialog open at the top of the text, not
					// scrolled to the end of the stack trace.
					textArea.setCaretPosition(0);
					final JScrollPane scrollPane = new JScrollPane(textArea);
					scrollPane.setPreferredSize(new Dimension(600, 350));
					JOptionPane.showMessageDialog(this, scrollPane, "3D Viewer Error", JOptionPane.ERROR_MESSAGE);
				});
			} else {
				System.err.println("An uncaught application exception occurred in thread: " + thread.getName());
				throwable.printStackTrace();
			}
		});
	}

	/**
	 * Returns the link ids between startLink and endLink that are forced through viaLink: part1,
	 * then viaLink, then part2. The start and end links themselves are not included. Returns null
	 * when any argument is null, when either leg has no path, or when a leg would reverse directly
	 * over the via link.
	 */
	public java.util.List<Id<Link>> calculateConstrainedShortestPath(final Link startLink, final Link endLink, final Link viaLink) {
		if (startLink == null || endLink == null || viaLink == null) return null;
		Node routeStartNode = startLink.getToNode();
		Node routeEndNode = endLink.getFromNode();
		final LinkTime travelTime = new LinkTime();
		final LinkDisutility travelDisutility = new LinkDisutility();
		final DijkstraPathCalculator router = new DijkstraPathCalculator(travelDisutility, travelTime);
		RoutePath part1 = router.calcLeastCostPath(routeStartNode, viaLink.getFromNode(), 0.0, null, null);
		if (part1 == null) return null;
		// Reject paths that would immediately reverse over the via link
		if (part1.links() != null && !part1.links().isEmpty()) {
			Link lastLinkOfPart1 = part1.links().get(part1.links().size() - 1);
			if (lastLinkOfPart1.getFromNode().getId().equals(viaLink.getToNode().getId())) {
				return null;
			}
		}
		RoutePath part2 = router.calcLeastCostPath(viaLink.getToNode(), routeEndNode, 0.0, null, null);
		if (part2 == null) return null;
		// This is the same check mirrored for part2: its first link may not lead straight back to
		// the via link's from-node.
		if (part2.links() != null && !part2.links().isEmpty()) {
			Link firstLinkOfPart2 = part2.links().get(0);
			if (firstLinkOfPart2.getToNode().getId().equals(viaLink.getFromNode().getId())) {
				return null;
			}
		}
		final java.util.List<Id<Link>> newIntermediatePath = new ArrayList<>();
		if (part1.links() != null) {
			for (final Link link : part1.links()) {
				newIntermediatePath.add(link.getId());
			}
		}
		newIntermediatePath.add(viaLink.getId());
		if (part2.links() != null) {
			for (final Link link : part2.links()) {
				newIntermediatePath.add(link.getId());
			}
		}
		return newIntermediatePath;
	}

	public PanelInteractionHandler getInteractionHandler() {
		return this.interactionHandler;
	}
}
