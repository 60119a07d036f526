package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.diffMapNetwork.NetworkComparisonManager;
import de.quavario.studio.diffMapTransit.ScheduleSnapshot;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.ActivityCreationDialog;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.xyt.XyTimeManager;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The main content panel of the QuavaRio GUI.
 * Displays the loaded data layers and handles the editing tools that work on them.
 */

public class QuavaRioPanel extends JPanel {

    private NetworkLayer editNetworkLayer;
    private TransitManager editTransitLayer;
    private final QuavaRioGuiApp appReference;
    private XyTimeManager defaultXyTimeLayer;
    private final ViewState viewState;
    private final SelectionModel selectionModel;
    private final QuavaRioPainter painter;
    private final ElementLocator elementLocator;
    private final CoordinateTransformer coordinateTransformer;
    private TripsLayerManager tripsLayerManager;
    private LegsLayerManager legsLayerManager;

    private List<TransitManager.TransitStopEntry> currentRouteStopEntries = new ArrayList<>();
    private List<Id<Link>> currentRouteLinkIds = new ArrayList<>();
    private Object lastClickedElementForRoute = null;
    private boolean expectingStopForRoute = true;
    private boolean drawOsmBackground = false;
    private PopulationManager editPopulationLayer;
    private Person currentPersonForPlan;
    private Plan currentPlan;
    private List<PlanActivity> currentPlanActivities = new ArrayList<>();

    /**
     * Resets all state variables related to the currently building transit route.
     * It clears previously selected stops, links, the last clicked element, and the focus state for road/stop clicks.
     * Updates the UI accordingly.
     */
    public void resetTransitRouteBuildingState() {
        // Computed before clearing, because afterwards every list is empty and the change could no
        // longer be detected.
        boolean changed = !currentRouteStopEntries.isEmpty() || !currentRouteLinkIds.isEmpty() || lastClickedElementForRoute != null;
        currentRouteStopEntries.clear();
        currentRouteLinkIds.clear();
        lastClickedElementForRoute = null;
        // Route building always restarts by expecting a stop, even when nothing else changed.
        expectingStopForRoute = true;

        // Listeners, repaint and layer controls are only touched when something was actually
        // cleared, so repeated resets cost nothing.
        if (changed && selectionModel != null) {
            selectionModel.notifyListener();
        }
        if (changed) {
            repaint();
            appReference.rebuildLayerControls();
        }
    }

