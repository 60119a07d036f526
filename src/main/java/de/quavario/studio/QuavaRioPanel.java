package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.diffMapNetwork.NetworkComparisonManager;
import de.quavario.studio.diffMapPersons.PersonComparisonManager;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.heatmap.HeatmapManager;
import de.quavario.studio.isochrone.IsochroneManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.railsim.RailsimDynamicLinkAttributes;
import de.quavario.studio.railsim.TrainStatesProcessing;
import de.quavario.studio.routing.RoutingManager;
import de.quavario.studio.signals.SignalMapGeometry;
import de.quavario.studio.signals.SignalStyle;
import de.quavario.studio.spider.SpiderManager;
import de.quavario.studio.style.StylerActivityEvent;
import de.quavario.studio.style.StylerPersonFromEvents;
import de.quavario.studio.style.StylerTrain;
import de.quavario.studio.style.StylerVehicle;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PersonsCsvManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.vehicles.VehiclesManager;
import de.quavario.studio.xyt.XyTimeManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JPanel;

public class QuavaRioPanel extends JPanel {
	// Draw Order
	private List<Layer.LayerKey> layerOrder = Layer.defaultLayerKeyOrder();

	private final List<DrtAreaManager> drtAreaLayers = new java.util.ArrayList<>();
	/**
	 * Version for serialized instance - necessary by extending JPanel!
	 */
	private static final long serialVersionUID = 1L;

	private static final org.apache.logging.log4j.Logger LOG = org.apache.logging.log4j.LogManager.getLogger(QuavaRioPanel.class);

	// Multiple network layers
	private final List<NetworkLayer> networkLayers = new java.util.ArrayList<>();
	private NetworkLayer editNetworkLayer;

	// Multiple transit manager runs (transit schedule + vehicles bundles)
	private final List<TransitManager> transitLayers = new java.util.ArrayList<>();
	/** The transit layer currently being edited. */
	private TransitManager editTransitLayer;

	// DRT stops of all the loaded drtSchedule layers
	private final List<DrtStopsManager> drtStopsLayers = new java.util.ArrayList<>();

	/** The DRT stops layer currently being edited. */
	private DrtStopsManager editDrtStopsLayer;

	/** The parent GUI application that holds this panel. */
	private final QuavaRioGuiApp appReference;

	// --- Events layers ---
	private final List<EventsProcessing> eventsLayers = new java.util.ArrayList<>();
	private EventsProcessing editEventsLayer;
	private TrainStatesProcessing trainStatesManager;

	private RailsimDynamicLinkAttributes dynamicLinkAttributes;

	private NetworkComparisonManager networkComparisonManager;
	private TransitComparisonManager transitComparisonManager;

	private IsochroneManager isochroneManager;
	private RoutingManager routingManager;
	private PersonComparisonManager personComparisonManager;

	private final HeatmapManager heatmapManager = new HeatmapManager();

	// Counts
	private final List<CountsManager> countsLayers = new java.util.ArrayList<>();
	private CountsManager editCountsLayer;

	// XY-Time (Stream)
	private final List<XyTimeManager> xyTimeLayers = new java.util.ArrayList<>();
	private XyTimeManager defaultXyTimeLayer;


	// ViewState, SelectionModel, Painter, DropTarget, ElementLocator, CoordinateTransformer
	private final ViewState viewState;
	private final SelectionModel selectionModel;
	private final QuavaRioPainter painter;
	private final PanelDropTargetListener dropTargetListener;
	private final ElementLocator elementLocator;
	private final CoordinateTransformer coordinateTransformer;
	private final OsmTileFetcher osmTileFetcher;

	/** Routes mouse, key, and focus input. */
	private PanelInteractionHandler interactionHandler;

	/**
	 * This flag is volatile because it may be read on another thread than the one that sets it.
	 */
	private volatile boolean isAnimationDataLoading = false;
	private PtStopFacility startStopForSnappedRoute = null;
	
