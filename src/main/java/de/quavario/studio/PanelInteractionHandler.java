package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.network.LinkSplitter;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerActivityPlan;
import de.quavario.studio.style.StylerLegPlan;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.swing.Icon;
import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.Timer;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.Collections;
import de.quavario.simInfra.countstations.CountMeasurement;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.studio.counts.DialogCountAttributes;
import java.awt.Dimension;
import java.util.Collection;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import de.quavario.simInfra.countstations.Counts;
import java.awt.geom.Rectangle2D;
import org.locationtech.jts.geom.Envelope;
import java.awt.Cursor;
import de.quavario.studio.spider.SpiderManager;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Line2D;
import java.util.function.Function;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.xyt.XyTimePoint;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import de.quavario.analysis.ActivityAnalysisHandler;
import de.quavario.analysis.PersonMovementHandler;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.studio.diffMapNetwork.NetworkComparisonManager;
import de.quavario.studio.railsim.TrainStatesProcessing;
import java.awt.geom.QuadCurve2D;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.LineString;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.MStudioRouteUtils;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.studio.network.TransitRouteRepair;
import java.util.LinkedHashMap;

public class PanelInteractionHandler extends MouseAdapter {

    // --- References to other manager/view objects ---
    private final QuavaRioPanel panel;

	private final ViewState viewState;
	private final SelectionModel selectionModel;
	private final ElementLocator locator;
	private final CoordinateTransformer transformer;

    // =================================================================================
    // == Interaction Handler State Fields
    // =================================================================================
    private Point lastMousePosition;

    private Point dragStartPoint; // Press point of the current drag

    // State for dragging a node in the MOVE_NODE mode
    private Node nodeBeingDragged;
    // State for dragging a plan activity
    private PlanElementId draggedPlanActivityId = null;
	private Point2D nodeDragStartDisplayCoord;

	// User interaction state
	private List<PtStopFacility> stopsToMoveWithNode = new ArrayList<>();

    // State for dragging a node in the CONNECT_NETWORK mode
    private Node nodeToConnect;
	private Node targetNode; // To store the node under the cursor during connection
	private MStudioCoord nodeToConnectOriginalCoord; // For undo functionality

    // State for dragging a selection in MOVE_SELECTION/ROTATE_SELECTED modes
    private Point2D rotationPivotPoint;
	private double initialRotationAngle;
    // Node coordinates at the start of a rotation, and stops that follow the selected nodes
    private Map<Id<Node>, MStudioCoord> selectionRotationStartCoords;
	private Map<Id<PtStopFacility>, Id<Node>> stopsToMoveWithSelection;
	private TransitManager transitManager;
	private boolean isDraggingSelection = false;

	// Drag-path editing states
	private boolean isDraggingRoute = false;
    private Boolean isDraggingRouteStart = null;// true=start, false=end, null=middle
	private boolean isRightClickInteraction = false;
	private List<PtRoute> activeRouteBatch = new ArrayList<>();

    /**
     * Per-route state for a transit route drag. anchorStart and anchorEnd bound the part that is
     * rerouted, prefix and suffix hold the link ids kept unchanged outside it, and isDraggingStart
     * is true for the start, false for the end, and null for a via point in between.
     */
    static class RouteEditContext {
	    List<Id<Link>> prefix;
	    List<Id<Link>> suffix;
	    Link anchorStart;
	    Link anchorEnd;
	    Boolean isDraggingStart;
    }
	public List<PtRoute> getActiveRouteBatch() {
	    return activeRouteBatch;
	}

    // Verwaltet die Kontexte für alle Routen im aktuellen Drag-Vorgang
    private Map<PtRoute, RouteEditContext> routeEditContexts = new HashMap<>();
    // Speichert die resultierenden "vollen" Pfade (Anfang->Mitte->Ende)
    private Map<PtRoute, List<Id<Link>>> activeDraggedPaths = new HashMap<>();
	public Map<PtRoute, List<Id<Link>>> getActiveDraggedPaths() {
	    return activeDraggedPaths;
	}
    // Speichert die "mittleren" Pfade
    private Map<PtRoute, List<Id<Link>>> activeDraggedIntermediatePaths = new HashMap<>();

