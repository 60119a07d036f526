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

import com.formdev.flatlaf.extras.FlatSVGIcon;
import de.quavario.analysis.ActivityAnalysisHandler;
import de.quavario.analysis.PersonMovementHandler;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.routing.DijkstraPathCalculator;
import de.quavario.simInfra.routing.LinkDisutility;
import de.quavario.simInfra.routing.LinkTime;
import de.quavario.simInfra.routing.RoutePath;
import de.quavario.studio.Layer.LayerKey;
import de.quavario.studio.Layer.LayerType;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.crs.LayerCrsService;
import de.quavario.studio.diffMapTransit.ScheduleSnapshot;
import de.quavario.studio.drt.DrtVehiclesManager;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;
import de.quavario.studio.events.ActivityFromEvents;
import de.quavario.studio.events.PersonFromEvents;
import de.quavario.studio.events.VehicleFromEvents;
import de.quavario.studio.placesearch.Place;
import de.quavario.studio.placesearch.PlaceSearch;
import de.quavario.studio.population.ActivityCreationDialog;
import de.quavario.studio.population.PersonRef;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.style.StylerActivityPlan;
import de.quavario.studio.style.StylerFacility;
import de.quavario.studio.style.StylerLeg;
import de.quavario.studio.style.StylerLegFlow;
import de.quavario.studio.style.StylerLegPlan;
import de.quavario.studio.style.StylerLegZone;
import de.quavario.studio.style.StylerLink;
import de.quavario.studio.style.StylerNode;
import de.quavario.studio.style.StylerPolygon;
import de.quavario.studio.style.StylerStop;
import de.quavario.studio.style.StylerTransitLine;
import de.quavario.studio.style.StylerTrip;
import de.quavario.studio.style.StylerTripFlow;
import de.quavario.studio.style.StylerTripZone;
import de.quavario.studio.visualize3d.QuavaRio3DViewer;
import de.quavario.studio.xyt.XyTimePoint;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DropTarget;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.TreeSet;
import java.util.function.Consumer;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.geotools.api.referencing.FactoryException;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.index.quadtree.Quadtree;

@SuppressWarnings("serial")
public class QuavaRioPanel extends JPanel {
	// =========================================================================
	//  LAYER ORDERING
	// =========================================================================
	/** Margin order (keys, front-to-back). Seeded with the default layout. */
	private List<Layer.LayerKey> layerOrder = Layer.defaultLayerKeyOrder();

    /** All DRT zone overlay layers, index 0 drawn on top (see {@link #layerOrder}). */
    private final List<DrtAreaManager> drtAreaLayers = new ArrayList<>();
	/**
	 * Version for serialized instance - necessary by extending JPanel!
	 */
	private static final long serialVersionUID = 1L;

	private static final org.apache.logging.log4j.Logger LOG = org.apache.logging.log4j.LogManager.getLogger(QuavaRioPanel.class);

	// =========================================================================
	//  NETWORK LAYERS (Plural)
	// =========================================================================
	/**
	 * Multiple network layers, in display order. The currently-edited network
	 * is tracked by editNetworkLayer.
	 */
	private final List<NetworkLayer> networkLayers = new ArrayList<>();
	//This is the Layer currently being edited
	private NetworkLayer editNetworkLayer;

	// =========================================================================
	//  TRANSIT LAYERS (Plural)
	// =========================================================================
	/**
	 * Plural transit layers, each with its own schedule. Their networks are
	 * looked up when needed.
	 */
	private final List<TransitManager> transitLayers = new ArrayList<>();
    /// This is the transit layer belonging to the edit network
    private TransitManager editTransitLayer;

	/// All imported DRT-stops layers. Draw-first at index 0 (topmost), edit
	/// target {@link #editDrtStopsLayer}.
	private final java.util.List<de.quavario.studio.drt.DrtStopsManager>
			drtStopsLayers = new java.util.ArrayList<>();

	/// The DRT-stops layer an "Add DRT Stop" click is directed at. Must always be
	/// a member of {@link #drtStopsLayers}.
	private de.quavario.studio.drt.DrtStopsManager editDrtStopsLayer;

	/** The parent GUI application that holds this panel. */
	private final QuavaRioGuiApp appReference;

    private final List<EventsProcessing> eventsLayers = new ArrayList<>();  // Gespeicherte Events für Animation (auch Bahn usw.)
    //The events layer the events-tab controls edit
    private EventsProcessing editEventsLayer;
	private TrainStatesProcessing trainStatesManager;

    private RailsimDynamicLinkAttributes dynamicLinkAttributes; // Konfiguration für dynamische Link-Attribute

    // Comparison managers
    private NetworkComparisonManager networkComparisonManager;
	private TransitComparisonManager transitComparisonManager;

    // Isochrone manager (for time-based and event-based isochrone calculation and visualization)
    private IsochroneManager isochroneManager;
	private RoutingManager routingManager;
	private PersonComparisonManager personComparisonManager;

	private final HeatmapManager heatmapManager = new HeatmapManager();

	// =========================================================================
	//  COUNTS LAYERS (Plural)
	// =========================================================================
	/** Multiple counts layers, in display order. */
	private final List<CountsManager> countsLayers = new ArrayList<>();
	private CountsManager editCountsLayer;

    // XYTime layers. Points without an owning layer fall back to the default layer.
    private final List<XyTimeManager> xyTimeLayers = new ArrayList<>();
	private XyTimeManager defaultXyTimeLayer;


	// ViewState, SelectionModel, Painter, DropTarget, ElementLocator, CoordinateTransformer
	private final ViewState viewState;
	///geclickte/selektierte Objekte
	private final SelectionModel selectionModel;
    // UI interaction fields
    private final QuavaRioPainter painter;
	private final PanelDropTargetListener dropTargetListener;
	private final ElementLocator elementLocator;
	//CRS Transformation --> teilen sich Transformer
	private final CoordinateTransformer coordinateTransformer; // MATSim CRS -> Display CRS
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
    //Activities are hidden by default
    private boolean drawActivities = false;
	private boolean drawPersonsFromEvents = false; // Default off
	private boolean drawVehicles = true; // Default on
	private boolean drawTrainStates = true; // Default on!
    private double currentTime = 0.0;  // Aktuelle Simulationszeit in Sekunden

    // Vehicle styler for lightweight vehicle styling
    private StylerVehicle vehicleStyler;
	private StylerActivityEvent activityStyler;
	private StylerTrain trainStyler;

    // Trips import layers; tripsLayerManager is the active one.
    private final List<TripsLayerManager> tripsLayers = new ArrayList<>();
    private TripsLayerManager tripsLayerManager;   // Trips-(OD-)Daten für die Karte

	// --- Legs data layers ---
	private final List<LegsLayerManager> legsLayers = new java.util.ArrayList<>();

	// --- Trip-flow comparison layers ---
	private final List<FlowComparisonManager> flowComparisonLayers = new java.util.ArrayList<>();

    // PersonsCsv layers (one per loaded persons-from-CSV layer).
    private final List<PersonsCsvManager> personsCsvLayers = new ArrayList<>();
    //The selected persons layer
    private PersonsCsvManager personsCsvManager;

	// --- Vehicles (active movements from Events) layers ---
	private final List<VehiclesManager> vehiclesLayers = new java.util.ArrayList<>();
    //The selected vehicles layer
    private VehiclesManager vehiclesManager;

    private LegsLayerManager legsLayerManager;     // Leg-(HVM-)Daten für die Karte

    // DRT data registry from CSV files (null = not loaded yet)
    private DrtDataRegistry drtDataRegistry;

	// Leg-line display settings (relative scale)
	private float drtLegWidthScale = 1.0f;

	// Zone-fill display settings (drawn within the Zones layer)
	private float drtZoneTransparency = 0.6f;

	// Flows display settings
	private float drtFlowWidthScale = 1.0f;
	private int minDrtFlowCount = 0;

	private StylerPersonFromEvents personStyler;

	// =========================================================================
	//  CLOCK
	// =========================================================================
	private int analogClockSize = 80;

    private int clockDisplayType = 0;  // 0=Keine Uhr, 1=CurrentTime, 2-14=Verschiedene Uhrdesigns
	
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
    private List<Id<Link>> temporarySnappedPath = null; // Zeitweilige Extra-Route auf dem Netz

	// Field to hold the nearest facility adjacent to the mouse cursor
	private Facility currentSnapFacility;

	// --- Facility Connector Visualizer ---
	private Facility facilityConnectorBeingDragged;

	public Facility getFacilityConnectorBeingDragged() { return facilityConnectorBeingDragged; }

	public void setFacilityConnectorBeingDragged(Facility f) { this.facilityConnectorBeingDragged = f; }

    // -------------------------------------------------------------------------
    // Facilities layers
    // -------------------------------------------------------------------------
    private final List<FacilitiesManager> facilitiesLayers = new ArrayList<>();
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

	/**
	 * Reference to a network layer, as shown inside the application.
	 *
	 * @param id   layer id
	 * @param name layer name
	 */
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

	/**
	 * Resolve the {@link Network} a network-bound layer displays: its bound
	 * non-main view layer, or the edit network. Null when a concrete bound layer
	 * has since been deleted (the layer then renders nothing).
	 */
	public Network networkFor(NetworkBoundLayer layer) {
		if (layer == null) return getNetwork();
		String boundId = layer.getNetworkLayerId();
		// "network-main" is a sentinel for the edit network, not a real layer id.
		if (boundId == null || "network-main".equals(boundId)) return getNetwork();
		NetworkLayer bound = getNetworkLayerById(boundId);
		return bound != null ? bound.getNetwork() : null;
	}

	/** Every network layer (view + edit), display order. */
	public List<NetworkLayerRef> getAllNetworkLayers() {
		List<NetworkLayerRef> refs = new ArrayList<>();
		for (NetworkLayer nl : networkLayers)
			refs.add(new NetworkLayerRef(nl.getLayerId(), nl.getName()));
		return refs;
	}

	/** The non-main network layer a transit layer is bound to, or null when it is
	 * unbound, bound to the edit network, or bound to a layer that no longer exists. */
	public String networkLayerIdOwnedBy(TransitManager tl) {
		if (tl == null) return null;
		String bound = tl.getNetworkLayerId();
		// A binding to a layer id that no longer exists counts as unbound.
		if (bound == null || "network-main".equals(bound) ||
				getNetworkLayerById(bound) == null) return null;
		return bound;
	}

	/** The transit layer that owns <tt>networkLayerId</tt> — inverse of
	 * {@link #networkLayerIdOwnedBy}. Null if no schedule is bound to that
	 * layer. An explicit binding wins; for the edit network, the first layer
	 * with data that is unbound or bound to "network-main" is used. */
	public TransitManager transitLayerOwning(String networkLayerId) {
		if (networkLayerId == null) return null;
		for (TransitManager tl : transitLayers) {
			if (networkLayerId.equals(networkLayerIdOwnedBy(tl))) return tl;
		}
		// Edit-network fallback: layers bound to the "network-main" sentinel are
		// skipped by the loop above.
		if (editNetworkLayer != null && networkLayerId.equals(editNetworkLayer.getLayerId())) {
			for (TransitManager tl : transitLayers) {
				String b = tl.getNetworkLayerId();
				if ((b == null || "network-main".equals(b)) && tl.hasData()) return tl;
			}
		}
		return null;
	}

	/** Network layers not yet claimed by another transit layer, IGNORING
	 * <tt>except</tt>'s own claim (so a layer keeps showing its current network as
	 * selectable). */
	public List<NetworkLayerRef> freeNetworkLayers(TransitManager except) {
		Set<String> claimed = new HashSet<>();
		for (TransitManager tl : transitLayers) {
			if (tl == except) continue;
			String c = networkLayerIdOwnedBy(tl);
			if (c != null) claimed.add(c);
		}
		List<NetworkLayerRef> free = new ArrayList<>();
		for (NetworkLayerRef ref : getAllNetworkLayers())
			if (!claimed.contains(ref.id())) free.add(ref);
		return free;
	}

	/** The transit layer owning <tt>node</tt>'s network layer. Null when no
	 * schedule is bound to that network layer. */
	public TransitManager transitLayerForNodeNetwork(Node node) {
		NetworkLayer nl = getNetworkLayerForNode(node);
		return nl != null ? transitLayerOwning(nl.getLayerId()) : null;
	}

	/** Number of <tt>linkIds</tt> that exist in <tt>candidate</tt>'s network.
	 * Null/absent candidate → 0. */
	public int countMatchingLinks(NetworkLayerRef candidate, Collection<Id<Link>> linkIds) {
		if (candidate == null || linkIds == null) return 0;
		NetworkLayer nl = getNetworkLayerById(candidate.id());
		Network net = nl != null ? nl.getNetwork() : null;
		if (net == null) return 0;
		int c = 0;
		for (Id<Link> id : linkIds) if (id != null && net.getLinks().containsKey(id)) c++;
		return c;
	}

	public List<CountsManager> getCountsLayers() { return Collections.unmodifiableList(countsLayers); }
	public CountsManager getEditCountsLayer() { return editCountsLayer; }
	/**
	 * Only a layer already in countsLayers can become the edit layer; any other value, including
	 * null, leaves it unchanged.
	 */
	public void setEditCountsLayer(CountsManager l) {
		if (l != null && countsLayers.contains(l)) editCountsLayer = l;
	}

	/**
	 * The counts layer with the given id, or the first counts layer when id is
	 * null. Null when no layer has that id, or when id is null and there are no
	 * counts layers.
	 */
	public CountsManager getCountsLayerById(String layerId) {
		if (layerId == null) return countsLayers.isEmpty() ? null : countsLayers.get(0);
		for (CountsManager cl : countsLayers) {
			if (cl.getLayerId().equals(layerId)) return cl;
		}
		return null;
	}

	/** The counts layer holding <tt>station</tt>, or the edit counts layer if it is
	 * not owned by any layer. */
	public CountsManager getCountsLayerFor(CountStation station) {
		if (station != null) {
			for (CountsManager cl : countsLayers) {
				// Ownership is by identity: the station object stored under its link id must be
				// this very instance, not just an equal id.
				if (cl.getCounts() != null && cl.getCounts().getCounts().get(station.getLinkId()) == station) return cl;
			}
		}
		return editCountsLayer;
	}

	/** Add a new counts layer at the top of the list. Returns it. */
	public CountsManager addCountsLayer(String name) {
		CountsManager cl = new CountsManager(network(), name);
		// New layers go in at index 0, so they appear at the top; the sync then also places their
		// key above the existing counts rows.
		cl.setExplicit(true); // an intentionally created layer
		countsLayers.add(0, cl);
		syncCountsLayerKeys();
		return cl;
	}

	/** Delete a counts layer. Never removes the last one. The edit counts
	 * layer reassigns to the first remaining layer if it was removed. */
	public void removeCountsLayer(CountsManager cl) {
		if (cl == null || countsLayers.size() <= 1) return;
		countsLayers.remove(cl);
		if (editCountsLayer == cl) editCountsLayer = countsLayers.get(0);
		// sync the margin (drop the removed layer's key)
		syncCountsLayerKeys();
	}

	/** Index of a counts layer in the list (0 = top), used to restore
	 * its position on undo of a layer creation/removal. -1 if absent. */
	public int indexOfCountsLayer(CountsManager cl) { return countsLayers.indexOf(cl); }

	/** Re-insert a counts layer at <tt>index</tt> (clamped) without making it
	 * the edit layer. Rebuilds its spatial index so draw/hit-test work again. */
	public void insertCountsLayer(CountsManager cl, int index) {
		if (cl == null || countsLayers.contains(cl)) return;
		int i = Math.max(0, Math.min(index, countsLayers.size()));
		countsLayers.add(i, cl);
		cl.buildSpatialIndex();
		syncCountsLayerKeys();
	}

	/** Reconcile the counts rows of {@link #layerOrder} with {@link #countsLayers}:
	 * rows of still-present counts layers keep their relative order, removed ones
	 * vanish, and keys of new layers go above them. The block is placed at the
	 * counts anchor, and {@link #countsLayers} is then reordered to match. */
	public void syncCountsLayerKeys() {
		int anchor = layerOrderAnchorFor(Layer.LayerType.COUNTS);
		List<Layer.LayerKey> existing = new ArrayList<>();
		// Rows whose layer no longer exists in countsLayers are dropped here.
		for (Layer.LayerKey k : layerOrder) {
			if (k.type() != Layer.LayerType.COUNTS) continue;
			for (CountsManager cl : countsLayers) {
				if (cl.getLayerId().equals(k.subId())) {
					existing.add(k);
					break;
				}
			}
		}
		List<Layer.LayerKey> wanted = new ArrayList<>();
		for (CountsManager cl : countsLayers) {
			Layer.LayerKey k = Layer.LayerKey.of(Layer.LayerType.COUNTS, cl.getLayerId());
			if (!existing.contains(k)) wanted.add(k);
		}
		wanted.addAll(existing);
		layerOrder.removeIf(k -> k.type() == Layer.LayerType.COUNTS);
		layerOrder.addAll(Math.min(anchor, layerOrder.size()), wanted);
		reorderCountsLayersFromLayerOrder();
	}

	/** Reorder {@link #countsLayers} to follow the counts rows of {@link #layerOrder}. */
	public void reorderCountsLayersFromLayerOrder() {
		List<String> ids = new ArrayList<>();
		for (Layer.LayerKey k : layerOrder)
			if (k.type() == Layer.LayerType.COUNTS && k.subId() != null) ids.add(k.subId());
		reorderCountsLayers(ids);
	}

	/** Move counts layers to the given top-first id order (unknown ids are
	 * ignored, live layers not named keep their relative order at the bottom). */
	public void reorderCountsLayers(List<String> layerIdsTopFirst) {
		List<CountsManager> reordered = new ArrayList<>();
		for (String id : layerIdsTopFirst) {
			for (CountsManager cl : countsLayers) {
				if (cl.getLayerId().equals(id) && !reordered.contains(cl)) reordered.add(cl);
			}
		}
		for (CountsManager cl : countsLayers) {
			if (!reordered.contains(cl)) reordered.add(cl);
		}
		countsLayers.clear();
		countsLayers.addAll(reordered);
	}

	/** Next free numbered name against names already used by the counts layer list. */
	public String nextCountsLayerName() {
		Set<String> taken = new HashSet<>();
		for (CountsManager cl : countsLayers) taken.add(cl.getName());
		return nextNumberedName(taken);
	}

	/** True iff any counts layer holds data. */
	public boolean hasAnyCountsData() {
		for (CountsManager cl : countsLayers) if (cl.hasData()) return true;
		return false;
	}

	/** True iff any counts layer is visible — readback for the View
	 * checkbox. Setting writes every layer. */
	public boolean getDrawCounts() {
		// The getter is true if any one layer is visible; the setter forces every counts layer to
		// the same state.
		for (CountsManager cl : countsLayers) if (cl.isVisible()) return true;
		return false;
	}
	public void setDrawCounts(boolean v) {
		for (CountsManager cl : countsLayers) cl.setVisible(v);
		repaint();
	}

	/** @return (commaseparated) transport modes serving this stop */
	public String getStopModes(PtStopFacility stop) {
		if (stop == null) return "";
		TransitManager owner = transitLayerHoldingStop(stop);
		if (owner == null) return "";
		// Stop modes are cached per transit layer id and computed for all stops on first use;
		// clearStopModeCaches must be called when a schedule changes or the cache goes stale.
		Map<Id<PtStopFacility>, String> cache = stopModesCaches.computeIfAbsent(owner.getLayerId(),
				id -> computeStopModes(owner));
		return cache.getOrDefault(stop.getId(), "");
	}

	/**
	 * Returns null for a null stop, an unrecognised attribute, or a stop held by no layer; a known
	 * stop with no count gives 0.
	 */
	public Integer getStopCount(PtStopFacility stop, String attribute) {
		String which = TransitManager.stopCountAttribute(attribute);
		if (stop == null || which == null) return null;
		TransitManager owner = transitLayerHoldingStop(stop);
		if (owner == null) return null;
		Map<String, Map<Id<PtStopFacility>, Integer>> perLayer = stopCountCaches
				.computeIfAbsent(owner.getLayerId(), id -> new HashMap<>());
		Map<Id<PtStopFacility>, Integer> cache = perLayer.computeIfAbsent(which,
				owner::getStopFacilityCounts);
		return cache.getOrDefault(stop.getId(), 0);
	}

	/** The transit layer whose schedule contains <tt>stop</tt>, or null when no
	 * layer holds it. */
	private TransitManager transitLayerHoldingStop(PtStopFacility stop) {
		for (TransitManager tl : transitLayers) {
			// Stop ownership is checked by identity against the schedule's facility map, so a
			// different stop object with the same id is not matched.
			if (tl.getTransitSchedule() != null
					&& tl.getTransitSchedule().getFacilities().get(stop.getId()) == stop) return tl;
		}
		return null;
	}

	/** Computes all unique transport modes for every stop in the layer's transit
	 * schedule, in one pass. */
	private static Map<Id<PtStopFacility>, String> computeStopModes(TransitManager tl) {
		Map<Id<PtStopFacility>, String> modes = new HashMap<>();
		PtSchedule schedule = tl.getTransitSchedule();
		if (schedule == null) return modes;

		Map<Id<PtStopFacility>, Set<String>> tempModes = new HashMap<>();
		for (PtLine line : schedule.getPtLines().values()) {
			for (PtRoute route : line.getRoutes().values()) {
				String mode = route.getTransportMode();
				for (PtRouteStop stopProfile : route.getPtRouteStops()) {
					Id<PtStopFacility> stopId = stopProfile.getPtStopFacility().getId();
					// Each stop's modes are deduplicated and sorted, e.g. "bus,tram"; stops served
					// by no route get no entry and read back as "".
					tempModes.computeIfAbsent(stopId, k -> new TreeSet<>()).add(mode); // TreeSet sorts alphabetically
				}
			}
		}

		for (Map.Entry<Id<PtStopFacility>, Set<String>> entry : tempModes.entrySet()) {
			modes.put(entry.getKey(), String.join(",", entry.getValue()));
		}
		return modes;
	}

	private AnnotationManager.Comment commentBeingEdited = null;

	private JTextArea inlineCommentEditor = null;
	private JScrollPane inlineCommentScrollPane = null;

	public AnnotationManager.Comment getCommentBeingEdited() { return commentBeingEdited; }
	public JTextArea getInlineCommentEditor() { return inlineCommentEditor; }