	public boolean getDrawDrtArea() {
		// DRT areas count as drawn when at least one area layer is visible. With no area layers
		// this returns false.
		for (DrtAreaManager layer : drtAreaLayers) {
			if (layer.isVisible())
				return true;
		}
		return false;
	}

	public void setDrawDrtArea(boolean draw) {
		for (DrtAreaManager layer : drtAreaLayers) {
			// Setting this applies the same visibility to every DRT area layer, overriding any
			// visibility set per layer.
			layer.setVisible(draw);
		}
		repaint();
	}

	// Map elements
	private boolean drawLegend = false;
	private boolean drawScaleBar = true;
	private boolean drawNorthArrow = true; // Default on

	/**
	 * These bounds limit the view scale, as a factor of 1e8 between the smallest and largest.
	 */
	private static final double MIN_SCALE_VAL = 1e-05;
	private static final double MAX_SCALE_VAL = 1000.0;
	/**
	 * These are the highest and lowest tile zoom levels used for OSM tile requests.
	 */
	public static final int MAX_OSM_ZOOM = 19;
	public static final int MIN_OSM_ZOOM = 1;

	public boolean getDrawLegend() {
		return drawLegend;
	}

	public void setDrawLegend(boolean draw) {
		this.drawLegend = draw;
		repaint();
	}

	public boolean getDrawScaleBar() {
		return drawScaleBar;
	}

	public void setDrawScaleBar(boolean draw) {
		this.drawScaleBar = draw;
		repaint();
	}

	public boolean getDrawNorthArrow() {
		return drawNorthArrow;
	}

	public void setDrawNorthArrow(boolean draw) {
		this.drawNorthArrow = draw;
		repaint();
	}

	// Grouped Styling
	private double activitySize = 6.0;
	private double personSize = 20.0;
	private double vehicleSize = 120.0;
	
	// Trace settings based on vehicles instead of trains
    private final VehicleTraceManager vehicleTraceManager = new VehicleTraceManager();

	// Animation / playback state
	private double trainWidth = 5.0; // Size for train polygon
	private boolean drawActivities = false; // Default off
	private boolean drawPersonsFromEvents = false; // Default off
	private boolean drawVehicles = true; // Default on
	private boolean drawTrainStates = true; // Default on!
	private double currentTime = 0.0;

	private StylerVehicle vehicleStyler;
	private StylerActivityEvent activityStyler;
	private StylerTrain trainStyler;

	// --- Trip data layers ---
	private final List<TripsLayerManager> tripsLayers = new java.util.ArrayList<>();
	private TripsLayerManager tripsLayerManager;

	// --- Legs data layers ---
	private final List<LegsLayerManager> legsLayers = new java.util.ArrayList<>();

	// --- Trip-flow comparison layers ---
	private final List<FlowComparisonManager> flowComparisonLayers = new java.util.ArrayList<>();

	// --- Persons CSV data layers ---
	private final List<PersonsCsvManager> personsCsvLayers = new java.util.ArrayList<>();
	private PersonsCsvManager personsCsvManager;

	// --- Vehicles (active movements from Events) layers ---
	private final List<VehiclesManager> vehiclesLayers = new java.util.ArrayList<>();
	private VehiclesManager vehiclesManager;

	private LegsLayerManager legsLayerManager;

	private DrtDataRegistry drtDataRegistry;

	// Leg-line display settings (relative scale)
	private float drtLegWidthScale = 1.0f;

	// Zone-fill display settings (drawn within the Zones layer)
	private float drtZoneTransparency = 0.6f;

	// Flows display settings
	private float drtFlowWidthScale = 1.0f;
	private int minDrtFlowCount = 0;

	private StylerPersonFromEvents personStyler;

	// Analog clock size in pixels (width and height)
	private int analogClockSize = 80;

	// Clock display type: 0 = digital, 1 = analog
	private int clockDisplayType = 0;
	
