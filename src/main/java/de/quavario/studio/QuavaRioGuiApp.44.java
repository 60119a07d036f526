/*
 * Keeps the main studio window's controls in step with what is loaded, what is selected and which
 * editing mode is active. setControlsEnabled() reads state from the QuavaRioPanel, its
 * per-layer managers and its SelectionModel, and turns tool radios, per-layer style sliders,
 * action buttons and menu items on or off. It also decides whether the animation bar is shown.
 * Per-layer controls sit in maps keyed by layer id, and each id is resolved back to its manager
 * through the panel on every refresh. Ids whose layer can no longer be found are skipped, so their
 * controls keep their last state. The method holds no state of its own between calls, so it can
 * run again after any change to data, mode or selection.
 */
package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drt.DrtVehiclesManager;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.xyt.XyTimeManager;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JSlider;

/**
 * The Mobility Studio Application.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
	/**
	 * The canvas that every refresh queries for the current mode, the layer managers, the
	 * selection and the time ranges of loaded data.
	 */
	private QuavaRioPanel networkPanel;

	/**
	 * Only checked for null here: a null network makes canvasIsReady false, which disables every
	 * tool that draws on or edits the map.
	 */
	private Network network;
	
    /**
     * Created with the window, so the DRT-vehicle export check only has to ask whether it holds
     * any fleets.
     */
    private DrtVehiclesManager drtVehiclesManager = new DrtVehiclesManager();

    /**
     * Its annotations decide two things: whether the move-annotation tool is enabled (only when at
     * least one Comment annotation exists) and whether the annotation export item is enabled.
     */
    private AnnotationManager annotationManager;

	/**
	 * The add radios for DRT areas and polygons are always visible and enabled. Only their adjust
	 * counterparts depend on existing area or polygon data.
	 */
	private JRadioButton addDrtAreaRadio;
    private JRadioButton adjustDrtAreaRadio;
    private JRadioButton addPolygonRadio;
    private JRadioButton adjustPolygonRadio;
	/**
	 * These export items are only touched when the window has a menu bar with at least one menu.
	 */
	private JMenuItem exportAnnotationsItem;
	private JMenuItem exportDrtAreaItem;
	private JMenuItem saveDrtStopsItem;
    private JMenuItem exportPolygonsItem;

	private JRadioButton moveAnnotationRadio;
	
	/**
	 * Connector checkboxes keyed by facilities-layer id. They follow the same rule as that layer's
	 * size slider: facilities loaded or add-facility mode active, and layer visible.
	 */
	private final Map<String, JCheckBox> facilityConnectorBoxes = new LinkedHashMap<>();
	/**
	 * All slider maps below are LinkedHashMaps keyed by layer id. The refresh looks each key up in
	 * the matching layer registry of the panel and skips keys that no longer resolve to a layer.
	 */
	private final Map<String, JSlider> drtStopSizeSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> nodeSizeSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> linkWidthSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> linkOffsetSliders = new LinkedHashMap<>();
	/**
	 * The only style control not kept per layer. It may be null and is then skipped. It is enabled
	 * only when train states with a positive max time exist and their drawing is switched on.
	 */
	private JSlider trainWidthSlider;
	private final Map<String, JSlider> vehicleSizeSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> activitySizeSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> activityAnimationSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> personSizeSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> traceSliders = new LinkedHashMap<>();
	/**
	 * One link-placement combo box per events layer. Besides being enabled, it is also given its
	 * option list and current value from that layer on each refresh.
	 */
	private final Map<String, JComboBox<VehicleMovementHandler.LinkPlacement>> linkPlacementBoxes = new LinkedHashMap<>();
	private final Map<String, JSlider> traceWidthSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> stopSizeSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> transitLineWidthSliders = new LinkedHashMap<>();
	// --- Paare fuer den Trip-Layer-Stil (geoffnete CSV) ---
	private final Map<String, JSlider> tripWidthSliders = new LinkedHashMap<>();
	/**
	 * Zone opacity for a trips layer. It is active only when the layer has data and draws zones.
	 */
	private final Map<String, JSlider> tripZoneOpacitySliders = new LinkedHashMap<>();
	private final Map<String, JSlider> tripFlowWidthSliders = new LinkedHashMap<>();
	/**
	 * Threshold sliders have no rule of their own: each one copies the enabled state computed for
	 * the flow-width slider with the same layer id.
	 */
	private final Map<String, JSlider> tripFlowThresholdSliders = new LinkedHashMap<>();
	// --- Paare fuer den Leg-Layer-Stil (flache Leg-Layer) ---
	private final Map<String, JSlider> legWidthSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> legZoneOpacitySliders = new LinkedHashMap<>();
	private final Map<String, JSlider> legFlowWidthSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> legFlowThresholdSliders = new LinkedHashMap<>();
	// --- Paare fuer den DRT-Layer-Stil (geoeffnete DRT-CSV: ein Linien-Slider je Kind-Linienlayer,
	//     ein Flaechen-Slider je Flaechenkind, ein Breiten- + Schwellen-Slider je Flussebene) ---
	private final Map<String, JSlider> drtLegWidthSliders = new LinkedHashMap<>();
	/**
	 * Looked up through getDrtCsvLayerById, so keys here are ids of DRT modes, not of ordinary
	 * layers.
	 */
	private final Map<String, JSlider> drtZoneOpacitySliders = new LinkedHashMap<>();
	private final Map<String, JSlider> drtFlowWidthSliders = new LinkedHashMap<>();
	/**
	 * Like the trip and leg thresholds, each DRT threshold takes the enabled state of the DRT
	 * flow-width slider with the same key.
	 */
	private final Map<String, JSlider> drtFlowThresholdSliders = new LinkedHashMap<>();
    /**
     * The add-count tool needs network content. The move-count tool additionally needs at least
     * one counts data set.
     */
    private JRadioButton addCountRadio;
    private JRadioButton moveCountRadio;
    private JRadioButton addSignalRadio;
	/**
	 * The multi-stop and edit-route tools need at least one transit stop facility. Editing a route
	 * also needs at least one transit line in the schedule.
	 */
	private JRadioButton addMultiStopRouteRadio;
	private JRadioButton editTransitRouteRadio;
	private JRadioButton addNewTransitLineRadio;
    /**
     * Enabled when a counts layer has data, or add-count mode is active, and in both cases the
     * layer must be visible. This lets the scale be set while the first count is still being
     * placed.
     */
    private final Map<String, JSlider> countsScaleSliders = new LinkedHashMap<>();
    /**
     * Enabled only while the XY-time layer both has point data and is visible.
     */
    private final Map<String, JSlider> xyTimeScaleSliders = new LinkedHashMap<>(); // Groesse eines geoeffneten XY-Zeit-Punktlayers
	
	/**
	 * Navigation tools such as this one only need a loaded network object, not any network
	 * content.
	 */
	private JRadioButton moveMapRadio;

	private JRadioButton selectModeRadio;

	private JRadioButton addNodeRadio;

    private JRadioButton addLinkRadio;
	
	private JRadioButton addStopRadio;
	private JRadioButton addDrtStopRadio;
	
	private JRadioButton addRouteRadio;

    private JRadioButton zoomInRadio;

    private JRadioButton zoomOutRadio;

	private JRadioButton moveNodeRadio;

	private JRadioButton splitLinkRadio;

	private JRadioButton addMultipleNodesAndLinksRadio;

	/**
	 * The move and rotate tools need at least one selected node or link, and the selection must
	 * contain no comparison links.
	 */
	private JRadioButton moveSelectionRadio;

	private JRadioButton connectNetworkRadio;

	private JRadioButton rotateSelectedRadio;

	private JRadioButton addFacilityRadio;
	private JRadioButton moveFacilityRadio;

	/**
	 * Besides being enabled or disabled, this button gets a tooltip that explains why it is
	 * disabled when the selection lies on a layer that is not in edit mode.
	 */
	private JButton deleteSelectedButton;

	private JButton editAttributesButton;

	/**
	 * The cut decision itself comes from canCutSelection(). This class only picks the tooltip text
	 * that matches it.
	 */
	private JButton cutSelectionButton;

	private JButton addInverseLinkButton;

	private JMenuItem exportPopulationItem;
	private JMenuItem exportFacilitiesItem;

	/**
	 * Finalize and cancel apply only in the transit-route drawing modes and follow different
	 * thresholds, traced further down.
	 */
	private JButton finalizeTransitRouteButton;
	private JButton cancelTransitRouteButton;
	private JRadioButton addSnappedRouteRadio;
	
	
	/**
	 * Facility size sliders keyed by facilities-layer id. They are enabled under the same
	 * condition as the connector checkboxes.
	 */
	private final Map<String, JSlider> facilitySizeSliders = new LinkedHashMap<>();

	/**
	 * The spider-view tool depends only on the events manager having loaded the SPIDER_VIEW_PATHS
	 * analysis option, not on canvas readiness.
	 */
	private JRadioButton spiderViewRadio;
	private JRadioButton isochroneRadio;
	private JRadioButton routingRadio;

	/**
	 * Recomputes the enabled state, visibility and some values of nearly every control from
	 * scratch. The argument says whether the current network has nodes or links, which tools that
	 * connect to or split existing elements need. Every decision is based on the current panel
	 * state, so calling it twice in a row gives the same result. It assumes networkPanel and the
	 * controls it sets without a null guard are already built.
	 */
	public void setControlsEnabled(boolean networkHasContent) {

		// A non-null network is the base requirement for all map tools. Later conditions add
		// network content, loaded data or selection on top of it.
		boolean canvasIsReady = (network != null);
		// Multi-add mode lets the link width and offset sliders work before a network layer has
		// any data, so new links can be styled while they are being drawn.
		boolean inMultiAddMode = networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_MULTIPLE_NODES_AND_LINKS;
		// Events count as loaded only when their max time is above zero. A manager whose data
		// spans zero seconds does not make the animation bar appear.
		boolean eventsLoaded = (networkPanel.getEventsManager() != null) && (networkPanel.getEventsManager().getMaxTime() > 0.0);
		boolean trainStatesLoaded = (networkPanel.getTrainStatesManager() != null) && (networkPanel.getTrainStatesManager().getMaxTime() > 0.0);
		// Person movements are only checked when events are loaded, because the short-circuit
		// keeps getPersonMovementHandler() from being called on a null events manager.
		boolean personsMovementsLoaded = eventsLoaded && (networkPanel.getEventsManager().getPersonMovementHandler() != null)
				&& (networkPanel.getEventsManager().getPersonMovementHandler().getMaxTime() > 0.0);
		// Gates both the move-facility tool and the facilities export item.
		boolean facilitiesLoaded = networkPanel.hasAnyFacilitiesData();


		// --- Trip-Layer (geoffnete CSV-Trips) ------------------------------
		// Zeitgebunden, sobald mindestens EIN geladener Trip-Layer
		// Zeitdaten hat. Daher wird ueber alle Trip-Layer geprueft.
		boolean tripsTimeLinked = false;
        // One time-linked trips layer is enough. The loop stops at the first match and skips null
        // entries in the layer list.
        for (TripsLayerManager tl : networkPanel.getTripsLayers())
            if (tl != null && tl.isTimeLinked()) { tripsTimeLinked = true; break; }
		
		// --- Leg-Layer (fliessende/geoffnete Leg-Daten) --------------------
		boolean legsTimeLinked = false;
        // Same one-match rule for leg layers.
        for (LegsLayerManager lm : networkPanel.getLegsLayers())
            if (lm != null && lm.isTimeLinked()) { legsTimeLinked = true; break; }
		
		// --- DRT-Layer (geoeffnete DRT-CSV) ---------------------------------
		// Zeitgebunden, sobald die Legs mindestens EINES DRT-Modus
		// Zeitdaten haben.
		boolean drtTimeLinked = false;
		// A missing DRT registry counts as no time-linked DRT data. Modes that are null or have no
		// legs are skipped rather than ending the search.
		if (networkPanel.getDrtDataRegistry() != null) {
			for (DrtDataRegistry.DrtMode m : networkPanel.getDrtDataRegistry().getModes()) {
				if (m == null || m.getLegs() == null) continue;
				if (m.getLegs().isTimeLinked()) { drtTimeLinked = true; break; }
			}
		}
		
		// False whenever no events manager exists, because the short-circuit stops before
		// getLoadedOptions() is reached.
		boolean spiderViewDataLoaded = (networkPanel.getEventsManager() != null) && (networkPanel.getEventsManager().getLoadedOptions().contains(EventsProcessing.AnalysisOption.SPIDER_VIEW_PATHS) ? true : false);
		boolean hasCounts = networkPanel.hasAnyCountsData();
		// XY-Zeit-Layer mit Zeitdaten -> eigener Zeit-Trigger.
		boolean xyTimeLoaded = xyTimeLayersHaveTimeData();
		
		// Route tools need more than one stop facility in the schedule. With one stop,
		// hasTransitStops is false and adding, snapping, multi-stop and editing routes all stay
		// disabled.
		boolean hasTransitStops = getTransitManager().getTransitSchedule().getFacilities().size() > 1;
		// A single transit line is enough to allow the route editor.
		boolean hasTransitLine = getTransitManager().getTransitSchedule().getPtLines().size() > 0;
		// Used twice: for the adjust-DRT-area tool and for the DRT-area export item.
		boolean drtAreaExists = networkPanel.hasAnyDrtAreaData();
        
        // --- Buttons DRT-Gebiet und Polygone ---
        addDrtAreaRadio.setVisible(true);
		addDrtAreaRadio.setEnabled(true);
        adjustDrtAreaRadio.setVisible(true);
		// An area can only be adjusted once at least one exists. The add radio next to it stays
		// enabled regardless.
		adjustDrtAreaRadio.setEnabled(drtAreaExists);
        // A null polygon manager counts the same as one without features.
        boolean polygonsExist =
                networkPanel.getPolygonManager() != null
                && networkPanel.getPolygonManager().hasFeatures();

        addPolygonRadio.setVisible(true);
        addPolygonRadio.setEnabled(true);

        adjustPolygonRadio.setVisible(true);
        // The same existing-data rule as for DRT areas, applied to polygons.
        adjustPolygonRadio.setEnabled(polygonsExist);

        addStopRadio.setEnabled(canvasIsReady && networkHasContent);
        addDrtStopRadio.setEnabled(canvasIsReady && networkHasContent);
        
        // Add-count mode lets counts sliders turn on for a visible layer that has no data yet.
        boolean inAddMode = networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_COUNT;
        for (Map.Entry<String, JSlider> entry : countsScaleSliders.entrySet()) {
            CountsManager layer = networkPanel.getCountsLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            boolean enabled = (layer.hasData() || inAddMode) && layer.isVisible();
            entry.getValue().setEnabled(enabled);
        }
        
        for (Map.Entry<String, JSlider> entry : nodeSizeSliders.entrySet()) {
            NetworkLayer layer = networkPanel.getNetworkLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            // Node size needs only a ready canvas and node drawing switched on. Unlike link width,
            // it does not require layer data or multi-add mode.
            entry.getValue().setEnabled(canvasIsReady && layer.getDrawNodes());
        }

        for (Map.Entry<String, JSlider> entry : linkWidthSliders.entrySet()) {
            NetworkLayer layer = networkPanel.getNetworkLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            // Example: in multi-add mode, an empty visible layer with link drawing on gets an
            // enabled slider. The same layer outside that mode gets a disabled one.
            boolean enabled = canvasIsReady && layer.getDrawLinks()
                    && (layer.hasData() || inMultiAddMode);
            entry.getValue().setEnabled(enabled);
        }
        
        for (Map.Entry<String, JSlider> entry : linkOffsetSliders.entrySet()) {
            NetworkLayer layer = networkPanel.getNetworkLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            // Link offset uses exactly the same condition as link width, so the two sliders of a
            // network layer always switch together.
            boolean enabled = canvasIsReady && layer.getDrawLinks()
                    && (layer.hasData() || inMultiAddMode);
            entry.getValue().setEnabled(enabled);
        }

        for (Map.Entry<String, JSlider> entry : stopSizeSliders.entrySet()) {
            TransitManager layer = networkPanel.getTransitLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            // A transit layer's stop size slider follows only canvas readiness and whether that
            // layer draws stops.
            entry.getValue().setEnabled(canvasIsReady && layer.getDrawStops());
        }

        for (Map.Entry<String, JSlider> entry : activitySizeSliders.entrySet()) {
            EventsProcessing layer = networkPanel.getEventsLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            // Activity size and activity animation share one rule. Activity events must have been
            // analyzed and activity drawing must be switched on.
            boolean enabled = layer.isActivityEventsAnalyzed() && layer.getDrawActivities();
            entry.getValue().setEnabled(enabled);
        }
        
        for (Map.Entry<String, JSlider> entry : activityAnimationSliders.entrySet()) {
            EventsProcessing layer = networkPanel.getEventsLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            boolean enabled = layer.isActivityEventsAnalyzed() && layer.getDrawActivities();
            entry.getValue().setEnabled(enabled);
        }

        if (trainWidthSlider != null) {
            // Both a loaded time range and the panel-wide draw flag are needed, because one slider
            // serves all train states.
            trainWidthSlider.setEnabled(trainStatesLoaded && networkPanel.getDrawTrainStates());
        }

        for (Map.Entry<String, JSlider> entry : vehicleSizeSliders.entrySet()) {
            EventsProcessing layer = networkPanel.getEventsLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            // Vehicle size, trace length, trace width and link placement all use this same
            // vehicle-movement condition.
            boolean enabled = layer.isVehicleMovementsAnalyzed() && layer.getDrawVehicles();
            entry.getValue().setEnabled(enabled);
        }

        for (Map.Entry<String, JSlider> entry : personSizeSliders.entrySet()) {
            EventsProcessing layer = networkPanel.getEventsLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            // Person size depends on person data in the events layer and the person-drawing flag,
            // not on the events-wide max time.
            boolean enabled = layer.hasPersonData() && layer.getDrawPersonsFromEvents();
            entry.getValue().setEnabled(enabled);
        }

        for (Map.Entry<String, JSlider> entry : traceSliders.entrySet()) {
            EventsProcessing layer = networkPanel.getEventsLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            boolean enabled = layer.isVehicleMovementsAnalyzed() && layer.getDrawVehicles();
            entry.getValue().setEnabled(enabled);
        }

        for (Map.Entry<String, JSlider> entry : traceWidthSliders.entrySet()) {
            EventsProcessing layer = networkPanel.getEventsLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            boolean enabled = layer.isVehicleMovementsAnalyzed() && layer.getDrawVehicles();
            entry.getValue().setEnabled(enabled);
        }

        // Each combo box is synced in two steps: its option list first, then its selected value.
        // The selected value can only be set once the option list contains it.
        for (Map.Entry<String, JComboBox<VehicleMovementHandler.LinkPlacement>> entry : linkPlacementBoxes.entrySet()) {
            EventsProcessing layer = networkPanel.getEventsLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            JComboBox<VehicleMovementHandler.LinkPlacement> comboBox = entry.getValue();
            // The placements come from the layer, so the set of choices can differ from one events
            // layer to another.
            List<VehicleMovementHandler.LinkPlacement> options = layer.availableLinkPlacements();

            // The model is replaced only when the number of items differs from the number of
            // options. A rebuild builds a new DefaultComboBoxModel from the list, in list order.
            if (comboBox.getItemCount() != options.size()) {
                comboBox.setModel(new DefaultComboBoxModel<>(options.toArray(new VehicleMovementHandler.LinkPlacement[0])));
            }

            // Compared by identity. setSelectedItem is called only when the shown value differs
            // from the layer's current placement, which avoids needless selection changes.
            if (comboBox.getSelectedItem() != layer.getLinkPlacement()) {
                comboBox.setSelectedItem(layer.getLinkPlacement());
            }

            boolean enabled = layer.isVehicleMovementsAnalyzed() && layer.getDrawVehicles();
            entry.getValue().setEnabled(enabled);
        }

        // Add-facility mode lets facility controls turn on before a layer has loaded facilities,
        // just as add-count mode does for counts.
        boolean inAddFacilityMode = networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_FACILITY;
        for (Map.Entry<String, JSlider> entry : facilitySizeSliders.entrySet()) {
            FacilitiesManager layer = networkPanel.getFacilitiesLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            boolean enabled = (layer.isFacilitiesLoaded() || inAddFacilityMode) && layer.isVisible();
            entry.getValue().setEnabled(enabled);
        }

        for (Map.Entry<String, JSlider> entry : drtStopSizeSliders.entrySet()) {
            DrtStopsManager layer = networkPanel.getDrtStopsLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            // DRT stop size needs both stops in the layer and the layer to be visible.
            boolean enabled = layer.hasStops() && layer.isVisible();
            entry.getValue().setEnabled(enabled);
        }

        // Groesse eines geoeffneten XY-Zeit-Punktlayers - aktiv, sobald Punktdaten
        // geladen und der Layer sichtbar ist.
        for (Map.Entry<String, JSlider> entry : xyTimeScaleSliders.entrySet()) {
            XyTimeManager layer = networkPanel.getXyTimeLayerById(entry.getKey());
            // Ids that no longer match an XY-time layer are skipped and keep their last state.
            if (layer == null) continue;
            entry.getValue().setEnabled(layer.hasData() && layer.isVisible());
        }

        for (Map.Entry<String, JCheckBox> entry : facilityConnectorBoxes.entrySet()) {
            FacilitiesManager layer = networkPanel.getFacilitiesLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            boolean enabled = (layer.isFacilitiesLoaded() || inAddFacilityMode) && layer.isVisible();
            entry.getValue().setEnabled(enabled);
        }

        for (Map.Entry<String, JSlider> entry : transitLineWidthSliders.entrySet()) {
            TransitManager layer = networkPanel.getTransitLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            // A schedule that is loaded but has no lines still leaves the line width slider
            // disabled.
            boolean hasTransitLines =
                    layer.isTransitScheduleLoaded()
                    && !layer.getTransitSchedule().getPtLines().isEmpty();

            entry.getValue().setEnabled(hasTransitLines && layer.getDrawTransitLines());
        }

        // Is false when there is no population manager or its population has no persons. It gates
        // the move-plan-activity tool.
        boolean planDataExists = (getPopulationManager() != null) && !getPopulationManager().getPopulation().getPersons().isEmpty();
        // Add-plan mode turns on the plan activity and leg sliders even for a population layer
        // without data.
        boolean inAddPlanMode = (networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_PLAN);
        
        for (Map.Entry<String, JSlider> entry : planActivitySizeSliders.entrySet()) {
            PopulationManager layer = networkPanel.getPopulationLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            // Activity size follows the activity-drawing flag of that population layer.
            boolean enabled = (layer.hasData() || inAddPlanMode) && layer.getDrawActivities();
            entry.getValue().setEnabled(enabled);
        }

        for (Map.Entry<String, JSlider> entry : planLegWidthSliders.entrySet()) {
            PopulationManager layer = networkPanel.getPopulationLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            // Leg width follows the leg-drawing flag of that population layer, so the two plan
            // sliders can differ.
            boolean enabled = (layer.hasData() || inAddPlanMode) && layer.getDrawLegs();
            entry.getValue().setEnabled(enabled);
        }

        // The button may not exist, and its state comes entirely from offersPopulationModifier().
        if (populationModifierButton != null) {
            populationModifierButton.setEnabled(offersPopulationModifier());
        }

        // Animationsleiste nur anzeigen, wenn zeitabhaengige Daten (Events, Zugzustaende, Personen,
        //  Trips, Legs, DRT, Counts, XY-Zeit, Routing, Netzaenderungen, Signale) existieren
        boolean routingTimeActive =
                networkPanel.getRoutingManager() != null
                && networkPanel.getRoutingManager().isDialogVisible()
                && networkPanel.getRoutingManager().isTimeDependentModeActive();
		// One true condition is enough to show the bar. For example, a project with only counts
		// that carry time data shows it, while one with a network and static facilities only hides
		// it.
		animationPanel.setVisible(
                eventsLoaded || trainStatesLoaded || personsMovementsLoaded
                || tripsTimeLinked || legsTimeLinked || drtTimeLinked || countsHaveTimeData() || xyTimeLoaded
                || ptIsoChroneViewIsActive || routingTimeActive
                || hasAnyNetworkChangeEvents() || hasAnySignals()
        );

        for (Map.Entry<String, JSlider> entry : tripWidthSliders.entrySet()) {
            TripsLayerManager layer = networkPanel.getTripsLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            // The raw trip width slider needs data and raw drawing. Zone opacity needs data and
            // zone drawing.
            boolean enabled = layer.hasData() && layer.getDrawRaw();
            entry.getValue().setEnabled(enabled);
        }

        for (Map.Entry<String, JSlider> entry : tripZoneOpacitySliders.entrySet()) {
            TripsLayerManager layer = networkPanel.getTripsLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            boolean enabled = layer.hasData() && layer.getDrawZones();
            entry.getValue().setEnabled(enabled);
        }

        for (Map.Entry<String, JSlider> entry : tripFlowWidthSliders.entrySet()) {
            TripsLayerManager layer = networkPanel.getTripsLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            // Flow width also stays active when only zones are drawn. A trips layer showing zones
            // without flows still has enabled flow width and threshold sliders.
            boolean enabled = layer.hasData() && (layer.getDrawFlows() || layer.getDrawZones());
            entry.getValue().setEnabled(enabled);

            // The threshold slider is paired by layer id and may be missing, in which case it is
            // skipped.
            JSlider threshold = tripFlowThresholdSliders.get(entry.getKey());
            if (threshold != null) {
                threshold.setEnabled(enabled);
            }
        }

        for (Map.Entry<String, JSlider> entry : legWidthSliders.entrySet()) {
            LegsLayerManager layer = networkPanel.getLegsLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            // Leg layers use the same three rules as trip layers: raw drawing, zone drawing, and
            // flows or zones.
            boolean enabled = layer.hasData() && layer.getDrawRaw();
            entry.getValue().setEnabled(enabled);
        }

        for (Map.Entry<String, JSlider> entry : legZoneOpacitySliders.entrySet()) {
            LegsLayerManager layer = networkPanel.getLegsLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            boolean enabled = layer.hasData() && layer.getDrawZones();
            entry.getValue().setEnabled(enabled);
        }

        for (Map.Entry<String, JSlider> entry : legFlowWidthSliders.entrySet()) {
            LegsLayerManager layer = networkPanel.getLegsLayerById(entry.getKey());
            if (layer == null) {
                continue;
            }

            // Flows or zones being drawn is enough, matching the trip-layer rule.
            boolean enabled = layer.hasData() && (layer.getDrawFlows() || layer.getDrawZones());
            entry.getValue().setEnabled(enabled);

            // A leg layer without a threshold slider is simply skipped.
            JSlider threshold = legFlowThresholdSliders.get(entry.getKey());
            if (threshold != null) {
                threshold.setEnabled(enabled);
            }
        }

        // --- DRT-Layer: Linien-Breite, Flaechen-Transparenz sowie Breite und Schwelle
        //     der Fluesse. Jeder Slider wird nur freigegeben, solange die Legs Daten
        //     besitzen UND die jeweilige Ebene sichtbar ist. ---
        for (Map.Entry<String, JSlider> entry : drtLegWidthSliders.entrySet()) {
            // Unlike the trip and leg loops, this reads getLegs().hasData() without a null check
            // on the legs.
            DrtDataRegistry.DrtMode layer = networkPanel.getDrtCsvLayerById(entry.getKey());
            if (layer == null) continue;
            // The LEGS visibility of the mode decides the line width slider.
            boolean enabled = layer.getLegs().hasData()
                    && layer.isVisible(DrtDataRegistry.DrtLayerKind.LEGS);
            entry.getValue().setEnabled(enabled);
        }

        // The ZONES visibility of the mode decides zone opacity.
        for (Map.Entry<String, JSlider> entry : drtZoneOpacitySliders.entrySet()) {
            DrtDataRegistry.DrtMode layer = networkPanel.getDrtCsvLayerById(entry.getKey());
            if (layer == null) continue;
            boolean enabled = layer.getLegs().hasData()
                    && layer.isVisible(DrtDataRegistry.DrtLayerKind.ZONES);
            entry.getValue().setEnabled(enabled);
        }

        for (Map.Entry<String, JSlider> entry : drtFlowWidthSliders.entrySet()) {
            DrtDataRegistry.DrtMode layer = networkPanel.getDrtCsvLayerById(entry.getKey());
            if (layer == null) continue;
            // As for trips and legs, a visible ZONES child also enables the flow controls, not
            // only a visible FLOWS child.
            boolean enabled = layer.getLegs().hasData()
                    && (layer.isVisible(DrtDataRegistry.DrtLayerKind.FLOWS)
                        || layer.isVisible(DrtDataRegistry.DrtLayerKind.ZONES));
            entry.getValue().setEnabled(enabled);

            // A missing DRT threshold slider is skipped.
            JSlider threshold = drtFlowThresholdSliders.get(entry.getKey());
            if (threshold != null) threshold.setEnabled(enabled);
        }

        // Only Comment annotations allow the move-annotation tool. A manager holding only other
        // annotation types leaves it disabled.
        boolean incommentExists = false;
        if (annotationManager != null) {
            incommentExists = annotationManager.getAnnotations().stream()
                    .anyMatch(a -> a instanceof AnnotationManager.Comment);
        }
		
		// These tools need only a loaded network, so they are usable on an empty network to start
		// building it.
		moveMapRadio.setEnabled(canvasIsReady);
		selectModeRadio.setEnabled(canvasIsReady);
		zoomInRadio.setEnabled(canvasIsReady);
		zoomOutRadio.setEnabled(canvasIsReady);
		addNodeRadio.setEnabled(canvasIsReady);
		addMultipleNodesAndLinksRadio.setEnabled(canvasIsReady);
        // Linking and splitting need existing network content.
        addLinkRadio.setEnabled(canvasIsReady && networkHasContent);
        splitLinkRadio.setEnabled(canvasIsReady && networkHasContent);
        addStopRadio.setEnabled(canvasIsReady && networkHasContent);
        // Route tools build on top of stops. With no network content, or with only one stop
        // facility, all of them stay off.
        addRouteRadio.setEnabled(canvasIsReady && networkHasContent && hasTransitStops);
		addSnappedRouteRadio.setEnabled(canvasIsReady && networkHasContent && hasTransitStops);
		addMultiStopRouteRadio.setEnabled(canvasIsReady && networkHasContent && hasTransitStops);
        // Editing routes additionally needs a transit line to exist.
        editTransitRouteRadio.setEnabled(canvasIsReady && networkHasContent && hasTransitStops && hasTransitLine);
		// A new transit line can be started on any ready canvas, even before stops exist.
		addNewTransitLineRadio.setEnabled(canvasIsReady);
		moveNodeRadio.setEnabled(canvasIsReady && networkHasContent);
		connectNetworkRadio.setEnabled(canvasIsReady && networkHasContent);
		// A plan can be started on any ready canvas. Moving plan activities needs persons in the
		// population.
		addPlanRadio.setEnabled(canvasIsReady);
		movePlanActivityRadio.setEnabled(planDataExists);
		addFacilityRadio.setEnabled(canvasIsReady);
		// Moving facilities needs facilities data on top of a ready canvas.
		moveFacilityRadio.setEnabled(canvasIsReady && facilitiesLoaded);
		// Spider view depends only on the loaded analysis option.
		spiderViewRadio.setEnabled(spiderViewDataLoaded);
		isochroneRadio.setEnabled(canvasIsReady && networkHasContent);
		routingRadio.setEnabled(canvasIsReady && networkHasContent);
        // Counts tools check network content but not canvas readiness.
        addCountRadio.setEnabled(networkHasContent);
        // Moving counts needs network content and existing counts.
        moveCountRadio.setEnabled(networkHasContent && hasCounts);
        addSignalRadio.setEnabled(canvasIsReady && networkHasContent);

        // Enabled only while at least one Comment annotation exists.
        moveAnnotationRadio.setEnabled(incommentExists);

        boolean inAddPlanMode2 = (networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_PLAN);
        // Finalizing or cancelling a plan only makes sense in add-plan mode once at least one
        // activity has been placed.
        boolean planHasContent = inAddPlanMode2 && !networkPanel.getCurrentPlanActivities().isEmpty();
        // Finalize and cancel share one condition, so they are always enabled together.
        finalizePlanButton.setEnabled(planHasContent);
        cancelPlanButton.setEnabled(planHasContent);
        
        // "fertig"/"abbrechen" aktiv nur im Routen-Modus. Routen speichern klappt erst ab
        //  zwei Haltestellen UND mindestens einem Link.
        boolean inAddRouteMode =
                canvasIsReady && networkHasContent
                && (networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_TRANSIT_ROUTE
                    || networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_SNAPPED_TRANSIT_ROUTE_MULTIPLE_STOPS
                    || networkPanel.getCurrentMode() == QuavaRioPanel.Mode.ADD_NEW_TRANSIT_LINE);
        // Stops or links are enough to allow cancelling a route in progress.
        boolean routeHasContent =
                inAddRouteMode
                && (!networkPanel.getCurrentRouteStopEntries().isEmpty()
                    || !networkPanel.getCurrentRouteLinkIds().isEmpty());
        // Finalizing needs at least two stop entries and at least one link. Example: two stops and
        // no links enables cancel but not finalize, and three stops with four links enables both.
        finalizeTransitRouteButton.setEnabled(
                routeHasContent
                && networkPanel.getCurrentRouteStopEntries().size() >= 2
                && !networkPanel.getCurrentRouteLinkIds().isEmpty());
        // Cancel uses only the looser routeHasContent rule.
        cancelTransitRouteButton.setEnabled(routeHasContent);
        
		// The selection model drives all selection-dependent buttons below.
		SelectionModel sm = networkPanel.getSelectionModel();
        // If the selection contains comparison links, move, rotate, inverse-link, delete and
        // edit-attributes are all disabled, even when ordinary nodes or links are selected too.
        boolean selCmp = selectionContainsComparisonLinks();
        // Comparison links exclude this flag, while the plain node and link flags below do not, so
        // table view still works for them.
        boolean isNodeOrLinkSelection = (!sm.getSelectedNodes().isEmpty() || !sm.getSelectedLinks().isEmpty()) && !selCmp;
        boolean isNodeSelection = !sm.getSelectedNodes().isEmpty();
        boolean isLinkSelection = !sm.getSelectedLinks().isEmpty();
        moveSelectionRadio.setEnabled(canvasIsReady && networkHasContent && isNodeOrLinkSelection);
        rotateSelectedRadio.setEnabled(canvasIsReady && networkHasContent && isNodeOrLinkSelection);
        // Computed once so the enabled state and the tooltip agree.
        boolean canCut = canCutSelection();
        cutSelectionButton.setEnabled(canCut);
        // The explanatory tooltip appears only when there is a node or link selection that cannot
        // be cut. With no such selection, the button shows the neutral tooltip while disabled.
        cutSelectionButton.setToolTipText(canCut || !isNodeOrLinkSelection
                ? "Cut Selection"
                : "The selected elements belong to a network that is not in edit mode.");
        // An inverse link needs at least one selected link and no comparison links.
        addInverseLinkButton.setEnabled(isLinkSelection && !selCmp);
        // Deletion also refuses selections with comparison links.
        boolean canDelete = hasDeletableSelection() && !selCmp;
        deleteSelectedButton.setEnabled(canDelete);
        // The pencil-icon hint appears only when the selection holds deletable kinds of elements
        // but hasDeletableSelection() still refuses. An empty selection keeps the plain tooltip.
        deleteSelectedButton.setToolTipText(canDelete || !sm.hasSelectionWhichCanBeDeleted()
                ? "Delete the selected elements"
                : "The selected elements belong to a layer that is not in edit mode. Switch that layer's pencil icon on to delete them.");
        // Cloning needs selected persons that belong to the population in edit mode, not just any
        // selected persons.
        cloneSelectedPersonsButton.setEnabled(!selectedPersonsInEditPopulation().isEmpty());

        // These flags only feed the table-view button. One selected kind of any listed element is
        // enough to enable it.
        boolean isPopulationSelection = !sm.getSelectedPersonsFromPopulation().isEmpty();
        boolean isTransitSelection = !sm.getSelectedStopFacilities().isEmpty()
                || !sm.getSelectedTransitLines().isEmpty()
                || !sm.getSelectedTransitRoutes().isEmpty();
        boolean isFacilitySelection = !sm.getSelectedFacilities().isEmpty();
        boolean isTripSelection = !sm.getSelectedTripZones().isEmpty()
                || !sm.getSelectedTripFlows().isEmpty()
                || !sm.getSelectedTrips().isEmpty();
        boolean isLegSelection = !sm.getSelectedLegZones().isEmpty()
                || !sm.getSelectedLegFlows().isEmpty()
                || !sm.getSelectedLegs().isEmpty();
        boolean isPolygonSelection = !sm.getSelectedPolygons().isEmpty();

        // Polygon toolbar buttons are refreshed in their own method.
        updatePolygonToolbarButtons();
        boolean isVehicleSelection = !sm.getSelectedVehicleIds().isEmpty();
        boolean isCountsSelection = !sm.getSelectedCounts().isEmpty();
        boolean isXyTimeSelection = !sm.getSelectedXyTimePoints().isEmpty();
        boolean isAnnotationSelection = !sm.getSelectedAnnotations().isEmpty();
        boolean isDrtStopSelection = !sm.getSelectedDrtStops().isEmpty();
        boolean isDrtAreaSelection = !sm.getSelectedDrtAreas().isEmpty();
        boolean isDrtCsvSelection = !sm.getSelectedDrtZones().isEmpty()
                || !sm.getSelectedDrtFlows().isEmpty()
                || !sm.getSelectedDrtLegs().isEmpty();
        boolean isFlowComparisonSelection = !sm.getSelectedFlowDiffZones().isEmpty()
                || !sm.getSelectedFlowDiffFlows().isEmpty();
        boolean isScheduleComparisonSelection = !sm.getSelectedTransitStopDiffs().isEmpty()
                || !sm.getSelectedTransitRouteDiffs().isEmpty();
        boolean isSignalSelection = !sm.getSelectedSignals().isEmpty()
                || !sm.getSelectedSignalSystems().isEmpty();

        // Table view accepts every selection kind listed above, including comparison diffs and
        // signals, and ignores comparison links.
        showInTableViewButton.setEnabled( isSignalSelection || isPopulationSelection || isTransitSelection || isFacilitySelection || isTripSelection || isPolygonSelection || isVehicleSelection || isLegSelection || isCountsSelection || isNodeSelection || isLinkSelection || isXyTimeSelection || isAnnotationSelection || isDrtAreaSelection || isDrtStopSelection || isDrtCsvSelection || isFlowComparisonSelection || isScheduleComparisonSelection);

        // These counts feed the attribute editor decision. Lines are counted separately and left
        // out of the total.
        int nodes  = sm.getSelectedNodes().size();
        int links  = sm.getSelectedLinks().size();
        int stops  = sm.getSelectedStopFacilities().size();
        int lines  = sm.getSelectedTransitLines().size();
        int routes = sm.getSelectedTransitRoutes().size();
        int activities = sm.getSelectedPlanActivities().size();
        int legs = sm.getSelectedPlanLegs().size();
        int facilities = sm.getSelectedFacilities().size();
        int counts = sm.getSelectedCounts().size();
        int annotations = sm.getSelectedAnnotations().size();
        int drtAreas = sm.getSelectedDrtAreas().size();
        int drtStops = sm.getSelectedDrtStops().size();

        // Transit lines, vehicles, counts data, trips and legs from CSV, polygons and diffs are
        // not in this total. Selecting only such items does not count toward the editor.
        int totalSelected = nodes + links + stops + routes + activities + legs + facilities + counts + annotations + drtAreas + drtStops;

        // EditorDialog-Sonderfall: EIN selektierter ÖPNV-Linien-Datensatz ohne andere Auswahl.
        boolean isTransitLineEditor = (lines == 1) && (totalSelected == 0);
        editAttributesButton.setEnabled((totalSelected > 0 || isTransitLineEditor) && !selCmp);
        
        // The whole menu section is skipped until a menu bar with at least one menu exists, so the
        // menu items it uses can be set up after the other controls.
        if (getJMenuBar() != null && getJMenuBar().getMenuCount() > 0) {
            // Schedule export needs at least one transit layer with schedule data.
            boolean anyTransitScheduleData = networkPanel.hasAnyTransitData();
            boolean anyTransitVehiclesData = false;
            // Transit vehicles count as present when any transit layer has at least one vehicle
            // type. Layers with null vehicles are skipped.
            for (TransitManager tl : networkPanel.getTransitLayers()) {
                if (tl.getVehicles() != null && !tl.getVehicles().getVehicleTypes().isEmpty()) {
                    anyTransitVehiclesData = true;
                    break;
                }
            }
            // Normal vehicles and population are checked across all layers by the panel.
            boolean anyNormalVehiclesData = networkPanel.hasAnyVehiclesData();
            boolean anyPopulationData = networkPanel.hasAnyPopulationData();
            // An empty or null fleet list disables the DRT-vehicle export.
            boolean drtVehiclesDataExists = (drtVehiclesManager != null
                    && drtVehiclesManager.getFleets() != null
                    && drtVehiclesManager.getFleets().size() > 0);

            boolean drtStopDataExists = networkPanel.hasAnyDrtStopsData();
            // Called without the null check used for the comment test above.
            boolean hasAnnotations = annotationManager.hasData();

            // Export menu items
            exportNetworkMenuItem.setEnabled(canvasIsReady && networkHasContent);
            // Both network exports need a loaded network with content.
            exportNetworkGpkgItem.setEnabled(canvasIsReady && networkHasContent);
            // Counts export depends on the same hasCounts flag as the move-count tool.
            saveCountsItem.setEnabled(hasCounts);

            // Fahrplan-Export, solange Fahrplandaten geladen sind.
            exportScheduleItem.setEnabled(anyTransitScheduleData);
            // Each remaining export item follows exactly its own data flag.
            exportVehiclesItem.setEnabled(anyTransitVehiclesData);
            saveNormalVehiclesItem.setEnabled(anyNormalVehiclesData);
            saveDrtVehiclesItem.setEnabled(drtVehiclesDataExists);
            exportDrtAreaItem.setEnabled(drtAreaExists);
            saveDrtStopsItem.setEnabled(drtStopDataExists);
            exportPopulationItem.setEnabled(anyPopulationData);
            exportFacilitiesItem.setEnabled(facilitiesLoaded);
            exportAnnotationsItem.setEnabled(hasAnnotations);
            // Polygon-Export: solange mindestens ein Polygon existiert
            exportPolygonsItem.setEnabled(
                    networkPanel.getPolygonManager() != null
                    && networkPanel.getPolygonManager().hasFeatures());
            // The export-all button and schedule loading are always enabled once the menu exists.
            exportAllFilesButton.setEnabled(true);
            
            loadScheduleItem.setEnabled(true);
            // Vehicles load onto any ready canvas. Train states and dynamic link attributes also
            // need network content.
            loadVehiclesItem.setEnabled(canvasIsReady);
            loadTrainStatesItem.setEnabled(canvasIsReady && networkHasContent);
            loadDynamicLinkAttributesItem.setEnabled(canvasIsReady && networkHasContent);

        }
        
        // CRS tools are only usable once a CoordinateTransformer exists
        boolean crsToolsReady = networkPanel.getCoordinateTransformer() != null;
        // Each CRS control may be missing and is then skipped.
        if (matsimCrsTextField != null) matsimCrsTextField.setEnabled(crsToolsReady);
        if (setMatsimCrsButton != null) setMatsimCrsButton.setEnabled(crsToolsReady);
        // The map style box also needs the OSM background to be drawn, so hiding the background
        // disables it even with a transformer present.
        if (mapStyleComboBox != null) mapStyleComboBox.setEnabled(crsToolsReady && networkPanel.getDrawOsmBackground());
	}

}
