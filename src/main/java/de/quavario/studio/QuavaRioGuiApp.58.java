/*
 * Rebuilds the text of the info panel whenever the map selection changes. The map panel calls
 * onElementsSelected with one set per kind of selected element. The method then reads further sets
 * from the panel's selection model: XY-time points, flow and schedule differences, signals, signal
 * systems and DRT areas. It first updates what depends on the selection (the painter's link cache,
 * the enabled buttons, any open signal dialog) and adds up a total over all kinds. Next it writes
 * a hint for the current mode. In the two select modes it instead writes a summary line and one
 * detail block per element kind, each capped at maxInfoElements entries. Values tied to the time
 * slider come from networkPanel.getCurrentTime() and from the events run bound to the element's
 * layer, and the finished text replaces everything in infoTextArea.
 */
package de.quavario.studio;

import de.quavario.analysis.ActivityAnalysisHandler;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.PersonMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalBuildingBlocks;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.population.PersonRef;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.signals.EditorDialogSignals;
import de.quavario.studio.signals.SignalRunViewer;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.xyt.XyTimePoint;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;

/**
 * Main window that also listens for selection changes on its QuavaRioPanel. Its fields hold
 * the panel that supplies every lookup, the buttons whose enabled state decides which usage hints
 * appear, the directories printed at the top of the text, and two signal dialogs that follow map
 * clicks while they are open.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
    /**
     * Size of the counts selection on the previous call. Only a switch between zero and non-zero
     * matters: it decides whether the painter's link cache is invalidated.
     */
    private int lastSelectedCountsSize = 0;
    /**
     * Source of the extra selection sets, the current mode and time, and all layer and run
     * lookups. onElementsSelected dereferences it without a null check, so it must be assigned
     * before the first selection callback arrives.
     */
    private QuavaRioPanel networkPanel;
    /**
     * Network used for persons from events when no events run is found for their layer id.
     */
    private Network network;
    /**
     * Building-block kind named in the ADD_SIGNAL_BLOCK hint through its getLabel(); it starts as
     * a one-lane X crossing.
     */
    private SignalBuildingBlocks.Type signalBuildingBlockType = SignalBuildingBlocks.Type.X_CROSSING_1_LANE;
    /**
     * Receives the whole rebuilt text on each selection change; nothing is ever appended to what
     * it already holds.
     */
    private JTextArea infoTextArea;
    /**
     * Its enabled state, refreshed by setControlsEnabled before the text is built, decides whether
     * the 'Delete' hint is written.
     */
    private JButton deleteSelectedButton;
    /**
     * When enabled, the selection text tells the user to use 'Edit' for attributes.
     */
    private JButton editAttributesButton;
    /**
     * Scenario directory; it is printed only when a base directory is set and this value differs
     * from it.
     */
    private String workingDirectory;
    /**
     * When null, the header says no working directory is set, whatever workingDirectory holds.
     */
    private String baseWorkingDirectory;
    /**
     * When enabled, the selection text points the user to the table view.
     */
    private JButton showInTableViewButton;

    /**
     * Cap on detailed entries per element kind, also passed to the signal info text. With 5 and 12
     * selected nodes, five nodes are listed, followed by "...and 7 more." (12 - 5).
     */
    private int maxInfoElements = 5;
    /**
     * Signal editor dialog. While it is displayable and the selection belongs to no events run, it
     * receives the map's signal and signal-system selection.
     */
    private EditorDialogSignals signalsDialog;
    /**
     * Viewer for signals of an events run. It is updated only when the selection model reports a
     * signal selection run.
     */
    private SignalRunViewer signalRunViewer;


    /**
     * Called by the panel after every selection change, with one set per element kind. The sets
     * are used at once and not stored. The method keeps side effects in step, adds up the total,
     * and then writes the text in one pass into a StringBuilder. Every section prints at most
     * maxInfoElements entries plus an "...and N more." line. Sections for kinds with nothing
     * selected are skipped entirely, so an empty selection writes only the header and the summary.
     */
    @Override
    public void onElementsSelected(Set<Node> nodes, Set<Link> links, Set<PtStopFacility> stops, Set<PtLine> lines, Set<PtRoute> routes,
                                   Set<Id<Vehicle>> vehicleRefs, Set<ActivityAnalysisHandler.PersonActivityInfo> activitiesFromEvents,
                                   Set<Id<Vehicle>> trainIds, Set<Facility> facilities, Set<PersonRef> persons,
                                   Set<PlanElementId> planActivityRefs, Set<PlanElementId> planLegRefs,
                                   Set<Id<Person>> personRefsFromEvents, Set<TripsLayerManager.TripZone> tripZones,
                                   Set<TripsLayerManager.TripFlow> tripODflows, Set<PolygonLayerManager.PolygonFeature> polygons,
                                   Set<TripsLayerManager.SimpleTrip> simpleTrips, Set<LegsLayerManager.LegZone> legZones,
                                   Set<LegsLayerManager.LegFlow> legFlows, Set<LegsLayerManager.SimpleLeg> simpleLegs,
                                   Set<CountStation> counts, Set<AnnotationManager.Annotation> annotations,
                                   Set<PtStopFacility> drtStops) {
        // These five kinds are not among the parameters, so they are read from the selection
        // model. They are added to the total and get their own labels and sections further down.
        java.util.Set<XyTimePoint> xyTimePoints = networkPanel.getSelectionModel().getSelectedXyTimePoints();
        java.util.Set<FlowComparisonManager.DiffZone> flowDiffZones = networkPanel.getSelectionModel().getSelectedFlowDiffZones();
        java.util.Set<FlowComparisonManager.DiffFlow> flowDiffFlows = networkPanel.getSelectionModel().getSelectedFlowDiffFlows();
        java.util.Set<TransitComparisonManager.StopDiff> scheduleDiffStops = networkPanel.getSelectionModel().getSelectedTransitStopDiffs();
        java.util.Set<TransitComparisonManager.RouteDiff> scheduleDiffRoutes = networkPanel.getSelectionModel().getSelectedTransitRouteDiffs();
        // The counts size drives the cache decision below and is also part of the total.
        int currentSelectedCountsSize = counts.size();
        // The link cache is dropped only when the counts selection goes from empty to non-empty or
        // back, for example 0 to 3 or 3 to 0. A change from 3 to 4 keeps the cached link drawing.
        if ((lastSelectedCountsSize > 0 && currentSelectedCountsSize == 0) ||
                (lastSelectedCountsSize == 0 && currentSelectedCountsSize > 0)) {
            networkPanel.getPainter().invalidateLinkCache();
        }
        // Stored after the comparison so that the next call compares against this call's size.
        lastSelectedCountsSize = currentSelectedCountsSize;
        // Buttons are refreshed before the text is built, because the hints in the selection
        // summary read isEnabled() on the edit, table-view and delete buttons.
        setControlsEnabled(editNetworkHasData());
        // --- 1. Gather Counts ---
        int nNodes = nodes.size();
        // Local counts for the kinds that are used several times: in the total, the type labels
        // and the mode hints.
        int nLinks = links.size();
        int nStops = stops.size();
        int nLines = lines.size();
        int nRoutes = routes.size();
        // Vehicles are counted from the selection model's vehicle references rather than the
        // vehicleRefs parameter. This matches the vehicle section below, which lists the same
        // selection-model set.
        int nVehicles = networkPanel.getSelectionModel().getSelectedVehicleRefs().size();
        int nActivities = activitiesFromEvents.size();
        int nTrains = trainIds.size();
        int nFacilities = facilities.size();
        int nPlanActivities = planActivityRefs.size();
        int nPlanLegs = planLegRefs.size();
        // Persons from events are also counted from the selection model, the same set the
        // events-person section iterates.
        int nPersonsFromEvents = networkPanel.getSelectionModel().getSelectedPersonRefsFromEvents().size();
        int nTripZones = tripZones.size();
        int nTripODflows = tripODflows.size();
        int nPolygons = polygons.size();

        // Sum over every kind; persons and DRT stops are added without a local count. A kind added
        // here also needs a label in selectedTypes, or the "Total" line and the "Selected:" line
        // stop agreeing.
        int totalSelected = nNodes + nLinks + nStops + nLines + nRoutes + nVehicles + nActivities + nTrains + persons.size() + nPlanActivities + nPlanLegs + nPersonsFromEvents + nFacilities + nTripZones + nTripODflows + nPolygons + drtStops.size();
        totalSelected += simpleTrips.size();
        totalSelected += simpleLegs.size() + legZones.size() + legFlows.size();
        totalSelected += counts.size();
        totalSelected += annotations.size();
        totalSelected += xyTimePoints.size();
        totalSelected += flowDiffZones.size() + flowDiffFlows.size();
        totalSelected += scheduleDiffStops.size() + scheduleDiffRoutes.size();

        // Signals and signal systems come from the selection model as well. They count toward the
        // total and are handed to the signal dialogs below.
        java.util.Set<Signal> selectedSignals = networkPanel.getSelectionModel().getSelectedSignals();
        java.util.Set<SignalSystem> selectedSignalSystems = networkPanel.getSelectionModel().getSelectedSignalSystems();
        totalSelected += selectedSignals.size() + selectedSignalSystems.size();
        // While the traffic-signal popup is open it follows live map clicks.
        EventsProcessing signalSelectionRun = networkPanel.getSelectionModel().getSignalSelectionRun();
        if (signalSelectionRun == null && signalsDialog != null && signalsDialog.isDisplayable()) {
            signalsDialog.setSelectionFromMap(selectedSignals, selectedSignalSystems);
        }
        if (signalSelectionRun != null && signalRunViewer != null && signalRunViewer.isDisplayable()) {
            signalRunViewer.setSelectionFromMap(signalSelectionRun, selectedSignals, selectedSignalSystems);
        }

        // Unlike the other sets, this one is checked for null. Both the total and the DRT-area
        // section therefore guard their use of it.
        java.util.Set<DrtAreaManager.DrtPolygon> selectedDrtAreas = networkPanel.getSelectionModel().getSelectedDrtAreas();
        if (selectedDrtAreas != null) {
            totalSelected += selectedDrtAreas.size();
        }
        // Only nodes and links count here, because rotation and moving act on network elements;
        // the ROTATE_SELECTED and MOVE_SELECTION hints test this value.
        int totalSelectedNetwork = nNodes + nLinks;

        // --- 2. Build Info Text ---
        StringBuilder sb = new StringBuilder();
        // "#.##" prints at most two decimals and drops trailing zeros, so 12.50 becomes "12.5".
        // dfAttrs keeps up to three, so a freespeed of 13.8888 shows as "13.889".
        DecimalFormat dfCoord = new DecimalFormat("#.##");
        DecimalFormat dfAttrs = new DecimalFormat("#.###");

        // Header: a base directory line, plus a scenario line when the working directory is set
        // and differs from the base. Without a base directory a fixed "Not set" message appears.
        if (baseWorkingDirectory != null) {
            sb.append("Base Directory: ").append(baseWorkingDirectory).append("\n");
            if (workingDirectory != null && !workingDirectory.equals(baseWorkingDirectory)) {
                sb.append("Scenario Directory: ").append(workingDirectory).append("\n");
            }
        } else {
            sb.append("Working Directory: Not set. Use File > Working Directory...\n");
        }
        sb.append("↳ This directory serves as the default location for saving your scenario exports & running MATSim.\n\n");
        // Both the data CRS and the display CRS are shown, since coordinates printed below are in
        // the data CRS while the map may be drawn in another.
        sb.append("Map CRS: ").append(networkPanel.getMatsimDataCrsName());
        sb.append(" | Display CRS: ").append(networkPanel.getCurrentDisplayCrsName()).append("\n");
        // The rest of the text depends on the mode. Every branch writes only a usage hint, except
        // SELECT and POLYGON_SELECT, which write the selection summary and details.
        QuavaRioPanel.Mode mode = networkPanel.getCurrentMode();
        sb.append("Mode: ").append(mode).append("\n\n");

        // While a route is being built, the stops and link ids collected so far are listed in
        // click order. Stops use their short string form and links are joined with "->", for
        // example "(3)->(7)->(9)" for three links.
        if (mode == QuavaRioPanel.Mode.ADD_TRANSIT_ROUTE) {
            sb.append("Building Transit Route:\n");
            sb.append("  Stops: ").append(networkPanel.getCurrentRouteStopEntries().size());
            sb.append(" (").append(networkPanel.getCurrentRouteStopEntries().stream().map(TransitManager.TransitStopEntry::toStringShort).collect(Collectors.joining(", "))).append(")\n");
            sb.append("  Links: ").append(networkPanel.getCurrentRouteLinkIds().size());
            sb.append(" (").append(networkPanel.getCurrentRouteLinkIds().stream().map(Id::toString).collect(Collectors.joining("->"))).append(")\n");
            // The panel reports whether the next click must be a stop; the hint follows that
            // state.
            if (networkPanel.isExpectingStopForRoute()) {
                sb.append("  Next: Click a Transit Stop.\n");
            } else {
                sb.append("  Next: Click a Link or a Transit Stop.\n");
            }
            sb.append("  Use 'Finalize Route' or 'Cancel Route' action button in the top panel.\n");
        } else if (mode == QuavaRioPanel.Mode.ADD_SNAPPED_TRANSIT_ROUTE) {
            sb.append("Building Snapped Transit Route:\n");
            sb.append("Click on the first and last transit stop for the route.\n");
            sb.append("The route will snap to stops and links in between.");
        } else if (mode == QuavaRioPanel.Mode.EDIT_TRANSIT_ROUTE) {
            sb.append("Editing Transit Route(s):\n");
            sb.append("- Single-click on an existing transit route. If there are multiple routes on top of each other select the route(s) you want to edit.\n");
            sb.append("- Next, you can drag the transit route(s) to alternative network links. (Drag = press mouse and keep pressed and then move the mouse.)\n");
            sb.append("- You may also drag the first or last stop of a route to new stops to extend the transit route.\n");
            sb.append("- Route stops are used as anchor points for the route dragging. If you want to move a transit route to alternative stops, use double-click to detach a stop from the selected route(s).\n");
            sb.append("- Double-click on a transit stop removes the stop from the selected route(s). The route(s) may now be moved away from the stop.\n");
            sb.append("- Double-click on the first or last route stop also removes the route stop from the selected route(s) and trims the route accordingly.\n");
        } else if (mode == QuavaRioPanel.Mode.ADD_SNAPPED_TRANSIT_ROUTE_MULTIPLE_STOPS) {
            sb.append("Building Multiple Stops Snapped Transit Route:\n");
            sb.append("Click on the first and then sequentially on all following transit stops.\n");
            sb.append("The route will snap to links in between each stop pair. Once you reach the end stop of the route click on the 'Finalize Transit Route' button at the top..");
        } else if (mode == QuavaRioPanel.Mode.ADD_NEW_TRANSIT_LINE) {
            // For a line built from scratch, only the number of stops and links so far is shown,
            // not their ids.
            sb.append("Building New Transit Line from Scratch:\n");
            sb.append("  Stops: ").append(networkPanel.getCurrentRouteStopEntries().size()).append("\n");
            sb.append("  Links: ").append(networkPanel.getCurrentRouteLinkIds().size()).append("\n");
            sb.append("  Click anywhere on the map to create a new node, connecting link, and stop.\n");
            sb.append("  Use 'Finalize Route' or 'Cancel Route' action button when done.\n");
        } else if (mode == QuavaRioPanel.Mode.ADD_TRANSIT_STOP) {
            // Mode hints that follow are fixed texts, apart from a few that read panel state to
            // choose their wording.
            sb.append("Click on a link for a new stop (at its to-node).\nNeeds Links and Stops layers active.");
        } else if (mode == QuavaRioPanel.Mode.ADD_NODE) {
            sb.append("Click on the map to add a node.\nNeeds Nodes layer active.");
        } else if (mode == QuavaRioPanel.Mode.ADD_PLAN) {
            sb.append("Click on the map to add a plan activity, click again to add a second plan activity, and so on.");
        } else if (mode == QuavaRioPanel.Mode.ADD_LINK) {
            // After the first click the panel holds the from node, so the hint names it and asks
            // for the second node. Before that, it asks for the first node.
            if (networkPanel.getFromNodeForLink() != null) {
                sb.append("Link from: ").append(networkPanel.getFromNodeForLink().getId()).append(". Click on the 2nd node.\n");
            } else {
                sb.append("Click on the 1st node to add a new link.\n");
            }
            sb.append("Needs Nodes, Links layers active.");
        } else if (mode == QuavaRioPanel.Mode.SPLIT_LINK) {
            sb.append("Click on a link to split it at that position.\n");
            sb.append("The link is replaced by <linkId>_split1 (up to the new node) and <linkId>_split2 (from the new node onwards).\n");
            // LinkSplitter decides from the panel state whether the opposite-direction link is
            // split too, and the hint explains the other choice.
            if (de.quavario.studio.network.LinkSplitter.splitsBothDirections(networkPanel)) {
                sb.append("An existing opposite-direction link is split at the same position. Use a link offset to split a single direction only.\n");
            } else {
                sb.append("Only the direction you point at is split. Set the link offset to 0 to split both directions at once.\n");
            }
            sb.append("Transit routes, stops, count stations, facilities and traffic signals on the link are updated automatically.\n");
            sb.append("Needs Nodes, Links layers active.");
        } else if (mode == QuavaRioPanel.Mode.ZOOM_IN) {
            sb.append("Click to zoom in, or drag box to zoom to area.\n");
        } else if (mode == QuavaRioPanel.Mode.ZOOM_OUT) {
            sb.append("Click to zoom out, or drag box to zoom out from center.\n");
        } else if (mode == QuavaRioPanel.Mode.ADD_COUNT) {
            sb.append("Click on a link to add a count station.\n");
        } else if (mode == QuavaRioPanel.Mode.MOVE_COUNT) {
            sb.append("Click on a count station and drag to the new location (on another link).\n");
        } else if (mode ==  QuavaRioPanel.Mode.ANNOTATION_COMMENT) {
            sb.append("Click anywhere on the map to add a comment.\n");
        } else if (mode ==  QuavaRioPanel.Mode.ANNOTATION_MOVE) {
            sb.append("Click on a commenet and drag to a new location on the map.\n");
        } else if (mode ==  QuavaRioPanel.Mode.ANNOTATION_DRAW) {
            sb.append("Click and keep mouse pressed to draw (using the pen option).\n");
        } else if (mode ==  QuavaRioPanel.Mode.ANNOTATION_HIGHLIGHT) {
            sb.append("Click and keep mouse pressed to draw (using the highlighter option).\n");
        } else if (mode == QuavaRioPanel.Mode.ADD_DRT_AREA) {
            sb.append("Click anywhere on the map to draw a polygon. Each click adds a vertex of the polygon. To finalize click again on an existing vertex to close the polygon.\n");
            sb.append("Escape cancels the current drawing. \n");
        } else if (mode == QuavaRioPanel.Mode.ADJUST_DRT_AREA) {
            sb.append("Click on a DRT area polygon vertex and drag to the new location. \n");
        } else if (mode == QuavaRioPanel.Mode.ADD_POLYGON) {
            sb.append("Click on the map to add polygon vertices. Click the first vertex (green) again to close the polygon.\n");
            // The hint names the layer the new polygon will join. It falls back to the "starts a
            // new layer" text when there is no polygon manager or no active layer.
            if (networkPanel.getPolygonManager() != null && networkPanel.getPolygonManager().getActiveLayer() != null) {
                sb.append("The finished polygon is added to layer '").append(networkPanel.getPolygonManager().getActiveLayer().name).append("'. Switch the pencil icon in the Polygons layer controls to pick another layer, or switch it off to start a new one.\n");
            } else {
                sb.append("No target layer is selected, so the finished polygon starts a new layer. Use the pencil icon in the Polygons layer controls to draw into an existing layer instead.\n");
            }
            sb.append("Vertices snap onto existing polygon corners nearby (green ring), so adjacent zones share them exactly. Hold Shift to place a vertex without snapping.\n");
            sb.append("Escape cancels the current drawing.\n");
        } else if (mode == QuavaRioPanel.Mode.ADJUST_POLYGON) {
            // The layer marked for editing is looked up only when a polygon manager exists. A null
            // layer, for either reason, shows the instruction for picking one.
            de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager.PolygonLayer edit = networkPanel.getPolygonManager() == null ? null : networkPanel.getPolygonManager().getEditableLayer();
            if (edit == null) {
                sb.append("No polygon layer is marked for editing. Click the pencil icon of a layer in the Polygons layer controls (the layer also has to be visible) to show its vertices.\n");
            } else {
                sb.append("Editing layer '").append(edit.name).append("' — only its polygons show vertices and can be changed.\n");
                sb.append("Drag a polygon vertex to move it. Double-click on an edge inserts a new vertex, Alt-click on a vertex deletes it.\n");
                sb.append("A dragged vertex snaps onto an existing corner nearby (green ring) so neighbouring zones close without a gap; hold Shift to drop it exactly where the mouse is.\n");
                sb.append("Clicking inside a polygon selects it; use Delete to remove selected polygons.\n");
                sb.append("Edited polygons are written out via Polygons > Export Polygon Layer...\n");
            }
        } else if (mode == QuavaRioPanel.Mode.ADD_DRT_STOP) {
            sb.append("Click on a link to add a new DRT stop (at its to-node).\nNeeds 'Links' and 'DRT Stops' layers active.");
        } else if (mode == QuavaRioPanel.Mode.ADD_SIGNAL) {
            sb.append("Click on a link of the network in edit mode to place a traffic signal at its end.\n");
            sb.append("The signal joins the signal system of the link's end node (created if the node has none) and gets a group of its own; give it a green time in the signals table or the green-time diagram.\n");
            sb.append("Right-click a selected node > 'Create Signal System for Node...' builds a signal system for all incoming links of the node at once.");
        } else if (mode == QuavaRioPanel.Mode.ADD_BIKE_HIGHWAY || mode == QuavaRioPanel.Mode.ADD_BIKE_BRIDGE || mode == QuavaRioPanel.Mode.ADD_BIKE_TUNNEL) {
            sb.append("Click on the map to place the bicycle building block.\n");
        } else if (mode == QuavaRioPanel.Mode.ADD_SIGNAL_BLOCK) {
            // The hint names the currently chosen building-block type, so changing
            // signalBuildingBlockType changes this text on the next selection event.
            sb.append("Click on the map to place a ").append(signalBuildingBlockType.getLabel()).append(" with its traffic signals in the network in edit mode.\n");
        } else if (mode == QuavaRioPanel.Mode.SELECT || mode == QuavaRioPanel.Mode.POLYGON_SELECT) {

            // Polygon selection first explains how to draw, then shows the same selection summary
            // as the plain select mode.
            if (mode == QuavaRioPanel.Mode.POLYGON_SELECT) {
                sb.append("Click to add polygon vertices. Click on the first vertex (green) to close the polygon and select all elements inside it.\n");
                sb.append("Escape cancels the current drawing. \n\n");
            }

            // --- Check for loaded data ---
            boolean isSelectionEmpty = totalSelected == 0;
            boolean hasNetwork = editNetworkHasData();
            // A schedule counts as loaded when it has at least one stop facility or one line.
            boolean hasSchedule = getTransitManager() != null &&
                    getTransitManager().getTransitSchedule() != null &&
                    (!getTransitManager().getTransitSchedule().getFacilities().isEmpty() ||
                            !getTransitManager().getTransitSchedule().getPtLines().isEmpty());
            boolean hasPopulation = getPopulationManager() != null && !getPopulationManager().getPopulation().getPersons().isEmpty();
            boolean hasFacilities = networkPanel.hasAnyFacilitiesData();

            boolean hasTrips = networkPanel.getTripsLayerManager().hasData();
            boolean hasLegs = networkPanel.getLegsLayerManager().hasData();
            boolean hasPolygons = networkPanel.getPolygonManager() != null && networkPanel.getPolygonManager().hasData();
            // Annotations count only when the manager exists and holds at least one entry.
            boolean hasAnnotations = networkPanel.getAnnotationManager() != null && networkPanel.getAnnotationManager().getAnnotations().size() != 0;
            boolean hasDRTAreas = networkPanel.hasAnyDrtAreaData();
            boolean hasXyTimePoints = networkPanel.hasAnyXyTimeData();

            // All eleven checks must fail for the welcome text to appear. A source added to the
            // panel needs its own flag here, or the user sees this message even though that source
            // is loaded.
            if (isSelectionEmpty && !hasNetwork && !hasSchedule && !hasPopulation &&
                    !hasFacilities && !hasTrips && !hasPolygons && !hasLegs &&
                    !hasAnnotations && !hasDRTAreas && !hasXyTimePoints) {
                // --- No data loaded, show helpful message ---
                sb.append("No scenario elements to select. Load or create a scenario to begin. You can drag & drop files onto the map. Or switch to another user interaction mode and create a scenario element...");
            } else {
                // --- Data is loaded, show normal selection info ---
                sb.append("Total Selected Elements: ").append(totalSelected).append("\n");
                // With data loaded but nothing selected, the user is told how to select.
                if (totalSelected == 0) {
                    sb.append("No elements selected.\n");
                    sb.append("Click on a scenario element or drag box to select multiple elements.");
                } else {
                    // Build a string of what is selected
                    List<String> selectedTypes = new ArrayList<>();
                    // Labels are collected in a fixed order, which differs from the order of the
                    // detail sections below. Kinds with a zero count are left out, so two nodes
                    // and one link give "Selected: 2 Node(s), 1 Link(s)."
                    if (nNodes > 0) selectedTypes.add(nNodes + " Node(s)");
                    if (nLinks > 0) selectedTypes.add(nLinks + " Link(s)");
                    if (nFacilities > 0) selectedTypes.add(nFacilities + " Facilit(y/ies)");
                    if (nStops > 0) selectedTypes.add(nStops + " Stop(s)");
                    if (drtStops.size() > 0) selectedTypes.add(drtStops.size() + " DRT Stop(s)");
                    if (nLines > 0) selectedTypes.add(nLines + " Transit Line(s)");
                    if (nRoutes > 0) selectedTypes.add(nRoutes + " Transit Route(s)");
                    if (nVehicles > 0) selectedTypes.add(nVehicles + " Vehicle(s)");
                    if (nActivities > 0) selectedTypes.add(nActivities + " Activit(y/ies) from Events");
                    if (nTrains > 0) selectedTypes.add(nTrains + " Train(s)");
                    if (persons.size() > 0) selectedTypes.add(persons.size() + " Person(s) from Population");
                    if (nPersonsFromEvents > 0) selectedTypes.add(nPersonsFromEvents + " Person(s) from Events");
                    if (tripZones.size() > 0) selectedTypes.add(tripZones.size() + " Trip Zone(s)");
                    if (tripODflows.size() > 0) selectedTypes.add(tripODflows.size() + " Trip OD Flow(s)");
                    if (simpleTrips.size() > 0) selectedTypes.add(simpleTrips.size() + " Raw Trip(s)");
                    if (legZones.size() > 0) selectedTypes.add(legZones.size() + " Leg Zone(s)");
                    if (legFlows.size() > 0) selectedTypes.add(legFlows.size() + " Leg Flow(s)");
                    if (simpleLegs.size() > 0) selectedTypes.add(simpleLegs.size() + " Raw Leg(s)");
                    if (counts.size() > 0) selectedTypes.add(counts.size() + " Count Station(s)");
                    if (annotations.size() > 0) selectedTypes.add(annotations.size() + " Annotations(s)");
                    if (flowDiffZones.size() > 0) selectedTypes.add(flowDiffZones.size() + " Zone Difference(s)");
                    if (flowDiffFlows.size() > 0) selectedTypes.add(flowDiffFlows.size() + " OD Flow Difference(s)");
                    if (scheduleDiffStops.size() > 0) selectedTypes.add(scheduleDiffStops.size() + " Stop Difference(s)");
                    if (scheduleDiffRoutes.size() > 0) selectedTypes.add(scheduleDiffRoutes.size() + " Route Difference(s)");
                    if (xyTimePoints.size() > 0) selectedTypes.add(xyTimePoints.size() + " XY-Time Point(s)");
                    if (selectedDrtAreas != null && selectedDrtAreas.size() > 0) selectedTypes.add(selectedDrtAreas.size() + " DRT Area(s)");
                    if (selectedSignals.size() > 0) selectedTypes.add(selectedSignals.size() + " Traffic Signal(s)");
                    if (selectedSignalSystems.size() > 0) selectedTypes.add(selectedSignalSystems.size() + " Signalised Intersection(s)");

                    sb.append("Selected: ").append(String.join(", ", selectedTypes)).append(".\n");
                    // Signal and signal-system details are written by a separate helper with the
                    // same cap, right after the summary line.
                    de.quavario.studio.signals.SignalInfoText.append(sb, networkPanel, selectedSignals, selectedSignalSystems, maxInfoElements);

                    // DRT areas are shown as a 1-based index within their owning layer. The index
                    // is 0 when no owner is found, or when the polygon is missing from the owner's
                    // list (indexOf gives -1, plus 1).
                    if (selectedDrtAreas != null && !selectedDrtAreas.isEmpty()) {
                        sb.append("DRT Areas (").append(selectedDrtAreas.size()).append("):\n");
                        int i = 0;
                        for (DrtAreaManager.DrtPolygon p : selectedDrtAreas) {
                            // The counter is tested before it is incremented, so with a cap of 5
                            // the areas at i = 0..4 are printed and the sixth stops the loop.
                            if (i++ >= maxInfoElements) break;
                            de.quavario.studio.drt.DrtAreaManager owner = networkPanel.getDrtAreaLayerFor(p);
                            int index = (owner != null) ? (owner.getPolygons().indexOf(p) + 1) : 0;
                            sb.append("  Area ").append(index);
                            // The layer name is added only when more than one DRT layer exists,
                            // since with a single layer it would tell nothing.
                            if (owner != null && networkPanel.getDrtAreaLayers().size() > 1) {
                                sb.append(" [").append(owner.getName()).append("]");
                            }
                            // The area is the planar area of the JTS polygon, in the squared units
                            // of the data CRS.
                            sb.append(": Vertices=").append(p.getVertices().size())
                                    .append(", Area=").append(String.format("%.2f", p.getJtsPolygon().getArea())).append("\n");
                        }
                    }
                    // DRT stops use the same layout as transit stops: id and name, coordinate and
                    // link, then attributes when there are any.
                    if (drtStops.size() > 0) {
                        sb.append("DRT Stops (").append(drtStops.size()).append("):\n");
                        drtStops.stream().limit(maxInfoElements).forEach(s -> {
                            sb.append("  ID: ").append(s.getId()).append(", Name: ").append(s.getPtStopName()).append("\n");
                            sb.append("    Coord: (").append(dfCoord.format(s.getCoord().getX())).append(", ").append(dfCoord.format(s.getCoord().getY())).append("), Link: ").append(s.getLinkId()).append("\n");
                            if (!s.getAttributes().getAsMap().isEmpty()) {
                                sb.append("    Attrs: ").append(formatAttributes(s.getAttributes().getAsMap(), dfAttrs)).append("\n");
                            }
                        });
                        if (drtStops.size() > maxInfoElements) sb.append("  ...and ").append(drtStops.size() - maxInfoElements).append(" more.\n");
                    }

                    // The usage hints follow the button states set by setControlsEnabled at the
                    // start of the call.
                    if (editAttributesButton.isEnabled()) {
                        sb.append("Use 'Edit' to edit attributes of the selected element(s).\n");
                    }
                    if (showInTableViewButton.isEnabled()) {
                        sb.append("Use 'Show in Table View' to open in table view and to edit selected element(s).\n");
                    }
                    if (deleteSelectedButton.isEnabled()) {
                        sb.append("Use 'Delete' to remove selected element(s).\n");
                    }
                    // A blank line separates the summary from the per-kind detail sections.
                    sb.append("\n");
                    // --- Network Elements ---
                    if (!nodes.isEmpty()) {
                        sb.append("Nodes (").append(nodes.size()).append("):\n");
                        // Each node shows its id and coordinate. The attribute line is written
                        // only when the node has attributes, formatted with dfAttrs.
                        nodes.stream().limit(maxInfoElements).forEach(n -> {
                            sb.append("  ID: ").append(n.getId()).append(", (").append(dfCoord.format(n.getCoord().getX())).append(", ").append(dfCoord.format(n.getCoord().getY())).append(")\n");
                            if (!n.getAttributes().getAsMap().isEmpty()) {
                                sb.append("    Attrs: ").append(formatAttributes(n.getAttributes().getAsMap(), dfAttrs)).append("\n");
                            }
                        });
                        if (nodes.size() > maxInfoElements) sb.append("  ...and ").append(nodes.size() - maxInfoElements).append(" more.\n");
                    }

                    // --- Facilities  ---
                    if (!facilities.isEmpty()) {
                        sb.append("Facilities (").append(facilities.size()).append("):\n");
                        // Facilities use the node layout: id, coordinate, and an attribute line
                        // when there are attributes.
                        facilities.stream().limit(maxInfoElements).forEach(f -> {
                            sb.append("  ID: ").append(f.getId()).append(", (").append(dfCoord.format(f.getCoord().getX())).append(", ").append(dfCoord.format(f.getCoord().getY())).append(")\n");
                            if (!f.getAttributes().getAsMap().isEmpty()) {
                                sb.append("    Attrs: ").append(formatAttributes(f.getAttributes().getAsMap(), dfAttrs)).append("\n");
                            }
                        });
                        if (facilities.size() > maxInfoElements) sb.append("  ...and ").append(facilities.size() - maxInfoElements).append(" more.\n");
                    }

                    if (!links.isEmpty()) {
                        sb.append("Links (").append(links.size()).append("):\n");
                        // Each link shows its end nodes, its length, freespeed and capacity with
                        // up to three decimals, its lane count, its allowed modes and its own
                        // attributes.
                        links.stream().limit(maxInfoElements).forEach(l -> {
                            sb.append("  ID: ").append(l.getId()).append(" (").append(l.getFromNode().getId()).append(" -> ").append(l.getToNode().getId()).append(")\n");
                            sb.append("    Length:").append(dfAttrs.format(l.getLengthMeters())).append(" Freespeed:").append(dfAttrs.format(l.getFreespeed())).append(" Capacity:").append(dfAttrs.format(l.getFlowCapacity())).append(" Lanes:").append(l.getNumberOfLanes()).append("\n");
                            sb.append("    Modes: ").append(l.getAllowedModes()).append("\n");
                            if (!l.getAttributes().getAsMap().isEmpty()) {
                                sb.append("    Attrs: ").append(formatAttributes(l.getAttributes().getAsMap(), dfAttrs)).append("\n");
                            }

                            //  Comparison Data Display
                            Object presence = l.getAttributes().getAttribute("compare_presence");
                            if (presence != null) {
                                sb.append("    [Comparison] Status: ").append(presence);

                                // If it's a matched link, show how much the static values differ
                                if ("Both".equals(presence)) {
                                    List<String> staticDiffs = new ArrayList<>();
                                    l.getAttributes().getAsMap().forEach((k, v) -> {
                                        if (k.startsWith("diff_") && !k.equals("diff_geometry") && v instanceof Number) {
                                            double val = ((Number) v).doubleValue();
                                            // Values within 0.001 of zero count as unchanged.
                                            // Others appear signed with two decimals and without
                                            // the prefix, so diff_freespeed = -2.5 prints
                                            // "freespeed: -2.50".
                                            if (Math.abs(val) > 0.001) {
                                                staticDiffs.add(k.replace("diff_", "") + ": " + String.format("%+.2f", val));
                                            }
                                        }
                                    });
                                    if (!staticDiffs.isEmpty()) {
                                        sb.append(" | Diffs: ").append(String.join(", ", staticDiffs));
                                    }
                                    // The status line ends here in both branches, whether or not
                                    // differences were appended.
                                    sb.append("\n");

                                    // Check if we can do a dynamic lookup for the CURRENT time slider position
                                    Object mapAObj = l.getAttributes().getAttribute("ts_A_volume_hour");
                                    Object mapBObj = l.getAttributes().getAttribute("ts_B_volume_hour");

                                    if (mapAObj instanceof java.util.Map || mapBObj instanceof java.util.Map) {
                                        double currentTime = networkPanel.getCurrentTime();

                                        // Normalize the time slider's current position to the start of its hour (e.g. 12:34 -> 12:00:00)
                                        double timeKey = Math.floor(currentTime / 3600.0) * 3600.0;

                                        // A series that is missing, or has no entry for this hour,
                                        // counts as 0 rather than hiding the line.
                                        double valA = 0.0;
                                        if (mapAObj instanceof java.util.Map) {
                                            Number n = (Number) ((java.util.Map<?, ?>) mapAObj).get(timeKey);
                                            if (n != null) {
                                                valA = n.doubleValue();
                                            }
                                        }

                                        double valB = 0.0;
                                        if (mapBObj instanceof java.util.Map) {
                                            Number n = (Number) ((java.util.Map<?, ?>) mapBObj).get(timeKey);
                                            if (n != null) {
                                                valB = n.doubleValue();
                                            }
                                        }

                                        // The difference is B minus A. The volumes are cast to int
                                        // for display, so 12.7 prints as 12, while the difference
                                        // is rounded by "%+.0f".
                                        double diff = valB - valA;

                                        sb.append("    [Comparison] Vol/Hour @ ")
                                                .append(de.quavario.simInfra.MStudioTimeFormatUtils.writeTime(timeKey, "HH:MM:SS"))
                                                .append(": A=").append((int) valA)
                                                .append(", B=").append((int) valB)
                                                .append(" (Diff: ").append(String.format("%+.0f", diff)).append(")\n");
                                    }
                                } else {
                                    sb.append("\n");
                                }
                            }
                        });

                        // Time-dependent values are added only for a single selected link. They
                        // come from three sources in order: railsim attributes, volumes from the
                        // link's events run, and the network change timeline. All of them are
                        // joined into one line.
                        if (links.size() == 1) {
                            Link selectedLink = links.iterator().next();
                            double currentTime = networkPanel.getCurrentTime();
                            StringBuilder dynamicAttrsStr = new StringBuilder();

                            // Railsim dynamic link attributes
                            de.quavario.studio.railsim.RailsimDynamicLinkAttributes dla = networkPanel.getRailsimDynamicLinkAttributes();
                            if (dla != null) {
                                for (String dynAttr : dla.getKnownDynamicAttributeNames()) {
                                    String val = dla.getAttributeAtTime(selectedLink.getId(), dynAttr, currentTime);
                                    if (val != null) {
                                        if (dynamicAttrsStr.length() > 0) dynamicAttrsStr.append(", ");
                                        dynamicAttrsStr.append(dynAttr).append("=").append(val);
                                    }
                                }
                            }

                            // The run is the one bound to the link's network layer. Without a run,
                            // event-derived values are left out.
                            EventsProcessing run = networkPanel.runFor(networkPanel.getNetworkLayerForLink(selectedLink));
                            if (run != null) {
                                Set<String> knownDynamicAttributes = run.getKnownDynamicLinkAttributesFromEvents();
                                if (knownDynamicAttributes != null && !knownDynamicAttributes.isEmpty()) {
                                    for (String dynAttr : knownDynamicAttributes) {
                                        // Each known attribute is a volume bin type, looked up for
                                        // this link at the slider time. A null result means no
                                        // value and is skipped.
                                        Integer value = run.getLinkVolumePerBinTypeAndTime(selectedLink.getId(), dynAttr, currentTime);
                                        if (value != null) {
                                            if (dynamicAttrsStr.length() > 0) dynamicAttrsStr.append(", ");
                                            dynamicAttrsStr.append(dynAttr).append("=").append(value);
                                        }
                                    }
                                }
                            }

                            de.quavario.studio.network.NetworkLayer nlLayer = networkPanel.getNetworkLayerForLink(selectedLink);
                            // The change timeline belongs to the link's network layer; a link
                            // without a layer or without changes adds nothing from this source.
                            de.quavario.studio.network.NetworkChangeTimeline timeline = nlLayer == null ? null : nlLayer.getChangeTimeline();
                            if (timeline != null && timeline.hasChanges(selectedLink.getId())) {
                                // The capacity period of the layer's network is passed to every
                                // timeline lookup.
                                double capPeriod = nlLayer.getNetwork().getCapacityPeriod();
                                for (String attrName : timeline.getAttributeNames()) {
                                    // Attribute names containing "_ratio" are skipped, so only
                                    // direct values are printed.
                                    if (attrName.contains("_ratio")) continue;
                                    Double v = timeline.valueAt(selectedLink, capPeriod, attrName, currentTime);
                                    if (v == null) continue;
                                    if (dynamicAttrsStr.length() > 0) dynamicAttrsStr.append(", ");
                                    dynamicAttrsStr.append(attrName).append("=").append(dfAttrs.format(v));
                                    // The value at negative infinity is taken as the static base.
                                    // It is shown as "(static X)" only when it differs, so a
                                    // change from 1800 to 900 reads "=900 (static 1800)".
                                    Double base = timeline.valueAt(selectedLink, capPeriod, attrName, Double.NEGATIVE_INFINITY);
                                    if (base != null && !base.equals(v)) {
                                        dynamicAttrsStr.append(" (static ").append(dfAttrs.format(base)).append(")");
                                    }
                                }
                            }

                            // The dynamic line appears only if at least one source contributed a
                            // value, stamped with the slider time.
                            if (dynamicAttrsStr.length() > 0) {
                                sb.append("    Dynamic Attrs (@ ").append(de.quavario.simInfra.MStudioTimeFormatUtils.writeTime(currentTime)).append("): ").append(dynamicAttrsStr.toString()).append("\n");
                            }
                        }
                        // The overflow note for links comes after the single-link block; that
                        // block never runs with more than one link, so the order stays consistent.
                        if (links.size() > maxInfoElements) sb.append("  ...and ").append(links.size() - maxInfoElements).append(" more.\n");
                    }
                    if (!stops.isEmpty()) {
                        sb.append("Stops (").append(stops.size()).append("):\n");
                        // Transit stops show id and name, coordinate and link, then attributes
                        // when there are any.
                        stops.stream().limit(maxInfoElements).forEach(s -> {
                                    sb.append("  ID: ").append(s.getId()).append(", Name: ").append(s.getPtStopName()).append("\n");
                                    sb.append("    Coord: (").append(dfCoord.format(s.getCoord().getX())).append(", ").append(dfCoord.format(s.getCoord().getY())).append("), Link: ").append(s.getLinkId()).append("\n");
                                    if (!s.getAttributes().getAsMap().isEmpty()) {
                                        sb.append("    Attrs: ").append(formatAttributes(s.getAttributes().getAsMap(), dfAttrs)).append("\n");
                                    }
                        });

                        // Dynamic stop attributes of a single selected stop
                        if (stops.size() == 1) {
                            PtStopFacility selectedStop = stops.iterator().next();
                            double currentTime = networkPanel.getCurrentTime();

                            StringBuilder dynamicAttrsStr = new StringBuilder();
                            de.quavario.studio.transit.TransitManager stopLayer = networkPanel.getTransitLayerForStop(selectedStop);
                            // When the stop has no transit layer, no run is looked up and no
                            // dynamic line is written.
                            EventsProcessing run = stopLayer == null ? null : networkPanel.runFor(networkPanel.networkFor(stopLayer));

                            if (run != null) {
                                // Stop attributes known from the events of this run
                                Set<String> knownStopAttributes = run.getKnownDynamicStopAttributesFromEvents();
                                if (knownStopAttributes != null && !knownStopAttributes.isEmpty()) {
                                    for (String dynAttr : knownStopAttributes) {
                                        Integer value = run.getStopBoardingAlightingPerBinTypeAndTime(selectedStop.getId(), dynAttr, currentTime);
                                        if (value != null) {
                                            if (dynamicAttrsStr.length() > 0) dynamicAttrsStr.append(", ");
                                            dynamicAttrsStr.append(dynAttr).append("=").append(value);
                                        }
                                    }
                                }
                            }

                            if (dynamicAttrsStr.length() > 0) {
                                sb.append("    Dynamic Attrs (@ ").append(de.quavario.simInfra.MStudioTimeFormatUtils.writeTime(currentTime)).append("): ").append(dynamicAttrsStr.toString()).append("\n");
                            }
                        }

                        if (stops.size() > maxInfoElements) sb.append("  ...and ").append(stops.size() - maxInfoElements).append(" more.\n");
                    }
                    // --- Transit Elements ---
                    if (!lines.isEmpty()) {
                        sb.append("Transit Lines (").append(lines.size()).append("):\n");
                        // Each line shows its id and the number of routes it holds.
                        lines.stream().limit(maxInfoElements).forEach(tl -> sb.append("  ID: ").append(tl.getId()).append(", Routes: ").append(tl.getRoutes().size()).append("\n"));
                        if (lines.size() > maxInfoElements) sb.append("  ...and ").append(lines.size() - maxInfoElements).append(" more.\n");
                    }
                    if (!routes.isEmpty()) {
                        sb.append("Transit Routes (").append(routes.size()).append("):\n");
                        routes.stream().limit(maxInfoElements).forEach(tr -> {
                                    // The parent line id is printed only when findParentLineId
                                    // returns one. Each route also shows its mode, stop count and
                                    // departure count.
                                    Id<PtLine> parentLineId = findParentLineId(tr.getId());
                                    sb.append("  ID: ").append(tr.getId());
                                    if (parentLineId != null) {
                                        sb.append(" (Line: ").append(parentLineId).append(")");
                                    }
                                    sb.append("\n");
                                    sb.append("    Mode: ").append(tr.getTransportMode()).append(", Stops: ").append(tr.getPtRouteStops().size()).append(", Departures: ").append(tr.getPtDepartures().size()).append("\n");
                        });
                        if (routes.size() > maxInfoElements) sb.append("  ...and ").append(routes.size() - maxInfoElements).append(" more.\n");
                    }

                    //vehicles
                    java.util.Set<de.quavario.studio.SelectionModel.SelectedVehicle> vRefs = networkPanel.getSelectionModel().getSelectedVehicleRefs();

                    if (!vRefs.isEmpty()) {
                        sb.append("Vehicles (").append(vRefs.size()).append("):\n");
                        double currentTime = networkPanel.getCurrentTime();

                        vRefs.stream().limit(maxInfoElements).forEach(ref -> {
                            Id<Vehicle> vid = ref.vehicleId();
                            EventsProcessing run = networkPanel.getEventsLayerById(ref.layerId());
                            // Without a run, the vehicle type is looked up in the main transit
                            // manager instead of the run's transit layer.
                            TransitManager layer = run != null ? networkPanel.transitLayerFor(run) : getTransitManager();

                            sb.append("  ID: ").append(vid);
                            if (run != null) sb.append(" (Run: ").append(run.getName()).append(")");
                            if (layer != null && layer.getVehicles() != null) {
                                Vehicle v = layer.getVehicles().getVehicles().get(vid);
                                // The type is printed only when the vehicle exists in that layer
                                // and has a type.
                                if (v != null && v.getVehicleType() != null) {
                                    sb.append(" | Type: ").append(v.getVehicleType().getId());
                                }
                            }

                            if (run != null) {
                                String vehicleMode = run.getModeForVehicle(vid);
                                if (vehicleMode != null) {
                                    sb.append(" | Mode: ").append(vehicleMode);
                                }
                            }
                            sb.append("\n");

                            // Dynamic attributes, if available
                            StringBuilder dynamicAttrsStr = new StringBuilder();
                            if (run != null) {
                                Set<String> knownDynamicVehicleAttributes = run.getKnownDynamicVehicleAttributesFromEvents();

                                if (knownDynamicVehicleAttributes != null && !knownDynamicVehicleAttributes.isEmpty()) {
                                    for (String dynAttr : knownDynamicVehicleAttributes) {
                                        // Values come from the run at the slider time. Doubles are
                                        // formatted with dfAttrs and other types use their string
                                        // form.
                                        Object value = run.getVehicleAttributeFromEventsAtTime(vid, dynAttr, currentTime);
                                        if (value != null) {
                                            if (dynamicAttrsStr.length() > 0) dynamicAttrsStr.append(", ");
                                            if (value instanceof Double) {
                                                dynamicAttrsStr.append(dynAttr).append("=").append(dfAttrs.format(value));
                                            } else {
                                                dynamicAttrsStr.append(dynAttr).append("=").append(value);
                                            }
                                        }
                                    }
                                }
                            }

                            if (dynamicAttrsStr.length() > 0) {
                                sb.append("    Dynamic Attrs (@ ").append(de.quavario.simInfra.MStudioTimeFormatUtils.writeTime(currentTime)).append("): ").append(dynamicAttrsStr.toString()).append("\n");
                            }

                            if (run != null) {
                                Set<Id<Person>> onboard = run.getPassengersInVehicleAtTime(vid, currentTime);
                                if (onboard != null && !onboard.isEmpty()) {
                                    // Ids containing "driver" are left out of the passenger list.
                                    // At most five ids are printed, a fixed limit separate from
                                    // maxInfoElements, followed by ", ..." when there are more.
                                    Set<Id<Person>> pax = onboard.stream().filter(p -> !p.toString().contains("driver")).collect(Collectors.toSet());
                                    if (!pax.isEmpty()) {
                                        sb.append("    Passengers (").append(pax.size()).append("): ");
                                        int limit = 5;
                                        String paxList = pax.stream().limit(limit).map(Id::toString).collect(Collectors.joining(", "));
                                        sb.append(paxList);
                                        if (pax.size() > limit) sb.append(", ...");
                                        sb.append("\n");
                                    }
                                }
                            }
                        });
                        if (vRefs.size() > maxInfoElements) sb.append("  ...and ").append(vRefs.size() - maxInfoElements).append(" more.\n");
                    }
                    // --- Event Activities ---
                    if (!activitiesFromEvents.isEmpty()) {
                        sb.append("Event Activities (").append(activitiesFromEvents.size()).append("):\n");
                        activitiesFromEvents.stream().limit(maxInfoElements).forEach(act -> {
                            // Each activity from events prints its person, type, start and end
                            // time in HH:MM:SS, and its link.
                            sb.append("  Person: ").append(act.personId());
                            sb.append(" | Type: ").append(act.actType());
                            sb.append(" | Start Time: ").append(de.quavario.simInfra.MStudioTimeFormatUtils.writeTime(act.startTime(), "HH:MM:SS"));
                            sb.append(" | End Time: ").append(de.quavario.simInfra.MStudioTimeFormatUtils.writeTime(act.endTime(), "HH:MM:SS"));
                            sb.append(" | Link: ").append(act.linkId());
                            sb.append("\n");
                        });
                        if (activitiesFromEvents.size() > maxInfoElements) sb.append("  ...and ").append(activitiesFromEvents.size() - maxInfoElements).append(" more.\n");
                    }
                    if (!trainIds.isEmpty()) {
                        sb.append("Trains (").append(trainIds.size()).append("):\n");
                        // Trains are listed by id only.
                        trainIds.stream().limit(maxInfoElements).forEach(tid -> sb.append("  ID: ").append(tid).append("\n"));
                        if (trainIds.size() > maxInfoElements) sb.append("  ...and ").append(trainIds.size() - maxInfoElements).append(" more.\n");
                    }

                    // --- Population Elements ---
                    if (!planActivityRefs.isEmpty()) {
                        sb.append("Plan Activities (").append(planActivityRefs.size()).append("):\n");
                        planActivityRefs.stream().limit(maxInfoElements).forEach(id -> {
                            // References that do not resolve to a PlanActivity are skipped without
                            // output, although the header still counts them.
                            PlanElement pe = networkPanel.planElementOf(id);
                            if (pe instanceof PlanActivity act) {
                                sb.append("  Person: ").append(id.personId());
                                sb.append(" | Type: ").append(act.getType());
                                // An undefined end time prints "undef" instead of a formatted
                                // time.
                                sb.append(" | End: ").append(act.getActivityEndTime().isDefined() ? de.quavario.simInfra.MStudioTimeFormatUtils.writeTime(act.getActivityEndTime().inSeconds(), "HH:MM:SS") : "undef");
                                sb.append("\n");
                                sb.append("    Coord: (").append(dfCoord.format(act.getCoord().getX())).append(", ").append(dfCoord.format(act.getCoord().getY())).append(")\n");
                            }
                        });
                        if (planActivityRefs.size() > maxInfoElements) sb.append("  ...and ").append(planActivityRefs.size() - maxInfoElements).append(" more.\n");
                        sb.append("\n");
                    }
                    if (!planLegRefs.isEmpty()) {
                        sb.append("Plan Legs (").append(planLegRefs.size()).append("):\n");
                        planLegRefs.stream().limit(maxInfoElements).forEach(id -> {
                            PlanElement pe = networkPanel.planElementOf(id);
                            if (pe instanceof PlanLeg leg) {
                                sb.append("  Person: ").append(id.personId());
                                sb.append(" | Mode: ").append(leg.getTransportMode());
                                // Leg departure and travel times use the default time format,
                                // unlike the HH:MM:SS used for activities. Undefined times print
                                // "undef".
                                sb.append(" | Dep. Time: ").append(leg.getDepartureTime().isDefined() ? de.quavario.simInfra.MStudioTimeFormatUtils.writeTime(leg.getDepartureTime().inSeconds()) : "undef");
                                sb.append(" | Trav. Time: ").append(leg.getTravelTime().isDefined() ? de.quavario.simInfra.MStudioTimeFormatUtils.writeTime(leg.getTravelTime().inSeconds()) : "undef");
                                sb.append("\n");
                            }
                        });
                        if (planLegRefs.size() > maxInfoElements) sb.append("  ...and ").append(planLegRefs.size() - maxInfoElements).append(" more.\n");
                        sb.append("\n");
                    }

                    //persons in events
                    java.util.Set<de.quavario.studio.SelectionModel.SelectedEventsPerson> pRefs = networkPanel.getSelectionModel().getSelectedPersonRefsFromEvents();

                    if (!pRefs.isEmpty()) {
                        sb.append("Selected Persons from Events (").append(pRefs.size()).append("):\n");
                        double currentTime = networkPanel.getCurrentTime();

                        pRefs.stream().limit(maxInfoElements).forEach(ref -> {
                            Id<Person> rp = ref.personId();
                            // The run is found by the layer id stored in the reference. Without a
                            // run there is no movement handler and only the id is printed.
                            EventsProcessing run = networkPanel.getEventsLayerById(ref.layerId());
                            PersonMovementHandler pmh = run != null ? run.getPersonMovementHandler() : null;
                            // The person's state is computed on the run's network, or on the main
                            // network when no run was found.
                            Network net = run != null ? networkPanel.networkFor(run) : network;

                            if (pmh != null) {
                                PersonMovementHandler.RenderablePerson r = pmh.getPersonStateAtTime(rp, currentTime, net);
                                // A null state means the person is not travelling at the slider
                                // time. The id and run are still printed with a note saying so.
                                if (r != null) {
                                    sb.append("  ID: ").append(r.id());
                                    if (run != null) sb.append(" (Run: ").append(run.getName()).append(")");
                                    sb.append(" | Mode: ").append(r.mode());
                                    sb.append("\n    Dep: ").append(de.quavario.simInfra.MStudioTimeFormatUtils.writeTime(r.departureTime()));
                                    sb.append(" | Arr: ").append(de.quavario.simInfra.MStudioTimeFormatUtils.writeTime(r.arrivalTime()));
                                    sb.append("\n");
                                } else {
                                    sb.append("  ID: ").append(rp);
                                    if (run != null) sb.append(" (Run: ").append(run.getName()).append(")");
                                    sb.append(" (Not on a trip at this time)\n");
                                }
                            } else {
                                sb.append("  ID: ").append(rp).append("\n");
                            }
                        });
                        if (pRefs.size() > maxInfoElements) sb.append("  ...and ").append(pRefs.size() - maxInfoElements).append(" more.\n");
                        sb.append("\n");
                    }

                    if (!counts.isEmpty()) {
                        sb.append("Counts (").append(counts.size()).append("):\n");
                        counts.stream().limit(maxInfoElements).forEach(c -> {
                            CountsManager cManager = networkPanel.getCountsLayerFor(c);
                            // Simulated volumes are multiplied by the counts layer's scale factor.
                            // The factor is 1.0 when no counts layer is found for the station.
                            double scaleFactor = cManager != null ? cManager.getSimulationScaleFactor() : 1.0;

                            EventsProcessing run = networkPanel.runForBoundLayer(cManager);
                            // Comparisons with simulation are written only when the run bound to
                            // this counts layer has analysed link volumes.
                            boolean eventsLoaded = run != null && run.isLinkVolumesAnalyzed();

                            sb.append("  Name: ").append(c.getStationName()).append(", Link: ").append(c.getLinkId()).append("\n");

                            // The daily count is the sum of every value in every measurement of
                            // the station, across all modes and types together.
                            double totalCountVol = c.getMeasurements().values().stream()
                                    .flatMap(m -> m.getValues().values().stream())
                                    .mapToDouble(Double::doubleValue).sum();

                            // Distinct "mode (type)" labels, sorted, tell which measurements went
                            // into that sum.
                            String m = c.getMeasurements().values().stream().map(x -> x.getNetworkMode() + " (" + x.getType() + ")").distinct().sorted().collect(Collectors.joining(", "));
                            sb.append("    Daily Count: ").append(String.format("%.2f", totalCountVol));
                            if (!m.isEmpty()) sb.append(" [").append(m).append("]");
                            sb.append("\n");

                            if (eventsLoaded) {
                                Integer rawSimVol = run.getTotalDailyLinkVolume(c.getLinkId());
                                if (rawSimVol != null) {
                                    // Example: a raw volume of 400 with factor 10 gives 4000.
                                    // Against a count of 3200 that is a difference of +800.00,
                                    // printed as (+25.0%).
                                    double scaledSimVol = rawSimVol * scaleFactor;
                                    double absDiff = scaledSimVol - totalCountVol;
                                    // A count of zero would divide by zero, so the relative
                                    // difference is +100% when the simulation has traffic and 0%
                                    // otherwise.
                                    double relDiff = totalCountVol == 0 ? (scaledSimVol > 0 ? 1.0 : 0) : (absDiff / totalCountVol);

                                    sb.append("    Daily Sim (Scaled): ").append(String.format("%.2f", scaledSimVol)).append("\n");
                                    sb.append("    Daily Diff: ").append(String.format("%+.2f", absDiff))
                                            .append(" (").append(String.format("%+.1f%%", relDiff * 100)).append(")\n");
                                } else {
                                    // A null daily volume is reported as no traffic rather than as
                                    // zero.
                                    sb.append("    Daily Sim: No traffic on link.\n");
                                }
                            }

                            if (cManager != null) {
                                // The current count is read from the counts layer at the slider
                                // time. The simulated value, when available, is its "volume_hour"
                                // bin at the same time.
                                double currentCountVol = cManager.getVolumeAtTime(c, networkPanel.getCurrentTime());
                                sb.append("    Current (@ ").append(de.quavario.simInfra.MStudioTimeFormatUtils.writeTime(networkPanel.getCurrentTime())).append("): Count=").append(String.format("%.2f", currentCountVol));

                                if (eventsLoaded) {
                                    Integer rawCurrentSim = run.getLinkVolumePerBinTypeAndTime(c.getLinkId(), "volume_hour", networkPanel.getCurrentTime());
                                    if (rawCurrentSim != null) {
                                        double scaledCurrentSim = rawCurrentSim * scaleFactor;
                                        double currentDiff = scaledCurrentSim - currentCountVol;
                                        sb.append(" | Sim=").append(String.format("%.2f", scaledCurrentSim)).append(" | Diff=").append(String.format("%+.2f", currentDiff));
                                    }
                                }
                                sb.append("\n");
                            }
                        });
                        if (counts.size() > maxInfoElements) sb.append("  ...and ").append(counts.size() - maxInfoElements).append(" more.\n");
                    }

                    if (!tripZones.isEmpty()) {
                        sb.append("Trip Zones (").append(tripZones.size()).append("):\n");
                        tripZones.stream().limit(maxInfoElements).forEach(z -> {
                            // A zone's total is its active incoming plus outgoing trips, as
                            // counted by the trips layer manager's active count.
                            int inCount = networkPanel.getTripsLayerManager().getActiveCount(z.incoming());
                            int outCount = networkPanel.getTripsLayerManager().getActiveCount(z.outgoing());
                            int totalCount = inCount + outCount;
                            sb.append("  ID: ").append(z.id());
                            sb.append(", Total: ").append(totalCount).append(" (In: ").append(inCount).append(", Out: ").append(outCount).append(")\n");
                        });
                        if (tripZones.size() > maxInfoElements) sb.append("  ...and ").append(tripZones.size() - maxInfoElements).append(" more.\n");
                        sb.append("\n");
                    }
                    if (!tripODflows.isEmpty()) {
                        sb.append("Trip OD Flows (").append(tripODflows.size()).append("):\n");
                        tripODflows.stream().limit(maxInfoElements).forEach(f -> {
                            // An OD flow shows its two zone ids and its active trip count.
                            int totalCount = networkPanel.getTripsLayerManager().getActiveCount(f.counts());
                            sb.append("  OD: ").append(f.from().id()).append(" -> ").append(f.to().id());
                            sb.append(", Count: ").append(totalCount).append("\n");
                        });
                        if (tripODflows.size() > maxInfoElements) sb.append("  ...and ").append(tripODflows.size() - maxInfoElements).append(" more.\n");
                        sb.append("\n");
                    }

                    if (!flowDiffZones.isEmpty()) {
                        sb.append("Zone Differences (").append(flowDiffZones.size()).append("):\n");
                        flowDiffZones.stream().limit(maxInfoElements).forEach(z -> {
                            FlowComparisonManager cmpOwner = z.owner();
                            // The comparison layer name is shown in brackets when the zone has an
                            // owner.
                            sb.append("  Zone ").append(z.id()).append(cmpOwner != null ? " [" + cmpOwner.getName() + "]" : "")
                                    .append(": A=").append(z.totalA()).append(", B=").append(z.totalB())
                                    .append(", Diff=").append(String.format("%+d", z.diffTotal()));
                            // The percentage is printed only when it is finite and A is non-zero;
                            // a zone with A = 0 shows only the absolute difference.
                            if (!Double.isInfinite(z.relDiffTotal()) && z.totalA() != 0) {
                                sb.append(" (").append(String.format("%+.1f%%", z.relDiffTotal() * 100)).append(")");
                            }
                            sb.append(" [").append(z.presence()).append("]\n");
                            // The incoming and outgoing counts of both sides are broken out with
                            // signed differences.
                            sb.append("    In:  A=").append(z.incomingCountA()).append(", B=").append(z.incomingCountB())
                                    .append(", Diff=").append(String.format("%+d", z.diffIncoming())).append("\n");
                            sb.append("    Out: A=").append(z.outgoingCountA()).append(", B=").append(z.outgoingCountB())
                                    .append(", Diff=").append(String.format("%+d", z.diffOutgoing())).append("\n");
                        });
                        if (flowDiffZones.size() > maxInfoElements) sb.append("  ...and ").append(flowDiffZones.size() - maxInfoElements).append(" more.\n");
                        sb.append("\n");
                    }
                    if (!flowDiffFlows.isEmpty()) {
                        sb.append("OD Flow Differences (").append(flowDiffFlows.size()).append("):\n");
                        flowDiffFlows.stream().limit(maxInfoElements).forEach(f -> {
                            FlowComparisonManager cmpOwner = f.owner();
                            sb.append("  OD: ").append(f.from().id()).append(" -> ").append(f.to().id())
                                    .append(cmpOwner != null ? " [" + cmpOwner.getName() + "]" : "")
                                    .append(": A=").append(f.countA()).append(", B=").append(f.countB())
                                    .append(", Diff=").append(String.format("%+d", f.diff()));
                            // As for zones, an infinite ratio or A = 0 suppresses the percentage.
                            if (!Double.isInfinite(f.relDiff()) && f.countA() != 0) {
                                sb.append(" (").append(String.format("%+.1f%%", f.relDiff() * 100)).append(")");
                            }
                            sb.append(" [").append(f.presence()).append("]\n");
                        });
                        if (flowDiffFlows.size() > maxInfoElements) sb.append("  ...and ").append(flowDiffFlows.size() - maxInfoElements).append(" more.\n");
                        sb.append("\n");
                    }

                    if (!scheduleDiffStops.isEmpty()) {
                        sb.append("Transit Stop Differences (").append(scheduleDiffStops.size()).append("):\n");
                        scheduleDiffStops.stream().limit(maxInfoElements).forEach(s -> {
                            // Stop differences show the status, the change categories, an optional
                            // "service changed" flag, and the routes and departures on both sides.
                            sb.append("  Stop ").append(s.getId()).append(s.getName() != null ? " (" + s.getName() + ")" : "")
                                    .append(" [").append(s.getStatus()).append("]\n");
                            sb.append("    Change: ").append(s.getCategoriesLabel())
                                    .append(s.isServiceChanged() ? "  — service changed" : "").append("\n");
                            // A move is reported only when it is a number and larger than 0.1 m.
                            if (!Double.isNaN(s.getMovedMeters()) && s.getMovedMeters() > 0.1) {
                                sb.append("    Moved: ").append(String.format("%.1f m", s.getMovedMeters())).append("\n");
                            }
                            sb.append("    Routes: A=").append(s.getServingRoutesA().size())
                                    .append(", B=").append(s.getServingRoutesB().size())
                                    .append("   Departures: A=").append(s.getDeparturesA())
                                    .append(", B=").append(s.getDeparturesB())
                                    .append(" (").append(String.format("%+d", s.getDiffDepartures())).append(")\n");
                        });
                        if (scheduleDiffStops.size() > maxInfoElements) sb.append("  ...and ").append(scheduleDiffStops.size() - maxInfoElements).append(" more.\n");
                        sb.append("\n");
                    }
                    if (!scheduleDiffRoutes.isEmpty()) {
                        sb.append("Transit Route Differences (").append(scheduleDiffRoutes.size()).append("):\n");
                        scheduleDiffRoutes.stream().limit(maxInfoElements).forEach(r -> {
                            sb.append("  ").append(r.getLineId()).append(" / ").append(r.getRouteId())
                                    .append(" [").append(r.getStatus()).append("]\n");
                            sb.append("    Change: ").append(r.getCategoriesLabel())
                                    .append(r.isServiceChanged() ? "  — service changed" : "").append("\n");
                            sb.append("    Stops: A=").append(r.getStopCountA()).append(", B=").append(r.getStopCountB())
                                    .append(" (").append(String.format("%+d", r.getDiffStops())).append(")\n");
                            sb.append("    Departures: A=").append(r.getDeparturesA()).append(", B=").append(r.getDeparturesB())
                                    .append(" (").append(String.format("%+d", r.getDiffDepartures())).append(")\n");
                            // The vehicle-type line appears when either side lists at least one
                            // type.
                            if (!r.getVehicleTypesA().isEmpty() || !r.getVehicleTypesB().isEmpty()) {
                                sb.append("    Vehicle types: A=").append(String.join(", ", r.getVehicleTypesA()))
                                        .append(" | B=").append(String.join(", ", r.getVehicleTypesB())).append("\n");
                            }
                        });
                        if (scheduleDiffRoutes.size() > maxInfoElements) sb.append("  ...and ").append(scheduleDiffRoutes.size() - maxInfoElements).append(" more.\n");
                        sb.append("\n");
                    }

                    if (!polygons.isEmpty()) {
                        sb.append("Polygons (").append(polygons.size()).append("):\n");
                        polygons.stream().limit(maxInfoElements).forEach(p -> {
                            sb.append("  ID: ").append(p.getId()).append("\n");
                            // Polygon attributes are already a map and are passed to
                            // formatAttributes directly.
                            if (!p.getAttributes().isEmpty()) {
                                sb.append("    Attrs: ").append(formatAttributes(p.getAttributes(), dfAttrs)).append("\n");
                            }
                        });
                        if (polygons.size() > maxInfoElements) sb.append("  ...and ").append(polygons.size() - maxInfoElements).append(" more.\n");
                        sb.append("\n");
                    }

                    if (!simpleTrips.isEmpty()) {
                        sb.append("Raw Trips (").append(simpleTrips.size()).append("):\n");
                        simpleTrips.stream().limit(maxInfoElements).forEach(t -> {
                            sb.append("  Trip: ").append(t.start()).append(" -> ").append(t.end()).append("\n");
                            // The raw CSV fields of a trip are joined back with commas. Trips
                            // without fields print only start and end.
                            if (t.rawData().length > 0) {
                                sb.append("    Data: ").append(String.join(",", t.rawData())).append("\n");
                            }
                        });
                        if (simpleTrips.size() > maxInfoElements) sb.append("  ...and ").append(simpleTrips.size() - maxInfoElements).append(" more.\n");
                    }

                    if (!legFlows.isEmpty()) {
                        sb.append("Leg OD Flows (").append(legFlows.size()).append("):\n");
                        legFlows.stream().limit(maxInfoElements).forEach(f -> {
                            // Leg OD flows use the legs layer manager's active count, in the same
                            // way trip flows use the trips layer manager.
                            int totalCount = networkPanel.getLegsLayerManager().getActiveCount(f.counts());
                            sb.append("  OD: ").append(f.from().id()).append(" -> ").append(f.to().id());
                            sb.append(", Count: ").append(totalCount).append("\n");
                        });
                        if (legFlows.size() > maxInfoElements) sb.append("  ...and ").append(legFlows.size() - maxInfoElements).append(" more.\n");
                        sb.append("\n");
                    }
                    if (!legZones.isEmpty()) {
                        sb.append("Leg Zones (").append(legZones.size()).append("):\n");
                        legZones.stream().limit(maxInfoElements).forEach(z -> {
                            // A leg zone's total is incoming plus outgoing active legs.
                            int inCount = networkPanel.getLegsLayerManager().getActiveCount(z.incoming());
                            int outCount = networkPanel.getLegsLayerManager().getActiveCount(z.outgoing());
                            int totalCount = inCount + outCount;
                            sb.append("  ID: ").append(z.id());
                            sb.append(", Total: ").append(totalCount).append(" (In: ").append(inCount).append(", Out: ").append(outCount).append(")\n");
                        });
                        if (legZones.size() > maxInfoElements) sb.append("  ...and ").append(legZones.size() - maxInfoElements).append(" more.\n");
                        sb.append("\n");
                    }
                    if (!simpleLegs.isEmpty()) {
                        sb.append("Raw Legs (").append(simpleLegs.size()).append("):\n");
                        simpleLegs.stream().limit(maxInfoElements).forEach(l -> {
                            // Raw legs repeat the raw trip layout: start, end and the comma-joined
                            // data.
                            sb.append("  Leg: ").append(l.start()).append(" -> ").append(l.end()).append("\n");
                            if (l.rawData().length > 0) {
                                sb.append("    Data: ").append(String.join(",", l.rawData())).append("\n");
                            }
                        });
                        if (simpleLegs.size() > maxInfoElements) sb.append("  ...and ").append(simpleLegs.size() - maxInfoElements).append(" more.\n");
                    }

                    if (!xyTimePoints.isEmpty()) {
                        sb.append("XY-Time Points (").append(xyTimePoints.size()).append("):\n");
                        xyTimePoints.stream().limit(maxInfoElements).forEach(pt -> {
                            sb.append("  Coord: (").append(dfCoord.format(pt.getCoord().getX())).append(", ").append(dfCoord.format(pt.getCoord().getY())).append(")\n");

                            // Show basic stats of the measurements
                            if (!pt.getMeasurements().isEmpty()) {
                                // Minimum and maximum over all measurement values of the point,
                                // formatted with up to three decimals.
                                double min = pt.getMeasurements().values().stream().min(Double::compare).orElse(0.0);
                                double max = pt.getMeasurements().values().stream().max(Double::compare).orElse(0.0);
                                sb.append("    Min: ").append(dfAttrs.format(min)).append(", Max: ").append(dfAttrs.format(max)).append("\n");
                            }

                            // Show the point's attributes at the current slider time
                            de.quavario.studio.xyt.XyTimeManager layer = networkPanel.getXyTimeLayerFor(pt);
                            if (layer != null) {
                                for (String colName : layer.getAttributeNames()) {
                                    String val = layer.rawAttributeAt(pt, colName, networkPanel.getCurrentTime());
                                    if (val != null && !val.isEmpty()) {
                                        sb.append("    ").append(colName).append(": ").append(val).append("\n");
                                    }
                                }
                            }
                        });
                        if (xyTimePoints.size() > maxInfoElements) sb.append("  ...and ").append(xyTimePoints.size() - maxInfoElements).append(" more.\n");
                        sb.append("\n");
                    }

                    if (!annotations.isEmpty()) {
                        sb.append("Annotations (").append(annotations.size()).append("):\n");
                        annotations.stream().limit(maxInfoElements).forEach(a -> {
                            // A comment shows at most its first 50 characters plus "..." when
                            // longer, with line breaks turned into spaces; an 80-character text
                            // shows 50 characters and "...". Other annotations show a fixed label.
                            if (a instanceof AnnotationManager.Comment c) {
                                String preview = c.text.length() > 50 ? c.text.substring(0, 50) + "..." : c.text;
                                sb.append("  Comment: '").append(preview.replace("\n", " ")).append("'\n");
                            } else {
                                sb.append("  Drawing/Highlight\n");
                            }
                        });
                        if (annotations.size() > maxInfoElements) sb.append("  ...and ").append(annotations.size() - maxInfoElements).append(" more.\n");
                    }
                }
            }

        } else if (mode == QuavaRioPanel.Mode.MOVE_MAP) {
            sb.append("Click and drag to move the map.\n");
        } else if (mode == QuavaRioPanel.Mode.MOVE_NODE) {
            sb.append("Click on a node and drag to the new location.\n");
        } else if (mode == QuavaRioPanel.Mode.ADD_MULTIPLE_NODES_AND_LINKS) {
            sb.append("Draw a line which will then be translated into multiple nodes and connected links.\n");
        } else if (mode == QuavaRioPanel.Mode.ADD_FACILITY) {
            sb.append("Click on the map to add a facility.\n");
        } else if (mode == QuavaRioPanel.Mode.CONNECT_NETWORK) {
            sb.append("Click on a node and drag close to another node to connect links.\n");
        } else if (mode == QuavaRioPanel.Mode.ROTATE_SELECTED) {
            // Rotation and moving need selected nodes or links. Other selected kinds do not count,
            // so with only stops selected the user is sent back to the select mode.
            if (totalSelectedNetwork == 0) {
                sb.append("To rotate elements, first switch into the 'Select' mode and select the elements you want to rotate.\n");
            } else {
                sb.append("Click and drag to rotate the selected elements.\n");
            }
        }  else if (mode == QuavaRioPanel.Mode.MOVE_SELECTION) {
            if (totalSelectedNetwork == 0) {
                sb.append("To move multiple elements, first switch into the 'Select' mode and select the elements you want to move.\n");
            } else {
                sb.append("Click and drag to move the selected elements.\n");
            }
        } else if (mode == QuavaRioPanel.Mode.MEASURE) {
            sb.append("Click on the map to place the measure points or switch to the free-hand measure mode.\n");
        } else if (mode == QuavaRioPanel.Mode.MOVE_FACILITY) {
            sb.append("Click a facility and drag it to a new location.\n\n");
            sb.append("If the facility is connected to a link and its connectors are visible (enable 'Draw Connectors' in the Facilities Layer), you can also reassign a connector to a different link by dragging its connection point to a new link. When several connectors share the same link, click the facility to bring its connector to the front.\n");
        } else if (mode == QuavaRioPanel.Mode.MOVE_PLAN_ACTIVITY) {
            sb.append("Click on a plan activity and drag to the new location.\n");
        } else if (mode == QuavaRioPanel.Mode.SPIDER_VIEW) {
            sb.append("Click on a link to display its usage, shown as spider-leg visualizations.\n");
        } else if (mode == QuavaRioPanel.Mode.ISOCHRONE) {
            sb.append("Click anywhere on the map to compute an isochrone (reachable links).\n");
            sb.append("Use the popup menu to configure time, speed, and speed-source.\n");
        } else if (mode == QuavaRioPanel.Mode.EXPORT_3D) {
            sb.append("Click and drag to draw a boundary for the 3D View.\n");
            sb.append("Make sure the boundary box is not too large if you intend to load 3D elements from OSM. The size of a small town or a district of a larger city should work well. To also show moving vehicles or trains in the 3D View, make sure the events or train states have been loaded before.\n");
        }

        // The text replaces the previous contents. Moving the caret to 0 scrolls the area back to
        // the top for each new selection.
        infoTextArea.setText(sb.toString());
        infoTextArea.setCaretPosition(0);
    }

}