	/** Multiple polygon (shape/KML) layer groups. */
	private PolygonLayerManager polygonManager;

	public SpiderManager getSpiderManager() { return spiderManager; }

	public PolygonLayerManager getPolygonManager() { return polygonManager; }

	public IsochroneManager getIsochroneManager() { return isochroneManager; }

	public RoutingManager getRoutingManager() { return routingManager; }

	public HeatmapManager getHeatmapManager() { return heatmapManager; }

	public PersonComparisonManager getPersonComparisonManager() { return personComparisonManager; }

	private SpiderManager spiderManager;

	// Variables for the Interactive PT Route Snapping Editor
	private boolean isRouteSnappingInProgress = false;
	private PtRoute activeSnappedRoute = null;
	private List<Id<Link>> temporarySnappedPath = null;

	// Field to hold the nearest facility adjacent to the mouse cursor
	private Facility currentSnapFacility;

	// --- Facility Connector Visualizer ---
	private Facility facilityConnectorBeingDragged;

	public Facility getFacilityConnectorBeingDragged() { return facilityConnectorBeingDragged; }

	public void setFacilityConnectorBeingDragged(Facility f) { this.facilityConnectorBeingDragged = f; }

	private final List<FacilitiesManager> facilitiesLayers = new java.util.ArrayList<>();
	private FacilitiesManager editFacilitiesLayer;

	/**
	 * This cache is keyed by a string, and each entry maps stop ids to their modes text.
	 */
	private final Map<String, Map<Id<PtStopFacility>, String>> stopModesCaches = new java.util.HashMap<>();

	/**
	 * This cache is keyed by two strings, and each entry maps stop ids to a count.
	 */
	private final Map<String, Map<String, Map<Id<PtStopFacility>, Integer>>> stopCountCaches = new java.util.HashMap<>();

	// Animation State & Timer
	private java.util.List<MStudioCoord> highlightAnimationCoords = new java.util.ArrayList<>();
	private long highlightAnimationStartTime = -1;
	private javax.swing.Timer highlightAnimationTimer;
	private static final long HIGHLIGHT_DURATION = 1500; // 1.5 seconds

	// Activity animation scale used while no events layer is being edited
	private double activityAnimationScale = 0.0;

	public static final String MAIN_NETWORK_LAYER_ID = "network-main";

	public double getActivityAnimationScale() {
	    // While an events layer is being edited, the scale belongs to that layer. The panel's own
	    // value is used only when no events layer is edited.
	    return editEventsLayer != null
	            ? editEventsLayer.getActivityAnimationScale() : activityAnimationScale;
	}

	public void setActivityAnimationScale(double val) {
	    if (editEventsLayer != null)
	        editEventsLayer.setActivityAnimationScale(val);
	    else
	        this.activityAnimationScale = Math.max(0, val);
	    repaint();
	}

	/** Current fill transparency of the Trips zone polygons (0.0-1.0). */
	public float getTripZoneTransparency() {
	    return tripsLayerManager.getZoneTransparency();
	}

	public void setTripZoneTransparency(float alpha) {
	    tripsLayerManager.setZoneTransparency(alpha);
	    repaint();
	}

	public Facility getCurrentSnapFacility() {
		return currentSnapFacility;
	}

	public void setCurrentSnapFacility(Facility f) {
		this.currentSnapFacility = f;
		repaint();
	}

	public float getTripFlowWidthScale() {
	    return tripsLayerManager.getFlowWidthScale();
	}

	public void setTripFlowWidthScale(float scale) {
	    tripsLayerManager.setFlowWidthScale(scale);
	    repaint();
	}

	public int getMinTripFlowCount() {
	    return tripsLayerManager.getMinFlowCount();
	}