	// Debounce Timer for Zoom
	private final Timer zoomDebounceTimer;
    private Map<Id<Node>, MStudioCoord> selectionDragStartCoords; // For undo when moving selection
	/**
	 * Mouse movement below this many pixels counts as a click, not a drag.
	 */
	private static final int CLICK_DRAG_THRESHOLD = 5;          
	/**
	 * Pick radius in screen pixels for selecting a single element.
	 */
	private static final double SINGLE_SELECTION_TOLERANCE_PX = 8.0;
	private static final double POLYGON_SNAP_TOLERANCE_PX = 10.0;
	private static final double ZOOM_BOX_MIN_SIZE_PX = 10.0;
	/**
	 * Per-step zoom factors; values above 1 zoom in, and the base speed is raised by the
	 * acceleration as wheel steps come in quickly.
	 */
	private static final double CLICK_ZOOM_FACTOR = 1.05;
	private static final double BASE_ZOOM_SPEED = 1.03;
	private static final double ZOOM_ACCELERATION = 5.0;
	private Facility facilityBeingDragged;
	private Point2D facilityDragStartDisplayCoord;
	public Node getNodeBeingDragged() {
		return nodeBeingDragged;
	}
	public Node getNodeToConnect() {
		return nodeToConnect;
	}
	// A helper method to find the opposite link
	private Link getOppositeLink(Link link, Network network) {
	    if (link == null) return null;
	    for (Link out : link.getToNode().getOutgoingLinks().values()) {
	        // Ids are compared as strings, so a link that runs back to this link's from-node
	        // matches even when the two Id objects are different instances. The first such
	        // outgoing link found is returned; null means no opposite link exists.
	        if (out.getToNode().getId().toString().equals(link.getFromNode().getId().toString())) {
	            return out;
	        }
	    }
	    return null;
	}
	private MStudioCoord toMatsimCoord(Point screenPoint) {
		Point2D worldPoint = viewState.screenToWorld(screenPoint);
		// Screen positions are in OSM display space while the background is drawn with a
		// transform, so they are mapped back to network coordinates; otherwise the world point is
		// used as is.
		if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
			return transformer.transformOsmToMatsim(new MStudioCoord(worldPoint.getX(), worldPoint.getY()));
		}
		return new MStudioCoord(worldPoint.getX(), worldPoint.getY());
	}
	private void handleSplitLinkClick(MouseEvent e) {
		Network network = panel.getNetwork();
		// Returns silently when there is no network or no links, because there is nothing to click
		// on.
		if (network == null || network.getLinks().isEmpty()) return;

		// 1. Validate Layer Visibility
		if (!panel.getDrawLinks()) {
			JOptionPane.showMessageDialog(panel,
					"Cannot split link: 'Show Links' layer is inactive.",
					"Layer Inactive", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// 2. Find Link at cursor
		Link clickedLink = locator.findLinkAtScreenPos(e.getPoint(), SINGLE_SELECTION_TOLERANCE_PX);
		if (clickedLink == null) {
			JOptionPane.showMessageDialog(panel,
					"Please click on a link to split it.",
					"No Link Found", JOptionPane.WARNING_MESSAGE);
			return;
		}

		MStudioCoord splitCoord = toMatsimCoord(e.getPoint());
		// A null coordinate is treated as a failed transformation, and the split is aborted before
		// the network is touched.
		if (splitCoord == null) {
			JOptionPane.showMessageDialog(panel,
					"Coordinate transformation failed. Cannot split link.",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// 3. Perform the split
		LinkSplitter.SplitResult result = LinkSplitter.splitLink(panel, clickedLink, splitCoord);

		// 4. Handle result
		if (result == null) {
			JOptionPane.showMessageDialog(panel,
					"This link cannot be split.",
					"Split Link", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// 5. Clean up and update
		panel.clearSplitLinkPreview();
		
		selectionModel.clearSelection();
		// Only the links created by the split end up selected, so the result is highlighted. The
		// listener is notified once after all toggles.
		for (Link created : result.createdLinks) {
			selectionModel.toggleSelection(created);
		}
		selectionModel.notifyListener();

		// Controls are rebuilt and re-enabled because the split changes the network contents.
		panel.onDataChanged();
		panel.getAppReference().rebuildLayerControls();
		panel.getAppReference().setControlsEnabled(panel.isNetworkLoaded());
		panel.repaint();
	}
	/**
	 * Counts links whose node pair (in either direction) was already traversed earlier
	 * in the path, after collapsing consecutive duplicate links. Self-loops are ignored.
	 */
	private int countDirectionalRepeats(List<Id<Link>> path, Network network) {
		if (path == null || path.isEmpty()) return 0;
		// Consecutive identical ids are collapsed first so a link listed twice in a row does not
		// count as a repeat. For example, A->B, A->B, B->A gives one repeat, from B->A.
		List<Id<Link>> cleaned = new ArrayList<>();
		cleaned.add(path.get(0));
		for (int i = 1; i < path.size(); i++) {
			if (!path.get(i).equals(path.get(i - 1))) cleaned.add(path.get(i));
		}
		int repeats = 0;
		Set<String> seenSegments = new HashSet<>();
		for (Id<Link> linkId : cleaned) {
			Link link = network.getLinks().get(linkId);
			if (link == null) continue;
			String from = link.getFromNode().getId().toString();
			String to = link.getToNode().getId().toString();
			if (from.equals(to)) continue;
			// The key orders the two node ids so both directions share one key. From "n2" and "n1"
			// the key is "n1<->n2".
			String key = from.compareTo(to) < 0 ? from + "<->" + to : to + "<->" + from;
			if (!seenSegments.add(key)) repeats++;
		}
		return repeats;
	}
    // Activities located at the facility being dragged
    private List<PlanActivity> activitiesAffectedByMove = new ArrayList<>();

    // --- State for Annotation Interaction ---
    private AnnotationManager.Annotation annotationBeingDragged;
    private Point2D annotationDragOffset; // Offset from mouse click to item's start point

    // --- Drag state for ADJUST_DRT_AREA mode ---
    private DrtAreaManager.Vertex vertexBeingDragged;
	private Point2D vertexDragStartDisplayCoord;

    // For Polygon Adjustment
    private PolygonLayerManager.VertexRef polygonVertexBeingDragged;
	private Point2D polygonVertexDragStartDisplayCoord;
	private final JPopupMenu contextMenu;
	private final JMenuItem editItem;
	private final JMenuItem tableViewItem; 
	private final JMenuItem deleteItem;
	private final JMenuItem cutItem;
	private final JMenuItem editCommentItem;
	private final JMenuItem changeColorItem;
	// --- Isolation ("Show only this person") filter ---
	private enum IsoScope { NONE, PLAN, VEHICLE, PERSON_EVENTS }
	private IsoScope isoScope = IsoScope.NONE;
	private final JMenuItem isolateItem;
	public PanelInteractionHandler(QuavaRioPanel panel) {

		this.panel = panel;
		this.viewState = panel.getViewState();
		this.selectionModel = panel.getSelectionModel();
		this.locator = panel.getElementLocator();
		this.transformer = panel.getCoordinateTransformer();
		this.transitManager = panel.getTransitManager();

		// Waits 200 ms after the last zoom step before rebuilding the painter caches, so a burst
		// of wheel events causes one rebuild instead of one per step.
		this.zoomDebounceTimer = new Timer(200, e -> {
			if (this.panel.getPainter() != null) {
				this.panel.getPainter().invalidateLinkCache();
				this.panel.getPainter().invalidateTransitLineCache();
				this.panel.getPainter().invalidatePlanLegCache();
				this.panel.getPainter().invalidatePlanActivityCache();
				this.panel.getPainter().invalidatePolygonCache();
				this.panel.getPainter().invalidateFacilityCache(); 
				this.panel.getPainter().invalidateTripLayersCache();
				this.panel.getPainter().invalidateLegLayersCache();
				this.panel.getPainter().invalidateStopCache();
				this.panel.repaint();
			}
		});
		contextMenu = new JPopupMenu();
		editItem = new JMenuItem("Edit Attributes...");
		editItem.addActionListener(e -> panel.getAppReference().openAttributeEditor());
		tableViewItem = new JMenuItem("Show in Table View");
		tableViewItem.addActionListener(e -> panel.getAppReference().showSelectionInTableView());
		deleteItem = new JMenuItem("Delete");
		deleteItem.addActionListener(e -> panel.getAppReference().deleteSelectedElements());
		cutItem = new JMenuItem("Cut Selection");
		cutItem.addActionListener(e -> panel.getAppReference().cutSelectedElements());
		editCommentItem = new JMenuItem("Edit Comment Text...");
		editCommentItem.addActionListener(e -> editSelectedCommentText());
		changeColorItem = new JMenuItem("Change Comment Color...");
		changeColorItem.addActionListener(e -> changeSelectedCommentColor());
		isolateItem = new JMenuItem();
		isolateItem.addActionListener(e -> {
			// The same menu item sets or clears the filter; isoScope was set when the menu was
			// last shown, so this action depends on showContextMenu having run first.
			switch (isoScope) {
				case PLAN:
					if (isIsolationActive()) { applyIsolation(null); }
					else { isolateSelectedPlanPerson(); }
					break;
				case VEHICLE:
					isolateOrClearVehicle();
					break;
				case PERSON_EVENTS:
					isolateOrClearPersonFromEvents();
					break;
				default:
					break;
			}
		});
		contextMenu.add(editItem);
		contextMenu.add(tableViewItem);
		contextMenu.add(isolateItem);
		contextMenu.add(new JSeparator());
		contextMenu.add(editCommentItem);
		contextMenu.add(changeColorItem);
		contextMenu.add(new JSeparator());
		contextMenu.add(cutItem);
		contextMenu.add(deleteItem);
	}
	private void editSelectedCommentText() {
		// Only the first selected comment is edited inline, at its position on screen.
		AnnotationManager.Comment commentToEdit = selectionModel.getSelectedAnnotations().stream()
				.filter(AnnotationManager.Comment.class::isInstance)
				.map(AnnotationManager.Comment.class::cast)
				.findFirst()
				.orElse(null);
		if (commentToEdit == null) {
			return;
		}
		MStudioCoord displayCoord = panel.getDisplayCoord(commentToEdit.position);
		Point2D screenPos = panel.getViewState().worldToScreen(displayCoord);
		panel.startInlineCommentEdit(commentToEdit, new Point((int)screenPos.getX(), (int)screenPos.getY()));
	}	
	private void changeSelectedCommentColor() {
		AnnotationManager.Comment firstComment = selectionModel.getSelectedAnnotations().stream()
				.filter(AnnotationManager.Comment.class::isInstance)
				.map(AnnotationManager.Comment.class::cast)
				.findFirst()
				.orElse(null);
		if (firstComment == null) {
			return;
		}
		// The chooser starts at the first comment's color, but a confirmed choice is applied to
		// every selected comment. Cancelling returns null and changes nothing.
		Color newColor = JColorChooser.showDialog(panel, "Choose Comment Color", firstComment.color);
		if (newColor != null) {
			for (AnnotationManager.Annotation annotation : selectionModel.getSelectedAnnotations()) {
				if (annotation instanceof AnnotationManager.Comment) {
					((AnnotationManager.Comment) annotation).color = newColor;
				}
			}
			panel.repaint();
		}
	}
	// Builds a hidden rule that matches every element whose attribute differs from the given value.
	private StyleRule buildIsolationRule(String attrName, String value) {
		StyleRule rule = new StyleRule();
		rule.setAttributeName(attrName);
		rule.setMatchType(StyleRule.MatchType.NOT_EQUAL);
		rule.setMatchValue(value);
		rule.setVisible(false);
		rule.setIsolationRule(true);
		return rule;
	}
	private boolean hasIsolationRule(List<StyleRule> rules) {
		for (StyleRule r : rules) {
			if (r.isIsolationRule()) return true;
		}
		return false;
	}
	private void setIsolation(Supplier<List<StyleRule>> getRules, Consumer<List<StyleRule>> setRules, String attrName, String value) {
		List<StyleRule> rules = getRules.get();
		// Any earlier isolation rule is removed before the new one is added, so at most one
		// isolation rule exists per styler. A null value clears the filter.
		rules.removeIf(StyleRule::isIsolationRule);
		// The rule is inserted at index 0 so it comes before every user rule.
		if (value != null) rules.add(0, buildIsolationRule(attrName, value));
		setRules.accept(rules);
	}
	private boolean isVehicleIsolationActive() {
		return hasIsolationRule(panel.getVehicleStyler().getRules());
	}
	private void isolateOrClearVehicle() {
		Supplier<List<StyleRule>> get = () -> panel.getVehicleStyler().getRules();
		Consumer<List<StyleRule>> set = rs -> panel.getVehicleStyler().setRules(rs);
		if (isVehicleIsolationActive()) {
			setIsolation(get, set, "id", null);
		} else {
			Id<Vehicle> vid = getRightClickedVehicleId();
			if (vid == null) return;
			setIsolation(get, set, "id", vid.toString());
		}
		panel.repaint();
	}
	private boolean isPersonEventsIsolationActive() {
		return hasIsolationRule(panel.getPersonStyler().getRules());
	}
	/**
	 * The first selected vehicle is taken as the one right-clicked, because showContextMenu
	 * selects the element under the cursor.
	 */
	private Id<Vehicle> getRightClickedVehicleId() {
		return selectionModel.getSelectedVehicleIds().stream().findFirst().orElse(null);
	}
	private Id<Person> getRightClickedPersonFromEventsId() {
		return selectionModel.getSelectedPersonsFromEvents().stream().findFirst().orElse(null);
	}
	private void isolateOrClearPersonFromEvents() {
		Supplier<List<StyleRule>> get = () -> panel.getPersonStyler().getRules();
		Consumer<List<StyleRule>> set = rs -> panel.getPersonStyler().setRules(rs);
		if (isPersonEventsIsolationActive()) {
			setIsolation(get, set, "id", null);
		} else {
			Id<Person> pid = getRightClickedPersonFromEventsId();
			if (pid == null) return;
			setIsolation(get, set, "id", pid.toString());
		}
		panel.repaint();
	}
	private boolean isIsolationActive() {
		for (StyleRule r : panel.getActivityFromPlanStyler().getRules()) {
			if (r.isIsolationRule()) return true;
		}
		return false;
	}
	/**
	 * Activities are tried before legs; either one identifies the person whose plan is isolated.
	 */
	private void isolateSelectedPlanPerson() {
		PlanElementId pid = selectionModel.getSelectedPlanActivities().stream()
				.findFirst().orElse(null);
		if (pid == null) pid = selectionModel.getSelectedPlanLegs().stream()
				.findFirst().orElse(null);
		if (pid == null) return;  
		applyIsolation(pid.personId());
	}
	/**
	 * Activity and leg stylers are updated together so a person's activities and legs are always
	 * filtered the same way. A null personId clears both filters.
	 */
	private void applyIsolation(Id<Person> personId) {
		StylerActivityPlan actStyler = panel.getActivityFromPlanStyler();
		List<StyleRule> actRules = actStyler.getRules();
		actRules.removeIf(StyleRule::isIsolationRule);
		if (personId != null) {
			actRules.add(0, buildIsolationRule("personId", personId.toString()));
		}
		actStyler.setRules(actRules);
		StylerLegPlan legStyler = panel.getPlanLegStyler();
		List<StyleRule> legRules = legStyler.getRules();
		legRules.removeIf(StyleRule::isIsolationRule);
		if (personId != null) {
			legRules.add(0, buildIsolationRule("personId", personId.toString()));
		}
		legStyler.setRules(legRules);
		// Plan caches are invalidated here directly rather than through the zoom timer, so the
		// filter shows on the next repaint.
		if (panel.getPainter() != null) {
			panel.getPainter().invalidatePlanActivityCache();
			panel.getPainter().invalidatePlanLegCache();
		}
		panel.repaint();
	}
	private void collapseSeparators(JPopupMenu menu) {
		boolean prevRealVisible = false;
		JSeparator lastShown = null;
		// Separators are shown only when a visible real item precedes them, so leading and doubled
		// separators are hidden; a trailing one is hidden after the loop.
		for (Component c : menu.getComponents()) {
			if (c instanceof JSeparator sep) {
				if (prevRealVisible) {
					sep.setVisible(true);
					lastShown = sep;
					prevRealVisible = false;
				} else {
					sep.setVisible(false);
				}
			} else if (c.isVisible()) {
				prevRealVisible = true;
			}
		}
		// The loop ended on a separator with no visible item after it, so the last shown separator
		// would dangle at the bottom of the menu.
		if (!prevRealVisible && lastShown != null) {
			lastShown.setVisible(false);
		}
	}

	private void showContextMenu(MouseEvent e) {
		Object elementUnderCursor = locator.findElementAtScreenPos(e.getPoint(), SINGLE_SELECTION_TOLERANCE_PX);
		// Right-clicking an unselected element selects it first so the menu acts on what is under
		// the cursor; right-clicking an already selected element keeps a multi-selection intact.
		if (elementUnderCursor != null && !selectionModel.isSelected(elementUnderCursor)) {
			this.handleSingleSelection(e.getPoint(), false);
		}

		QuavaRioGuiApp app = panel.getAppReference();
		boolean hasCommentSelection = selectionModel.getSelectedAnnotations().stream()
				.anyMatch(AnnotationManager.Comment.class::isInstance);
		// True only when the selection holds something besides annotations, since the annotation
		// count then differs from the full selection count.
		boolean hasOtherSelection = selectionModel.hasSelection()
				&& selectionModel.getSelectedAnnotations().size() != selectionModel.getCurrentSelectionAsList().size();

		editCommentItem.setVisible(hasCommentSelection);
		changeColorItem.setVisible(hasCommentSelection);
		editItem.setVisible(hasOtherSelection);
		tableViewItem.setVisible(hasOtherSelection);
		cutItem.setVisible(hasOtherSelection); 
		// Mirror the enabled state of the app's delete button
		deleteItem.setEnabled(app.getDeleteSelectedButton().isEnabled());
		deleteItem.setVisible(selectionModel.hasSelection());

		// Pick the isolation scope + label by what was right-clicked
		boolean hasPlan = !selectionModel.getSelectedPlanActivities().isEmpty() || !selectionModel.getSelectedPlanLegs().isEmpty();
		// Scope follows what is selected first (plan element, then vehicle, then person from
		// events); with none of these, it falls back to whichever isolation is already active so
		// the menu item can still clear it.
		if (hasPlan) isoScope = IsoScope.PLAN;
		else if (getRightClickedVehicleId() != null) isoScope = IsoScope.VEHICLE;
		else if (getRightClickedPersonFromEventsId() != null) isoScope = IsoScope.PERSON_EVENTS;
		else if (isIsolationActive()) isoScope = IsoScope.PLAN;
		else if (isVehicleIsolationActive()) isoScope = IsoScope.VEHICLE;
		else if (isPersonEventsIsolationActive()) isoScope = IsoScope.PERSON_EVENTS;
		else isoScope = IsoScope.NONE;

		// Decides whether the menu item clears or sets the filter; it is checked after the scope
		// is chosen because each scope reads a different styler.
		boolean active = switch (isoScope) {
			case PLAN -> isIsolationActive();
			case VEHICLE -> isVehicleIsolationActive();
			case PERSON_EVENTS -> isPersonEventsIsolationActive();
			default -> false;
		};
		String noun = (isoScope == IsoScope.VEHICLE) ? "vehicle" : "person";
		isolateItem.setVisible(isoScope != IsoScope.NONE);
		isolateItem.setText(active ? "Show all " + noun + "s (clear filter)" : "Show only this " + noun);
		isolateItem.setIcon(active ? FILTER_ICON_OFF : FILTER_ICON_ON);

		collapseSeparators(contextMenu); 

		boolean hasVisibleItems = false;
		for (Component c : contextMenu.getComponents()) {
			if (c.isVisible() && !(c instanceof JSeparator)) {
				hasVisibleItems = true;
				break;
			}
		}

		// The popup is skipped entirely when every item is hidden, so an empty menu never appears.
		if (hasVisibleItems) {
			contextMenu.show(e.getComponent(), e.getX(), e.getY());
		}
	}
	/**
	 * Dark icon when the filter can be set, grey when the item clears an active filter.
	 */
	private static final Icon FILTER_ICON_ON  = new FilterIcon(new Color( 60,  60,  60), 16);
	private static final Icon FILTER_ICON_OFF = new FilterIcon(new Color(165, 165, 165), 16);

/**
 * Mouse listener for the studio panel.
 */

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

/**
 * Mouse handler of the studio panel. A mouse press is dispatched by the current
 * mode to annotation, polygon, DRT, transit, count and network editing behaviour.
 */

    @Override
    public void mousePressed(MouseEvent e) {
        OsmTileFetcher fetcher = panel.getOsmTileFetcher();
        if (SwingUtilities.isLeftMouseButton(e) && fetcher != null
                && fetcher.handleAttributionClick(e.getPoint(), panel)) {
            e.consume();
            return;
        }
        // Finish any active inline comment editing on mouse press elsewhere
        if (panel.getCommentBeingEdited() != null) {
            if (!panel.getInlineCommentEditor().getBounds().contains(e.getPoint())) {
                panel.commitInlineCommentEdit();
                e.consume();
                return;
            }
            return;
        }

        lastMousePosition = e.getPoint();
        stopsToMoveWithNode.clear(); // Clear stops from previous drag
        panel.setMouseWorldCoords(viewState.screenToWorld(e.getPoint())); // Convert screen to world for comparison

        // A right-click or popup trigger only records the press point and ends here, so no mode
        // logic below runs for it.
        if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
            isRightClickInteraction = true;
            dragStartPoint = e.getPoint();
            return; // Handled
        }
        isRightClickInteraction = false;

        // Modes that are handled completely on a left click
        if (SwingUtilities.isLeftMouseButton(e)) {
            switch (panel.getCurrentMode()) {
                case ANNOTATION_MOVE:
                    AnnotationManager.Annotation found = panel.getAnnotationManager().findAnnotationAt(panel.getMouseWorldCoords(), 8.0 , panel);
                    if (found != null) {
                        panel.getAppReference().getUndoRedoManager().saveAnnotationBeforeMove(found); // Save state before moving
                        annotationBeingDragged = found;
                        dragStartPoint = e.getPoint();
                        // Calculate offset from mouse click to the item's origin point
                        if (annotationBeingDragged instanceof AnnotationManager.Comment) {
                            // Convert world position to display coordinate for comparison
                            MStudioCoord displayCoord = panel.getDisplayCoord(((AnnotationManager.Comment) annotationBeingDragged).position);
                            Point2D commentScreenPos = panel.getViewState().worldToScreen(displayCoord);
                            annotationDragOffset = new Point2D.Double(e.getPoint().getX() - commentScreenPos.getX(), e.getPoint().getY() - commentScreenPos.getY());
                        } else {
                            annotationDragOffset = new Point2D.Double(0, 0); // No specific origin for now
                        }
                    } else {
                        // If no annotation was found, allow normal selection behavior
                        handleSingleSelection(e.getPoint(), e.isControlDown() || e.isShiftDown());
                    }
                    return;
                case ANNOTATION_DRAW:
                case ANNOTATION_HIGHLIGHT:
                    Color color = (panel.getCurrentMode() == QuavaRioPanel.Mode.ANNOTATION_HIGHLIGHT) ? de.quavario.studio.annotations.AnnotationStyleDefaults.getHighlightColor() : de.quavario.studio.annotations.AnnotationStyleDefaults.getPenColor();
                    float strokeWidth = (panel.getCurrentMode() == QuavaRioPanel.Mode.ANNOTATION_HIGHLIGHT) ? de.quavario.studio.annotations.AnnotationStyleDefaults.getHighlightWidth() : de.quavario.studio.annotations.AnnotationStyleDefaults.getPenWidth();

    
                    // --- COORDINATE CONVERSION LOGIC  ---
                    Point2D startPointDisplay = panel.getMouseWorldCoords();
                    MStudioCoord startPointNative;
    
                    // If the OSM background is visible, we must convert the display coordinate back to the native (MATSim) system.
                    if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
                        startPointNative = panel.getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(startPointDisplay.getX(), startPointDisplay.getY()));
                    } else {
                        startPointNative = new MStudioCoord(startPointDisplay.getX(), startPointDisplay.getY());
                    }
    
                    // If conversion fails (e.g., outside projection bounds), ignore the click.
                    if (startPointNative == null) {
                        return;
                    }
                    // --- END OF CONVERSION LOGIC ---
    
                    // Pass the converted MATSim coordinate to the AnnotationManager.
                    panel.getAnnotationManager().startDrawing(new Point2D.Double(startPointNative.getX(), startPointNative.getY()), color, strokeWidth, 
                        (panel.getCurrentMode() == QuavaRioPanel.Mode.ANNOTATION_DRAW ? AnnotationManager.Tool.PEN : AnnotationManager.Tool.HIGHLIGHTER));
                    return;
                    
                case ANNOTATION_COMMENT:
                    Point2D clickCoords = viewState.screenToWorld(e.getPoint());
                    MStudioCoord matsimCoordForAnnotation;

                    if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
                        matsimCoordForAnnotation = panel.getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(clickCoords.getX(), clickCoords.getY()));
                    } else {
                        matsimCoordForAnnotation = new MStudioCoord(clickCoords.getX(), clickCoords.getY());
                    }

                    if (matsimCoordForAnnotation == null) {
                        return; // Don't add a comment if the click was outside the map area
                    }

                    AnnotationManager.Comment newComment = new AnnotationManager.Comment(matsimCoordForAnnotation, "New Comment...", de.quavario.studio.annotations.AnnotationStyleDefaults.getCommentColor());
                    panel.getAnnotationManager().addAnnotation(newComment);
                    if (panel.getAppReference().getUndoRedoManager() != null) {
                        panel.getAppReference().getUndoRedoManager().recordAnnotationAddition(newComment);
                    }

                    // Start inline editing immediately
                    panel.startInlineCommentEdit(newComment, e.getPoint());
                    panel.getAppReference().rebuildLayerControls();
                    panel.getAppReference().setControlsEnabled(panel.isNetworkLoaded());
                    return;

                case ANNOTATION_ERASE:
                    AnnotationManager.Annotation toErase = panel.getAnnotationManager().findAnnotationAt(panel.getMouseWorldCoords(), 10.0, panel);
                    if (toErase != null) {
                        if (panel.getAppReference().getUndoRedoManager() != null) {
                            panel.getAppReference().getUndoRedoManager().recordDeletion(null, null, null, null, null, null, null, null, Collections.singleton(toErase), null);
                        }
                        panel.getAnnotationManager().removeAnnotation(toErase);
                        panel.repaint();
                    }
                    return;
                case ADD_DRT_AREA:
                    Point2D clickCoords2 = panel.getMouseWorldCoords(); // Use world coords
                    MStudioCoord matsimCoord;

                    if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                        matsimCoord = transformer.transformOsmToMatsim(new MStudioCoord(clickCoords2.getX(), clickCoords2.getY()));
                    } else {
                        matsimCoord = new MStudioCoord(clickCoords2.getX(), clickCoords2.getY());
                    }
                    if (matsimCoord != null) {
                        panel.getDrtAreaManager().addVertex(matsimCoord);
                        panel.getAppReference().rebuildLayerControls();
                        panel.repaint();
                    }
                    return;
                case ADD_POLYGON: {
                    // Convert click to native coordinates (handles OSM reprojection).
                    MStudioCoord polygonCoord = toMatsimCoord(e.getPoint());
                    if (polygonCoord == null) return; // click outside definition area

                    PolygonLayerManager polygonMgr = panel.getPolygonManager();

                    // Snap onto an existing vertex or edge unless Shift overrides it.
                    if (!e.isShiftDown()) {
                        // Dividing by the view scale turns a fixed pixel distance into world
                        // units. For example, at a scale of 2 pixels per unit, 10 pixels is 5
                        // world units.
                        double tolerance = 10.0 / viewState.getScale(); // 10 pixels in world units
                        MStudioCoord snapped = polygonMgr.findSnapTarget(polygonCoord, tolerance, null);
                        if (snapped != null) {
                            polygonCoord = snapped;
                        }
                    }

                    PolygonLayerManager.PolygonFeature created = polygonMgr.addVertex(polygonCoord);
                    if (created != null) {
                        if (panel.getAppReference().getUndoRedoManager() != null) {
                            panel.getAppReference().getUndoRedoManager().recordPolygonCreation(created);
                        }
                        panel.getPainter().invalidatePolygonCache();
                        panel.getAppReference().rebuildLayerControls();
                        panel.getAppReference().setControlsEnabled(panel.isNetworkLoaded());
                        panel.onDataChanged();
                    }
                    panel.repaint();
                    return;
                }
                case ADJUST_POLYGON: {
                    MStudioCoord adjustPolygonCoord = toMatsimCoord(e.getPoint());
                    if (adjustPolygonCoord == null) return;
                    PolygonLayerManager polygonMgr = panel.getPolygonManager();
                    double tolerance = 8.0 / viewState.getScale(); // 8 screen pixels to world units

                    PolygonLayerManager.VertexRef clickedPolygonVertex = polygonMgr.findVertexAt(adjustPolygonCoord, tolerance);

                    // Alt-click is tested before the double-click and drag branches, so Alt on a
                    // corner always deletes it and never starts a drag.
                    if (clickedPolygonVertex != null && e.isAltDown()) {
                        // Alt-click removes a corner; a ring must keep at least three.
                        if (panel.getAppReference().getUndoRedoManager() != null) {
                            panel.getAppReference().getUndoRedoManager().recordPolygonGeometry(clickedPolygonVertex.feature);
                        }
                        boolean removed = polygonMgr.deleteVertex(clickedPolygonVertex);
                        if (!removed) {
                            JOptionPane.showMessageDialog(panel,
                                    "A polygon ring needs at least three corners.",
                                    "Delete Vertex", JOptionPane.INFORMATION_MESSAGE);
                        }
                        panel.getPainter().invalidatePolygonCache();
                        panel.onDataChanged();
                        panel.repaint();
                        return;
                    }

                    // A double-click inserts a corner only when it does not hit an existing
                    // corner.
                    if (clickedPolygonVertex == null && e.getClickCount() == 2) {
                        // Double-click on the ring inserts a corner exactly there.
                        PolygonLayerManager.VertexRef inserted = polygonMgr.insertVertexAt(adjustPolygonCoord, tolerance);
                        if (inserted != null) {
                            if (panel.getAppReference().getUndoRedoManager() != null) {
                                panel.getAppReference().getUndoRedoManager().recordPolygonGeometryBeforeInsert(inserted);
                            }
                            panel.getPainter().invalidatePolygonCache();
                            panel.onDataChanged();
                            panel.repaint();
                        }
                        return;
                    }

                    if (clickedPolygonVertex != null) {
                        // Start dragging the clicked corner.
                        if (panel.getAppReference().getUndoRedoManager() != null) {
                            panel.getAppReference().getUndoRedoManager().recordPolygonGeometry(clickedPolygonVertex.feature);
                        }
                        polygonVertexBeingDragged = clickedPolygonVertex;
                        dragStartPoint = e.getPoint();
                        MStudioCoord displayVertexCoord = locator.getDisplayCoord(clickedPolygonVertex.coord);
                        polygonVertexDragStartDisplayCoord = new Point2D.Double(displayVertexCoord.getX(), displayVertexCoord.getY());
                    } else {
                        // Only features of the editable layer can be selected here.
                        PolygonLayerManager.PolygonFeature clickedFeature = locator.findPolygonAtScreenPos(e.getPoint());
                        // Polygons from layers that cannot be edited are treated as a click on
                        // empty space.
                        if (clickedFeature != null && polygonMgr.getLayerOf(clickedFeature) != polygonMgr.getEditableLayer()) {
                            clickedFeature = null;
                        }
                        if (clickedFeature != null) {
                            selectionModel.toggleSelection(clickedFeature);
                            selectionModel.notifyListener();
                        } else if (!e.isShiftDown() && !e.isControlDown()) {
                            selectionModel.clearPolygonSelection();
                            selectionModel.notifyListener();
                        }
                        panel.repaint();
                    }
                    return;
                }
                case DRAW_POP_MODIFIER_AREA:
                    // Add vertex to pop modifier polygon
                    Point2D pmClickCoords = panel.getMouseWorldCoords();
                    MStudioCoord pmMatsimCoord;

                    if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                        pmMatsimCoord = transformer.transformOsmToMatsim(new MStudioCoord(pmClickCoords.getX(), pmClickCoords.getY()));
                    } else {
                        pmMatsimCoord = new MStudioCoord(pmClickCoords.getX(), pmClickCoords.getY());
                    }
                    if (pmMatsimCoord != null) {
                        panel.addPopModifierVertex(pmMatsimCoord);
                        panel.repaint();
                    }
                    return;
                case POLYGON_SELECT:
                    // Add vertex to polygon selection polygon
                    Point2D psClickCoords = panel.getMouseWorldCoords();
                    MStudioCoord psMatsimCoord;
                    
                    if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                        psMatsimCoord = transformer.transformOsmToMatsim(new MStudioCoord(psClickCoords.getX(), psClickCoords.getY()));
                    } else {
                        psMatsimCoord = new MStudioCoord(psClickCoords.getX(), psClickCoords.getY());
                    }
                    if (psMatsimCoord != null) {
                        // If starting a new polygon selection (no vertices yet), clear existing selection unless appending
                        if (panel.getPolygonSelectVertices().isEmpty() && !e.isShiftDown() && !e.isControlDown()) {
                            selectionModel.clearSelection();
                            selectionModel.notifyListener();
                        }
                        panel.addPolygonSelectVertex(psMatsimCoord, e.isShiftDown() || e.isControlDown());
                        panel.repaint();
                    }
                    return;
                case SPLIT_LINK:
                    handleSplitLinkClick(e);                    
                    return;
                case ADJUST_DRT_AREA:
                    Point2D adjustClickCoords = panel.getMouseWorldCoords();
                    MStudioCoord adjustMatsimCoord;

                    if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                        adjustMatsimCoord = transformer.transformOsmToMatsim(new MStudioCoord(adjustClickCoords.getX(), adjustClickCoords.getY()));
                    } else {
                        adjustMatsimCoord = new MStudioCoord(adjustClickCoords.getX(), adjustClickCoords.getY());
                    }

                    if (adjustMatsimCoord == null) return;

                    // A clicked vertex starts a drag; otherwise the clicked polygon is toggled in the selection.
                    DrtAreaManager.Vertex clickedVertex = panel.getDrtAreaManager().findVertexAt(adjustMatsimCoord, 10.0 / viewState.getScale());
                    if (clickedVertex != null) {
                        // When starting to adjust a vertex, find its parent polygon and save its state for undo.
                        DrtAreaManager.DrtPolygon parentPolygon = panel.getDrtAreaManager().getPolygons().stream()
                                .filter(p -> p.getVertices().contains(clickedVertex))
                                .findFirst().orElse(null);
                        if (parentPolygon != null) {
                            // This undo manager is called without the null check used elsewhere.
                            panel.getAppReference().getUndoRedoManager().recordDrtAreaAdjust(parentPolygon);
                        }
                        vertexBeingDragged = clickedVertex;
                        dragStartPoint = e.getPoint();
                        MStudioCoord displayVertexCoord = locator.getDisplayCoord(vertexBeingDragged.coord);
                        vertexDragStartDisplayCoord = new Point2D.Double(displayVertexCoord.getX(), displayVertexCoord.getY());
                    } else {
                        DrtAreaManager.DrtPolygon clickedPolygon = locator.findDrtAreaAtScreenPos(e.getPoint());
                        if (clickedPolygon != null) selectionModel.toggleSelection(clickedPolygon);
                        else if (!e.isShiftDown() && !e.isControlDown()) selectionModel.clearDrtAreaSelection();
                    }
                    return;
            }
        }

        QuavaRioPanel.Mode studioPanelMode = panel.getCurrentMode();
        UndoRedoManager undoMgr = panel.getAppReference().getUndoRedoManager();
        // For move modes the pre-move state is saved at press time, before the mode branches below
        // begin the drag.
        if (SwingUtilities.isLeftMouseButton(e) && undoMgr != null) {
            if (studioPanelMode == QuavaRioPanel.Mode.MOVE_NODE) {
                // Just check if clicked on a node to save its state
                Node clickedNode = locator.findNodeAtScreenPos(e.getPoint(), 8.0);
                if (clickedNode != null) {
                    undoMgr.saveNodeBeforeMove(clickedNode);
                }
            } else if (studioPanelMode == QuavaRioPanel.Mode.MOVE_FACILITY) {
                // Just check if clicked on a facility to save its state
                Facility clickedFac = locator.findFacilityAtScreenPos(e.getPoint(), 8.0);
                if (clickedFac != null) {
                    undoMgr.saveFacilityBeforeMove(clickedFac);
                }
            } else if (studioPanelMode == QuavaRioPanel.Mode.MOVE_PLAN_ACTIVITY) {
                // Just check if we're grabbing an activity.
                PlanElementId pid = locator.findPlanActivityAtScreenPos(e.getPoint(), 8.0);
                if (pid != null) {
                     // The located activity id is resolved through person, plan index and element
                     // index, and only a real activity is saved.
                     Person p = panel.getPopulationManager().getPopulation().getPersons().get(pid.personId());
                     Plan plan = p.getPlans().get(pid.planIndex());
                     PlanElement pe = plan.getPlanElements().get(pid.elementIndex());
                     if (pe instanceof PlanActivity) {
                         undoMgr.saveActivityBeforeMove(pid, (PlanActivity)pe);
                     }
                }
            }
        }
        QuavaRioPanel.Mode currentMode = panel.getCurrentMode();
        // SPIDER_VIEW is matched here already, so its own empty branch further down is never
        // reached.
        if (currentMode == QuavaRioPanel.Mode.MOVE_MAP || 
            currentMode == QuavaRioPanel.Mode.SELECT || currentMode == QuavaRioPanel.Mode.ZOOM_IN || 
            currentMode == QuavaRioPanel.Mode.ZOOM_OUT || currentMode == QuavaRioPanel.Mode.EXPORT_3D ||
            currentMode == QuavaRioPanel.Mode.SPIDER_VIEW) {
            // Navigation and selection modes: remember the press point and clear the selection rectangle
            dragStartPoint = e.getPoint();
            panel.setSelectionRectangle(null);
        } else if (currentMode == QuavaRioPanel.Mode.MEASURE) {
            if (SwingUtilities.isLeftMouseButton(e)) {  
                panel.addMeasurementPoint(e.getPoint(), false);
            } 
        } else if (currentMode == QuavaRioPanel.Mode.SPIDER_VIEW) {
        } else if (currentMode == QuavaRioPanel.Mode.MOVE_NODE) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                Node clickedNode = locator.findNodeAtScreenPos(e.getPoint(), 8.0);
                if (clickedNode != null) {
                    nodeBeingDragged = clickedNode;
                    dragStartPoint = e.getPoint(); // Store initial mouse press point
                    MStudioCoord matsimNodeCoord = clickedNode.getCoord();
                    MStudioCoord displayNodeCoord = matsimNodeCoord; // Default to native

                    // The drag start is kept in display coordinates to match mouse movement; if
                    // the transform fails, the native coordinate is used.
                    if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                        MStudioCoord transformed = transformer.transformMatsimToOsm(matsimNodeCoord);
                        if (transformed != null) {
                            displayNodeCoord = transformed;
                        }
                    }
                    nodeDragStartDisplayCoord = new Point2D.Double(displayNodeCoord.getX(), displayNodeCoord.getY());
                    if (panel.getTransitManager() != null && 
                        panel.getTransitManager().getTransitSchedule() != null && 
                        panel.getTransitManager().getTransitSchedule().getFacilities() != null) {
                            // store the node's native coord before dragging
                            MStudioCoord originalNodeMatsimCoord = clickedNode.getCoord();
                            // The facilities are copied before the loop, so changes to the
                            // schedule during the scan do not affect it.
                            Collection<PtStopFacility> facilitiesToIterate = new ArrayList<>(panel.getTransitManager().getTransitSchedule().getFacilities().values());
                            for (PtStopFacility stop : facilitiesToIterate) {
                                // Stops follow a node only when their coordinate is exactly equal
                                // to the node's, not merely close to it.
                                if (stop.getCoord().equals(originalNodeMatsimCoord)) {
                                    stopsToMoveWithNode.add(stop);
                                }
                            }
                    }
                    // Find DRT stops (which are PtStopFacilities too)
                    if (panel.getDrtStopsManager() != null && panel.getDrtStopsManager().hasStops()) {
                        MStudioCoord originalNodeMatsimCoord = clickedNode.getCoord();
                        for (PtStopFacility stop : panel.getDrtStopsManager().getDrtSchedule().getFacilities().values()) {
                            if (stop.getCoord().equals(originalNodeMatsimCoord)) {
                                stopsToMoveWithNode.add(stop);
                            }
                        }
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.MOVE_PLAN_ACTIVITY) {
            PlanElementId activityToMove = locator.findPlanActivityAtScreenPos(e.getPoint(), 8.0);
            if (activityToMove != null) {
                draggedPlanActivityId = activityToMove;
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_FACILITY) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                Point2D clickCoords = viewState.screenToWorld(e.getPoint());
                // Unlike the other modes, this transform runs whenever the background is drawn,
                // without checking whether a transform is needed.
                MStudioCoord matsimCoord = panel.getDrawOsmBackground() ? transformer.transformOsmToMatsim(new MStudioCoord(clickCoords.getX(), clickCoords.getY())) : new MStudioCoord(clickCoords.getX(), clickCoords.getY());

                if (matsimCoord != null) {
                    String idStr = panel.getFacilitiesManager().suggestNextFacilityId();
                    // A blank or null suggested id means no facility is created.
                    if (idStr != null && !idStr.trim().isEmpty()) {
                    
                        Id<Facility> newId = Id.createId(idStr.trim(), Facility.class);
            
                        Facility newFacility = panel.getFacilitiesManager().createAndAddFacility(newId, matsimCoord);
                        // A null return means the id is already taken.
                        if (newFacility == null) {
                            JOptionPane.showMessageDialog(panel, "Facility with ID '" + newId + "' already exists.", "ID Exists", JOptionPane.WARNING_MESSAGE);
                        } else {
                            if (panel.getAppReference().getUndoRedoManager() != null) {
                                panel.getAppReference().getUndoRedoManager().recordFacilityAddition(newFacility.getId());
                            }
                            panel.onDataChanged();
                            panel.getAppReference().setControlsEnabled(panel.isNetworkLoaded());
                            selectionModel.notifyListener();
                        }
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.MOVE_FACILITY) {
            if (SwingUtilities.isLeftMouseButton(e)) {

                // --- Check if we clicked near a facility connector "blob" ---
                if (panel.getDrawFacilityConnectors() && panel.getFacilitiesManager() != null && panel.getNetwork() != null) {
                    Point2D mousePos = e.getPoint();
                    double tolerance = 8.0; // Pixels tolerance
                    Facility clickedConnectorFac = null;
                    Facility clickedSelectedConnectorFac = null;
                    double minDist = Double.MAX_VALUE;
                    double minSelectedDist = Double.MAX_VALUE;

                    // We need to iterate facilities to check distance to their connectors
                    double linkOffset = panel.getLinkOffset();

                    for (Facility f : panel.getFacilitiesManager().getFacilities().getFacilities().values()) {
                        // The facility's link id is preferred; otherwise the "linkId" attribute is
                        // used, and without either the facility has no connector.
                        Id<Link> linkId = f.getLinkId() != null ? f.getLinkId() : (f.getAttributes().getAttribute("linkId") != null ? Id.createIdForLink(f.getAttributes().getAttribute("linkId").toString()) : null);
                        if (linkId != null) {
                            Link link = panel.getNetwork().getLinks().get(linkId);
                            if (link != null) {
                                MStudioCoord from = link.getFromNode().getCoord();
                                MStudioCoord to = link.getToNode().getCoord();
                                // Calculate offset vector
                                double offX = 0, offY = 0;
                                // The connector sits at the link midpoint, shifted sideways by
                                // linkOffset along the left-hand normal (-dy, dx). For example, a
                                // link from (0,0) to (10,0) with an offset of 2 gives a center of
                                // (5,2).
                                if (Math.abs(linkOffset) > 1e-9) {
                                     double dx = to.getX() - from.getX();
                                     double dy = to.getY() - from.getY();
                                     double len = Math.sqrt(dx*dx + dy*dy);
                                     if (len > 0) {
                                         offX = -dy/len * linkOffset;
                                         offY = dx/len * linkOffset;
                                     }
                                }

                                // Midpoint calculation (Native)
                                MStudioCoord centerNative = new MStudioCoord(
                                    (from.getX() + to.getX()) / 2.0 + offX,
                                    (from.getY() + to.getY()) / 2.0 + offY
                                );
                                
                                MStudioCoord center = locator.getDisplayCoord(centerNative);
                                if (center != null) {
                                    Point2D screenCenter = viewState.worldToScreen(center.getX(), center.getY());
                                    double dist = screenCenter.distance(mousePos);
                                    if (dist < tolerance) {
                                        // Selected facilities are ranked apart from the rest, so a
                                        // selected connector within tolerance wins over a closer
                                        // unselected one.
                                        if (panel.getSelectionModel().isSelected(f) && dist < minSelectedDist) {
                                            minSelectedDist = dist;
                                            clickedSelectedConnectorFac = f;
                                        } else if (dist < minDist) {
                                            minDist = dist;
                                            clickedConnectorFac = f;
                                        }
                                    }
                                }
                            }
                        }
                    }
                            if (clickedSelectedConnectorFac != null) clickedConnectorFac = clickedSelectedConnectorFac;

                    if (clickedConnectorFac != null) {
                        panel.setFacilityConnectorBeingDragged(clickedConnectorFac);
                        panel.getSelectionModel().clearSelection();
                        panel.getSelectionModel().toggleSelection(clickedConnectorFac);
                        panel.getSelectionModel().notifyListener();
                        dragStartPoint = e.getPoint();
                        
                        // Store link for snapping
                        Link link = null;
                        // Here the attribute fallback has no null check, unlike the scan above.
                        Id<Link> linkId = clickedConnectorFac.getLinkId() != null ? clickedConnectorFac.getLinkId() : Id.createIdForLink(clickedConnectorFac.getAttributes().getAttribute("linkId").toString());
                        if (linkId != null) link = panel.getNetwork().getLinks().get(linkId);
                        panel.setCurrentSnapLink(link);
                        
                        panel.getPainter().invalidateFacilityCache();
                        panel.repaint();
                        return; // Consume click, skip regular facility check
                    }
                }
                // -----------------------------------------------------------------

                facilityBeingDragged = locator.findFacilityAtScreenPos(e.getPoint(), 8.0);
                if (facilityBeingDragged != null) {
                    // Select only the dragged facility
                    panel.getSelectionModel().clearSelection(); 
                    panel.getSelectionModel().toggleSelection(facilityBeingDragged);
                    panel.getSelectionModel().notifyListener();
                    panel.getPainter().invalidateFacilityCache(); 
                    dragStartPoint = e.getPoint();
                    facilityDragStartDisplayCoord = new Point2D.Double(locator.getDisplayCoord(facilityBeingDragged.getCoord()).getX(), locator.getDisplayCoord(facilityBeingDragged.getCoord()).getY());
                    
                    // --- Find all affected activities ---
                    activitiesAffectedByMove.clear();
                    if (panel.getPopulationManager() != null && panel.getPopulationManager().getPopulation() != null) {                        
                        Id<Facility> fId = facilityBeingDragged.getId();
                        for (Person p : panel.getPopulationManager().getPopulation().getPersons().values()) {
                            for (Plan plan : p.getPlans()) {
                                for (PlanElement pe : plan.getPlanElements()) {                                    
                                    if (pe instanceof PlanActivity act && fId.equals(act.getFacilityId())) {
                                        activitiesAffectedByMove.add(act);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.MOVE_COUNT) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                CountStation clickedCount = locator.findCountAtScreenPos(e.getPoint(), 8.0);
                if (clickedCount != null) {
                    panel.setCountBeingDragged(clickedCount);
                    dragStartPoint = e.getPoint();
                    // Initialize the snapping link
                    if (panel.getNetwork() != null) {
                        Link l = panel.getNetwork().getLinks().get(clickedCount.getLinkId());
                        panel.setCurrentSnapLink(l);
                        panel.repaint();
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_COUNT) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                Link clickedLink = locator.findLinkAtScreenPos(e.getPoint(), 8.0);
                if (clickedLink != null) {
                    // Count stations are keyed by link id, so each link can carry at most one
                    // station.
                    if (panel.getCountsManager().getCounts().getCounts().containsKey(clickedLink.getId())) {
                        JOptionPane.showMessageDialog(panel, "A count station already exists on Link " + clickedLink.getId(), "Duplicate", JOptionPane.WARNING_MESSAGE);
                        return;
                    }

                    // 1. Create the station immediately so it exists in the manager
                    CountStation newCount = panel.getCountsManager().getCounts().createAndAddCount(clickedLink.getId(), "New Station");

                    // 2. Open the unified attributes dialog
                    DialogCountAttributes dialog = new DialogCountAttributes(panel.getAppReference(), newCount, panel);
                    dialog.setVisible(true);

                    if (dialog.isConfirmed()) {
                        // 3. Extract new attributes if changed
                        Id<Link> newLinkId = dialog.getNewLinkId();
                        String newName = dialog.getNewStationName();

                        // A changed link in the dialog replaces the station with a new one on that
                        // link.
                        if (!newLinkId.equals(clickedLink.getId())) {
                            panel.getCountsManager().getCounts().removeCount(clickedLink.getId());
                            newCount = panel.getCountsManager().getCounts().createAndAddCount(newLinkId, newName);
                        } else {
                            newCount.setStationName(newName);
                        }

                        // 4. Map edited data into the new station
                        for (Map.Entry<String, Map<Double, Double>> entry : dialog.getRawWorkingData().entrySet()) {
                            // Data keys have the form "mode|type"; if there is no type, "volumes"
                            // is used.
                            String[] parts = entry.getKey().split("\\|");
                            String mode = parts[0];
                            String type = parts.length > 1 ? parts[1] : "volumes";
                            int interval = dialog.getIntervalFor(mode, type);

                            CountMeasurement m = newCount.createMeasurement(mode, type, interval);
                            for (Map.Entry<Double, Double> tVal : entry.getValue().entrySet()) {
                                m.addValue(tVal.getKey(), tVal.getValue());
                            }
                        }

                        if (panel.getAppReference().getUndoRedoManager() != null) {
                            panel.getAppReference().getUndoRedoManager().recordCountAddition(newLinkId);
                        }

                        panel.onDataChanged();
                        panel.getAppReference().setControlsEnabled(panel.isNetworkLoaded());
                        panel.repaint();
                    } else {
                        // Dialog was cancelled, undo the immediate creation to keep the model clean
                        panel.getCountsManager().getCounts().getCounts().remove(clickedLink.getId());
                        panel.repaint();
                    }
                } else {
                    JOptionPane.showMessageDialog(panel, "Please click on a Link to add a Count Station.", "No Link Found", JOptionPane.WARNING_MESSAGE);
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.MOVE_SELECTION) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                Object clickedElement = locator.findElementAtScreenPos(e.getPoint(), 8.0);
                // A drag starts only from an element that is already selected; pressing elsewhere
                // does nothing.
                if (clickedElement != null && selectionModel.isSelected(clickedElement)) {
                    // Only allow dragging if the clicked element is selected.
                    if (panel.getAppReference().getUndoRedoManager() != null) {
                        panel.getAppReference().getUndoRedoManager().saveNodesBeforeMove(selectionModel.getSelectedNodes());
                    }

                    isDraggingSelection = true;
                    dragStartPoint = e.getPoint();
                    
                    // Store original coordinates of all selected nodes for undo purposes
                    selectionDragStartCoords = new HashMap<>();
                    for (Node node : selectionModel.getSelectedNodes()) {
                        selectionDragStartCoords.put(node.getId(), node.getCoord());
                    }

                    stopsToMoveWithSelection = new HashMap<>();
                    // Find all transit stops associated with the selected nodes
                    if (panel.getTransitManager() != null && panel.getTransitManager().isTransitScheduleLoaded()) {
                        for (Node node : selectionModel.getSelectedNodes()) {
                            for (PtStopFacility stop : panel.getTransitManager().getTransitSchedule().getFacilities().values()) {
                                if (stop.getCoord().equals(node.getCoord())) {
                                    stopsToMoveWithSelection.put(stop.getId(), node.getId());
                                }
                            }
                        }
                    }
                    if (panel.getDrtStopsManager() != null && panel.getDrtStopsManager().hasStops()) {
                        for (Node node : selectionModel.getSelectedNodes()) {
                            for (PtStopFacility stop : panel.getDrtStopsManager().getDrtSchedule().getFacilities().values()) {
                                if (stop.getCoord().equals(node.getCoord())) {
                                    stopsToMoveWithSelection.put(stop.getId(), node.getId());
                                }
                            }
                        }
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.ROTATE_SELECTED) {
            if (SwingUtilities.isLeftMouseButton(e) && !selectionModel.getSelectedNodes().isEmpty()) {
                Object clickedElement = locator.findElementAtScreenPos(e.getPoint(), 8.0); // Must click on a selected element to start rotating
                if (clickedElement != null && selectionModel.isSelected(clickedElement)) {
                    if (panel.getAppReference().getUndoRedoManager() != null) {
                        panel.getAppReference().getUndoRedoManager().saveNodesBeforeMove(selectionModel.getSelectedNodes());
                    }
                    isDraggingSelection = true; // Re-use flag for interaction state
                    dragStartPoint = e.getPoint();
                    // Calculate the geometric center of the selection (pivot)
                    double totalX = 0, totalY = 0;
                    for (Node node : selectionModel.getSelectedNodes()) {
                        MStudioCoord displayCoord = locator.getDisplayCoord(node.getCoord());
                        totalX += displayCoord.getX();
                        totalY += displayCoord.getY();
                    }
                    // The pivot is the average of the selected nodes in display coordinates. For
                    // example, nodes at (0,0) and (4,2) give a pivot of (2,1). The isEmpty check
                    // above rules out dividing by zero.
                    rotationPivotPoint = new Point2D.Double(totalX / selectionModel.getSelectedNodes().size(), totalY / selectionModel.getSelectedNodes().size());
                    // Record the initial angle of the mouse relative to the pivot
                    Point2D mouseWorldPos = viewState.screenToWorld(e.getPoint());
                    // Later rotation is measured from this starting angle of the mouse around the
                    // pivot.
                    initialRotationAngle = Math.atan2(mouseWorldPos.getY() - rotationPivotPoint.getY(), mouseWorldPos.getX() - rotationPivotPoint.getX());

                    selectionRotationStartCoords = new HashMap<>();
                    for (Node node : selectionModel.getSelectedNodes()) {
                        selectionRotationStartCoords.put(node.getId(), node.getCoord());
                    }

                    stopsToMoveWithSelection = new HashMap<>();
                    // Find all transit stops associated with the selected nodes
                    if (panel.getTransitManager() != null && panel.getTransitManager().isTransitScheduleLoaded()) {
                        for (Node node : selectionModel.getSelectedNodes()) {
                            for (PtStopFacility stop : panel.getTransitManager().getTransitSchedule().getFacilities().values()) {
                                if (stop.getCoord().equals(node.getCoord())) {
                                    stopsToMoveWithSelection.put(stop.getId(), node.getId());
                                }
                            }
                        }
                    }
                    if (panel.getDrtStopsManager() != null && panel.getDrtStopsManager().hasStops()) {
                        for (Node node : selectionModel.getSelectedNodes()) {
                            for (PtStopFacility stop : panel.getDrtStopsManager().getDrtSchedule().getFacilities().values()) {
                                if (stop.getCoord().equals(node.getCoord())) {
                                    stopsToMoveWithSelection.put(stop.getId(), node.getId());
                                }
                            }
                        }
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.CONNECT_NETWORK) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                Node clickedNode = locator.findNodeAtScreenPos(e.getPoint(), 8.0);
                if (clickedNode != null) {
                    nodeToConnect = clickedNode;
                    // A copy of the original coordinate is kept so the node can be put back if the
                    // connection is not made.
                    nodeToConnectOriginalCoord = new MStudioCoord(clickedNode.getCoord().getX(), clickedNode.getCoord().getY());
                    dragStartPoint = e.getPoint();
                    // Clear any previous transit stops
                    stopsToMoveWithNode.clear();

                    // Find any transit stops located at the same original coordinate as the node
                    if (panel.getTransitManager() != null && panel.getTransitManager().isTransitScheduleLoaded()) {
                        for (PtStopFacility stop : panel.getTransitManager().getTransitSchedule().getFacilities().values()) {
                            if (stop.getCoord().equals(nodeToConnect.getCoord())) {
                                stopsToMoveWithNode.add(stop);
                            }
                        }
                    }
                    if (panel.getDrtStopsManager() != null && panel.getDrtStopsManager().hasStops()) {
                        for (PtStopFacility stop : panel.getDrtStopsManager().getDrtSchedule().getFacilities().values()) {
                            if (stop.getCoord().equals(nodeToConnect.getCoord())) {
                                stopsToMoveWithNode.add(stop);
                            }
                        }
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_NODE) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                // --- PRE-CHECK FOR NODE LAYER ---
                if (!panel.getDrawNodes()) {
                    JOptionPane.showMessageDialog(panel, 
                        "Cannot add node: 'Show Nodes' layer is inactive.", 
                        "Layer Inactive", 
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                
                // New elements are found by comparing id sets before and after the call, so the
                // undo records exactly what was added.
                Set<Id<Node>> preNodes = new HashSet<>(panel.getNetwork().getNodes().keySet());
                panel.addNode(panel.getMouseWorldCoords()); 
                if (panel.getAppReference().getUndoRedoManager() != null) {
                    Set<Id<Node>> newNodes = new HashSet<>(panel.getNetwork().getNodes().keySet());
                    newNodes.removeAll(preNodes);
                    if (!newNodes.isEmpty()) {
                        panel.getAppReference().getUndoRedoManager().recordNetworkAddition(newNodes, null);
                    }
                }
                panel.onDataChanged();
                selectionModel.notifyListener(); // To update properties panel
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_LINK) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                
                // --- PRE-CHECK FOR NETWORK LAYERS ---
                if (!panel.getDrawNodes() || !panel.getDrawLinks()) {
                    JOptionPane.showMessageDialog(panel, 
                        "Cannot add link: 'Show Nodes' and/or 'Show Links' layer is inactive.", 
                        "Layer Inactive", 
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                
                Node clickedNode = locator.findNodeAtScreenPos(e.getPoint(), 8.0);
                if (clickedNode != null) {
                    // The first click picks the start node, a second click on the same node
                    // cancels, a click on another node creates the link, and a click on empty
                    // space clears the pending start.
                    if (panel.getFromNodeForLink() == null) {
                        selectionModel.clearSelection();
                        panel.setFromNodeForLink(clickedNode);
                        if (panel.getFromNodeForLink() != null) selectionModel.addNodeToSelection(panel.getFromNodeForLink());
                        selectionModel.notifyListener();
                    } else if (clickedNode.equals(panel.getFromNodeForLink())) {
                        panel.setFromNodeForLink(null);
                        selectionModel.clearSelection(); 
                        selectionModel.notifyListener();
                    } else {
                        Set<Id<Link>> preLinks = new HashSet<>(panel.getNetwork().getLinks().keySet());
                        panel.addLink(panel.getFromNodeForLink(), clickedNode);
                        panel.setFromNodeForLink(null);
                        if (panel.getAppReference().getUndoRedoManager() != null) {
                            Set<Id<Link>> newLinks = new HashSet<>(panel.getNetwork().getLinks().keySet());
                            newLinks.removeAll(preLinks);
                            if (!newLinks.isEmpty()) {
                                panel.getAppReference().getUndoRedoManager().recordNetworkAddition(null, newLinks);
                            }
                        }
                        panel.onDataChanged();
                        selectionModel.notifyListener();
                    }
                } else { 
                    if (panel.getFromNodeForLink() != null) { 
                        panel.setFromNodeForLink(null);
                        selectionModel.clearSelection();
                        selectionModel.notifyListener();
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_MULTIPLE_NODES_AND_LINKS) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                // --- PRE-CHECK FOR LINK LAYER ---
                if (!panel.getDrawLinks()) {
                    JOptionPane.showMessageDialog(panel, 
                        "Cannot draw path: 'Show Links' layer is inactive.", 
                        "Layer Inactive", 
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                panel.resetMultipleNodeLinkDrawingState();
                panel.getCurrentPathPoints().add(panel.getMouseWorldCoords());
                dragStartPoint = e.getPoint();
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_TRANSIT_STOP) {
            if (SwingUtilities.isLeftMouseButton(e) && panel.getTransitManager() != null) {
                // --- PRE-CHECK FOR REQUIRED LAYERS ---
                if (!panel.getDrawLinks() || !panel.getDrawStops()) {
                    JOptionPane.showMessageDialog(panel, 
                        "Cannot add stop: Ensure 'Show Links', and 'Show Stops' layers are active.", 
                        "Layer Inactive", 
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                Link clickedLink = locator.findLinkAtScreenPos(e.getPoint(), 8.0);
        
                if (clickedLink != null) {
                    PtStopFacility newStop = panel.addTransitStopViaDialog(clickedLink);
                    if (newStop != null && panel.getAppReference().getUndoRedoManager() != null) {
                        panel.getAppReference().getUndoRedoManager().recordTransitStopAddition(newStop.getId());
                    }
                    panel.onDataChanged();
                    panel.getAppReference().setControlsEnabled(panel.isNetworkLoaded());
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_DRT_STOP) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                // --- PRE-CHECK FOR REQUIRED LAYERS ---
                if (!panel.getDrawLinks() || !panel.getDrawDrtStops()) {
                    JOptionPane.showMessageDialog(panel, 
                        "Cannot add DRT stop: Ensure 'Show Links' and 'Show DRT Stops' layers are active.", 
                        "Layer Inactive", 
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                Link clickedLink = locator.findLinkAtScreenPos(e.getPoint(), 8.0);
                if (clickedLink != null) {
                    PtStopFacility newStop = panel.addDrtStopViaDialog(clickedLink);
                    if (newStop != null && panel.getAppReference().getUndoRedoManager() != null) {
                        panel.getAppReference().getUndoRedoManager().recordDrtStopAddition(newStop.getId());
                    }
                    panel.onDataChanged();
                    panel.getAppReference().setControlsEnabled(panel.isNetworkLoaded());

                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_TRANSIT_ROUTE) {
            if (SwingUtilities.isLeftMouseButton(e) && panel.getTransitManager() != null) {
                // The check should depend on the expectation.
                boolean stopLayerOK = panel.isExpectingStopForRoute() ? panel.getDrawStops() : true;
                boolean linkLayerOK = !panel.isExpectingStopForRoute() ? panel.getDrawLinks() : true;

                if (!stopLayerOK || !linkLayerOK) {
                    JOptionPane.showMessageDialog(panel, 
                        "Cannot add to route: Ensure 'Show Stops', and 'Show Links' layers are active.", 
                        "Layer Inactive", 
                        JOptionPane.WARNING_MESSAGE);
                    return;
                }
                handleTransitRouteClick(e.getPoint());
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_SNAPPED_TRANSIT_ROUTE) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                PtStopFacility clickedStop = locator.findStopFacilityAtScreenPos(e.getPoint(), 8.0);

                if (clickedStop != null) {
                    if (panel.getStartStopForSnappedRoute() == null) {
                        // --- FIRST CLICK: START sequence ---
                        panel.setStartStopForSnappedRoute(clickedStop);
                        selectionModel.clearAndSelect(clickedStop); // Select the start stop
                        panel.repaint();
                    } else {
                        // --- SECOND CLICK: END sequence and CREATE route ---
                        panel.createAndFinalizeSnappedRoute(panel.getStartStopForSnappedRoute(), clickedStop);

                        PtRoute newRoute = panel.getActiveSnappedRoute();
                        if (newRoute != null && panel.getAppReference().getUndoRedoManager() != null) {
                            PtLine parentLine = panel.getTransitManager().findParentLine(newRoute.getId());
                            if (parentLine != null) {
                                panel.getAppReference().getUndoRedoManager().recordTransitRouteAddition(parentLine.getId(), newRoute.getId());
                            }
                        }
                        if (newRoute != null) {
                            selectionModel.clearSelection();
                            for (PtRouteStop routeStop : newRoute.getPtRouteStops()) {
                                selectionModel.addStopFacilityToSelection(routeStop.getPtStopFacility());
                            }
                            selectionModel.notifyListener();
                        }
                    }
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.EDIT_TRANSIT_ROUTE) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                PtRoute activeRoute = panel.getActiveSnappedRoute();
                // While a batch is active, a press counts as belonging to it if a batch route lies
                // within 32 pixels or the clicked stop is served by a batch route; any other press
                // clears the batch.
                if (activeRoute != null && !activeRouteBatch.isEmpty()) {
                    boolean belongsToActiveBatch = false;
                    List<PtRoute> routesUnderCursor = locator.findTransitRoutesAtScreenPos(e.getPoint(), 32.0);
                    if (routesUnderCursor != null) {
                        for (PtRoute r : activeRouteBatch) if (routesUnderCursor.contains(r)) { belongsToActiveBatch = true; break; }
                    }
                    if (!belongsToActiveBatch) {
                       PtStopFacility clickedStop = locator.findStopFacilityAtScreenPos(e.getPoint(), 16.0);
                       if (clickedStop != null) {
                           for (PtRoute r : activeRouteBatch) if (r.getPtRouteStops().stream().anyMatch(s -> s.getPtStopFacility().getId().equals(clickedStop.getId()))) { belongsToActiveBatch = true; break; }
                       }
                    }
                    if (belongsToActiveBatch) {
                        // A double-click on the active batch starts no drag and leaves the batch
                        // as it is.
                        if (e.getClickCount() == 2) {
                            return;
                        }
                        isDraggingRoute = true; 
                        dragStartPoint = e.getPoint();
                        isDraggingRouteStart = null; 
                        routeEditContexts.clear();

                        Network network = panel.getNetwork();
                        // Find clicked elements at the beginning of the drag
                        PtStopFacility clickedStop = locator.findStopFacilityAtScreenPos(e.getPoint(), 16.0);
                        Link clickedLink = locator.findLinkAtScreenPos(e.getPoint(), 32.0);

                        for (PtRoute r : activeRouteBatch) {
                            List<Id<Link>> fullLinks = new ArrayList<>();
                            // Builds the full link sequence of the route: start link, inner links,
                            // then the end link unless it already closes the list, so a route
                            // whose end link repeats the last inner link does not list it twice.
                            if (r.getNetworkRoute().getStartLinkId() != null) fullLinks.add(r.getNetworkRoute().getStartLinkId());
                            if (r.getNetworkRoute().getLinkIds() != null) fullLinks.addAll(r.getNetworkRoute().getLinkIds());
                            if (r.getNetworkRoute().getEndLinkId() != null && (fullLinks.isEmpty() || !fullLinks.get(fullLinks.size() - 1).equals(r.getNetworkRoute().getEndLinkId()))) {
                                fullLinks.add(r.getNetworkRoute().getEndLinkId());
                            }

                            // --- Locate the clicked position within the route ---
                            int clickedIndex = -1;
                            if (clickedLink != null) {
                                clickedIndex = fullLinks.indexOf(clickedLink.getId());
                            }
                            if (clickedIndex == -1 && clickedStop != null && clickedStop.getLinkId() != null) {
                                clickedIndex = fullLinks.indexOf(clickedStop.getLinkId());
                            }
                            // Fall back to the opposite-direction link of the clicked link
                            if (clickedIndex == -1 && clickedLink != null) {
                                Link oppositeClicked = getOppositeLink(clickedLink, network);
                                if (oppositeClicked != null) {
                                    clickedIndex = fullLinks.indexOf(oppositeClicked.getId());
                                }
                            }

                            if (clickedIndex == -1 && clickedStop != null && clickedStop.getLinkId() != null) {
                                Link stopLink = network.getLinks().get(clickedStop.getLinkId());
                                if (stopLink != null) {
                                    Link oppositeStopLink = getOppositeLink(stopLink, network);
                                    if (oppositeStopLink != null) {
                                        clickedIndex = fullLinks.indexOf(oppositeStopLink.getId());
                                    }
                                }
                            }
                            
                            // When neither the clicked link, the clicked stop's link nor their
                            // opposite-direction links lie on this route, the middle link is used
                            // so every route in the batch still gets an edit context. An empty
                            // route gives index 0, and the anchor loops below would then read an
                            // element that does not exist.
                            if (clickedIndex == -1) {
                                clickedIndex = fullLinks.size() / 2; // Default fallback
                            }

                            Set<Id<Link>> stopLinks = new HashSet<>();
                            for (PtRouteStop stop : r.getPtRouteStops()) {
                                if (stop.getPtStopFacility().getLinkId() != null) {
                                    stopLinks.add(stop.getPtStopFacility().getLinkId());
                                }
                            }

                            // Walks back from the clicked index to the nearest link that carries a
                            // stop of this route; if none is found the anchor stays at index 0,
                            // the route's first link.
                            int anchorStartIdx = 0;
                            for (int i = clickedIndex; i >= 0; i--) {
                                if (stopLinks.contains(fullLinks.get(i))) {
                                    anchorStartIdx = i;
                                    break;
                                }
                            }

                            // Walks forward from the clicked index to the nearest stop link; if
                            // none is found the anchor stays at the last link. Example: with 10
                            // links, a click at index 4 and stop links at 2 and 7 give anchors 2
                            // and 7.
                            int anchorEndIdx = fullLinks.size() - 1;
                            for (int i = clickedIndex; i < fullLinks.size(); i++) {
                                if (stopLinks.contains(fullLinks.get(i))) {
                                    anchorEndIdx = i;
                                    break;
                                }
                            }
                            
                            RouteEditContext ctx = new RouteEditContext();
                            // The prefix keeps links 0 through the start anchor inclusive and the
                            // suffix keeps the end anchor through the last link, so only the
                            // stretch between the two anchors is rerouted while dragging.
                            ctx.prefix = new ArrayList<>(fullLinks.subList(0, anchorStartIdx + 1));
                            ctx.suffix = new ArrayList<>(fullLinks.subList(anchorEndIdx, fullLinks.size()));
                            ctx.anchorStart = network.getLinks().get(fullLinks.get(anchorStartIdx));
                            ctx.anchorEnd = network.getLinks().get(fullLinks.get(anchorEndIdx));

                            // Determine which endpoint is being dragged using the clicked stop
                            ctx.isDraggingStart = null;

                            if (clickedStop != null && !r.getPtRouteStops().isEmpty()) {
                                Id<PtStopFacility> firstStopId = r.getPtRouteStops().get(0).getPtStopFacility().getId();
                                Id<PtStopFacility> lastStopId = r.getPtRouteStops().get(r.getPtRouteStops().size() - 1).getPtStopFacility().getId();

                                // Dragging the first or last stop moves that end of the route, so
                                // the list on that side is emptied and only the far side stays
                                // fixed.
                                if (clickedStop.getId().equals(firstStopId)) {
                                    ctx.isDraggingStart = true;
                                    ctx.prefix = new ArrayList<>(); // Freeze the first stop
                                    // isDraggingRouteStart tracks only the active route; the other
                                    // routes in the batch keep their own direction in their
                                    // contexts.
                                    if (r.equals(activeRoute)) isDraggingRouteStart = true;
                                } else if (clickedStop.getId().equals(lastStopId)) {
                                    ctx.isDraggingStart = false;
                                    ctx.suffix = new ArrayList<>(); // Freeze the last stop
                                    if (r.equals(activeRoute)) isDraggingRouteStart = false;
                                }
                            }
                            routeEditContexts.put(r, ctx);
                        }
                    } else {
                        panel.resetActiveSnappedRoute();
                        activeRouteBatch.clear();
                        panel.getAppReference().getInfoText().append("\nRoute(s) deselected.");
                        panel.repaint();
                    }
                    return;
                }

                List<PtRoute> clickedRoutes = locator.findTransitRoutesAtScreenPos(e.getPoint(), 16.0);
                if (clickedRoutes != null && !clickedRoutes.isEmpty()) {
                    activeRouteBatch.clear();
                    PtRoute routeToActivate = null;

                    // A single hit is activated at once; several hits open a list with every entry
                    // preselected, and cancelling leaves the batch empty and activates no route.
                    if (clickedRoutes.size() == 1) {
                        routeToActivate = clickedRoutes.get(0);
                        activeRouteBatch.add(routeToActivate);
                    } else {
                        String[] routeOptions = clickedRoutes.stream()
                            .map(route -> { PtLine parent = transitManager.findParentLine(route.getId()); String lineIdStr = (parent != null) ? parent.getId().toString() : "UNKNOWN"; return String.format("Line: %s, Route: %s", lineIdStr, route.getId()); })
                            .toArray(String[]::new);
                        JList<String> list = new JList<>(routeOptions);
                        list.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
                        list.setSelectionInterval(0, routeOptions.length - 1);
                        JScrollPane scrollPane = new JScrollPane(list);
                        scrollPane.setPreferredSize(new Dimension(450, 250));
                        int confirm = JOptionPane.showConfirmDialog(panel, scrollPane, "Multiple routes found. Select routes to edit:", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
                        if (confirm == JOptionPane.OK_OPTION) {
                            int[] selectedIndices = list.getSelectedIndices();
                            for (int idx : selectedIndices) activeRouteBatch.add(clickedRoutes.get(idx));
                            if (!activeRouteBatch.isEmpty()) routeToActivate = activeRouteBatch.get(0); 
                        }
                    }
                    if (routeToActivate != null) panel.setActiveSnappedRoute(routeToActivate);
                    return;
                }
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_SNAPPED_TRANSIT_ROUTE_MULTIPLE_STOPS) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                PtStopFacility clickedStop = locator.findStopFacilityAtScreenPos(e.getPoint(), 8.0);
                if (clickedStop != null) {
                    panel.handleMultiStopRouteAdd(clickedStop);
                }
            }            
        } else if (currentMode == QuavaRioPanel.Mode.ADD_NEW_TRANSIT_LINE) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                // Begin the new interactive line drawing process
                panel.buildNewTransitLineStop(panel.getMouseWorldCoords());
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_SWITCH || 
                    currentMode == QuavaRioPanel.Mode.ADD_CROSSING ||
                    currentMode == QuavaRioPanel.Mode.ADD_UNDERPASS ||
                    currentMode == QuavaRioPanel.Mode.ADD_STATION ||
                    currentMode == QuavaRioPanel.Mode.ADD_BIKE_HIGHWAY ||
                    currentMode == QuavaRioPanel.Mode.ADD_BIKE_BRIDGE ||
                    currentMode == QuavaRioPanel.Mode.ADD_BIKE_TUNNEL) {
            if (SwingUtilities.isLeftMouseButton(e)) {
                Set<Id<Node>> preNodes = new HashSet<>(panel.getNetwork().getNodes().keySet());
                Set<Id<Link>> preLinks = new HashSet<>(panel.getNetwork().getLinks().keySet());

                Point2D clickDisplayCoord = panel.getViewState().screenToWorld(e.getPoint());
                MStudioCoord matsimCoord;
                if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
                    matsimCoord = panel.getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(clickDisplayCoord.getX(), clickDisplayCoord.getY()));
                    // Here a failed transform is reported to the user instead of being silently
                    // ignored.
                    if (matsimCoord == null) { JOptionPane.showMessageDialog(panel, "Coordinate transformation failed.", "Error", JOptionPane.ERROR_MESSAGE); return; }
                } else { matsimCoord = new MStudioCoord(clickDisplayCoord.getX(), clickDisplayCoord.getY()); }
                // CALL METHODS ON THE PANEL TO PERFORM ACTIONS AND MODIFY DATA
                switch (currentMode) {
                    case ADD_SWITCH: panel.createSwitch(matsimCoord); break;
                    case ADD_CROSSING: panel.createCrossing(matsimCoord); break;
                    case ADD_UNDERPASS: panel.createUnderpass(matsimCoord); break;
                    case ADD_STATION: panel.createStation(matsimCoord); break;
                    case ADD_BIKE_HIGHWAY: BicycleBuildingBlocks.showDialog(panel.getAppReference(), BicycleBuildingBlocks.Type.HIGHWAY, matsimCoord); break;
                    case ADD_BIKE_BRIDGE: BicycleBuildingBlocks.showDialog(panel.getAppReference(), BicycleBuildingBlocks.Type.BRIDGE, matsimCoord); break;
                    case ADD_BIKE_TUNNEL: BicycleBuildingBlocks.showDialog(panel.getAppReference(), BicycleBuildingBlocks.Type.TUNNEL, matsimCoord); break;
                }
                if (panel.getAppReference().getUndoRedoManager() != null) {
                    Set<Id<Node>> newNodes = new HashSet<>(panel.getNetwork().getNodes().keySet()); newNodes.removeAll(preNodes);
                    Set<Id<Link>> newLinks = new HashSet<>(panel.getNetwork().getLinks().keySet()); newLinks.removeAll(preLinks);
                    if (!newNodes.isEmpty() || !newLinks.isEmpty()) panel.getAppReference().getUndoRedoManager().recordNetworkAddition(newNodes, newLinks);
                }
                panel.onDataChanged();
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_SIGNAL) {
            Link clickedLink = SwingUtilities.isLeftMouseButton(e) ? locator.findEditableLinkAtScreenPos(e.getPoint(), 8.0) : null;
            if (clickedLink != null) panel.getAppReference().placeSignalOn(clickedLink);
        } else if (currentMode == QuavaRioPanel.Mode.ADD_SIGNAL_BLOCK) {
            MStudioCoord blockCoord = SwingUtilities.isLeftMouseButton(e) ? toMatsimCoord(e.getPoint()) : null;
            if (blockCoord != null) panel.getAppReference().askAndInsertSignalBuildingBlock(blockCoord);
        } else if (currentMode == QuavaRioPanel.Mode.ADD_PLAN) {
            // Delegate logic to the panel
            panel.addActivityToPlan(e.getPoint());
            return;
        }
        panel.repaint();
    }

/**
 * Mouse interaction handler of the studio panel. The release of the mouse button finishes
 * drags, selections, zooms and route edits.
 */

    @Override
    public void mouseReleased(MouseEvent e) {
        // Modes with their own drag lifecycle are finished first and return early, so a release in
        // these modes never reaches the right-click or generic handling below.
        switch (panel.getCurrentMode()) {
            case ANNOTATION_MOVE:
                annotationBeingDragged = null;
                dragStartPoint = null;
                panel.repaint(); // Just redraw
                return; // Done
            case ANNOTATION_DRAW:
            case ANNOTATION_HIGHLIGHT:
                if (panel.getAnnotationManager().getCurrentDrawing() != null && panel.getAnnotationManager().getCurrentDrawing().points.size() > 1) {
                    if (panel.getAppReference().getUndoRedoManager() != null) {
                        panel.getAppReference().getUndoRedoManager().recordAnnotationAddition(panel.getAnnotationManager().getCurrentDrawing());
                    }
                }
                panel.getAnnotationManager().finishDrawing();
                panel.getAppReference().rebuildLayerControls();
                panel.onDataChanged();
                panel.repaint();
                return;
            case ADJUST_POLYGON:
                if (polygonVertexBeingDragged != null) {
                    panel.getPainter().invalidatePolygonCache();
                    panel.onDataChanged();
                }
                polygonVertexBeingDragged = null;
                polygonVertexDragStartDisplayCoord = null;
                dragStartPoint = null;
                panel.setPolygonSnapTarget(null);
                panel.repaint();
                return;
            case ADJUST_DRT_AREA:
                vertexBeingDragged = null;
                dragStartPoint = null;
                panel.onDataChanged();
                panel.repaint();
                return;
        }

        // Right-click handling comes after the early-return modes, so in annotation, polygon and
        // DRT modes a right release never opens the context menu here.
        if (isRightClickInteraction || e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
            boolean dragged = false;
            if (dragStartPoint != null) {
                // A press-to-release movement of 5 pixels or more counts as a drag (for example, a
                // 3,4 offset is exactly 5 and counts), so the context menu opens only for a
                // near-stationary right click.
                if (e.getPoint().distance(dragStartPoint) >= CLICK_DRAG_THRESHOLD) {
                    dragged = true;
                }
            }

            if (!dragged) {
                showContextMenu(e);
            }

            // The right-click flag and drag anchors are cleared on every right release, whether or
            // not the menu was shown, so the next left interaction starts clean.
            isRightClickInteraction = false;
            lastMousePosition = null;
            dragStartPoint = null;
            return;
        }

        QuavaRioPanel.Mode currentMode = panel.getCurrentMode();

        if (currentMode == QuavaRioPanel.Mode.MOVE_MAP) {
            lastMousePosition = null;

        } else if (currentMode == QuavaRioPanel.Mode.SELECT) {
            try {
                if (dragStartPoint != null) {
                    double dx_drag = e.getX() - dragStartPoint.getX();
                    double dy_drag = e.getY() - dragStartPoint.getY();
                    double distance = Math.sqrt(dx_drag * dx_drag + dy_drag * dy_drag);
                    // Under 5 pixels of movement the release is treated as a click on a single
                    // item; Ctrl or Shift adds to the existing selection instead of replacing it.
                    if (distance < CLICK_DRAG_THRESHOLD) {
                        handleSingleSelection(e.getPoint(), e.isControlDown() || e.isShiftDown());
                    } else if (panel.getSelectionRectangle() != null && (panel.getSelectionRectangle().getWidth() > 5 || panel.getSelectionRectangle().getHeight() > 5)) {
                        handleBoxSelection(e.isControlDown() || e.isShiftDown());
                    }
                }
            } finally {
                // The finally block clears the rubber band and anchor even when the selection
                // handler throws, so a failed selection never leaves a stale rectangle on screen.
                panel.setSelectionRectangle(null);
                dragStartPoint = null;
                panel.repaint();
            }

        } else if (currentMode == QuavaRioPanel.Mode.SPIDER_VIEW) {
            try {
                if (dragStartPoint != null) {
                    double dx_drag = e.getX() - dragStartPoint.getX();
                    double dy_drag = e.getY() - dragStartPoint.getY();
                    double distance = Math.sqrt(dx_drag * dx_drag + dy_drag * dy_drag);
                    boolean append = e.isControlDown() || e.isShiftDown();

                    if (distance < CLICK_DRAG_THRESHOLD) {
                        handleSpiderSingleSelection(e.getPoint(), append);
                    } else if (panel.getSelectionRectangle() != null && (panel.getSelectionRectangle().getWidth() > 5 || panel.getSelectionRectangle().getHeight() > 5)) {
                        handleSpiderBoxSelection(append);
                    }
                }
            } finally {
                panel.setSelectionRectangle(null);
                dragStartPoint = null;
                panel.repaint();
            }

        } else if (currentMode == QuavaRioPanel.Mode.MOVE_NODE) {
            if (nodeBeingDragged != null) {
                System.out.println("Moved node " + nodeBeingDragged.getId() + " to new position: " + nodeBeingDragged.getCoord());
                // Stops can be moved along with the node, so the transit line and stop caches must
                // be rebuilt before repainting.
                panel.getPainter().invalidateTransitLineCache();
                panel.getPainter().invalidateStopCache();
                nodeBeingDragged = null;
                nodeDragStartDisplayCoord = null;
                stopsToMoveWithNode.clear();
                panel.onDataChanged();
                panel.repaint();
            }
        } else if (currentMode == QuavaRioPanel.Mode.ADD_MULTIPLE_NODES_AND_LINKS) {
            // If we have at least two points, proceed to create the network and save its state for Undo
            if (dragStartPoint != null && panel.getCurrentPathPoints() != null && panel.getCurrentPathPoints().size() > 1) {
                String lengthStr = JOptionPane.showInputDialog(panel,
                        "Enter minimum link length (in meters):",
                        "100.0");
                if (lengthStr != null) {
                    try {
                        double minLength = Double.parseDouble(lengthStr);
                        // Zero or negative lengths are routed into the same error dialog as
                        // unparsable text by throwing NumberFormatException.
                        if (minLength <= 0) {
                            throw new NumberFormatException();
                        }
                        // Snapshot: vor dem Anlegen
                        java.util.Set<Id<Node>> preNodes = new java.util.HashSet<>(panel.getNetwork().getNodes().keySet());
                        java.util.Set<Id<Link>> preLinks = new java.util.HashSet<>(panel.getNetwork().getLinks().keySet());
                        panel.createNodesAndLinksFromPath(new ArrayList<>(panel.getCurrentPathPoints()), minLength);
                        if (panel.getAppReference().getUndoRedoManager() != null) {
                            // Snapshot: danach
                            java.util.Set<Id<Node>> newNodes = new java.util.HashSet<>(panel.getNetwork().getNodes().keySet());
                            newNodes.removeAll(preNodes);
                            java.util.Set<Id<Link>> newLinks = new java.util.HashSet<>(panel.getNetwork().getLinks().keySet());
                            newLinks.removeAll(preLinks);
                            panel.getAppReference().getUndoRedoManager().recordNetworkAddition(newNodes, newLinks);
                        }
                        panel.onDataChanged();
                    } catch (NumberFormatException ex) {
                        JOptionPane.showMessageDialog(panel, "Invalid length. Please enter a positive number.", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
            // The drawing state is reset on every outcome, including a cancelled dialog or an
            // invalid length, so the drawn path is discarded either way.
            panel.resetMultipleNodeLinkDrawingState();
            dragStartPoint = null;

        } else if (currentMode == QuavaRioPanel.Mode.MOVE_SELECTION && isDraggingSelection) {
            isDraggingSelection = false;
            dragStartPoint = null;
            selectionDragStartCoords = null;
            stopsToMoveWithSelection = null;
            panel.onDataChanged();

        } else if (currentMode == QuavaRioPanel.Mode.ROTATE_SELECTED) {
            if (isDraggingSelection) {
                isDraggingSelection = false;
                dragStartPoint = null;
                rotationPivotPoint = null;
                selectionRotationStartCoords = null;
                stopsToMoveWithSelection = null;

                panel.onDataChanged();
                // Rotation changes link geometry, so the link cache is rebuilt after the
                // data-change notification.
                panel.getPainter().invalidateLinkCache();
                panel.repaint();
            }
        } else if (currentMode == QuavaRioPanel.Mode.CONNECT_NETWORK) {
            boolean merged = false;
            // A node is never merged with itself; a release over the dragged node's own id leads
            // to the snap-back below.
            if (nodeToConnect != null && targetNode != null && !nodeToConnect.getId().equals(targetNode.getId())) {
                merged = mergeNodes(nodeToConnect, targetNode);
            }

            // If we didn't merge, snap the node and its stops back to the original position.
            if (!merged && nodeToConnect != null && nodeToConnectOriginalCoord != null) {
                // Each target gets its own new coordinate object, so the node and the stops never
                // share one mutable instance.
                nodeToConnect.setCoord(new MStudioCoord(nodeToConnectOriginalCoord.getX(), nodeToConnectOriginalCoord.getY()));
                for (PtStopFacility stopToMove : stopsToMoveWithNode) {
                    stopToMove.setCoord(new MStudioCoord(nodeToConnectOriginalCoord.getX(), nodeToConnectOriginalCoord.getY()));
                }
            }

            nodeToConnect = null;
            targetNode = null;
            nodeToConnectOriginalCoord = null;
            stopsToMoveWithNode.clear();

            // Invalidate caches and repaint as positions changed
            panel.getPainter().invalidateLinkCache();
            panel.getPainter().invalidateTransitLineCache();
            panel.getPainter().invalidateStopCache();
            panel.repaint();
        } else if (currentMode == QuavaRioPanel.Mode.MOVE_PLAN_ACTIVITY) {
            if (draggedPlanActivityId != null) {
                Person person = panel.getPopulationManager().getPopulation().getPersons().get(draggedPlanActivityId.personId());
                if (person != null) {
                    Plan plan = person.getSelectedPlan();
                    // The stored element index is checked against the current plan size, because
                    // the plan may have changed since the drag began.
                    if (plan != null && draggedPlanActivityId.elementIndex() < plan.getPlanElements().size()) {
                        PlanElement pe = plan.getPlanElements().get(draggedPlanActivityId.elementIndex());
                        if (pe instanceof PlanActivity movedActivity) {
                            // Option A: Move to new facility
                            if (panel.getCurrentSnapFacility() != null) {
                                movedActivity.setFacilityId(panel.getCurrentSnapFacility().getId());
                                panel.getAppReference().getInfoText().append("\nActivity moved to Facility " + panel.getCurrentSnapFacility().getId());
                            }
                            // Option B: Move to empty canvas
                            else {
                                // Only ask if it was previously attached to a facility
                                if (movedActivity.getFacilityId() != null) {
                                    int response = JOptionPane.showConfirmDialog(panel,
                                            "This activity is currently registered at facility " + movedActivity.getFacilityId() + ".\n" +
                                                    "Moving it to an empty location will detach it from the facility.\n\n" +
                                                    "Do you want to continue?", "Detach Activity", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                                    if (response == JOptionPane.YES_OPTION) {
                                        movedActivity.setFacilityId(null);
                                        panel.getAppReference().getInfoText().append("\nActivity detached from facility due to move.");
                                    }
                                    // If NO: We revert the coordinate to the facility's position
                                    else {
                                        if (panel.getFacilitiesManager() != null && panel.getFacilitiesManager().isFacilitiesLoaded()) {
                                            Facility f = panel.getFacilitiesManager().getFacilities().getFacilities().get(movedActivity.getFacilityId());
                                            if (f != null) movedActivity.setCoord(f.getCoord());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                draggedPlanActivityId = null;
                panel.setCurrentSnapFacility(null);
                panel.onDataChanged();
            }
        } else if (currentMode == QuavaRioPanel.Mode.MOVE_FACILITY) {
            if (panel.getFacilityConnectorBeingDragged() != null) {
                // --- Moving the facility connector ---
                Facility f = panel.getFacilityConnectorBeingDragged();
                Link targetLink = panel.getCurrentSnapLink();

                if (targetLink != null) {
                    Id<Link> oldId = f.getLinkId();
                    // Facilities that carry their link only as a "linkId" attribute are read from
                    // there, so the comparison below sees their real current link.
                    if (oldId == null && f.getAttributes().getAttribute("linkId") != null) {
                        oldId = Id.createIdForLink(f.getAttributes().getAttribute("linkId").toString());
                    }

                    // Only update if actually changed
                    if (!targetLink.getId().equals(oldId)) {
                        // Record undo
                        if (panel.getAppReference().getUndoRedoManager() != null) {
                            // The undo state is recorded before the link id changes, so the
                            // snapshot holds the old connector.
                            panel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(java.util.Collections.singletonList(f));
                        }

                        f.setLinkId(targetLink.getId());
                        // Remove old attribute if exists to avoid confusion
                        if (f.getAttributes() != null) f.getAttributes().removeAttribute("linkId");

                        panel.getAppReference().getInfoText().append("\nMoved facility connector from Link " + oldId + " to Link " + targetLink.getId());
                    }
                }
                // Reset
                panel.setFacilityConnectorBeingDragged(null);
                panel.setCurrentSnapLink(null);
                panel.getPainter().invalidateFacilityCache(); // Redraw to remove highlight
                panel.onDataChanged();
                panel.repaint();

            } else if (facilityBeingDragged != null) {
                // --- Moving the facility itself ---
                facilityBeingDragged = null;
                facilityDragStartDisplayCoord = null;
                dragStartPoint = null;
                activitiesAffectedByMove.clear();
                panel.getPainter().invalidateFacilityCache();
                panel.onDataChanged();
            }
        } else if (currentMode == QuavaRioPanel.Mode.EDIT_TRANSIT_ROUTE && isDraggingRoute) {
            try {
                // The update runs only when at least one route produced a dragged path and a batch
                // exists; otherwise only the finally cleanup runs.
                if (!activeDraggedPaths.isEmpty() && panel.getActiveSnappedRoute() != null && !activeRouteBatch.isEmpty()) {

                    PtRoute representativeRoute = panel.getActiveSnappedRoute();
                    List<Id<Link>> newPath = activeDraggedPaths.get(representativeRoute);

                    // Fallback if representative didn't move (use first one found)
                    if (newPath == null) {
                        for (PtRoute r : activeRouteBatch) {
                            if (activeDraggedPaths.containsKey(r)) {
                                representativeRoute = r;
                                newPath = activeDraggedPaths.get(r);
                                break;
                            }
                        }
                    }

                    if (newPath != null) {
                        // --- 1. Calculate Stats ---
                        Network network = panel.getNetwork();

                        // Old Stats
                        double oldLength = 0.0;
                        if (representativeRoute.getNetworkRoute() != null) {
                            for (Id<Link> linkId : MStudioRouteUtils.fullLinkSequence(representativeRoute.getNetworkRoute())) {
                                Link link = network.getLinks().get(linkId);
                                if (link != null) oldLength += link.getLengthMeters();
                            }
                        }
                        // The old length counts the route's start, intermediate and end link ids
                        // and skips ids missing from the network, so it covers the same kind of
                        // full path as the new length below.
                        String oldRouteInfo = String.format("Stops: %d, Length: %.0f m", representativeRoute.getPtRouteStops().size(), oldLength);

                        // New Stats
                        double newLength = 0.0;
                        int newStopCount = 0;
                        Set<Id<PtStopFacility>> stopsFound = new HashSet<>();

                        // Each stop is counted once through stopsFound, even when it is reached
                        // both directly and through a loop link.
                        for (Id<Link> linkId : newPath) {
                            Link link = network.getLinks().get(linkId);
                            if (link != null) newLength += link.getLengthMeters();

                            // Check Direct
                            for (PtStopFacility stop : transitManager.getTransitSchedule().getFacilities().values()) {
                                if (linkId.equals(stop.getLinkId())) {
                                    if (!stopsFound.contains(stop.getId())) {
                                        newStopCount++;
                                        stopsFound.add(stop.getId());
                                    }
                                }
                            }
                            if (link == null) continue;
                            // Check stops on loop links at the link's end node
                            for (Link outlink : link.getToNode().getOutgoingLinks().values()) {
                                if (outlink.getToNode().getId().equals(outlink.getFromNode().getId())) {
                                    for (PtStopFacility stop : transitManager.getTransitSchedule().getFacilities().values()) {
                                        if (outlink.getId().equals(stop.getLinkId())) {
                                            if (!stopsFound.contains(stop.getId())) {
                                                newStopCount++;
                                                stopsFound.add(stop.getId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        String newRouteInfo = String.format("Stops: %d, Length: %.0f m", newStopCount, newLength);

                        // --- 2. Prepare Batch & Check U-Turns ---
                        List<PtRoute> updatedRoutes = new ArrayList<>();
                        List<PtRoute> skippedRoutes = new ArrayList<>();

                        // Batch routes with no computed path are kept out of the update and only
                        // reported to the user.
                        for (PtRoute r : activeRouteBatch) {
                            if (activeDraggedPaths.containsKey(r)) {
                                updatedRoutes.add(r);
                            } else {
                                skippedRoutes.add(r);
                            }
                        }

                        // U-Turn Check
                        boolean hasUturn = false;
                        for (PtRoute r : updatedRoutes) {
                            List<Id<Link>> p = activeDraggedPaths.get(r);
                            if (p == null) continue;

                            // WICHTIG: Old Path muss ALLE Links enthalten (Anfang + Mitte + Ende),
                            // damit er mit dem neuen vollen Pfad vergleichbar ist.
                            List<Id<Link>> oldFullPath = new ArrayList<>();
                            // Start and end links are added around the intermediate ids, and the
                            // end link is left out when it already ends the list, so a route that
                            // starts and ends on one link is not counted twice.
                            if (r.getNetworkRoute() != null) {
                                if (r.getNetworkRoute().getStartLinkId() != null)
                                    oldFullPath.add(r.getNetworkRoute().getStartLinkId());
                                if (r.getNetworkRoute().getLinkIds() != null)
                                    oldFullPath.addAll(r.getNetworkRoute().getLinkIds());
                                if (r.getNetworkRoute().getEndLinkId() != null)
                                    if (oldFullPath.isEmpty() || !oldFullPath.get(oldFullPath.size() - 1).equals(r.getNetworkRoute().getEndLinkId())) {
                                        oldFullPath.add(r.getNetworkRoute().getEndLinkId());
                                    }
                            }

                            // Jetzt vergleichen wir Äpfel mit Äpfeln (Volle Pfade mit Duplikaten-Check)
                            int oldRepeats = countDirectionalRepeats(oldFullPath, network);
                            int newRepeats = countDirectionalRepeats(p, network);

                            // Only an increase in repeated or reversed segments compared to the
                            // old path raises the warning, so loops already in the route do not
                            // trigger it; the first such route is enough.
                            if (newRepeats > oldRepeats) {
                                hasUturn = true;
                                break; // Genug Warnungen
                            }
                        }

                        String uTurnWarning = hasUturn ?
                                "\n\n⚠️ WARNING: The path contains a U-turn or loop (travels the same segment multiple times or in both directions). " +
                                        "This usually happens if you forgot to detach a stop that is no longer on the path." : "";

                        String skipWarning = "";
                        if (!skippedRoutes.isEmpty()) {
                            skipWarning = "\n\n⚠️ NOTE: " + skippedRoutes.size() + " route(s) will NOT be updated because no valid opposite links were found for their direction, e.g., 1-way streets. Please adjust these routes individually.";
                        }

                        // --- 3. Confirm ---
                        String message = "Do you want to update " + updatedRoutes.size() + " transit route(s)?\n\n" +
                                "Representative Route: " + representativeRoute.getId() + "\n" +
                                "Current Route: " + oldRouteInfo + "\n" +
                                "New Path:      " + newRouteInfo +
                                uTurnWarning +
                                skipWarning;

                        int choice = JOptionPane.showConfirmDialog(panel, message,
                                "Confirm Route Update",
                                JOptionPane.YES_NO_OPTION,
                                hasUturn || !skippedRoutes.isEmpty() ? JOptionPane.WARNING_MESSAGE : JOptionPane.QUESTION_MESSAGE);

                        // --- 4. Execute ---
                        if (choice == JOptionPane.YES_OPTION) {

                            java.util.function.Consumer<String> logger = panel.getAppReference().getInfoText()::append;

                            // Undo Record
                            if (panel.getAppReference().getUndoRedoManager() != null) {
                                // One undo record covers all routes updated in this batch, taken
                                // before any of them changes.
                                panel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(updatedRoutes);
                            }

                            for (PtRoute r : updatedRoutes) {
                                List<Id<Link>> routeFullPath = activeDraggedPaths.get(r);
                                if (routeFullPath != null) {
                                    // The manager receives the full path: on routes whose stops
                                    // stand on ordinary links, the first and last links carry the
                                    // end stops.
                                    transitManager.updateRoutePathAndStops(r, routeFullPath, logger);
                                    panel.getAppReference().getInfoText().append("\nRoute " + r.getId() + " updated.");
                                }
                            }

                            if (!skippedRoutes.isEmpty()) {
                                panel.getAppReference().getInfoText().append("\n" + skippedRoutes.size() + " route(s) were skipped due to missing opposite links.");
                            }


                            // --- Refresh Selection ---
                            selectionModel.clearSelection();
                            for (PtRoute r : updatedRoutes) {
                                // Find fresh instance of the route in the schedule
                                PtLine parentLine = transitManager.findParentLine(r.getId());
                                if (parentLine != null) {
                                    PtRoute freshRoute = parentLine.getRoutes().get(r.getId());
                                    if (freshRoute != null) {
                                        for (PtRouteStop routeStop : freshRoute.getPtRouteStops()) {
                                            selectionModel.addStopFacilityToSelection(routeStop.getPtStopFacility());
                                        }
                                    }
                                }
                            }
                            // The listener is notified once, after all stops are added, rather
                            // than for each stop.
                            selectionModel.notifyListener();

                            panel.onDataChanged();
                        } else {
                            panel.getAppReference().getInfoText().append("\nRoute update cancelled.");
                        }
                    } else {
                        // No dragged path for any route in the batch
                        return;
                    }
                }
            } finally {
                // The finally block ends the route drag on every exit, including the early return
                // and a cancelled dialog, and removes the temporary path preview.
                isDraggingRoute = false;
                isDraggingRouteStart = null;
                dragStartPoint = null;
                routeEditContexts.clear();
                activeDraggedPaths.clear();
                activeDraggedIntermediatePaths.clear();
                panel.setTemporarySnappedPath(null); // Global reset
                panel.repaint();
            }

        } else if (currentMode == QuavaRioPanel.Mode.ZOOM_IN || currentMode == QuavaRioPanel.Mode.ZOOM_OUT) {
            // Zoom boxes need more than 10 pixels in one dimension; smaller drags and plain clicks
            // step the zoom by a factor of 1.05 around the cursor instead.
            if (dragStartPoint != null && panel.getSelectionRectangle() != null && (panel.getSelectionRectangle().getWidth() > ZOOM_BOX_MIN_SIZE_PX || panel.getSelectionRectangle().getHeight() > ZOOM_BOX_MIN_SIZE_PX)) {
                Point2D worldTopLeft = viewState.screenToWorld(new Point2D.Double(panel.getSelectionRectangle().getMinX(), panel.getSelectionRectangle().getMinY()));
                Point2D worldBottomRight = viewState.screenToWorld(new Point2D.Double(panel.getSelectionRectangle().getMaxX(), panel.getSelectionRectangle().getMaxY()));
                // The screen corners are sorted with min and abs because a screen top-left can map
                // to the world bottom-left when the y axis is flipped.
                Rectangle2D.Double worldRectInDisplayCrs = new Rectangle2D.Double(Math.min(worldTopLeft.getX(), worldBottomRight.getX()), Math.min(worldTopLeft.getY(), worldBottomRight.getY()), Math.abs(worldTopLeft.getX() - worldBottomRight.getX()), Math.abs(worldTopLeft.getY() - worldBottomRight.getY()));
                if (currentMode == QuavaRioPanel.Mode.ZOOM_IN) {
                    viewState.zoomToBox(worldRectInDisplayCrs);
                } else {
                    Point2D rectCenterScreen = new Point2D.Double(panel.getSelectionRectangle().getCenterX(), panel.getSelectionRectangle().getCenterY());
                    Point2D worldCenterDisplay = viewState.screenToWorld(rectCenterScreen);
                    // Zoom-out by box centres the view on the box and divides the scale by about
                    // 1.575, whatever size the box is.
                    viewState.setTransform(worldCenterDisplay.getX(), worldCenterDisplay.getY(), viewState.getScale() / 1.5750000000000002);
                }
            } else {
                Point2D mouseWorldDisplayPos = viewState.screenToWorld(e.getPoint());
                if (currentMode == QuavaRioPanel.Mode.ZOOM_IN) {
                    viewState.zoom(CLICK_ZOOM_FACTOR, mouseWorldDisplayPos);
                } else {
                    viewState.zoom(1.0 / CLICK_ZOOM_FACTOR, mouseWorldDisplayPos);
                }
            }
            panel.setSelectionRectangle(null);
            dragStartPoint = null;
            panel.repaint();
        } else if (currentMode == QuavaRioPanel.Mode.MOVE_COUNT) {
            if (panel.getCountBeingDragged() != null) {
                Link targetLink = panel.getCurrentSnapLink();

                // Dropping a count on its own link, or away from any link, asks nothing and
                // changes nothing.
                if (targetLink != null && !targetLink.getId().equals(panel.getCountBeingDragged().getLinkId())) {
                    // Ask for confirmation
                    int confirm = JOptionPane.showConfirmDialog(panel,
                            "Move count station '" + panel.getCountBeingDragged().getStationName() + "' to Link " + targetLink.getId() + "?",
                            "Confirm Move", JOptionPane.YES_NO_OPTION);

                    if (confirm == JOptionPane.YES_OPTION) {
                        Counts container = panel.getCountsManager().getCounts();

                        // 1. Old and new link IDs
                        Id<Link> oldId = panel.getCountBeingDragged().getLinkId();
                        Id<Link> newId = targetLink.getId();

                        // Check if new link already has a count
                        if (container.getCounts().containsKey(newId)) {
                            JOptionPane.showMessageDialog(panel, "A count station already exists on the target link.", "Move Failed", JOptionPane.ERROR_MESSAGE);
                        } else {
                            // 2. Create new one with the same content and delete the old one

                            CountStation oldCount = panel.getCountBeingDragged();
                            String oldName = oldCount.getStationName();
                            // The measurements map is read before removal, and each measurement is
                            // copied value by value into the new station, which is created under
                            // the new link key with the same name.
                            Map<String, CountMeasurement> oldMeasurements = oldCount.getMeasurements();

                            // Remove old
                            container.getCounts().remove(oldId);

                            // Create new; it keeps the old station's id, X/Y, ref type,
                            // description and attributes
                            CountStation newCount = container.createAndAddCount(newId, oldName);
                            newCount.setId(oldCount.getId());
                            newCount.setX(oldCount.getX());
                            newCount.setY(oldCount.getY());
                            newCount.setRefType(oldCount.getRefType());
                            newCount.setDescription(oldCount.getDescription());
                            for (Map.Entry<String, de.quavario.simInfra.MStudioAttributes.AttributeEntry> a : oldCount.getAttributes().getEntries()) {
                                newCount.getAttributes().putAttribute(a.getKey(), a.getValue().getValue(), a.getValue().getClassName());
                            }

                            // Copy measurements
                            for (Map.Entry<String, CountMeasurement> entry : oldMeasurements.entrySet()) {
                                CountMeasurement mOld = entry.getValue();
                                CountMeasurement mNew = newCount.createMeasurement(mOld.getNetworkMode(), mOld.getType(), mOld.getInterval());
                                for (Map.Entry<Double, Double> valEntry : mOld.getValues().entrySet()) {
                                    mNew.addValue(valEntry.getKey(), valEntry.getValue());
                                }
                            }

                            if (panel.getAppReference().getUndoRedoManager() != null) {
                                // The undo record gets the old station object and the new link id,
                                // since the station itself was replaced rather than moved.
                                panel.getAppReference().getUndoRedoManager().recordCountMove(oldCount, newId);
                            }
                            panel.getAppReference().getInfoText().append("\nMoved count station from Link " + oldId + " to Link " + newId);
                        }
                    }
                }

                // Reset
                panel.setCountBeingDragged(null);
                panel.setCurrentSnapLink(null);
                panel.onDataChanged();
                panel.repaint();
            }

        } else if (currentMode == QuavaRioPanel.Mode.EXPORT_3D) {
            // Wenn ein Rechteck gezogen wurde
            if (dragStartPoint != null && panel.getSelectionRectangle() != null &&
                    (panel.getSelectionRectangle().getWidth() > 5 || panel.getSelectionRectangle().getHeight() > 5)) {

                // 1. Bildschirm-Rechteck -> Welt-Koordinaten (Display CRS)
                Point2D worldTopLeft = viewState.screenToWorld(new Point2D.Double(
                        panel.getSelectionRectangle().getMinX(), panel.getSelectionRectangle().getMinY()));
                Point2D worldBottomRight = viewState.screenToWorld(new Point2D.Double(
                        panel.getSelectionRectangle().getMaxX(), panel.getSelectionRectangle().getMaxY()));

                // Dies ist unsere Auswahl im "Display CRS"
                Envelope displayBounds = new Envelope(
                        worldTopLeft.getX(), worldBottomRight.getX(),
                        worldTopLeft.getY(), worldBottomRight.getY()
                );

                // By default the selection is passed on as is, taking the network and display
                // coordinates to be the same system.
                Envelope matsimBounds = displayBounds; // Standard: Das Netzwerk nutzt das gleiche System wie der Display-Mode.

                // 2. Rückwärts-Transformation (Display -> Lokales System), falls nötig
                if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                    // Transformiere Display CRS ZURÜCK nach Lokalem System
                    // displayBounds Min/Max sind die Ecken des Viewports
                    MStudioCoord lowerCorner = transformer.transformOsmToMatsim(new MStudioCoord(displayBounds.getMinX(), displayBounds.getMaxY()));
                    MStudioCoord upperCorner = transformer.transformOsmToMatsim(new MStudioCoord(displayBounds.getMaxX(), displayBounds.getMinY()));

                    if (lowerCorner != null && upperCorner != null) {
                        // Wir bauen den Envelope im Lokalen System (Network CRS)
                        matsimBounds = new Envelope(lowerCorner.getX(), upperCorner.getX(), upperCorner.getY(), lowerCorner.getY());
                    }
                }

                // 3. Starten mit den korrekten Grenzen
                panel.launch3dViewer(matsimBounds);
            }

            // Reset
            panel.setSelectionRectangle(null);
            dragStartPoint = null;
            panel.repaint();
        }

        // Cleared after every mode branch, so a map pan never continues from a previous press.
        lastMousePosition = null;
    }

/**
 * Turns mouse drags on the panel into mode-specific edits. Display (world) coordinates may differ
 * from the stored native coordinates when the OSM background is shown, so every stored position is
 * converted back before it is written.
 */

    @Override
    public void mouseDragged(MouseEvent e) {
        // The world position under the cursor is updated before any mode runs, so the modes that
        // read getMouseWorldCoords see this event's position and not the previous one.
        panel.setMouseWorldCoords(viewState.screenToWorld(e.getPoint()));

        // A right-button drag always pans, whatever the current mode, and skips all of the mode
        // handling below.
        if (isRightClickInteraction) {
            if (lastMousePosition != null) {
                double dxScreen = e.getX() - lastMousePosition.getX();
                double dyScreen = e.getY() - lastMousePosition.getY();
                // Screen y grows downward and world y grows upward, so x is negated and y is not.
                // A 20 px drag to the right at scale 2 pans by -10 world units in x.
                viewState.pan(-dxScreen / viewState.getScale(), dyScreen / viewState.getScale());
                // Resetting the anchor on every event makes each pan step relative to the previous
                // event rather than to the press point, so the deltas never add up twice.
                lastMousePosition = e.getPoint();
                panel.repaint();
            }
            return;
        }

        QuavaRioPanel.Mode currentMode = panel.getCurrentMode();

        switch (currentMode) {
            case ANNOTATION_MOVE:
                // The drag offset keeps the grab point at the same place inside the box. Without
                // it, the box's top-left corner would jump to the cursor.
                if (annotationBeingDragged instanceof AnnotationManager.Comment && dragStartPoint != null) {
                    // 1. Calculate where the top-left of the box should be on the screen
                    Point2D newScreenTopLeft = new Point2D.Double(
                            e.getPoint().getX() - annotationDragOffset.getX(),
                            e.getPoint().getY() - annotationDragOffset.getY()
                    );

                    // 2. Convert that screen position to the correct world coordinate
                    Point2D newDisplayWorldPos = panel.getViewState().screenToWorld(newScreenTopLeft);

                    // 3. Convert the final world coordinate back to native coordinates for storage
                    MStudioCoord newNativePosition;
                    if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
                        newNativePosition = panel.getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(newDisplayWorldPos.getX(), newDisplayWorldPos.getY()));
                    } else {
                        newNativePosition = new MStudioCoord(newDisplayWorldPos.getX(), newDisplayWorldPos.getY());
                    }

                    // A failed OSM-to-native transform returns null here. The event is then
                    // ignored, and the annotation keeps its last valid position.
                    if (newNativePosition != null) {
                        ((AnnotationManager.Comment) annotationBeingDragged).position = newNativePosition;
                        panel.repaint();
                    }
                }
                break;
            case ANNOTATION_DRAW:
            case ANNOTATION_HIGHLIGHT:
                MStudioCoord dragPointNative;
                Point2D dragPointDisplay = panel.getMouseWorldCoords();
                if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
                    dragPointNative = panel.getCoordinateTransformer().transformOsmToMatsim(new MStudioCoord(dragPointDisplay.getX(), dragPointDisplay.getY()));
                } else {
                    dragPointNative = new MStudioCoord(dragPointDisplay.getX(), dragPointDisplay.getY());
                }
                // Points that cannot be transformed are dropped, so the stroke never gets a null
                // vertex.
                if (dragPointNative == null) return;
                panel.getAnnotationManager().addPointToCurrentDrawing(new Point2D.Double(dragPointNative.getX(), dragPointNative.getY()));
                panel.repaint();
                break;
            case ADJUST_POLYGON:
                if (polygonVertexBeingDragged != null && dragStartPoint != null && polygonVertexDragStartDisplayCoord != null) {
                    double dxScreen = e.getX() - dragStartPoint.getX();
                    double dyScreen = e.getY() - dragStartPoint.getY();

                    MStudioCoord newDisplayCoord = new MStudioCoord(
                            polygonVertexDragStartDisplayCoord.getX() + (dxScreen / viewState.getScale()),
                            polygonVertexDragStartDisplayCoord.getY() - (dyScreen / viewState.getScale())
                    );

                    MStudioCoord newNativePolygonCoord;
                    if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
                        newNativePolygonCoord = panel.getCoordinateTransformer().transformOsmToMatsim(newDisplayCoord);
                    } else {
                        newNativePolygonCoord = newDisplayCoord;
                    }
                    if (newNativePolygonCoord != null) {
                        // The snap radius of 10 screen pixels is turned into world units, for
                        // example 5 units at scale 2, so snapping feels the same at every zoom
                        // level. Holding Shift turns snapping off.
                        MStudioCoord snapTarget = e.isShiftDown() ? null : panel.getPolygonManager().findSnapTarget(newNativePolygonCoord, POLYGON_SNAP_TOLERANCE_PX / viewState.getScale(), polygonVertexBeingDragged);
                        panel.setPolygonSnapTarget(snapTarget);
                        panel.getPolygonManager().moveVertex(polygonVertexBeingDragged, snapTarget != null ? snapTarget : newNativePolygonCoord);
                        // The polygon cache is cleared after the vertex moves. Otherwise the old
                        // shape would be repainted.
                        panel.getPainter().invalidatePolygonCache();
                        panel.repaint();
                    }
                }
                break;
            case ADJUST_DRT_AREA:
                if (vertexBeingDragged != null && dragStartPoint != null) {
                    double dx_screen = e.getX() - dragStartPoint.getX();
                    double dy_screen = e.getY() - dragStartPoint.getY();

                    double dx_world_display = dx_screen / viewState.getScale();
                    double dy_world_display = -dy_screen / viewState.getScale(); // Y-flipped

                    MStudioCoord newDisplayCoord = new MStudioCoord(
                            vertexDragStartDisplayCoord.getX() + dx_world_display,
                            vertexDragStartDisplayCoord.getY() + dy_world_display
                    );

                    MStudioCoord newNativeCoord;
                    if (panel.getDrawOsmBackground() && panel.getCoordinateTransformer().isTransformNeeded()) {
                        newNativeCoord = panel.getCoordinateTransformer().transformOsmToMatsim(newDisplayCoord);
                    } else {
                        newNativeCoord = newDisplayCoord;
                    }

                    if (newNativeCoord != null) {
                        vertexBeingDragged.coord = newNativeCoord;
                        // The DRT polygon is rebuilt from its vertices, so it must be rebuilt
                        // after every vertex change.
                        panel.getDrtAreaManager().rebuildPolygon();
                        panel.repaint();
                    }
                }
                break;
            case MEASURE:
                // In freehand measuring, every drag event adds a point. In the other measuring
                // mode, the panel only repaints, presumably to redraw the rubber band to the
                // cursor.
                if (panel.isFreehandMeasurement()) {
                    panel.addMeasurementPoint(e.getPoint(), true);
                } else {
                    panel.repaint();
                }
                break;
            case MOVE_MAP:
                if (lastMousePosition != null) {
                    double dxScreen = e.getX() - lastMousePosition.getX();
                    double dyScreen = e.getY() - lastMousePosition.getY();

                    viewState.pan(-dxScreen / viewState.getScale(), dyScreen / viewState.getScale());

                    lastMousePosition = e.getPoint();
                    panel.repaint();
                }
                break;
            case MOVE_NODE:
                if (nodeBeingDragged != null && nodeDragStartDisplayCoord != null && dragStartPoint != null) {
                    double dx_screen = e.getX() - dragStartPoint.getX();
                    double dy_screen = e.getY() - dragStartPoint.getY();

                    double dx_world_display = dx_screen / viewState.getScale();
                    double dy_world_display = -dy_screen / viewState.getScale();

                    Point2D.Double newDisplayCoord = new Point2D.Double(
                            nodeDragStartDisplayCoord.getX() + dx_world_display,
                            nodeDragStartDisplayCoord.getY() + dy_world_display
                    );

                    // Transformation Step
                    MStudioCoord newMatsimCoord;
                    if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                        newMatsimCoord = transformer.transformOsmToMatsim(
                                new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY()));
                        // A failed transform returns from the whole handler, so the node and its
                        // attached stops stay where they were for this event.
                        if (newMatsimCoord == null) return;
                    } else {
                        newMatsimCoord = new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY());
                    }

                    nodeBeingDragged.setCoord(newMatsimCoord);

                    //move stops
                    for (PtStopFacility stopToMove : stopsToMoveWithNode) {
                        // Each stop gets its own new coordinate object, so it does not share an
                        // instance with the node.
                        stopToMove.setCoord(new MStudioCoord(newMatsimCoord.getX(), newMatsimCoord.getY()));
                    }

                    // Links, transit lines and stops are all drawn from node positions, so all
                    // three caches must be cleared together.
                    panel.getPainter().invalidateLinkCache();
                    panel.getPainter().invalidateTransitLineCache();
                    panel.getPainter().invalidateStopCache();
                    panel.repaint();
                }
                break;
            case MOVE_FACILITY:
                // While a facility connector is being dragged, only the snap link under the cursor
                // is shown. The facility itself does not move.
                if (panel.getFacilityConnectorBeingDragged() != null) {
                    Link snapLink = locator.findLinkAtScreenPos(e.getPoint(), 30.0);
                    panel.setCurrentSnapLink(snapLink);
                    panel.repaint();
                } else if (facilityBeingDragged != null) {
                    double dx_screen = e.getX() - dragStartPoint.getX();
                    double dy_screen = e.getY() - dragStartPoint.getY();

                    double dx_world_display = dx_screen / viewState.getScale();
                    double dy_world_display = -dy_screen / viewState.getScale();

                    Point2D.Double newDisplayCoord = new Point2D.Double(
                            facilityDragStartDisplayCoord.getX() + dx_world_display,
                            facilityDragStartDisplayCoord.getY() + dy_world_display
                    );

                    // Transformation Step
                    MStudioCoord newMatsimCoord = panel.getDrawOsmBackground() && transformer.isTransformNeeded()
                            ? transformer.transformOsmToMatsim(new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY()))
                            : new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY());

                    if (newMatsimCoord != null) {
                        facilityBeingDragged.setCoord(newMatsimCoord);

                        // Also update the plan activities affected by this move.
                        for (PlanActivity act : activitiesAffectedByMove) {
                            act.setCoord(newMatsimCoord);
                        }

                        // The plan caches are cleared only when some activity actually moved.
                        if (!activitiesAffectedByMove.isEmpty()) {
                            panel.getPainter().invalidatePlanLegCache();
                            panel.getPainter().invalidatePlanActivityCache();
                        }

                        panel.repaint();
                    }
                }
                break;
            case MOVE_PLAN_ACTIVITY:
                if (draggedPlanActivityId != null) {
                    // Snapping to a facility within 8 px takes the facility's native coordinate
                    // directly, so no transform is done for it.
                    Facility snapFacility = locator.findFacilityAtScreenPos(e.getPoint(), 8.0);
                    MStudioCoord newMatsimCoord;

                    if (snapFacility != null) {
                        newMatsimCoord = snapFacility.getCoord();
                        panel.setCurrentSnapFacility(snapFacility);
                    } else {
                        panel.setCurrentSnapFacility(null);
                        Point2D newDisplayCoord = panel.getMouseWorldCoords();
                        if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                            newMatsimCoord = transformer.transformOsmToMatsim(new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY()));
                        } else {
                            newMatsimCoord = new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY());
                        }
                    }

                    if (newMatsimCoord != null) {
                        panel.getPopulationManager().moveActivity(draggedPlanActivityId, newMatsimCoord);
                        panel.getPainter().invalidatePlanLegCache();
                        panel.getPainter().invalidatePlanActivityCache();
                        panel.repaint();
                    }
                }
                break;
            case MOVE_COUNT:
                if (panel.getCountBeingDragged() != null) {
                    Link snapLink = locator.findLinkAtScreenPos(e.getPoint(), 30.0);
                    panel.setCurrentSnapLink(snapLink);
                    panel.repaint();
                }
                break;
            case MOVE_SELECTION:
                if (isDraggingSelection) {
                    double dx_screen = e.getX() - dragStartPoint.getX();
                    double dy_screen = e.getY() - dragStartPoint.getY();

                    double dx_world_display = dx_screen / viewState.getScale();
                    double dy_world_display = -dy_screen / viewState.getScale();

                    for (Node node : selectionModel.getSelectedNodes()) {
                        // Start coordinates are stored in native form and turned into display form
                        // again on each event. Nodes that were not captured when the drag began
                        // are skipped.
                        MStudioCoord originalMatsimCoord = selectionDragStartCoords.get(node.getId());
                        if (originalMatsimCoord == null) continue;

                        MStudioCoord originalDisplayCoord = locator.getDisplayCoord(originalMatsimCoord);

                        Point2D.Double newDisplayCoord = new Point2D.Double(
                                originalDisplayCoord.getX() + dx_world_display,
                                originalDisplayCoord.getY() + dy_world_display
                        );

                        MStudioCoord newMatsimCoord;
                        if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                            newMatsimCoord = transformer.transformOsmToMatsim(new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY()));
                        } else {
                            newMatsimCoord = new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY());
                        }

                        if (newMatsimCoord != null) {
                            node.setCoord(newMatsimCoord);
                        }
                    }

                    // Stops take on their parent node's coordinate after all nodes have moved.
                    // This is why stops follow nodes even when a transform failed and the node
                    // kept its old position. A stop is looked up first in the transit schedule and
                    // then in the DRT schedule.
                    if (stopsToMoveWithSelection != null) {
                        for (Map.Entry<Id<PtStopFacility>, Id<Node>> entry : stopsToMoveWithSelection.entrySet()) {
                            PtStopFacility stop = panel.getTransitManager().getTransitSchedule().getFacilities().get(entry.getKey());
                            if (stop == null && panel.getDrtStopsManager() != null) {
                                stop = panel.getDrtStopsManager().getDrtSchedule().getFacilities().get(entry.getKey());
                            }
                            Node parentNode = panel.getNetwork().getNodes().get(entry.getValue());
                            if (stop != null && parentNode != null) {
                                stop.setCoord(parentNode.getCoord());
                            }
                        }
                    }

                    panel.getPainter().invalidateLinkCache();
                    panel.getPainter().invalidateTransitLineCache();
                    panel.getPainter().invalidateStopCache();
                    panel.repaint();
                }
                break;
            case ROTATE_SELECTED:
                if (isDraggingSelection) {
                    Point2D currentMouseWorldPos = viewState.screenToWorld(e.getPoint());

                    // The rotation angle is the change in the cursor's bearing around the pivot
                    // since the press. The rotation is worked out in display space, so the node
                    // positions are not distorted when a transform is in use.
                    double currentAngle = Math.atan2(
                            currentMouseWorldPos.getY() - rotationPivotPoint.getY(),
                            currentMouseWorldPos.getX() - rotationPivotPoint.getX()
                    );

                    double deltaAngle = currentAngle - initialRotationAngle;

                    for (Node node : selectionModel.getSelectedNodes()) {
                        MStudioCoord originalMatsimCoord = selectionRotationStartCoords.get(node.getId());
                        if (originalMatsimCoord == null) continue;

                        MStudioCoord originalDisplayCoord = locator.getDisplayCoord(originalMatsimCoord);

                        double dx = originalDisplayCoord.getX() - rotationPivotPoint.getX();
                        double dy = originalDisplayCoord.getY() - rotationPivotPoint.getY();

                        // Standard 2D rotation about the pivot. For example, with dx=1, dy=0 and a
                        // delta of 90 degrees, the node lands at pivot+(0,1).
                        double rotatedX = rotationPivotPoint.getX() + dx * Math.cos(deltaAngle) - dy * Math.sin(deltaAngle);
                        double rotatedY = rotationPivotPoint.getY() + dx * Math.sin(deltaAngle) + dy * Math.cos(deltaAngle);

                        MStudioCoord newMatsimCoord;
                        if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
                            newMatsimCoord = transformer.transformOsmToMatsim(new MStudioCoord(rotatedX, rotatedY));
                        } else {
                            newMatsimCoord = new MStudioCoord(rotatedX, rotatedY);
                        }

                        if (newMatsimCoord != null) {
                            node.setCoord(newMatsimCoord);
                        }
                    }

                    //Move stops
                    if (stopsToMoveWithSelection != null) {
                        for (Map.Entry<Id<PtStopFacility>, Id<Node>> entry : stopsToMoveWithSelection.entrySet()) {
                            PtStopFacility stop = panel.getTransitManager().getTransitSchedule().getFacilities().get(entry.getKey());
                            if (stop == null && panel.getDrtStopsManager() != null) {
                                stop = panel.getDrtStopsManager().getDrtSchedule().getFacilities().get(entry.getKey());
                            }
                            Node parentNode = panel.getNetwork().getNodes().get(entry.getValue());
                            if (stop != null && parentNode != null) {
                                stop.setCoord(parentNode.getCoord());
                            }
                        }
                    }

                    panel.getPainter().invalidateLinkCache();
                    panel.getPainter().invalidateTransitLineCache();
                    panel.getPainter().invalidateStopCache();
                    panel.repaint();
                }
                break;
            case CONNECT_NETWORK:
                // The node follows the cursor exactly, without a press offset. The nearest node
                // within 30 is then kept as the connect target, and it can be null.
                if (nodeToConnect == null) break;

                Point2D newDisplayCoord = viewState.screenToWorld(e.getPoint());
                MStudioCoord newMatsimCoord = panel.getDrawOsmBackground() && transformer.isTransformNeeded()
                        ? transformer.transformOsmToMatsim(new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY()))
                        : new MStudioCoord(newDisplayCoord.getX(), newDisplayCoord.getY());

                if (newMatsimCoord != null) {
                    nodeToConnect.setCoord(newMatsimCoord);

                    for (PtStopFacility stopToMove : stopsToMoveWithNode) {
                        stopToMove.setCoord(newMatsimCoord);
                    }
                }

                // The search starts from the node's position that was just updated.
                targetNode = locator.findNearestNode(nodeToConnect, 30.0);

                panel.getPainter().invalidateLinkCache();
                panel.getPainter().invalidateTransitLineCache();
                panel.getPainter().invalidateStopCache();
                panel.repaint();
                break;
            case ADD_MULTIPLE_NODES_AND_LINKS:
                // Path points are only added after a press has been recorded.
                if (dragStartPoint == null) {
                    break;
                }

                panel.getCurrentPathPoints().add(panel.getMouseWorldCoords());
                panel.repaint();
                break;

            case EDIT_TRANSIT_ROUTE:
                if (isDraggingRoute) {
                    panel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

                    Link viaLink = null;
                    PtStopFacility stopUnderMouse = locator.findStopFacilityAtScreenPos(e.getPoint(), 8.0);
                    // A stop under the cursor makes its link the via link. Bare links are only
                    // picked while dragging a via point, when isDraggingRouteStart is null, so
                    // start and end drags snap only to stops.
                    if (stopUnderMouse != null && stopUnderMouse.getLinkId() != null) {
                        viaLink = panel.getNetwork().getLinks().get(stopUnderMouse.getLinkId());
                    } else if (isDraggingRouteStart == null) {
                        viaLink = locator.findLinkAtScreenPos(e.getPoint(), 8.0);
                    }

                    // The previous preview is cleared first, so a failed or skipped route does not
                    // keep showing an old path.
                    activeDraggedPaths.clear();
                    panel.setTemporarySnappedPath(null);

                    if (viaLink == null || panel.getActiveSnappedRoute() == null || activeRouteBatch.isEmpty()) {
                        panel.repaint();
                        break;
                    }

                    for (PtRoute route : activeRouteBatch) {
                        RouteEditContext ctx = routeEditContexts.get(route);
                        if (ctx == null || ctx.anchorStart == null || ctx.anchorEnd == null) continue;

                        // 1. DIRECTION FILTER: use the opposite link if the via link points against the route
                        Link routeViaLink = viaLink;
                        double ctxDx = ctx.anchorEnd.getCoord().getX() - ctx.anchorStart.getCoord().getX();
                        double ctxDy = ctx.anchorEnd.getCoord().getY() - ctx.anchorStart.getCoord().getY();
                        double viaDx = viaLink.getToNode().getCoord().getX() - viaLink.getFromNode().getCoord().getX();
                        double viaDy = viaLink.getToNode().getCoord().getY() - viaLink.getFromNode().getCoord().getY();

                        // A negative dot product means the via link points against the
                        // anchor-to-anchor direction, so the opposite link is used instead. A
                        // route with no opposite link is skipped for this event.
                        if ((ctxDx * viaDx + ctxDy * viaDy) < 0) {
                            Link opposite = getOppositeLink(viaLink, panel.getNetwork());
                            if (opposite != null) {
                                routeViaLink = opposite;
                            } else {
                                continue;
                            }
                        }

                        // 2. PATH BUILDING
                        Link startLink = ctx.anchorStart;
                        Link endLink = ctx.anchorEnd;

                        List<Id<Link>> newIntermediatePath;
                        // The argument order follows isDraggingStart. A start drag routes from the
                        // via link to the end anchor, an end drag routes from the start anchor to
                        // the via link, and a via drag goes start to end through the via link. The
                        // dragged anchor is then replaced by the via link.
                        if (Boolean.TRUE.equals(ctx.isDraggingStart)) {
                            newIntermediatePath = panel.calculateConstrainedShortestPath(routeViaLink, endLink, startLink);
                            startLink = routeViaLink;
                        } else if (Boolean.FALSE.equals(ctx.isDraggingStart)) {
                            newIntermediatePath = panel.calculateConstrainedShortestPath(startLink, routeViaLink, endLink);
                            endLink = routeViaLink;
                        } else {
                            newIntermediatePath = panel.calculateConstrainedShortestPath(startLink, endLink, routeViaLink);
                        }

                        if (newIntermediatePath == null) continue;

                        // 3. STITCH PATHS (join the static parts with the dragged parts)
                        List<Id<Link>> fullVizPath = new ArrayList<>();

                        // When there is no prefix or suffix, the dragged start or end link is
                        // added on its own, so the preview still begins or ends on it.
                        if (ctx.prefix != null && !ctx.prefix.isEmpty()) {
                            fullVizPath.addAll(ctx.prefix);
                        } else if (Boolean.TRUE.equals(ctx.isDraggingStart)) {
                            fullVizPath.add(startLink.getId());
                        }

                        fullVizPath.addAll(newIntermediatePath);

                        if (ctx.suffix != null && !ctx.suffix.isEmpty()) {
                            fullVizPath.addAll(ctx.suffix);
                        } else if (Boolean.FALSE.equals(ctx.isDraggingStart)) {
                            fullVizPath.add(endLink.getId());
                        }

                        // 4. CLEAN UP AND SAVE FOR LIVE PREVIEW
                        if (fullVizPath.size() > 1) {
                            List<Id<Link>> cleanedPath = new ArrayList<>();
                            cleanedPath.add(fullVizPath.get(0));
                            for (int i = 1; i < fullVizPath.size(); i++) {
                                // Filter consecutive duplicates
                                if (!fullVizPath.get(i).equals(fullVizPath.get(i - 1))) {
                                    cleanedPath.add(fullVizPath.get(i));
                                }
                            }
                            activeDraggedPaths.put(route, cleanedPath);
                        } else {
                            activeDraggedPaths.put(route, fullVizPath);
                        }

                        // The intermediate path is cleaned the same way, separately from the full
                        // path, and stored for the commit step.
                        if (!newIntermediatePath.isEmpty()) {
                            List<Id<Link>> cleanedInter = new ArrayList<>();
                            cleanedInter.add(newIntermediatePath.get(0));
                            for (int i = 1; i < newIntermediatePath.size(); i++) {
                                if (!newIntermediatePath.get(i).equals(newIntermediatePath.get(i - 1))) {
                                    cleanedInter.add(newIntermediatePath.get(i));
                                }
                            }
                            activeDraggedIntermediatePaths.put(route, cleanedInter);
                        } else {
                            activeDraggedIntermediatePaths.put(route, newIntermediatePath);
                        }
                    }

                    panel.repaint();
                }
                break;

            case SELECT:
            case ZOOM_IN:
            case ZOOM_OUT:
            case EXPORT_3D:
            case SPIDER_VIEW:
                // These modes draw a rubber-band rectangle in screen pixels. It is normalised with
                // min and abs, so it works for a drag in any direction.
                if (dragStartPoint != null) {
                    Point dragCurrent = e.getPoint();
                    panel.setSelectionRectangle(new Rectangle2D.Double(
                            Math.min(dragStartPoint.x, dragCurrent.x),
                            Math.min(dragStartPoint.y, dragCurrent.y),
                            Math.abs(dragStartPoint.x - dragCurrent.x),
                            Math.abs(dragStartPoint.y - dragCurrent.y)));
                    panel.repaint();
                }
                break;

            default:
                break;
        }
    }

// Handles mouse input for the panel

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
		double dynamicMultiplier = 1.0 + Math.abs(rotation) * ZOOM_ACCELERATION;
		// Base step of 3% per notch, scaled up with faster scrolling. One notch (rotation 1) gives
		// multiplier 6, zoomPower 0.18 and factor 1/1.18, about 0.847.
		double zoomPower = (BASE_ZOOM_SPEED - 1.0) * dynamicMultiplier;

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

/**
 * Mouse handler for the studio panel. It sets the cursor for the current mode and resolves a click
 * to one selected element by layer order.
 */

    /**
     * Picks the cursor, and in some modes the preview state, for the current mode. Modes not
     * listed fall through to the default cursor. A null point leaves the cursor unchanged.
     */
    public void updateCursor(Point screenPoint) {
        if (screenPoint == null) return; // Safety check

        Cursor newCursor = Cursor.getDefaultCursor();
        switch (panel.getCurrentMode()) {
            case ADD_POLYGON:
                // Snap-Preview, wenn über einem existierenden Polygon gezeichnet wird
                MStudioCoord drawCoord = toMatsimCoord(screenPoint);
                // The snap radius is 10 screen pixels turned into world units by dividing by the
                // view scale. At scale 2 the radius is 5 units, so the snap area stays the same
                // size on screen at any zoom.
                panel.setPolygonSnapTarget(drawCoord != null && panel.getPolygonManager() != null
                        ? panel.getPolygonManager().findSnapTarget(drawCoord, POLYGON_SNAP_TOLERANCE_PX / viewState.getScale(), null)
                        : null);
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case ADJUST_POLYGON: {
                // Hover-Feedback am Ziehpunkt-Editor: über einem Knoten mit Hand-Cursor
                MStudioCoord hoverCoord = toMatsimCoord(screenPoint);
                // Same pixel-to-world conversion as the snap radius, with 8 pixels. At scale 4
                // this is 2 world units.
                boolean overVertex = hoverCoord != null && panel.getPolygonManager() != null
                        && panel.getPolygonManager().findVertexAt(hoverCoord, 8.0 / viewState.getScale()) != null;
                newCursor = Cursor.getPredefinedCursor(overVertex ? Cursor.HAND_CURSOR : Cursor.CROSSHAIR_CURSOR);
                break;
            }
            case POLYGON_SELECT:
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case SPLIT_LINK:
                // Links can only be split while the link layer is drawn. A hidden link never gets
                // a preview or the hand cursor.
                Link linkToSplit = panel.getDrawLinks() ? locator.findLinkAtScreenPos(screenPoint, 8) : null;
                if (linkToSplit != null) {
                    MStudioCoord hoverCoord = toMatsimCoord(screenPoint);
                    if (hoverCoord != null) {
                        // The ratio is where along the link the cursor projects. The new node
                        // coordinate is taken from that ratio, so the preview shows the exact
                        // split point.
                        double ratio = LinkSplitter.computeSplitRatio(linkToSplit, hoverCoord);
                        MStudioCoord newNodeCoord = LinkSplitter.computeSplitCoord(linkToSplit, ratio);
                        panel.setSplitLinkPreview(linkToSplit, newNodeCoord,
                                LinkSplitter.findOppositeLinkToSplit(panel, linkToSplit));
                    } else {
                        // No world coordinate means no valid split point, so any stale preview is
                        // removed.
                        panel.clearSplitLinkPreview();
                    }
                } else {
                    panel.clearSplitLinkPreview();
                }
                // The hand cursor shows only when a link is under the cursor, whether or not a
                // preview could be built.
                newCursor = (linkToSplit != null) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case MEASURE:
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case EXPORT_3D:
                // For 3D Export, we want a crosshair for precision
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case SPIDER_VIEW:
                boolean overLink = panel.getDrawLinks() && locator.findLinkAtScreenPos(screenPoint, 8) != null;
                newCursor = overLink ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case MOVE_SELECTION:
            case MOVE_FACILITY:
                boolean overFacility = panel.getDrawFacilities() && locator.findFacilityAtScreenPos(screenPoint, 8) != null;
                boolean overConnector = false;
                // Connectors are checked only when no facility was hit, and only when connectors
                // are drawn and a network is loaded. Every facility is scanned, so the cost grows
                // with the facility count.
                if (!overFacility && panel.getDrawFacilityConnectors() && panel.getFacilitiesManager() != null && panel.getNetwork() != null) {
                    for (Facility f : panel.getFacilitiesManager().getFacilities().getFacilities().values()) {
                        Id<Link> linkId = f.getLinkId();
                        // Falls back to a "linkId" attribute when the facility has no link id set.
                        if (linkId == null && f.getAttributes().getAttribute("linkId") != null) {
                            linkId = Id.createIdForLink(f.getAttributes().getAttribute("linkId").toString());
                        }
                        if (linkId != null) {
                            Link link = panel.getNetwork().getLinks().get(linkId);
                            if (link != null) {
                                MStudioCoord from = link.getFromNode().getCoord();
                                MStudioCoord to = link.getToNode().getCoord();
                                double offX = 0, offY = 0;
                                double linkOffset = panel.getLinkOffset();
                                // With a nonzero link offset, links are drawn shifted sideways.
                                // The connector point must follow the same shift to line up with
                                // what is drawn.
                                if (Math.abs(linkOffset) > 1e-9) {
                                    double dx = to.getX() - from.getX();
                                    double dy = to.getY() - from.getY();
                                    double len = Math.sqrt(dx * dx + dy * dy);
                                    // Guards the division for zero-length links, whose from and to
                                    // nodes share a coordinate. They keep no offset.
                                    if (len > 0) {
                                        // (-dy, dx)/len is the unit left normal scaled by the
                                        // offset. For a link from (0,0) to (10,0) with offset 2,
                                        // offX = 0 and offY = 2.
                                        offX = -dy / len * linkOffset;
                                        offY = dx / len * linkOffset;
                                    }
                                }
                                // The connector is the midpoint of the link plus the offset,
                                // mapped to the display coordinate before the screen test.
                                MStudioCoord center = locator.getDisplayCoord(new MStudioCoord(
                                    (from.getX() + to.getX()) / 2.0 + offX,
                                    (from.getY() + to.getY()) / 2.0 + offY
                                ));
                                if (center != null) {
                                    Point2D screenCenter = viewState.worldToScreen(center.getX(), center.getY());
                                    // The 8-pixel hit radius matches the other hover tests in this
                                    // mode. The loop stops at the first hit.
                                    if (screenCenter.distance(screenPoint) < 8) {
                                        overConnector = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                newCursor = (overFacility || overConnector) ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case ROTATE_SELECTED:
                // Rotation is offered only over an element that is already selected.
                Object element = locator.findElementAtScreenPos(screenPoint, 8);
                newCursor = (element != null && selectionModel.isSelected(element)) ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case CONNECT_NETWORK:
            case MOVE_NODE:
                boolean overNode = panel.getDrawNodes() && locator.findNodeAtScreenPos(screenPoint, 8) != null;
                newCursor = overNode ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case MOVE_PLAN_ACTIVITY:
                boolean overPlanActivity = panel.getDrawPlanActivities() && locator.findPlanActivityAtScreenPos(screenPoint, 8) != null;
                newCursor = overPlanActivity ? Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case MOVE_MAP:
                newCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                break;
            case ADD_NODE:
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case ADD_FACILITY:
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case ADD_PLAN:
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case ADD_LINK:
                newCursor = (locator.findNodeAtScreenPos(screenPoint, 8) != null) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case ADD_TRANSIT_STOP:
                newCursor = (locator.findLinkAtScreenPos(screenPoint, 8) != null) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case ADD_TRANSIT_ROUTE:
                boolean overLink2 = panel.getDrawLinks() && locator.findLinkAtScreenPos(screenPoint, 8) != null;
                // Stops count only while a transit schedule is loaded, so an empty schedule never
                // gives the hand cursor.
                boolean overStop = panel.getDrawStops() && transitManager.isTransitScheduleLoaded() && locator.findStopFacilityAtScreenPos(screenPoint, 8) != null;
                newCursor = (overStop || overLink2) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case EDIT_TRANSIT_ROUTE:
                // While a route is being dragged, the hand cursor is kept without any hit testing.
                if (isDraggingRoute) {
                    newCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
                } else {
                    // Check if we are dragging (active batch)
                    boolean isDraggingActive = !activeRouteBatch.isEmpty();
                    boolean overRouteEdit = false;
                    if (transitManager.isTransitScheduleLoaded()) {
                        if (isDraggingActive) {
                            // The wider 16-pixel tolerance makes routes and stops easier to grab
                            // than the 8 pixels used elsewhere.
                            double activeTolerance = 16.0;
                            List<PtRoute> routesUnderCursor = locator.findTransitRoutesAtScreenPos(screenPoint, activeTolerance);
                            if (routesUnderCursor != null) {
                                for (PtRoute r : activeRouteBatch) {
                                    // Routes are matched by id, not by object identity.
                                    if (routesUnderCursor.stream().anyMatch(ur -> ur.getId().equals(r.getId()))) {
                                        overRouteEdit = true;
                                        break;
                                    }
                                }
                            }
                            if (!overRouteEdit) {
                                PtStopFacility hoveredStop = locator.findStopFacilityAtScreenPos(screenPoint, activeTolerance);
                                if (hoveredStop != null) {
                                    for (PtRoute r : activeRouteBatch) {
                                        // A stop counts if any route in the batch serves that stop
                                        // facility, again matched by id.
                                        if (r.getPtRouteStops().stream().anyMatch(s -> s.getPtStopFacility().getId().equals(hoveredStop.getId()))) {
                                            overRouteEdit = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Also check if hovering over any link of the active routes (tolerance 16px)
                            if (!overRouteEdit) {
                                Link hoveredLink = locator.findLinkAtScreenPos(screenPoint, activeTolerance);
                                if (hoveredLink != null) {
                                    // Without a link offset both directions are drawn on top of each other,
                                    // so the opposite link counts as well.
                                    boolean isZeroOffset = Math.abs(panel.getLinkOffset()) < 1e-9;
                                    // With an offset of about zero (below 1e-9), both directions
                                    // overlap on screen. The hovered link may be either direction,
                                    // so the opposite link is also checked.
                                    Link oppositeLink = isZeroOffset ? getOppositeLink(hoveredLink, panel.getNetwork()) : null;
                                    for (PtRoute r : activeRouteBatch) {
                                        if (r.getNetworkRoute() != null) {
                                            // The start and end links are kept apart from the
                                            // middle link ids. All three parts are joined so a
                                            // hover on the first or last link also counts. Null
                                            // parts are skipped.
                                            List<Id<Link>> routeLinks = new ArrayList<>();
                                            if (r.getNetworkRoute().getStartLinkId() != null) routeLinks.add(r.getNetworkRoute().getStartLinkId());
                                            if (r.getNetworkRoute().getLinkIds() != null) routeLinks.addAll(r.getNetworkRoute().getLinkIds());
                                            if (r.getNetworkRoute().getEndLinkId() != null) routeLinks.add(r.getNetworkRoute().getEndLinkId());
                                            
                                            if (routeLinks.contains(hoveredLink.getId()) ||
                                                (oppositeLink != null && routeLinks.contains(oppositeLink.getId()))) {
                                                overRouteEdit = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // No active batch: look for any route under the cursor
                            overRouteEdit = locator.findTransitRouteAtScreenPos(screenPoint, 16) != null;
                        }
                    }
                    newCursor = overRouteEdit ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                }
                break;
            case ADD_NEW_TRANSIT_LINE:
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case ADD_SNAPPED_TRANSIT_ROUTE:
                // Show DEFAULT cursor if not hovering over a stop in ADD_SNAPPED_TRANSIT_ROUTE mode
                boolean overStop2 = panel.getDrawStops() && transitManager.isTransitScheduleLoaded() && locator.findStopFacilityAtScreenPos(screenPoint, 8) != null;
                newCursor = overStop2 ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
                break;
            case ZOOM_IN:
            case ZOOM_OUT:
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            case ISOCHRONE:
                newCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
                break;
            default:
                break;
        }
        // The cursor is set on every call, so a mode without its own case resets it to the
        // default.
        panel.setCursor(newCursor);
    }

    /**
     * Resolves a click to at most one element and toggles it. Without append, the earlier
     * selection is cleared first. The listener is notified exactly once at the end.
     */
    private void handleSingleSelection(Point screenClickPoint, boolean append) {
        if (!append) {
            selectionModel.clearSelection();
        }
        // Clear spider data only when there is some
        // and no dialog is open to display it.
        if (panel.getSpiderManager().hasData()
                && !panel.getSpiderManager().isDialogVisible()) {
            panel.getSpiderManager().clear();
        }

        // Clicking on an element only works if the corresponding
        // layer is shown in the panel
        Object clickedVehicle = null;
        if (panel.getDrawVehicles() && panel.getEventsManager() != null) {
            List<VehicleMovementHandler.RenderableVehicle> vehicles = panel.getEventsManager().getVehiclePositionsAtTime(panel.getCurrentTime(), panel.getNetwork());
            // Vehicles are scanned from the end of the list, so a later entry wins when two
            // vehicles overlap at the click.
            for (int i = vehicles.size() - 1; i >= 0; i--) {
                VehicleMovementHandler.RenderableVehicle rv = vehicles.get(i);
                Point2D screenPos = getVehicleScreenPosWithOffset(rv);
                if (screenPos != null && screenPos.distance(screenClickPoint) < SINGLE_SELECTION_TOLERANCE_PX) {
                    clickedVehicle = rv;
                    break;
                }
            }
        }
        Object clickedPerson = panel.getDrawPersonsFromEvents() ? locator.findPersonAtScreenPos(screenClickPoint, SINGLE_SELECTION_TOLERANCE_PX) : null;
        Object clickedTrain = panel.getDrawTrainStates() ? locator.findTrainAtScreenPos(screenClickPoint, SINGLE_SELECTION_TOLERANCE_PX) : null;
        Object clickedEventActivity = panel.getDrawActivities() ? locator.findActivityAtScreenPos(screenClickPoint, SINGLE_SELECTION_TOLERANCE_PX) : null;
        Object clickedPlanActivity = panel.getDrawPlanActivities() ? locator.findPlanActivityAtScreenPos(screenClickPoint, SINGLE_SELECTION_TOLERANCE_PX) : null;
        Object clickedPlanLeg = panel.getDrawPlanLegs() ? locator.findPlanLegAtScreenPos(screenClickPoint, SINGLE_SELECTION_TOLERANCE_PX) : null;
        Object clickedFacility = panel.getDrawFacilities() ? locator.findFacilityAtScreenPos(screenClickPoint, SINGLE_SELECTION_TOLERANCE_PX) : null;
        Object clickedStop = panel.getDrawStops() ? locator.findStopFacilityAtScreenPos(screenClickPoint, SINGLE_SELECTION_TOLERANCE_PX) : null;
        Object clickedDrtStop = panel.getDrawDrtStops() ? locator.findDrtStopAtScreenPos(screenClickPoint, SINGLE_SELECTION_TOLERANCE_PX) : null;
        // Transit routes use a 40-pixel tolerance, much wider than the 8 pixels for the other
        // layers.
        Object clickedRoute = panel.getDrawTransitLines() ? locator.findTransitRouteAtScreenPos(screenClickPoint, 40.0) : null;
        Object clickedNode = panel.getDrawNodes() ? locator.findNodeAtScreenPos(screenClickPoint, SINGLE_SELECTION_TOLERANCE_PX) : null;
        Object clickedLink = panel.getDrawLinks() ? locator.findLinkAtScreenPos(screenClickPoint, SINGLE_SELECTION_TOLERANCE_PX) : null;
        // Comparison links depend on a comparison manager being present, not on a draw flag.
        Object clickedComparisonLink = panel.getNetworkComparisonManager() != null ? findComparisonLinkAtScreenPos(screenClickPoint, SINGLE_SELECTION_TOLERANCE_PX) : null;

        Object clickedTripFlow = panel.getDrawTripFlows() ? locator.findTripFlowAtScreenPos(screenClickPoint, SINGLE_SELECTION_TOLERANCE_PX) : null;

        // Zones, polygons and DRT areas take no tolerance. They are tested by the click point
        // alone.
        Object clickedTripZone = panel.getDrawTripZones() ? locator.findTripZoneAtScreenPos(screenClickPoint) : null;
        Object clickedPolygon = (panel.getPolygonManager() != null && panel.getPolygonManager().isVisible()) ? locator.findPolygonAtScreenPos(screenClickPoint) : null;
        Object clickedDrtArea = panel.getDrawDrtArea() ? locator.findDrtAreaAtScreenPos(screenClickPoint) : null;
        Object clickedTrip = panel.getDrawTrips() ? locator.findTripAtScreenPos(screenClickPoint, SINGLE_SELECTION_TOLERANCE_PX) : null;
        Object clickedLegZone = panel.getDrawLegZones() ? locator.findLegZoneAtScreenPos(screenClickPoint) : null;
        Object clickedLegFlow = panel.getDrawLegFlows() ? locator.findLegFlowAtScreenPos(screenClickPoint, SINGLE_SELECTION_TOLERANCE_PX) : null;
        Object clickedLeg = panel.getDrawLegs() ? locator.findLegAtScreenPos(screenClickPoint, SINGLE_SELECTION_TOLERANCE_PX) : null;
        Object clickedCount = panel.getDrawCounts() ? locator.findCountAtScreenPos(screenClickPoint, SINGLE_SELECTION_TOLERANCE_PX) : null;
        Object clickedXyTimePoint = panel.getDrawXyTimeData() ? locator.findXYTAtScreenPos(screenClickPoint, SINGLE_SELECTION_TOLERANCE_PX) : null;
        // Annotations are hit-tested with the stored mouse world coordinates, not the click point
        // passed in.
        Object clickedAnnotation = panel.getDrawAnnotations() 
            ? panel.getAnnotationManager().findAnnotationAt(panel.getMouseWorldCoords(), SINGLE_SELECTION_TOLERANCE_PX, panel)
            : null;

        // Layer order decides priority: the first layer with a hit wins
        Object toSelect = null;
        // Every layer is hit-tested first. The layer order then picks the winner, so reordering
        // layers changes which element a click selects.
        for (Layer.LayerType layer : panel.getLayerOrder().stream().map(Layer.LayerKey::type).toList()) {
            Object foundElement = null;
            switch (layer) {
                case VEHICLES: foundElement = clickedVehicle; break;
                case PERSONS: foundElement = clickedPerson; break;
                case TRAIN_STATES: foundElement = clickedTrain; break;
                case ACTIVITIES: foundElement = clickedEventActivity; break;
                case ACTIVITIES_FROM_PLANS: foundElement = clickedPlanActivity; break;
                case LEGS_FROM_PLANS: foundElement = clickedPlanLeg; break;
                case FACILITIES: foundElement = clickedFacility; break;
                case STOPS: foundElement = clickedStop; break;
                case DRT_STOPS: foundElement = clickedDrtStop; break;
                case TRANSIT_LINES: foundElement = clickedRoute; break;
                case NODES: foundElement = clickedNode; break;
                case LINKS: foundElement = clickedLink; break;
                case NETWORK_COMPARISON: foundElement = clickedComparisonLink; break;
                case TRIP_FLOWS: foundElement = clickedTripFlow; break;
                case TRIP_ZONES: foundElement = clickedTripZone; break;
                case LEG_FLOWS: foundElement = clickedLegFlow; break;
                case LEG_ZONES: foundElement = clickedLegZone; break;
                case POLYGONS: foundElement = clickedPolygon; break;
                case TRIPS: foundElement = clickedTrip; break;
                case LEGS: foundElement = clickedLeg; break;
                case COUNTS: foundElement = clickedCount; break;
                case XY_TIME_DATA: foundElement = clickedXyTimePoint; break;
                case ANNOTATIONS: foundElement = clickedAnnotation; break;
                case DRT_AREA: foundElement = clickedDrtArea; break;
                default: break;
            }
            if (foundElement != null) {
                toSelect = foundElement;
                break;
            }
        }

        // toggle, so that existing objects can also be selected away in this way
        if (toSelect != null) {
            // Transit and DRT stops share the PtStopFacility type. A stop whose id is in the DRT
            // schedule goes to the DRT selection.
            if (toSelect instanceof PtStopFacility) {
                PtStopFacility clickedS = (PtStopFacility)toSelect;
                DrtStopsManager drtStopsManager = panel.getDrtStopsManager();
                if (drtStopsManager != null && drtStopsManager.getDrtSchedule().getFacilities().containsKey(clickedS.getId())) {
                    selectionModel.toggleDrtStopSelection(clickedS);
                } else {
                    selectionModel.toggleSelection(toSelect);
                }
            } else if(toSelect instanceof PlanElementId) {
                // plan element contains both activity and legs!
                PlanElementId id = (PlanElementId)toSelect;
                // The element index refers to the person's selected plan. That element's type
                // decides whether an activity or a leg is toggled.
                Person person = (Person) panel.getPopulationManager().getPopulation().getPersons().get(id.personId());
                Object planElement = person.getSelectedPlan().getPlanElements().get(id.elementIndex());
                if (planElement instanceof PlanActivity) {
                    selectionModel.togglePlanActivitySelection(id);
                } else {
                    selectionModel.togglePlanLegSelection(id);
                }
            } else if (toSelect instanceof TripsLayerManager.TripZone) {
                TripsLayerManager.TripZone clickedZone = (TripsLayerManager.TripZone) toSelect;
                selectionModel.toggleSelection(clickedZone);
                // Find all active flows connected to this zone and add them
                if (panel.getTripsLayerManager() != null) {
                    for (TripsLayerManager.TripFlow flow: panel.getTripsLayerManager().getFlows()) {
                        // Only flows touching the zone with a nonzero active count are added. They
                        // are added rather than toggled, so deselecting the zone leaves them
                        // selected.
                        if ((flow.from().equals(clickedZone) || flow.to().equals(clickedZone)))
                            if (panel.getTripsLayerManager().getActiveCount(flow.counts()) > 0)
                            selectionModel.addTripFlowToSelection(flow);
                    }
                }
            } else if (toSelect instanceof LegsLayerManager.LegZone) {
                LegsLayerManager.LegZone clickedZone = (LegsLayerManager.LegZone) toSelect;
                selectionModel.toggleSelection(clickedZone);
                if (panel.getLegsLayerManager() != null) {
                    for (LegsLayerManager.LegFlow flow: panel.getLegsLayerManager().getFlows()) {
                         // Same rule as for trip zones: active flows touching the leg zone are
                         // added, not toggled.
                         if ((flow.from().equals(clickedZone) || flow.to().equals(clickedZone)))
                             if (panel.getLegsLayerManager().getActiveCount(flow.counts()) > 0)
                                 selectionModel.addLegFlowToSelection(flow);
                    }
                }
            } else if (toSelect instanceof CountStation){
                selectionModel.toggleSelection(toSelect);
                // link rendering may depend on the selected count station, invalidate the painter link cache
                panel.getPainter().invalidateLinkCache();
            } else if (toSelect instanceof XyTimePoint) {
                XyTimePoint pt = (XyTimePoint) toSelect;
                // XY-time points are toggled by hand on the selected set instead of through
                // toggleSelection.
                if (selectionModel.getSelectedXyTimePoints().contains(pt))
                    selectionModel.getSelectedXyTimePoints().remove(pt);
                else
                    selectionModel.addXyTimePointToSelection(pt);
            } else {
                selectionModel.toggleSelection(toSelect);
            }
        }
        // Called even when nothing was hit, so a cleared selection without append is still
        // reported.
        selectionModel.notifyListener(); // Process the aggregated selection change
    }

    /**
     * Converts an envelope to a geometry with a new default GeometryFactory on each call.
     */
    private static Geometry envelopeAsGeometry(Envelope envelope) {
        return new GeometryFactory()
                .toGeometry(envelope);
    }

    // Collects every visible map element inside the dragged rectangle and adds it to the selection.
    private void handleBoxSelection(boolean append) {
        // The old selection is cleared before the empty-rectangle check, so a plain click-drag of
        // zero size still deselects everything.
        if (!append) selectionModel.clearSelection();
        Rectangle2D.Double sRect = panel.getSelectionRectangle();
        // A zero or negative width or height means the drag produced no box; there is nothing to
        // hit-test and no listener is notified.
        if (sRect == null || sRect.getWidth() <= 0 || sRect.getHeight() <= 0) return;

        boolean selectionChanged = false;
        Network currentNetwork = panel.getNetwork();
        TransitManager currentTransitManager = panel.getTransitManager();

        // --- Coordinate Space Unification ---
        // 1. Get the bounding box of the selection rectangle in the current "DISPLAY" space (shifted OSM).
        Point2D worldTopLeft = viewState.screenToWorld(new Point2D.Double(sRect.getMinX(), sRect.getMinY()));
        Point2D worldBottomRight = viewState.screenToWorld(new Point2D.Double(sRect.getMaxX(), sRect.getMaxY()));
        Envelope displayEnvelope = new Envelope(worldTopLeft.getX(), worldBottomRight.getX(), worldTopLeft.getY(), worldBottomRight.getY());

        // 2. Transform this display-space box into the original MATSIM native space for all queries.
        Envelope nativeEnvelope;
        // Only when an OSM background is drawn and the transformer reports a shift do display and
        // native coordinates differ; every spatial index below is queried in native space, so
        // without this step a shifted map would make boxes select the wrong area.
        if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
            // Inverse transform: Un-shift display coordinates to get original MATSIM coordinates.
            MStudioCoord nativeTopLeft = transformer.transformOsmToMatsim(new MStudioCoord(displayEnvelope.getMinX(), displayEnvelope.getMaxY()));
            MStudioCoord nativeBottomRight = transformer.transformOsmToMatsim(new MStudioCoord(displayEnvelope.getMaxX(), displayEnvelope.getMinY()));
            // If either corner cannot be transformed back, nothing is selected; the clear done
            // above for a non-append selection is not undone.
            if (nativeTopLeft == null || nativeBottomRight == null) return; // Cannot unproject
            // The JTS Envelope constructor takes x1, x2, y1, y2 and orders each pair itself, so
            // the argument order only has to keep X and Y apart.
            nativeEnvelope = new Envelope(nativeTopLeft.getX(), nativeBottomRight.getX(), nativeBottomRight.getY(), nativeTopLeft.getY());
        } else {
            // If no OSM background, display space IS the native space.
            nativeEnvelope = displayEnvelope;
        }

        // --- Batch containers for Plan Elements ---
        List<PlanElementId> activitiesToAdd = new ArrayList<>();
        List<PlanElementId> legsToAdd = new ArrayList<>();

        // Maps a native coordinate to its on-screen display coordinate.
        Function<MStudioCoord, MStudioCoord> getDisplayCoordFunc = matsimCoord -> locator.getDisplayCoord(matsimCoord);

        // --- Handle Comparison Network ---
        if (panel.getNetworkComparisonManager() != null && panel.getNetworkComparisonManager().isVisible() && panel.getNetworkComparisonManager().hasData()) {
            NetworkComparisonManager compMgr = panel.getNetworkComparisonManager();
            double linkOffset = compMgr.getLinkOffset();

            Envelope queryEnv = new Envelope(nativeEnvelope);
            // Links are drawn shifted sideways by the offset, so a link whose true geometry lies
            // just outside the box can still appear inside it; widening the query by the absolute
            // offset keeps such links among the candidates.
            if (Math.abs(linkOffset) > 0) queryEnv.expandBy(Math.abs(linkOffset));

            List<Id<Link>> candidates = compMgr.getSpatialIndex().query(queryEnv);
            Network compNet = compMgr.getComparisonNetwork();
            for (Id<Link> linkId : candidates) {
                Link link = compNet.getLinks().get(linkId);
                // A link already selected from the main network is skipped here too, since both
                // layers share one link selection.
                if (link == null || selectionModel.getSelectedLinks().contains(link)) continue;

                // Use the display lambda and apply the offset logic.
                MStudioCoord fromDisplay = getDisplayCoordFunc.apply(link.getFromNode().getCoord());
                MStudioCoord toDisplay = getDisplayCoordFunc.apply(link.getToNode().getCoord());
                if (fromDisplay == null || toDisplay == null) continue;

                // Offsets below 1e-9 are treated as zero, so the perpendicular shift is skipped
                // for effectively unshifted drawing.
                if (Math.abs(linkOffset) > 1e-9) {
                    double dx = toDisplay.getX() - fromDisplay.getX(), dy = toDisplay.getY() - fromDisplay.getY(), len = Math.sqrt(dx * dx + dy * dy);
                    // A zero-length link has no direction to shift along, so it is hit-tested
                    // unshifted rather than dividing by zero.
                    if (len > 0) {
                        // The unit vector (-dy, dx) / len is the left-hand normal of the link
                        // direction; for a link from (0,0) to (10,0) with offset 2 the shift is
                        // (0, 2).
                        double ox = (-dy / len) * linkOffset, oy = (dx / len) * linkOffset;
                        fromDisplay = new MStudioCoord(fromDisplay.getX() + ox, fromDisplay.getY() + oy);
                        toDisplay = new MStudioCoord(toDisplay.getX() + ox, toDisplay.getY() + oy);
                    }
                }

                // Hit-test against the user-visible rectangle.
                Point2D fromScreen = viewState.worldToScreen(fromDisplay.getX(), fromDisplay.getY());
                Point2D toScreen = viewState.worldToScreen(toDisplay.getX(), toDisplay.getY());
                // The test is done in screen space against the drawn rectangle, so the result
                // matches what the user sees after offset and transform.
                if (new Line2D.Double(fromScreen, toScreen).intersects(sRect)) {
                    // Only an explicit FALSE from the styler hides an element; a null visibility
                    // counts as visible, and the same rule holds for every layer below.
                    if (!Boolean.FALSE.equals(compMgr.getStyler().getRuleForLink(link, panel).getVisible())) {
                        selectionModel.addLinkToSelection(link);
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- Handle DRT Stops ---
        if (panel.getDrawDrtStops() && panel.getDrtStopsManager() != null && panel.getDrtStopsManager().hasStops()) {
            List<Id<PtStopFacility>> candidateIds = panel.getDrtStopSpatialIndex().query(nativeEnvelope);
            for (Id<PtStopFacility> stopId : candidateIds) {
                PtStopFacility stop = panel.getDrtStopsManager().getDrtSchedule().getFacilities().get(stopId);
                if (stop == null || selectionModel.getSelectedDrtStops().contains(stop)) continue;

                // The true native center is stop.getCoord(). We use the display lambda for hit-testing.
                MStudioCoord displayCoord = getDisplayCoordFunc.apply(stop.getCoord());
                Point2D stopScreenPos = viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());

                // Point elements are selected only when their drawn centre lies inside the box,
                // not when any part of their symbol overlaps it.
                if (sRect.contains(stopScreenPos) && !Boolean.FALSE.equals(panel.getDrtStopStyler().getRuleForStop(stop, panel).getVisible())) {
                    selectionModel.addDrtStopToSelection(stop);
                    selectionChanged = true;
                }
            }
        }

        // --- Handle Xy-Time Data ---
        if (panel.getDrawXyTimeData() && panel.getXyTimeManager() != null && panel.getXyTimeManager().hasData()) {
            List<XyTimePoint> candidates = panel.getXyTimeManager().getSpatialIndex().query(nativeEnvelope);
            for (XyTimePoint pt : candidates) {
                if (selectionModel.getSelectedXyTimePoints().contains(pt)) continue;
                // Get display position directly from the point's native coordinate.
                Point2D screenPos = getScreenPos(pt.getCoord());
                if (screenPos != null && sRect.contains(screenPos)) {
                    // The value at the current time decides the style rule, so the same point may
                    // be selectable at one time step and hidden at another.
                    double val = panel.getXyTimeManager().getValueAtTime(pt, panel.getCurrentTime());
                    if (!Boolean.FALSE.equals(panel.getXyTimeManager().getStyler().getRuleForValue(val).getVisible())) {
                        selectionModel.addXyTimePointToSelection(pt);
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- Handle Nodes ---
        if (panel.getDrawNodes() && currentNetwork != null && panel.getNodeSpatialIndex() != null) {
            List<Id<Node>> candidateIds = panel.getNodeSpatialIndex().query(nativeEnvelope);
            for (Id<Node> nodeId : candidateIds) {
                Node node = currentNetwork.getNodes().get(nodeId);
                if (node == null || selectionModel.getSelectedNodes().contains(node)) continue;
                MStudioCoord displayCoord = getDisplayCoordFunc.apply(node.getCoord());
                Point2D nodeScreenPos = viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());
                if (sRect.contains(nodeScreenPos) && !Boolean.FALSE.equals(panel.getNodeStyler().getRuleForNode(node, panel).getVisible())) {
                    selectionModel.addNodeToSelection(node);
                    selectionChanged = true;
                }
            }
        }

        // --- Handle Counts ---
        if (panel.getDrawCounts() && panel.getCountsManager() != null && panel.getCountsManager().hasData()) {
            List<CountStation> counts = panel.getCountsManager().getSpatialIndex().query(nativeEnvelope);
            for (CountStation c : counts) {
                if (!selectionModel.getSelectedCounts().contains(c)) {
                    if (!Boolean.FALSE.equals(panel.getCountsManager().getStyler().getRuleForCount(c, panel).getVisible())) {
                        // Counts use toggleSelection, but the contains check above means this
                        // branch only ever adds them.
                        selectionModel.toggleSelection(c);
                        // Selecting a count changes how links are painted, so the painter's link
                        // cache is dropped for each newly added count.
                        panel.getPainter().invalidateLinkCache();
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- Handle Main Network Links ---
        if (panel.getDrawLinks() && currentNetwork != null && panel.getLinkSpatialIndex() != null) {
            double linkOffset = panel.getLinkOffset();

            // Expand the search area in MATSIM's native space to catch offset links.
            Envelope linkQueryEnvelope = new Envelope(nativeEnvelope);
            // Same widening as for the comparison network; without it offset links near the box
            // edge would never be tested.
            if (Math.abs(linkOffset) > 0) linkQueryEnvelope.expandBy(Math.abs(linkOffset));

            List<Id<Link>> candidateIds = panel.getLinkSpatialIndex().query(linkQueryEnvelope);
            for (Id<Link> linkId : candidateIds) {
                Link link = currentNetwork.getLinks().get(linkId);
                if (link == null || selectionModel.getSelectedLinks().contains(link)) continue;

                // Get both nodes in the current DISPLAY space.
                MStudioCoord fromDisplay = getDisplayCoordFunc.apply(link.getFromNode().getCoord());
                MStudioCoord toDisplay = getDisplayCoordFunc.apply(link.getToNode().getCoord());

                // Now apply the 2D geometric offset to this display-space line.
                if (Math.abs(linkOffset) > 1e-9) {
                    double dx = toDisplay.getX() - fromDisplay.getX(), dy = toDisplay.getY() - fromDisplay.getY(), len = Math.sqrt(dx * dx + dy * dy);
                    if (len > 0) {
                        double ox = (-dy / len) * linkOffset, oy = (dx / len) * linkOffset;
                        fromDisplay = new MStudioCoord(fromDisplay.getX() + ox, fromDisplay.getY() + oy);
                        toDisplay = new MStudioCoord(toDisplay.getX() + ox, toDisplay.getY() + oy);
                    }
                }
                
                // Hit-test on the user-visible, offset coordinates.
                Point2D fromScreen = viewState.worldToScreen(fromDisplay.getX(), fromDisplay.getY());
                Point2D toScreen = viewState.worldToScreen(toDisplay.getX(), toDisplay.getY());
                if (new Line2D.Double(fromScreen, toScreen).intersects(sRect)) {
                    if (!Boolean.FALSE.equals(panel.getLinkStyler().getRuleForLink(link, panel).getVisible())) {
                        selectionModel.addLinkToSelection(link);
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- Handle Facilities ---
        if (panel.getDrawFacilities() && panel.getFacilitiesManager() != null && panel.getFacilitiesManager().isFacilitiesLoaded()) {
            List<Id<Facility>> candidateIds = panel.getFacilitySpatialIndex().query(nativeEnvelope);
            for (Id<Facility> facilityId : candidateIds) {
                Facility facility = panel.getFacilitiesManager().getFacilities().getFacilities().get(facilityId);
                if (facility == null || selectionModel.isSelected(facility)) continue;
                MStudioCoord displayCoord = getDisplayCoordFunc.apply(facility.getCoord());
                Point2D facilityScreenPos = viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());
                if (sRect.contains(facilityScreenPos) && !Boolean.FALSE.equals(panel.getFacilityStyler().getRuleForFacility(facility, panel).getVisible())) {
                    // toggleSelection is safe as an add here because isSelected was checked first.
                    selectionModel.toggleSelection(facility);
                    selectionChanged = true;
                }
            }
        }

        // --- Handle Public Transit Stops and Lines ---
        if (panel.getDrawStops() && currentTransitManager != null && currentTransitManager.isTransitScheduleLoaded()) {
            List<Id<PtStopFacility>> candidateIds = panel.getStopSpatialIndex().query(nativeEnvelope);
            for (Id<PtStopFacility> stopId : candidateIds) {
                PtStopFacility stop = currentTransitManager.getTransitSchedule().getFacilities().get(stopId);
                if (stop == null || selectionModel.getSelectedStopFacilities().contains(stop)) continue;
                MStudioCoord displayCoord = getDisplayCoordFunc.apply(stop.getCoord());
                Point2D stopScreenPos = viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());
                if (sRect.contains(stopScreenPos) && !Boolean.FALSE.equals(panel.getStopStyler().getRuleForStop(stop, panel).getVisible())) {
                    selectionModel.addStopFacilityToSelection(stop);
                    selectionChanged = true;
                }
            }
        }

        if (panel.getDrawTransitLines() && currentTransitManager != null && currentTransitManager.isTransitScheduleLoaded()) {
            List<Id<PtRoute>> candidateIds = panel.getTransitRouteSpatialIndex().query(nativeEnvelope);
            for (Id<PtRoute> routeId : candidateIds) {
                PtLine line = currentTransitManager.findParentLine(routeId);
                if (line == null) continue;
                PtRoute route = line.getRoutes().get(routeId);
                if (route == null || selectionModel.getSelectedTransitRoutes().contains(route) || route.getNetworkRoute() == null) continue;
                List<Id<Link>> linkIds = route.getNetworkRoute().getLinkIds();
                if (linkIds.isEmpty()) continue;

                for (Id<Link> linkId : linkIds) {
                    // Uses the main network to resolve route links; transit routes are hit-tested
                    // only through links present in it.
                    Link link = currentNetwork.getLinks().get(linkId);
                    if (link == null) continue;

                    // Get both nodes in the current DISPLAY space.
                    MStudioCoord fromDisplay = getDisplayCoordFunc.apply(link.getFromNode().getCoord());
                    MStudioCoord toDisplay = getDisplayCoordFunc.apply(link.getToNode().getCoord());

                    // Transit lines sit slightly further out than the plain link offset.
                    double offX = 0, offY = 0;
                    // Transit lines are drawn 1.3 times as far from the link as plain links, so
                    // the hit test reproduces that larger offset; with a link offset of 2 the line
                    // sits 2.6 units out.
                    double effectiveOffset = panel.getLinkOffset() * 1.3;

                    if (Math.abs(effectiveOffset) > 1e-9) {
                        double dx = toDisplay.getX() - fromDisplay.getX();
                        double dy = toDisplay.getY() - fromDisplay.getY();
                        double len = Math.sqrt(dx * dx + dy * dy);
                        if (len > 0) {
                            offX = (-dy / len) * effectiveOffset;
                            offY = (dx / len) * effectiveOffset;
                        }
                    }

                    // Hit-test on the user-visible, offset coordinates.
                    Point2D fromScreen = viewState.worldToScreen(fromDisplay.getX() + offX, fromDisplay.getY() + offY);
                    Point2D toScreen = viewState.worldToScreen(toDisplay.getX() + offX, toDisplay.getY() + offY);

                    if (new Line2D.Double(fromScreen, toScreen).intersects(sRect)) {
                        if (!Boolean.FALSE.equals(panel.getTransitLineStyler().getRule(line, panel).getVisible())) {
                            selectionModel.addTransitRouteToSelection(route, line);
                            selectionChanged = true;
                        }
                        // The loop stops at the first crossing link even when the route is hidden
                        // by its style, so a hidden route is not tested again on later links.
                        break; // The first hit decides the route; move to the next candidate.
                    }
                }
            }
        }

        // --- Handle Vehicles from Events ---
        if (panel.getDrawVehicles() && panel.getEventsManager() != null) {
            List<VehicleMovementHandler.RenderableVehicle> vehiclesOnScreen = panel.getEventsManager().getVehiclePositionsAtTime(panel.getCurrentTime(), panel.getNetwork());
            for (VehicleMovementHandler.RenderableVehicle rv : vehiclesOnScreen) {
                // Hit-testing must use the final screen position, including the perpendicular offset.
                Point2D vehicleScreenPos = getVehicleScreenPosWithOffset(rv);

                // Vehicle style rules may depend on transit vehicle data, which is passed as null
                // when no transit manager is loaded.
                if (sRect.contains(vehicleScreenPos) && !Boolean.FALSE.equals(panel.getVehicleStyler().getRuleForVehicleId(rv.id(), panel.getTransitManager() != null ? panel.getTransitManager().getVehicles() : null, panel).getVisible())) {
                    if (!selectionModel.getSelectedVehicleIds().contains(rv.id())) {
                        selectionModel.addVehicleToSelection(rv.id());
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- Handle Persons from Events ---
        if (panel.getDrawPersonsFromEvents() && panel.getEventsManager() != null && panel.getEventsManager().getPersonMovementHandler() != null) {
            List<PersonMovementHandler.RenderablePerson> personsOnScreen = panel.getEventsManager().getPersonMovementHandler().getPersonPositionsAtTime(panel.getCurrentTime(), panel.getNetwork());
            for (PersonMovementHandler.RenderablePerson rp : personsOnScreen) {
                // The source coordinate `rp.x(), rp.y()` is in MATSIM's NATIVE space.
                // Convert it to the DISPLAY space for hit-testing.
                MStudioCoord displayCoord = getDisplayCoordFunc.apply(new MStudioCoord(rp.x(), rp.y()));
                Point2D personScreenPos = viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());

                if (sRect.contains(personScreenPos) && !Boolean.FALSE.equals(panel.getPersonStyler().getRuleForPerson(rp).getVisible())) {
                    if (!selectionModel.getSelectedPersonsFromEvents().contains(rp.id())) {
                        selectionModel.addPersonFromEventsToSelection(rp.id());
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- Handle Trains ---
        if (panel.getDrawTrainStates() && panel.getTrainStatesManager() != null) {
            // Get ALL trains present at the current time.
            List<TrainStatesProcessing.RenderableTrain> trainsOnScreen = panel.getTrainStatesManager().getTrainPositionsAtTime(panel.getCurrentTime());

            for (TrainStatesProcessing.RenderableTrain train : trainsOnScreen) {
                // Use the display lambda for BOTH head and tail coordinates.
                MStudioCoord headDisplay = getDisplayCoordFunc.apply(train.head());
                MStudioCoord tailDisplay = getDisplayCoordFunc.apply(train.tail());

                Point2D headScreen = viewState.worldToScreen(headDisplay.getX(), headDisplay.getY());
                Point2D tailScreen = viewState.worldToScreen(tailDisplay.getX(), tailDisplay.getY());

                // Both points are in the same visible screen space.
                if (new Line2D.Double(headScreen, tailScreen).intersects(sRect)) {
                    if (!Boolean.FALSE.equals(panel.getTrainStyler().getRuleForTrain(train).getVisible())) {
                        if (!selectionModel.getSelectedTrainIds().contains(train.id())) {
                            selectionModel.addTrainToSelection(train.id());
                            selectionChanged = true;
                        }
                    }
                }
            }
        }

        // --- Handle Incremental Activities ---
        if (panel.getDrawActivities() && panel.getEventsManager() != null && panel.getEventsManager().getActivityAnalysisHandler() != null) {
            Set<ActivityAnalysisHandler.PersonActivityInfo> activeActivities = panel.getEventsManager().getActivityAnalysisHandler().getActivitiesAtTimeIncremental(panel.getCurrentTime());
            for (ActivityAnalysisHandler.PersonActivityInfo activity : activeActivities) {
                MStudioCoord matsimCoord = activity.coord();
                // Handle case where the activity only has a link ID, not a direct coordinate.
                if (matsimCoord == null) {
                    Link link = currentNetwork.getLinks().get(activity.linkId());
                    if (link == null) continue;
                    matsimCoord = link.getCoord();
                }

                MStudioCoord displayCoord = getDisplayCoordFunc.apply(matsimCoord);
                if (displayCoord == null) continue;
                Point2D activityScreenPos = viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());

                if (sRect.contains(activityScreenPos) && !Boolean.FALSE.equals(panel.getActivityStyler().getRuleForActivity(activity).getVisible())) {
                    if (!selectionModel.getSelectedActivitiesFromEvents().contains(activity)) {
                        selectionModel.addActivityToSelection(activity);
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- PLAN ACTIVITY SELECTION (Spatially Indexed) ---
        if (panel.getDrawPlanActivities() && panel.getPopulationManager() != null) {
            List<PlanElementId> candidateIds = panel.getPlanActivitySpatialIndex().query(nativeEnvelope);
            for (PlanElementId id : candidateIds) {
                if (selectionModel.getSelectedPlanActivities().contains(id)) continue;

                Person person = panel.getPopulationManager().getPopulation().getPersons().get(id.personId());
                if (person == null) continue;
                Plan plan = person.getSelectedPlan();
                // The index may be stale relative to the selected plan, so element indices beyond
                // the plan size are skipped rather than thrown on.
                if (plan == null || id.elementIndex() >= plan.getPlanElements().size()) continue;
                
                if (plan.getPlanElements().get(id.elementIndex()) instanceof PlanActivity activity) {
                    MStudioCoord displayCoord = getDisplayCoordFunc.apply(activity.getCoord());
                    Point2D activityScreenPos = viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());
                    if (sRect.contains(activityScreenPos) && !Boolean.FALSE.equals(panel.getActivityFromPlanStyler().getRuleForActivity(person, activity).getVisible())) {
                        activitiesToAdd.add(id);
                    }
                }
            }
        }

        // --- PLAN LEG SELECTION (Spatially Indexed) ---
        if (panel.getDrawPlanLegs() && panel.getPopulationManager() != null) {
            List<PlanElementId> candidateIds = panel.getPlanLegSpatialIndex().query(nativeEnvelope);
            for (PlanElementId id : candidateIds) {
                if (selectionModel.getSelectedPlanLegs().contains(id)) continue;
                Person person = panel.getPopulationManager().getPopulation().getPersons().get(id.personId());
                if (person == null) continue;
                // Legs are looked up by plan index while activities use the selected plan, so leg
                // ids carry their own plan position.
                Plan plan = person.getPlans().get(id.planIndex());
                // A leg needs an activity on each side, so the first and last element indices are
                // rejected before reading neighbours.
                if (plan == null || id.elementIndex() <= 0 || id.elementIndex() >= plan.getPlanElements().size() - 1) continue;

                // Assumes plans alternate activity and leg; a leg next to another leg would throw
                // a ClassCastException here.
                PlanActivity fromAct = (PlanActivity) plan.getPlanElements().get(id.elementIndex() - 1);
                PlanActivity toAct = (PlanActivity) plan.getPlanElements().get(id.elementIndex() + 1);

                // Get display coordinates of the connecting activities for the hit-test.
                Point2D fromScreen = viewState.worldToScreen(getDisplayCoordFunc.apply(fromAct.getCoord()));
                Point2D toScreen = viewState.worldToScreen(getDisplayCoordFunc.apply(toAct.getCoord()));

                if (new Line2D.Double(fromScreen, toScreen).intersects(sRect)) {
                    PlanLeg leg = (PlanLeg) plan.getPlanElements().get(id.elementIndex());
                    if (Boolean.FALSE.equals(panel.getPlanLegStyler().getRuleForLeg(person, leg).getVisible())) continue;
                    legsToAdd.add(id);
                }
            }
        }

        // --- SINGLE POINT OF MODIFICATION FOR PLAN ELEMENTS ---
        if (!activitiesToAdd.isEmpty() || !legsToAdd.isEmpty()) {
            selectionModel.addPlanElementsInBatch(activitiesToAdd, legsToAdd);
            selectionChanged = true;
        }

        if (panel.getDrawTripZones() && panel.getTripsLayerManager().hasData()) {
            List<TripsLayerManager.TripZone> candidates = panel.getTripsLayerManager().getZoneSpatialIndex().query(nativeEnvelope);
            for (TripsLayerManager.TripZone z : candidates) {
                if (selectionModel.getSelectedTripZones().contains(z)) continue;
                Point2D centerScreen = getScreenPos(z.center());
                // A zone is selected when its centre is inside the box, or otherwise when its
                // shape overlaps the native envelope.
                if (centerScreen != null && sRect.contains(centerScreen)) {
                    if (!Boolean.FALSE.equals(panel.getTripZoneStyler().getRuleForZone(z, panel).getVisible())) {
                        selectionModel.addTripZoneToSelection(z);
                        selectionChanged = true;
                    }
                } else if (z.shape().intersects(nativeEnvelope.getMinX(), nativeEnvelope.getMinY(), nativeEnvelope.getWidth(), nativeEnvelope.getHeight())) {
                    if (!Boolean.FALSE.equals(panel.getTripZoneStyler().getRuleForZone(z, panel).getVisible())) {
                        selectionModel.addTripZoneToSelection(z);
                        selectionChanged = true;
                    }
                }
            }
        }

        // Polygon layers are tested here and again further below; the contains check in the later
        // pass keeps features from being added twice.
        if (panel.getPolygonManager() != null && panel.getPolygonManager().isVisible()) {
            Geometry boxGeometry = envelopeAsGeometry(nativeEnvelope);
            for (PolygonLayerManager.PolygonLayer layer : panel.getPolygonManager().getLayers()) {
                if (!layer.visible) continue;
                List<PolygonLayerManager.PolygonFeature> candidates = layer.spatialIndex.query(nativeEnvelope);
                for (PolygonLayerManager.PolygonFeature poly : candidates) {
                    if (selectionModel.getSelectedPolygons().contains(poly)) continue;
                    if (Boolean.FALSE.equals(layer.styler.getRuleForPolygon(poly, panel).getVisible())) continue;

                    if (poly.getGeometry() != null && poly.getGeometry().intersects(boxGeometry)) {
                        selectionModel.addPolygonToSelection(poly);
                        selectionChanged = true;
                    }
                }
            }
        }
        if (panel.getDrawTripFlows() && panel.getTripsLayerManager().hasData()) {
            Envelope flowQueryEnv = new Envelope(nativeEnvelope);
            // Flows are curves between zone centres, so an index built on their ends may miss a
            // curve that bulges into the box; the query is widened by 5000 native units to catch
            // such flows.
            double buffer = 5000.0;
            flowQueryEnv.expandBy(buffer);
            List<TripsLayerManager.TripFlow> candidates = panel.getTripsLayerManager().getFlowSpatialIndex().query(flowQueryEnv);
            int minCountThreshold = panel.getMinTripFlowCount();

            for (TripsLayerManager.TripFlow f : candidates) {
                if (selectionModel.getSelectedTripFlows().contains(f)) continue;

                int count = panel.getTripsLayerManager().getActiveCount(f.counts());
                // Flows below the current minimum count are not drawn, so they must not be
                // selectable either.
                if (count < minCountThreshold) continue;

                // --- Generate Coordinates ---
                MStudioCoord fromNative = f.from().center();
                MStudioCoord toNative = f.to().center();
                MStudioCoord fromDisplay = locator.getDisplayCoord(fromNative);
                MStudioCoord toDisplay = locator.getDisplayCoord(toNative);

                if (fromDisplay != null && toDisplay != null) {
                    double dx = toDisplay.getX() - fromDisplay.getX();
                    double dy = toDisplay.getY() - fromDisplay.getY();
                    // The control point sits beside the midpoint at 0.15 of the span, turned left;
                    // for a flow from (0,0) to (100,0) it lies at (50, 15). This has to stay equal
                    // to the drawing code or hits will not match the visible curve.
                    double curveFactor = 0.15;
                    double midX = (fromDisplay.getX() + toDisplay.getX()) / 2.0;
                    double midY = (fromDisplay.getY() + toDisplay.getY()) / 2.0;
                    double ctrlX = midX - dy * curveFactor;
                    double ctrlY = midY + dx * curveFactor;

                    // --- CONVERT TO SCREEN COORDS FOR HIT DETECTION ---
                    Point2D p1 = viewState.worldToScreen(fromDisplay.getX(), fromDisplay.getY());
                    Point2D p2 = viewState.worldToScreen(toDisplay.getX(), toDisplay.getY());
                    Point2D pc = viewState.worldToScreen(ctrlX, ctrlY);

                    // The curve is built from screen points, so the bulge is tested exactly as
                    // drawn after the view transform.
                    QuadCurve2D.Double curve = new QuadCurve2D.Double(p1.getX(), p1.getY(), pc.getX(), pc.getY(), p2.getX(), p2.getY());
                    if (curve.intersects(sRect)) {
                        if (!Boolean.FALSE.equals(panel.getTripFlowStyler().getRuleForFlow(f, panel).getVisible())) {
                            selectionModel.addTripFlowToSelection(f);
                            selectionChanged = true;
                        }
                    }
                }
            }
        }

        // Trips are tested as straight lines between start and end in screen space.
        if (panel.getDrawTrips() && panel.getTripsLayerManager().hasData()) {
            List<TripsLayerManager.SimpleTrip> candidates = panel.getTripsLayerManager().getTripSpatialIndex().query(nativeEnvelope);

            for (TripsLayerManager.SimpleTrip t : candidates) {
                if (selectionModel.getSelectedTrips().contains(t)) continue;

                // Convert to Display/Screen for hit test
                MStudioCoord s = locator.getDisplayCoord(t.start());
                MStudioCoord e = locator.getDisplayCoord(t.end());
                Point2D p1 = viewState.worldToScreen(s.getX(), s.getY());
                Point2D p2 = viewState.worldToScreen(e.getX(), e.getY());

                if (new Line2D.Double(p1, p2).intersects(sRect)) {
                    if (!Boolean.FALSE.equals(panel.getTripStyler().getRuleForTrip(t, panel).getVisible())) {
                        selectionModel.addTripToSelection(t);
                        selectionChanged = true;
                    }
                }
            }
        }
        if (panel.getDrawLegZones() && panel.getLegsLayerManager().hasData()) {
            List<LegsLayerManager.LegZone> candidates = panel.getLegsLayerManager().getZoneSpatialIndex().query(nativeEnvelope);

            for (LegsLayerManager.LegZone z : candidates) {
                if (selectionModel.getSelectedLegZones().contains(z)) continue;

                // Center Check
                Point2D centerScreen = getScreenPos(z.center());
                if (centerScreen != null && sRect.contains(centerScreen)) {
                    if (!Boolean.FALSE.equals(panel.getLegZoneStyler().getRuleForZone(z, panel).getVisible())) {
                        selectionModel.addLegZoneToSelection(z);
                        selectionChanged = true;
                    }
                } else if (z.shape().intersects(nativeEnvelope.getMinX(), nativeEnvelope.getMinY(), nativeEnvelope.getWidth(), nativeEnvelope.getHeight())) {
                    if (!Boolean.FALSE.equals(panel.getLegZoneStyler().getRuleForZone(z, panel).getVisible())) {
                        selectionModel.addLegZoneToSelection(z);
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- Handle Leg Flows ---
        if (panel.getDrawLegFlows() && panel.getLegsLayerManager().hasData()) {
            Envelope flowQueryEnv = new Envelope(nativeEnvelope);
            double buffer = 5000.0;
            flowQueryEnv.expandBy(buffer);

            // Same 5000-unit widening as for trip flows, for the same reason.
            List<LegsLayerManager.LegFlow> candidates = panel.getLegsLayerManager().getFlowSpatialIndex().query(flowQueryEnv);
            int minCountThreshold = panel.getMinLegFlowCount();

            for (LegsLayerManager.LegFlow f : candidates) {
                if (selectionModel.getSelectedLegFlows().contains(f)) continue;

                // --- FILTER CHECK ---
                int count = panel.getLegsLayerManager().getActiveCount(f.counts());
                if (count < minCountThreshold) continue;

                // Convert to Display/Screen for Hit Test
                MStudioCoord fromNative = f.from().center();
                MStudioCoord toNative = f.to().center();
                MStudioCoord fromDisplay = locator.getDisplayCoord(fromNative);
                MStudioCoord toDisplay = locator.getDisplayCoord(toNative);

                if (fromDisplay != null && toDisplay != null) {
                    // Reconstruct the curve
                    double dx = toDisplay.getX() - fromDisplay.getX();
                    double dy = toDisplay.getY() - fromDisplay.getY();
                    // Must match the curvature used when drawing leg flows.
                    double curveFactor = 0.15;
                    double midX = (fromDisplay.getX() + toDisplay.getX()) / 2.0;
                    double midY = (fromDisplay.getY() + toDisplay.getY()) / 2.0;
                    double ctrlX = midX - dy * curveFactor;
                    double ctrlY = midY + dx * curveFactor;

                    Point2D p1 = viewState.worldToScreen(fromDisplay.getX(), fromDisplay.getY());
                    Point2D p2 = viewState.worldToScreen(toDisplay.getX(), toDisplay.getY());
                    Point2D pc = viewState.worldToScreen(ctrlX, ctrlY);

                    QuadCurve2D.Double curve = new QuadCurve2D.Double(p1.getX(), p1.getY(), pc.getX(), pc.getY(), p2.getX(), p2.getY());

                    if (curve.intersects(sRect)) {
                        if (!Boolean.FALSE.equals(panel.getLegFlowStyler().getRuleForFlow(f, panel).getVisible())) {
                            selectionModel.addLegFlowToSelection(f);
                            selectionChanged = true;
                        }
                    }
                }
            }
        }

        // --- Select Individual Leg Lines ---
        if (panel.getDrawLegs() && panel.getLegsLayerManager().hasData()) {
            List<LegsLayerManager.SimpleLeg> candidates = panel.getLegsLayerManager().getLegSpatialIndex().query(nativeEnvelope);

            for (LegsLayerManager.SimpleLeg l : candidates) {
                if (selectionModel.getSelectedLegs().contains(l)) continue;

                // Convert to Display/Screen for Hit Test
                MStudioCoord s = locator.getDisplayCoord(l.start());
                MStudioCoord e = locator.getDisplayCoord(l.end());
                Point2D p1 = viewState.worldToScreen(s.getX(), s.getY());
                Point2D p2 = viewState.worldToScreen(e.getX(), e.getY());

                if (new Line2D.Double(p1, p2).intersects(sRect)) {
                    if (!Boolean.FALSE.equals(panel.getLegStyler().getRuleForLeg(l, panel).getVisible())) {
                        selectionModel.addLegToSelection(l);
                        selectionChanged = true;
                    }
                }
            }
        }

        // --- HANDLE GENERAL POLYGONS ---
        if (panel.getPolygonManager() != null && panel.getPolygonManager().hasData() && panel.getPolygonManager().isVisible()) {
            // A fresh GeometryFactory is enough here, as it only turns the native envelope into a
            // box polygon for exact intersection tests.
            GeometryFactory gf = new GeometryFactory();
            Geometry searchBoxGeom = gf.toGeometry(nativeEnvelope); // Query box in Native coords

            for (PolygonLayerManager.PolygonLayer layer : panel.getPolygonManager().getLayers()) {
                if (!layer.visible) continue;

                // 1. Query the spatial index for overlapping features
                List<PolygonLayerManager.PolygonFeature> candidates = layer.spatialIndex.query(nativeEnvelope);

                for (PolygonLayerManager.PolygonFeature poly : candidates) {
                    if (selectionModel.getSelectedPolygons().contains(poly)) continue;

                    // 2. Exact geometry check (only on the candidate list)
                    if (poly.getGeometry() == null || !poly.getGeometry().intersects(searchBoxGeom)) continue;

                    // 3. Check Rule Visibility
                    if (!Boolean.FALSE.equals(layer.styler.getRuleForPolygon(poly, panel).getVisible())) {
                        selectionModel.addPolygonToSelection(poly);
                        selectionChanged = true;
                    }
                }
            }
        }

        if (panel.getDrawDrtArea() && panel.getDrtAreaManager() != null && panel.getDrtAreaManager().hasPolygons()) {
            // 1. Create a JTS Polygon from the selection rectangle (in MATSim's native space)
            GeometryFactory gf = panel.getDrtAreaManager().getGeometryFactory();
            // The ring is closed by repeating the first corner, as JTS requires for a polygon
            // shell.
            Coordinate[] coords = new Coordinate[]{
                    new Coordinate(nativeEnvelope.getMinX(), nativeEnvelope.getMinY()),
                    new Coordinate(nativeEnvelope.getMinX(), nativeEnvelope.getMaxY()),
                    new Coordinate(nativeEnvelope.getMaxX(), nativeEnvelope.getMaxY()),
                    new Coordinate(nativeEnvelope.getMaxX(), nativeEnvelope.getMinY()),
                    new Coordinate(nativeEnvelope.getMinX(), nativeEnvelope.getMinY())
            };
            Polygon queryPoly = gf.createPolygon(coords);

            // 2. Iterate over all polygons
            for (DrtAreaManager.DrtPolygon drtPoly : panel.getDrtAreaManager().getPolygons()) {
                if (drtPoly == null || selectionModel.isSelected(drtPoly)) continue;

                // 3. Use JTS .intersects() for an exact check
                if (drtPoly.getJtsPolygon().intersects(queryPoly)) {
                    // The isSelected check above means this toggle only ever adds.
                    selectionModel.toggleSelection(drtPoly);
                    selectionChanged = true;
                }
            }
        }
        if (panel.getDrawAnnotations() && panel.getAnnotationManager().hasData()) {
            for (AnnotationManager.Annotation annotation : panel.getAnnotationManager().getAnnotations()) {
                if (selectionModel.isSelected(annotation)) continue;

                boolean intersects = false;
                // A comment annotation is hit when its anchor position lies inside the box.
                if (annotation instanceof AnnotationManager.Comment c) {
                    Point2D screenPos = getScreenPos(c.position);
                    if (screenPos != null && sRect.contains(screenPos)) {
                        intersects = true;
                    }
                } else if (annotation instanceof AnnotationManager.Drawing d) {
                    // A drawing is hit when any segment between consecutive points crosses the
                    // box; a drawing with a single point has no segment and is never hit.
                    for (int i = 0; i < d.points.size() - 1; i++) {
                        Point2D p1 = getScreenPos(d.points.get(i));
                        Point2D p2 = getScreenPos(d.points.get(i + 1));
                        if (p1 != null && p2 != null) {
                            if (new Line2D.Double(p1, p2).intersects(sRect)) {
                                intersects = true;
                                break;
                            }
                        } else if (p1 != null && sRect.contains(p1)) {
                            intersects = true;
                            break;
                        }
                    }
                }
                if (intersects) {
                    selectionModel.toggleSelection(annotation);
                    selectionChanged = true;
                }
            }
        }

        // Listeners are notified once after all layers, and only when something was added, so a
        // box over empty space does not fire an update even though a non-append selection was
        // cleared.
        if (selectionChanged) selectionModel.notifyListener();
    }

	/**
	 * Selects every visible item of each enabled layer that falls inside or touches the
	 * given polygon. Without {@code append}, the current selection is cleared first.
	 */
	public void handlePolygonSelection(Polygon polygon, boolean append) {
		if (!append) {
			selectionModel.clearSelection();
		}

		boolean selectionChanged = false;
		Network currentNetwork = panel.getNetwork();
		TransitManager currentTransitManager = panel.getTransitManager();
		Envelope nativeEnvelope = polygon.getEnvelopeInternal();

		// Each layer is tested only when it is drawn and its data and index exist. A layer that is
		// switched off contributes nothing, even if its items lie inside the polygon.
		if (panel.getDrawNodes() && currentNetwork != null && panel.getNodeSpatialIndex() != null) {
			// The spatial index only narrows candidates by bounding box. The exact contains or
			// intersects test below decides membership.
			List<Id<Node>> candidateIds = panel.getNodeSpatialIndex().query(nativeEnvelope);
			for (Id<Node> nodeId : candidateIds) {
				Node node = currentNetwork.getNodes().get(nodeId);
				// Items already selected are skipped, so append mode never adds duplicates and
				// does not set the change flag for them.
				if (node != null && !selectionModel.getSelectedNodes().contains(node)) {
					org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(node.getCoord().getX(), node.getCoord().getY()));
					// Hidden items are not selectable. Only an explicit FALSE from the style rule
					// hides an item, so a null visibility counts as visible.
					if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getNodeStyler().getRuleForNode(node, panel).getVisible())) {
						selectionModel.addNodeToSelection(node);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getDrawLinks() && currentNetwork != null && panel.getLinkSpatialIndex() != null) {
			List<Id<Link>> candidateIds = panel.getLinkSpatialIndex().query(nativeEnvelope);
			for (Id<Link> linkId : candidateIds) {
				Link link = currentNetwork.getLinks().get(linkId);
				if (link != null && !selectionModel.getSelectedLinks().contains(link)) {
					MStudioCoord from = link.getFromNode().getCoord();
					MStudioCoord to = link.getToNode().getCoord();
					Coordinate[] lineCoords = { new Coordinate(from.getX(), from.getY()), new Coordinate(to.getX(), to.getY()) };
					LineString line = polygon.getFactory().createLineString(lineCoords);
					// Links are tested as straight segments between their node coordinates, and
					// intersects also accepts links that merely cross or touch the boundary.
					// Point-like items use contains instead, so a point lying exactly on the
					// boundary is not selected.
					if (polygon.intersects(line) && !Boolean.FALSE.equals(panel.getLinkStyler().getRuleForLink(link, panel).getVisible())) {
						selectionModel.addLinkToSelection(link);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getDrawStops() && currentTransitManager != null && currentTransitManager.isTransitScheduleLoaded()) {
			List<Id<PtStopFacility>> candidateIds = panel.getStopSpatialIndex().query(nativeEnvelope);
			for (Id<PtStopFacility> stopId : candidateIds) {
				PtStopFacility stop = currentTransitManager.getTransitSchedule().getFacilities().get(stopId);
				if (stop != null && !selectionModel.getSelectedStopFacilities().contains(stop)) {
					org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(stop.getCoord().getX(), stop.getCoord().getY()));
					if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getStopStyler().getRuleForStop(stop, panel).getVisible())) {
						selectionModel.addStopFacilityToSelection(stop);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getDrawFacilities() && panel.getFacilitiesManager() != null && panel.getFacilitiesManager().isFacilitiesLoaded()) {
			List<Id<Facility>> candidateIds = panel.getFacilitySpatialIndex().query(nativeEnvelope);
			for (Id<Facility> facilityId : candidateIds) {
				Facility facility = panel.getFacilitiesManager().getFacilities().getFacilities().get(facilityId);
				// Facilities, counts, DRT areas and annotations are added through toggleSelection.
				// The isSelected or contains check in front is what keeps this from deselecting an
				// item that is already selected.
				if (facility != null && !selectionModel.isSelected(facility)) {
					org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(facility.getCoord().getX(), facility.getCoord().getY()));
					if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getFacilityStyler().getRuleForFacility(facility, panel).getVisible())) {
						selectionModel.toggleSelection(facility);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getDrawDrtStops() && panel.getDrtStopsManager() != null && panel.getDrtStopsManager().hasStops()) {
			List<Id<PtStopFacility>> candidateIds = panel.getDrtStopSpatialIndex().query(nativeEnvelope);
			for (Id<PtStopFacility> stopId : candidateIds) {
				PtStopFacility stop = panel.getDrtStopsManager().getDrtSchedule().getFacilities().get(stopId);
				if (stop != null && !selectionModel.getSelectedDrtStops().contains(stop)) {
					org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(stop.getCoord().getX(), stop.getCoord().getY()));
					if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getDrtStopStyler().getRuleForStop(stop, panel).getVisible())) {
						selectionModel.addDrtStopToSelection(stop);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getDrawCounts() && panel.getCountsManager() != null && panel.getCountsManager().hasData()) {
			List<CountStation> counts = panel.getCountsManager().getSpatialIndex().query(nativeEnvelope);
			for (CountStation c : counts) {
				if (!selectionModel.getSelectedCounts().contains(c)) {
					// Count stations have no coordinate of their own and are placed at their
					// link's coordinate. A station whose link is missing from the current network
					// is never selected.
					Link countLink = (currentNetwork != null) ? currentNetwork.getLinks().get(c.getLinkId()) : null;
					if (countLink != null) {
						MStudioCoord coord = countLink.getCoord();
						org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(coord.getX(), coord.getY()));
						if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getCountsManager().getStyler().getRuleForCount(c, panel).getVisible())) {
							selectionModel.toggleSelection(c);
							selectionChanged = true;
						}
					}
				}
			}
		}

		if (panel.getNetworkComparisonManager() != null && panel.getNetworkComparisonManager().isVisible() && panel.getNetworkComparisonManager().hasData()) {
			NetworkComparisonManager compMgr = panel.getNetworkComparisonManager();
			List<Id<Link>> candidates = compMgr.getSpatialIndex().query(nativeEnvelope);
			Network compNet = compMgr.getComparisonNetwork();
			for (Id<Link> linkId : candidates) {
				Link link = compNet.getLinks().get(linkId);
				// Comparison-network links go into the same selected-link set as base-network
				// links, and the duplicate check is shared between the two.
				if (link != null && !selectionModel.getSelectedLinks().contains(link)) {
					MStudioCoord from = link.getFromNode().getCoord();
					MStudioCoord to = link.getToNode().getCoord();
					Coordinate[] lineCoords = { new Coordinate(from.getX(), from.getY()), new Coordinate(to.getX(), to.getY()) };
					LineString line = polygon.getFactory().createLineString(lineCoords);
					if (polygon.intersects(line) && !Boolean.FALSE.equals(compMgr.getStyler().getRuleForLink(link, panel).getVisible())) {
						selectionModel.addLinkToSelection(link);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getDrawXyTimeData() && panel.getXyTimeManager() != null && panel.getXyTimeManager().hasData()) {
			List<XyTimePoint> candidates = panel.getXyTimeManager().getSpatialIndex().query(nativeEnvelope);
			for (XyTimePoint pt : candidates) {
				if (selectionModel.getSelectedXyTimePoints().contains(pt)) {
					continue;
				}
				org.locationtech.jts.geom.Point jtsPt = polygon.getFactory().createPoint(new Coordinate(pt.getCoord().getX(), pt.getCoord().getY()));
				if (polygon.contains(jtsPt)) {
					// Visibility for xy-time points depends on the value at the panel's current
					// time, so the same polygon can select different points at different times.
					double val = panel.getXyTimeManager().getValueAtTime(pt, panel.getCurrentTime());
					if (!Boolean.FALSE.equals(panel.getXyTimeManager().getStyler().getRuleForValue(val).getVisible())) {
						selectionModel.addXyTimePointToSelection(pt);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getDrawTransitLines() && currentTransitManager != null && currentTransitManager.isTransitScheduleLoaded()) {
			List<Id<PtRoute>> candidateIds = panel.getTransitRouteSpatialIndex().query(nativeEnvelope);
			for (Id<PtRoute> routeId : candidateIds) {
				PtLine line = currentTransitManager.findParentLine(routeId);
				if (line == null) {
					continue;
				}

				PtRoute route = line.getRoutes().get(routeId);
				// Routes without a network route, or with an empty link list, can't be placed and
				// are skipped.
				if (route != null && !selectionModel.getSelectedTransitRoutes().contains(route) && route.getNetworkRoute() != null) {
					List<Id<Link>> linkIds = route.getNetworkRoute().getLinkIds();
					if (linkIds.isEmpty()) {
						continue;
					}

					boolean intersects = false;
					for (Id<Link> linkId : linkIds) {
						// Route links are resolved against the base network. This branch assumes
						// currentNetwork is non-null whenever a transit schedule is loaded.
						Link link = currentNetwork.getLinks().get(linkId);
						if (link == null) {
							continue;
						}

						MStudioCoord from = link.getFromNode().getCoord();
						MStudioCoord to = link.getToNode().getCoord();
						Coordinate[] lineCoords = { new Coordinate(from.getX(), from.getY()), new Coordinate(to.getX(), to.getY()) };
						LineString jtsLine = polygon.getFactory().createLineString(lineCoords);
						// A route qualifies as soon as any one of its links touches the polygon.
						// The scan stops at the first hit.
						if (polygon.intersects(jtsLine)) {
							intersects = true;
							break;
						}
					}

					// Visibility is decided by the parent line's rule, so all routes of a hidden
					// line are excluded.
					if (intersects && !Boolean.FALSE.equals(panel.getTransitLineStyler().getRule(line, panel).getVisible())) {
						selectionModel.addTransitRouteToSelection(route, line);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getDrawVehicles() && panel.getEventsManager() != null) {
			// Vehicles, persons, trains and event activities are positioned at the panel's current
			// time, so the result depends on the time shown when the polygon is drawn.
			List<VehicleMovementHandler.RenderableVehicle> vehiclesOnScreen = panel.getEventsManager().getVehiclePositionsAtTime(panel.getCurrentTime(), panel.getNetwork());
			for (VehicleMovementHandler.RenderableVehicle rv : vehiclesOnScreen) {
				if (selectionModel.getSelectedVehicleIds().contains(rv.id())) {
					continue;
				}

				org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(rv.x(), rv.y()));
				if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getVehicleStyler().getRuleForVehicleId(rv.id(), panel.getTransitManager() != null ? panel.getTransitManager().getVehicles() : null, panel).getVisible())) {
					selectionModel.addVehicleToSelection(rv.id());
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawPersonsFromEvents() && panel.getEventsManager() != null && panel.getEventsManager().getPersonMovementHandler() != null) {
			List<PersonMovementHandler.RenderablePerson> personsOnScreen = panel.getEventsManager().getPersonMovementHandler().getPersonPositionsAtTime(panel.getCurrentTime(), panel.getNetwork());
			for (PersonMovementHandler.RenderablePerson rp : personsOnScreen) {
				if (selectionModel.getSelectedPersonsFromEvents().contains(rp.id())) {
					continue;
				}

				org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(rp.x(), rp.y()));
				if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getPersonStyler().getRuleForPerson(rp).getVisible())) {
					selectionModel.addPersonFromEventsToSelection(rp.id());
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawTrainStates() && panel.getTrainStatesManager() != null) {
			List<TrainStatesProcessing.RenderableTrain> trainsOnScreen = panel.getTrainStatesManager().getTrainPositionsAtTime(panel.getCurrentTime());
			for (TrainStatesProcessing.RenderableTrain train : trainsOnScreen) {
				if (selectionModel.getSelectedTrainIds().contains(train.id())) {
					continue;
				}
				// A train is treated as the straight segment from head to tail. It is selected
				// when any part of it crosses the polygon.
				Coordinate[] lineCoords = { new Coordinate(train.head().getX(), train.head().getY()), new Coordinate(train.tail().getX(), train.tail().getY()) };
				LineString line = polygon.getFactory().createLineString(lineCoords);
				if (polygon.intersects(line) && !Boolean.FALSE.equals(panel.getTrainStyler().getRuleForTrain(train).getVisible())) {
					selectionModel.addTrainToSelection(train.id());
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawActivities() && panel.getEventsManager() != null && panel.getEventsManager().getActivityAnalysisHandler() != null) {
			Set<ActivityAnalysisHandler.PersonActivityInfo> activeActivities = panel.getEventsManager().getActivityAnalysisHandler().getActivitiesAtTimeIncremental(panel.getCurrentTime());
			for (ActivityAnalysisHandler.PersonActivityInfo activity : activeActivities) {
				if (selectionModel.getSelectedActivitiesFromEvents().contains(activity)) {
					continue;
				}

				MStudioCoord matsimCoord = activity.coord();
				// An activity without its own coordinate falls back to its link's coordinate, read
				// from currentNetwork without a null check. If neither is available, the activity
				// is skipped.
				if (matsimCoord == null) {
					Link link = currentNetwork.getLinks().get(activity.linkId());
					if (link != null) {
						matsimCoord = link.getCoord();
					}
				}

				if (matsimCoord != null) {
					org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(matsimCoord.getX(), matsimCoord.getY()));
					if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getActivityStyler().getRuleForActivity(activity).getVisible())) {
						selectionModel.addActivityToSelection(activity);
						selectionChanged = true;
					}
				}
			}
		}

		if (panel.getPolygonManager() != null && panel.getPolygonManager().hasData() && panel.getPolygonManager().isVisible()) {
			for (PolygonLayerManager.PolygonLayer layer : panel.getPolygonManager().getLayers()) {
				// Polygon layers are filtered per layer, so a hidden layer is excluded even while
				// the polygon manager as a whole is visible.
				if (!layer.visible) {continue;}
				List<PolygonLayerManager.PolygonFeature> candidates = layer.spatialIndex.query(nativeEnvelope);
				for (PolygonLayerManager.PolygonFeature poly : candidates) {
					if (!selectionModel.getSelectedPolygons().contains(poly) && poly.getGeometry().intersects(polygon)) {
						if (!Boolean.FALSE.equals(layer.styler.getRuleForPolygon(poly, panel).getVisible())) {
							selectionModel.addPolygonToSelection(poly);
							selectionChanged = true;
						}
					}
				}
			}
		}

		if (panel.getDrawDrtArea() && panel.getDrtAreaManager() != null && panel.getDrtAreaManager().hasPolygons()) {
			for (DrtAreaManager.DrtPolygon drtPoly : panel.getDrtAreaManager().getPolygons()) {
				// DRT areas are tested one by one without an index, and they are selected on any
				// overlap with the polygon.
				if (drtPoly != null && !selectionModel.isSelected(drtPoly) && drtPoly.getJtsPolygon().intersects(polygon)) {
					selectionModel.toggleSelection(drtPoly);
					selectionChanged = true;
				}
			}
		}

		List<PlanElementId> activitiesToAdd = new ArrayList<>();
		List<PlanElementId> legsToAdd = new ArrayList<>();

		if (panel.getDrawPlanActivities() && panel.getPopulationManager() != null) {
			List<PlanElementId> candidateIds = panel.getPlanActivitySpatialIndex().query(nativeEnvelope);
			for (PlanElementId id : candidateIds) {
				if (selectionModel.getSelectedPlanActivities().contains(id)) {continue;}
				Person person = panel.getPopulationManager().getPopulation().getPersons().get(id.personId());
				if (person == null) {continue;}
				Plan plan = person.getSelectedPlan();
				// The stored element index can be stale if the plan changed after indexing. It is
				// checked against the current size, and the element type is rechecked below.
				if (plan != null && id.elementIndex() < plan.getPlanElements().size()) {
					PlanElement pe = plan.getPlanElements().get(id.elementIndex());
					if (pe instanceof PlanActivity activity && activity.getCoord() != null) {
						org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(activity.getCoord().getX(), activity.getCoord().getY()));
						if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getActivityFromPlanStyler().getRuleForActivity(person, activity).getVisible())) {
							activitiesToAdd.add(id);
						}
					}
				}
			}
		}

		if (panel.getDrawPlanLegs() && panel.getPopulationManager() != null) {
			List<PlanElementId> candidateIds = panel.getPlanLegSpatialIndex().query(nativeEnvelope);
			for (PlanElementId id : candidateIds) {
				if (selectionModel.getSelectedPlanLegs().contains(id)) {continue;}
				Person person = panel.getPopulationManager().getPopulation().getPersons().get(id.personId());
				if (person == null) {continue;}
				// Legs are looked up by the plan index stored in the id, not the selected plan the
				// activity branch uses, so legs of non-selected plans can be selected too. A plan
				// index out of range for this person's plan list is not guarded here.
				Plan plan = person.getPlans().get(id.planIndex());
				// A leg is drawn between its neighbouring elements, so its index must have an
				// element on both sides. Index 0 and the last index are skipped, because they
				// would read outside the list. Both neighbours are cast to PlanActivity, so a plan
				// where they are not activities throws ClassCastException.
				if (plan != null && id.elementIndex() > 0 && id.elementIndex() < plan.getPlanElements().size() - 1) {
					PlanActivity fromAct = (PlanActivity) plan.getPlanElements().get(id.elementIndex() - 1);
					PlanActivity toAct = (PlanActivity) plan.getPlanElements().get(id.elementIndex() + 1);
					if (fromAct.getCoord() != null && toAct.getCoord() != null) {
						Coordinate[] lineCoords = { new Coordinate(fromAct.getCoord().getX(), fromAct.getCoord().getY()), new Coordinate(toAct.getCoord().getX(), toAct.getCoord().getY()) };
						LineString line = polygon.getFactory().createLineString(lineCoords);
						if (polygon.intersects(line)) {
							PlanLeg leg = (PlanLeg) plan.getPlanElements().get(id.elementIndex());
							if (!Boolean.FALSE.equals(panel.getPlanLegStyler().getRuleForLeg(person, leg).getVisible())) {
								legsToAdd.add(id);
							}
						}
					}
				}
			}
		}

		// Plan activities and legs found above are collected first and added in one batch call, so
		// that the selection model receives them together rather than one item at a time.
		if (!activitiesToAdd.isEmpty() || !legsToAdd.isEmpty()) {
			selectionModel.addPlanElementsInBatch(activitiesToAdd, legsToAdd);
			selectionChanged = true;
		}

		// Unlike the other layers, the trips, legs and annotation managers are not null-checked
		// here. These branches assume the panel always returns an instance.
		if (panel.getDrawTripZones() && panel.getTripsLayerManager().hasData()) {
			List<TripsLayerManager.TripZone> candidates = panel.getTripsLayerManager().getZoneSpatialIndex().query(nativeEnvelope);
			for (TripsLayerManager.TripZone z : candidates) {
				if (selectionModel.getSelectedTripZones().contains(z)) { continue; }
				org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(z.center().getX(), z.center().getY()));
				if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getTripZoneStyler().getRuleForZone(z, panel).getVisible())) {
					selectionModel.addTripZoneToSelection(z);
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawTripFlows() && panel.getTripsLayerManager().hasData()) {
			Envelope flowQueryEnv = new Envelope(nativeEnvelope);
			// Flow lines join two zone centres and can be much longer than the polygon, so the
			// index query box is widened by 5000 on each side before the exact intersects test. A
			// flow whose endpoints both lie more than 5000 outside the polygon's bounding box can
			// still be missed.
			flowQueryEnv.expandBy(5000);
			List<TripsLayerManager.TripFlow> candidates = panel.getTripsLayerManager().getFlowSpatialIndex().query(flowQueryEnv);
			int minCountThreshold = panel.getMinTripFlowCount();

			for (TripsLayerManager.TripFlow f : candidates) {
				if (selectionModel.getSelectedTripFlows().contains(f)) { continue; }
				// Flows below the panel's minimum active count are not drawn, so they are skipped
				// here as well. A polygon can only pick what the user can see.
				if (panel.getTripsLayerManager().getActiveCount(f.counts()) < minCountThreshold) { continue; }
				Coordinate[] lineCoords = { new Coordinate(f.from().center().getX(), f.from().center().getY()), new Coordinate(f.to().center().getX(), f.to().center().getY()) };
				LineString line = polygon.getFactory().createLineString(lineCoords);
				if (polygon.intersects(line) && !Boolean.FALSE.equals(panel.getTripFlowStyler().getRuleForFlow(f, panel).getVisible())) {
					selectionModel.addTripFlowToSelection(f);
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawTrips() && panel.getTripsLayerManager().hasData()) {
			List<TripsLayerManager.SimpleTrip> candidates = panel.getTripsLayerManager().getTripSpatialIndex().query(nativeEnvelope);
			for (TripsLayerManager.SimpleTrip t : candidates) {
				if (selectionModel.getSelectedTrips().contains(t)) { continue; }
				Coordinate[] lineCoords = { new Coordinate(t.start().getX(), t.start().getY()), new Coordinate(t.end().getX(), t.end().getY()) };
				LineString line = polygon.getFactory().createLineString(lineCoords);
				if (polygon.intersects(line) && !Boolean.FALSE.equals(panel.getTripStyler().getRuleForTrip(t, panel).getVisible())) {
					selectionModel.addTripToSelection(t);
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawLegZones() && panel.getLegsLayerManager().hasData()) {
			List<LegsLayerManager.LegZone> candidates = panel.getLegsLayerManager().getZoneSpatialIndex().query(nativeEnvelope);
			for (LegsLayerManager.LegZone z : candidates) {
				if (selectionModel.getSelectedLegZones().contains(z)) { continue; }
				org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(z.center().getX(), z.center().getY()));
				if (polygon.contains(pt) && !Boolean.FALSE.equals(panel.getLegZoneStyler().getRuleForZone(z, panel).getVisible())) {
					selectionModel.addLegZoneToSelection(z);
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawLegFlows() && panel.getLegsLayerManager().hasData()) {
			Envelope flowQueryEnv = new Envelope(nativeEnvelope);
			flowQueryEnv.expandBy(5000);
			List<LegsLayerManager.LegFlow> candidates = panel.getLegsLayerManager().getFlowSpatialIndex().query(flowQueryEnv);
			int minCountThreshold = panel.getMinLegFlowCount();

			for (LegsLayerManager.LegFlow f : candidates) {
				if (selectionModel.getSelectedLegFlows().contains(f)) { continue; }
				if (panel.getLegsLayerManager().getActiveCount(f.counts()) < minCountThreshold) { continue; }
				Coordinate[] lineCoords = { new Coordinate(f.from().center().getX(), f.from().center().getY()), new Coordinate(f.to().center().getX(), f.to().center().getY()) };
				LineString line = polygon.getFactory().createLineString(lineCoords);
				if (polygon.intersects(line) && !Boolean.FALSE.equals(panel.getLegFlowStyler().getRuleForFlow(f, panel).getVisible())) {
					selectionModel.addLegFlowToSelection(f);
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawLegs() && panel.getLegsLayerManager().hasData()) {
			List<LegsLayerManager.SimpleLeg> candidates = panel.getLegsLayerManager().getLegSpatialIndex().query(nativeEnvelope);
			for (LegsLayerManager.SimpleLeg l : candidates) {
				if (selectionModel.getSelectedLegs().contains(l)) { continue; }
				Coordinate[] lineCoords = { new Coordinate(l.start().getX(), l.start().getY()), new Coordinate(l.end().getX(), l.end().getY()) };
				LineString line = polygon.getFactory().createLineString(lineCoords);
				if (polygon.intersects(line) && !Boolean.FALSE.equals(panel.getLegStyler().getRuleForLeg(l, panel).getVisible())) {
					selectionModel.addLegToSelection(l);
					selectionChanged = true;
				}
			}
		}

		if (panel.getDrawAnnotations() && panel.getAnnotationManager().hasData()) {
			for (AnnotationManager.Annotation annotation : panel.getAnnotationManager().getAnnotations()) {
				if (selectionModel.isSelected(annotation)) {continue;}
				boolean intersects = false;
				// Annotations have no style rule applied. Only their geometry decides, and other
				// annotation types never match.
				if (annotation instanceof AnnotationManager.Comment c) {
					if (c.position != null) {
						org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(c.position.getX(), c.position.getY()));
						if (polygon.contains(pt))
							intersects = true;
					}
				} else if (annotation instanceof AnnotationManager.Drawing d) {
					if (d.points != null && !d.points.isEmpty()) {
						// A one-point drawing cannot form a LineString, because JTS needs at least
						// two points, so it is tested as a point instead.
						if (d.points.size() == 1) {
							org.locationtech.jts.geom.Point pt = polygon.getFactory().createPoint(new Coordinate(d.points.get(0).getX(), d.points.get(0).getY()));
							if (polygon.contains(pt))
								intersects = true;
						} else {
							Coordinate[] coords = new Coordinate[d.points.size()];
							for (int i = 0; i < d.points.size(); i++) {coords[i] = new Coordinate(d.points.get(i).getX(), d.points.get(i).getY());}
							LineString line = polygon.getFactory().createLineString(coords);
							if (polygon.intersects(line))
								intersects = true;
						}
					}
				}
				if (intersects) {
					selectionModel.toggleSelection(annotation);
					selectionChanged = true;
				}
			}
		}

		// Listeners are notified once, only when something was actually added. A clear alone,
		// without append and with no matches, does not trigger this notification.
		if (selectionChanged) {
			selectionModel.notifyListener();
		}
	}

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
		handleTransitRouteClick(screenClickPoint, null);
	}

	/**
	 * As {@link #handleTransitRouteClick(Point)}, with {@code stopOnClickedLink}, when given, taken
	 * as the clicked stop.
	 */
	private void handleTransitRouteClick(Point screenClickPoint, PtStopFacility stopOnClickedLink) {
		// Stops take priority over links: a link is only searched for when no stop lies within 8
		// pixels of the click.
		PtStopFacility clickedStop = stopOnClickedLink != null ? stopOnClickedLink
				: locator.findStopFacilityAtScreenPos(screenClickPoint, 8.0);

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
						// recursive call runs with expectingStop set and with this stop as the
						// clicked one, and returns from that branch.
						if (tsf.getLinkId() != null && tsf.getLinkId().equals(clickedLink.getId())) {

							panel.setExpectingStopForRoute(true);
							handleTransitRouteClick(screenClickPoint, tsf);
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

    /**
     * The outcome of analysing a merge against the data that references the merged links
     * (counts, facilities). Computed first so it can be confirmed with the user before
     * anything is touched. Counts that cannot move to a free link are deleted (undoably),
     * and the user is warned beforehand. A facility keeps its position when its link
     * vanishes and can be connected elsewhere, so it is never deleted, only detached.
     */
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

		Map<PtStopFacility, MStudioCoord> oldStopCoords = new HashMap<>();
		Map<PtStopFacility, Id<Link>> oldStopLinks = new HashMap<>();
		Map<PtStopFacility, MStudioCoord> newStopCoords = new HashMap<>();
		Map<PtStopFacility, Id<Link>> newStopLinks = new HashMap<>();

		if (panel.getTransitManager() != null && panel.getTransitManager().isTransitScheduleLoaded()) {
			for (PtStopFacility stop : panel.getTransitManager().getTransitSchedule().getFacilities().values()) {
				// Stops are matched by exact coordinate equality with the node being merged, not
				// by link.
				if (stop.getCoord().equals(nodeToMerge.getCoord())) {
					stopsToRelocate.add(stop);
					// The recorded old coordinate is nodeToConnectOriginalCoord, not the stop's
					// current coordinate, so undo puts the stop back where the node was before it
					// was dragged onto the target.
					oldStopCoords.put(stop, new MStudioCoord(nodeToConnectOriginalCoord.getX(), nodeToConnectOriginalCoord.getY()));
					oldStopLinks.put(stop, stop.getLinkId());
				}
			}
		}
		if (panel.getDrtStopsManager() != null && panel.getDrtStopsManager().hasStops()) {
			for (PtStopFacility stop : panel.getDrtStopsManager().getDrtSchedule().getFacilities().values()) {
				if (stop.getCoord().equals(nodeToMerge.getCoord())) {
					stopsToRelocate.add(stop);
					oldStopCoords.put(stop, new MStudioCoord(nodeToConnectOriginalCoord.getX(), nodeToConnectOriginalCoord.getY()));
					oldStopLinks.put(stop, stop.getLinkId());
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
					newStopCoords.put(stop, new MStudioCoord(stop.getCoord().getX(), stop.getCoord().getY()));
					newStopLinks.put(stop, stop.getLinkId());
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

    /**
     * Swaps the dropped links of every affected transit route for the links that replaced
     * them. Each route is validated afterwards, and routes that are no longer continuous
     * are reported instead of silently corrupted. Stops are handled separately.
     */
    private List<String> adaptTransitRoutes(List<PtRoute> affectedRoutes,
                                            Set<PtRoute> intactBeforeMerge,
                                            Map<Id<Link>, Id<Link>> linkReplacements,
                                            UndoRedoManager undoManager) {
        List<String> brokenRoutes = new ArrayList<>();
        // Returns an empty, mutable list so callers can always test isEmpty without a null check.
        if (affectedRoutes.isEmpty()) {
            return brokenRoutes;
        }

        Network network = panel.getNetwork();
        List<String> adaptedRoutes = new ArrayList<>();

        for (PtRoute route : affectedRoutes) {
            if (undoManager != null) {
                // Recorded before the links are swapped so undo can restore the original route.
                undoManager.recordTransitRouteEdit(route);
            }
            TransitRouteRepair.replaceLinks(route.getNetworkRoute(), linkReplacements);

            // A route that is not continuous after the swap is neither reported as adapted nor as
            // broken unless it was intact before the merge.
            if (TransitRouteRepair.isContiguous(network, route.getNetworkRoute())) {
                adaptedRoutes.add(describeTransitRoute(route));
            } else if (intactBeforeMerge.contains(route)) {
                // Only routes the merge itself broke are reported; routes already broken
                // before the merge are left out.
                brokenRoutes.add(describeTransitRoute(route));
            }
        }

        // The cache is cleared even when every route broke, since links were swapped in all of
        // them.
        panel.getPainter().invalidateTransitLineCache();
        if (!adaptedRoutes.isEmpty()) {
            panel.getAppReference().getInfoText().append("\nAdapted "
                    + adaptedRoutes.size() + " transit route(s) to the merged node: "
                    + String.join(", ", adaptedRoutes));
        }
        if (!brokenRoutes.isEmpty()) {
            panel.getAppReference().getInfoText().append("\nWarning: " + brokenRoutes.size()
                    + " transit route(s) are no longer continuous: " + String.join(", ", brokenRoutes));
        }
        return brokenRoutes;
    }

    private void warnAboutBrokenRoutes(List<String> brokenRoutes) {
        StringBuilder message = new StringBuilder();
        message.append(brokenRoutes.size())
                .append(" transit route(s) could not be adapted and are no longer continuous:\n");
        // At most five routes are listed; the rest are summed up in one line to keep the dialog
        // small. Example: 8 routes list 5 and add "... and 3 more."
        brokenRoutes.stream().limit(5).forEach(route -> message.append("- ").append(route).append("\n"));
        if (brokenRoutes.size() > 5) {
            message.append("... and ").append(brokenRoutes.size() - 5).append(" more.\n");
        }
        message.append("\nPlease re-route them manually, or use Undo to restore the previous network.");

        JOptionPane.showMessageDialog(panel, message.toString(),
                "Broken Transit Routes", JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Moves transit and DRT stops from links dropped by a merge to their replacement links.
     * Stops without a replacement link are kept where they are and only reported. Stops in
     * alreadyRelocated are skipped.
     */
    private void relocateStopsOnDroppedLinks(Map<Id<Link>, Id<Link>> linkReplacements,
                                             List<PtStopFacility> alreadyRelocated,
                                             UndoRedoManager undoManager) {
        List<PtStopFacility> allStops = new ArrayList<>();
        if (panel.getTransitManager() != null && panel.getTransitManager().isTransitScheduleLoaded()) {
            allStops.addAll(panel.getTransitManager().getTransitSchedule().getFacilities().values());
        }
        if (panel.getDrtStopsManager() != null && panel.getDrtStopsManager().hasStops()) {
            allStops.addAll(panel.getDrtStopsManager().getDrtSchedule().getFacilities().values());
        }

        List<PtStopFacility> stopsToUpdate = new ArrayList<>();
        for (PtStopFacility stop : allStops) {
            // Stops on links that were not replaced are left untouched, as are stops another step
            // already moved.
            if (alreadyRelocated.contains(stop) || !linkReplacements.containsKey(stop.getLinkId())) {
                continue;
            }
            // The map holds the dropped link with a null value when there is no replacement, so
            // containsKey and get are checked separately.
            if (linkReplacements.get(stop.getLinkId()) != null) {
                stopsToUpdate.add(stop);
            } else {
                // A stop is never deleted - it keeps its position and can be relinked
                // manually afterwards.
                panel.getAppReference().getInfoText().append("\nWarning: Link "
                        + stop.getLinkId() + " of stop " + stop.getId()
                        + " no longer exists after the merge.");
            }
        }

        if (stopsToUpdate.isEmpty()) {
            return;
        }

        if (undoManager != null) {
            // All stops are recorded once before any link id changes, so a single undo restores
            // them all.
            undoManager.recordStateBeforeEdit(stopsToUpdate);
        }
        for (PtStopFacility stop : stopsToUpdate) {
            // The lookup must use the old link id, so it runs before setLinkId overwrites it.
            stop.setLinkId(linkReplacements.get(stop.getLinkId()));
        }

        panel.getPainter().invalidateStopCache();
    }

    /**
     * Builds the counts/facilities relocation plan for a set of link replacements.
     * Only counts on replaced links are considered; a count is removed when its link has
     * no replacement or the replacement link already holds a count.
     */
    private ReferenceRelocationPlan planReferenceRelocation(Map<Id<Link>, Id<Link>> linkReplacements) {
        Map<CountStation, Id<Link>> countsToMove = new LinkedHashMap<>();
        List<CountStation> countsToRemove = new ArrayList<>();
        Map<Facility, Id<Link>> facilitiesToMove = new LinkedHashMap<>();
        List<Facility> facilitiesToDetach = new ArrayList<>();

        if (panel.getCountsManager() != null && panel.getCountsManager().getCounts() != null) {
            Map<Id<Link>, CountStation> counts = panel.getCountsManager().getCounts().getCounts();
            // Seeded with every counted link, not only replaced ones, so a move never lands on a
            // link that already holds an unrelated count.
            Set<Id<Link>> takenLinks = new HashSet<>(counts.keySet());

            for (Map.Entry<Id<Link>, Id<Link>> replacement : linkReplacements.entrySet()) {
                CountStation count = counts.get(replacement.getKey());
                if (count == null) {
                    continue;
                }
                // The old link is freed before checking the target, so a count whose replacement
                // is its own link, or a link freed earlier in this loop, can still move there.
                // Example: counts on A and B, A→B then B→C: A is removed since B is still taken, B
                // moves to C.
                takenLinks.remove(replacement.getKey());

                Id<Link> newLinkId = replacement.getValue();
                // A null replacement means the link is dropped without a successor; the count is
                // then removed, never moved.
                if (newLinkId == null || takenLinks.contains(newLinkId)) {
                    countsToRemove.add(count);
                } else {
                    countsToMove.put(count, newLinkId);
                    // Claiming the target keeps two counts from landing on the same link; the
                    // second count mapped to the same link is removed instead.
                    takenLinks.add(newLinkId);
                }
            }
        }

        if (panel.getFacilitiesManager() != null && panel.getFacilitiesManager().getFacilities() != null) {
            for (Facility facility : panel.getFacilitiesManager().getFacilities().getFacilities().values()) {
                if (!linkReplacements.containsKey(facility.getLinkId())) {
                    continue;
                }
                Id<Link> newLinkId = linkReplacements.get(facility.getLinkId());
                if (newLinkId == null) {
                    facilitiesToDetach.add(facility);
                } else {
                    // Several facilities may share a link, so no collision check is needed.
                    facilitiesToMove.put(facility, newLinkId);
                }
            }
        }

        return new ReferenceRelocationPlan(countsToMove, countsToRemove, facilitiesToMove, facilitiesToDetach);
    }

    /**
     * Warns the user about the counts and facilities whose link vanishes and lets them
     * cancel the merge before anything is touched. Returns true when the merge may proceed.
     */
    private boolean confirmReferenceLosses(ReferenceRelocationPlan plan) {
        StringBuilder message = new StringBuilder();
        message.append("Merging these nodes removes link(s) that other data refers to:\n");

        if (!plan.countsToRemove().isEmpty()) {
            message.append("\n").append(plan.countsToRemove().size()).append(" count station(s) will be deleted:\n");
            // Same five-entry cap as for facilities below; 7 counts show 5 and "... and 2 more."
            plan.countsToRemove().stream().limit(5)
                    .forEach(count -> message.append("- ").append(describeCountStation(count)).append("\n"));
            if (plan.countsToRemove().size() > 5) {
                message.append("... and ").append(plan.countsToRemove().size() - 5).append(" more.\n");
            }
        }

        if (!plan.facilitiesToDetach().isEmpty()) {
            message.append("\n").append(plan.facilitiesToDetach().size())
                    .append(" facility/facilities lose their link reference:\n");
            plan.facilitiesToDetach().stream().limit(5)
                    .forEach(facility -> message.append("- ").append(facility.getId()).append("\n"));
            if (plan.facilitiesToDetach().size() > 5) {
                message.append("... and ").append(plan.facilitiesToDetach().size() - 5).append(" more.\n");
            }
            message.append("They stay where they are and can be connected to another link afterwards.\n");
        }

        message.append("\nMerge anyway?");

        int answer = JOptionPane.showConfirmDialog(panel, message.toString(),
                "Merge Nodes Affects Counts And Facilities",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        // Closing the dialog counts as No, so the merge only proceeds on an explicit Yes.
        return answer == JOptionPane.YES_OPTION;
    }

    /**
     * Applies a relocation plan: moves counts to their new links, deletes the counts that
     * could not be moved, then retargets or detaches the facilities. All touched facilities
     * are recorded for undo before any of them changes.
     */
    private void applyReferenceRelocation(ReferenceRelocationPlan plan, UndoRedoManager undoManager) {
        Map<Id<Link>, CountStation> counts = panel.getCountsManager() != null
                && panel.getCountsManager().getCounts() != null
                ? panel.getCountsManager().getCounts().getCounts() : null;
        if (counts != null) {
            for (Map.Entry<CountStation, Id<Link>> move : plan.countsToMove().entrySet()) {
                CountStation count = move.getKey();
                Id<Link> oldLinkId = count.getLinkId();
                if (undoManager != null) {
                    // Recorded before the map and the count change, so undo sees the count on its
                    // old link.
                    undoManager.recordCountMove(count, move.getValue());
                }
                // The counts map is keyed by link id, so the entry must be removed under the old
                // id before the id changes and re-added under the new one; changing the id alone
                // would leave the map keyed wrongly.
                counts.remove(oldLinkId);
                count.setLinkId(move.getValue());
                counts.put(move.getValue(), count);
            }

            if (!plan.countsToRemove().isEmpty()) {
                if (undoManager != null) {
                    // Recorded before removal so the deleted counts can be restored by undo; only
                    // the counts argument is used here.
                    undoManager.recordDeletion(null, null, null, null, null, null, null,
                            plan.countsToRemove(), null, null);
                }
                for (CountStation count : plan.countsToRemove()) {
                    panel.getCountsManager().removeCountStation(count);
                }
            }
        }

        // Moved and detached facilities are recorded together in one undo step before any of them
        // changes, so undo restores both kinds at once.
        List<Facility> facilitiesToEdit = new ArrayList<>(plan.facilitiesToMove().keySet());
        facilitiesToEdit.addAll(plan.facilitiesToDetach());
        if (!facilitiesToEdit.isEmpty()) {
            if (undoManager != null) {
                undoManager.recordStateBeforeEdit(facilitiesToEdit);
            }
            for (Map.Entry<Facility, Id<Link>> move : plan.facilitiesToMove().entrySet()) {
                move.getKey().setLinkId(move.getValue());
                // Keep a stored "linkId" attribute in sync with the new link.
                if (move.getKey().getAttributes().getAttribute("linkId") != null) {
                    // Only an attribute that already exists is rewritten; none is added.
                    move.getKey().getAttributes().putAttribute("linkId", move.getValue().toString());
                }
            }
            for (Facility facility : plan.facilitiesToDetach()) {
                // Only the link reference is cleared; the facility and its position stay.
                facility.setLinkId(null);
                facility.getAttributes().removeAttribute("linkId");
            }
        }

        if (!plan.countsToRemove().isEmpty()) {
            panel.getAppReference().getInfoText().append("\nDeleted "
                    + plan.countsToRemove().size() + " count station(s) whose link did not survive the merge.");
        }
        if (!plan.facilitiesToDetach().isEmpty()) {
            panel.getAppReference().getInfoText().append("\n"
                    + plan.facilitiesToDetach().size() + " facility/facilities lost their link reference in the merge.");
        }
    }

    private String describeCountStation(CountStation count) {
        String name = count.getStationName();
        // The station name is appended only when it is non-blank.
        return name != null && !name.isBlank() ? count.getId() + " (" + name + ")" : count.getId();
    }

    private String describeTransitRoute(PtRoute route) {
        PtLine parentLine = panel.getTransitManager() != null
                ? panel.getTransitManager().findParentLine(route.getId()) : null;
        return parentLine != null ? parentLine.getId() + " / " + route.getId() : route.getId().toString();
    }

    private Point2D getVehicleScreenPosWithOffset(VehicleMovementHandler.RenderableVehicle rv) {
        double vehX = rv.x();
        double vehY = rv.y();
        double linkOffset = panel.getLinkOffset();

        // The offset shifts the vehicle sideways so it is drawn on the offset lane; near-zero
        // offsets are skipped.
        if (Math.abs(linkOffset) > 1e-9 && panel.getNetwork() != null) {
            Link link = panel.getNetwork().getLinks().get(rv.linkId());
            if (link != null) {
                MStudioCoord from = link.getFromNode().getCoord();
                MStudioCoord to = link.getToNode().getCoord();
                double dx = to.getX() - from.getX();
                double dy = to.getY() - from.getY();
                double len = Math.sqrt(dx * dx + dy * dy);
                // A zero-length link has no direction, so no offset is applied there instead of
                // dividing by zero.
                if (len > 0) {
                    // (-dy, dx) / len is the unit normal to the left of the link direction.
                    // Example: a link along +x with offset 2 moves the point by (0, 2).
                    double offX = -dy / len * linkOffset;
                    double offY = dx / len * linkOffset;
                    vehX += offX;
                    vehY += offY;
                }
            }
        }

        MStudioCoord displayCoord = locator.getDisplayCoord(new MStudioCoord(vehX, vehY));
        // Null means the point has no display position, so callers get no screen point for this
        // vehicle.
        if (displayCoord == null) return null;
        return viewState.worldToScreen(displayCoord.getX(), displayCoord.getY());
    }

    /**
     * Finds the comparison (diff) link at a given screen position, if the comparison network is shown.
     */
    private Link findComparisonLinkAtScreenPos(Point p, double tolerance) {
        NetworkComparisonManager compMgr = panel.getNetworkComparisonManager();
        if (compMgr == null || !compMgr.hasData() || !compMgr.isVisible()) return null;

        Point2D worldPos = viewState.screenToWorld(p);
        // Converts the pixel tolerance to world units. Example: 5 px at scale 2 gives 2.5 world
        // units.
        double worldTol = tolerance / viewState.getScale();

        Envelope nativeEnv = new Envelope(
                worldPos.getX() - worldTol, worldPos.getX() + worldTol,
                worldPos.getY() - worldTol, worldPos.getY() + worldTol
        );

        // With the OSM background shown the view is in OSM coordinates, but the spatial index
        // holds native network coordinates, so the search box is rebuilt around the transformed
        // point. If the transform fails, the untransformed box is used.
        if (panel.getDrawOsmBackground() && transformer.isTransformNeeded()) {
            MStudioCoord c = transformer.transformOsmToMatsim(new MStudioCoord(worldPos.getX(), worldPos.getY()));
            if (c != null) {
                nativeEnv = new Envelope(
                        c.getX() - worldTol, c.getX() + worldTol,
                        c.getY() - worldTol, c.getY() + worldTol
                );
            }
        }

        // The index returns candidates by bounding box only; the exact distance check below picks
        // the real hit.
        List<Id<Link>> ids = compMgr.getSpatialIndex().query(nativeEnv);
        Link closest = null;
        double minDist = Double.MAX_VALUE;
        Network compNet = compMgr.getComparisonNetwork();
        double linkOffset = compMgr.getLinkOffset();

        for (Id<Link> id : ids) {
            Link l = compNet.getLinks().get(id);
            if (l == null) continue;

            MStudioCoord fromDisplay = locator.getDisplayCoord(l.getFromNode().getCoord());
            MStudioCoord toDisplay = locator.getDisplayCoord(l.getToNode().getCoord());
            if (fromDisplay == null || toDisplay == null) continue;

            double offX = 0, offY = 0;
            if (Math.abs(linkOffset) > 1e-9) {
                double dx = toDisplay.getX() - fromDisplay.getX();
                double dy = toDisplay.getY() - fromDisplay.getY();
                double len = Math.sqrt(dx * dx + dy * dy);
                if (len > 0) {
                    offX = -dy / len * linkOffset;
                    offY = dx / len * linkOffset;
                }
            }

            Point2D p1 = viewState.worldToScreen(fromDisplay.getX() + offX, fromDisplay.getY() + offY);
            Point2D p2 = viewState.worldToScreen(toDisplay.getX() + offX, toDisplay.getY() + offY);
            Line2D.Double line = new Line2D.Double(p1, p2);
            // Distance is measured in screen pixels against the drawn, offset segment, so
            // tolerance stays in pixels.
            double dist = line.ptSegDist(p);

            // A link exactly at the tolerance distance does not count as a hit.
            if (dist < tolerance && dist < minDist) {
                minDist = dist;
                closest = l;
            }
        }
        return closest;
    }

    /**
     * Copies speed, capacity, lanes, allowed modes and all attributes from the source link
     * to the destination link.
     */
    private void copyLinkAttributes(Link source, Link destination) {
        destination.setFreespeed(source.getFreespeed());
        destination.setFlowCapacity(source.getFlowCapacity());
        destination.setNumberOfLanes(source.getNumberOfLanes());
        // A new set is used so later mode edits on one link do not change the other.
        destination.setAllowedModes(new HashSet<>(source.getAllowedModes()));

        // Attributes are added on top of the destination's own; existing keys are overwritten,
        // others kept.
        for (Map.Entry<String, Object> entry : source.getAttributes().getAsMap().entrySet()) {
            destination.getAttributes().putAttribute(entry.getKey(), entry.getValue());
        }
    }

    public Facility getFacilityBeingDragged() {
        return facilityBeingDragged;
    }

    public boolean isFastScrolling() {
        // True while the zoom debounce timer runs, that is, shortly after a zoom step.
        return zoomDebounceTimer != null && zoomDebounceTimer.isRunning();
    }
}