	public void startInlineCommentEdit(AnnotationManager.Comment comment, Point clickScreenPoint) {
		// If already editing, cancel first
		if (inlineCommentEditor != null) {
			cancelInlineCommentEdit();
		}

		commentBeingEdited = comment;

		inlineCommentEditor = new JTextArea(comment.text);
		inlineCommentEditor.setBackground(comment.color);
		inlineCommentEditor.setFont(new Font("SansSerif", Font.PLAIN, 12));
		inlineCommentEditor.setLineWrap(true);
		inlineCommentEditor.setWrapStyleWord(true);
		inlineCommentEditor.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

		inlineCommentScrollPane = new JScrollPane(inlineCommentEditor);
		inlineCommentScrollPane.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		inlineCommentScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		inlineCommentScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		// Add listeners to handle dynamic size
		inlineCommentEditor.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void insertUpdate(DocumentEvent e) { updateEditorBounds(); }
			@Override public void removeUpdate(DocumentEvent e) { updateEditorBounds(); }
			@Override public void changedUpdate(DocumentEvent e) { updateEditorBounds(); }
		});

		inlineCommentEditor.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Ctrl+Enter commits and Escape cancels; plain Enter stays in the text as a
				// newline.
				if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_ENTER) {
					e.consume();
					commitInlineCommentEdit();
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					e.consume();
					cancelInlineCommentEdit();
				}
			}
		});

		inlineCommentEditor.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commitInlineCommentEdit();
			}
		});

		add(inlineCommentScrollPane);
		// The editor is positioned at the comment's screen location, computed from the current
		// view once; it does not follow later pans or zooms.
		Point2D commentScreenPos = getViewState().worldToScreen(getDisplayCoord(comment.position));
		inlineCommentScrollPane.setLocation((int)commentScreenPos.getX(), (int)commentScreenPos.getY());

		updateEditorBounds();

		inlineCommentEditor.requestFocusInWindow();
		inlineCommentEditor.selectAll();

		revalidate();
		repaint();
	}

	private void updateEditorBounds() {
		if (inlineCommentScrollPane == null || inlineCommentEditor == null) return;
		// Deferred so the document change that triggered it has finished before text is measured
		// and the text area is resized.
		SwingUtilities.invokeLater(() -> {
			FontMetrics fm = inlineCommentEditor.getFontMetrics(inlineCommentEditor.getFont());
			String text = inlineCommentEditor.getText();
			int idealWidth = 0;
			for (String line : text.split("\n")) {
				idealWidth = Math.max(idealWidth, fm.stringWidth(line));
			}
			// Width is the widest line plus 25 px, clamped to at least 150 px and at most 40% of
			// the panel width. Example: panel 1000 px wide, longest line 600 px gives 625, clamped
			// to 400. If the panel is narrower than 375 px, the 150 px minimum wins over the 40%
			// cap.
			idealWidth += 25; // padding

			int minWidth = 150;
			int maxWidth = (int)(getWidth() * 0.4);
			int targetWidth = Math.max(minWidth, Math.min(maxWidth, idealWidth));

			// Need to set size of textarea first to calculate preferred height
			inlineCommentEditor.setSize(new Dimension(targetWidth, Integer.MAX_VALUE));
			Dimension preferredSize = inlineCommentEditor.getPreferredSize();

			int maxHeight = (int)(getHeight() * 0.3);
			// Height is the wrapped text height plus 10 px, capped at 30% of the panel height; the
			// scroll pane shows a vertical bar past that.
			int finalHeight = Math.min(maxHeight, preferredSize.height + 10); // padding

			inlineCommentScrollPane.setSize(targetWidth, finalHeight);
			inlineCommentScrollPane.revalidate();
			inlineCommentScrollPane.repaint();
		});
	}

	public void commitInlineCommentEdit() {
		if (commentBeingEdited == null || inlineCommentEditor == null) return;

		String newText = inlineCommentEditor.getText();

		// The editor fields are nulled before the annotation is updated, so a focus-lost event
		// fired by removing the component finds inlineCommentEditor null and returns early instead
		// of committing twice.
		remove(inlineCommentScrollPane);

		inlineCommentEditor = null;
		inlineCommentScrollPane = null;

		// Whitespace-only text, or text left exactly at the placeholder "New Comment...", counts
		// as no comment: the annotation is deleted and its creation is dropped from undo history
		// instead of being kept.
		boolean isDefaultOrEmpty = newText.trim().isEmpty() || "New Comment...".equals(newText);
		if (isDefaultOrEmpty) {
			if (annotationManager != null) annotationManager.removeAnnotation(commentBeingEdited);
			if (appReference != null && appReference.getUndoRedoManager() != null) {
				appReference.getUndoRedoManager().discardAnnotationCreation(commentBeingEdited);
			}
		} else {
			commentBeingEdited.text = newText;
		}

		commentBeingEdited = null;

		revalidate();
		onDataChanged();
		appReference.setControlsEnabled(isNetworkLoaded());
		repaint();
	}

	public void cancelInlineCommentEdit() {
		if (inlineCommentEditor == null) return;

		// Fields are cleared right after removal so the focus-lost listener, which commits, sees
		// no active editor and does nothing.
		remove(inlineCommentScrollPane);

		inlineCommentEditor = null;
		inlineCommentScrollPane = null;

		// Cancelling keeps edited text unchanged; only a comment still holding the placeholder is
		// treated as never created and removed along with its undo entry.
		if (commentBeingEdited != null && "New Comment...".equals(commentBeingEdited.text)) {
			if (annotationManager != null) annotationManager.removeAnnotation(commentBeingEdited);
			if (appReference != null && appReference.getUndoRedoManager() != null) {
				appReference.getUndoRedoManager().discardAnnotationCreation(commentBeingEdited);
			}
		}

		commentBeingEdited = null;

		revalidate();
		onDataChanged();
		appReference.setControlsEnabled(isNetworkLoaded());
		repaint();
	}

	/** Reset stop-derived caches (e.g. after a schedule reload). */
	public void clearStopModeCaches() {
		stopModesCaches.clear();
		stopCountCaches.clear();
	}

	// =========================================================================
	//  CLOCK
	// =========================================================================
	public int getAnalogClockSize() { return analogClockSize; }
	public void setAnalogClockSize(int size) { this.analogClockSize = size; repaint(); }
	public int getClockDisplayType() { return clockDisplayType; }
	public void setClockDisplayType(int type) { this.clockDisplayType = type; repaint(); }

	// =========================================================================
	//  ANNOTATIONS
	// =========================================================================
	/** Shared annotation manager (freehand drawings, comments, text). */
	private AnnotationManager annotationManager;
	private DrtAreaManager editDrtAreaLayer;

	// Annotation visibility toggle (one flag for the single Annotations layer).
	private boolean drawAnnotations = true;
	public boolean getDrawAnnotations() { return drawAnnotations; }
	public void setDrawAnnotations(boolean v) { drawAnnotations = v; repaint(); }

	public enum Mode {

		MOVE_MAP, SELECT, ADD_NODE, MOVE_NODE, MOVE_PLAN_ACTIVITY, ADD_LINK, ADD_TRANSIT_STOP, ADD_TRANSIT_ROUTE, ADD_PLAN, ZOOM_IN, ZOOM_OUT, ADD_MULTIPLE_NODES_AND_LINKS, 
		ADD_SWITCH, ADD_CROSSING, ADD_UNDERPASS, ADD_STATION, ADD_BIKE_HIGHWAY, ADD_BIKE_BRIDGE, ADD_BIKE_TUNNEL,
		ADD_SIGNAL_BLOCK, MOVE_SELECTION, CONNECT_NETWORK, ROTATE_SELECTED,
		ADD_SNAPPED_TRANSIT_ROUTE, ADD_SNAPPED_TRANSIT_ROUTE_MULTIPLE_STOPS, EDIT_TRANSIT_ROUTE, ADD_FACILITY, MOVE_FACILITY,
		SPIDER_VIEW, MEASURE,
		EXPORT_3D,
		ADD_COUNT, MOVE_COUNT,
		ISOCHRONE,
		ROUTING,
		ADD_NEW_TRANSIT_LINE,
		ANNOTATION_MOVE, ANNOTATION_COMMENT, ANNOTATION_DRAW, ANNOTATION_HIGHLIGHT, ANNOTATION_ERASE,
		ADD_DRT_AREA, ADJUST_DRT_AREA, ADD_DRT_STOP, DRAW_POP_MODIFIER_AREA,
		ADD_POLYGON, ADJUST_POLYGON, POLYGON_SELECT,
		SPLIT_LINK,	ADD_SIGNAL ,
	}

	/** Callback for when one or more elements of any type are selected on the map. */
	public interface SelectionListener {
		void onElementsSelected(
				Set<Node> nodes,
				Set<Link> links,
				Set<PtStopFacility> stops,
				Set<PtLine> lines,
				Set<PtRoute> routes,
				Set<Id<Vehicle>> mobsimVehicles,
				Set<ActivityAnalysisHandler.PersonActivityInfo> mobsimPersons,
				Set<Id<Vehicle>> ptMobsimVehicles,
				Set<Facility> facilities,
				Set<PersonRef> personRefs,
				Set<PlanElementId> activities,
				Set<PlanElementId> transitLegs,
				Set<Id<Person>> analysisPersons,
				Set<TripsLayerManager.TripZone> tripZones,
				Set<TripsLayerManager.TripFlow> tripFlows,
				Set<PolygonLayerManager.PolygonFeature> polygonFeats,
				Set<TripsLayerManager.SimpleTrip> simpleTrips,
				Set<LegsLayerManager.LegZone> legZones,
				Set<LegsLayerManager.LegFlow> legFlows,
				Set<LegsLayerManager.SimpleLeg> simpleLegs,
				Set<CountStation> countStations,
				Set<AnnotationManager.Annotation> annotations,
				Set<PtStopFacility> extraStopsForElement
		);
	}

    // === POPULATION MODIFIER POLYGON DRAWING ===
    private Mode currentMode = Mode.MOVE_MAP;
	private final List<MStudioCoord> popModifierVertices = new ArrayList<>();
	private Polygon popModifierPolygon = null;
	private Consumer<Polygon> popModifierCallback = null;

    /**
     * The main rendering panel for Mobility Studio.
     * It draws the MATSim transportation network when provided with a Network object.
     * Handles panning, zooming, scaling, and basic network element selection via mouse input.
     */


    /// List of stops defined for the transit route currently under construction.
    private List<TransitManager.TransitStopEntry> currentRouteStopEntries = new ArrayList<>();
    /**
     * IDs of the links created for the transit route currently under construction.
     */
	private List<Id<Link>> currentRouteLinkIds = new ArrayList<>();
    private Object lastClickedElementForRoute = null;
    private boolean expectingStopForRoute = true; // true if next click should be a stop, false if it should be a link

	// Whether the OSM background is drawn (display coordinates then may need transforming)
	private boolean drawOsmBackground = false;

    private String matsimDataCrsName = "EPSG:2056"; // z.B. "EPSG:2056" oder "EPSG:4326" // Koordinatensystem der MATSim-Daten (LV95 als Standard)

    /** Koordinate, zu der zuletzt navigiert wurde; wird
     *  als Markierung gezeichnet (null = keine Markierung). */
    private MStudioCoord goToMarker;

    // Population layers (multiple supported)
    private final List<PopulationManager> populationLayers = new ArrayList<>();
    private PopulationManager editPopulationLayer;
    private Person currentPersonForPlan;
    private Plan currentPlan;
    private List<PlanActivity> currentPlanActivities = new ArrayList<>();

    private Color backgroundColor = Color.WHITE;
    // Pan tracking - store last mouse position for drag calculation
    private Point lastMousePosition = null;
    // Set true during component resize. A settle timer clears it shortly after
    // resizing stops, which triggers one full repaint. setBounds marks the start
    // of a resize.
    private volatile boolean isResizing = false;
    private javax.swing.Timer resizeSettleTimer;

    public boolean isResizing() { return isResizing; }

    /** Marks the start of a resize and (re)starts the settle timer. */
    public void markResizing() {
        isResizing = true;
        if (resizeSettleTimer == null) {
            // The timer is created lazily once and reused; restart() below pushes the 150 ms
            // deadline forward on every call, so a continuous drag-resize fires only one repaint
            // after movement stops.
            resizeSettleTimer = new javax.swing.Timer(150, ev -> {
                // Clearing the flag before repaint lets the painter do its full-quality pass on
                // this final repaint instead of the cheaper resize path.
                isResizing = false;
                repaint();
            });
            // Single-shot: without this the timer would keep repainting every 150 ms after the
            // resize has ended.
            resizeSettleTimer.setRepeats(false);
        }
        resizeSettleTimer.restart();
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        // Only a real size change counts as a resize; a pure move with the same width and height
        // leaves the flag untouched.
        if (width != getWidth() || height != getHeight()) markResizing();
        super.setBounds(x, y, width, height);
    }


    // EventsProcessing layer currently being drawn (may be null)
    private EventsProcessing eventsLayerBeingDrawn;

    private static final String ASSIGNMENT_RUN_NAME = "Assignment";

	/**
     * Creates the panel with the given network, transit, facilities and DRT stop managers.
     */
    public QuavaRioPanel(Network network, TransitManager transitManager, FacilitiesManager facilitiesManager, DrtStopsManager drtManager, QuavaRioGuiApp app) throws FactoryException {
		// Must run before the transit layer is created, because a missing transit manager falls
		// back to one built on this network.
		adoptNetworkAsSingleLayer(network);
        this.transitLayers.add(transitManager != null ? transitManager : new TransitManager(network));
        // The first transit layer is the edit target by default; the same pattern is used for DRT
        // areas, XY-time and population layers, so each list always holds at least one entry after
        // construction.
        this.editTransitLayer = this.transitLayers.get(0);
        setFacilitiesManager(facilitiesManager);
        setDrtStopsManager(drtManager);
        this.appReference = app;
        this.polygonManager = new PolygonLayerManager(this);
        this.annotationManager = new AnnotationManager();
        this.annotationManager.setMapCrs(this::getMatsimDataCrsName);
        this.drtAreaLayers.add(new DrtAreaManager(this));
        this.editDrtAreaLayer = this.drtAreaLayers.get(0);
        this.spiderManager = new SpiderManager(this, app);
		installGlobalExceptionHandler();
		initCountsManager();
        // Create a default XY-time layer
        xyTimeLayers.add(new XyTimeManager());
        defaultXyTimeLayer = xyTimeLayers.get(0);

        this.coordinateTransformer = new CoordinateTransformer(); // Initialize coordinate transformer
        this.coordinateTransformer.setMatsimCrs(matsimDataCrsName);
        
        // Initialize OSM tile fetcher with cache dir and repaint callback
        this.osmTileFetcher = new OsmTileFetcher("QuavaRio_tile_cache",
            () -> SwingUtilities.invokeLater(this::repaint));

        // World-units-per-pixel scale bounds passed to the view state; the constructor later calls
        // fitToView or setDefaultView, so this view state must exist before that point.
        this.viewState = new ViewState(this, MIN_SCALE_VAL, MAX_SCALE_VAL);
        this.populationLayers.add(new PopulationManager());
        this.editPopulationLayer = this.populationLayers.get(0);
        // The selection model is bound to the default population layer, so editPopulationLayer
        // must be set first.
        this.selectionModel = new SelectionModel(this, this.editPopulationLayer);
        this.painter = new QuavaRioPainter(this);
        this.elementLocator = new ElementLocator(this);
        // Handlers receive this panel while it is still being constructed; they must not touch
        // fields assigned later in the constructor, such as the stylers or layer managers below.
        this.interactionHandler = new PanelInteractionHandler(this);
        this.dropTargetListener = new PanelDropTargetListener(this, app);
        this.vehicleStyler = new StylerVehicle();
        this.activityStyler = new StylerActivityEvent();
        this.trainStyler = new StylerTrain();
        this.personStyler = new StylerPersonFromEvents();
        // Initialize legs layer manager
        this.legsLayerManager = new LegsLayerManager();
        // Legs and trips layers share the single polygon manager, so zone-based aggregation in
        // both uses the same polygons; polygonManager must already exist here.
        this.legsLayerManager.setPolygonLayerManager(this.polygonManager);
        this.legsLayers.add(this.legsLayerManager);
        // Initialize person-from-CSV layer
        this.personsCsvManager = new PersonsCsvManager();
        this.personsCsvLayers.add(this.personsCsvManager);
        this.vehiclesManager = new VehiclesManager();
        this.vehiclesLayers.add(this.vehiclesManager);
        // DRT data registry
        this.drtDataRegistry = new DrtDataRegistry();
        // Initialize trips layer manager
        this.tripsLayerManager = new TripsLayerManager();
        this.tripsLayerManager.setPolygonLayerManager(this.polygonManager);
        this.tripsLayers.add(this.tripsLayerManager);
        

        // Initialize network comparison manager
        this.networkComparisonManager = new NetworkComparisonManager();

        // Initialize transit comparison manager
        this.transitComparisonManager = new TransitComparisonManager();

		// Initialize isochrone manager
		this.isochroneManager = new IsochroneManager(this, app);

		// Initialize routing manager
		this.routingManager = new RoutingManager(this, app);

		// Initialize person comparison manager
        this.personComparisonManager = new PersonComparisonManager();


        // Initialize dynamic link attributes (Railsim, etc.)
        this.dynamicLinkAttributes = new RailsimDynamicLinkAttributes();

        setBackground(Color.WHITE);
        setCursor(Cursor.getDefaultCursor());
        
        // The drop target registers itself with this component as a side effect, so the instance
        // does not need to be kept.
        new DropTarget(this, this.dropTargetListener);
        addMouseListener(interactionHandler);
        addMouseMotionListener(interactionHandler);
        addMouseWheelListener(interactionHandler);
        
        // Isochrone listener
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
				// Only active if Isochrone Dialog is visible
                if (isochroneManager.isDialogVisible()) {
					// Double-Click: Set center
                    if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                        isochroneManager.setCenter(e.getPoint());
					}
					// Single Click: Clear
                    else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
                        isochroneManager.clear();
				}
            }
        }});

		// Click on the map while person comparison is picking:
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (personComparisonManager == null)
                	return;
                if (!personComparisonManager.isPickingActive())
                	return;
                if (!SwingUtilities.isLeftMouseButton(e))
                	return;
                personComparisonManager.handleMapClick(e.getPoint());
                repaint();
            }
        });

        /**
         * Listener for mouse clicking events only in case of "ROUTING" mode active
         */
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Uses mousePressed rather than mouseClicked, so a press that turns into a drag
                // still counts as a routing click.
                if (currentMode == Mode.ROUTING && SwingUtilities.isLeftMouseButton(e)) {
                    Point2D worldPos = viewState.screenToWorld(e.getPoint());
                    MStudioCoord coord = new MStudioCoord(worldPos.getX(), worldPos.getY());
                    // Convert from OSM display coordinates to MATSim coordinates if needed
                    if (getDrawOsmBackground() && getCoordinateTransformer().isTransformNeeded()) {
                        coord = getCoordinateTransformer().transformOsmToMatsim(coord);
                    }
                    routingManager.handleMapClick(e.getPoint(), coord);
                }
            }
        });
        
        // An empty network has no extent to fit, so a fixed default view is used instead.
        if (network() != null && !network().getNodes().isEmpty()) {
			fitToView(); // Zoom to network
		} else {
			setDefaultView(); // Use default view
		}
        // Runs last, after all layers and the view exist, so hit-testing works from the first
        // mouse event.
        buildAllSpatialIndices(); // Build spatial indices for all elements
	}

    /** Transit comparison manager for dual-schedule overlay. */
    public TransitComparisonManager getTransitComparisonManager() { return transitComparisonManager; }

    /** Whether the "Draw Transit Stop Comparison" layer toggle is on and has data. */
    public boolean getDrawTransitStopComparison() {
        // Both the visibility toggle and loaded data are needed; a toggle that is on with no data
        // reports false.
        return transitComparisonManager != null
                && transitComparisonManager.isStopsVisible()
                && transitComparisonManager.hasData();
    }

    /** Whether the "Draw Transit Route Comparison" layer toggle is on and has data. */
    public boolean getDrawTransitRouteComparison() {
        return transitComparisonManager != null
                && transitComparisonManager.isRoutesVisible()
                && transitComparisonManager.hasData();
    }

    public NetworkComparisonManager getNetworkComparisonManager() {
        return networkComparisonManager;
    }

    /**
     * Adds a stop facility to the route being created. For a subsequent stop it uses a router
     * to find the path from the last link to the new stop, adds those links, and creates the new stop entry.
     *
     * @param clickedStop The newly selected stop facility.
     */
    public void handleMultiStopRouteAdd(PtStopFacility clickedStop) {
        final Network routeNetwork = editNetworkForTransit();
        // No editable network means no route can be built; the click is ignored silently.
        if (routeNetwork == null) return;

        final Link clickedLink = routeNetwork.getLinks().get(clickedStop.getLinkId());
        if (clickedLink == null) {
            JOptionPane.showMessageDialog(this, "Stop is not referenced to a valid link.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
		}

        // Route building alternates between two lists: stop entries and the full link sequence.
        // The last link id always belongs to the most recently added stop, which is where the next
        // path search starts.
        if (currentRouteStopEntries.isEmpty()) {
			// This is the first stop of the route. Just add it with zero offsets.
            TransitManager.TransitStopEntry entry = new TransitManager.TransitStopEntry(clickedStop.getId(), clickedStop.getLinkId(), 0.0, 0.0, true, 0.0);
            currentRouteStopEntries.add(entry);
            currentRouteLinkIds.add(clickedStop.getLinkId());
            if (selectionModel != null) {
                selectionModel.clearSelection();
                selectionModel.addStopFacilityToSelection(clickedStop);
            }
        } else {
			// This is a subsequent stop. Find the path from the last stop.
            Id<Link> lastLinkId = currentRouteLinkIds.get(currentRouteLinkIds.size() - 1);
            Link fromLink = routeNetwork.getLinks().get(lastLinkId);

            LinkTime travelTime = new LinkTime();
            LinkDisutility travelDisutility = new LinkDisutility();

            DijkstraPathCalculator router = new DijkstraPathCalculator(travelDisutility, travelTime);

            // The path runs from the end node of the previous stop's link to the start node of the
            // new stop's link, so neither stop link is included in the path itself; the new stop
            // link is appended afterwards.
            RoutePath path = router.calcLeastCostPath(fromLink.getToNode(), clickedLink.getFromNode(), 0.0, null, null);

		if (path == null) {
                JOptionPane.showMessageDialog(this, "No path found to this stop.", "Routing Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

            // Add the links from the path AND calculate estimated travel time
            double estimatedTravelTime = 0.0;
            // A path whose links() is null still counts as found; only the stop link is then
            // added.
            if (path.links() != null) {
                for (Link l : path.links()) {
                    currentRouteLinkIds.add(l.getId());
                    // Calculate travel time for each link: length / freespeed
                    if (l.getFreespeed() > 0) {
                        // For example, a 500 m link at 10 m/s adds 50 s.
                        estimatedTravelTime += l.getLengthMeters() / l.getFreespeed();
			}
                }
			}
            currentRouteLinkIds.add(clickedLink.getId());
            // Add travel time for the final link
            if (clickedLink.getFreespeed() > 0) {
                // The travel time of the previous stop's own link is not added here, only that of
                // the new stop link, so each link is counted once over the whole route.
                estimatedTravelTime += clickedLink.getLengthMeters() / clickedLink.getFreespeed();
            }

            // Calculate offsets based on travel time and a 30-second dwell time
            double prevDepOffset = currentRouteStopEntries.get(currentRouteStopEntries.size() - 1).getDepartureOffset();
            double arrivalOffset = prevDepOffset + estimatedTravelTime;
            double departureOffset = arrivalOffset + 30.0;

            TransitManager.TransitStopEntry entry = new TransitManager.TransitStopEntry(
                    clickedStop.getId(),
                    clickedStop.getLinkId(),
                    arrivalOffset,
                    departureOffset,
                    true,
                    0.0
            );
            currentRouteStopEntries.add(entry);
        }

        // Controls are re-enabled from the network state because building a route may have
        // disabled them.
        getAppReference().setControlsEnabled(isNetworkLoaded());
        repaint();
    }

    private JCheckBox freehandCheckBox; // Für Freihand-Modus
    /** Split-link preview: the link being hovered over in EDIT_NETWORK mode. */
    public Link getSplitPreviewLink() { return splitPreviewLink; }
    /** Opposite-direction link for split preview (split both simultaneously). */
    public Link getSplitPreviewOppositeLink() { return splitPreviewOppositeLink; }
    /** Split point coordinate for preview. */
    public MStudioCoord getSplitPreviewCoord() { return splitPreviewCoord; }

    /** Sets the split-link preview state and triggers a repaint. */
    public void setSplitLinkPreview(Link link, MStudioCoord coord, Link oppositeLink) {
        // Compares the links by identity and the coordinates by equals, null-aware, so repeated
        // mouse moves over the same spot cause no repaint.
        boolean changed = splitPreviewLink != link || splitPreviewOppositeLink != oppositeLink || (splitPreviewCoord == null ? coord != null : !splitPreviewCoord.equals(coord));
        this.splitPreviewLink = link;
        this.splitPreviewOppositeLink = oppositeLink;
        this.splitPreviewCoord = coord;
        if (changed) repaint();
    }

    /** Clears the split-link preview. */
    public void clearSplitLinkPreview() {
        setSplitLinkPreview(null, null, null);
    }

    /** Polygon-snap target shown during polygon drawing. */
    public MStudioCoord getPolygonSnapTarget() { return polygonSnapTarget; }

    /** Sets the polygon-snap target and triggers a repaint if it changed. */
    public void setPolygonSnapTarget(MStudioCoord coord) {
        boolean changed = polygonSnapTarget == null ? coord != null : !polygonSnapTarget.equals(coord);
        this.polygonSnapTarget = coord;
        if (changed) repaint();
    }

	
	// === POLYGON SELECT ===
    /** Vertices for in-progress polygon selection. */
    private final List<MStudioCoord> polygonSelectVertices = new ArrayList<>();

    /** List of accumulated vertices for the in-progress selection polygon. */
    public List<MStudioCoord> getPolygonSelectVertices() { return polygonSelectVertices; }
    /** Clears in-progress polygon-select vertices. */
    public void clearPolygonSelectVertices() { polygonSelectVertices.clear(); repaint(); }
    /**
     * Adds a vertex to the in-progress polygon.
     * If the click is near the first vertex (world) and ≥3 vertices exist, closes the polygon
     * and delivers it to the interactionHandler.
     *
     * @param coord  the clicked coordinate in world/MATSim space
     * @param append passed on to the polygon selection handler
     */
    public void addPolygonSelectVertex(MStudioCoord coord, boolean append) {
        if (!polygonSelectVertices.isEmpty()) {
            double dist = MStudioNetworkUtils.getEuclideanDistance(coord, polygonSelectVertices.get(0));
            // A fixed screen radius of 10 pixels converted to world units, so snapping to the
            // first vertex feels the same at every zoom level.
            double tolerance = 10.0 / getViewState().getScale();
            // At least three vertices are needed for a ring with an area. With fewer, a click near
            // the start is added as an ordinary vertex.
            if (polygonSelectVertices.size() >= 3 && dist < tolerance) {
                // Close the polygon
                org.locationtech.jts.geom.GeometryFactory gf = new org.locationtech.jts.geom.GeometryFactory();
                org.locationtech.jts.geom.Coordinate[] coords =
                        new org.locationtech.jts.geom.Coordinate[polygonSelectVertices.size() + 1];
                for (int i = 0; i < polygonSelectVertices.size(); i++)
                    coords[i] = new org.locationtech.jts.geom.Coordinate(
                            polygonSelectVertices.get(i).getX(), polygonSelectVertices.get(i).getY());
                // JTS requires the ring's last coordinate to equal its first; the array is one
                // longer for this reason.
                coords[polygonSelectVertices.size()] = coords[0]; // close ring
                org.locationtech.jts.geom.LinearRing ring = gf.createLinearRing(coords);
                org.locationtech.jts.geom.Polygon polygon = gf.createPolygon(ring);
                // Cleared before the handler runs, so a handler that starts a new selection begins
                // from an empty list.
                polygonSelectVertices.clear();
                if (getInteractionHandler() != null)
                    getInteractionHandler().handlePolygonSelection(polygon, append);
                repaint();
                return;
            }
        }
        // Normal vertex addition
        polygonSelectVertices.add(coord);
        repaint();
    }

    public LegsLayerManager getLegsLayerManager() { return legsLayerManager; }

    /** Convenience accessor: raw-path styler of the legs layer manager. */
    public StylerLeg getLegStyler() { return legsLayerManager.getRawStyler(); }


    /** Convenience accessor: zone styler of the legs layer manager. */
    public StylerLegZone getLegZoneStyler() { return legsLayerManager.getZoneStyler(); }

    /** Convenience accessor: flow styler of the legs layer manager. */
    public StylerLegFlow getLegFlowStyler() { return legsLayerManager.getFlowStyler(); }
    /** True if any legs layer draws raw paths. */
    public boolean getDrawLegs() { for (LegsLayerManager l : legsLayers) if (l.getDrawRaw()) return true; return false; }
    public void setDrawLegs(boolean v) { for (LegsLayerManager l : legsLayers) l.setDrawRaw(v); repaint(); }

    /** True if any legs layer is on as polygon zones. */
    public boolean getDrawLegZones() { for (LegsLayerManager l : legsLayers) if (l.getDrawZones()) return true; return false; }
    public void setDrawLegZones(boolean v) { for (LegsLayerManager l : legsLayers) l.setDrawZones(v); repaint(); }

    /** True if any legs layer is on as aggregated flows. */
    public boolean getDrawLegFlows() { for (LegsLayerManager l : legsLayers) if (l.getDrawFlows()) return true; return false; }
    public void setDrawLegFlows(boolean v) { for (LegsLayerManager l : legsLayers) l.setDrawFlows(v); repaint(); }

    /** Line width scaling factor for legs paths. */
    public float getLegWidthScale() { return legsLayerManager.getWidthScale(); }

    public void setLegWidthScale(float v) { legsLayerManager.setWidthScale(v); repaint(); }

    /** Zone polygon transparency. */
    public float getLegZoneTransparency() { return legsLayerManager.getZoneTransparency(); }

    public void setLegZoneTransparency(float v) { legsLayerManager.setZoneTransparency(v); repaint(); }

    /** Flow count→width scaling factor. */
    public float getLegFlowWidthScale() { return legsLayerManager.getFlowWidthScale(); }

    public void setLegFlowWidthScale(float v) { legsLayerManager.setFlowWidthScale(v); repaint(); }

    /** Minimum flow count to display. */
    public int getMinLegFlowCount() { return legsLayerManager.getMinFlowCount(); }

    public void setMinLegFlowCount(int n) { legsLayerManager.setMinFlowCount(n); repaint(); }

    /** Vertices for in-progress population modifier polygon. */
    public java.util.List<MStudioCoord> getPopModifierVertices() { return popModifierVertices; }
    /** Completed population modifier polygon (or null). */
    public Polygon getPopModifierPolygon() { return popModifierPolygon; }
    public void setPopModifierPolygon(Polygon p) { this.popModifierPolygon = p; }
    /** Callback to invoke when polygon is completed. */
    public void setPopModifierCallback(java.util.function.Consumer<Polygon> cb) { this.popModifierCallback = cb; }
    public java.util.function.Consumer<Polygon> getPopModifierCallback() { return popModifierCallback; }
    /** Clears the population modifier polygon drawing. */
    public void clearPopModifierArea() {
        popModifierVertices.clear();
        popModifierPolygon = null;
        repaint();
    }
    /** Adds a vertex for the population modifier polygon. */
    public void addPopModifierVertex(MStudioCoord coord) {
        // Check if we're closing the polygon (clicked near first vertex)
        if (!popModifierVertices.isEmpty()) {
            // Uses the same zoom-dependent 10-pixel closing radius and three-vertex minimum as
            // polygon selection.
            double dist = MStudioNetworkUtils.getEuclideanDistance(coord, popModifierVertices.get(0));
            double tolerance = 10.0 / getViewState().getScale();
            if (popModifierVertices.size() >= 3 && dist < tolerance) {
                // Close the polygon
                org.locationtech.jts.geom.GeometryFactory gf = new org.locationtech.jts.geom.GeometryFactory();
                org.locationtech.jts.geom.Coordinate[] coords =
                    new org.locationtech.jts.geom.Coordinate[popModifierVertices.size() + 1];
                for (int i = 0; i < popModifierVertices.size(); i++) {
                    coords[i] = new org.locationtech.jts.geom.Coordinate(
                        popModifierVertices.get(i).getX(), popModifierVertices.get(i).getY());
                }
                // JTS requires the ring's last coordinate to equal its first, which is why the
                // array holds one extra slot.
                coords[popModifierVertices.size()] = coords[0]; // close ring
                // The vertices are not cleared and no repaint happens here, so the drawn outline
                // stays visible until clearPopModifierArea is called.
                popModifierPolygon = gf.createPolygon(coords);
                if (popModifierCallback != null) {
                    popModifierCallback.accept(popModifierPolygon);
                }
                return;
            }
        }
        // No repaint on an ordinary vertex, unlike polygon selection; the caller has to repaint to
        // show it.
        popModifierVertices.add(coord);
    }

    // === DISTANCE MEASUREMENT TOOL ===
    /** Points for distance measurement. */
    private final java.util.List<MStudioCoord> measurementPoints = new java.util.ArrayList<>();
    /** Current measurement distance in meters. */
    private double measurementDistance = 0.0;
    /** Measurement dialog window. */
    private javax.swing.JDialog measurementDialog;
    /** Label showing current distance in dialog. */
    private javax.swing.JLabel measurementLabel;
    private CountStation countBeingDragged;
    private Link currentSnapLink;
    private Link splitPreviewLink;
    private Link splitPreviewOppositeLink;
    private MStudioCoord splitPreviewCoord;
    private Point2D mouseWorldCoords;
	// Aktuell gezogenes Selektionsrechteck (im Display-Koordinatensystem)
	private Rectangle2D.Double selectionRectangle;
    private MStudioCoord polygonSnapTarget;
    private Node fromNodeForLink;

    public DrtDataRegistry getDrtDataRegistry() { return drtDataRegistry; }

    public DrtLegsLayerManager getActiveDrtLegs() {
        return drtDataRegistry == null ? null : drtDataRegistry.getActiveLegs();
    }
    private boolean isDrtLayerVisible(DrtDataRegistry.DrtLayerKind kind) {
        return drtDataRegistry != null && drtDataRegistry.isLayerVisibleForAnyMode(kind);
    }
    private void setDrtLayerVisible(DrtDataRegistry.DrtLayerKind kind, boolean v) {
        if (drtDataRegistry == null) return;
        drtDataRegistry.setLayerVisibleForAllModes(kind, v);
        repaint();
    }
    public boolean getDrawDrtLegs() { return isDrtLayerVisible(DrtDataRegistry.DrtLayerKind.LEGS); }
    public void setDrawDrtLegs(boolean v) { setDrtLayerVisible(DrtDataRegistry.DrtLayerKind.LEGS, v); }
    public boolean getDrawDrtZones() { return isDrtLayerVisible(DrtDataRegistry.DrtLayerKind.ZONES); }
    public void setDrawDrtZones(boolean v) { setDrtLayerVisible(DrtDataRegistry.DrtLayerKind.ZONES, v); }
    public boolean getDrawDrtFlows() { return isDrtLayerVisible(DrtDataRegistry.DrtLayerKind.FLOWS); }
    public void setDrawDrtFlows(boolean v) { setDrtLayerVisible(DrtDataRegistry.DrtLayerKind.FLOWS, v); }

    /** Lookup the DrtMode bundle backing a layer order entry. */
    public DrtDataRegistry.DrtMode getDrtCsvLayerById(String layerId) {
        if (drtDataRegistry == null) return null;
        // A null layer id resolves to the registry's active mode.
        if (layerId == null) return drtDataRegistry.getActiveMode();
        return drtDataRegistry.getById(layerId);
    }
    /** Sync layerOrder slots (legs/zones/flows ×mode) to registry mode order. */
    public void syncDrtCsvLayerKeys() {
        // With no registry the ids list is empty, so every DRT sub-layer key is removed from
        // layerOrder. All three kinds are synced to the same ids before the registry is reordered.
        List<String> ids = drtDataRegistry == null ? new ArrayList<>() : drtDataRegistry.layerIds();
        syncSubLayerKeys(Layer.LayerType.DRT_LEGS, ids);
        syncSubLayerKeys(Layer.LayerType.DRT_LEG_ZONES, ids);
        syncSubLayerKeys(Layer.LayerType.DRT_LEG_FLOWS, ids);
        reorderDrtCsvLayersFromLayerOrder();
    }
    /** Reorder registry modes to follow DRT_LEG_ZONES keys in layerOrder. */
    public void reorderDrtCsvLayersFromLayerOrder() {
        // The registry order follows the DRT_LEG_ZONES keys only; the legs and flows keys do not
        // affect it.
        if (drtDataRegistry == null) return;
        List<String> ids = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() == Layer.LayerType.DRT_LEG_ZONES && key.subId() != null) ids.add(key.subId());
        }
        drtDataRegistry.reorderTo(ids);
    }

    // DRT scalars are read from the active mode when there is one. Setters store
    // the value here and apply it to every mode of the registry.
    public float getDrtLegWidthScale() {
        DrtDataRegistry.DrtMode m = drtDataRegistry == null ? null : drtDataRegistry.getActiveMode();
        return m == null ? drtLegWidthScale : m.getLegWidthScale();
    }
    public void setDrtLegWidthScale(float v) {
        drtLegWidthScale = v;
        if (drtDataRegistry != null)
            for (DrtDataRegistry.DrtMode m : drtDataRegistry.getModes()) m.setLegWidthScale(v);
        repaint();
    }

    // DRT zone transparency.
    public float getDrtZoneTransparency() {
        DrtDataRegistry.DrtMode m = drtDataRegistry == null ? null : drtDataRegistry.getActiveMode();
        return m == null ? drtZoneTransparency : m.getZoneTransparency();
    }
    public void setDrtZoneTransparency(float v) {
        drtZoneTransparency = v;
        if (drtDataRegistry != null)
            for (DrtDataRegistry.DrtMode m : drtDataRegistry.getModes()) m.setZoneTransparency(v);
        repaint();
    }

    // DRT flow width scale.
    public float getDrtFlowWidthScale() {
        DrtDataRegistry.DrtMode m = drtDataRegistry == null ? null : drtDataRegistry.getActiveMode();
        return m == null ? drtFlowWidthScale : m.getFlowWidthScale();
    }
    public void setDrtFlowWidthScale(float v) {
        drtFlowWidthScale = v;
        if (drtDataRegistry != null)
            for (DrtDataRegistry.DrtMode m : drtDataRegistry.getModes()) m.setFlowWidthScale(v);
        repaint();
    }

    // Minimum DRT flow count filter.
    public int getMinDrtFlowCount() {
        DrtDataRegistry.DrtMode m = drtDataRegistry == null ? null : drtDataRegistry.getActiveMode();
        return m == null ? minDrtFlowCount : m.getMinFlowCount();
    }
    public void setMinDrtFlowCount(int v) {
        minDrtFlowCount = v;
        if (drtDataRegistry != null)
            for (DrtDataRegistry.DrtMode m : drtDataRegistry.getModes()) m.setMinFlowCount(v);
        repaint();
    }

    /** Active trips import layer. */
    public TripsLayerManager getTripsLayerManager() {
        return tripsLayerManager;
    }

    // Convenience accessors to the Trips zone styler.
    public StylerTripZone getTripZoneStyler() {
        // Reads from the active trips layer only, and throws if no trips layer is active.
        return tripsLayerManager.getZoneStyler();
    }

    // Convenience accessors to the Trips flow styler
    public StylerTripFlow getTripFlowStyler() {
        return tripsLayerManager.getFlowStyler();
    }

    // Raw trips styler of the active layer; raw trips visibility spans all trips layers.
    public StylerTrip getTripStyler() {
        return tripsLayerManager.getRawStyler();
    }
    /**
     * True if any trips layer draws raw trips; the setter applies the flag to every trips layer.
     */
    public boolean getDrawTrips() { for (TripsLayerManager l : tripsLayers) if (l.getDrawRaw()) return true; return false; }
    public void setDrawTrips(boolean v) { for (TripsLayerManager l : tripsLayers) l.setDrawRaw(v); repaint(); }
    public float getTripWidthScale() {
        return tripsLayerManager.getWidthScale();
    }
    public void setTripWidthScale(float scale) {
        tripsLayerManager.setWidthScale(scale);
        repaint();
    }

    // Aggregated Trips zone & trips flow visibility flags, delegated to TripsLayerManager.
    public boolean getDrawTripZones() { for (TripsLayerManager l : tripsLayers) if (l.getDrawZones()) return true; return false; }
    public void setDrawTripZones(boolean v) { for (TripsLayerManager l : tripsLayers) l.setDrawZones(v); repaint(); }

    public boolean getDrawTripFlows()  { for (TripsLayerManager l : tripsLayers) if (l.getDrawFlows()) return true; return false; }
    public void setDrawTripFlows(boolean v) { for (TripsLayerManager l : tripsLayers) l.setDrawFlows(v); repaint(); }

    /** Returns an unmodifiable view of the flow comparison layers. */
    public List<FlowComparisonManager> getFlowComparisonLayers() {
        return Collections.unmodifiableList(flowComparisonLayers);
    }

    public FlowComparisonManager getFlowComparisonLayerById(String layerId) {
        if (layerId == null)
            return null;
        for (FlowComparisonManager layer : flowComparisonLayers) {
            if (layer.getLayerId().equals(layerId))
                return layer;
        }
        return null;
    }

    /**
     * New layers go to the front of the list, index 0, and their keys are synced into layerOrder
     * at once.
     */
    public FlowComparisonManager addFlowComparisonLayer(String name) {
        FlowComparisonManager layer = new FlowComparisonManager();
        layer.setName(name);
        flowComparisonLayers.add(0, layer);
        syncFlowComparisonLayerKeys();
        return layer;
    }

    /**
     * Selection is cleared because it may refer to an item of the removed layer.
     */
    public void removeFlowComparisonLayer(FlowComparisonManager layer) {
        if (layer == null)
            return;
        flowComparisonLayers.remove(layer);
        if (selectionModel != null)
            selectionModel.clearSelection();
        syncFlowComparisonLayerKeys();
    }

    public int indexOfFlowComparisonLayer(FlowComparisonManager layer) {
        return flowComparisonLayers.indexOf(layer);
    }

    public void insertFlowComparisonLayer(FlowComparisonManager layer, int index) {
        if (layer == null || flowComparisonLayers.contains(layer))
            return;
        // The index is clamped into 0..size and duplicates are ignored.
        flowComparisonLayers.add(Math.max(0, Math.min(index, flowComparisonLayers.size())), layer);
        syncFlowComparisonLayerKeys();
    }

    /**
     * Names are collected from the current layers so the numbered name does not clash with any of
     * them.
     */
    public String nextFlowComparisonLayerName() {
        Set<String> taken = new HashSet<>();
        for (FlowComparisonManager layer : flowComparisonLayers)
            taken.add(layer.getName());
        return nextNumberedName(taken);
    }

    public boolean hasAnyFlowComparisonData() {
        for (FlowComparisonManager layer : flowComparisonLayers) {
            if (layer.hasData())
                return true;
        }
        return false;
    }

    // Aggregated flow comparison visibility flags, delegated to the owning layer.
    public boolean getDrawFlowDiffZones() { for (FlowComparisonManager l : flowComparisonLayers) if (l.getDrawZones()) return true; return false; }
    public boolean getDrawFlowDiffFlows()  { for (FlowComparisonManager l : flowComparisonLayers) if (l.getDrawFlows()) return true; return false; }

    /**
     * The owning comparison layer is taken from the zone or flow itself; null input gives null.
     */
    public FlowComparisonManager flowComparisonFor(FlowComparisonManager.DiffZone zone) {
        return zone == null ? null : zone.owner();
    }

    public FlowComparisonManager flowComparisonFor(FlowComparisonManager.DiffFlow flow) {
        return flow == null ? null : flow.owner();
    }

    /** Returns the default XYTime layer. */
    public XyTimeManager getXyTimeManager() {
        return defaultXyTimeLayer;
    }

    public void setXyTimeManager(XyTimeManager manager) {
        // Replaces every XYTime layer with a single one; a null argument yields a fresh empty
        // manager, so the list is never empty afterwards. The spatial index is built before the
        // key sync and repaint so the new points can be found.
        xyTimeLayers.clear();
        xyTimeLayers.add(manager != null ? manager : new XyTimeManager());
        defaultXyTimeLayer = xyTimeLayers.get(0);
        defaultXyTimeLayer.buildSpatialIndex();
        syncXyTimeLayerKeys();
        repaint();
    }

    public List<XyTimeManager> getXyTimeLayers() {
        return Collections.unmodifiableList(xyTimeLayers);
    }

    public XyTimeManager getDefaultXyTimeLayer() {
        return defaultXyTimeLayer;
    }

    public void setDefaultXyTimeLayer(XyTimeManager layer) {
        // Only a layer already in the list can become the default; other values leave the default
        // unchanged.
        if (layer != null && xyTimeLayers.contains(layer))
            defaultXyTimeLayer = layer;
    }

    /** Resolves a layer id. A null id resolves to the first layer. */
    public XyTimeManager getXyTimeLayerById(String layerId) {
        if (layerId == null)
            return xyTimeLayers.isEmpty() ? null : xyTimeLayers.get(0);
        for (XyTimeManager layer : xyTimeLayers) {
            if (layer.getLayerId().equals(layerId))
                return layer;
        }
        // An unknown id gives null rather than the default layer.
        return null;
    }

    /** Returns the owning layer of a point, falling back to the default layer. */
    public XyTimeManager getXyTimeLayerFor(XyTimePoint point) {
        // The recorded owner is used only if it is still one of the layers; otherwise the layers
        // are scanned for the point, and anything unmatched, including null, goes to the default
        // layer.
        if (point != null) {
            if (point.getOwner() != null && xyTimeLayers.contains(point.getOwner()))
                return point.getOwner();
            for (XyTimeManager layer : xyTimeLayers) {
                if (layer.getPoints().contains(point))
                    return layer;
            }
        }
        return defaultXyTimeLayer;
    }

    public XyTimeManager addXyTimeLayer(String name) {
        XyTimeManager layer = new XyTimeManager(name);
        layer.setExplicit(true);
        xyTimeLayers.add(0, layer);
        syncXyTimeLayerKeys();
        return layer;
    }

    public void removeXyTimeLayer(XyTimeManager layer) {
        // At least one XYTime layer always remains, so defaultXyTimeLayer can fall back to index 0
        // and is never left pointing at a removed layer.
        if (layer == null || xyTimeLayers.size() <= 1)
            return;
        xyTimeLayers.remove(layer);
        if (defaultXyTimeLayer == layer)
            defaultXyTimeLayer = xyTimeLayers.get(0);
        syncXyTimeLayerKeys();
    }

    public int indexOfXyTimeLayer(XyTimeManager layer) {
        return xyTimeLayers.indexOf(layer);
    }

    public void insertXyTimeLayer(XyTimeManager layer, int index) {
        if (layer == null || xyTimeLayers.contains(layer))
            return;
        // Out-of-range indexes are clamped, e.g. index 9 with 3 layers inserts at 3 and index -2
        // inserts at 0. Layers already present are ignored so one manager never appears twice.
        int at = Math.max(0, Math.min(index, xyTimeLayers.size()));
        xyTimeLayers.add(at, layer);
        // An inserted layer gets its spatial index built here, while a layer made by
        // addXyTimeLayer does not.
        layer.buildSpatialIndex();
        syncXyTimeLayerKeys();
    }

    public String nextXyTimeLayerName() {
        Set<String> taken = new HashSet<>();
        for (XyTimeManager layer : xyTimeLayers)
            taken.add(layer.getName());
        return nextNumberedName(taken);
    }

    public boolean hasAnyXyTimeData() {
        for (XyTimeManager layer : xyTimeLayers) {
            if (layer.hasData())
                return true;
        }
        return false;
    }

    public void syncXyTimeLayerKeys() {
        // The keys of live layers already in layerOrder keep their relative order; keys of new
        // layers go in front of them, and keys whose layer is gone are dropped. All XY_TIME_DATA
        // keys are then re-inserted as one block at the anchor position, capped to the list size
        // because removing the old keys can shorten the list.
        int anchor = layerOrderAnchorFor(Layer.LayerType.XY_TIME_DATA);
        List<Layer.LayerKey> existing = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() != Layer.LayerType.XY_TIME_DATA)
                continue;
            for (XyTimeManager layer : xyTimeLayers) {
                if (layer.getLayerId().equals(key.subId())) {
                    existing.add(key);
                    break;
                }
            }
        }
        List<Layer.LayerKey> wanted = new ArrayList<>();
        for (XyTimeManager layer : xyTimeLayers) {
            Layer.LayerKey key = Layer.LayerKey.of(Layer.LayerType.XY_TIME_DATA, layer.getLayerId());
            if (!existing.contains(key))
                wanted.add(key);
        }
        wanted.addAll(existing);
        layerOrder.removeIf(key -> key.type() == Layer.LayerType.XY_TIME_DATA);
        layerOrder.addAll(Math.min(anchor, layerOrder.size()), wanted);
        // xyTimeLayers is then rebuilt from the new key order, so both lists agree after every
        // add, remove or insert.
        reorderXyTimeLayersFromLayerOrder();
    }

    public void reorderXyTimeLayersFromLayerOrder() {
        // Layers follow the order of their XY_TIME_DATA keys in layerOrder; a layer with no key is
        // appended at the end in its previous relative order, so no layer is ever lost. Keys with
        // a null subId are skipped.
        List<XyTimeManager> reordered = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() != Layer.LayerType.XY_TIME_DATA || key.subId() == null)
                continue;
            for (XyTimeManager layer : xyTimeLayers) {
                if (layer.getLayerId().equals(key.subId()) && !reordered.contains(layer))
                    reordered.add(layer);
            }
        }
        for (XyTimeManager layer : xyTimeLayers) {
            if (!reordered.contains(layer))
                reordered.add(layer);
        }
        xyTimeLayers.clear();
        xyTimeLayers.addAll(reordered);
    }

    /**
     * True as soon as one XYTime layer is visible; the setter sets every layer to the same
     * visibility.
     */
    public boolean getDrawXyTimeData() {
        for (XyTimeManager layer : xyTimeLayers) {
            if (layer.isVisible())
                return true;
        }
        return false;
    }

    public void setDrawXyTimeData(boolean draw) {
        for (XyTimeManager layer : xyTimeLayers)
            layer.setVisible(draw);
        repaint();
    }

    public List<TripsLayerManager> getTripsLayers() {
        return Collections.unmodifiableList(tripsLayers);
    }

    public List<LegsLayerManager> getLegsLayers() {
        return Collections.unmodifiableList(legsLayers);
    }

    public TripsLayerManager getTripsLayerById(String layerId) {
        // A null id resolves to the active trips layer, not to the first one.
        if (layerId == null)
            return tripsLayerManager;
        for (TripsLayerManager layer : tripsLayers) {
            if (layer.getLayerId().equals(layerId))
                return layer;
        }
        return null;
    }

    public LegsLayerManager getLegsLayerById(String layerId) {
        // A null id resolves to the active legs layer.
        if (layerId == null)
            return legsLayerManager;
        for (LegsLayerManager layer : legsLayers) {
            if (layer.getLayerId().equals(layerId))
                return layer;
        }
        return null;
    }

    public void setTripsLayerManager(TripsLayerManager layer) {
        // Only a layer already in tripsLayers can become active; anything else is ignored.
        if (layer != null && tripsLayers.contains(layer))
            tripsLayerManager = layer;
    }

    public void setLegsLayerManager(LegsLayerManager layer) {
        if (layer != null && legsLayers.contains(layer))
            legsLayerManager = layer;
    }

    /**
     * The new layer is placed first, becomes the active layer and shares the panel's polygon
     * manager.
     */
    public TripsLayerManager addTripsLayer(String name) {
        TripsLayerManager layer = new TripsLayerManager();
        layer.setName(name);
        layer.setExplicit(true);
        layer.setPolygonLayerManager(polygonManager);
        tripsLayers.add(0, layer);
        tripsLayerManager = layer;
        syncTripsLayerKeys();
        return layer;
    }

    public LegsLayerManager addLegsLayer(String name) {
        LegsLayerManager layer = new LegsLayerManager();
        layer.setName(name);
        layer.setExplicit(true);
        layer.setPolygonLayerManager(polygonManager);
        legsLayers.add(0, layer);
        legsLayerManager = layer;
        syncLegsLayerKeys();
        return layer;
    }

    public void removeTripsLayer(TripsLayerManager layer) {
        // At least one trips layer always remains, so the active layer can fall back to index 0.
        if (layer == null || tripsLayers.size() <= 1)
            return;
        tripsLayers.remove(layer);
        if (tripsLayerManager == layer)
            tripsLayerManager = tripsLayers.get(0);
        if (selectionModel != null)
            selectionModel.clearSelection();
        syncTripsLayerKeys();
    }

    public void removeLegsLayer(LegsLayerManager layer) {
        // At least one legs layer always remains, so the active legs layer can fall back to index
        // 0.
        if (layer == null || legsLayers.size() <= 1)
            return;
        legsLayers.remove(layer);
        if (legsLayerManager == layer)
            legsLayerManager = legsLayers.get(0);
        if (selectionModel != null)
            selectionModel.clearSelection();
        syncLegsLayerKeys();
    }

    public int indexOfTripsLayer(TripsLayerManager layer) {
        return tripsLayers.indexOf(layer);
    }

    public int indexOfLegsLayer(LegsLayerManager layer) {
        return legsLayers.indexOf(layer);
    }

    public void insertTripsLayer(TripsLayerManager layer, int index) {
        if (layer == null || tripsLayers.contains(layer))
            return;
        tripsLayers.add(Math.max(0, Math.min(index, tripsLayers.size())), layer);
        syncTripsLayerKeys();
    }

    public void insertLegsLayer(LegsLayerManager layer, int index) {
        if (layer == null || legsLayers.contains(layer))
            return;
        legsLayers.add(Math.max(0, Math.min(index, legsLayers.size())), layer);
        syncLegsLayerKeys();
    }

    public String nextTripsLayerName() {
        Set<String> taken = new HashSet<>();
        for (TripsLayerManager layer : tripsLayers)
            taken.add(layer.getName());
        return nextNumberedName(taken);
    }

    public String nextLegsLayerName() {
        Set<String> taken = new HashSet<>();
        for (LegsLayerManager layer : legsLayers)
            taken.add(layer.getName());
        return nextNumberedName(taken);
    }

    public boolean hasAnyTripsData() {
        for (TripsLayerManager layer : tripsLayers) {
            if (layer.hasData())
                return true;
        }
        return false;
    }

    public boolean hasAnyLegsData() {
        for (LegsLayerManager layer : legsLayers) {
            if (layer.hasData())
                return true;
        }
        return false;
    }

    /**
     * Finds the layer whose raw trips contain the trip; an unmatched or null trip resolves to the
     * active layer.
     */
    public TripsLayerManager getTripsLayerFor(TripsLayerManager.SimpleTrip trip) {
        if (trip != null) {
            for (TripsLayerManager layer : tripsLayers) {
                if (layer.getRawTrips().contains(trip))
                    return layer;
            }
        }
        return tripsLayerManager;
    }

    /**
     * Finds the layer whose raw legs contain the leg; an unmatched or null leg resolves to the
     * active legs layer.
     */
    public LegsLayerManager getLegsLayerFor(LegsLayerManager.SimpleLeg leg) {
        if (leg != null) {
            for (LegsLayerManager layer : legsLayers) {
                if (layer.getRawLegs().contains(leg))
                    return layer;
            }
        }
        return legsLayerManager;
    }

    public TripsLayerManager getTripsLayerFor(TripsLayerManager.TripZone zone) {
        if (zone != null) {
            for (TripsLayerManager layer : tripsLayers) {
                if (layer.getZones().contains(zone))
                    return layer;
            }
        }
        return tripsLayerManager;
    }

    public TripsLayerManager getTripsLayerFor(TripsLayerManager.TripFlow flow) {
        if (flow != null) {
            for (TripsLayerManager layer : tripsLayers) {
                if (layer.getFlows().contains(flow))
                    return layer;
            }
        }
        return tripsLayerManager;
    }

    public LegsLayerManager getLegsLayerFor(LegsLayerManager.LegZone zone) {
        if (zone != null) {
            for (LegsLayerManager layer : legsLayers) {
                if (layer.getZones().contains(zone))
                    return layer;
            }
        }
        return legsLayerManager;
    }

    public LegsLayerManager getLegsLayerFor(LegsLayerManager.LegFlow flow) {
        if (flow != null) {
            for (LegsLayerManager layer : legsLayers) {
                if (layer.getFlows().contains(flow))
                    return layer;
            }
        }
        return legsLayerManager;
    }

    public List<VehiclesManager> getVehiclesLayers() {
        return Collections.unmodifiableList(vehiclesLayers);
    }

    public VehiclesManager getVehiclesManager() {
        return vehiclesManager;
    }

    public void setVehiclesManager(VehiclesManager layer) {
        // Only a layer already in vehiclesLayers can be selected.
        if (layer != null && vehiclesLayers.contains(layer))
            vehiclesManager = layer;
    }

    public VehiclesManager getVehiclesLayerById(String layerId){
        // A null id stands for the selected layer rather than for no layer.
        if (layerId == null) return vehiclesManager;
        for (VehiclesManager l : vehiclesLayers) {
            if (l.getLayerId().equals(layerId)) return l;
        }
        return null;
    }

    /**
     * Creates a vehicles layer, adds it in front of every other vehicles layer and
     * makes it the selected one.
     */
    public VehiclesManager addVehiclesLayer(String name) {
        VehiclesManager layer = new VehiclesManager();
        layer.setName(name);
        layer.setExplicit(true);
        vehiclesLayers.add(0, layer);   //front-most
        vehiclesManager = layer;
        return layer;
    }

    public void removeVehiclesLayer(VehiclesManager layer) {
        //At least one vehicles layer always stays
        if (layer == null || vehiclesLayers.size() <= 1) return;
        vehiclesLayers.remove(layer);
        // After removal the front-most layer becomes selected; the size check above ensures one
        // remains.
        if (vehiclesManager == layer) vehiclesManager = vehiclesLayers.get(0);
    }

    /** Position of a vehicles layer in its list. */
    public int indexOfVehiclesLayer(VehiclesManager layer) {
        return vehiclesLayers.indexOf(layer);
    }

    /** Inserts a layer at a position, clamped to the list bounds. */
    public void insertVehiclesLayer(VehiclesManager layer, int index) {
        // A layer already in the list is ignored, so insert cannot create duplicates; the
        // selection does not change.
        if (layer == null || vehiclesLayers.contains(layer)) return;
        // Indexes out of range are clamped: -3 inserts at the front, and an index past the end
        // appends.
        vehiclesLayers.add(Math.max(0, Math.min(index, vehiclesLayers.size())), layer);
    }

    /** Default name for the next vehicles layer. */
    public String nextVehiclesLayerName() {
        Set<String> taken = new HashSet<>();
        for (VehiclesManager l : vehiclesLayers) taken.add(l.getName());
        return nextNumberedName(taken);
    }

    /** Whether any vehicles layer currently holds data. */
    public boolean hasAnyVehiclesData() {
        for (VehiclesManager l : vehiclesLayers) {
            if (l.hasData()) return true;
        }
        return false;
    }

    public List<PersonsCsvManager> getPersonsCsvLayers() {
        return Collections.unmodifiableList(personsCsvLayers);
    }

    public PersonsCsvManager getPersonsCsvManager() {
        return personsCsvManager;
    }

    public void setPersonsCsvManager(PersonsCsvManager layer) {
        //Only layers in the list can be selected
        if (layer != null && personsCsvLayers.contains(layer)) {
            this.personsCsvManager = layer;
        }
    }

    public PersonsCsvManager getPersonsCsvLayerById(String layerId) {
        if (layerId == null) return personsCsvManager;
        for (PersonsCsvManager l : personsCsvLayers) {
            if (l.getLayerId().equals(layerId)) return l;
        }
        return null;
    }

    /**
     * Creates a persons layer, adds it in front of every other persons layer and
     * makes it the selected one.
     */
    public PersonsCsvManager addPersonsCsvLayer(String name) {
        PersonsCsvManager layer = new PersonsCsvManager();
        layer.setName(name);
        layer.setExplicit(true);
        personsCsvLayers.add(0, layer);   //front-most
        personsCsvManager = layer;
        return layer;
    }

    public void removePersonsCsvLayer(PersonsCsvManager layer) {
        //At least one persons layer always stays
        if (layer == null || personsCsvLayers.size() <= 1) return;
        personsCsvLayers.remove(layer);
        // The list still holds at least one layer here, because the size check above returns when
        // only one is left.
        if (personsCsvManager == layer) personsCsvManager = personsCsvLayers.get(0);
    }

    /** Position of a persons layer in its list. */
    public int indexOfPersonsCsvLayer(PersonsCsvManager layer) {
        return personsCsvLayers.indexOf(layer);
    }

    /** Inserts a layer at a position, clamped to the list bounds. */
    public void insertPersonsCsvLayer(PersonsCsvManager layer, int index) {
        if (layer == null || personsCsvLayers.contains(layer)) return;
        // Same clamping as for vehicles layers; a null or already listed layer is ignored.
        personsCsvLayers.add(Math.max(0, Math.min(index, personsCsvLayers.size())), layer);
    }

    /** Default name for the next persons layer. */
    public String nextPersonsCsvLayerName() {
        Set<String> taken = new HashSet<>();
        for (PersonsCsvManager l : personsCsvLayers) taken.add(l.getName());
        return nextNumberedName(taken);
    }

    /** Whether any persons layer currently holds data. */
    public boolean hasAnyPersonsCsvData() {
        for (PersonsCsvManager l : personsCsvLayers) {
            if (l.hasData()) return true;
        }
        return false;
    }

    //Syncs the TRIPS, TRIP_ZONES and TRIP_FLOWS keys in the layer order with the trips layers,
    //then orders the trips layers by their TRIPS keys.
    public void syncTripsLayerKeys() {
        List<String> ids = new ArrayList<>();
        for (TripsLayerManager l : tripsLayers) ids.add(l.getLayerId());
        syncSubLayerKeys(Layer.LayerType.TRIPS, ids);
        syncSubLayerKeys(Layer.LayerType.TRIP_ZONES, ids);
        syncSubLayerKeys(Layer.LayerType.TRIP_FLOWS, ids);
        // Reordering runs after the keys are synced, so new layers are placed by their new keys.
        reorderTripsLayersFromLayerOrder();
    }

    //Syncs the FLOW_DIFF_ZONES and FLOW_DIFF_FLOWS keys in the layer order with the flow
    //comparison layers.
    public void syncFlowComparisonLayerKeys() {
        List<String> ids = new ArrayList<>();
        for (FlowComparisonManager l : flowComparisonLayers) ids.add(l.getLayerId());
        syncSubLayerKeys(Layer.LayerType.FLOW_DIFF_ZONES, ids);
        syncSubLayerKeys(Layer.LayerType.FLOW_DIFF_FLOWS, ids);
        reorderFlowComparisonLayersFromLayerOrder();
    }

    //Orders the flow comparison layers by their FLOW_DIFF_FLOWS keys in layerOrder
    public void reorderFlowComparisonLayersFromLayerOrder() {
        List<FlowComparisonManager> reordered = new ArrayList<>();
        for (Layer.LayerKey k : layerOrder) {
            // Only FLOW_DIFF_FLOWS keys decide the order; the zone keys of the same layer are not
            // consulted.
            if (k.type() != Layer.LayerType.FLOW_DIFF_FLOWS || k.subId() == null) continue;
            for (FlowComparisonManager l : flowComparisonLayers) {
                if (l.getLayerId().equals(k.subId()) && !reordered.contains(l)) reordered.add(l);
            }
        }
        // Layers without a matching key keep their relative order and go after the ordered ones.
        for (FlowComparisonManager l : flowComparisonLayers) {
            if (!reordered.contains(l)) reordered.add(l);
        }
        // The list is refilled in place because the field is final and shared through the getters.
        flowComparisonLayers.clear();
        flowComparisonLayers.addAll(reordered);
    }

    public void syncLegsLayerKeys() {
        List<String> ids = new ArrayList<>();
        for (LegsLayerManager l : legsLayers) ids.add(l.getLayerId());
        syncSubLayerKeys(Layer.LayerType.LEGS, ids);
        syncSubLayerKeys(Layer.LayerType.LEG_ZONES, ids);
        syncSubLayerKeys(Layer.LayerType.LEG_FLOWS, ids);
        reorderLegsLayersFromLayerOrder();
    }

    /** Keeps the keys of existing layers, adds keys for new layers in front of them at the
     *  type's anchor, and drops keys of removed layers. */
    private void syncSubLayerKeys(Layer.LayerType type, List<String> layerIds) {
        int anchor = layerOrderAnchorFor(type);
        List<Layer.LayerKey> existing = new ArrayList<>();
        for (Layer.LayerKey k : layerOrder) {
            // Keys whose layer no longer exists are not collected here and so disappear with the
            // removeIf below.
            if (k.type() == type && layerIds.contains(k.subId())) existing.add(k);
        }
        List<Layer.LayerKey> wanted = new ArrayList<>();
        for (String id : layerIds) {
            Layer.LayerKey k = Layer.LayerKey.of(type, id);
            // Keys are compared by type and sub id, so an existing layer keeps its current
            // position rather than being moved to the front.
            if (!existing.contains(k)) wanted.add(k);   //new layer
        }
        wanted.addAll(existing);
        // A type with no layers still keeps one key without a sub id, so its place in the draw
        // order survives until a layer appears.
        if (wanted.isEmpty()) wanted.add(Layer.LayerKey.of(type));   //type without any layer yet

        // All keys of this type are removed and re-added as one block, so keys of one type always
        // sit together at the anchor, new layers first.
        layerOrder.removeIf(k -> k.type() == type);
        // The anchor is clamped because removing this type's keys can shrink the list below it;
        // with three keys left and an anchor of 5, the block goes at index 3.
        layerOrder.addAll(Math.min(anchor, layerOrder.size()), wanted);
    }

    /** Re-orders the trips layers by the order their TRIPS keys appear in {@link #layerOrder}. */
    public void reorderTripsLayersFromLayerOrder() {
        List<TripsLayerManager> reordered = new ArrayList<>();
        for (Layer.LayerKey k : layerOrder) {
            // Placeholder keys without a sub id belong to no layer and are skipped.
            if (k.type() != Layer.LayerType.TRIPS || k.subId() == null) continue;
            for (TripsLayerManager l : tripsLayers) {
                if (l.getLayerId().equals(k.subId()) && !reordered.contains(l)) reordered.add(l);
            }
        }
        for (TripsLayerManager l : tripsLayers) {
            if (!reordered.contains(l)) reordered.add(l);
        }
        tripsLayers.clear();
        tripsLayers.addAll(reordered);
    }

    /** Re-orders the legs layers by the order their LEGS keys appear in {@link #layerOrder}. */
    public void reorderLegsLayersFromLayerOrder() {
        List<LegsLayerManager> reordered = new ArrayList<>();
        for (Layer.LayerKey k : layerOrder) {
            if (k.type() != Layer.LayerType.LEGS || k.subId() == null) continue;
            for (LegsLayerManager l : legsLayers) {
                if (l.getLayerId().equals(k.subId()) && !reordered.contains(l)) reordered.add(l);
            }
        }
        for (LegsLayerManager l : legsLayers) {
            if (!reordered.contains(l)) reordered.add(l);
        }
        legsLayers.clear();
        legsLayers.addAll(reordered);
    }

    /** The polygon-list layer with the given id, or null if unknown. */
    public PolygonLayerManager.PolygonLayer getPolygonLayerById(String layerId) {
        // Null when no polygon manager exists yet, as for an unknown id.
        return polygonManager == null ? null : polygonManager.getLayerById(layerId);
    }

    /** Registers every polygon-list layer as an own entry in {@link #layerOrder} at the
     *  POLYGONS anchor. */
    public void syncPolygonLayerKeys() {
        int anchor = layerOrderAnchorFor(Layer.LayerType.POLYGONS);
        List<Layer.LayerKey> wanted = new ArrayList<>();
        if (polygonManager != null) {
            for (PolygonLayerManager.PolygonLayer layer : polygonManager.getLayers()) {
                wanted.add(Layer.LayerKey.of(Layer.LayerType.POLYGONS, layer.getLayerId()));
            }
        }
        // Without any polygon layer a single key without sub id keeps the POLYGONS place.
        if (wanted.isEmpty()) wanted.add(Layer.LayerKey.of(Layer.LayerType.POLYGONS));
        layerOrder.removeIf(k -> k.type() == Layer.LayerType.POLYGONS);
        layerOrder.addAll(Math.min(anchor, layerOrder.size()), wanted);
    }

    /** Re-orders the polygon-list layers by their POLYGONS keys in {@link #layerOrder}. */
    public void reorderPolygonLayersFromLayerOrder() {
        if (polygonManager == null) return;
        List<PolygonLayerManager.PolygonLayer> layers = polygonManager.getLayers();
        List<PolygonLayerManager.PolygonLayer> reordered = new ArrayList<>();
        for (Layer.LayerKey k : layerOrder) {
            if (k.type() != Layer.LayerType.POLYGONS || k.subId() == null) continue;
            for (PolygonLayerManager.PolygonLayer layer : layers) {
                if (layer.getLayerId().equals(k.subId()) && !reordered.contains(layer)) reordered.add(layer);
            }
        }
        for (PolygonLayerManager.PolygonLayer layer : layers) {
            if (!reordered.contains(layer)) reordered.add(layer);
        }
        // The manager's own list is rewritten, so this depends on getLayers returning that list
        // and not a copy.
        layers.clear();
        layers.addAll(reordered);
    }

    /**
     * The events layer currently being drawn, otherwise the edited events layer.
     */
    public EventsProcessing getEventsLayerInContext() {
        // While a layer is drawn it takes precedence, so code called during drawing sees that
        // layer instead of the edited one.
        return eventsLayerBeingDrawn != null ? eventsLayerBeingDrawn : editEventsLayer;
    }

    public void setEventsLayerInContext(EventsProcessing layer) {
        this.eventsLayerBeingDrawn = layer;
    }

    //The events layers
    public List<EventsProcessing> getEventsLayers() {
        return Collections.unmodifiableList(eventsLayers);
    }

    /** The events layer the events-tab controls currently edit. */
    public EventsProcessing getEditEventsLayer() {
        return editEventsLayer;
    }

    public void setEditEventsLayer(EventsProcessing layer) {
        // Null clears the edit layer; a layer not in the list is ignored.
        if (layer == null || eventsLayers.contains(layer)) {
            this.editEventsLayer = layer;
        }
    }

    public EventsProcessing getEventsLayerById(String layerId) {
        if (layerId == null) return editEventsLayer;
        for (EventsProcessing l : eventsLayers) {
            if (l.getLayerId().equals(layerId)) return l;
        }
        return null;
    }

    /**
     * Creates a new events layer in front of the others and makes it the edit layer.
     * The first events layer adopts the shared settings.
     */
    public EventsProcessing addEventsLayer(String name) {
        EventsProcessing layer = new EventsProcessing();
        layer.setName(name);
        layer.setExplicit(true);
        // Only the first events layer takes over the shared settings and stylers; later layers
        // keep the defaults of EventsProcessing.
        if (eventsLayers.isEmpty()) adoptEventsDefaults(layer);
        eventsLayers.add(0, layer);
        editEventsLayer = layer;
        syncEventsLayerKeys();
        return layer;
    }

    //Copies the shared settings and stylers onto the layer
    private void adoptEventsDefaults(EventsProcessing layer) {
        layer.setVehicleSize(vehicleSize);
        layer.setActivitySize(activitySize);
        layer.setPersonSize(personSize);
        layer.setDrawVehicles(drawVehicles);
        layer.setDrawActivities(drawActivities);
        layer.setDrawPersonsFromEvents(drawPersonsFromEvents);
        layer.setActivityAnimationScale(activityAnimationScale);
        layer.setTraceDurationSeconds(vehicleTraceManager.getTraceDurationSeconds());
        layer.setTraceWidth(vehicleTraceManager.getTraceWidth(), false);

        // The shared stylers are handed over to the layer, not copied, so they are replaced right
        // after to avoid two layers sharing one styler.
        if (vehicleStyler != null) layer.setVehicleStyler(vehicleStyler);
        if (activityStyler != null) layer.setActivityStyler(activityStyler);
        if (personStyler != null) layer.setPersonStyler(personStyler);

        //The handed-over stylers are replaced by fresh ones
        vehicleStyler = new StylerVehicle();
        activityStyler = new StylerActivityEvent();
        personStyler = new StylerPersonFromEvents();
    }

    /** Removes an events layer. */
    public void removeEventsLayer(EventsProcessing layer) {
        if (layer == null || !eventsLayers.contains(layer)) return;
        eventsLayers.remove(layer);
        if (editEventsLayer == layer) {
            // The front-most remaining layer becomes the edit layer, or null when none remain.
            editEventsLayer = eventsLayers.isEmpty() ? null : eventsLayers.get(0);
        }
        //Selections of the removed layer are dropped
        if (selectionModel != null) selectionModel.dropSelectionOfMissingEventsLayers();
        if (painter != null) painter.invalidateEventsCaches();
        syncEventsLayerKeys();
    }

    /** Position of an events layer in its list. */
    public int indexOfEventsLayer(EventsProcessing layer) {
        return eventsLayers.indexOf(layer);
    }

    /** Inserts a layer at a position, clamped to the list bounds. */
    public void insertEventsLayer(EventsProcessing layer, int index) {
        if (layer == null || eventsLayers.contains(layer)) return;
        int at = Math.max(0, Math.min(index, eventsLayers.size()));
        eventsLayers.add(at, layer);
        // An inserted layer only becomes the edit layer when none was set.
        if (editEventsLayer == null) editEventsLayer = layer;
        syncEventsLayerKeys();
    }

    //Installs an assignment run as an events layer, replacing the network's previous assignment
    //layer if there is one, and makes it the edited events layer.
    public EventsProcessing installAssignmentRun(EventsProcessing run, Network network) {
        if (run == null) return null;
        //Layer changes happen on the EDT
        if (!SwingUtilities.isEventDispatchThread()) {
            // Returns before the install has happened; callers off the EDT get the run back while
            // it is not yet in the list.
            SwingUtilities.invokeLater(() -> installAssignmentRun(run, network));
            return run;
        }
        //Bind the run to the network layer and the transit layer of its network
        NetworkLayer networkLayer = networkLayerHolding(network);
        // When the network belongs to no network layer, the run is bound to the edited network
        // layer, or left unbound if there is none.
        if (networkLayer == null) networkLayer = editNetworkLayer;   //fallback: the edited network layer
        if (networkLayer != null) run.setNetworkLayerId(networkLayer.getLayerId());
        TransitManager schedule = transitLayerForNetwork(network);
        if (schedule != null) run.setTransitLayerId(schedule.getLayerId());
        // A run already in the list is only rebound and made the edit layer; its name and position
        // stay unchanged.
        if (!eventsLayers.contains(run)) {
            run.setFromAssignment(true);
            run.setExplicit(true);
            EventsProcessing previous = null;
            // Only the first assignment layer of this network is replaced; assignment layers of
            // other networks stay.
            for (EventsProcessing candidate : eventsLayersForNetwork(network)) {
                if (candidate.isFromAssignment()) { previous = candidate; break; }
            }
            if (previous != null) {
                //The run takes the previous layer's name and position
                int at = eventsLayers.indexOf(previous);
                run.setName(previous.getName());
                // Replacing in place keeps the layer position, so the draw order of the events
                // layers does not change.
                eventsLayers.set(at, run);
                if (editEventsLayer == previous) editEventsLayer = run;
            } else {
                run.setName(nextAssignmentRunName());
                eventsLayers.add(0, run);   //front-most
            }
        }
        // Set even when the run was already present, so installing always makes it the edited
        // layer.
        editEventsLayer = run;
        //Selections of the replaced layer are dropped
        if (selectionModel != null) selectionModel.dropSelectionOfMissingEventsLayers();
        if (painter != null) painter.invalidateEventsCaches();
        syncEventsLayerKeys();
        if (appReference != null) appReference.rebuildLayerControls();
        repaint();
        return run;
    }

    //"Assignment <n>" for the next assignment run; the first one is the bare
    //"Assignment", and once a second run exists "Assignment" gains its number too
    private String nextAssignmentRunName() {
        Set<String> taken = new HashSet<>();
        EventsProcessing lonely = null;   // the bare-named assignment layer
        for (EventsProcessing layer : eventsLayers) {
            taken.add(layer.getName());
            if (layer.isFromAssignment() && "Assignment".equals(layer.getName())) lonely = layer;
        }
        // Renaming happens as a side effect of computing the name, so this must only be called
        // when a new run is really added.
        if (lonely != null) {   // second run: the first one becomes "Assignment 1"
            lonely.setName("Assignment 1");
            taken.remove("Assignment");
            taken.add(lonely.getName());
        }
        // Only the first assignment run gets the bare name; once a bare "Assignment" existed it
        // was just renamed, so numbering starts at 2, giving "Assignment 1" and "Assignment 2".
        if (!taken.contains("Assignment") && lonely == null) return "Assignment";
        // Skips numbers held by any events layer: with "Assignment 1" and "Assignment 2" taken,
        // the next run gets "Assignment 3".
        int i = lonely != null ? 2 : 1;
        String candidate = "Assignment " + i;
        while (taken.contains(candidate)) candidate = "Assignment " + (++i);
        return candidate;
    }

    /** Default name for the next events layer. */
    public String nextEventsLayerName() {
        Set<String> taken = new HashSet<>();
        for (EventsProcessing l : eventsLayers) taken.add(l.getName());
        return nextNumberedName(taken);
    }

    /** Whether any events layer currently holds data. */
    public boolean hasAnyEventsData() {
        for (EventsProcessing l : eventsLayers) {
            if (l.hasData()) return true;
        }
        return false;
    }

    /**
     * The events layer a picked vehicle was drawn from: the layer whose own state
     * at the current time equals this render object, or null.
     */
    public EventsProcessing getEventsLayerFor(VehicleMovementHandler.RenderableVehicle vehicle) {
        if (vehicle == null) return null;
        for (EventsProcessing layer : eventsLayers) {
            if (!layer.hasVehicleData()) continue;
            VehicleMovementHandler.RenderableVehicle own =
                    layer.getVehicleStateAtTime(vehicle.id(), currentTime, networkFor(layer));
            // The match is by equality with the state this layer computes now, so it only works
            // while the current time is unchanged since picking.
            if (own != null && own.equals(vehicle)) return layer;
        }
        return null;
    }

    public EventsProcessing getEventsLayerFor(PersonMovementHandler.RenderablePerson person) {
        if (person == null) return null;
        for (EventsProcessing layer : eventsLayers) {
            PersonMovementHandler pmh = layer.getPersonMovementHandler();
            if (pmh == null) continue;
            PersonMovementHandler.RenderablePerson own =
                    pmh.getPersonStateAtTime(person.id(), currentTime, networkFor(layer));
            if (own != null && own.equals(person)) return layer;
        }
        return null;
    }

    public EventsProcessing getEventsLayerFor(ActivityAnalysisHandler.PersonActivityInfo activity) {
        if (activity == null) return null;
        for (EventsProcessing layer : eventsLayers) {
            ActivityAnalysisHandler ah = layer.getActivityAnalysisHandler();
            if (ah == null) continue;
            Set<ActivityAnalysisHandler.PersonActivityInfo> active = ah.getActivitiesAtTimeIncremental(currentTime);
            if (active == null) continue;   //No activities in this layer at this time
            for (ActivityAnalysisHandler.PersonActivityInfo a : active) {
                // Identity is used, so only the exact object from this layer's active set matches.
                if (a == activity) return layer;
            }
        }
        return null;
    }

    /**
     * State of the vehicle at the current time in the first events layer
     * (front-most) that has one, or null.
     */
    private VehicleMovementHandler.RenderableVehicle findVehicleStateInAnyEventsLayer(Id<Vehicle> vehicleId) {
        for (EventsProcessing layer : eventsLayers) {
            if (!layer.hasVehicleData()) continue;
            VehicleMovementHandler.RenderableVehicle rv =
                    layer.getVehicleStateAtTime(vehicleId, getCurrentTime(), networkFor(layer));
            // The front-most layer with a state wins; layers behind it are not consulted.
            if (rv != null) return rv;
        }
        return null;
    }

    /** The transit layer bound to the events layer, or the default transit layer when unbound. */
    public TransitManager transitLayerFor(EventsProcessing eventsLayer) {
        if (eventsLayer == null) return getTransitManager();
        String boundId = eventsLayer.getTransitLayerId();
        if (boundId == null) return getTransitManager();
        // A bound id that matches no transit layer gives the result of getTransitLayerById rather
        // than the default layer.
        return getTransitLayerById(boundId);
    }

    /** The network layer holding this network instance, or null. */
    public NetworkLayer networkLayerHolding(Network network) {
        if (network == null) return null;
        for (NetworkLayer layer : networkLayers) {
            // Matched by identity, so an equal but different network instance is not found.
            if (layer.getNetwork() == network) return layer;
        }
        return null;
    }

    /** The transit layer whose schedule is this instance, or null. */
    public TransitManager transitLayerHolding(PtSchedule schedule) {
        if (schedule == null) return null;
        for (TransitManager layer : transitLayers) {
            if (layer.getTransitSchedule() == schedule) return layer;
        }
        return null;
    }

    /** Transit layer for the given network: the one owned by its network layer, otherwise the
     *  default transit layer if it is unbound or uses the same network. */
    public TransitManager transitLayerForNetwork(Network network) {
        NetworkLayer layer = networkLayerHolding(network);
        TransitManager owned = layer != null ? transitLayerOwning(layer.getLayerId()) : null;
        if (owned != null) return owned;
        TransitManager fallback = getTransitManager();
        if (fallback == null) return null;
        String boundId = fallback.getNetworkLayerId();
        // A default layer bound to "network-main" is treated the same as an unbound one.
        boolean unbound = boundId == null || "network-main".equals(boundId);
        // A default layer bound to some other network is only returned when that network is the
        // given instance.
        return unbound || networkFor(fallback) == network ? fallback : null;
    }

    // =========================================================================

    /**
     * Population layers with data for the given network. Layers bound to another network layer are
     * excluded; unbound layers and layers bound to "network-main" are included. If no network layer
     * holds the network, every population layer with data is returned.
     */
    public List<PopulationManager> populationLayersForNetwork(Network network) {
        NetworkLayer layer = networkLayerHolding(network);
        List<PopulationManager> own = new ArrayList<>();
        for (PopulationManager population : populationLayers) {
            if (!population.hasData()) continue;
            // Without a holding network layer there is no id to compare, so every layer with data
            // is accepted.
            if (layer == null) { own.add(population); continue; }
            String boundId = population.getNetworkLayerId();
            // A null binding or "network-main" counts as unbound and is shared by every network;
            // only a binding to a different layer id excludes the entry.
            if (boundId != null && !"network-main".equals(boundId)
                    && !boundId.equals(layer.getLayerId())) continue;
            own.add(population);
        }
        return own;
    }

    /** Loaded facilities layers for the given network — same pairing rules as {@link #populationLayersForNetwork}. */
    public List<FacilitiesManager> facilitiesLayersForNetwork(Network network) {
        NetworkLayer layer = networkLayerHolding(network);
        List<FacilitiesManager> own = new ArrayList<>();
        for (FacilitiesManager facilitiesLayer : facilitiesLayers) {
            if (!facilitiesLayer.isFacilitiesLoaded()) continue;
            if (layer == null) { own.add(facilitiesLayer); continue; }
            String boundId = facilitiesLayer.getNetworkLayerId();
            if (boundId != null && !"network-main".equals(boundId)
                    && !boundId.equals(layer.getLayerId())) continue;
            own.add(facilitiesLayer);
        }
        return own;
    }

    /**
     * True if any event run on the network has analyzed link volumes. {@code network == null}
     * counts every run.
     */
    public boolean hasLinkVolumeRunFor(Network network) {
        // A null network skips the pairing lookup and checks every events layer.
        for (EventsProcessing events : network == null ? eventsLayers : eventsLayersForNetwork(network)) {
            if (events.isLinkVolumesAnalyzed()) return true;
        }
        return false;
    }

    /** True if any run with analyzed public transit data is bound to the given schedule or to no
     *  schedule at all; {@code schedule == null} accepts any such run. */
    public boolean hasPublicTransitRunFor(TransitManager schedule) {
        for (EventsProcessing events : eventsLayers) {
            if (!events.isPublicTransitAnalyzed()) continue;
            // A null schedule means any analyzed run is enough, so the binding is not looked up.
            if (schedule == null) return true;
            TransitManager bound = events.getTransitLayerId() == null
                    ? null : getTransitLayerById(events.getTransitLayerId());
            // A run whose transit layer id resolves to no loaded schedule is treated like an
            // unbound run and still counts.
            if (bound != null && bound != schedule) continue;
            return true;
        }
        return false;
    }

    /**
     * Events layers for the given network, paired via their recorded networkLayerId like population
     * and facilities. If no network layer holds the network, every events layer is returned.
     */
    public List<EventsProcessing> eventsLayersForNetwork(Network network) {
        NetworkLayer layer = networkLayerHolding(network);
        List<EventsProcessing> own = new ArrayList<>();
        for (EventsProcessing events : eventsLayers) {
            if (layer == null) { own.add(events); continue; }
            String boundId = events.getNetworkLayerId();
            if (boundId != null && !"network-main".equals(boundId)
                    && !boundId.equals(layer.getLayerId())) continue;
            own.add(events);
        }
        return own;
    }

    /** The analyzed run for the given network layer: its chosen run if available, else the first candidate. */
    public EventsProcessing runFor(NetworkLayer networkLayer) {
        // A null layer also comes from runFor(Network) when no layer holds the network, so that
        // overload returns null in that case.
        if (networkLayer == null) return null;
        List<EventsProcessing> candidates = eventsLayersForNetwork(networkLayer.getNetwork());
        if (candidates.isEmpty()) return null;
        // The run id stored on the network layer takes precedence; if it names no current
        // candidate, the first candidate in eventsLayers order is used, so the order set by
        // reorderEventsLayersFromLayerOrder decides the default.
        String chosen = networkLayer.getRunLayerId(); // persisted pairing wins
        if (chosen != null) {
            for (EventsProcessing candidate : candidates) {
                if (chosen.equals(candidate.getLayerId())) return candidate;
            }
        }
        return candidates.get(0);
    }

    /** The analyzed run living on the given network, resolved via the holding layer. */
    public EventsProcessing runFor(Network network) {
        return runFor(networkLayerHolding(network));
    }

    /** The analyzed run for a renderer registered as a {@link NetworkBoundLayer}. */
    public EventsProcessing runForBoundLayer(NetworkBoundLayer layer) {
        return runFor(networkLayerFor(layer));
    }

    /** The link index of the renderer's bound network; falls back to the primary index when no
     *  network layer is found. */
    public Quadtree linkSpatialIndexFor(NetworkBoundLayer layer) {
        NetworkLayer bound = networkLayerFor(layer);
        // Falls back to the primary index when the bound id names no loaded network layer.
        return bound != null ? bound.getLinkSpatialIndex() : getLinkSpatialIndex();
    }

    /** Link offset of the renderer's bound network; falls back to the primary offset. */
    public double linkOffsetFor(NetworkBoundLayer layer) {
        NetworkLayer bound = networkLayerFor(layer);
        return bound != null ? bound.getLinkOffset() : getLinkOffset();
    }

    /** The network layer a renderer is bound to; unbound renderers and "network-main" map to the
     *  edit network layer. */
    public NetworkLayer networkLayerFor(NetworkBoundLayer layer) {
        if (layer == null) return editNetworkLayer;
        String boundId = layer.getNetworkLayerId();
        // A bound id that matches no network layer makes getNetworkLayerById decide the result,
        // which may be null; callers below fall back to the primary network in that case.
        if (boundId != null && !"network-main".equals(boundId)) {
            return getNetworkLayerById(boundId);
        }
        return editNetworkLayer;
    }

    /**
     * Position in layerOrder for a layer type: the first entry of that type if present; otherwise
     * before the first existing entry whose type comes later in the default order. Types missing
     * from the default order go to the end.
     */
    private int layerOrderAnchorFor(Layer.LayerType type) {
        // 1) exact type entries keep their place
        for (int i = 0; i < layerOrder.size(); i++) {
            // The first match is returned, so sub-entries of the same type stay grouped at the
            // position of the earliest one.
            if (layerOrder.get(i).type() == type) return i;
        }
        // 2) missing type: anchor before the first existing type that follows it in the default
        int defaultPosition = Layer.DEFAULT_LAYER_ORDER.indexOf(type);
        // A type absent from the default order has no rank to compare against, so it is appended.
        if (defaultPosition < 0) return layerOrder.size(); // unknown type even to the default
        for (int i = 0; i < layerOrder.size(); i++) {
            int otherPosition = Layer.DEFAULT_LAYER_ORDER.indexOf(layerOrder.get(i).type());
            // Example: default order [A, B, C], type B missing, layerOrder [A, C] gives index 1,
            // so B is placed between A and C.
            if (otherPosition > defaultPosition) return i;
        }
        return layerOrder.size(); // comes after every existing type -> end
    }

    /** Brings the entries of all events-based types in sync with the loaded event layers. */
    public void syncEventsLayerKeys() {
        syncEventsLayerKeys(Layer.LayerType.VEHICLES);
        syncEventsLayerKeys(Layer.LayerType.PERSONS);
        syncEventsLayerKeys(Layer.LayerType.ACTIVITIES);
        syncEventsLayerKeys(Layer.LayerType.SIGNALS_FROM_EVENTS);
        // Runs after the key sync so the events list follows the freshly rebuilt VEHICLES order;
        // only VEHICLES entries drive this order.
        reorderEventsLayersFromLayerOrder();
    }

    /**
     * Brings the sub-entries of the given type in sync with the loaded event layers: entries for
     * new layers are added before the existing ones, entries of vanished layers are dropped, and the
     * relative order of the remaining entries is preserved.
     */
    private void syncEventsLayerKeys(Layer.LayerType type) {
        // The anchor must be taken before this type's entries are removed below, otherwise the
        // type's own position would be lost.
        int anchor = layerOrderAnchorFor(type); // structural fallback for a missing type
        List<Layer.LayerKey> existing = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() != type) continue;
            for (EventsProcessing layer : eventsLayers) {
                // Only keys whose sub id matches a loaded layer survive, which drops vanished runs
                // and also the bare placeholder key that has no sub id.
                if (layer.getLayerId().equals(key.subId())) { existing.add(key); break; }
            }
        }
        List<Layer.LayerKey> wanted = new ArrayList<>();
        for (EventsProcessing layer : eventsLayers) {
            Layer.LayerKey key = Layer.LayerKey.of(type, layer.getLayerId());
            // Relies on LayerKey equality by type and sub id, so a key for an already listed run
            // is not added twice.
            if (!existing.contains(key)) wanted.add(key);
        }
        // Newcomers go in front, so a freshly loaded run appears at the top of its type's entries.
        // Example: existing [B, A] plus new run C gives [C, B, A].
        wanted.addAll(existing); // newcomers first, then the existing entries
        // With no events layers loaded, a bare key without sub id is kept so the type still has a
        // slot in layerOrder and keeps its position for later syncs.
        if (wanted.isEmpty()) wanted.add(Layer.LayerKey.of(type)); // stays addressable
        // Replace the type's entries at its position.
        layerOrder.removeIf(key -> key.type() == type);
        // The anchor was computed before removeIf, so it can exceed the shrunken list; clamping
        // keeps addAll in range. Removing this type's own entries never shifts entries in front of
        // the anchor, because the anchor is the type's first entry or a position before any of its
        // entries.
        layerOrder.addAll(Math.min(anchor, layerOrder.size()), wanted);
    }

    /**
     * Aligns eventsLayers with the order of their VEHICLES sub-entries in the layerOrder. Runs
     * without such an entry keep their relative order and follow behind.
     */
    public void reorderEventsLayersFromLayerOrder() {
        List<EventsProcessing> reordered = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() != Layer.LayerType.VEHICLES || key.subId() == null) continue;
            for (EventsProcessing layer : eventsLayers) {
                // The contains check keeps a run from being added twice when two VEHICLES entries
                // share its id.
                if (layer.getLayerId().equals(key.subId()) && !reordered.contains(layer)) {
                    reordered.add(layer);
                }
            }
        }
        // Runs with no VEHICLES entry are appended in their previous relative order, so no loaded
        // run is lost.
        for (EventsProcessing layer : eventsLayers) {
            if (!reordered.contains(layer)) reordered.add(layer);
        }
        // The list is refilled in place rather than replaced because the field is final and other
        // code may hold this same list.
        eventsLayers.clear();
        eventsLayers.addAll(reordered);
    }

    // ==================== MEASUREMENT TOOL ====================

    public void initMeasurementMode() {
        measurementPoints.clear();
        measurementDistance = 0.0;
        // The dialog is created once and reused; later calls only reset the points and distance
        // and show it again.
        if (measurementDialog == null) {
            createMeasurementDialog();
        }
        measurementDialog.setVisible(true);
        updateMeasurementDisplay();
        repaint();
    }

    public CountStation getCountBeingDragged() { return countBeingDragged; }

    public void setCountBeingDragged(CountStation c) { this.countBeingDragged = c; }

    public Link getCurrentSnapLink() { return currentSnapLink; }

    public void setCurrentSnapLink(Link l) { this.currentSnapLink = l;
        repaint();
    }

    /** Zooms to the loaded polygon layer's full extent. */
    public void zoomToPolygonLayerExtent() {
        if (polygonManager != null && polygonManager.hasData()) {
            zoomToMatsimEnvelope(polygonManager.getTotalExtent());
        }
    }

    private void createMeasurementDialog() {
        measurementDialog = new JDialog(appReference, "Measure Distance", false);
        measurementDialog.setLayout(new BorderLayout(15, 5));
        measurementDialog.setSize(420, 130);
        measurementDialog.setLocationRelativeTo(this);

        FlatSVGIcon rulerIcon = new FlatSVGIcon("logos/ruler.svg", 48, 48);
        JLabel logoLabel = new JLabel(rulerIcon);
        logoLabel.setBorder(new EmptyBorder(5, 10, 5, 0));
        measurementDialog.add(logoLabel, BorderLayout.WEST);

        JPanel controlsPanel = new JPanel(new GridLayout(2, 1));
        measurementDialog.add(controlsPanel, BorderLayout.CENTER);

        measurementLabel = new JLabel("Distance: 0.00 m");
        measurementLabel.setFont(new Font("SansSerif", Font.BOLD, 14));

        JButton copyButton = new JButton("Copy");
        copyButton.addActionListener(e -> {
            // Copies the bare number with two decimals and no unit, for example "123.46".
            String val = String.format("%.2f", measurementDistance);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(val), null);
        });

        JButton resetButton = new JButton("Reset");
        resetButton.addActionListener(e -> {
            measurementPoints.clear();
            measurementDistance = 0.0;
            updateMeasurementDisplay();
            repaint();
        });

        freehandCheckBox = new JCheckBox("Freehand (Drag)");
        freehandCheckBox.setToolTipText("If checked, dragging draws a continuous line. If unchecked, click to add straight segments.");

        JPanel topControlsRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        topControlsRow.add(measurementLabel);
        topControlsRow.add(copyButton);
        topControlsRow.add(resetButton);

        // Checkbox untereinander
        JPanel bottomControlsRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        bottomControlsRow.add(freehandCheckBox);

        controlsPanel.add(topControlsRow);
        controlsPanel.add(bottomControlsRow);

        // The dialog is hidden, not disposed, on close, so initMeasurementMode can show it again
        // without rebuilding it.
        measurementDialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        measurementDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the dialog while measuring also leaves measure mode, so the map does not
                // keep collecting points with no display.
                if (currentMode == Mode.MEASURE) {
                    setMode(Mode.SELECT);
                    appReference.restoreSelectModeState();
                }
            }
        });
    }

    private void updateMeasurementDisplay() {
        if (measurementLabel != null) {
            measurementLabel.setText(String.format("Dist: %.2f m", measurementDistance));
        }
    }

    public void addMeasurementPoint(Point2D screenPoint, boolean isFreehandDrag) {
        Point2D worldPos = viewState.screenToWorld(screenPoint);
        MStudioCoord nativeCoord;

        // Screen positions are in OSM display coordinates while the background is shown, so they
        // are converted back to network coordinates before measuring.
        if (drawOsmBackground && coordinateTransformer.isTransformNeeded()) {
            // Wir sind im OSM-Modus -> Transformiere zum MATSim-Koordinatensystem
            nativeCoord = coordinateTransformer.transformOsmToMatsim(new MStudioCoord(worldPos.getX(), worldPos.getY()));
        } else {
            // Wir sind im normalen MATSim-Modus
            nativeCoord = new MStudioCoord(worldPos.getX(), worldPos.getY());
        }
        // A failed transform drops the click rather than adding a point with no valid position.
        if (nativeCoord == null) return;

        // The first point adds no distance; each later point adds the straight-line distance from
        // the previous point, so the total is the polyline length.
        if (!measurementPoints.isEmpty()) {
            MStudioCoord last = measurementPoints.get(measurementPoints.size() - 1);
            // WICHTIG: Distanz in der Netzwerk-Einheit messen (MATSim = Meter)
            double dist = MStudioNetworkUtils.getEuclideanDistance(last, nativeCoord);
            // The distance is in network units, and the label shows it as meters.
            measurementDistance += dist;
        }

        measurementPoints.add(nativeCoord);
        updateMeasurementDisplay();
        repaint();
    }

    public void updateLastMeasurementPointForPreview(Point2D screenPoint) {
        // Nur Trigger zum Neuzeichnen
        repaint();
    }

    public List<MStudioCoord> getMeasurementPoints() { return measurementPoints; }

    public boolean isFreehandMeasurement() {
        return freehandCheckBox != null && freehandCheckBox.isSelected();
    }

    public void closeMeasurementDialog() {
        if (measurementDialog != null) measurementDialog.setVisible(false);
    }

    public MStudioCoord getDisplayCoord(MStudioCoord matsimCoord) {
        if (getDrawOsmBackground() && getCoordinateTransformer().isTransformNeeded()) {
            MStudioCoord displayCoord = getCoordinateTransformer().transformMatsimToOsm(matsimCoord);
            // If the transform fails, the network coordinate is drawn unchanged.
            return displayCoord != null ? displayCoord : matsimCoord;
        }
        return matsimCoord;
    }

    public Point getLastMousePosition() {
        return lastMousePosition;
    }

    public void setLastMousePosition(Point lastMousePosition) {
        this.lastMousePosition = lastMousePosition;
    }

    public PtStopFacility getStartStopForSnappedRoute() {
        return startStopForSnappedRoute;
    }
    public void setStartStopForSnappedRoute(PtStopFacility startStop) {
        this.startStopForSnappedRoute = startStop;
        getSelectionModel().notifyListener();
    }
    public void resetSnappedRouteBuildingState() {
        // Repaints only when a start stop was actually cleared.
        boolean changed = startStopForSnappedRoute != null;
        this.startStopForSnappedRoute = null;
        if (changed) {
            repaint();
        }
    }
    public void setActiveSnappedRoute(PtRoute route) {
        // Passing null ends route editing through the reset path instead of storing null.
        if (route == null) {
            resetActiveSnappedRoute();
            return;
        }
        this.activeSnappedRoute = route;
        this.isRouteSnappingInProgress = true;
        // The route becomes the only selection so the drag edits act on it.
        getSelectionModel().clearAndSelect(this.activeSnappedRoute);
        appReference.getInfoText().append("\nNow editing route: " + route.getId() + ". Drag to modify path.");
        repaint();
    }
    public void createSwitch(MStudioCoord centerCoord) {
        // All railway builders below need railsim mode and do nothing else when it is off.
        if (!appReference.isRailsimModeActive()) {
            JOptionPane.showMessageDialog(this, "Railsim mode is not active. Activate it in Config > Custom modules.", "Mode Error", JOptionPane.WARNING_MESSAGE);
            return;
        }
        double length = 100.0; // Länge der Weichen-Äste in Metern
        double angle = Math.toRadians(15); // 15 Grad Abzweigung

        // 1. Erstelle die drei Knoten
        Node baseNode = createAndAddNode(centerCoord);
        Node branchNode1 = createAndAddNode(new MStudioCoord(centerCoord.getX() + length, centerCoord.getY()));
        // Example: with length 100 and 15 degrees the branch ends about 96.6 right and 25.9 up
        // from the center.
        Node branchNode2 = createAndAddNode(new MStudioCoord(centerCoord.getX() + length * Math.cos(angle), centerCoord.getY() + length * Math.sin(angle)));

        // 2. Erstelle die sich gegenseitig ausschließenden Links
        String sharedResourceId = "switch_" + baseNode.getId().toString();

        // Both outgoing branches share one resource id, so only one of them can be used at a time.
        createAndAddRailLink(baseNode, branchNode1, sharedResourceId);
        createAndAddRailLink(baseNode, branchNode2, sharedResourceId);

        // 3. Erstelle die Rückwege-Links (getrennte Ressourcen)
        createAndAddRailLink(branchNode1, baseNode, "return_" + branchNode1.getId().toString());
        createAndAddRailLink(branchNode2, baseNode, "return_" + branchNode2.getId().toString());

        getAppReference().getInfoText().append("\nCreated switch with resource ID: " + sharedResourceId);
        // The link cache is cleared after adding links so the new links are drawn.
        painter.invalidateLinkCache();
        repaint();
        appReference.rebuildLayerControls();
    }

    public void createCrossing(MStudioCoord centerCoord) {
        if (!appReference.isRailsimModeActive()) { JOptionPane.showMessageDialog(this, "Railsim mode is not active.", "Mode Error", JOptionPane.WARNING_MESSAGE); return; }
        double armLength = 50.0;

        Node centerNode = createAndAddNode(centerCoord);
        Node nodeN = createAndAddNode(new MStudioCoord(centerCoord.getX(), centerCoord.getY() + armLength));
        Node nodeS = createAndAddNode(new MStudioCoord(centerCoord.getX(), centerCoord.getY() - armLength));
        Node nodeE = createAndAddNode(new MStudioCoord(centerCoord.getX() + armLength, centerCoord.getY()));
        Node nodeW = createAndAddNode(new MStudioCoord(centerCoord.getX() - armLength, centerCoord.getY()));

        String sharedResourceId = "crossing_" + centerNode.getId().toString();

        // Alle Links bekommen dieselbe, geteilte Ressource-ID
        createAndAddRailLink(nodeN, centerNode, sharedResourceId);
        createAndAddRailLink(centerNode, nodeN, sharedResourceId);
        createAndAddRailLink(nodeS, centerNode, sharedResourceId);
        createAndAddRailLink(centerNode, nodeS, sharedResourceId);
        createAndAddRailLink(nodeE, centerNode, sharedResourceId);
        createAndAddRailLink(centerNode, nodeE, sharedResourceId);
        createAndAddRailLink(nodeW, centerNode, sharedResourceId);
        createAndAddRailLink(centerNode, nodeW, sharedResourceId);

        getAppReference().getInfoText().append("\nCreated crossing with resource ID: " + sharedResourceId);
        painter.invalidateLinkCache();
        repaint();
        appReference.rebuildLayerControls();
    }

    public void createUnderpass(MStudioCoord centerCoord) {
        if (!appReference.isRailsimModeActive()) { JOptionPane.showMessageDialog(this, "Railsim mode is not active.", "Mode Error", JOptionPane.WARNING_MESSAGE); return; }
        double armLength = 50.0;

        Node centerNode = createAndAddNode(centerCoord);
        Node nodeN = createAndAddNode(new MStudioCoord(centerCoord.getX(), centerCoord.getY() + armLength));
        Node nodeS = createAndAddNode(new MStudioCoord(centerCoord.getX(), centerCoord.getY() - armLength));
        Node nodeE = createAndAddNode(new MStudioCoord(centerCoord.getX() + armLength, centerCoord.getY()));
        Node nodeW = createAndAddNode(new MStudioCoord(centerCoord.getX() - armLength, centerCoord.getY()));

        String resourceNS = "line_NS_" + centerNode.getId().toString();
        String resourceEW = "line_EW_" + centerNode.getId().toString();

        // Links für die Nord-Süd-Achse

        createAndAddRailLink(nodeN, centerNode, resourceNS);
        createAndAddRailLink(centerNode, nodeN, resourceNS);
        createAndAddRailLink(nodeS, centerNode, resourceNS);
        createAndAddRailLink(centerNode, nodeS, resourceNS);

        // Links für die Ost-West-Achse

        createAndAddRailLink(nodeE, centerNode, resourceEW);
        createAndAddRailLink(centerNode, nodeE, resourceEW);
        createAndAddRailLink(nodeW, centerNode, resourceEW);
        createAndAddRailLink(centerNode, nodeW, resourceEW);

        getAppReference().getInfoText().append("\nCreated underpass with separate resources.");
        painter.invalidateLinkCache();
        repaint();
        appReference.rebuildLayerControls();
    }

    public void createStation(MStudioCoord centerCoord) {
        if (!appReference.isRailsimModeActive()) { JOptionPane.showMessageDialog(this, "Railsim mode is not active.", "Mode Error", JOptionPane.WARNING_MESSAGE); return; }

        double switchTaperLength = 80.0; // Wie weit die Weichen auseinandergehen
        double platformLength = 200.0; // Wie lang die parallelen Gleise sind
        double trackSpacing = 20.0;      // Wie weit die Gleise auseinanderliegen

        // --- 1. Knoten erstellen ---
        // Weiche 1 (links)
        Node entryNode = createAndAddNode(new MStudioCoord(centerCoord.getX() - platformLength / 2 - switchTaperLength, centerCoord.getY()));
        // Gleise 1
        Node platform1StartNode = createAndAddNode(new MStudioCoord(centerCoord.getX() - platformLength / 2, centerCoord.getY()));
        // Gleise 2
        Node platform2StartNode = createAndAddNode(new MStudioCoord(centerCoord.getX() - platformLength / 2, centerCoord.getY() + trackSpacing));

        // Zielknoten der Gleise
        Node platform1EndNode = createAndAddNode(new MStudioCoord(centerCoord.getX() + platformLength / 2, centerCoord.getY()));
        Node platform2EndNode = createAndAddNode(new MStudioCoord(centerCoord.getX() + platformLength / 2, centerCoord.getY() + trackSpacing));

        // Weiche 2 (rechts)
        Node exitNode = createAndAddNode(new MStudioCoord(centerCoord.getX() + platformLength / 2 + switchTaperLength, centerCoord.getY()));

        // --- 2. Ressourcen-IDs definieren ---
        String entrySwitchResource = "switch_" + entryNode.getId().toString();
        String platform1Resource = "platform1_" + platform1StartNode.getId().toString();
        String platform2Resource = "platform2_" + platform2StartNode.getId().toString();
        String exitSwitchResource = "switch_" + exitNode.getId().toString();

        // --- 3. Alle Standard-Verbindungen erstellen ---
        // Linke Weiche -> Gleise 1
        createAndAddRailLink(entryNode, platform1StartNode, entrySwitchResource);
        // Linke Weiche -> Gleise 2
        createAndAddRailLink(entryNode, platform2StartNode, entrySwitchResource);

        // Durchgehende Gleis-Verbindungen
        // Gleise 1: von Anfang bis Ende
        createAndAddRailLink(platform1StartNode, platform1EndNode, platform1Resource);
        // Gleise 2: von Anfang bis Ende
        createAndAddRailLink(platform2StartNode, platform2EndNode, platform2Resource);

        // Gleise (rechtes Ende) -> Rechte Weiche
        createAndAddRailLink(platform1EndNode, exitNode, exitSwitchResource);
        createAndAddRailLink(platform2EndNode, exitNode, exitSwitchResource);

        getAppReference().getInfoText().append("\nCreated station layout with diagonal switches.");
        painter.invalidateLinkCache();
        repaint();
        appReference.rebuildLayerControls();
    }
    
	// ----------------------------------------------------------------------
    // Layer collections
    // ----------------------------------------------------------------------


    /**
     * Create a rail link with the given id between two nodes, add it to the
     * network and, when there is an edit network layer, to its link index.
     */
    private Link createAndAddRailLink(Node from, Node to, String resourceId, long explicitId) {
        Id<Link> newLinkId = Id.createIdForLink(String.valueOf(explicitId));
        Link newLink = new Link(newLinkId, from, to);
        // The length is the straight-line distance between the node coordinates, in the units of
        // the network CRS.
        newLink.setLengthMeters(MStudioNetworkUtils.getEuclideanDistance(from.getCoord(), to.getCoord()));
        newLink.setAllowedModes(Collections.singleton("rail"));
        newLink.getAttributes().putAttribute("railsimTrainCapacity", Integer.valueOf(1));
        newLink.getAttributes().putAttribute("railsimResourceId", resourceId);
        network().addLink(newLink);
        if (editNetworkLayer != null) {
            MStudioCoord fromCoord = newLink.getFromNode().getCoord();
            MStudioCoord toCoord = newLink.getToNode().getCoord();
            // Envelope sorts its x and y pairs itself, so the from and to order does not matter;
            // the index entry is the link's bounding box, and it is keyed by link id.
            Envelope linkEnvelope = new Envelope(fromCoord.getX(), toCoord.getX(), fromCoord.getY(), toCoord.getY());
            editNetworkLayer.getLinkSpatialIndex().insert(linkEnvelope, newLink.getId());
        }
        return newLink;
    }

    /** Create a rail link with the next free link id. */
    private Link createAndAddRailLink(Node from, Node to, String resourceId) {
        // The next id is max plus one; for example, a maximum of 41 gives link "42". This assumes
        // the link ids are numeric.
        return createAndAddRailLink(from, to, resourceId, getMaxLinkId() + 1L);
    }

	public MapBackground getMapBackground() {
			return mapBackground;
	}
	private final MapBackground mapBackground = new MapBackground();
	
	 public Color getBackgroundColor() { return backgroundColor; }
	    public void setBackgroundColor(Color c) {
	        this.backgroundColor = c;
	        repaint();
	    }

	public void setTileOpacity(float opacity) {
			mapBackground.setTileOpacity(opacity);
			repaint();
		}

    public void setBackgroundPattern(MapBackground.Pattern pattern) {
			mapBackground.setPattern(pattern);
			repaint();
		}

    public void setBackgroundGridGapMetres(double gap) {
			mapBackground.setGridGapMetres(gap);
			repaint();
		}

    /** Snapshot the map colour and the map background settings. */
	public MapBackground.Config exportBackgroundConfig() {
			return mapBackground.exportConfig(backgroundColor);
		}

    /** Apply a loaded background config. */
	public void importBackgroundConfig(MapBackground.Config cfg) {
			if (cfg == null)
				return;
			mapBackground.importConfig(cfg);
			// A config without a colour keeps the current one, so older configs do not reset it to
			// null.
			if (cfg.backgroundColor != null)
				backgroundColor = cfg.backgroundColor;
			repaint();
		}

	// Points of the path currently being drawn.
	private final List<Point2D> currentPathPoints = new ArrayList<>();

    public List<Point2D> getCurrentPathPoints() {
        return currentPathPoints;
    }

    public void resetMultipleNodeLinkDrawingState() {
        if (!currentPathPoints.isEmpty()) {
            currentPathPoints.clear();
            repaint();
        }
    }

    public void onDataChanged() {
        // Settle any pending CRS change; re-projected layers need fresh positions.
        if (crsService.settlePending()) {
            invalidateCachedPositions();
        }
        clearStopModeCaches();
        // Invalidate the paint caches so the next paint works from fresh data.
        painter.invalidateTransitLineCache();
        painter.invalidateStopCache();
        painter.invalidateLinkCache();
        painter.invalidatePlanLegCache();
        painter.invalidatePlanActivityCache();
        painter.invalidateFacilityCache();
        // Indices are rebuilt after the caches are invalidated and before the app is notified, so
        // listeners already see fresh indices.
        buildAllSpatialIndices();
        if (appReference != null) appReference.notifyDataChanged();
        repaint();
    }
    
    /**
     * Build spatial indices (Quadtree) for all loaded layer data.
     */
    private void buildAllSpatialIndices() {
        // Network layers.
        for (NetworkLayer layer : networkLayers) {
            layer.buildSpatialIndices();
        }
        // Counts — (re)point each layer at its bound Network before indexing.
        for (CountsManager layer : countsLayers) {
            // Counts are pointed at their bound network again first, since a reload can replace
            // the Network object their index is built from.
            Network n = networkFor(layer);
            if (n != null) layer.setNetwork(n);
            layer.buildSpatialIndex();
        }
        // DRT stops.
        for (DrtStopsManager layer : drtStopsLayers) {
            layer.buildSpatialIndex();
        }
        // XY-Time.
        for (XyTimeManager layer : xyTimeLayers) {
            layer.buildSpatialIndex();
        }
        // Transit layers — a layer that owns a network layer is first pointed at
        // its bound Network; route bounds come from the painter when there is one.
        for (TransitManager layer : transitLayers) {
            // Only a transit layer that owns a network layer is rebound; other transit layers keep
            // the network they already have.
            if (networkLayerIdOwnedBy(layer) != null) {
                Network n = networkFor(layer);
                if (n != null) layer.setNetwork(n);
            }
            // With no painter, null is passed, and route bounds must come from the layer itself.
            layer.buildSpatialIndices(painter != null
                    ? painter::getRouteNativeBounds : null);
        }
        // Facility layers — each builds its own spatial index.
        for (FacilitiesManager layer : facilitiesLayers) {
            layer.buildSpatialIndex();
        }
        // Plan layers — activity + leg quadtrees per layer.
        for (PopulationManager layer : populationLayers) {
            layer.buildSpatialIndices();
        }
    }

    /**
	 * Active facility manager — thin delegation only.
	 */
    public FacilitiesManager getFacilitiesManager() { return editFacilitiesLayer; }

    // ---- Facility layers ----

    public List<FacilitiesManager> getFacilitiesLayers() { return Collections.unmodifiableList(facilitiesLayers); }
    public FacilitiesManager getEditFacilitiesLayer() { return editFacilitiesLayer; }

    public void setEditFacilitiesLayer(FacilitiesManager layer) {
        if (layer != null && facilitiesLayers.contains(layer)) editFacilitiesLayer = layer;
    }

    public FacilitiesManager getFacilitiesLayerById(String layerId) {
        // A null id means the first layer; in a non-empty list this is the layer added most
        // recently at the front, or the one placed there by reordering.
        if (layerId == null) return facilitiesLayers.isEmpty() ? null : facilitiesLayers.get(0);
        for (FacilitiesManager layer : facilitiesLayers) {
            if (layer.getLayerId().equals(layerId)) return layer;
        }
        return null;
    }

    /**
     * The layer whose facilities hold this very facility object under its id.
     * Falls back to the edit layer.
     *
     * @param facility the facility whose owner we want
     * @return the owning layer, or the edit layer
     */
    public FacilitiesManager getFacilitiesLayerFor(Facility facility) {
        if (facility != null) {
            for (FacilitiesManager layer : facilitiesLayers) {
                if (layer.getFacilities() != null
                        && layer.getFacilities().getFacilities().get(facility.getId()) == facility) {
                    return layer;
                }
            }
        }
        return editFacilitiesLayer;
    }

    /** Add a new (empty, explicit) facility layer and return it. */
    public FacilitiesManager addFacilitiesLayer(String name) {
        FacilitiesManager layer = new FacilitiesManager(name);
        layer.setExplicit(true);
        facilitiesLayers.add(0, layer);
        syncFacilitiesLayerKeys();
        return layer;
    }

    /**
     * Remove a facility layer. The last remaining facility layer cannot be
     * removed.
     */
    public void removeFacilitiesLayer(FacilitiesManager layer) {
        // At least one layer always stays, so the edit layer can always be set again from index 0.
        if (layer == null || facilitiesLayers.size() <= 1) return;
        facilitiesLayers.remove(layer);
        // Read after the removal, so the new edit layer is the first remaining one.
        if (editFacilitiesLayer == layer) editFacilitiesLayer = facilitiesLayers.get(0);
        syncFacilitiesLayerKeys();
        if (painter != null) painter.invalidateFacilityCache();
    }

    /** Index of a facility layer, or -1. */
    public int indexOfFacilitiesLayer(FacilitiesManager layer) {
        return facilitiesLayers.indexOf(layer);
    }

    /**
     * Re-insert a layer removed by {@link #removeFacilitiesLayer} at the given
     * position, and rebuild its index. A no-op if the layer is already present.
     */
    public void insertFacilitiesLayer(FacilitiesManager layer, int index) {
        if (layer == null || facilitiesLayers.contains(layer)) return;
        // The index is clamped to [0, size]; for example index 7 with three layers inserts at 3,
        // and -2 inserts at 0.
        int at = Math.max(0, Math.min(index, facilitiesLayers.size()));
        facilitiesLayers.add(at, layer);
        // The index is rebuilt because the layer may have changed while it was outside the list
        // and buildAllSpatialIndices did not cover it.
        layer.buildSpatialIndex();
        syncFacilitiesLayerKeys();
        if (painter != null) painter.invalidateFacilityCache();
    }

    /**
     * The default name for a new facility layer, one not taken by any existing
     * facility layer.
     */
    public String nextFacilitiesLayerName() {
        java.util.Set<String> taken = new java.util.HashSet<>();
        for (FacilitiesManager layer : facilitiesLayers) taken.add(layer.getName());
        return nextNumberedName(taken);
    }

    /**
     * True when any facility layer actually has data loaded.
     */
    public boolean hasAnyFacilitiesData() {
        for (FacilitiesManager layer : facilitiesLayers) {
            if (layer.isFacilitiesLoaded()) return true;
        }
        return false;
    }

    /**
     * The facility layers that could supply a population's activities. Only
     * layers that actually carry data are candidates.
     *
     * <p>When both the population and a facility layer name a real network they
     * must match. A layer without one, or bound to the generic "network-main",
     * is compatible with anything.</p>
     */
    public List<FacilitiesManager> facilitiesLayersFor(PopulationManager populationLayer) {
        List<FacilitiesManager> loaded = new ArrayList<>();
        for (FacilitiesManager candidate : facilitiesLayers) {
            if (candidate.isFacilitiesLoaded()) loaded.add(candidate);
        }
        if (populationLayer == null) return loaded;

        String populationNetwork = normalizedNetworkLayerId(populationLayer.getNetworkLayerId());
        // A population with no real network accepts every loaded layer, without filtering.
        if (populationNetwork == null) return loaded;

        List<FacilitiesManager> sameNetwork = new ArrayList<>();
        for (FacilitiesManager candidate : loaded) {
            String facilitiesNetwork = normalizedNetworkLayerId(candidate.getNetworkLayerId());
            // A facilities layer with no network, or bound to "network-main", counts as compatible
            // with every population.
            if (facilitiesNetwork == null || facilitiesNetwork.equals(populationNetwork)) {
                sameNetwork.add(candidate);
            }
        }
        // With nothing compatible, offer all loaded ones.
        return sameNetwork.isEmpty() ? loaded : sameNetwork;
    }

    /**
     * The facility layer a population should resolve its activities against: the
     * one it is bound to if that is compatible, else the only candidate, else
     * null. Does not change the binding.
     */
    public FacilitiesManager facilitiesLayerFor(PopulationManager populationLayer) {
        if (populationLayer == null) return null;
        List<FacilitiesManager> candidates = facilitiesLayersFor(populationLayer);
        String boundId = populationLayer.getFacilitiesLayerId();
        // getFacilitiesLayerById(null) would return the first layer, so a null binding is mapped
        // to null here rather than passed on.
        FacilitiesManager bound = (boundId == null) ? null : getFacilitiesLayerById(boundId);
        // The bound layer is used only if it is still a candidate; a binding to a layer with no
        // data, or to a layer on another network, is ignored.
        if (bound != null && candidates.contains(bound)) return bound;
        // With no valid binding, the choice is made only when it is unambiguous; two or more
        // candidates give null.
        if (candidates.size() == 1) return candidates.get(0);
        return null;
    }

    /**
     * The population layers with data that resolve their activities in this
     * facilities layer.
     */
    public List<PopulationManager> populationLayersResolvingIn(FacilitiesManager facilitiesLayer) {
        List<PopulationManager> dependents = new ArrayList<>();
        if (facilitiesLayer == null) return dependents;
        for (PopulationManager population : populationLayers) {
            if (!population.hasData()) continue;
            if (facilitiesLayerFor(population) == facilitiesLayer) dependents.add(population);
        }
        return dependents;
    }

    /**
     * The facilities in a layer that carry a link id, either set directly or as
     * a "linkId" attribute.
     */
    public List<Facility> facilitiesNamingALink(FacilitiesManager facilitiesLayer) {
        List<Facility> named = new ArrayList<>();
        if (facilitiesLayer == null || facilitiesLayer.getFacilities() == null) return named;
        for (Facility f : facilitiesLayer.getFacilities().getFacilities().values()) {
            boolean hasId = (f.getLinkId() != null)
                || (f.getAttributes() != null && f.getAttributes().getAttribute("linkId") != null);
            if (hasId) named.add(f);
        }
        return named;
    }

    /**
     * Clear the link id, and the "linkId" attribute, of every facility in the
     * layer that names a link, and return those facilities.
     */
    public List<Facility> clearFacilityLinkIds(FacilitiesManager facilitiesLayer) {
        // The returned facilities are the ones changed, so the caller can restore their ids.
        List<Facility> changed = facilitiesNamingALink(facilitiesLayer);
        for (Facility f : changed) {
            f.setLinkId(null);
            if (f.getAttributes() != null) f.getAttributes().removeAttribute("linkId");
        }
        return changed;
    }

    /**
     * Point a facilities layer at another network layer, and return the
     * populations resolving in it; these are moved to the same network and bound
     * explicitly to the facilities layer.
     */
    public List<PopulationManager> reassignFacilitiesLayerToNetwork(
            FacilitiesManager facilitiesLayer, NetworkLayer target) {
        // Dependants are collected before the network is changed, because changing it can alter
        // which layer facilitiesLayerFor picks.
        List<PopulationManager> dependants = populationLayersResolvingIn(facilitiesLayer);
        if (facilitiesLayer == null || target == null) return dependants;

        facilitiesLayer.setNetworkLayerId(target.getLayerId());
        for (PopulationManager dependant : dependants) {
            dependant.setNetworkLayerId(target.getLayerId());
            // The binding is set explicitly, so the population keeps resolving in this layer even
            // if more candidates show up on the new network.
            dependant.setFacilitiesLayerId(facilitiesLayer.getLayerId());
        }
        return dependants;
    }

    /** The comparable form of a layer's network id, or null for none or "network-main". */
    private static String normalizedNetworkLayerId(String boundId) {
        return (boundId == null || "network-main".equals(boundId)) ? null : boundId;
    }

    /**
     * Ensure there is one {@link Layer.LayerType#FACILITIES} key in the order per
	 * facilities layer, placed as one block at the facilities anchor.
	 */
    public void syncFacilitiesLayerKeys() {
        int anchor = layerOrderAnchorFor(Layer.LayerType.FACILITIES);
        // Keep the facilities keys that still belong to a layer, in their current order;
        // new layers' keys go in front of them.
		List<Layer.LayerKey> existing = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() != Layer.LayerType.FACILITIES) continue;
            for (FacilitiesManager layer : facilitiesLayers) {
                if (layer.getLayerId().equals(key.subId())) { existing.add(key); break; }
            }
        }
        List<Layer.LayerKey> wanted = new ArrayList<>();
        for (FacilitiesManager layer : facilitiesLayers) {
            Layer.LayerKey key = Layer.LayerKey.of(Layer.LayerType.FACILITIES, layer.getLayerId());
            if (!existing.contains(key)) wanted.add(key);
        }
        // New layers' keys come first, then the surviving keys in their current order; a layer
        // added with add(0, ...) therefore ends up at the front of the block.
        wanted.addAll(existing);

        // Every facilities key is dropped, including keys of removed layers and any without a
        // subId, then the rebuilt block is put back as one contiguous run.
        layerOrder.removeIf(key -> key.type() == Layer.LayerType.FACILITIES);
        // Clamp the anchor: removing this family's keys can shrink the order below the anchor
        // position, and List.addAll would throw IndexOutOfBoundsException for an index past the
        // end.
        layerOrder.addAll(Math.min(anchor, layerOrder.size()), wanted);
        reorderFacilitiesLayersFromLayerOrder();
    }

    /**
     * Reorder the facilities list to match the order of the facilities keys in
	 * the layer order.
	 */
    public void reorderFacilitiesLayersFromLayerOrder() {
        List<FacilitiesManager> reordered = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() != Layer.LayerType.FACILITIES || key.subId() == null) continue;
            for (FacilitiesManager layer : facilitiesLayers) {
                // The contains check keeps a layer from being added twice when the order holds
                // duplicate keys for the same id.
                if (layer.getLayerId().equals(key.subId()) && !reordered.contains(layer)) {
                    reordered.add(layer);
                }
            }
        }
        // Layers without a key go at the end, so nothing goes missing.
        for (FacilitiesManager layer : facilitiesLayers) {
            if (!reordered.contains(layer)) reordered.add(layer);
        }
        // The list is refilled in place, not replaced, because it is final and getFacilitiesLayers
        // hands out a live unmodifiable view of it.
        facilitiesLayers.clear();
        facilitiesLayers.addAll(reordered);
    }

    // ----- Convenience single-layer bridge for the painter / app wiring -----
	public void setFacilitiesManager(FacilitiesManager fm) {
        facilitiesLayers.clear();
        // A null manager is replaced with an empty one, so the list is never empty and the edit
        // layer is never null after this call.
        facilitiesLayers.add(fm != null ? fm : new FacilitiesManager());
        editFacilitiesLayer = facilitiesLayers.get(0);
        editFacilitiesLayer.buildSpatialIndex();
        syncFacilitiesLayerKeys();
        // The painter's facility cache refers to the old layer objects; drop it.
        buildAllSpatialIndices();
        if (painter != null) painter.invalidateFacilityCache();
        repaint();
    }

    /** Spatial index of the edit facility layer, or an empty one. */
    public Quadtree getFacilitySpatialIndex() {
        // With no edit layer, a new empty Quadtree is returned, so an insert into it is lost.
        return editFacilitiesLayer != null
	            ? editFacilitiesLayer.getSpatialIndex()
	            : new Quadtree();
    }

    // ----------------------------------------------------------------------
    // Property delegation
    // ----------------------------------------------------------------------

    /**
     * True when any facility layer is visible; the setter applies to every
	 * facility layer.
	 */
    public boolean getDrawFacilities() {
        for (FacilitiesManager layer : facilitiesLayers) if (layer.isVisible()) return true;
        return false;
    }
    public void setDrawFacilities(boolean v) {
        for (FacilitiesManager layer : facilitiesLayers) layer.setVisible(v);
        if (painter != null) painter.invalidateFacilityCache();
        repaint();
    }
    public boolean getDrawFacilityConnectors() {
        // The getter reads only the edit layer, while the setter writes to every layer; the two
        // can disagree if layers were set one by one.
        return editFacilitiesLayer != null && editFacilitiesLayer.isDrawConnectors();
    }
    public void setDrawFacilityConnectors(boolean v) {
        for (FacilitiesManager layer : facilitiesLayers) layer.setDrawConnectors(v);
        if (painter != null) painter.invalidateFacilityCache();
        repaint();
    }
    public double getFacilitySize() {
        // 20.0 is returned only when there is no edit layer.
        return editFacilitiesLayer != null ? editFacilitiesLayer.getSize() : 20.0;
    }
    public void setFacilitySize(double s) {
        if (editFacilitiesLayer != null) editFacilitiesLayer.setSize(s);
        if (painter != null) painter.invalidateFacilityCache();
        repaint();
    }
    public StylerFacility getFacilityStyler() {
        return editFacilitiesLayer != null ? editFacilitiesLayer.getStyler() : new StylerFacility();
    }
    public void setFacilityStyler(StylerFacility s) {
        // Only the edit layer gets the styler, unlike visibility and connectors, which apply to
        // every layer.
        if (editFacilitiesLayer != null) editFacilitiesLayer.setStyler(s);
        if (painter != null) painter.invalidateFacilityCache();
    }
    
    // ----------------------------------------------------------------------
    // Plan-element spatial index accessors
    // ----------------------------------------------------------------------

    public Quadtree getPlanActivitySpatialIndex() {
        return editPopulationLayer != null
	            ? editPopulationLayer.getActivitySpatialIndex()
	            : new Quadtree();
    }
    public Quadtree getPlanLegSpatialIndex() {
        return editPopulationLayer != null
	            ? editPopulationLayer.getLegSpatialIndex()
	            : new Quadtree();
    }

    // ----------------------------------------------------------------------
    // Convenience bridge — active manager accessors.
    // ----------------------------------------------------------------------
    public PopulationManager getPopulationManager() { return editPopulationLayer; }

    // =====================================================================
    // Multiple population layers — lookup, naming, add/remove
    // =====================================================================

    /** Replace the population layer list with one holding a single manager. */
	public void setPopulationManager(PopulationManager pm) {
        populationLayers.clear();
        // As with facilities, null becomes an empty manager, so there is always one population
        // layer to edit.
        populationLayers.add(pm != null ? pm : new PopulationManager());
        editPopulationLayer = populationLayers.get(0);
        syncPopulationLayerKeys();
        buildAllSpatialIndices();
        if (painter != null) painter.invalidatePlanLegCache();
        if (painter != null) painter.invalidatePlanActivityCache();
        repaint();
    }

    public List<PopulationManager> getPopulationLayers() {
        return Collections.unmodifiableList(populationLayers);
    }

    public PopulationManager getEditPopulationLayer() { return editPopulationLayer; }

    public void setEditPopulationLayer(PopulationManager layer) {
        if (layer != null && populationLayers.contains(layer)) editPopulationLayer = layer;
    }

    public PopulationManager getPopulationLayerById(String layerId) {
        if (layerId == null) return populationLayers.isEmpty() ? null : populationLayers.get(0);
        for (PopulationManager layer : populationLayers) {
            if (layer.getLayerId().equals(layerId)) return layer;
        }
        return null;
    }

    /**
     * Resolve a plan-element id to the live element it names, or null when
     * the id has no layer, the layer is gone, the plan is not found, or the
     * index no longer points at an element.
     */
    public PlanElement planElementOf(PlanElementId id) {
        if (id == null || id.layerId() == null) return null;
        // Going through getPopulationLayerById means a layer id that is no longer present yields
        // null, not the first layer, because the id is non-null here.
        PopulationManager owner = getPopulationLayerById(id.layerId());
        if (owner == null) return null;
        Plan plan = owner.planOf(id);
        // The index is checked against the current element count because the plan can shrink after
        // the id was made; an out-of-range id gives null instead of an exception.
        if (plan == null || id.elementIndex() < 0 || id.elementIndex() >= plan.getPlanElements().size()) {
            return null;
        }
        return plan.getPlanElements().get(id.elementIndex());
    }

    /**
     * The population layer that owns a person. Falls back to the edit layer.
     */
    public PopulationManager getPopulationLayerFor(Person person) {
        if (person != null) {
            for (PopulationManager layer : populationLayers) {
                if (layer.owns(person)) return layer;
            }
        }
        return editPopulationLayer;
    }

    /**
     * Every person in every loaded population, in layer order.
     */
    public Iterable<Person> allPersonsOfAllPopulations() {
        List<Person> all = new ArrayList<>();
        for (PopulationManager layer : populationLayers) {
            if (layer.getPopulation() != null) {
                all.addAll(layer.getPopulation().getPersons().values());
            }
        }
        return all;
    }

    /** Add a new (empty, explicit) population layer and return it. */
	public PopulationManager addPopulationLayer(String name) {
        PopulationManager layer = new PopulationManager(name);
        layer.setExplicit(true);
        populationLayers.add(0, layer);
        syncPopulationLayerKeys();
        return layer;
    }

    /**
     * Remove a population layer. The last one cannot be removed — there is
     * always a defined edit layer.
     */
	public void removePopulationLayer(PopulationManager layer) {
        // The last layer always stays, so editPopulationLayer is never left pointing at a removed
        // layer.
        if (layer == null || populationLayers.size() <= 1) return;
        populationLayers.remove(layer);
        if (editPopulationLayer == layer) editPopulationLayer = populationLayers.get(0);
        syncPopulationLayerKeys();
    }

    /** Index of a population layer in {@link #populationLayers}, or -1. */
    public int indexOfPopulationLayer(PopulationManager layer) {
        return populationLayers.indexOf(layer);
    }

    /** Re-insert a removed population layer at {@code index} (undo of a delete). */
    public void insertPopulationLayer(PopulationManager layer, int index) {
        if (layer == null || populationLayers.contains(layer)) return;
        // The same clamp as insertFacilitiesLayer, so any index is accepted.
        int at = Math.max(0, Math.min(index, populationLayers.size()));
        populationLayers.add(at, layer);
        layer.buildSpatialIndices();
        syncPopulationLayerKeys();
    }

    /**
     * The default name for a new population layer, one not taken by any
     * existing population layer.
     */
    public String nextPopulationLayerName() {
        java.util.Set<String> taken = new java.util.HashSet<>();
        for (PopulationManager layer : populationLayers) taken.add(layer.getName());
        return nextNumberedName(taken);
    }

    /** True when any population layer actually has data loaded. */
    public boolean hasAnyPopulationData() {
        for (PopulationManager layer : populationLayers) {
            if (layer.hasData()) return true;
        }
        return false;
    }

    /**
     * Keep one activities key and one legs key per population layer in the
     * layer order, dropping keys of layers that are gone, then reorder the
     * population layers to match.
     */
	public void syncPopulationLayerKeys() {
        syncPopulationSlots(Layer.LayerType.ACTIVITIES_FROM_PLANS);
        // Activities and legs are separate key types, so each population layer has two entries in
        // the order, each kept in its own block.
        syncPopulationSlots(Layer.LayerType.LEGS_FROM_PLANS);
        // The list order follows the activities keys first, because that block is visited first;
        // the legs keys only affect layers with no activities key.
        reorderPopulationLayersFromLayerOrder();
    }

    private void syncPopulationSlots(Layer.LayerType type) {
        // The anchor is read before this type's keys are removed, so it is the position in the
        // order as it stood on entry.
        int anchor = layerOrderAnchorFor(type);
        List<Layer.LayerKey> existing = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() != type) continue;
            for (PopulationManager layer : populationLayers) {
                if (layer.getLayerId().equals(key.subId())) { existing.add(key); break; }
            }
        }
        List<Layer.LayerKey> wanted = new ArrayList<>();
        for (PopulationManager layer : populationLayers) {
            Layer.LayerKey key = Layer.LayerKey.of(type, layer.getLayerId());
            if (!existing.contains(key)) wanted.add(key);
        }
        wanted.addAll(existing);

        layerOrder.removeIf(key -> key.type() == type);
        // Same clamp as for facilities; the anchor is taken before this type's keys are removed,
        // so it can exceed the shrunken list.
        layerOrder.addAll(Math.min(anchor, layerOrder.size()), wanted);
    }



    /**
     * Sorts populationLayers to follow the activity-plan keys in layerOrder; each layer is added
     * at most once, and layers with no matching key keep their relative order at the end.
     */
    public void reorderPopulationLayersFromLayerOrder() {
        List<PopulationManager> reordered = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() == Layer.LayerType.ACTIVITIES_FROM_PLANS && key.subId() != null) {
                for (PopulationManager p : populationLayers) {
                    if (p.getLayerId().equals(key.subId()) && !reordered.contains(p))
                        reordered.add(p);
                }
            }
        }

        // Fallback: nicht zugeordnete Ebenen hinten anfügen
        for (PopulationManager p : populationLayers) {
            if (!reordered.contains(p))
                reordered.add(p);
        }
        // The list is refilled in place rather than replaced, so any holder of this list sees the
        // new order.
        populationLayers.clear();
        populationLayers.addAll(reordered);
    }

    /**
     * Zeichenschalter der Plan-Ebenen (bei mehreren Plan-Ebenen
     * steuern sie alle zusammen).
     */
    public boolean getDrawPlanActivities() {
        // Reports true if any plan layer draws activities; with no population layers it is false.
        for (PopulationManager m : populationLayers)
            if (m.getDrawActivities())
                return true;
        return false;
    }
    /**
     * The setting goes to every plan layer, so they all switch together.
     */
    public void setDrawPlanActivities(boolean v) {
        for (PopulationManager m : populationLayers)
            m.setDrawActivities(v);
        repaint();
    }
    public boolean getDrawPlanLegs() {
        for (PopulationManager m : populationLayers)
            if (m.getDrawLegs())
                return true;
        return false;
    }
    public void setDrawPlanLegs(boolean v) {
        for (PopulationManager m : populationLayers)
            m.setDrawLegs(v);
        repaint();
    }

    /**
     * Without an editable plan layer, 40.0 is returned and a set call only clears the painter
     * cache.
     */
    public double getPlanActivitySize() {
        return editPopulationLayer != null ? editPopulationLayer.getActivitySize() : 40.0;
    }
    public void setPlanActivitySize(double s) {
        if (editPopulationLayer != null) {
            editPopulationLayer.setActivitySize(s);
        }
        // The cached activity shapes depend on the size, so they are discarded before repainting.
        if (painter != null) painter.invalidatePlanActivityCache();
        repaint();
    }

    public double getPlanLegWidth() {
        return editPopulationLayer != null ? editPopulationLayer.getLegWidth() : 1.0;
    }
    public void setLegWidth(double w) {
        if (editPopulationLayer != null) {
            editPopulationLayer.setLegWidth(w);
        }
        // The cached leg shapes depend on the width, so they are discarded before repainting.
        if (painter != null) painter.invalidatePlanLegCache();
        repaint();
    }

    public StylerActivityPlan getActivityFromPlanStyler() {
        // Without an editable layer a new styler is returned, so changes made to it are not kept.
        return editPopulationLayer != null
                ? editPopulationLayer.getActivityStyler() : new StylerActivityPlan();
    }

    public StylerLegPlan getPlanLegStyler() {
        return editPopulationLayer != null
                ? editPopulationLayer.getLegStyler() : new StylerLegPlan();
    }

    public List<PlanActivity> getCurrentPlanActivities() {
        return currentPlanActivities;
    }

    public Person getCurrentPersonForPlan() {
        return currentPersonForPlan;
    }

    public Plan getCurrentPlan() {
        return currentPlan;
    }

    public List<Layer.LayerKey> getLayerOrder() {
        return layerOrder;
    }

    /**
     * The list is stored as given, not copied, and the count layer keys are synchronised with it.
     */
    public void setLayerOrder(List<Layer.LayerKey> layerOrder) {
        this.layerOrder = layerOrder;
        syncCountsLayerKeys();
    }

    public RailsimDynamicLinkAttributes getRailsimDynamicLinkAttributes() {
        return dynamicLinkAttributes;
    }

    public void setTripStyler(StylerTrip s) {
        tripsLayerManager.setRawStyler(s); repaint();
    }

    public void setTripZoneStyler(StylerTripZone s) {
        tripsLayerManager.setZoneStyler(s); repaint();
    }

    public void setTripFlowStyler(StylerTripFlow s) {
        tripsLayerManager.setFlowStyler(s); repaint();
    }

    public void setLegStyler(StylerLeg s) {
        legsLayerManager.setRawStyler(s); repaint();
    }

    public void setLegZoneStyler(StylerLegZone s) {
        legsLayerManager.setZoneStyler(s); repaint();
    }

    public void setLegFlowStyler(StylerLegFlow s) {
        legsLayerManager.setFlowStyler(s); repaint();
    }

    public void setPolygonStyler(StylerPolygon s) {
        if (polygonManager != null) { polygonManager.setStyler(s); repaint(); }
    }

    /**
     * Returns null rather than an empty set when no events layer is loaded; otherwise the names of
     * all layers are merged without duplicates, in first-seen order.
     */
    public Set<String> getDynamicLinkAttributeNames() {
        if(eventsLayers.isEmpty()) return null;

        Set<String> names = new LinkedHashSet<>();
        for(EventsProcessing layer : eventsLayers) {
            names.addAll(layer.getKnownDynamicLinkAttributesFromEvents());
        }
        return names;
    }

    public Set<String> getDynamicStopAttributeNames() {
        if(eventsLayers.isEmpty()) return null;

        Set<String> names = new LinkedHashSet<>();
        for(EventsProcessing layer : eventsLayers) {
            names.addAll(layer.getKnownDynamicStopAttributesFromEvents());
        }
        return names;
    }

    /**
     * Setzt einen Standard-Zoom und -Mittelpunkt für die Ansicht.
     * Wird aufgerufen, wenn keine Netzwerkdaten vorhanden sind.
     */
    private void setDefaultView() {
        // The fixed centre and the 0.0005 scale apply only when map coordinates differ from the
        // data coordinates; otherwise the origin is shown at scale 1.
        if (drawOsmBackground && coordinateTransformer.isTransformNeeded()) {
            // Beispiel: Zentriere auf einen CH-LV95 Punkt und setze einen Zoom,
            // der für OSM-Koordinaten sinnvoll ist.
            MStudioCoord centerCH_LV95 = new MStudioCoord(2600000.0, 1200000.0); // Bern ungefähr
            MStudioCoord centerToDisplay;

            //TODO hardcoded!!! besser aus der MatsimData bestimmung!
            if (matsimDataCrsName.equals("EPSG:2056")) {
                centerToDisplay = coordinateTransformer.transformMatsimToOsm(centerCH_LV95);
            } else {
                // Nullpunkt der Daten in die Bildmitte setzen
                centerToDisplay = coordinateTransformer.transformMatsimToOsm(new MStudioCoord(0,0));
            }

            // A failed transform gives null; then the map origin is shown instead.
            if (centerToDisplay != null) {
                viewState.setTransform(centerToDisplay.getX(), centerToDisplay.getY(), 0.0005);
            } else {
                viewState.setTransform(0,0, 0.0005); // Fallback
            }
        } else {
            // Standard für lokale Koordinaten
            viewState.setTransform(0,0, 1.0);
        }
    }

    // --- Get Methoden ---
    public CoordinateTransformer getCoordinateTransformer() { return coordinateTransformer; }
    public OsmTileFetcher getOsmTileFetcher() { return osmTileFetcher; }

    public EventsProcessing getEventsManager() { return editEventsLayer; }
    public TrainStatesProcessing getTrainStatesManager() { return trainStatesManager; }
    public List<Id<Link>> getTemporarySnappedPath() { return temporarySnappedPath; }
    public boolean getDrawOsmBackground() { return drawOsmBackground; }

    /** Switches the background map style and repaints. */
    public void setMapStyle(OsmTileFetcher.MapStyle style) {
        if (osmTileFetcher != null) {
            osmTileFetcher.setMapStyle(style);
            repaint();
        }
    }

    /** Switches the background map to a specific provider style. */
    public void selectMapStyle(Object entry) {
        if (osmTileFetcher != null) {
            osmTileFetcher.select(entry);
            repaint();
        }
    }

    private double calculateDistance(MStudioCoord c1, MStudioCoord c2) {
        double dx = c1.getX() - c2.getX();
        double dy = c1.getY() - c2.getY();
        return Math.sqrt(dx * dx + dy * dy);
    }

    public boolean isAnimationDataLoading() {
        return isAnimationDataLoading;
    }

    public void setAnimationDataLoading(boolean isLoading) {
        this.isAnimationDataLoading = isLoading;
    }

    /**
     * Schaltet die Anzeige der OSM-Hintergrundkarte ein oder aus und passt die View neu an.
     *
     * @param newDrawOsmBackground true, um den Hintergrund zu zeichnen, sonst false.
     */
    public void setDrawOsmBackground(boolean newDrawOsmBackground) {
        if (this.drawOsmBackground == newDrawOsmBackground) {
            return; // Keine Änderung
        }

        // Blickmittelpunkt vor der Koordinatenänderung speichern, um die Ansicht stabil zu halten
        // und die Skalierung neu zu berechnen.
        if (getWidth() <= 0 || getHeight() <= 0) {
            // Panel hat noch keine Größe, Fallback
            this.drawOsmBackground = newDrawOsmBackground;
            performFallbackViewAdjustment();
            repaint();
            return;
        }
        // The view centre and a point 100 pixels to its right are mapped to world coordinates
        // before the flag changes, so the same spot and roughly the same ground distance per pixel
        // stay on screen after the switch.
        Point screenCenter = new Point(getWidth() / 2, getHeight() / 2);
        Point2D worldCenterOld = viewState.screenToWorld(screenCenter);

        // Fügen Sie einen zweiten Punkt hinzu, um die alte Skalierung zu berechnen.
        // Wir verwenden einen Punkt, der horizontal um 100 Pixel vom Bildschirmmittelpunkt verschoben ist.
        Point screenRight = new Point(screenCenter.x + 100, screenCenter.y);
        Point2D worldRightOld = viewState.screenToWorld(screenRight);

        MStudioCoord worldCenterNew;
        MStudioCoord worldRightNew;
        if (newDrawOsmBackground) { // Umschalten AUF OSM-Karte -> Ansicht in OSM-Koordinaten umrechnen
            worldCenterNew = coordinateTransformer.transformMatsimToOsm(new MStudioCoord(worldCenterOld.getX(), worldCenterOld.getY()));
            worldRightNew = coordinateTransformer.transformMatsimToOsm(new MStudioCoord(worldRightOld.getX(), worldRightOld.getY()));
        } else { // Umschalten WEG VON OSM-Karte -> Ansicht in MATSim-Koordinaten zurückrechnen
            worldCenterNew = coordinateTransformer.transformOsmToMatsim(new MStudioCoord(worldCenterOld.getX(), worldCenterOld.getY()));
            worldRightNew = coordinateTransformer.transformOsmToMatsim(new MStudioCoord(worldRightOld.getX(), worldRightOld.getY()));
        }
        // If either transform yields null, the old view cannot be converted and the fallback refit
        // or default view is used.
        if (worldCenterNew != null && worldRightNew != null) {
            // Weltabstand der 100 Pixel im alten Koordinatensystem
            double distOld = worldCenterOld.distance(worldRightOld);

            // Derselbe Abstand im neuen Koordinatensystem
            double distNew = calculateDistance(worldCenterNew, worldRightNew);

            double oldScale = viewState.getScale();
            double newScale;

            // Neue Skalierung berechnen und anwenden.
            if (distNew > 1e-9) { // Division durch Null verhindern
                // Die neue Skalierung ist die alte, multipliziert mit dem Verhältnis der Abstände.
                newScale = oldScale * (distOld / distNew);
            } else {
                // Fallback, falls die neuen Koordinaten denselben Punkt ergeben.
                // Behalte die alte Skalierung.
                newScale = oldScale;
            }

            // Koordinatensystem-Flag und Blickmittelpunkt aktualisieren.
            this.drawOsmBackground = newDrawOsmBackground;
            viewState.setTransform(worldCenterNew.getX(), worldCenterNew.getY(), newScale);
            repaint();
        } else {
            // Fallback, falls die Koordinaten-Transformation fehlschlägt.
            this.drawOsmBackground = newDrawOsmBackground;
            performFallbackViewAdjustment();
            repaint();
        }
    }


    /**
     * Führt eine Anpassung der Ansicht durch, wenn Koordinaten gewechselt werden, die Blickmittelpunkt-Logik
     * aber nicht angewendet werden konnte. Dies dient als Fallback.
     */
    private void performFallbackViewAdjustment() {
        if (isNetworkLoaded()) {
            // Passe an Bounds an, wenn Netzwerk vorhanden
            fitToView(); // Versucht, das Netzwerk neu einzupassen
        } else {
            // Oder setze einen Standard-View für den Hintergrund
            setDefaultView();
        }
    }

    public String getMatsimDataCrsName() {
        return matsimDataCrsName;
    }

    /**
     * Karten-CRS-Dienst über alle CRS-fähigen Ebenen des Panels.
     */
    private final LayerCrsService crsService = new LayerCrsService(new LayerCrsService.Host() {
        @Override
        public List<CrsLayer> crsLayers() {
            return QuavaRioPanel.this.crsLayers();
        }
        @Override
        public String mapCrs() {
            return matsimDataCrsName;
        }
        @Override
        public void applyMapCrs(String crs) throws Exception {
            applyMapCrsName(crs);
        }
        @Override
        public boolean isNetwork(CrsLayer layer) {
            return layer instanceof NetworkLayer;
        }
        @Override
        public QuavaRioPanel panel() {
            return QuavaRioPanel.this;
        }
    });

    public static final String PROPERTY_MATSIM_DATA_CRS = "matsimDataCrsName";

    public LayerCrsService getCrsService() { return crsService; }

    /**
     * Nach dem Verschieben von Geodaten: zwischengespeicherte Positionen
     * verwerfen und die Datenänderung melden.
     */
    public void afterCoordinatesMoved() {
        invalidateCachedPositions();
        onDataChanged();
    }

    /**
     * Verwirft alle zwischengespeicherten Positionen (Painter-Caches,
     * Polygonformen, Personen-Vergleichsbild).
     */
    private void invalidateCachedPositions() {
        painter.invalidatePolygonCache();
        painter.invalidateNetworkComparisonCache();
        painter.invalidateTransitComparisonCache();
        painter.invalidateFacilityCache();
        painter.invalidateNodeCache();
        painter.invalidateStopCache();
        painter.invalidateTripLayersCache();
        painter.invalidateTransitLayerCache();
        painter.invalidateLegLayersCache();
        painter.invalidateDrtLayersCache();
        painter.invalidatePlanLegCache();
        painter.invalidatePlanActivityCache();
        painter.invalidateEventsCaches();
        painter.invalidateXyTimeCache();

        if (polygonManager != null) polygonManager.invalidateShapeCache();
        if (personComparisonManager != null) personComparisonManager.invalidateOverlayImage();
    }

    /**
     * Alle Ebenen mit Koordinatensystem in fester Reihenfolge
     * (Netze in umgekehrter Reihenfolge).
     */
    public List<CrsLayer> crsLayers() {
        // Networks are added in reverse of their stored order, ahead of all other layer kinds; the
        // annotation manager always comes last.
        List<CrsLayer> out = new ArrayList<>();
        List<NetworkLayer> nets = new ArrayList<>(getNetworkLayerObjects());
        Collections.reverse(nets);
        out.addAll(nets);
        out.addAll(getTransitLayers());
        out.addAll(getDrtStopsLayers());
        out.addAll(getFacilitiesLayers());
        out.addAll(getPopulationLayers());
        out.addAll(getCountsLayers());
        out.addAll(getTripsLayers());
        out.addAll(getLegsLayers());
        if (drtDataRegistry != null) out.addAll(drtDataRegistry.getModes());
        if (polygonManager != null) out.addAll(polygonManager.getLayers());
        out.addAll(getDrtAreaLayers());
        out.addAll(getXyTimeLayers());
        if (annotationManager != null) out.add(annotationManager);
        return out;
    }

    /**
     * Setzt das Koordinatensystem der MATSim-Daten über den {@link LayerCrsService}.
     *
     * @throws FactoryException Bei ungültigem CRS-Namen.
     */
    public void setMatsimDataCrsName(String newCrsName) throws FactoryException {
        // The name is compared without regard to case, so a repeat of the current CRS does
        // nothing.
        if (newCrsName == null || newCrsName.equalsIgnoreCase(matsimDataCrsName)) return;
        try {
            crsService.setMapCrs(newCrsName);
        } catch (FactoryException fe) {
            throw fe;
        } catch (Exception e) {
            throw new FactoryException(e.getMessage(), e);
        }
    }

    /**
     * Wechselt das Karten-CRS: Feld setzen, Änderung melden, Transformer
     * umstellen und die Ansicht neu einpassen.
     */
    private void applyMapCrsName(String newCrsName) throws FactoryException {
        // This repeats the null and same-name check, because the CRS service can call it directly.
        if (newCrsName == null || newCrsName.equalsIgnoreCase(matsimDataCrsName)) return;
        String oldCrsName = matsimDataCrsName;

        // The name is stored in upper case, so listeners and the transformer always receive the
        // same spelling.
        this.matsimDataCrsName = newCrsName.toUpperCase(); // Normalisieren
        // Listeners are told before the transformer switches and before fitToView, so both happen
        // after the event.
        firePropertyChange(PROPERTY_MATSIM_DATA_CRS, oldCrsName, this.matsimDataCrsName);
        coordinateTransformer.setMatsimCrs(this.matsimDataCrsName);

        fitToView(); // Ansicht neu anpassen
        repaint();
    }


    public void goToCoordinate(MStudioCoord scenarioCoord) {
        // The marker is kept until clearGoToMarker; the view is zoomed to a box built around the
        // coordinate with 1000.0 as the size argument.
        goToMarker = scenarioCoord;
        Rectangle2D.Double box = GoToCoordinate.displayBox(scenarioCoord, matsimDataCrsName,
                this::getDisplayCoord, 1000.0);
        viewState.zoomToBox(box);
        repaint();
    }

    /**
     * Zoomt die Karte auf ein Suchergebnis (siehe {@link PlaceSearch}),
     * ohne eine Markierung zu setzen.
     */
    public void goToPlace(Place place) {
        Rectangle2D.Double box = PlaceSearch.displayBox(place, matsimDataCrsName, this::getDisplayCoord);
        viewState.zoomToBox(box);
        repaint();
    }

    /** Navigations-Markierung (null = keine). */
    public MStudioCoord getGoToMarker() {
        return goToMarker;
    }

    /** Entfernt die Navigations-Markierung. */
    public void clearGoToMarker() {
        if (goToMarker != null) {
            goToMarker = null;
            repaint();
        }
    }

    /**
     * Prüft, ob Netzwerkdaten geladen sind.
     *
     * @return true, wenn Netzwerkdaten geladen sind.
     */
    public boolean isNetworkLoaded() {
        return hasAnyNetworkData();
    }

    /**
     * Liefert das aktuell wirksame Anzeigekoordinatensystem als Text.
     * Mit Hintergrundkarte ist das Web-Mercator (EPSG:3857), sonst das
     * MATSim-Koordinatensystem.
     *
     * @return Bezeichnung des aktiven Koordinatensystems.
     */
    public String getCurrentDisplayCrsName() {
        // With the background map on, the display works in EPSG:3857 whatever the data CRS is.
        return drawOsmBackground ? "EPSG:3857" : matsimDataCrsName;
    }


    /**
     * Tiefe verschachtelter paintImmediately-Aufrufe; größer 0 bedeutet
     * Malen auf den Bildschirm.
     */
    private int screenPaintDepth = 0;

    @Override
    public void paintImmediately(int x, int y, int w, int h) {
        // Counts nested calls so paintComponent can tell a direct screen repaint from painting
        // into an image; the finally keeps the depth from drifting if painting throws.
        screenPaintDepth++;
        try {
            super.paintImmediately(x, y, w, h);
        } finally {
            screenPaintDepth--;
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // Use the specified background color
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());

        Graphics2D g2d = (Graphics2D) g.create();
        // Malen in einen Bildpuffer gilt nicht als Bildschirm-Malerei.
        boolean onScreen = screenPaintDepth > 0
                || g2d.getDeviceConfiguration().getDevice().getType()
                        != java.awt.GraphicsDevice.TYPE_IMAGE_BUFFER;
        painter.beginFrame(onScreen);
        try {
            painter.paintLayers(g2d);
        } finally {
            // If the painter reports unfinished work for this frame, another repaint is queued;
            // this runs even when paintLayers throws, so a pending frame is not lost.
            if (painter.endFrame()) repaint();
        }

        if (clockDisplayType != 0 && appReference.isAnimationPanelVisible()) { // Nur zeichnen, wenn Uhr gewählt wurde und Animation sichtbar ist
            int clockSize = getAnalogClockSize(); // Einheitliche Größe für alle Uhrentypen
            int xPos = getWidth() - clockSize / 2 - 10; // Rechts positioniert
            int yPos = clockSize / 2 + 10; // Oben positioniert

            switch (clockDisplayType) {
                case 1:
                    drawCurrentTime(g2d);
                    break;
                case 2:
                    painter.drawAnalogClock(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 3:
                    painter.drawFuturisticClock(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 4:
                    painter.drawClassicClock(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 5:
                    painter.drawModernClock(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 6:
                    painter.drawBauhausClock(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 7:
                    painter.drawChronometerClock(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 8:
                    painter.drawSectorClock(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 9:
                    painter.drawSbbClockDarkMode(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 10:
                    painter.drawNeonClockDarkMode(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 11:
                    painter.drawTacticalClockDarkMode(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 12:
                    painter.drawOrbitalClockDarkMode(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 13:
                    painter.drawModernClockDarkMode(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                case 14:
                    painter.drawClassicClockDarkMode(g2d, currentTime, xPos, yPos, clockSize);
                    break;
                default:
                    break;
            }
        }

        // Only the copy made by g.create() is disposed; the Graphics passed in by Swing is left
        // alone.
        g2d.dispose();
    }

    private void drawCurrentTime(Graphics2D g2d) {
        // 1. Format the time string
        String timeString = MStudioTimeFormatUtils.writeTime(currentTime);

        // 2. Save state
        Color originalColor = g2d.getColor();
        Font originalFont = g2d.getFont();
        Composite originalComposite = g2d.getComposite();

        // Use a sans-serif font
        Font timeFont = new Font("SansSerif", Font.BOLD, 14);
        g2d.setFont(timeFont);
        FontMetrics metrics = g2d.getFontMetrics(timeFont);

        // 3. Calculate dimensions based on text size
        int padding = 10;
        // The box is the text width plus 10 pixels on each side, and the text height plus 10; it
        // sits 5 pixels from the top right corner.
        int rectWidth = metrics.stringWidth(timeString) + (padding * 2);
        int rectHeight = metrics.getHeight() + padding;

        // Position: Top-Right with a small margin
        int x = getWidth() - rectWidth - 5;
        int y = 5;

        // 4. Draw transparent Black Rounded Rectangle
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f)); // 70% opacity
        g2d.setColor(Color.BLACK);
        g2d.fillRoundRect(x, y, rectWidth, rectHeight, 15, 15);

        // 5. Draw opaque White Text
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f)); // 100% opacity
        g2d.setColor(Color.WHITE);
        // Text inset by the padding: x + padding, baseline below the top padding
        g2d.drawString(timeString, x + padding, y + metrics.getAscent() + (padding / 2));

        // 6. Restore state to prevent affecting other drawing
        g2d.setColor(originalColor);
        g2d.setFont(originalFont);
        g2d.setComposite(originalComposite);
    }

    /**
     * Passt die Ansicht an die Ausdehnung der sichtbaren Daten an
     * (ersatzweise aller Daten, sonst Standardansicht).
     */
    public void fitToView() {
        // The extent of the visible layers is tried first; if it is empty, the extent of all
        // layers is used, and with no geometry at all the default view is shown.
        Envelope totalEnvelope = framedDataExtent(true);

        // Fallback auf alles, falls keine aktiven Ebenen Geometrie haben:
        if (totalEnvelope == null) {
            totalEnvelope = framedDataExtent(false);
        }

        if (totalEnvelope == null) {
            setDefaultView();
            repaint();
            return;
        }

        frameExtent(totalEnvelope);
    }

    /** Lightweight canvas and interaction hub shared by layers, painters, selection, and dialogs. */


	// INSTANCE FIELDS (state and collaborators)



    /**
     * Uebernimmt die Begrenzung aus einem Envelope: berechnet Rechteck (ggf. in OSM-Koordinaten),
     * setzt View via {@code viewState.zoomToBox(...)} bzw. Fallback auf Mitte mit kleinem Zoom.
     */
	private void frameExtent(Envelope totalEnvelope) {
		Rectangle2D.Double matsimDataBounds = new Rectangle2D.Double(
				totalEnvelope.getMinX(),
				totalEnvelope.getMinY(),
				totalEnvelope.getWidth(),
				totalEnvelope.getHeight()
		);

		Rectangle2D.Double boundsForDisplay = matsimDataBounds;

		// Transform bounds to OSM CRS if OSM background is active and transformation is needed
		if (drawOsmBackground && coordinateTransformer.isTransformNeeded()) {
			// Transform bounds corner coordinates
			MStudioCoord topLeftMatsim = new MStudioCoord(matsimDataBounds.getMinX(), matsimDataBounds.getMaxY());
			MStudioCoord bottomRightMatsim = new MStudioCoord(matsimDataBounds.getMaxX(), matsimDataBounds.getMinY());

			// Each corner is transformed on its own because the other two corners of a box are not
			// carried along; the result is the axis-aligned box spanned by these two projected
			// points.
			MStudioCoord topLeftDisplay = coordinateTransformer.transformMatsimToOsm(topLeftMatsim);
			MStudioCoord bottomRightDisplay = coordinateTransformer.transformMatsimToOsm(bottomRightMatsim);

			// If either corner fails to transform, the MATSim-space bounds are framed unchanged,
			// so with the OSM background on the view may land in the wrong coordinate space.
			if (topLeftDisplay != null && bottomRightDisplay != null) {
				// Create new bounds based on transformed coordinates
				// Ensure correct min/max order if transformed points are flipped
				boundsForDisplay = new Rectangle2D.Double(
						Math.min(topLeftDisplay.getX(), bottomRightDisplay.getX()), // minX_display
						Math.min(topLeftDisplay.getY(), bottomRightDisplay.getY()), // minY_display
						Math.abs(topLeftDisplay.getX() - bottomRightDisplay.getX()), // width_display
						Math.abs(topLeftDisplay.getY() - bottomRightDisplay.getY())  // height_display
				);
			} else {
				System.err.println("FitToView: Transformation for bounds failed. Displaying in MATSim CRS.");
				// Fallback: draw with MATSim bounds
			}
		}

		// Check if transformed/original bounds have valid size
		// Use a small epsilon to avoid issues with almost-zero widths/heights
        final double epsilon = 1e-6;
		// A zero-size panel (before layout) or a box at most 1e-6 wide or high, e.g. one node or
		// nodes on a straight horizontal line, cannot be zoomed to; it falls through to centring
		// instead.
		if (boundsForDisplay.getWidth() > epsilon && boundsForDisplay.getHeight() > epsilon && getWidth() > 0 && getHeight() > 0) {
            viewState.zoomToBox(boundsForDisplay);
        } else { // Fits point or single line
            // Center on the center of the calculated bounds (in display CRS)
            MStudioCoord center = new MStudioCoord(matsimDataBounds.getCenterX(), matsimDataBounds.getCenterY());
            // This is the centre of the untransformed bounds, transformed again separately, so it
            // does not depend on whether the corner transformation above succeeded.
            MStudioCoord displayNodeCoord = center;
            if (drawOsmBackground && coordinateTransformer.isTransformNeeded()) {
                MStudioCoord transformed = coordinateTransformer.transformMatsimToOsm(center);
                if(transformed != null) displayNodeCoord = transformed;
            }
            // The fallback zoom depends on the display space: 0.01 with the OSM background and 1.0
            // in plain MATSim coordinates.
            viewState.setTransform(displayNodeCoord.getX(), displayNodeCoord.getY(), drawOsmBackground ? 0.01 : 1.0);
        }
        repaint();
    }

    /**
     * Full extent of all loaded data, regardless of layer visibility (plain min/max over all
     * points). Returns null if nothing positionable is loaded.
     */
    public Envelope loadedDataExtent() {
        Envelope envelope = new Envelope();
        // An Envelope is created null; the isNull check also returns null when no point was ever
        // accepted.
        return accumulateDataExtent(envelope, false) && !envelope.isNull() ? envelope : null;
    }

    /** Robust extent for framing: points lying far outside the rest of the data are trimmed via
     *  {@link RobustDataExtent}. Returns null if no positionable data was found. */
    private Envelope framedDataExtent(boolean visibleOnly) {
        // A one-element array because a lambda may only capture effectively final locals; the flag
        // is written inside the callback.
        boolean[] dataFound = {false}; // mutable "data seen" flag for the lambda
        RobustDataExtent.Result result = RobustDataExtent.compute(
                sink -> dataFound[0] = forEachExtentPoint(visibleOnly, sink));
        if (!dataFound[0]) return null; // nothing positionable loaded -> caller falls back
        if (result.trimmed()) {
            LOG.info("Zoom to extent: {} of {} points lie far outside the rest of the data and are not framed (full extent {}).",
                    result.outside(), result.total(), result.full());
        }
        // framed() is the trimmed box; the full box is only logged, so outliers never widen the
        // view.
        return result.framed();
    }

    /** All layers/managers fold their data points into {@code totalEnvelope} (i.e. they
     *  may extend its bounds, never shrink it). Returns whether ANY positionable data exists. */
    private boolean accumulateDataExtent(Envelope totalEnvelope, boolean visibleOnly) {
        // expandToInclude only grows the envelope, so a caller may pass one that already holds
        // bounds and it will be extended, never reset.
        return forEachExtentPoint(visibleOnly, totalEnvelope::expandToInclude);
    }

    // Visible map extent: the area currently on screen in MATSim coordinates. Returns null
    // while the panel is not laid out, the view is degenerate or the back-transformation fails.
    public Envelope visibleMapExtent() {
        // Without a size the visible world area is not meaningful; the same check also covers a
        // hidden panel.
        if (getWidth() <= 0 || getHeight() <= 0) return null; // before first layout

        Rectangle2D area = viewState.getVisibleWorldArea();
        if (area.getWidth() <= 0 || area.getHeight() <= 0) return null;

        // getVisibleWorldArea() is in OSM space while painting; Envelope's contract (like the
        // rest of QuavaRioPanel's data model) is MATSim coordinates, so back-transform.
        if (drawOsmBackground && coordinateTransformer.isTransformNeeded()) {
            MStudioCoord topLeft = coordinateTransformer.transformOsmToMatsim(
                    new MStudioCoord(area.getMinX(), area.getMaxY()));
            MStudioCoord bottomRight = coordinateTransformer.transformOsmToMatsim(
                    new MStudioCoord(area.getMaxX(), area.getMinY()));
            if (topLeft == null || bottomRight == null) return null;
            // The corners are back-transformed one at a time. Envelope takes (x1, x2, y1, y2) and
            // normalises min and max, so a flip caused by the projection is tolerated.
            return new Envelope(topLeft.getX(), bottomRight.getX(), bottomRight.getY(), topLeft.getY());
        }
        // Without an active transformation, display and MATSim coordinates are the same, so the
        // area is used as is.
        return new Envelope(area.getMinX(), area.getMaxX(), area.getMinY(), area.getMaxY());
    }

    /** The data-extent enumeration: streams the points of all loaded data into {@code sink}.
     *  With {@code visibleOnly}, hidden layers are skipped.
     *  Returns whether ANY positionable data was seen. */
    private boolean forEachExtentPoint(boolean visibleOnly, RobustDataExtent.PointSink sink) {
        boolean dataFound = false;

        // Network layers (nodes)
        for (NetworkLayer networkLayer : networkLayers) {
            if (!networkLayer.hasData()) continue;
            // A network layer counts as visible if either nodes or links are drawn; only node
            // coordinates are sampled, because link geometry ends at nodes.
            if (visibleOnly && !networkLayer.getDrawNodes() && !networkLayer.getDrawLinks()) continue;

            for (Node node : networkLayer.getNetwork().getNodes().values()) {
                sink.accept(node.getCoord().getX(), node.getCoord().getY());
                dataFound = true;
            }
        }

        // Population layers: activity coordinates of the selected plans.
        for (PopulationManager populationLayer : populationLayers) {
            if (!populationLayer.hasData()) continue;
            if (visibleOnly && !populationLayer.getDrawActivities() && !populationLayer.getDrawLegs()) continue;

            for (Person person : populationLayer.getPopulation().getPersons().values()) {
                Plan plan = person.getSelectedPlan();
                // Persons without a selected plan contribute nothing; the other plans are never
                // looked at.
                if (plan == null) continue;
                for (PlanElement element : plan.getPlanElements()) {
                    if (element instanceof PlanActivity activity && activity.getCoord() != null) {
                        sink.accept(activity.getCoord().getX(), activity.getCoord().getY());
                        dataFound = true;
                    }
                }
            }
        }

        // Transit layers (stops)
        for (TransitManager transitLayer : transitLayers) {
            if (!transitLayer.hasData()) continue;
            if (visibleOnly && !transitLayer.getDrawStops() && !transitLayer.getDrawTransitLines()) continue;

            for (PtStopFacility stop : transitLayer.getTransitSchedule().getFacilities().values()) {
                if (stop.getCoord() != null) {
                    sink.accept(stop.getCoord().getX(), stop.getCoord().getY());
                    dataFound = true;
                }
            }
        }

        // Facilities layers
        for (FacilitiesManager facilitiesLayer : facilitiesLayers) {
            // Unlike the other layers, there is no hasData check here; an empty facilities map
            // simply yields no points.
            if (visibleOnly && !facilitiesLayer.isVisible()) continue;

            for (Facility facility : facilitiesLayer.getFacilities().getFacilities().values()) {
                if (facility.getCoord() != null) {
                    sink.accept(facility.getCoord().getX(), facility.getCoord().getY());
                    dataFound = true;
                }
            }
        }

        // Trip layers: zone bounds plus the start/end coordinates of the raw trips.
        for (TripsLayerManager tripsLayer : tripsLayers) {
            if (!tripsLayer.hasData()) continue;
            if (visibleOnly && !tripsLayer.getDrawRaw() && !tripsLayer.getDrawZones() && !tripsLayer.getDrawFlows()) continue;

            for (TripsLayerManager.TripZone zone : tripsLayer.getZones()) {
                // Zone shapes contribute only their bounding-box corners, not their vertices,
                // which is enough for a min/max extent but counts as only two points for outlier
                // trimming.
                Rectangle2D b = zone.shape().getBounds2D();
                sink.accept(b.getMinX(), b.getMinY());
                sink.accept(b.getMaxX(), b.getMaxY());
                dataFound = true;
            }
            for (TripsLayerManager.SimpleTrip trip : tripsLayer.getRawTrips()) {
                if (trip.start() != null) {
                    sink.accept(trip.start().getX(), trip.start().getY());
                    dataFound = true;
                }
                if (trip.end() != null) {
                    sink.accept(trip.end().getX(), trip.end().getY());
                    dataFound = true;
                }
            }
        }

        // Leg layers (same pattern as trip layers)
        for (LegsLayerManager legsLayer : legsLayers) {
            if (!legsLayer.hasData()) continue;
            if (visibleOnly && !legsLayer.getDrawRaw() && !legsLayer.getDrawZones() && !legsLayer.getDrawFlows()) continue;

            for (LegsLayerManager.LegZone zone : legsLayer.getZones()) {
                Rectangle2D b = zone.shape().getBounds2D();
                sink.accept(b.getMinX(), b.getMinY());
                sink.accept(b.getMaxX(), b.getMaxY());
                dataFound = true;
            }
            for (LegsLayerManager.SimpleLeg leg : legsLayer.getRawLegs()) {
                if (leg.start() != null) {
                    sink.accept(leg.start().getX(), leg.start().getY());
                    dataFound = true;
                }
                if (leg.end() != null) {
                    sink.accept(leg.end().getX(), leg.end().getY());
                    dataFound = true;
                }
            }
        }

        // DRT modes: zone bounds and raw legs per mode; a fully hidden mode is skipped
        // when only visible data counts.
        if (drtDataRegistry != null) {
            for (DrtDataRegistry.DrtMode drtMode : drtDataRegistry.getModes()) {
                // The check looks only at the legs data; a mode without legs is skipped even if
                // other parts of it exist.
                if (!drtMode.getLegs().hasData()) continue;
                if (visibleOnly && !drtMode.isVisible(DrtDataRegistry.DrtLayerKind.LEGS)
                        && !drtMode.isVisible(DrtDataRegistry.DrtLayerKind.ZONES)
                        && !drtMode.isVisible(DrtDataRegistry.DrtLayerKind.FLOWS)) continue;

                for (DrtLegsLayerManager.DrtZone zone : drtMode.getLegs().getZones()) {
                    Rectangle2D b = zone.shape().getBounds2D();
                    sink.accept(b.getMinX(), b.getMinY());
                    sink.accept(b.getMaxX(), b.getMaxY());
                    dataFound = true;
                }
                for (DrtLegsLayerManager.DrtLeg leg : drtMode.getLegs().getRawLegs()) {
                    if (leg.start() != null) {
                        sink.accept(leg.start().getX(), leg.start().getY());
                        dataFound = true;
                    }
                    if (leg.end() != null) {
                        sink.accept(leg.end().getX(), leg.end().getY());
                        dataFound = true;
                    }
                }
            }
        }

        // Polygon layer
        if (polygonManager != null && polygonManager.hasData()
                && (!visibleOnly || polygonManager.isVisible())) {
            acceptCorners(polygonManager.getTotalExtent(), sink);
            dataFound = true;
        }

        // XY-Time layers
        for (XyTimeManager xyTimeLayer : xyTimeLayers) {
            if (!xyTimeLayer.hasData()) continue;
            if (visibleOnly && !xyTimeLayer.isVisible()) continue;

            Envelope bounds = xyTimeLayer.getTotalExtent();
            if (bounds != null && !bounds.isNull()) {
                // Only the two corners of the layer's extent go in, so the robust trimming sees
                // two points for the whole layer.
                sink.accept(bounds.getMinX(), bounds.getMinY()); // corner only
                sink.accept(bounds.getMaxX(), bounds.getMaxY());
                dataFound = true;
            }
        }

        // DRT service area polygon layers
        for (DrtAreaManager drtAreaLayer : drtAreaLayers) {
            if (visibleOnly && !drtAreaLayer.isVisible()) continue;
            // Visibility is checked before hasPolygons here; both checks just skip the layer, so
            // the order makes no difference to the result.
            if (!drtAreaLayer.hasPolygons()) continue;

            acceptCorners(drtAreaLayer.getTotalExtent(), sink);
            dataFound = true;
        }

        // Person comparison overlay: its coordinates only count while the overlay is active.
        if (personComparisonManager != null && personComparisonManager.isOverlayActive()) {
            for (PersonComparisonManager.PersonDiff row : personComparisonManager.getPersons()) {
                for (MStudioCoord c : row.coords()) {
                    if (c == null) continue;
                    sink.accept(c.getX(), c.getY());
                    dataFound = true;
                }
            }
        }

        return dataFound;
    }

    // Adds the two corners of a non-empty envelope to the sink.
    private static void acceptCorners(Envelope box, RobustDataExtent.PointSink sink) {
        // A null or empty envelope adds nothing, yet the callers above still set dataFound after
        // calling this.
        if (box == null || box.isNull()) return;
        sink.accept(box.getMinX(), box.getMinY());
        sink.accept(box.getMaxX(), box.getMaxY());
    }

    /**
     * Convenience-Wrapper: setzt das MATSim-Netzwerk und Transit von außen und startet das
     * Fit-to-View-Verhalten (Standard-Verhalten bei neuem Netzwerk). Delegiert an die
     * 3-arg-Variante mit {@code autoFitToView = true}.
     */
    public void setNetwork(Network network, TransitManager transitManager) {
        setNetwork(network, transitManager, true);
    }

    /**
     * Like {@link #setNetwork(Network, TransitManager, boolean)}, but carries the view state of the
     * previous edit network and transit layers over to the new ones.
     */
    public void replaceNetwork(Network network, TransitManager transitManager, boolean autoFitToView) {
        // Kept before setNetwork, which replaces both edit layers; afterwards the old layers exist
        // only through these locals.
        NetworkLayer previousNetworkLayer = editNetworkLayer;
        TransitManager previousTransitLayer = editTransitLayer;

        setNetwork(network, transitManager, autoFitToView);

        if (editNetworkLayer != null) {
            // adoptViewStateFrom may receive null when no edit layer existed before.
            editNetworkLayer.adoptViewStateFrom(previousNetworkLayer);
        }
        if (editTransitLayer != null) {
            editTransitLayer.adoptViewStateFrom(previousTransitLayer);
        }

        // Invalidate the caches once more so the next paint pass picks up the new content.
        if (painter != null) {
            painter.invalidateLinkCache();
            painter.invalidateNodeCache();
            painter.invalidateTransitLayerCache();
            painter.invalidateStopCache();
            painter.invalidateTransitLineCache();
        }
        repaint();
    }

    public void setNetwork(Network network, TransitManager transitManager, boolean autoFitToView) {
        adoptNetworkAsSingleLayer(network);

        transitLayers.clear();
        // There is always exactly one transit layer after this, either the one passed in or an
        // empty one built on the new network, and it becomes the edit layer.
        transitLayers.add(transitManager != null ? transitManager : new TransitManager(network));
        editTransitLayer = transitLayers.get(0);
        syncTransitLayerKeys();

		// Events, train states and dynamic link attributes refer to the old network, so they are
		// dropped; the dynamic attributes are given a fresh, empty instance rather than null.
		setEventsManager(null);
		setTrainStatesManager(null);
		setDynamicLinkAttributes(new RailsimDynamicLinkAttributes());

		clearStopModeCaches();
		initCountsManager();
		// New network means old plan references (nodes/selection) are stale -> reset build/edit state
		resetPlanBuildingState();

        // Mouse Listener Setup
        if (interactionHandler != null) {
            // The old handler is taken off before a new one is added; otherwise both would react
            // to every mouse event.
            removeMouseListener(interactionHandler);
            removeMouseMotionListener(interactionHandler);
            removeMouseWheelListener(interactionHandler);
        }
        interactionHandler = new PanelInteractionHandler(this);
        addMouseListener(interactionHandler);
        addMouseMotionListener(interactionHandler);
        addMouseWheelListener(interactionHandler);

        // Alle Caches invalidieren damit erster Paint-Durchlauf alles neu berechnet.
        if (painter != null) {
            painter.invalidateLinkCache();
            painter.invalidateNodeCache();
            painter.invalidateTransitLayerCache();
            painter.invalidateStopCache();
            painter.invalidateTransitLineCache();
			painter.invalidatePlanLegCache();
			painter.invalidatePlanActivityCache();
			painter.invalidateActivityCache();
        }

        // Indices must be rebuilt before the selection is cleared and the view is fitted, because
        // hit testing and fitting rely on them.
        buildAllSpatialIndices();
        // The selection state is read before clearing so the listener is notified only if
        // something actually changed.
        boolean hadSelection = selectionModel.hasSelection();
        selectionModel.clearSelection();
        resetTransitRouteBuildingState();
        selectionRectangle = null;
        fromNodeForLink = null;

        if (autoFitToView) {
            if (isNetworkLoaded()) {
                fitToView();
            } else {
                // If load failed or results in no network, set default view
                setDefaultView();
            }
        }

        // Notify if the selection or the route building state was cleared
        if (hadSelection || !currentRouteStopEntries.isEmpty() || !currentRouteLinkIds.isEmpty()) {
            selectionModel.notifyListener();
        }
        repaint();
    }

    public Quadtree getLinkSpatialIndex() {
        // Without an edit layer a new empty Quadtree is returned each time, so a query finds
        // nothing and writes to it are lost.
        return editNetworkLayer != null ? editNetworkLayer.getLinkSpatialIndex() : new Quadtree();
    }
    public Quadtree getNodeSpatialIndex() {
        return editNetworkLayer != null ? editNetworkLayer.getNodeSpatialIndex() : new Quadtree();
    }
    public Quadtree getStopSpatialIndex() {
        return editTransitLayer != null ? editTransitLayer.getStopSpatialIndex() : new Quadtree();
    }
    public Quadtree getTransitRouteSpatialIndex() {
        return editTransitLayer != null ? editTransitLayer.getRouteSpatialIndex() : new Quadtree();
    }

	public void setTransitManager(TransitManager newTransitManager) {
		// Preserve identity when possible: a manager already on the list is reused; otherwise the
		// replacement takes the edit layer's slot together with its name and settings.
		TransitManager replacement = newTransitManager != null ? newTransitManager : new TransitManager(network());
		// -1 means there is no edit layer, or the edit layer is no longer on the list.
		int slot = editTransitLayer != null ? transitLayers.indexOf(editTransitLayer) : -1;
		// contains uses equals, so a manager already listed only becomes the edit layer; its own
		// name and settings stay as they are.
		if (transitLayers.contains(replacement)) {
			editTransitLayer = replacement;
		} else if (slot >= 0) {
			TransitManager previous = transitLayers.get(slot);
			// The replacement takes over the name, the explicit flag and the network-layer binding
			// of the layer it replaces, so controls keyed on these stay attached.
			replacement.setName(previous.getName());
			replacement.setExplicit(previous.isExplicit());
			replacement.setNetworkLayerId(previous.getNetworkLayerId());
			transitLayers.set(slot, replacement);
			editTransitLayer = replacement;
		} else {
			// No edit layer on the list: insert the replacement at the front.
			transitLayers.add(0, replacement);
			editTransitLayer = replacement;
		}
		// Layer keys are synced after the list changes and before caches and indices are rebuilt.
		syncTransitLayerKeys();
		clearStopModeCaches();

		// Selection may hold stale references
		if (selectionModel != null) selectionModel.clearSelection();

		buildAllSpatialIndices();
		resetTransitRouteBuildingState();

		if (selectionModel != null) selectionModel.notifyListener();
		this.repaint();
	}

	public void clearTransitLayer(TransitManager layer) {
		// Layers not held by this panel are ignored, so clearing a layer from another panel does
		// nothing here.
		if (layer == null || !transitLayers.contains(layer)) return;
		layer.clearContent();
		clearStopModeCaches();
		if (selectionModel != null) selectionModel.clearSelection();
		buildAllSpatialIndices();
		resetTransitRouteBuildingState();
		if (painter != null) { painter.invalidateTransitLineCache(); painter.invalidateStopCache(); }
		if (selectionModel != null) selectionModel.notifyListener();
		this.repaint();
	}

	public void clearPopulationLayer(PopulationManager layer) {
		if (layer == null || !populationLayers.contains(layer)) return;
		// The population is emptied in place and its file and household references are dropped, so
		// the layer stays listed but reads as unloaded.
		layer.getPopulation().clearPersons();
		layer.setSourceFile(null);
		layer.setHouseholds(null);
		layer.setHouseholdsFile(null);
		// The spatial index is rebuilt on the empty population so that hit tests do not return
		// removed persons.
		layer.buildSpatialIndices();
		if (selectionModel != null) selectionModel.clearSelection();
		if (painter != null) { painter.invalidatePlanLegCache(); painter.invalidatePlanActivityCache(); }
		if (selectionModel != null) selectionModel.notifyListener();
		this.repaint();
	}

	public void clearFacilitiesLayer(FacilitiesManager layer) {
		if (layer == null || !facilitiesLayers.contains(layer)) return;
		layer.getFacilities().getFacilities().clear();
		layer.setSourceFile(null);
		layer.buildSpatialIndex();
		if (selectionModel != null) selectionModel.clearSelection();
		if (painter != null) painter.invalidateFacilityCache();
		if (selectionModel != null) selectionModel.notifyListener();
		this.repaint();
	}

	public void clearCountsLayer(CountsManager layer) {
		if (layer == null || !countsLayers.contains(layer)) return;
		layer.getCounts().getCounts().clear();
		layer.setSourceFile(null);
		// No painter cache is invalidated for counts, unlike the other clear methods.
		layer.buildSpatialIndex();
		if (selectionModel != null) selectionModel.clearSelection();
		if (selectionModel != null) selectionModel.notifyListener();
		this.repaint();
	}

    /**
     * Public method to add a new node.
     * The input clickCoordsInDisplayCrs are in Display CRS (target CRS for display).
     * Converts to MATSim CRS for storage if an OSM background is active.
     *
     * @param clickCoordsInDisplayCrs Coordinates of the click in the display CRS (e.g. OSM).
     */
    public void addNode(Point2D clickCoordsInDisplayCrs) {
        if (network() == null) {
            JOptionPane.showMessageDialog(this, "Network not loaded. Cannot add node.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Create MStudioCoord from Point2D for consistency
        MStudioCoord matsimCoordForNode;
        // Clicks arrive in display coordinates; nodes are always stored in MATSim coordinates, so
        // a failed back-transformation aborts instead of storing an OSM position.
        if (drawOsmBackground && coordinateTransformer.isTransformNeeded()) {
            MStudioCoord displayCCoord = new MStudioCoord(clickCoordsInDisplayCrs.getX(), clickCoordsInDisplayCrs.getY());
            MStudioCoord matsimCCoord = coordinateTransformer.transformOsmToMatsim(displayCCoord);
            if (matsimCCoord == null) {
                JOptionPane.showMessageDialog(this, "Coordinate transformation failed. Cannot add node.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            matsimCoordForNode = matsimCCoord;
        } else {
            // already in the desired coordinate system
            matsimCoordForNode = new MStudioCoord(clickCoordsInDisplayCrs.getX(), clickCoordsInDisplayCrs.getY());
        }
        Node newNode = createAndAddNode(matsimCoordForNode);

		// Adding the first node to an empty network turns the controls on and builds the layer
		// list.
		appReference.setControlsEnabled(true);
        appReference.rebuildLayerControls();

		// Select the newly added node and update panel
        selectionModel.clearSelection();
        selectionModel.addNodeToSelection(newNode);
        repaint();
    }

    public double getNodeRadius() {
        // The fallback values 3.0, 0.5 and 0.0 apply only while no edit network layer exists.
        return editNetworkLayer != null ? editNetworkLayer.getNodeRadius() : 3.0;
    }
    public double getLinkStrokeWidth() {
        return editNetworkLayer != null ? editNetworkLayer.getLinkStrokeWidth() : 0.5;
    }
    public double getLinkOffset() {
        return editNetworkLayer != null ? editNetworkLayer.getLinkOffset() : 0.0;
    }

    public boolean getDrawNodes() {
        for (NetworkLayer layer : networkLayers) {
            if (layer.getDrawNodes()) return true;
        }
        return false;
    }

    public boolean getDrawLinks() {
        for (NetworkLayer layer : networkLayers) {
            if (layer.getDrawLinks()) return true;
        }
        return false;
    }

    public boolean getDrawStops() {
        for (TransitManager layer : transitLayers) {
            if (layer.getDrawStops()) return true;
        }
        return false;
    }

    public boolean getDrawTransitLines() {
        for (TransitManager layer : transitLayers) {
            if (layer.getDrawTransitLines()) return true;
        }
        return false;
    }

    public boolean getDrawVehicles() {
        // With no events layers loaded the panel's own flag decides; once any exist, vehicles are
        // drawn if at least one of those layers draws them and the panel flag is ignored.
        if (eventsLayers.isEmpty()) {
            return drawVehicles;
        }
        for (EventsProcessing layer : eventsLayers) {
            if (layer.getDrawVehicles()) return true;
        }
        return false;
    }

    public double getStopFacilitySize() {
        return editTransitLayer != null ? editTransitLayer.getStopSize() : 200;
    }

    public double getVehicleSize() {
        // Size and trace settings go to the edit events layer when there is one, otherwise to the
        // panel's own fallback values.
        return editEventsLayer != null ? editEventsLayer.getVehicleSize() : vehicleSize;
    }

    public VehicleTraceManager getVehicleTraceManager() {
        return editEventsLayer != null ? editEventsLayer.getVehicleTraceManager() : vehicleTraceManager;
    }

    public double getVehicleTraceDurationSeconds() {
        return getVehicleTraceManager().getTraceDurationSeconds();
    }

    public void setVehicleTraceDurationSeconds(double seconds) {
        if (editEventsLayer != null) {
            editEventsLayer.setTraceDurationSeconds(seconds);
        } else {
            vehicleTraceManager.setTraceDurationSeconds(seconds);
        }
        repaint();
    }

    public double getVehicleTraceWidth() {
        return getVehicleTraceManager().getTraceWidth();
    }

    public void setVehicleTraceWidth(double w, boolean isAdjusting) {
        if (editEventsLayer != null) {
            editEventsLayer.setTraceWidth(w, isAdjusting);
        } else {
            vehicleTraceManager.setTraceWidth(w, isAdjusting);
        }
        repaint();
    }

    public double getTransitLineBaseWorldStrokeWidth() {
        return editTransitLayer != null ? editTransitLayer.getLineWidth() : 10;
    }

    /**
     * Get node styler (from active layer)
     */
    public StylerNode getNodeStyler() {
        // Without an edit network a fresh default styler is returned on every call, so changes
        // made to it are not kept.
        return editNetworkLayer != null ? editNetworkLayer.getNodeStyler() : new StylerNode();
    }

    /**
     * Get link styler (from active layer)
     */
    public StylerLink getLinkStyler() {
        return editNetworkLayer != null ? editNetworkLayer.getLinkStyler() : new StylerLink();
    }

    /**
     * Get stop styler (from active layer)
     */
    public StylerStop getStopStyler() {
        return editTransitLayer != null ? editTransitLayer.getStopStyler() : new StylerStop();
    }

    /**
     * Get transit line styler (from active layer)
     */
    public StylerTransitLine getTransitLineStyler() {
        return editTransitLayer != null ? editTransitLayer.getLineStyler() : new StylerTransitLine();
    }

    /**
     * Get vehicle styler
     */
    public StylerVehicle getVehicleStyler() {
        return editEventsLayer != null ? editEventsLayer.getVehicleStyler() : vehicleStyler;
    }

    public double getCurrentTime() {
        return currentTime;
    }

    public void setNodeRadius(double val) {
        if (editNetworkLayer != null) editNetworkLayer.setNodeRadius(val);
        repaint();
    }

    public void setLinkStrokeWidth(double val) {
        if (editNetworkLayer != null) editNetworkLayer.setLinkStrokeWidth(val);
        repaint();
    }

    public void setLinkOffset(double val) {
        if (editNetworkLayer != null) editNetworkLayer.setLinkOffset(val);
        repaint();
    }

    public void setStopFacilitySize(double size) {
        if (editTransitLayer != null) editTransitLayer.setStopSize(size);
        repaint();
    }

    public void setVehicleSize(double size) {
        if (editEventsLayer != null) {
            editEventsLayer.setVehicleSize(size);
        } else {
            // Clamped to at least 0.1 so a zero or negative size from the UI cannot make fallback
            // vehicles vanish or invert; the events layer applies its own rules.
            vehicleSize = Math.max(0.1, size);
        }
        repaint();
    }

    public void setTransitLineBaseWorldStrokeWidth(double width) {
        if (editTransitLayer != null) editTransitLayer.setLineWidth(width);
        repaint();
    }

    public void setCurrentTime(double time) {
        this.currentTime = time;

        // Update time-linked TripsFromCsv layers
        for (TripsLayerManager tripsLayer : tripsLayers) {
            if (tripsLayer != null && tripsLayer.isTimeLinked()) {
                tripsLayer.updateCurrentTime(time);
            }
        }

        // Update time-linked LegsFromCsv layers
        for (LegsLayerManager legsLayer : legsLayers) {
            if (legsLayer != null && legsLayer.isTimeLinked()) {
                legsLayer.updateCurrentTime(time);
            }
        }

        // Update time-linked DRT CSV layers
        if (drtDataRegistry != null && drtDataRegistry.isAnyTimeLinked()) {
            drtDataRegistry.updateCurrentTime(time);
        }

        // Update travel-time isochrones
        if (isochroneManager != null
                && (isochroneManager.isDialogVisible() && isochroneManager.isPtModeActive()
                || isochroneManager.isEventBasedModeActive())) {
            isochroneManager.recalculate();
        }

        // Update routing overlay if time-dependent mode is active
        if (routingManager != null && routingManager.isDialogVisible() && routingManager.isTimeDependentModeActive()) {
            routingManager.recalculate();
        }

        // Repaint comes last so the frame shows every layer already moved to the new time.
        repaint();
    }

    public Network getNetwork() {
        return editNetworkLayer != null ? editNetworkLayer.getNetwork() : null;
    }

    /** The schedule layer in edit mode. */
    public TransitManager getTransitManager() {
        return editTransitLayer;
    }

    /*
     * Each transit layer binds to one network layer via its networkLayerId;
     * the methods below resolve that binding.
     */

    public List<TransitManager> getTransitLayers() {
        return Collections.unmodifiableList(transitLayers);
    }

    public TransitManager getEditTransitLayer() {
        return editTransitLayer;
    }

    public void setEditTransitLayer(TransitManager layer) {
        // Only a layer already in transitLayers can become the edit layer; null or foreign layers
        // are ignored and the current edit layer stays.
        if (layer == null || !transitLayers.contains(layer)) return;
        // Switch the edit network to the one the new schedule is bound to.
        this.editTransitLayer = layer;
        NetworkLayer ownedNetwork = networkLayerOwnedBy(layer);
        // The edit network only changes when the schedule names a different loaded layer; an
        // unbound schedule leaves the edit network as it is, and the app is told only on an actual
        // change.
        if (ownedNetwork != null && ownedNetwork != editNetworkLayer) {
            editNetworkLayer = ownedNetwork;
            if (appReference != null) {
                appReference.onEditNetworkLayerChanged();
            }
        }
        // Runs after both edit layers are updated, so the check compares the new schedule with the
        // network now in edit mode.
        warnIfTransitRouteModeCannotDraw();
    }

    /** The network layer a schedule is bound to, or null. */
    public NetworkLayer networkLayerOwnedBy(TransitManager transitLayer) {
        String ownedId = networkLayerIdOwnedBy(transitLayer);
        return ownedId != null ? getNetworkLayerById(ownedId) : null;
    }

    /**
     * The network the edit-mode schedule is bound to, or {@link #network()}
     * when it has no bound network layer.
     */
    public Network editNetworkForTransit() {
        NetworkLayer owned = networkLayerOwnedBy(editTransitLayer);
        return owned != null ? owned.getNetwork() : network();
    }

    /**
     * Companion to {@link #editNetworkForTransit()} that returns the
     * {@code NetworkLayer}, falling back to the edit-mode network layer.
     */
    public NetworkLayer editNetworkLayerForTransit() {
        NetworkLayer owned = networkLayerOwnedBy(editTransitLayer);
        return owned != null ? owned : editNetworkLayer;
    }

    /**
     * Whether the edit-mode schedule belongs to the edit-mode network.
     * Schedules without a declared binding count as belonging to it.
     */
    public boolean editTransitLayerIsInEditNetwork() {
        if (editTransitLayer == null) return false;
        String claimed = networkLayerIdOwnedBy(editTransitLayer);
        // No declared binding: trust it to belong to the edit network.
        if (claimed == null) return true;
        // With a declared binding but no edit network layer, the schedule counts as not belonging.
        return editNetworkLayer != null && claimed.equals(editNetworkLayer.getLayerId());
    }

    private static boolean isTransitRouteMode(Mode mode) {
        return mode == Mode.ADD_TRANSIT_ROUTE
                || mode == Mode.ADD_SNAPPED_TRANSIT_ROUTE
                || mode == Mode.ADD_SNAPPED_TRANSIT_ROUTE_MULTIPLE_STOPS
                || mode == Mode.EDIT_TRANSIT_ROUTE;
    }

    /**
     * Explain to the user why a route-tool mode can't work when the edit-mode
     * schedule belongs to another network than the edit-mode network.
     */
    private void warnIfTransitRouteModeCannotDraw() {
        if (!isTransitRouteMode(currentMode)) return;
        if (editTransitLayerIsInEditNetwork()) return;
        // Non-interactive runs get neither the dialog nor the info-text line, since both are after
        // this return.
        if (!QuavaRioGuiApp.isInteractive()) return;
        NetworkLayer scheduleNetwork = networkLayerOwnedBy(editTransitLayer);
        String scheduleName = editTransitLayer != null ? editTransitLayer.getDisplayName() : "The schedule in edit mode";
        String scheduleNetworkName = scheduleNetwork != null ? scheduleNetwork.getDisplayName() : "another network";
        String editNetworkName = editNetworkLayer != null ? editNetworkLayer.getDisplayName() : "the network in edit mode";
        JOptionPane.showMessageDialog(this,
                scheduleName + " belongs to " + scheduleNetworkName + ",\n" +
                "but " + editNetworkName + " is in edit mode.\n\n" +
                "A transit route is a sequence of link ids of one network, so nothing can be drawn\n" +
                "or reshaped while the two differ. Put " + scheduleNetworkName + " into edit mode to work on\n" +
                scheduleName + ", or add a transit stop here to start a schedule for " + editNetworkName + ".",
                "Wrong Network",
                JOptionPane.WARNING_MESSAGE);
        if (appReference != null) {
            appReference.getInfoText().append(
                    "\n" + scheduleName + " belongs to " + scheduleNetworkName +
                    "; the route tools are inactive while " + editNetworkName + " is in edit mode.");
        }
    }

    private void ensureTransitLayerMatchesEditNetwork() {
        ensureTransitLayerMatches(editNetworkLayer);
    }

    /** Switch the edit-mode schedule to the one the app assigns to the given network layer. */
    private void ensureTransitLayerMatches(NetworkLayer networkLayer) {
        if (appReference == null || networkLayer == null) return;
        TransitManager wanted = appReference.transitLayerFor(networkLayer);
        // Only switches when the app names a different schedule, so calling this repeatedly does
        // not re-run setEditTransitLayer or re-raise its warning.
        if (wanted != null && wanted != editTransitLayer) {
            setEditTransitLayer(wanted);
        }
    }

    /**
     * Bind the edit-mode schedule to the given network layer when it has no
     * binding yet. Schedules that already carry a different bound network are
     * left untouched.
     */
    private void bindEditTransitLayerIfUnbound(NetworkLayer targetLayer) {
        if (editTransitLayer == null || targetLayer == null) return;
        String boundId = editTransitLayer.getNetworkLayerId();
        // A null id and "network-main" both count as unbound; any other id is an existing binding
        // that must not be overwritten.
        if (boundId != null && !"network-main".equals(boundId)) return;
        editTransitLayer.setNetworkLayerId(targetLayer.getLayerId());
        // The network object is set along with the id so the schedule's route lookups use the same
        // network its id now names.
        editTransitLayer.setNetwork(targetLayer.getNetwork());
    }

    /**
     * Same idea for a DRT stops layer: write the target network's layer id
     * into the manager. No-op when the layer already declares a different
     * binding.
     */
    public void bindDrtStopsLayerIfUnbound(DrtStopsManager layer, NetworkLayer targetLayer) {
        if (layer == null || targetLayer == null) return;
        String boundId = layer.getNetworkLayerId();
        // Same rule as for schedules: only a null or "network-main" id is replaced.
        if (boundId != null && !"network-main".equals(boundId)) return;
        layer.setNetworkLayerId(targetLayer.getLayerId());
    }

    /**
     * Facilities layers an activity snap of the population may use: the bound
     * layer if there is one, otherwise {@link #facilitiesLayersFor}.
     */
    public List<FacilitiesManager> facilitiesLayersForSnapping(PopulationManager populationLayer) {
        if (populationLayer == null) return List.of();
        FacilitiesManager bound = facilitiesLayerFor(populationLayer);
        return bound != null ? List.of(bound) : facilitiesLayersFor(populationLayer);
    }

    /**
     * Bind the population to the facilities layer that holds the given
     * facility. No-op when the population already has a facilities layer, or
     * when that layer is not one the population may use.
     */
    public void bindPopulationToFacilitiesLayerIfUnbound(PopulationManager populationLayer,
                                                         Facility facility) {
        if (populationLayer == null || facility == null) return;
        if (facilitiesLayerFor(populationLayer) != null) return;
        FacilitiesManager owner = null;
        for (FacilitiesManager layer : facilitiesLayers) {
            if (layer.getFacilities() != null
                    && layer.getFacilities().getFacilities().get(facility.getId()) == facility) {
                owner = layer;
                break;
            }
        }
        if (owner == null) return;
        // Only bind to a layer the population may use.
        if (!facilitiesLayersFor(populationLayer).contains(owner)) return;
        populationLayer.setFacilitiesLayerId(owner.getLayerId());
    }

    /**
     * Clear the population's {@code facilitiesLayerId} once none of its
     * activities references a facility any more.
     */
    public void releasePopulationFacilitiesBindingIfDetached(PopulationManager populationLayer) {
        if (populationLayer == null) return;
        if (populationLayer.getFacilitiesLayerId() == null) return;
        // Any activity in any plan of any person with a facility id keeps the binding; the scan
        // stops at the first one.
        if (populationHasActivityOnFacility(populationLayer)) return;
        populationLayer.setFacilitiesLayerId(null);
    }

    private static boolean populationHasActivityOnFacility(PopulationManager populationLayer) {
        if (populationLayer == null || populationLayer.getPopulation() == null) return false;
        for (Person person : populationLayer.getPopulation().getPersons().values()) {
            for (Plan plan : person.getPlans()) {
                for (PlanElement pe : plan.getPlanElements()) {
                    if (pe instanceof PlanActivity
                            && ((PlanActivity) pe).getFacilityId() != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * When exactly one network layer holds data, bind every unbound layer
     * with data (population, facilities, counts, DRT stops and DRT fleets)
     * to it. No-op when more than one network is loaded.
     */
    public void pinUnboundLayersToTheOnlyNetwork() {
        NetworkLayer only = null;
        for (NetworkLayer candidate : networkLayers) {
            if (!candidate.hasData()) continue;
            // A second network layer with data makes the target ambiguous, so nothing is pinned at
            // all, not even the layers already visited.
            if (only != null) return; // more than one — leave alone
            only = candidate;
        }
        if (only == null) return;
        for (PopulationManager layer : populationLayers) {
            if (layer.hasData()) pinIfUnbound(layer, only);
        }
        for (FacilitiesManager layer : facilitiesLayers) {
            if (layer.isFacilitiesLoaded()) pinIfUnbound(layer, only);
        }
        for (CountsManager layer : countsLayers) {
            if (layer.hasData()) pinIfUnbound(layer, only);
        }
        for (DrtStopsManager layer : drtStopsLayers) {
            if (layer.hasStops()) pinIfUnbound(layer, only);
        }
        if (appReference != null) {
            DrtVehiclesManager drtVehicles =
                    appReference.getDrtVehiclesManager();
            if (drtVehicles != null && !drtVehicles.getFleets().isEmpty()) {
                pinIfUnbound(drtVehicles, only);
            }
        }
    }

    private static void pinIfUnbound(NetworkBoundLayer layer, NetworkLayer target) {
        String boundId = layer.getNetworkLayerId();
        // "network-main" is treated like no binding at all, so layers still carrying that id can
        // be rebound to the only network; any other id means a real binding that is kept.
        if (boundId != null && !"network-main".equals(boundId)) return;
        // Deliberately unbound layers are left alone.
        if (layer.isDeliberatelyUnbound()) return;
        layer.setNetworkLayerId(target.getLayerId());
    }

    public TransitManager getTransitLayerById(String layerId) {
        // A null id selects the first layer, or null when there are none, rather than searching.
        if (layerId == null) return transitLayers.isEmpty() ? null : transitLayers.get(0);
        for (TransitManager layer : transitLayers) {
            if (layer.getLayerId().equals(layerId)) return layer;
        }
        return null;
    }

    /** The schedule layer a stop belongs to, or the edit-mode layer when unknown. */
    public TransitManager getTransitLayerForStop(PtStopFacility stop) {
        if (stop != null) {
            for (TransitManager layer : transitLayers) {
                if (layer.getTransitSchedule() != null
                        && layer.getTransitSchedule().getFacilities().get(stop.getId()) == stop) {
                    return layer;
                }
            }
        }
        return editTransitLayer;
    }

    /** The schedule layer a line belongs to, or the edit-mode layer when unknown. */
    public TransitManager getTransitLayerForLine(PtLine line) {
        if (line != null) {
            for (TransitManager layer : transitLayers) {
                if (layer.getTransitSchedule() != null
                        && layer.getTransitSchedule().getPtLines().get(line.getId()) == line) {
                    return layer;
                }
            }
        }
        return editTransitLayer;
    }

    /**
     * Walk every transit schedule looking for the line that owns
     * {@code route}. Returns {@code null} when the route isn't part of any
     * loaded schedule.
     */
    public PtLine findParentLineForRoute(PtRoute route) {
        if (route == null) return null;
        for (TransitManager layer : transitLayers) {
            if (layer.getTransitSchedule() == null) continue;
            for (PtLine line : layer.getTransitSchedule().getPtLines().values()) {
                if (line.getRoutes().get(route.getId()) == route) return line;
            }
        }
        return null;
    }

    /** True iff {@code stop} lives in the schedule currently in Transit Edit Mode. */
    public boolean isInEditTransitLayer(PtStopFacility stop) {
        // Because the lookup falls back to the edit layer, a stop found in no schedule also counts
        // as in the edit layer.
        return editTransitLayer != null && getTransitLayerForStop(stop) == editTransitLayer;
    }

    /** True iff {@code line} lives in the schedule currently in Transit Edit Mode. */
    public boolean isInEditTransitLayer(PtLine line) {
        return editTransitLayer != null && getTransitLayerForLine(line) == editTransitLayer;
    }

    /**
     * True iff {@code route} belongs to a line of the schedule currently
     * in Transit Edit Mode.
     */
    public boolean isInEditTransitLayer(PtRoute route) {
        return editTransitLayer != null && getTransitLayerForRoute(route) == editTransitLayer;
    }

    /** Lookup the schedule layer that owns {@code route}, or the edit-mode layer when unknown. */
    public TransitManager getTransitLayerForRoute(PtRoute route) {
        if (route != null) {
            for (TransitManager layer : transitLayers) {
                if (layer.getTransitSchedule() == null) continue;
                for (PtLine line : layer.getTransitSchedule().getPtLines().values()) {
                    if (line.getRoutes().get(route.getId()) == route) return layer;
                }
            }
        }
        return editTransitLayer;
    }

    /**
     * Walk the transit schedules looking for the parent line that owns
     * {@code route}. Returns the line's id as a String, or an empty
     * string when the route has no parent line.
     */
    public String getParentLineId(PtRoute route) {
        // An empty string, not null, marks both a null route and a route no loaded schedule owns.
        if (route == null) return "";
        for (TransitManager layer : transitLayers) {
            if (layer.getTransitSchedule() == null) continue;
            for (PtLine line : layer.getTransitSchedule().getPtLines().values()) {
                if (line.getRoutes().get(route.getId()) == route) {
                    return line.getId().toString();
                }
            }
        }
        return "";
    }

    /**
     * Add an explicit schedule layer bound to the given network.
     */
    public TransitManager addTransitLayer(String name, Network boundNetwork) {
        TransitManager layer = new TransitManager(boundNetwork);
        layer.setName(name);
        layer.setExplicit(true);
        // New layer goes first in the list; the layer keys are synced afterwards.
        transitLayers.add(0, layer);
        syncTransitLayerKeys();
        return layer;
    }

    public void removeTransitLayer(TransitManager layer) {
        // The last remaining schedule layer is never removed, so transitLayers stays non-empty and
        // the fallback below always finds a layer.
        if (layer == null || transitLayers.size() <= 1) return;
        transitLayers.remove(layer);
        if (editTransitLayer == layer) {
            // When the edit layer is removed, the first remaining layer takes over without
            // switching the edit network or showing a warning.
            editTransitLayer = transitLayers.get(0);
        }
        syncTransitLayerKeys();
    }

    public int indexOfTransitLayer(TransitManager layer) {
        return transitLayers.indexOf(layer);
    }

    public void insertTransitLayer(TransitManager layer, int index) {
        if (layer == null || transitLayers.contains(layer)) return;

        // The index is clamped to 0..size, so out-of-range positions append or prepend instead of
        // throwing.
        int at = Math.max(0, Math.min(index, transitLayers.size()));
        transitLayers.add(at, layer);
        // Without a painter the indices are built with no route-bounds function.
        layer.buildSpatialIndices(painter != null ? painter::getRouteNativeBounds : null);
        syncTransitLayerKeys();
    }

    /**
     * Suggest the next schedule-layer name based on the names of the layers
     * already loaded.
     */
    public String nextTransitLayerName() {
        Set<String> taken = new HashSet<>();
        for (TransitManager layer : transitLayers) {
            taken.add(layer.getName());
        }
        return nextNumberedName(taken);
    }

    /**
     * PtStopFacility lookup over every schedule layer.
     */
    public PtStopFacility findTransitStopInAnyLayer(Id<PtStopFacility> stopId) {
        if (stopId == null) return null;
        for (TransitManager layer : transitLayers) {
            // This assumes every layer has a schedule; other lookups in this class skip layers
            // whose schedule is null.
            PtStopFacility stop = layer.getTransitSchedule()
                    .getFacilities().get(stopId);
            if (stop != null) return stop;
        }
        return null;
    }

    /**
     * Whether any schedule layer has data.
     */
    public boolean hasAnyTransitData() {
        for (TransitManager layer : transitLayers) {
            if (layer.hasData()) return true;
        }
        return false;
    }

    /**
     * Reconcile the transit keys in {@link #layerOrder} with the current
     * schedule layers: keys of removed layers are dropped and keys of new
     * layers are added.
     */
    public void syncTransitLayerKeys() {
        syncTransitSlots(Layer.LayerType.STOPS);
        syncTransitSlots(Layer.LayerType.TRANSIT_LINES);
        // Apply the reconciled key order to the transit layer list.
        reorderTransitLayersFromLayerOrder();
    }

    /**
     * Rebuild the keys of one transit layer type as a block at its anchor:
     * keys of new layers first, then the existing keys in their order.
     */
    private void syncTransitSlots(Layer.LayerType type) {
        int anchor = layerOrderAnchorFor(type);
        List<Layer.LayerKey> existing = new ArrayList<>();
        for (Layer.LayerKey key : layerOrder) {
            if (key.type() != type) continue;
            for (TransitManager layer : transitLayers) {
                if (layer.getLayerId().equals(key.subId())) {
                    existing.add(key);
                    break;
                }
            }
        }
        List<Layer.LayerKey> wanted = new ArrayList<>();
        for (TransitManager layer : transitLayers) {
            Layer.LayerKey key = Layer.LayerKey.of(type, layer.getLayerId());
            // A key already in layerOrder keeps its place among the existing keys; only keys not
            // yet present count as new.
            if (!existing.contains(key)) wanted.add(key);
        }
        wanted.addAll(existing);
        // All keys of this type go, including those of layers no longer in transitLayers, which is
        // how keys of removed layers are dropped.
        layerOrder.removeIf(key -> key.type() == type);
        // The block is reinserted at the anchor, clamped to the list size because removing this
        // type's keys may have shortened the list below the anchor. New layers' keys come first in
        // the block, then the surviving keys in their previous relative order.
        layerOrder.addAll(Math.min(anchor, layerOrder.size()), wanted);
    }

	/**
	 * Transit layers named by STOPS keys in layerOrder come first, in that key order, and the
	 * contains check keeps each layer from appearing twice. Layers with no matching key keep their
	 * relative order and go after them, so no layer is ever dropped.
	 */
	public void reorderTransitLayersFromLayerOrder() {
		List<TransitManager> reordered = new ArrayList<>();
		for (Layer.LayerKey key : layerOrder) {
			if (key.type() == Layer.LayerType.STOPS && key.subId() != null) {
				for (TransitManager layer : transitLayers) {
					if (layer.getLayerId().equals(key.subId())) {
						if (!reordered.contains(layer)) {
							reordered.add(layer);
						}
					}
				}
			}
		}
		for (TransitManager layer : transitLayers) {
			if (!reordered.contains(layer)) {
				reordered.add(layer);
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

    /**
     * JPanel for QuavaRio that handles the interactive editing of the map.
     */


	// ====================================================================
	// 1. FIELDS
	// ====================================================================


    // --- Fields for "Add New Transit Line" mode ---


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

    /**
     * The main content panel of the QuavaRio GUI.
     * Displays the loaded data layers and handles the editing tools that work on them.
     */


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


    /**
     * Called after the view transform changes, because cached geometry is in the old screen space.
     * It is a no-op while the painter is not yet built.
     */
    private void invalidateLayerCachesForReframe() {
        if (painter == null) {
            return;
        }
        // Rebuild all caches on next paint after the view transform changed.
        painter.invalidateLinkCache();
        painter.invalidateNodeCache();
        painter.invalidateTransitLineCache();
        painter.invalidateStopCache();
        painter.invalidateFacilityCache();
        painter.invalidatePlanActivityCache();
        painter.invalidatePlanLegCache();
        painter.invalidateTripLayersCache();
        painter.invalidateLegLayersCache();
        painter.invalidateDrtLayersCache();
        painter.invalidatePolygonCache();
        painter.invalidateActivityCache();
        painter.invalidateEventsCaches();
        painter.invalidateNetworkComparisonCache();
        repaint();
    }
    /**
     * Registers listener for selection changes.
     */
    public void setSelectionListener(SelectionListener listener) {
        if (selectionModel != null) {
            selectionModel.setSelectionListener(listener);
        }
    }

    /**
     * Centers viewport on MATSim coordinate (model-space input).
     * The coordinate is transformed into display space when OSM background is active.
     */
    public void centerOnCoord(MStudioCoord matsimCoord) {
        if (matsimCoord == null) return;

        MStudioCoord displayCoord = matsimCoord;
        // Falls back to the MATSim coordinate when the transform returns null, so centering still
        // happens, possibly in the wrong space.
        if (getDrawOsmBackground() && coordinateTransformer.isTransformNeeded()) {
            MStudioCoord transformed = coordinateTransformer.transformMatsimToOsm(matsimCoord);
            if (transformed != null) {
                displayCoord = transformed;
            }
        }
        
        // The minimum zoom depends on the view. OSM display coordinates need a much smaller scale,
        // 0.005, than MATSim units, 0.5. The view zooms in up to that minimum but never zooms out:
        // at scale 0.2 without OSM it jumps to 0.5, at scale 2 it stays 2.
        double zoomScale = getDrawOsmBackground() ? 0.005 : 0.5;
        viewState.setTransform(
            displayCoord.getX(),
            displayCoord.getY(),
            viewState.getScale() > zoomScale ? viewState.getScale() : zoomScale
        );
        repaint();
    }

    /**
     * Returns the model-space anchor coordinate of a selectable element, or null when it cannot be
     * resolved or the type is unknown. For link-based elements, the link is looked up in the
     * network of the layer that owns the element.
     */
    private MStudioCoord coordinateOf(Object element) {
        if (element instanceof Node n) {
            return n.getCoord();
        } else if (element instanceof Link l) {
            return l.getCoord();
        } else if (element instanceof PtStopFacility s) {
            return s.getCoord();
        } else if (element instanceof Facility f) {
            return f.getCoord();
        } else if (element instanceof PtRoute r) {
            // A route is anchored at its start link when that link exists in its transit layer's
            // network, otherwise at its first stop.
            if (r.getNetworkRoute() != null && r.getNetworkRoute().getStartLinkId() != null) {
                Network rNet = networkFor(getTransitLayerForRoute(r));
                Link startLink = rNet != null ? rNet.getLinks().get(r.getNetworkRoute().getStartLinkId()) : null;
                if (startLink != null) return startLink.getCoord();
            }
            // Fallback: Start at first stop
            if (!r.getPtRouteStops().isEmpty()) {
                return r.getPtRouteStops().get(0).getPtStopFacility().getCoord();
            }
            return null;
        } else if (element instanceof VehicleFromEvents vfe) {
            return new MStudioCoord(vfe.vehicle().x(), vfe.vehicle().y());
        } else if (element instanceof PersonFromEvents pfe) {
            return new MStudioCoord(pfe.person().x(), pfe.person().y());
        } else if (element instanceof ActivityFromEvents afe) {
            // An explicit activity coordinate wins. Otherwise the activity's link in its own
            // events layer is used.
            if (afe.activity().coord() != null) return afe.activity().coord();
            Network aeNet = networkFor(getEventsLayerById(afe.layerId()));
            Link link = aeNet != null ? aeNet.getLinks().get(afe.activity().linkId()) : null;
            return link != null ? link.getCoord() : null;
        } else if (element instanceof VehicleMovementHandler.RenderableVehicle rv) {
            return new MStudioCoord(rv.x(), rv.y());
        } else if (element instanceof PersonMovementHandler.RenderablePerson rp) {
            return new MStudioCoord(rp.x(), rp.y());
        } else if (element instanceof ActivityAnalysisHandler.PersonActivityInfo act) {
            // These activities are resolved against the currently edited events layer, not a layer
            // of their own.
            if (act.coord() != null) return act.coord();
            Network actNet = networkFor(getEditEventsLayer());
            Link link = actNet != null ? actNet.getLinks().get(act.linkId()) : null;
            return link != null ? link.getCoord() : null;
        } else if (element instanceof CountStation cs) {
            Network countsNet = networkFor(getCountsLayerFor(cs));
            Link link = (countsNet != null && cs.getLinkId() != null) ? countsNet.getLinks().get(cs.getLinkId()) : null;
            return link != null ? link.getCoord() : null;
        } else if (element instanceof DrtAreaManager.DrtPolygon dp) {
            org.locationtech.jts.geom.Point centroid = dp.getJtsPolygon().getCentroid();
            return new MStudioCoord(centroid.getX(), centroid.getY());
        } else if (element instanceof Signal sig) {
            NetworkLayer signalLayer = networkLayerOfSignal(sig);
            Link link = (signalLayer != null && signalLayer.getNetwork() != null) ? signalLayer.getNetwork().getLinks().get(sig.getLinkId()) : null;
            // A signal is placed at the to-node of its link, where the signal stands at the link's
            // end.
            return link != null ? link.getToNode().getCoord() : null;
        } else if (element instanceof SignalSystem ss) {
            NetworkLayer systemLayer = networkLayerOfSignalSystem(ss);
            if (systemLayer != null && systemLayer.getNetwork() != null) {
                // The system uses the first signal in map order whose link exists; null if none
                // resolve.
                for (Signal s : ss.getSignals().values()) {
                    Link link = systemLayer.getNetwork().getLinks().get(s.getLinkId());
                    if (link != null) return link.getToNode().getCoord();
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Centers viewport and selects element in one step.
     * Resolves IDs/lines to concrete model objects first when needed.
     */
    public void centerOnAndSelect(Object element) {
        if (element == null) return;

        Object elementToSelect = element;

        // A line is shown through its first route in map iteration order. A line without routes is
        // ignored.
        if (element instanceof PtLine line) {
            if (line.getRoutes().isEmpty()) return;
            centerOnAndSelect(line.getRoutes().values().iterator().next());
            return;
        } else if (element instanceof Id<?> idObj) {
            var rv = findVehicleStateInAnyEventsLayer((Id) idObj);
            if (rv == null) return;
            elementToSelect = rv;
        }

        MStudioCoord matsimCoord = coordinateOf(elementToSelect);
        if (matsimCoord == null) return;

        MStudioCoord displayCoord = matsimCoord;
        if (getDrawOsmBackground() && coordinateTransformer.isTransformNeeded()) {
            MStudioCoord transformed = coordinateTransformer.transformMatsimToOsm(matsimCoord);
            if (transformed != null) {
                displayCoord = transformed;
            }
        }
        
        // Selection is replaced, not added to. The listener is notified by hand here because the
        // selection is cleared and toggled directly.
        selectionModel.clearSelection();
        selectionModel.toggleSelection(elementToSelect);
        selectionModel.notifyListener();
        
        // The same minimum zoom rule as centerOnCoord: it zooms in if needed but never zooms out.
        double zoomScale = getDrawOsmBackground() ? 0.005 : 0.5;
        viewState.setTransform(
            displayCoord.getX(),
            displayCoord.getY(),
            viewState.getScale() > zoomScale ? viewState.getScale() : zoomScale
        );
        // The highlight gets the model-space coordinate, not the display coordinate used for the
        // transform.
        playPositionHighlight(Collections.singletonList(matsimCoord));
        repaint();
    }

    /**
     * Pans to element center while keeping current zoom and selects it.
     */
    public void panToAndSelect(Object element) {
        if (element == null) return;

        Object elementToSelect = element;
        if (element instanceof PtLine line) {
            if (line.getRoutes().isEmpty()) return;
            panToAndSelect(line.getRoutes().values().iterator().next());
            return;
        } else if (element instanceof Id<?> idObj) {
            var rv = findVehicleStateInAnyEventsLayer((Id) idObj);
            if (rv == null) return;
            elementToSelect = rv;
        }

        MStudioCoord matsimCoord = coordinateOf(elementToSelect);
        if (matsimCoord == null) return;

        MStudioCoord displayCoord = matsimCoord;
        if (getDrawOsmBackground() && coordinateTransformer.isTransformNeeded()) {
            MStudioCoord transformed = coordinateTransformer.transformMatsimToOsm(matsimCoord);
            if (transformed != null) {
                displayCoord = transformed;
            }
        }

        viewState.setTransform(
            displayCoord.getX(),
            displayCoord.getY(),
            viewState.getScale()
        );
        // Unlike centerOnAndSelect, this neither notifies the selection listener, plays a
        // highlight nor repaints.
        selectionModel.clearSelection();
        selectionModel.toggleSelection(elementToSelect);
    }

    /**
     * Initializes counts manager list with the currently loaded base network.
     */
    public void initCountsManager() {
        countsLayers.clear();
        // Replaces all counts layers with a single base layer on the current network. That layer
        // also becomes the edited layer, and layer keys are resynced.
        CountsManager base = new CountsManager(network(), "1");
        countsLayers.add(base);
        editCountsLayer = base;
        syncCountsLayerKeys();
    }

    public void setDynamicLinkAttributes(RailsimDynamicLinkAttributes dynamicLinkAttributes) {
        this.dynamicLinkAttributes = dynamicLinkAttributes;
        // Dynamic link mode is turned on only when data exists with a positive max time. A null
        // argument or max time 0 switches it off.
        boolean hasDynamicData = dynamicLinkAttributes != null && dynamicLinkAttributes.getMaxTime() > 0;
        painter.setDynamicLinkMode(hasDynamicData);
        repaint();
    }

    /**
     * Returns 0 for a missing or empty network and when no node ID holds a digit, so the caller
     * cannot tell "no numeric IDs" apart from "highest ID is 0".
     */
    private long getMaxNodeId() {
        if (network() == null || network().getNodes() == null || network().getNodes().isEmpty()) {
            return 0L;
        }

        // Every digit in an ID is joined into one number: "n12_3" yields 123, and an ID with no
        // digits is skipped. A digit run too long for a long parses as 0 and does not raise the
        // maximum.
        return network().getNodes().keySet().stream()
                .map(id -> id.toString().replaceAll("[^0-9]", ""))
                .filter(s -> !s.isEmpty())
                .mapToLong(s -> {
                    try {
                        return Long.parseLong(s);
                    } catch (NumberFormatException ignored) {
                        return 0L;
                    }
                })
                .max()
                .orElse(0L);
    }

    /**
     * Returns 0 for a missing or empty network and when no link ID holds a digit.
     */
    private long getMaxLinkId() {
        if (network() == null || network().getLinks() == null || network().getLinks().isEmpty()) {
            return 0L;
        }

        // Parses link IDs the same way as node IDs: "L7a9" yields 79, an ID without digits is
        // skipped, and an overflowing digit run counts as 0.
        return network().getLinks().keySet().stream()
                .map(id -> id.toString().replaceAll("[^0-9]", ""))
                .filter(s -> !s.isEmpty())
                .mapToLong(s -> {
                    try {
                        return Long.parseLong(s);
                    } catch (NumberFormatException ignored) {
                        return 0L;
                    }
                })
                .max()
                .orElse(0L);
    }

    public void setTrainStatesManager(TrainStatesProcessing trainStatesManager) {
        this.trainStatesManager = trainStatesManager;
        repaint();
    }

    /**
     * Replaces the events layers with the given one, resets trace state and drops selections of removed layers.
     */
    public void setEventsManager(EventsProcessing eventsManager) {
        // At most one layer remains, and a null argument leaves none. Traces are cleared,
        // selections of removed layers dropped and event caches invalidated, so nothing stale is
        // painted.
        eventsLayers.clear();
        if (eventsManager != null) {
            eventsLayers.add(eventsManager);
        }
        editEventsLayer = eventsManager;
        for (EventsProcessing layer : eventsLayers) {
            layer.getVehicleTraceManager().clear();
        }
        vehicleTraceManager.clear();
        if (selectionModel != null) {
            selectionModel.dropSelectionOfMissingEventsLayers();
        }
        syncEventsLayerKeys();
        if (painter != null) {
            painter.invalidateEventsCaches();
        }
        repaint();
    }

    public QuavaRioPainter getPainter() {
        return painter;
    }

    public void setActivityFromPlanStyler(StylerActivityPlan activityFromPlanStyler) {
        if (editPopulationLayer != null) {
            editPopulationLayer.setActivityStyler(activityFromPlanStyler);
        }
        if (painter != null) {
            painter.invalidatePlanActivityCache();
        }
    }

    public void setPlanLegStyler(StylerLegPlan legStyler) {
        if (editPopulationLayer != null) {
            editPopulationLayer.setLegStyler(legStyler);
        }
        if (painter != null) {
            painter.invalidatePlanLegCache();
        }
    }

    /** Sets the node styler of the edited network layer. */
    public void setNodeStyler(StylerNode nodeStyler) {
        if (editNetworkLayer != null) {
            editNetworkLayer.setNodeStyler(nodeStyler);
        }
        if (painter != null) {
            painter.invalidateNodeCache();
        }
    }

    /** Sets the link styler of the edited network layer. */
    public void setLinkStyler(StylerLink linkStyler){
        if (editNetworkLayer != null) {
            editNetworkLayer.setLinkStyler(linkStyler);
        }
    }

    /** Sets the stop styler of the edited transit layer. */
    public void setStopStyler(StylerStop stopStyler){
        if (editTransitLayer != null) {
            editTransitLayer.setStopStyler(stopStyler);
        }
        if (painter != null) {
            painter.invalidateStopCache();
        }
    }

    /** Sets the line styler of the edited transit layer. */
    public void setTransitLineStyler(StylerTransitLine transitLineStyler){
        if (editTransitLayer != null) {
            editTransitLayer.setLineStyler(transitLineStyler);
        }
    }

    /**
     * Configures vehicle styler for movement rendering.
     * Stores styler on active events layer if present, otherwise keeps it on the panel.
     */
    public void setVehicleStyler(StylerVehicle vehicleStyler) {
        if (vehicleStyler == null) {
            return;
        }
        if (editEventsLayer != null) {
            editEventsLayer.setVehicleStyler(vehicleStyler);
        } else {
            this.vehicleStyler = vehicleStyler;
        }
    }

    public void setActivityStyler(StylerActivityEvent activityStyler) {
        if (activityStyler == null) {
            return;
        }
        if (editEventsLayer != null) {
            editEventsLayer.setActivityStyler(activityStyler);
        } else {
            this.activityStyler = activityStyler;
        }
        if (painter != null) {
            painter.invalidateActivityCache();
        }
    }

    public void setTrainStyler(StylerTrain trainStyler) {
        this.trainStyler = trainStyler;
    }

    public StylerActivityEvent getActivityStyler() {
        return editEventsLayer != null ? editEventsLayer.getActivityStyler() : activityStyler;
    }

    /**
     * With no events layers, the panel's own flag applies. Otherwise it is true if any layer draws
     * activities.
     */
    public boolean getDrawActivities() {
        if (eventsLayers.isEmpty()) return drawActivities;
        for (EventsProcessing layer : eventsLayers) {
            if (layer.getDrawActivities()) return true;
        }
        return false;
    }

    public double getActivitySize() {
        return editEventsLayer != null ? editEventsLayer.getActivitySize() : activitySize;
    }

    /**
     * The panel flag is stored too, so the value still applies when layers are later empty.
     */
    public void setDrawActivities(boolean drawActivities) {
        this.drawActivities = drawActivities;
        for (EventsProcessing layer : eventsLayers) {
            layer.setDrawActivities(drawActivities);
        }
        repaint();
    }

    /**
     * Only the panel-level fallback is clamped to at least 0.1; a size on the edited layer is
     * passed through unclamped.
     */
    public void setActivitySize(double size) {
        if (editEventsLayer != null) {
            editEventsLayer.setActivitySize(size);
        } else {
            this.activitySize = Math.max(0.1, size); // avoid zero/negative
        }
        repaint();
    }

    /**
     * The envelope must already be in display coordinates. It is passed to the view as is, with no
     * OSM transform.
     */
    public void zoomToEnvelope(Envelope envelope) {
        viewState.zoomToBox(new Rectangle2D.Double(
                envelope.getMinX(),
                envelope.getMinY(),
                envelope.getWidth(),
                envelope.getHeight()
        ));
    }

    /**
     * Zooms to MATSim envelope.
     * If OSM background is active, envelope is transformed into display coordinates first.
     */
    public void zoomToMatsimEnvelope(Envelope matsimEnvelope) {
        // A null or empty envelope is ignored; an empty JTS envelope has no usable bounds.
        if (matsimEnvelope == null || matsimEnvelope.isNull()) {
            return;
        }

        Envelope displayEnvelope = matsimEnvelope;
        if (getDrawOsmBackground() && getCoordinateTransformer().isTransformNeeded()) {
            CoordinateTransformer transformer = getCoordinateTransformer();
            // The two corners are taken as (minX, maxY) and (maxX, minY). The min/max below
            // re-sorts the transformed values, so the result stays a valid box even if the
            // projection flips an axis.
            MStudioCoord minCoord = new MStudioCoord(matsimEnvelope.getMinX(), matsimEnvelope.getMaxY());
            MStudioCoord maxCoord = new MStudioCoord(matsimEnvelope.getMaxX(), matsimEnvelope.getMinY());

            MStudioCoord transformedMin = transformer.transformMatsimToOsm(minCoord);
            MStudioCoord transformedMax = transformer.transformMatsimToOsm(maxCoord);

            // If either corner fails to transform, the untransformed MATSim envelope is zoomed to
            // unchanged.
            if (transformedMin != null && transformedMax != null) {
                double minX = Math.min(transformedMin.getX(), transformedMax.getX());
                double minY = Math.min(transformedMin.getY(), transformedMax.getY());
                double maxX = Math.max(transformedMin.getX(), transformedMax.getX());
                double maxY = Math.max(transformedMin.getY(), transformedMax.getY());
                displayEnvelope = new Envelope(minX, maxX, minY, maxY);
            }
        }

        zoomToEnvelope(displayEnvelope);
    }

    public StylerPersonFromEvents getPersonStyler() {
        return editEventsLayer != null ? editEventsLayer.getPersonStyler() : personStyler;
    }

    public void setPersonStyler(StylerPersonFromEvents styler) {
        if (styler == null) {
            return;
        }
        if (editEventsLayer != null) {
            editEventsLayer.setPersonStyler(styler);
        } else {
            personStyler = styler;
        }
    }

    /**
     * True if any events layer draws persons; the panel flag applies only without layers.
     */
    public boolean getDrawPersonsFromEvents() {
        if (eventsLayers.isEmpty()) return drawPersonsFromEvents;
        for (EventsProcessing layer : eventsLayers) {
            if (layer.getDrawPersonsFromEvents()) return true;
        }
        return false;
    }

    public void setDrawPersonsFromEvents(boolean draw) {
        this.drawPersonsFromEvents = draw;
        for (EventsProcessing layer : eventsLayers) {
            layer.setDrawPersonsFromEvents(draw);
        }
        repaint();
    }

    public double getPersonSize() {
        return editEventsLayer != null ? editEventsLayer.getPersonSize() : personSize;
    }

    public void setPersonSize(double size) {
        if (editEventsLayer != null) {
            editEventsLayer.setPersonSize(size);
        } else {
            // Clamped to at least 0.1 only when there is no edited events layer.
            this.personSize = Math.max(0.1, size);
        }
        repaint();
    }

    public boolean isRouteSnappingInProgress() {
        return isRouteSnappingInProgress;
    }

    public PtRoute getActiveSnappedRoute() {
        return activeSnappedRoute;
    }

    /**
     * A null path is accepted, and the panel then repaints.
     */
    public void setTemporarySnappedPath(List<Id<Link>> path) {
        this.temporarySnappedPath = path;
        repaint();
    }

    public void launch3dViewer(Envelope matsimBounds) {
        // Without usable bounds there is nothing to frame, so nothing is opened.
        if (matsimBounds == null || matsimBounds.isNull()) return;

        // Step 0: pick the network (and its network-scoped run) the 3D viewer
        // should render.
        NetworkLayer scopedNetwork = choose3dScopeNetwork();
        if (scopedNetwork == null) return;
        // The run may be null, for example when the scoped network has no run with data. The
        // viewer is still launched in that case.
        EventsProcessing scopedRun = choose3dScopeRun(scopedNetwork);

        // Step 1: compute the global time bounds from data of already-imported
        // layers only.
        double globalMinTime = Double.MAX_VALUE;
        double globalMaxTime = Double.NEGATIVE_INFINITY;
        boolean hasAnimationData = false;
        boolean trainstatesLoaded = false;
        boolean vehicleFromEventsLoaded = false;

        for (EventsProcessing eventsLayer : eventsLayers) {
            // Layers whose max time is not positive count as having no animation data and are left
            // out of the bounds.
            if (eventsLayer.getMaxTime() <= 0) continue;
            globalMinTime = Math.min(globalMinTime, eventsLayer.getMinTime());
            globalMaxTime = Math.max(globalMaxTime, eventsLayer.getMaxTime());
            hasAnimationData = true;
            vehicleFromEventsLoaded = true;
        }
        if (trainStatesManager != null && trainStatesManager.getMaxTime() > 0) {
            globalMinTime = Math.min(globalMinTime, trainStatesManager.getMinTime());
            globalMaxTime = Math.max(globalMaxTime, trainStatesManager.getMaxTime());
            hasAnimationData = true;
            trainstatesLoaded = true;
        }

        // Step 2: show the time-range dialog or launch directly.
        if (hasAnimationData) {
            JDialog timeDialog = new JDialog(appReference, "Select Time Range for Animation", true);
            timeDialog.setLayout(new BorderLayout(10, 10));

            JPanel panel = new JPanel();
            panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            // Seconds are cut to whole ints for the sliders, so the ends of the range lose any
            // fraction of a second.
            int minTimeInt = (int) globalMinTime;
            int maxTimeInt = (int) globalMaxTime;

            int initialStart;
            int initialEnd;
            // Spans longer than two hours (7200 s) start on a 07:00-09:00 window, clamped into the
            // data range. Example: data covering 0-86400 opens on 25200-32400. Data covering
            // 30000-86400 gives start 30000 and end 32400. If the data ends before 07:00, both
            // values clamp to the maximum, and the OK check below rejects that until the user
            // moves a slider.
            if ((globalMaxTime - globalMinTime) > 7200) {
                int defaultStartTime = 25200;  // 07:00
                int defaultEndTime   = 32400;  // 09:00
                initialStart = Math.max(minTimeInt, Math.min(maxTimeInt, defaultStartTime));
                // initialEnd is never less than initialStart, which keeps the two sliders'
                // defaults in order.
                initialEnd   = Math.max(initialStart, Math.min(maxTimeInt, defaultEndTime));
            } else {
                initialStart = minTimeInt;
                initialEnd   = maxTimeInt;
            }

            JLabel startLabel = new JLabel("Start Time: " + MStudioTimeFormatUtils.writeTime(initialStart));
            JSlider startSlider = new JSlider(minTimeInt, maxTimeInt, initialStart);
            JLabel endLabel = new JLabel("End Time: " + MStudioTimeFormatUtils.writeTime(initialEnd));
            JSlider endSlider = new JSlider(minTimeInt, maxTimeInt, initialEnd);

            startSlider.addChangeListener(e -> startLabel.setText("Start Time: " + MStudioTimeFormatUtils.writeTime(startSlider.getValue())));
            endSlider.addChangeListener(e -> endLabel.setText("End Time: " + MStudioTimeFormatUtils.writeTime(endSlider.getValue())));

            JButton okButton = new JButton("Launch 3D Viewer");

            // Capture for lambda
            boolean eventsLoaded = vehicleFromEventsLoaded;
            boolean trainsLoaded = trainstatesLoaded;
            okButton.addActionListener(e -> {
                double selectedStart = startSlider.getValue();
                double selectedEnd = endSlider.getValue();

                // An empty or reversed range is rejected. The dialog stays open so the user can
                // correct it.
                if (selectedEnd <= selectedStart) {
                    JOptionPane.showMessageDialog(timeDialog, "End time must be after start time.", "Time Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                timeDialog.dispose();
                launch3dViewerWithProgress(matsimBounds, scopedNetwork.getNetwork(), scopedRun, selectedStart, selectedEnd, eventsLoaded, trainsLoaded);
            });

            panel.add(startLabel);
            panel.add(startSlider);
            panel.add(Box.createVerticalStrut(15));
            panel.add(endLabel);
            panel.add(endSlider);

            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttonPanel.add(okButton);

            timeDialog.add(panel, BorderLayout.CENTER);
            timeDialog.add(buttonPanel, BorderLayout.SOUTH);
            timeDialog.pack();
            timeDialog.setSize(500, timeDialog.getHeight());
            timeDialog.setLocationRelativeTo(this);
            timeDialog.setVisible(true);
        } else {
            // Without timed data, -1/-1 and both flags false are passed as the "no animation"
            // signal.
            launch3dViewerWithProgress(matsimBounds, scopedNetwork.getNetwork(), scopedRun, -1, -1, false, false);
        }
    }

    /**
     * Asks which network the 3D Viewer should render.
     * <ul>
     *   <li>no network with data → the edit network, else the first network, else null;</li>
     *   <li>1 network with data → returned silently (no dialog);</li>
     *   <li>≥2 networks with data → a combo box, pre-selecting the edit-side network.</li>
     * </ul>
     */
    private NetworkLayer choose3dScopeNetwork() {
        List<NetworkLayer> candidates = new ArrayList<>();
        for (NetworkLayer layer : getNetworkLayerObjects()) {
            if (layer.hasData()) candidates.add(layer);
        }
        if (candidates.isEmpty()) {
            // No network has data: fall back to the edit network or the first one.
            NetworkLayer edit = getEditNetworkLayer();
            return edit != null ? edit
                    : (getNetworkLayerObjects().isEmpty() ? null : getNetworkLayerObjects().get(0));
        }
        if (candidates.size() == 1) return candidates.get(0);

        NetworkLayer edit = getEditNetworkLayer();
        NetworkLayer preselect = (edit != null && candidates.contains(edit))
                ? edit : candidates.get(0);
        Object chosen = JOptionPane.showInputDialog(this,
                "Which network should the 3D viewer render?",
                "3D Viewer — Scope",
                JOptionPane.QUESTION_MESSAGE, null,
                candidates.toArray(), preselect);
        // If the dialog is cancelled, the result is null and the launch is aborted.
        return chosen instanceof NetworkLayer nl ? nl : null;
    }

    /**
     * Picks which run's events drive the 3D animation for the scoped
     * network. ≥2 candidates → a dialog, pre-selecting the canonical
     * {@link #runFor run} for that network.
     */
    private EventsProcessing choose3dScopeRun(NetworkLayer scopedNetwork) {
        if (scopedNetwork == null) return null;
        List<EventsProcessing> candidates = new ArrayList<>();
        for (EventsProcessing run : eventsLayersForNetwork(scopedNetwork.getNetwork())) {
            if (run.getMaxTime() > 0) candidates.add(run);
        }
        if (candidates.isEmpty()) return null;
        if (candidates.size() == 1) return candidates.get(0);

        EventsProcessing preselect = runFor(scopedNetwork);
        if (preselect == null || !candidates.contains(preselect)) {
            preselect = candidates.get(0);
        }
        Object chosen = JOptionPane.showInputDialog(this,
                "Which run should the 3D viewer animate for '" + scopedNetwork.getName() + "'?",
                "3D Viewer — Run",
                JOptionPane.QUESTION_MESSAGE, null,
                candidates.toArray(), preselect);
        // Unlike the network dialog, cancelling here does not abort. It falls back to the
        // preselected run.
        return chosen instanceof EventsProcessing r ? r : preselect;
    }

    private void launch3dViewerWithProgress(Envelope matsimBounds, Network scopedNetwork,
                                            EventsProcessing scopedRun,
                                            double startTime, double endTime,
                                            boolean eventsLoaded, boolean trainsLoaded) {
        JDialog progressDialog = new JDialog(appReference, "Opening 3D View", false);
        progressDialog.setAlwaysOnTop(true);

        JPanel panel = new JPanel(new BorderLayout(0, 15));
        panel.setBorder(BorderFactory.createEmptyBorder(25, 25, 25, 25));
        JLabel messageLabel = new JLabel("Initializing 3D viewer, please wait...", SwingConstants.CENTER);
        messageLabel.setFont(messageLabel.getFont().deriveFont(Font.BOLD));
        panel.add(messageLabel, BorderLayout.NORTH);
        FlatSVGIcon icon = new FlatSVGIcon("logos/export_3d.svg", 64,64);
        JLabel iconLabel = new JLabel(icon);
        panel.add(iconLabel, BorderLayout.CENTER);
        progressDialog.add(panel);
        progressDialog.pack();
        progressDialog.setLocationRelativeTo(appReference);
        // The user cannot close the progress dialog while the viewer is being built. It only goes
        // away in done().
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        progressDialog.setResizable(false);

        SwingWorker<QuavaRio3DViewer, Void> worker = new SwingWorker<>() {
            @Override
            protected QuavaRio3DViewer doInBackground() throws Exception {
                return new QuavaRio3DViewer(QuavaRioPanel.this, scopedNetwork,
                        scopedRun, matsimBounds, startTime, endTime, eventsLoaded, trainsLoaded);
            }

            @Override
            protected void done() {
                try {
                    QuavaRio3DViewer viewer = get();
                    viewer.setVisible(true);
                } catch (Exception e) {
                    // get() wraps a failure from doInBackground in an ExecutionException, so the
                    // underlying cause is unwrapped to show a useful message.
                    Throwable cause = (e.getCause() != null) ? e.getCause() : e;
                    cause.printStackTrace();
                    JOptionPane.showMessageDialog(QuavaRioPanel.this, "Could not open the 3D Viewer due to an initialization error:\n" + cause.getMessage(), "3D Viewer Launch Error", JOptionPane.ERROR_MESSAGE);
                } finally {
                    progressDialog.dispose();
                    appReference.setEnabled(true);
                }
            }
        };

        // The main window stays disabled until done() runs. The finally block re-enables it on
        // both success and failure, so a throwing constructor cannot leave the app locked.
        appReference.setEnabled(false);
        worker.execute();
        // The progress dialog is modeless, so setVisible returns at once and does not block the
        // worker. done() later disposes it on the EDT.
        progressDialog.setVisible(true);
    }

    // -----------------------------------------------------------------------
    // Annotation layer
    // -----------------------------------------------------------------------




    // -----------------------------------------------------------------------
    // Getters / setters for created managers
    // -----------------------------------------------------------------------

    public AnnotationManager getAnnotationManager() { return annotationManager; }
    public DrtAreaManager getDrtAreaManager() { return editDrtAreaLayer; }

    public void setAnnotationManager(AnnotationManager annotationManager) {
        this.annotationManager = annotationManager;
        if (annotationManager != null) {
            // The CRS is supplied as a method reference, so the manager reads the current CRS each
            // time it needs it rather than a value fixed now.
            annotationManager.setMapCrs(this::getMatsimDataCrsName);
        }
    }

    public void setDrtAreaManager(DrtAreaManager drtAreaManager) {
        drtAreaLayers.clear();
        // There is always at least one zone layer. A null argument installs a fresh empty one, and
        // the edit layer is reset to the top.
        drtAreaLayers.add(drtAreaManager != null ? drtAreaManager : new DrtAreaManager(this));
        editDrtAreaLayer = drtAreaLayers.get(0);
        syncDrtAreaLayerKeys();
        repaint();
    }

    // -----------------------------------------------------------------------
    // DRT operating-area layers (many, ordered in the World layer order)
    // -----------------------------------------------------------------------


    /** Read-only view of all DRT zone layers, top first. */
    public java.util.List<DrtAreaManager> getDrtAreaLayers() {
        return java.util.Collections.unmodifiableList(drtAreaLayers);
    }

    /** The zone layer new zones are created on and shown in the side panel. */
    public DrtAreaManager getEditDrtAreaLayer() {
        return editDrtAreaLayer;
    }

    /** Selects the zone layer edits go to. */
    public void setEditDrtAreaLayer(DrtAreaManager layer) {
        // A layer that is not in the list, or null, is ignored, so the edit layer always stays one
        // of drtAreaLayers. The repaint happens in either case.
        if (layer != null && drtAreaLayers.contains(layer)) editDrtAreaLayer = layer;
        repaint();
    }

    /** Finds a zone layer by its id, or null. */
    public DrtAreaManager getDrtAreaLayerById(String layerId) {
        if (layerId == null) return null;
        for (DrtAreaManager m : drtAreaLayers) {
            if (m.getLayerId().equals(layerId)) return m;
        }
        return null;
    }

    /** The zone layer holding {@code polygon} (the edit layer when unknown). */
    public DrtAreaManager getDrtAreaLayerFor(DrtAreaManager.DrtPolygon polygon) {
        if (polygon != null) {
            for (DrtAreaManager m : drtAreaLayers) {
                if (m.holds(polygon)) return m;
            }
        }
        // For a null polygon, or one held by no layer, the edit layer is returned. This is null
        // only before any layer has been set.
        return editDrtAreaLayer;
    }

    /** Adds a new empty zone layer at the top of the stack and returns it. */
    public DrtAreaManager addDrtAreaLayer(String name) {
        DrtAreaManager layer = new DrtAreaManager(this, name);
        // Marked explicit because the user created it, unlike the default layer set up in
        // setDrtAreaManager.
        layer.setExplicit(true);
        drtAreaLayers.add(0, layer);
        syncDrtAreaLayerKeys();
        return layer;
    }

    /** Removes a zone layer. The last remaining layer cannot be removed. */
    public void removeDrtAreaLayer(DrtAreaManager layer) {
        // At least one layer must remain, so editDrtAreaLayer can always fall back to index 0.
        if (layer == null || drtAreaLayers.size() <= 1) return;
        drtAreaLayers.remove(layer);
        // If the edit layer was removed, editing moves to the new top layer.
        if (editDrtAreaLayer == layer) editDrtAreaLayer = drtAreaLayers.get(0);
        syncDrtAreaLayerKeys();
    }

    /** Z-order index of a zone layer (0 = drawn on top), or -1. */
    public int indexOfDrtAreaLayer(DrtAreaManager layer) {
        return drtAreaLayers.indexOf(layer);
    }

    /** Inserts (re-adds) an existing zone layer at the given z-order index. */
    public void insertDrtAreaLayer(DrtAreaManager layer, int index) {
        // A layer that is already present is not added again. The index is clamped into 0..size,
        // so out-of-range values land at the top or the bottom.
        if (layer == null || drtAreaLayers.contains(layer)) return;
        int at = Math.max(0, Math.min(index, drtAreaLayers.size()));
        drtAreaLayers.add(at, layer);
        syncDrtAreaLayerKeys();
    }

    /** Next free default name for a new zone layer. */
    public String nextDrtAreaLayerName() {
        java.util.Set<String> taken = new java.util.HashSet<>();
        for (DrtAreaManager m : drtAreaLayers) taken.add(m.getName());
        return nextNumberedName(taken);
    }

    /** True when any zone layer holds at least one polygon. */
    public boolean hasAnyDrtAreaData() {
        for (DrtAreaManager m : drtAreaLayers) {
            if (m.hasPolygons()) return true;
        }
        return false;
    }

    /** Reconciles zone-layer keys with {@link #drtAreaLayers}, keeping order. */
    public void syncDrtAreaLayerKeys() {
        int anchor = layerOrderAnchorFor(LayerType.DRT_AREA);
        java.util.List<LayerKey> existing = new java.util.ArrayList<>();
        // Collect the DRT_AREA keys that still match a live layer, in their current order. Keys of
        // removed layers are dropped here, so they vanish from layerOrder below.
        for (LayerKey k : layerOrder) {
            if (k.type() != LayerType.DRT_AREA) continue;
            boolean live = false;
            for (DrtAreaManager m : drtAreaLayers) {
                if (m.getLayerId().equals(k.subId())) { live = true; break; }
            }
            if (live) existing.add(k);
        }
        // Keys for layers that have no entry in layerOrder yet, kept in drtAreaLayers order (top
        // first).
        java.util.List<LayerKey> wanted = new java.util.ArrayList<>();
        for (DrtAreaManager m : drtAreaLayers) {
            LayerKey key = LayerKey.of(LayerType.DRT_AREA, m.getLayerId());
            if (!existing.contains(key)) wanted.add(key);
        }
        wanted.addAll(existing);
        // Every DRT_AREA key is dropped before the re-insert, so a key can never end up in
        // layerOrder twice, even if this runs repeatedly.
        layerOrder.removeIf(k -> k.type() == LayerType.DRT_AREA);
        // The anchor is clamped because the removeIf above may have shortened layerOrder below the
        // anchor index. New keys go in first, so a freshly added zone layer lands above the layers
        // already there, matching index 0 = top in drtAreaLayers.
        layerOrder.addAll(Math.min(anchor, layerOrder.size()), wanted);
        // drtAreaLayers is rebuilt from the new key order, so the list and layerOrder always agree
        // after a sync.
        reorderDrtAreaLayersFromLayerOrder();
    }

    /** Reorders {@link #drtAreaLayers} to follow the DRT_AREA keys in layerOrder. */
    public void reorderDrtAreaLayersFromLayerOrder() {
        java.util.List<DrtAreaManager> reordered = new java.util.ArrayList<>();
        for (LayerKey k : layerOrder) {
            if (k.type() != LayerType.DRT_AREA || k.subId() == null) continue;
            for (DrtAreaManager m : drtAreaLayers) {
                // The contains check stops one layer being added twice when two keys share the
                // same subId.
                if (m.getLayerId().equals(k.subId()) && !reordered.contains(m)) {
                    reordered.add(m);
                }
            }
        }
        // A layer whose key was not found in layerOrder is appended at the bottom rather than
        // dropped, so reordering never shrinks the list.
        for (DrtAreaManager m : drtAreaLayers) {
            if (!reordered.contains(m)) reordered.add(m); // safety: never lose a layer
        }
        drtAreaLayers.clear();
        drtAreaLayers.addAll(reordered);
    }

    public Facility getFacilityBeingDragged() {
        if (interactionHandler != null) {
            return interactionHandler.getFacilityBeingDragged();
        }
        return null;
    }
}