    /**
     * Adds a new link between two specified existing nodes in the road network.
     *
     * The method first verifies the validity of the operation by ensuring:
     * - The road network data is loaded.
     * - Both nodes may be linked in the network in edit mode.
     * - The `fromNode` and `toNode` are not the same.
     * - A link does not already exist between these nodes in the same direction.
     *
     * If all checks pass, a new `Link` is created, added to the network and selected.
     *
     * @param fromNode     The `Node` from which the new link will originate.
     * @param toNode       The `Node` to which the new link will terminate.
     */
    public void addLink(Node fromNode, Node toNode) {
        if (network() == null) {
            JOptionPane.showMessageDialog(this, "Network not loaded. Cannot add link.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // On every rejected link the pending from-node and selection are cleared, so the next
        // click starts a new link instead of reusing the failed source node.
        if (!canLinkNodes(fromNode, toNode)) {
            JOptionPane.showMessageDialog(this, "Both nodes must belong to the network in edit mode.\nLinks cannot connect two different networks.", "Different Networks", JOptionPane.WARNING_MESSAGE);
            setFromNodeForLink(null);
            selectionModel.clearSelection();
            repaint();
            return;
        }
        if (fromNode.equals(toNode)) {
            JOptionPane.showMessageDialog(this, "Cannot create a link from a node to itself.", "Error", JOptionPane.ERROR_MESSAGE);
            setFromNodeForLink(null); selectionModel.clearSelection(); repaint();
            return;
        }
        // Only the same direction is checked; a link from toNode back to fromNode is still
        // allowed, and a node with null outgoing links is treated as having none.
        if (fromNode.getOutgoingLinks() != null && fromNode.getOutgoingLinks().values().stream().anyMatch(link -> link.getToNode().equals(toNode))) {
            JOptionPane.showMessageDialog(this, "A link already exists between these nodes in this direction.", "Link Exists", JOptionPane.WARNING_MESSAGE);
            setFromNodeForLink(null); selectionModel.clearSelection(); repaint();
            return;
        }
        Link newLink = createAndAddLink(fromNode, toNode);
        setFromNodeForLink(null);
        selectionModel.clearSelection();
        selectionModel.addLinkToSelection(newLink);
        // The link cache is invalidated before repainting so the new link is drawn rather than a
        // cached picture without it.
        painter.invalidateLinkCache(); repaint(); appReference.rebuildLayerControls();
    }

    /**
     * True if an activity of {@code populationLayer} may be linked to {@code facility}.
     *
     * <p>Once the population binds to a facilities layer, only that layer's facilities may be
     * linked; while unbound, the facility's layer must be one of the layers offered for the
     * population. In both cases the bound networks of the two layers must agree. Facilities
     * that belong to no known layer, and null arguments, are accepted.</p>
     */
    public boolean activityMayUseFacility(PopulationManager populationLayer, Facility facility) {
        // Null population or facility is accepted rather than rejected, so callers without a layer
        // never block on this check.
        if (facility == null || populationLayer == null) return true;
        FacilitiesManager facilitiesLayer = getFacilitiesLayerFor(facility);
        // A facility that belongs to no known layer carries no binding, so it is accepted without
        // checking networks.
        if (facilitiesLayer == null) {
            return true;
        }
        // A population already bound to a facilities layer accepts only that exact layer; the
        // candidate list is consulted only while the population is still unbound.
        FacilitiesManager settled = facilitiesLayerFor(populationLayer);
        if (settled != null) {
            if (settled != facilitiesLayer) return false;
        } else if (!facilitiesLayersFor(populationLayer).contains(facilitiesLayer)) {
            return false;
        }
        return networksAgree(populationLayer, facilitiesLayer);
    }

    /**
     * A side with no bound network (null id) agrees with anything, so two unbound layers, or one
     * unbound and one bound, are always compatible; only two distinct bound ids disagree.
     */
    private boolean networksAgree(NetworkBoundLayer a, NetworkBoundLayer b) {
        String left = boundNetworkIdOf(a);
        String right = boundNetworkIdOf(b);
        return left == null || right == null || left.equals(right);
    }

    /** The network {@code layer} is bound to, or {@code null} when unbound / unknown. */
    public Network boundNetworkOf(NetworkBoundLayer layer) {
        String boundId = boundNetworkIdOf(layer);
        if (boundId == null) return null;
        NetworkLayer bound = getNetworkLayerById(boundId);
        return bound != null ? bound.getNetwork() : null;
    }

    /**
     * The id of the network {@code layer} is bound to, or {@code null} when it is unbound,
     * bound to the main network, or bound to a layer that is unknown or has no data.
     */
    public String boundNetworkIdOf(NetworkBoundLayer layer) {
        if (layer == null) return null;
        String boundId = layer.getNetworkLayerId();
        // The main network id is folded into null, so a layer bound to "network-main" counts as
        // unbound for every agreement and lookup check below.
        if (boundId == null || "network-main".equals(boundId)) return null;
        NetworkLayer bound = getNetworkLayerById(boundId);
        // A binding to a layer that is missing or empty is also reported as null, so stale
        // bindings do not block linking.
        return bound != null && bound.hasData() ? boundId : null;
    }

    // --- Population Plan Specific Methods ---

    /**
     * Initiates the creation of a new activity in the plan being built at the clicked screen location.
     *
     * <p>The world-coordinate value computed here is interpreted as a <em>MATSim</em>
     * coordinate. Any {@link Facility} under the cursor supplies its exact coordinate, and
     * otherwise the click position is used (transformed when {@link #drawOsmBackground} is set).
     *
     * @param screenPoint The point on the screen where the user clicked.
     */
    public void addActivityToPlan(Point screenPoint) {
        if (editPopulationLayer == null) {
            JOptionPane.showMessageDialog(this, "Population Manager not initialized.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Point2D worldPos = viewState.screenToWorld(screenPoint);
        MStudioCoord matsimCoord;

        // The click is transformed only when the OSM background is drawn and the transformer
        // reports a transform is needed; otherwise the world position is taken as a MATSim
        // coordinate directly.
        if (drawOsmBackground && coordinateTransformer.isTransformNeeded()) {
            matsimCoord = coordinateTransformer.transformOsmToMatsim(new MStudioCoord(worldPos.getX(), worldPos.getY()));
        } else {
            matsimCoord = new MStudioCoord(worldPos.getX(), worldPos.getY());
        }

        // Only the transform branch can yield null here; the direct branch always builds a
        // coordinate.
        if (matsimCoord == null) {
            JOptionPane.showMessageDialog(this, "Coordinate transformation failed. Cannot add activity.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Facilities within 8.0 of the click, searched only in the snapping layers of the edited
        // population, override the click position.
        Facility foundFacility = elementLocator.findFacilityAtScreenPosInLayers(screenPoint, 8.0, facilitiesLayersForSnapping(editPopulationLayer));
        Id<Facility> facilityId = null;
        if (foundFacility != null) {
            // A facility the population may not use aborts the whole addition without a message,
            // rather than falling back to the click position.
            if (!activityMayUseFacility(editPopulationLayer, foundFacility)) {
                setCurrentSnapFacility(null);
                return;
            }
            matsimCoord = foundFacility.getCoord();
            facilityId = foundFacility.getId();
            setCurrentSnapFacility(foundFacility);
            // Painted immediately rather than via repaint so the snap highlight is visible while
            // the modal dialog below blocks the event thread.
            paintImmediately(0, 0, getWidth(), getHeight());
        }

        String defaultType = "work";
        String defaultTime = "16:00:00";
        // The first activity of a plan defaults to home at 08:00:00 and also creates the person
        // the plan belongs to; later ones default to work at 16:00:00.
        if (currentPlanActivities.isEmpty()) {
            defaultType = "home";
            defaultTime = "08:00:00";
            this.currentPersonForPlan = this.editPopulationLayer.createNewPersonForPlan();
        }
        ActivityCreationDialog dialog = new ActivityCreationDialog(defaultType, defaultTime);

        int result = JOptionPane.showConfirmDialog(this, dialog, "Create Activity", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result == JOptionPane.OK_OPTION) {
            try {
                PlanActivity newActivity = editPopulationLayer.createActivity(dialog.getActivityType(), matsimCoord, dialog.getEndTime());
                if (facilityId != null) {
                    newActivity.setFacilityId(facilityId);
                    // The population is bound to the facility's layer only after the activity is
                    // created successfully, so a cancelled dialog or bad time leaves the binding
                    // unchanged.
                    bindPopulationToFacilitiesLayerIfUnbound(editPopulationLayer, foundFacility);
                }
                currentPlanActivities.add(newActivity);
                String infoMsg = "\nAdded activity '" + newActivity.getType() + "'";
                if(facilityId != null) infoMsg += " at Facility " + facilityId;
                appReference.getInfoText().append(infoMsg);
                selectionModel.notifyListener();
            } catch (IllegalArgumentException e) {
                // createActivity and setFacilityId run inside this try, so any
                // IllegalArgumentException from them is reported as a time-format error and the
                // activity is not added to the plan.
                JOptionPane.showMessageDialog(this, "Invalid time format. Please use HH:mm:ss", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
        // The snap highlight is cleared on every exit after the dialog, whether confirmed,
        // cancelled or failed.
        setCurrentSnapFacility(null);
        repaint();
    }

    public void resetPlanBuildingState() {
        // The person and plan are cleared every time, but indices, caches and listeners are
        // refreshed only when activities had been collected.
        boolean changed = !currentPlanActivities.isEmpty();
        currentPlanActivities.clear();
        currentPersonForPlan = null;
        currentPlan = null;

        if (changed) {
            buildAllSpatialIndices();
            if (painter != null) {
                painter.invalidatePlanLegCache();
            }
            if (painter != null) {
                painter.invalidatePlanActivityCache();
            }
            selectionModel.notifyListener();
            repaint();
        }
    }

    /**
     * Opens a dialog to add a new transit stop facility at the target node of the clicked link.
     *
     * @param clickedLink The link the user clicked, used to determine the target node.
     * @return The newly created PtStopFacility, or null if the operation was cancelled or failed.
     */
    public PtStopFacility addTransitStopViaDialog(Link clickedLink) {
        if (editTransitLayer == null) {
            JOptionPane.showMessageDialog(this, "TransitManager not available.", "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        NetworkLayer clickedNetworkLayer = getNetworkLayerForLink(clickedLink);
        // The transit layer is checked against, and if unbound bound to, the clicked link's
        // network before the stop is created on it.
        ensureTransitLayerMatches(clickedNetworkLayer);
        bindEditTransitLayerIfUnbound(clickedNetworkLayer);

        // The stop is placed at the link's to-node, not at the click position.
        Node toNode = clickedLink.getToNode();
        // Offer a suggested id; the user may change it before confirming.
        String stopIdBase = MStudioIdInput.askForId(this,
                "Enter ID for new transit stop at Node " + toNode.getId() + ":",
                editTransitLayer.suggestNextStopFacilityId(toNode.getId().toString()));

        PtStopFacility newStop = null;
        // A cancelled id prompt (null) or a blank id skips creation silently; the id is trimmed
        // before use, so " S1 " becomes "S1".
        if (stopIdBase != null && !stopIdBase.trim().isEmpty()) {
            newStop = editTransitLayer.addTransitStopFacility(toNode, stopIdBase.trim(), clickedLink);
            if (newStop != null) {
                // Index the new stop right away so it can be selected at once.
                if (editTransitLayer != null) {
                    editTransitLayer.indexStop(newStop);
                }
                selectionModel.clearSelection();
                selectionModel.addStopFacilityToSelection(newStop);
            } else {
                JOptionPane.showMessageDialog(this, "Failed to add transit stop.", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
        // Repaint and layer-control rebuild run even when no stop was created.
        repaint();
        appReference.rebuildLayerControls();
        return newStop;
    }

    public void zoomToLayerExtent() {
        fitToView();
        invalidateLayerCachesForReframe();
    }

    /** Re-frames the viewport onto the extent of {@code key}'s data; {@code false} when the layer has none. */
    public boolean zoomToLayer(Layer.LayerKey key) {
        boolean[] found = {false};
        // The layer is walked inside the compute callback, so RobustDataExtent decides which of
        // the fed points define the framed extent; the wrapper only records that at least one
        // point was seen.
        RobustDataExtent.Result result = RobustDataExtent.compute((RobustDataExtent.PointSink s) ->
                forEachPointOfLayer(key, (RobustDataExtent.PointSink) (x, y) -> { found[0] = true; s.accept(x, y); }));
        // found[0] tracks whether any point reached the sink; a layer that feeds no points is
        // reported as not framed even if compute returns a non-null result, so the viewport stays
        // as it was.
        if (!found[0] || result.framed() == null || result.framed().isNull()) {
            return false;
        }
        frameExtent(result.framed());
        invalidateLayerCachesForReframe();
        return true;
    }

    /** Feeds the world coordinates of everything {@code key} occupies to {@code sink} — one source for the zoom heuristic. */
    void forEachPointOfLayer(Layer.LayerKey key, RobustDataExtent.PointSink sink) {
        // A null subId selects the default or edit layer for some types and nothing at all for
        // others, so the same key can frame different data depending on which layers are active.
        String id = key.subId();
        switch (key.type()) {
            case NODES, LINKS -> {
                NetworkLayer nl = id != null ? getNetworkLayerById(id) : editNetworkLayer;
                if (nl != null && nl.hasData()) nodesOf(nl.getNetwork(), sink);
            }
            case STOPS, TRANSIT_LINES -> {
                TransitManager tm = id != null ? getTransitLayerById(id) : getEditTransitLayer();
                if (tm != null && tm.hasData()) {
                    for (PtStopFacility s : tm.getTransitSchedule().getFacilities().values()) {
                        if (s.getCoord() != null) sink.accept(s.getCoord().getX(), s.getCoord().getY());
                    }
                }
            }
            case ACTIVITIES_FROM_PLANS, LEGS_FROM_PLANS -> {
                PopulationManager pm = id != null ? getPopulationLayerById(id) : null;
                if (pm != null && pm.hasData()) {
                    for (Person p : pm.getPopulation().getPersons().values()) {
                        Plan plan = p.getSelectedPlan();
                        if (plan == null) continue;
                        for (PlanElement element : plan.getPlanElements()) {
                            if (element instanceof PlanActivity pa && pa.getCoord() != null) {
                                sink.accept(pa.getCoord().getX(), pa.getCoord().getY());
                            }
                        }
                    }
                }
            }
            case FACILITIES -> {
                FacilitiesManager fm = id != null ? getFacilitiesLayerById(id) : null;
                if (fm != null && fm.getFacilities() != null) {
                    for (Facility f : fm.getFacilities().getFacilities().values()) {
                        if (f.getCoord() != null) sink.accept(f.getCoord().getX(), f.getCoord().getY());
                    }
                }
            }
            case TRIPS, TRIP_ZONES, TRIP_FLOWS -> {
                TripsLayerManager lm = id != null ? getTripsLayerById(id) : tripsLayerManager;
                if (lm != null && lm.hasData()) {
                    for (TripsLayerManager.TripZone z : lm.getZones()) boundsOf(z.shape().getBounds2D(), sink);
                    for (TripsLayerManager.SimpleTrip t : lm.getRawTrips()) {
                        if (t.start() != null) sink.accept(t.start().getX(), t.start().getY());
                        if (t.end() != null) sink.accept(t.end().getX(), t.end().getY());
                    }
                }
            }
            case LEGS, LEG_ZONES, LEG_FLOWS -> {
                LegsLayerManager lm = id != null ? getLegsLayerById(id) : legsLayerManager;
                if (lm != null && lm.hasData()) {
                    for (LegsLayerManager.LegZone z : lm.getZones()) boundsOf(z.shape().getBounds2D(), sink);
                    for (LegsLayerManager.SimpleLeg g : lm.getRawLegs()) {
                        if (g.start() != null) sink.accept(g.start().getX(), g.start().getY());
                        if (g.end() != null) sink.accept(g.end().getX(), g.end().getY());
                    }
                }
            }
            case DRT_LEGS, DRT_LEG_ZONES, DRT_LEG_FLOWS -> {
                DrtDataRegistry.DrtMode mode = id != null ? getDrtCsvLayerById(id) : null;
                if (mode != null && mode.getLegs().hasData()) {
                    for (DrtLegsLayerManager.DrtZone z : mode.getLegs().getZones()) boundsOf(z.shape().getBounds2D(), sink);
                    for (DrtLegsLayerManager.DrtLeg g : mode.getLegs().getRawLegs()) {
                        if (g.start() != null) sink.accept(g.start().getX(), g.start().getY());
                        if (g.end() != null) sink.accept(g.end().getX(), g.end().getY());
                    }
                }
            }
            case FLOW_DIFF_FLOWS, FLOW_DIFF_ZONES -> {
                FlowComparisonManager fc = id != null ? getFlowComparisonLayerById(id) : null;
                if (fc != null && fc.hasData()) {
                    for (FlowComparisonManager.DiffZone z : fc.getZones()) {
                        if (z.shape() != null) boundsOf(z.shape().getBounds2D(), sink);
                        else if (z.center() != null) sink.accept(z.center().getX(), z.center().getY());
                    }
                }
            }
            case COUNTS -> {
                CountsManager cm = id != null ? getCountsLayerById(id) : null;
                // Count stations are framed by their link's coordinate, so stations whose link is
                // missing from the bound network contribute no point.
                Network network = cm != null ? networkFor(cm) : null;
                if (cm != null && cm.hasData() && network != null) {
                    for (CountStation station : cm.getCounts().getCounts().values()) {
                        Link link = network.getLinks().get(station.getLinkId());
                        if (link != null) sink.accept(link.getCoord().getX(), link.getCoord().getY());
                    }
                }
            }
            case XY_TIME_DATA -> {
                XyTimeManager xm = id != null ? getXyTimeLayerById(id) : defaultXyTimeLayer;
                // Layers that only expose a total extent contribute their corners instead of
                // individual points.
                if (xm != null && xm.hasData()) acceptCorners(xm.getTotalExtent(), sink);
            }
            case POLYGONS -> {
                PolygonLayerManager.PolygonLayer pl = id != null ? getPolygonLayerById(id) : null;
                if (pl != null && pl.totalExtent != null && !pl.totalExtent.isNull()) acceptCorners(pl.totalExtent, sink);
            }
            case DRT_AREA -> {
                DrtAreaManager area = id != null ? getDrtAreaLayerById(id) : null;
                if (area != null && area.hasPolygons()) acceptCorners(area.getTotalExtent(), sink);
            }
            case DRT_STOPS -> {
                DrtStopsManager stops = id != null ? getDrtStopsLayerById(id) : getDrtStopsManager();
                if (stops != null) {
                    for (PtStopFacility stop : stops.getAllDrtStops()) {
                        if (stop.getCoord() != null) sink.accept(stop.getCoord().getX(), stop.getCoord().getY());
                    }
                }
            }
            case NETWORK_COMPARISON -> {
                NetworkComparisonManager cm = getNetworkComparisonManager();
                if (cm != null && cm.hasData()) {
                    nodesOf(cm.getComparisonNetwork(), sink);
                }
            }
            case TRANSIT_STOP_COMPARISON -> {
                TransitComparisonManager tm = getTransitComparisonManager();
                if (tm != null && tm.hasData()) {
                    for (TransitComparisonManager.StopDiff stop : tm.getStopDiffs()) {
                        if (!Double.isNaN(stop.getX()) && !Double.isNaN(stop.getY())) {
                            sink.accept(stop.getX(), stop.getY());
                        }
                    }
                }
            }
            case TRANSIT_ROUTE_COMPARISON -> {
                TransitComparisonManager tm = getTransitComparisonManager();
                if (tm != null && tm.hasData()) {
                    for (TransitComparisonManager.RouteDiff route : tm.getRouteDiffs()) {
                        for (ScheduleSnapshot.Pt pt : route.getGeometry()) {
                            sink.accept(pt.x(), pt.y());
                        }
                    }
                }
            }
            case SIGNALS -> signalsOf(id != null ? getNetworkLayerById(id) : null, sink);
            case SIGNALS_FROM_EVENTS -> {
                EventsProcessing ep = id != null ? getEventsLayerById(id) : null;
                signalsOf(signalNetworkOf(ep), sink);
            }
            case ACTIVITIES, PERSONS, VEHICLES -> {
                // Agents from events are framed by the node network they move over.
                EventsProcessing ep = id != null ? getEventsLayerById(id) : null;
                if (ep != null && ep.getNetwork() != null) nodesOf(ep.getNetwork(), sink);
            }
            case TRAIN_STATES -> {
                // Trains are framed by the main network.
                if (getNetwork() != null) nodesOf(getNetwork(), sink);
            }
            case ANNOTATIONS -> {
                AnnotationManager store = getAnnotationManager();
                if (store != null) {
                    for (AnnotationManager.Annotation a : store.getAnnotations()) {
                        if (a instanceof AnnotationManager.Comment c) {
                            if (c.position != null) sink.accept(c.position.getX(), c.position.getY());
                        } else if (a instanceof AnnotationManager.Drawing d) {
                            for (MStudioCoord p : d.points) sink.accept(p.getX(), p.getY());
                        }
                    }
                }
            }
            // Unlisted layer types feed no points, so zoomToLayer returns false for them.
            default -> { /* no points to frame */ }
        }
    }

    /** Signal positions are anchored at the {@code toNode} of the link a signal belongs to. */
    private static void signalsOf(NetworkLayer network, RobustDataExtent.PointSink sink) {
        if (network == null || !network.hasData() || !network.hasSignals()) return;
        for (SignalSystem system : network.getSignals().getSystems().values()) {
            for (Signal signal : system.getSignals().values()) {
                Link link = network.getNetwork().getLinks().get(signal.getLinkId());
                if (link != null) {
                    sink.accept(link.getToNode().getCoord().getX(), link.getToNode().getCoord().getY());
                }
            }
        }
    }

    private static void nodesOf(Network net, RobustDataExtent.PointSink sink) {
        if (net == null) return;
        for (Node n : net.getNodes().values()) {
            sink.accept(n.getCoord().getX(), n.getCoord().getY());
        }
    }

    /**
     * Feeding the two opposite corners is enough for the extent to cover the whole rectangle, e.g.
     * a zone spanning 10..20 by 5..8 feeds (10,5) and (20,8).
     */
    private static void boundsOf(Rectangle2D b, RobustDataExtent.PointSink sink) {
        sink.accept(b.getMinX(), b.getMinY());
        sink.accept(b.getMaxX(), b.getMaxY());
    }

}
