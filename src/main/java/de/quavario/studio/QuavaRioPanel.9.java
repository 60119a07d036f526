package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.diffMapPersons.PersonComparisonManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.railsim.RailsimDynamicLinkAttributes;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.xyt.XyTimeManager;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;

/** Lightweight canvas and interaction hub shared by layers, painters, selection, and dialogs. */
public class QuavaRioPanel extends JPanel {
	private static final Logger LOG = LogManager.getLogger(QuavaRioPanel.class);

	// INSTANCE FIELDS (state and collaborators)

	// Per-layer visibility lives on each NetworkLayer.
	private final List<NetworkLayer> networkLayers = new ArrayList<>();
	private NetworkLayer editNetworkLayer;
	private final List<TransitManager> transitLayers = new ArrayList<>();
	private TransitManager editTransitLayer;
	private final QuavaRioGuiApp appReference;
	private PersonComparisonManager personComparisonManager;
	// Multiple counts layers
	private final List<CountsManager> countsLayers = new ArrayList<>();

	// XY+Time layers
	private final List<XyTimeManager> xyTimeLayers = new ArrayList<>();

	//////VIEW/INTERACTION STATE
	//alle Layer teilen denselben Kamera-Zustand
	private final ViewState viewState;
	///geclickte/selektierte Objekte
	private final SelectionModel selectionModel;
	//rendering
	private final QuavaRioPainter painter;
	//CRS Transformation --> teilen sich Transformer
	private final CoordinateTransformer coordinateTransformer; // MATSim CRS -> Display CRS


	// Der Interaktions-Orchestrator
	private PanelInteractionHandler interactionHandler;

	// Trip layers; per-layer visibility lives on each manager.
	private final List<TripsLayerManager> tripsLayers = new ArrayList<>();
	// Leg layers
	private final List<LegsLayerManager> legsLayers = new ArrayList<>();
	// DRT data per mode (legs, zones, flows)
	private DrtDataRegistry drtDataRegistry;

	// Polygon layer
	private PolygonLayerManager polygonManager;

	// Facilities layers - multiple overlay instances, each managing one facilities file.
	private final List<FacilitiesManager> facilitiesLayers = new ArrayList<>();
	// DRT service-area layers - multiple overlay instances.
	private final List<DrtAreaManager> drtAreaLayers = new ArrayList<>();

	// Aktuell gezogenes Selektionsrechteck (im Display-Koordinatensystem)
	private Rectangle2D.Double selectionRectangle;
	private Node fromNodeForLink;

	private List<TransitManager.TransitStopEntry> currentRouteStopEntries = new ArrayList<>();
	private List<Id<Link>> currentRouteLinkIds = new ArrayList<>();
	private boolean drawOsmBackground = false;
	private final List<PopulationManager> populationLayers = new ArrayList<>();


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

}