	public void setMinTripFlowCount(int count) {
	    tripsLayerManager.setMinFlowCount(count);
	    repaint();
	}
	/**
	 * Plays a highlight animation at the given coordinates.
	 * @param coords the coordinates to highlight
	 */
    public void playPositionHighlight(java.util.List<MStudioCoord> coords) {
        // The coordinates are copied, so later changes to the caller's list do not change the
        // running highlight.
        this.highlightAnimationCoords = new java.util.ArrayList<>(coords);
        this.highlightAnimationStartTime = System.currentTimeMillis();
        
		// Any running highlight is stopped before the new timer replaces it. Otherwise the old
		// timer would keep repainting and could never be stopped.
		if (highlightAnimationTimer != null && highlightAnimationTimer.isRunning()) 
			highlightAnimationTimer.stop();

        // Animation timer: 60 FPS (16ms)
        this.highlightAnimationTimer = new javax.swing.Timer(16, e -> {
			// The start time is read from the field, so a restart moves the animation back to
			// progress 0.
			long elapsed = System.currentTimeMillis() - highlightAnimationStartTime;
			if (elapsed >= HIGHLIGHT_DURATION) {
				// Setting -1 marks the animation as finished; getHighlightAnimationProgress then
				// reports 1.0.
				highlightAnimationStartTime = -1; // Mark as finished
				highlightAnimationTimer.stop();
			}
			repaint();
		});
        highlightAnimationTimer.start();
    }

	/** Returns the coordinates currently being highlighted. */
	public java.util.List<MStudioCoord> getHighlightAnimationCoords() {
		return highlightAnimationCoords;
	}

	/** Returns the animation progress from 0.0 to 1.0. */
	public float getHighlightAnimationProgress() {
		// A negative start time means no highlight is running, so progress is reported as
		// complete.
		if (highlightAnimationStartTime < 0) 
			return 1.0f;
		long elapsed = System.currentTimeMillis() - highlightAnimationStartTime;
		// The result is capped at 1.0. For example, 750 ms into a 1500 ms highlight gives 0.5.
		return Math.min(1.0f, (float) elapsed / HIGHLIGHT_DURATION);
	}

	/** Returns true when both nodes belong to the edit network (the link-drawing eligibility). */
	public boolean canLinkNodes(Node fromNode, Node toNode) {
		return belongsToEditNetwork(fromNode) && belongsToEditNetwork(toNode);
	}

	/** Returns true when the node currently belongs to the edit network (the node-editing eligibility). */
	public boolean belongsToEditNetwork(Node node) {
		if (node == null || network() == null) 
			return false;
		// The check compares by identity, not just by id. A node from another network, or a stale
		// copy that shares an id with a node of the edited network, is rejected.
		return network().getNodes().get(node.getId()) == node;
	}

	// === Multi-network layers ===

	/** The currently edited network, or null before any network is loaded. */
	private Network network() {
		return editNetworkLayer != null ? editNetworkLayer.getNetwork() : null;
	}

	/**
	 * Adopts {@code net} as the single network layer with the id "1", replacing any previous set,
	 * and makes it the edit layer.
	 */
	private void adoptNetworkAsSingleLayer(Network net) {
		// All earlier layers are dropped, and the new layer becomes both the only layer and the
		// edit layer. It is created with the fixed id "1".
		networkLayers.clear();
		NetworkLayer layer = new NetworkLayer(net, "1");
		layer.buildSpatialIndices();
		networkLayers.add(layer);
		editNetworkLayer = layer;
		syncNetworkLayerKeys();
		// Pinning runs after the key sync, while exactly one layer exists, so unbound layers bind
		// to this network.
		pinUnboundLayersToTheOnlyNetwork();
	}

	/** Returns the network layer currently being edited, or null before any network is loaded. */
	public NetworkLayer getEditNetworkLayer() {
		return editNetworkLayer;
	}

