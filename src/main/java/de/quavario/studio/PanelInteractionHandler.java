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

public class PanelInteractionHandler extends MouseAdapter {

	private final QuavaRioPanel panel;

	private final ViewState viewState;
	private final SelectionModel selectionModel;
	private final ElementLocator locator;
	private final CoordinateTransformer transformer;
	private Point lastMousePosition;
	private Point dragStartPoint;
	private Node nodeBeingDragged;
	private PlanElementId draggedPlanActivityId = null;
	private Point2D nodeDragStartDisplayCoord;
	private List<PtStopFacility> stopsToMoveWithNode = new ArrayList<>(); 
	private Node nodeToConnect;
	private Node targetNode;
	private MStudioCoord nodeToConnectOriginalCoord;
	private Point2D rotationPivotPoint;
	private double initialRotationAngle;
	private Map<Id<Node>, MStudioCoord> selectionRotationStartCoords;
	private Map<Id<PtStopFacility>, Id<Node>> stopsToMoveWithSelection;
	private TransitManager transitManager;
	private boolean isDraggingSelection = false;
	private boolean isDraggingRoute = false;
	private Boolean isDraggingRouteStart = null;
	private boolean isRightClickInteraction = false;
	private List<PtRoute> activeRouteBatch = new ArrayList<>();
	/**
	 * Holds the path segments and anchor links of a route being edited.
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
	private Map<PtRoute, RouteEditContext> routeEditContexts = new HashMap<>();
	private Map<PtRoute, List<Id<Link>>> activeDraggedPaths = new HashMap<>();
	public Map<PtRoute, List<Id<Link>>> getActiveDraggedPaths() {
	    return activeDraggedPaths;
	}
	private Map<PtRoute, List<Id<Link>>> activeDraggedIntermediatePaths = new HashMap<>();
	private final Timer zoomDebounceTimer;
	private Map<Id<Node>, MStudioCoord> selectionDragStartCoords;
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
	private List<PlanActivity> activitiesAffectedByMove = new ArrayList<>();
	private AnnotationManager.Annotation annotationBeingDragged;
	private Point2D annotationDragOffset;
	private DrtAreaManager.Vertex vertexBeingDragged;
	private Point2D vertexDragStartDisplayCoord;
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
	public PanelInteractionHandler(QuavaRioPanel panel, TransitManager transitManager) {

		this.panel = panel;
		this.viewState = panel.getViewState();
		this.selectionModel = panel.getSelectionModel();
		this.locator = panel.getElementLocator();
		this.transformer = panel.getCoordinateTransformer();
		this.transitManager = transitManager;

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


}
