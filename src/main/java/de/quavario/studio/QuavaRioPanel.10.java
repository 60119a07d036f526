package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.population.Plan;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drt.DrtVehiclesManager;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.isochrone.IsochroneManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.routing.RoutingManager;
import de.quavario.studio.style.StylerLink;
import de.quavario.studio.style.StylerNode;
import de.quavario.studio.style.StylerStop;
import de.quavario.studio.style.StylerTransitLine;
import de.quavario.studio.style.StylerVehicle;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class QuavaRioPanel extends JPanel {

    // Multiple network layers support
    private final List<NetworkLayer> networkLayers = new ArrayList<>();
    private NetworkLayer editNetworkLayer;

    // Multiple transit (schedule) layers
    private final List<TransitManager> transitLayers = new ArrayList<>();
    private TransitManager editTransitLayer;

    // DRT layers
    private final List<DrtStopsManager> drtStopsLayers = new ArrayList<>();

    private final QuavaRioGuiApp appReference;

    // Events processing layers
    private final List<EventsProcessing> eventsLayers = new ArrayList<>();
    private EventsProcessing editEventsLayer;

    // Isochrone manager (for time-based and event-based isochrone calculation and visualization)
    private IsochroneManager isochroneManager;
    private RoutingManager routingManager;

    // Counts layers
    private final List<CountsManager> countsLayers = new ArrayList<>();

    // UI interaction fields
    private final QuavaRioPainter painter;
    private double vehicleSize = 120.0;
    private final VehicleTraceManager vehicleTraceManager = new VehicleTraceManager();
    private boolean drawVehicles = true;

    // Current simulation time
    private double currentTime = 0.0;

    // Vehicle styler for lightweight vehicle styling
    private StylerVehicle vehicleStyler;
    // TripsFromCsv layers
    private final List<TripsLayerManager> tripsLayers = new ArrayList<>();

    // LegsFromCsv layers
    private final List<LegsLayerManager> legsLayers = new ArrayList<>();

    // DRT data registry from CSV files (null = not loaded yet)
    private DrtDataRegistry drtDataRegistry;

    // Facilities layers (multiple supported)
    private final List<FacilitiesManager> facilitiesLayers = new ArrayList<>();

    // Layer ordering, starting with the default order
    private List<Layer.LayerKey> layerOrder = Layer.defaultLayerKeyOrder();

    // Mode management
    private Mode currentMode = Mode.MOVE_MAP;

    // Population layers (multiple supported)
    private final List<PopulationManager> populationLayers = new ArrayList<>();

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
}