	/** Activates a loaded network layer as the edit target used by editing, routing and snapping. */
	public void setEditNetworkLayer(NetworkLayer layer) {
		// Only a layer already loaded in this panel can become the edit target. Null or foreign
		// layers leave the current target unchanged.
		if (layer == null || !networkLayers.contains(layer)) return;
		this.editNetworkLayer = layer;
		TransitManager owner = transitLayerOwning(layer.getLayerId());
		// When the new edit network belongs to a transit layer, that transit layer becomes the
		// edited one too, so the two edit targets stay paired. The app is told only when the
		// transit layer actually changes.
		if (owner != null && owner != editTransitLayer) {
			editTransitLayer = owner;
			if (appReference != null) appReference.onEditTransitLayerChanged();
		}
		warnIfTransitRouteModeCannotDraw();
	}

	/** Returns all loaded network layers in their current order, read-only. */
	public List<NetworkLayer> getNetworkLayerObjects() {
		return java.util.Collections.unmodifiableList(networkLayers);
	}

	/**
	 * Returns the first loaded network layer whose id equals {@code layerId}, or null if none.
	 * A null id resolves to the first layer, if any.
	 */
	public NetworkLayer getNetworkLayerById(String layerId) {
		// A null id falls back to the first layer in the current order, not to the edit layer.
		if (layerId == null)
			return networkLayers.isEmpty() ? null : networkLayers.get(0);
		for (NetworkLayer layer : networkLayers)
			if (layer.getLayerId().equals(layerId))
				return layer;
		return null;
	}

	/** Returns the network layer that contains {@code net}, or the edit layer as fallback, null if no layer. */
	public NetworkLayer getNetworkLayerFor(Network net) {
		if (net != null) {
			for (NetworkLayer layer : networkLayers)
				if (layer.getNetwork() == net)
					return layer;
		}
		// An unknown or null network falls back to the edit layer, so the result is null only when
		// no network is loaded.
		return editNetworkLayer;
	}

	/** Returns the network layer that owns {@code node}, null-safe when unknown. */
	public NetworkLayer getNetworkLayerForNode(Node node) {
		if (node == null) return null;
		for (NetworkLayer nl : networkLayers) {
			Network net = nl.getNetwork();
			// Identity is checked here too, so a node is matched only to the network that actually
			// holds that instance, even when several networks use the same node ids.
			if (net != null && net.getNodes().get(node.getId()) == node)
				return nl;
		}
		return null;
	}

	/**
	 * Returns the transit stops AND the DRT stops bound to the same network as {@code node} that lie at
	 * {@code coord}. Stops of other networks are not included.
	 */
	public List<PtStopFacility> stopsAtCoordInLayersOf(Node node, MStudioCoord coord) {
		List<PtStopFacility> found = new ArrayList<>();
		if (node == null || coord == null)
			return found;

		NetworkLayer layer = getNetworkLayerForNode(node);
		if (layer == null)
			return found;

		// Transit stops come only from the transit layer that owns this network layer, and only
		// once its schedule is loaded.
		TransitManager tm = transitLayerOwning(layer.getLayerId());
		if (tm != null && tm.isTransitScheduleLoaded())
			for (PtStopFacility stop : tm.getTransitSchedule().getFacilities().values())
				if (coord.equals(stop.getCoord()))
					found.add(stop);

		// DRT stops are filtered by the network their layer is bound to. Coordinates must match
		// exactly through equals, with no tolerance.
		for (DrtStopsManager dm : drtStopsLayers)
			if (boundNetworkOf(dm) == layer.getNetwork())
				for (PtStopFacility stop : dm.getDrtSchedule().getFacilities().values())
					if (coord.equals(stop.getCoord()))
						found.add(stop);

		return found;
	}

	/** Returns the network layer holding this signal, scanning ALL network layers; null if unknown. */
	public NetworkLayer networkLayerOfSignal(Signal signal) {
		if (signal == null)
			return null;
		for (NetworkLayer nl : networkLayers)
			if (nl.getSignals().systemOf(signal) != null)
				return nl;
		return null;
	}

