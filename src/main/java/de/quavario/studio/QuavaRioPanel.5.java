package de.quavario.studio;

import de.quavario.analysis.ActivityAnalysisHandler;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.PersonMovementHandler;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.style.StylerActivityEvent;
import de.quavario.studio.style.StylerPersonFromEvents;
import de.quavario.studio.style.StylerVehicle;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PersonsCsvManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.vehicles.VehiclesManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class QuavaRioPanel extends JPanel {

    //Network layers
    private final List<NetworkLayer> networkLayers = new ArrayList<>();
    private NetworkLayer editNetworkLayer;

    //Transit layers
    private final List<TransitManager> transitLayers = new ArrayList<>();

    private final QuavaRioGuiApp appReference;
    //Events layers
    private final List<EventsProcessing> eventsLayers = new ArrayList<>();

    //The events layer the events-tab controls edit
    private EventsProcessing editEventsLayer;
    private final SelectionModel selectionModel;
    private final QuavaRioPainter painter;

    private double activitySize = 6.0 ;
    private double personSize = 20.0 ;
    private double vehicleSize = 120.0 ;
    private final VehicleTraceManager vehicleTraceManager = new VehicleTraceManager();
    //Activities are hidden by default
    private boolean drawActivities = false;
    private boolean drawPersonsFromEvents = false;
    private boolean drawVehicles = true;
    private double currentTime = 0.0;
    private StylerVehicle vehicleStyler;

    private StylerActivityEvent activityStyler ;

    //Trips layers
    private final List<TripsLayerManager> tripsLayers = new ArrayList<>();  
    //Legs layers
    private final List<LegsLayerManager> legsLayers = new ArrayList<>();

    //Flow comparison layers
    private final List<FlowComparisonManager> flowComparisonLayers = new ArrayList<>();

    //Persons CSV layers
    private final List<PersonsCsvManager> personsCsvLayers = new ArrayList<>();
    //The selected persons layer
    private PersonsCsvManager personsCsvManager;

    //Vehicles layers
    private final List<VehiclesManager> vehiclesLayers = new ArrayList<>();
    //The selected vehicles layer
    private VehiclesManager vehiclesManager;
    private StylerPersonFromEvents personStyler;
    //Polygon layers
    private PolygonLayerManager polygonManager;
    private double activityAnimationScale = 0.0;

    //The order in which layers are drawn
    private List<Layer.LayerKey> layerOrder = Layer.defaultLayerKeyOrder();
    //The events layer currently being drawn, if any
    private EventsProcessing eventsLayerBeingDrawn;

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

}
