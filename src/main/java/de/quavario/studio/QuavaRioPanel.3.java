package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.routing.DijkstraPathCalculator;
import de.quavario.simInfra.routing.LinkDisutility;
import de.quavario.simInfra.routing.LinkTime;
import de.quavario.simInfra.routing.RoutePath;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.diffMapNetwork.NetworkComparisonManager;
import de.quavario.studio.diffMapPersons.PersonComparisonManager;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.isochrone.IsochroneManager;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.railsim.RailsimDynamicLinkAttributes;
import de.quavario.studio.routing.RoutingManager;
import de.quavario.studio.spider.SpiderManager;
import de.quavario.studio.style.StylerActivityEvent;
import de.quavario.studio.style.StylerLeg;
import de.quavario.studio.style.StylerLegFlow;
import de.quavario.studio.style.StylerLegZone;
import de.quavario.studio.style.StylerPersonFromEvents;
import de.quavario.studio.style.StylerTrain;
import de.quavario.studio.style.StylerVehicle;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PersonsCsvManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.vehicles.VehiclesManager;
import de.quavario.studio.xyt.XyTimeManager;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import org.geotools.api.referencing.FactoryException;
import org.locationtech.jts.geom.Polygon;

/**
 * The main rendering panel for Mobility Studio.
 * It draws the MATSim transportation network when provided with a Network object.
 * Handles panning, zooming, scaling, and basic network element selection via mouse input.
 */
@SuppressWarnings("serial")
public class QuavaRioPanel extends JPanel {

	private final List<TransitManager> transitLayers = new ArrayList<>();
    private TransitManager editTransitLayer;
    private final QuavaRioGuiApp appReference;
	// Dynamic link attributes
	private RailsimDynamicLinkAttributes dynamicLinkAttributes;

    // Comparison managers
    private NetworkComparisonManager networkComparisonManager;
    private TransitComparisonManager transitComparisonManager;
    private IsochroneManager isochroneManager;
    private RoutingManager routingManager;
	private PersonComparisonManager personComparisonManager;

    // XY-time layers
    private final List<XyTimeManager> xyTimeLayers = new ArrayList<>();
    private XyTimeManager defaultXyTimeLayer;

    private final ViewState viewState;
    
    private final SelectionModel selectionModel;
    private final QuavaRioPainter painter;
    private final PanelDropTargetListener dropTargetListener;
    private final ElementLocator elementLocator;
    private final CoordinateTransformer coordinateTransformer;
    private final OsmTileFetcher osmTileFetcher;
    private PanelInteractionHandler interactionHandler;

    /** Stop entries of the current transit route being created. */
    private List<TransitManager.TransitStopEntry> currentRouteStopEntries = new ArrayList<>();
    private List<Id<Link>> currentRouteLinkIds = new ArrayList<>();
    private Object lastClickedElementForRoute = null;
    private boolean expectingStopForRoute = true; // true if next click should be a stop, false if it should be a link

	/** Whether OSM background tiles are drawn. */
    private boolean drawOsmBackground = false;

	// --- CRS naming system ---
    private String matsimDataCrsName = "EPSG:2056";

    /** visual marker for "Go To" location */
    private MStudioCoord goToMarker;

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
        this.viewState = new ViewState(this, 1e-5, 1000.0);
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

    // --- Trips layers ---
    /** All trips layer managers. */
    private final List<TripsLayerManager> tripsLayers = new ArrayList<>();
    private TripsLayerManager tripsLayerManager;

    private JCheckBox freehandCheckBox;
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

    private final List<LegsLayerManager> legsLayers = new ArrayList<>();
    private de.quavario.studio.tripsLegsFromCsv.LegsLayerManager legsLayerManager;
    // PersonsCsv layers (one per loaded persons-from-CSV layer).
    private final List<PersonsCsvManager> personsCsvLayers = new ArrayList<>();
    private PersonsCsvManager personsCsvManager;
    // Vehicles layers.
    private final List<VehiclesManager> vehiclesLayers = new ArrayList<>();
    private VehiclesManager vehiclesManager;
    private de.quavario.studio.drtFromCsv.DrtDataRegistry drtDataRegistry;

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
    private StylerVehicle vehicleStyler;
    private StylerActivityEvent activityStyler;
    private StylerTrain trainStyler;
    private StylerPersonFromEvents personStyler;
    private PolygonLayerManager polygonManager;
    private SpiderManager spiderManager;
    private AnnotationManager annotationManager;
    /** DRT area layers. */
    private final List<DrtAreaManager> drtAreaLayers = new ArrayList<>();

    private DrtAreaManager editDrtAreaLayer;
    // === POPULATION MODIFIER POLYGON DRAWING ===
    private Mode currentMode = Mode.MOVE_MAP;
    private final java.util.List<MStudioCoord> popModifierVertices = new java.util.ArrayList<>();
    private Polygon popModifierPolygon = null;
    private java.util.function.Consumer<Polygon> popModifierCallback = null;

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
    private Rectangle2D.Double selectionRectangle;
    private MStudioCoord polygonSnapTarget;
    private Node fromNodeForLink;

}