	/** Returns the network layer holding this signal system, scanning all network layers; null if unknown. */
	public NetworkLayer networkLayerOfSignalSystem(SignalSystem system) {
		if (system == null)
			return null;
		for (NetworkLayer nl : networkLayers)
			if (nl.getSignals().getSystems().get(system.getId()) == system)
				return nl;
		return null;
	}

	/**
	 * Returns the network layer an events run's signal states belong to: the layer holding the run's network.
	 * Null without a run.
	 */
	public NetworkLayer signalNetworkOf(EventsProcessing run) {
		return run == null ? null : networkLayerHolding(networkFor(run));
	}

	/** Returns the loaded runs that carry signal states, in load order. */
	public List<EventsProcessing> runsWithSignalStates() {
		List<EventsProcessing> runs = new ArrayList<>();
		for (EventsProcessing r : eventsLayers)
			if (r.hasSignalStates())
				runs.add(r);
		return runs;
	}

	/**
	 * The screen layout of a network layer's signal systems, at that layer's saved signal scale and style.
	 * The signals are the layer's, not the edited network's.
	 */
	public SignalMapGeometry.Layout signalLayout(NetworkLayer networkLayer) {
		return signalLayout(networkLayer, networkLayer.getSignalScale(), networkLayer.getSignalStyle());
	}

	/** As {@link #signalLayout(NetworkLayer)} at an explicit size. */
	public SignalMapGeometry.Layout signalLayout(NetworkLayer networkLayer, double scale) {
		return signalLayout(networkLayer, scale, networkLayer.getSignalStyle());
	}

	/** As {@link #signalLayout(NetworkLayer)} with an explicit size AND style. */
	public SignalMapGeometry.Layout signalLayout(NetworkLayer networkLayer, double scale, SignalStyle style) {
		// The offset is the layer's link offset multiplied by the view scale. For example, an
		// offset of 2 at scale 0.5 gives 1, so signals move together with the offset links.
		return SignalMapGeometry.layout(networkLayer.getSignals(), networkLayer.getNetwork(),
				coord -> viewState.worldToScreen(getDisplayCoord(coord)), scale, style,
				networkLayer.getLinkOffset() * viewState.getScale());
	}

	/** As {@link #signalLayout(NetworkLayer)} at the run's bound network layer and its saved scale and style; null if un-bound. */
	public SignalMapGeometry.Layout signalLayout(EventsProcessing run) {
		NetworkLayer nl = signalNetworkOf(run);
		// Scale and style come from the run, not from the network layer, so each events run can
		// draw signals its own way.
		return nl == null ? null : signalLayout(nl, run.getSignalScale(), run.getSignalStyle());
	}

	/** Whether any loaded network layer carries signals and has data. */
	public boolean hasAnySignals() {
		for (NetworkLayer nl : networkLayers)
			if (nl.hasSignals() && nl.hasData())
				return true;
		return false;
	}

	/** Returns the network layer that owns {@code link}, null-safe when unknown. */
	public NetworkLayer getNetworkLayerForLink(Link link) {
		if (link == null) return null;
		for (NetworkLayer nl : networkLayers) {
			Network net = nl.getNetwork();
			// Links are matched by identity as well, so links with equal ids in different layers
			// resolve to their own layer.
			if (net != null && net.getLinks().get(link.getId()) == link)
				return nl;
		}
		return null;
	}

	/** Returns the network (layer) holding this link, or null. */
	public Network networkHolding(Link link) {
		NetworkLayer nl = getNetworkLayerForLink(link);
		return nl != null ? nl.getNetwork() : null;
	}

	/** Returns the network (layer) holding this node, or null. */
	public Network networkHolding(Node node) {
		NetworkLayer nl = getNetworkLayerForNode(node);
		return nl != null ? nl.getNetwork() : null;
	}

	/** Adds a loaded network as a new layer and returns it (the edit layer is unchanged). */
	public NetworkLayer addNetworkLayer(Network net, String name) {
		// Pin still-unbound layers first while the single-network fallback still holds (adding a second
		// layer ends it), then add the explicitly bound new layer.
		pinUnboundLayersToTheOnlyNetwork();
		NetworkLayer layer = new NetworkLayer(net, name);
		// Marking the layer explicit sets it apart from the implicit single layer built by
		// adoptNetworkAsSingleLayer.
		layer.setExplicit(true);
		layer.buildSpatialIndices();
		// Index 0 puts the new layer first, before the key sync and reorder run. Its LINKS key is
		// new, so it also joins at the top of the LINKS run.
		networkLayers.add(0, layer); // the new network layer goes first
		syncNetworkLayerKeys();
		// With two or more layers the single-network fallback no longer holds, so this second call
		// pins nothing new. The earlier call is the one that bound the old unbound layers.
		pinUnboundLayersToTheOnlyNetwork();
		return layer;
	}

	/** Returns the next free network layer name: the smallest integer not used by any network layer. */
	public String nextNetworkLayerName() {
		Set<String> taken = new HashSet<>();
		for (NetworkLayer nl : networkLayers)
			taken.add(nl.getName());
		return nextNumberedName(taken);
	}

	/** Returns the next free layer name: the smallest integer not used by any transit or network layer. */
	public String nextLayerPairName() {
		// Transit and network names are gathered into one pool, so the returned number is free for
		// a new transit/network pair.
		java.util.Set<String> taken = new java.util.HashSet<>();
		for (TransitManager tm : transitLayers)
			taken.add(tm.getName());
		for (NetworkLayer nl : networkLayers)
			taken.add(nl.getName());
		return nextNumberedName(taken);
	}

	/** Returns the smallest positive integer, as text, that is not in {@code taken}. */
	private static String nextNumberedName(Set<String> taken) {
		// The loop always ends, because a finite set cannot hold every integer. For {"1","2","4"}
		// it returns "3".
		for (int i = 1; ; i++) {
			String candidate = String.valueOf(i);
			if (!taken.contains(candidate))
				return candidate;
		}
	}

	/** Removes a network layer (at least one layer always remains). */
	public void removeNetworkLayer(NetworkLayer layer) {
		// The last layer is never removed, so editNetworkLayer can always fall back to
		// networkLayers.get(0) below.
		if (layer == null || networkLayers.size() <= 1) return;
		networkLayers.remove(layer);
		if (editNetworkLayer == layer)
			editNetworkLayer = networkLayers.get(0);
		syncNetworkLayerKeys();
		// Cached link and node drawings can still hold the removed layer's elements, so both
		// caches are cleared.
		if (painter != null) {
			painter.invalidateLinkCache();
			painter.invalidateNodeCache();
		}
	}

	/** Returns the index of a network layer, or -1 if unknown. */
	public int indexOfNetworkLayer(NetworkLayer layer) {
		return networkLayers.indexOf(layer);
	}

	/** Re-inserts a network layer at an index, clamped to the list bounds. */
	public void insertNetworkLayer(NetworkLayer layer, int index) {
		// A layer already in the list is ignored, which keeps the list free of duplicates. An
		// out-of-range index is clamped, for example index 9 with 3 layers inserts at 3.
		if (layer == null || networkLayers.contains(layer)) return;
		int at = Math.max(0, Math.min(index, networkLayers.size()));
		networkLayers.add(at, layer);
		// Spatial indices are rebuilt on re-insert, so a layer that was removed and restored can
		// be located again.
		layer.buildSpatialIndices();
		syncNetworkLayerKeys();
		if (painter != null) {
			painter.invalidateLinkCache();
			painter.invalidateNodeCache();
		}
	}

	/** True while any loaded network layer has data. */
	public boolean hasAnyNetworkData() {
		for (NetworkLayer nl : networkLayers)
			if (nl.hasData())
				return true;
		return false;
	}

	/** Keeps the nodes, links and signals keys of the layer order in step with the loaded network layers. */
	public void syncNetworkLayerKeys() {
		syncKeysForType(Layer.LayerType.NODES);
		syncKeysForType(Layer.LayerType.LINKS);
		syncKeysForType(Layer.LayerType.SIGNALS);
		// The reorder must run after the keys are synced, because it reads the LINKS keys that the
		// sync just rebuilt.
		reorderNetworkLayersFromLayerOrder();
	}

	/**
	 * Reconciles one layer type's keys with the loaded network layers: drop removed, add missing,
	 * and re-insert the run of that type at the type's anchor slot.
	 */
	private void syncKeysForType(Layer.LayerType type) {
		// The anchor is computed before any key of this type is removed, so the run returns to the
		// slot the type held before.
		int anchor = layerOrderAnchorFor(type);

		// Keep existing keys of this type that still have a loaded layer (drop removed ones).
		List<Layer.LayerKey> existing = new java.util.ArrayList<>();
		// A key survives only while some loaded layer has its sub id. Keys of removed layers are
		// dropped here, and the type check leaves every other layer type's keys untouched.
		for (Layer.LayerKey k : layerOrder)
			if (k.type() == type && networkLayers.stream().anyMatch(nl -> nl.getLayerId().equals(k.subId())))
				existing.add(k);

		// New layers (not yet in the order) join at the top of the run, in loaded relative order.
		List<Layer.LayerKey> wanted = new java.util.ArrayList<>();
		for (NetworkLayer nl : networkLayers) {
			Layer.LayerKey k = Layer.LayerKey.of(type, nl.getLayerId());
			if (!existing.contains(k)) wanted.add(k);
		}
		wanted.addAll(existing);

		layerOrder.removeIf(k -> k.type() == type);
		// Removing every key of this type and re-inserting the merged run keeps the run
		// contiguous. The anchor is clamped because removing the old keys can shorten the list
		// below the anchor: with an anchor of 7 and 5 keys left, the run goes in at 5.
		layerOrder.addAll(Math.min(anchor, layerOrder.size()), wanted);
	}

	/** Sorts networkLayers to follow the LINKS keys of the layer order; layers without a key are appended. */
	public void reorderNetworkLayersFromLayerOrder() {
		List<NetworkLayer> reordered = new java.util.ArrayList<>();
		// The LINKS keys alone decide the layer order; NODES and SIGNALS keys are not consulted.
		// The contains check stops a duplicate key from adding the same layer twice.
		for (Layer.LayerKey k : layerOrder)
			if (k.type() == Layer.LayerType.LINKS && k.subId() != null)
				for (NetworkLayer nl : networkLayers)
					if (nl.getLayerId().equals(k.subId()) && !reordered.contains(nl))
						reordered.add(nl);
		// Layers with no LINKS key yet keep their relative order and go after all ordered layers,
		// so none is lost.
		for (NetworkLayer nl : networkLayers)
			if (!reordered.contains(nl)) reordered.add(nl);
		// The list is rebuilt in place rather than replaced, because the field is final and
		// getNetworkLayerObjects hands out an unmodifiable view of this same list.
		networkLayers.clear();
		networkLayers.addAll(reordered);
	}

	public record NetworkLayerRef(String id, String name) {
		@Override public String toString() { return name; }
	}

	/** The network layers that have data, as id+name refs (for layer pickers). */
	public List<NetworkLayerRef> getNetworkLayers() {
		List<NetworkLayerRef> refs = new java.util.ArrayList<>();
		// Layers without data are left out, so a picker can show fewer entries than networkLayers
		// holds.
		for (NetworkLayer l : networkLayers)
			if (l.hasData())
				refs.add(new NetworkLayerRef(l.getLayerId(), l.getName()));
		return refs;
	}

	/** Counts Manager. */
	public CountsManager getCountsManager() {
		return editCountsLayer;
	}

}
