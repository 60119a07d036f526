/*
 * Main window of the studio: a JFrame that holds the editor's shared state. That state covers the
 * loaded data managers (network, transit, DRT, population, facilities, annotations), the editor
 * dialogs held one per field, the toolbar mode radios, the per-layer display sliders, the
 * animation and recording controls, and memory monitoring. Most fields start null or empty and are
 * filled after construction. A few are read from the package Preferences node while fields
 * initialize, so prefs must stay declared above layerDesign and polygonToolbarVisible. Loading
 * messages flow through the LoadGate into infoTextArea once that area exists, and the class also
 * supplies look-and-feel dependent defaults for the map background and icon colours.
 */
package de.quavario.studio;

import com.formdev.flatlaf.FlatDarkLaf;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.signals.SignalBuildingBlocks;
import de.quavario.studio.ai.StudioCopilotPanel;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.annotations.EditorDialogAnnotations;
import de.quavario.studio.counts.EditorDialogCounts;
import de.quavario.studio.diffMapNetwork.EditorDialogNetworkComparisonTable;
import de.quavario.studio.diffMapNetwork.NetworkComparisonDialog;
import de.quavario.studio.diffMapPersons.EditorDialogPersonComparison;
import de.quavario.studio.diffMapPersons.PersonComparisonDialog;
import de.quavario.studio.diffMapTransit.EditorDialogTransitComparisonTable;
import de.quavario.studio.diffMapTransit.TransitComparisonDialog;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drt.DrtVehiclesManager;
import de.quavario.studio.drt.EditorDialogDrtArea;
import de.quavario.studio.drt.EditorDialogDrtStops;
import de.quavario.studio.drt.EditorDialogDrtVehicles;
import de.quavario.studio.drtFromCsv.EditorDialogDrt;
import de.quavario.studio.licensing.LicenseManager;
import de.quavario.studio.network.EditorDialogNetwork;
import de.quavario.studio.network.demand.DialogLinkAnalysisTable;
import de.quavario.studio.population.EditorDialogFacilities;
import de.quavario.studio.population.EditorDialogPopulation;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.style.StyleTargetChooser;
import de.quavario.studio.transit.EditorDialogTransit;
import de.quavario.studio.transit.EditorDialogTransitVehicles;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.transit.demand.TransitDemandAnalysisDialog;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogLegs;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogPersonsCsv;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogPolygons;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogTrips;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.EditorDialogFlowComparison;
import de.quavario.studio.vehicles.EditorDialogVehicles;
import de.quavario.studio.videoRecording.AnimatedSpinnerIcon;
import de.quavario.studio.videoRecording.RecordTimerLabel;
import de.quavario.studio.videoRecording.VideoRecorder;
import de.quavario.studio.views.MapViewsPanel;
import de.quavario.studio.xyt.EditorDialogXyTime;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Window;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.prefs.Preferences;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Besides being the top-level frame, the window is registered as QuavaRioPanel's
 * SelectionListener, so selection changes on the map call back into this object.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /**
     * Final and without an initializer, so every constructor must assign it exactly once before it
     * can be read.
     */
    private final LicenseManager licenseManager;
    /**
     * JFrame is Serializable, so a fixed serialVersionUID keeps the stream identity stable across
     * recompiles of this class.
     */
    @SuppressWarnings("unused")
    private static final long serialVersionUID = 1L;

	// 100 MB threshold for population files
	private static final double POPULATION_FILE_SIZE_THRESHOLD_MB = 100.0;
	// 50 MB threshold for events files
	private static final double EVENTS_FILE_SIZE_THRESHOLD_MB = 50.0;
	// 5 MB threshold for network files
	@SuppressWarnings("unused")
	private static final double NETWORK_FILE_SIZE_THRESHOLD_MB = 5.0;

    private boolean sbbClockUnlocked = false;

    /**
     * Side panels of the main layout; both stay null until the window builds its components.
     */
    private ScenarioFilesPanel scenarioFilesPanel;
    private DataLayersPanel dataLayersPanel;

    /**
     * Each editor dialog reference starts null; any code that reads one must allow for the dialog
     * not having been created yet.
     */
    private EditorDialogNetwork networkDialog=null;
    private EditorDialogPopulation populationDialog=null;
    private EditorDialogFacilities facilitiesDialog=null;
    private EditorDialogTransit transitDialog=null;
    /**
     * Unlike the single-dialog fields around it, transit demand analysis dialogs are kept in a
     * list, so several can be open at the same time.
     */
    private final List<TransitDemandAnalysisDialog> transitDemandDialogs = new ArrayList<>();
    private EditorDialogTransitVehicles transitVehiclesDialog=null;
    private EditorDialogCounts countsDialog=null;
    private EditorDialogAnnotations annotationsDialog=null;
    @SuppressWarnings("unused")
    private EditorDialogDrtArea drtAreaDialog=null;
    private EditorDialogDrtStops drtStopsDialog=null;
    private EditorDialogVehicles normalVehiclesDialog=null;
    private EditorDialogDrtVehicles drtVehiclesDialog=null;
    private EditorDialogXyTime xyTimeDialog=null;
    private EditorDialogPolygons polygonsDialog=null;
    private EditorDialogNetworkComparisonTable networkComparisonTableDialog = null;
    private EditorDialogFlowComparison flowComparisonTableDialog = null;
    private NetworkComparisonDialog networkComparisonSetupDialog = null;
    private TransitComparisonDialog transitComparisonSetupDialog = null;
    private EditorDialogTransitComparisonTable transitComparisonTableDialog = null;
    private PersonComparisonDialog personComparisonDialog = null;
    // Transit route check window; setting a new one disposes the previous one
    private Window transitRouteCheckWindow = null;
    /**
     * When a different window is passed in, the previous one is disposed before the field is
     * replaced, so at most one route check window stays referenced. Passing the window already
     * stored does nothing harmful because the identity check skips dispose. Passing null disposes
     * the current window and clears the field.
     */
    public void setTransitRouteCheckWindow(Window window) {
        if (transitRouteCheckWindow != null && transitRouteCheckWindow != window) {
            transitRouteCheckWindow.dispose();
        }
        transitRouteCheckWindow = window;
    }
    /**
     * Table dialog of the person comparison, held apart from the setup dialog
     * personComparisonDialog.
     */
    private EditorDialogPersonComparison personComparisonTableDialog = null;
    /** Number of pending CSV settings applications. */
    private final AtomicInteger pendingCsvSettingsApplications = new AtomicInteger();

    /**
     * Kept null until the link analysis table is first needed.
     */
    private DialogLinkAnalysisTable linkAnalysisDialog=null;
    /**
     * Listeners are stored in registration order in a plain ArrayList, which has no
     * synchronization of its own.
     */
    private final List<DataChangeListener> dataChangeListeners = new ArrayList<>();
    // Preferences to persist user-specific settings.
    private final Preferences prefs = Preferences.userNodeForPackage(QuavaRioGuiApp.class);

    /**
     * Null until a JAR is chosen or restored; matsimJarPathLabel shows this value in the menu.
     */
    private String matsimJarPath; // Store the selected MATSim JAR path.
    private JMenuItem matsimJarPathLabel; // Menu label that displays the currently selected MATSim JAR file.

    // Azure settings
    private String storedAzureBatchAccount;                                         // Stored Azure Batch account.
    /**
     * Stored Azure Batch and Storage settings; they start null and are filled from saved settings
     * or user input.
     */
    private String storedAzureBatchUrl;                                             // Stored Azure Batch URL.
    private String storedAzureStorageConnection;                                    // Stored Azure Storage connection.


    /**
     * Starts as STANDARD; the constant STUDIO_MODE_PREF below names the preference key under which
     * the mode is persisted.
     */
    private StudioMode studioMode = StudioMode.STANDARD;                            // Current studio mode

    /** Custom run argument. Defaults to empty string. */
    private String customRunArgument = "";

    //Preference key for persisting the studio mode.
    static final String STUDIO_MODE_PREF = "studioMode";

    // Number of counts selected last time
    private int lastSelectedCountsSize = 0;

    /**
     * Menu items used as read-only labels that show the working directory and scenario name.
     */
    private JMenuItem workingDirectoryLabel; // Menu label that displays the current working directory.
    private JMenuItem scenarioNameLabel; // Menu label that displays the current scenario name.

    // Theme class names + matching default map backgrounds (see defaultBackgroundColor()).
    private static final String THEME_LIGHT_CLASS = "com.formdev.flatlaf.FlatLightLaf";
    /**
     * Fully qualified FlatLaf class names, stored as strings so that a theme choice can be saved
     * to preferences and loaded by name.
     */
    private static final String THEME_DARK_CLASS = "com.formdev.flatlaf.FlatDarkLaf";
    /** Prefs value standing for the system default theme. */
    private static final String THEME_SYSTEM_PLACEHOLDER = "SYSTEM_DEFAULT";
    /**
     * Light theme map background, a near-white grey of 242 in each channel.
     */
    private static final Color DEFAULT_LIGHT_BG = new Color(242, 242, 242);
    /**
     * Dark theme map background, RGB (60, 63, 65).
     */
    private static final Color DEFAULT_DARK_BG = new Color(60, 63, 65);

    /**
     * Central map panel; other components read and drive what it draws.
     */
    private QuavaRioPanel networkPanel; // Custom panel where the network is drawn.

    /** Default map background for the active look&feel. */
    Color defaultBackgroundColor() {
        // The instanceof test also matches any subclass of FlatDarkLaf, which then gets the dark
        // background. Every other look and feel, including FlatLightLaf and the system default,
        // gets DEFAULT_LIGHT_BG. The colour is evaluated on each call, so it follows a theme
        // switched at runtime.
        return UIManager.getLookAndFeel() instanceof FlatDarkLaf ? DEFAULT_DARK_BG : DEFAULT_LIGHT_BG;
    }

    // Chooser for the targets of the style dialog.
    private StyleTargetChooser styleTargetChooser = StyleTargetChooser.forApp(this);

    /**
     * Loaded data for the current scenario; these managers start null until data is loaded.
     */
    private Network network;
    private TransitManager transitManager;
    private DrtStopsManager drtStopsManager;
    /**
     * The only data manager created eagerly, so it is non-null from construction on, even before
     * any DRT data exists.
     */
    private DrtVehiclesManager drtVehiclesManager = new DrtVehiclesManager();
    private PopulationManager populationManager;
    private FacilitiesManager facilitiesManager;
    private AnnotationManager annotationManager;

    // Annotation, DRT area and polygon controls
    private JRadioButton addCommentRadio;
    private JRadioButton drawOnMapRadio;
    private JRadioButton highlightOnMapRadio;
    /**
     * Toolbar radios for DRT area and polygon drawing, each paired with an adjust counterpart.
     */
    private JRadioButton addDrtAreaRadio;              // Toolbar radio for DRT area creation
    private JRadioButton adjustDrtAreaRadio;           // Toolbar radio for DRT area adjustment
    private JRadioButton addPolygonRadio;              // Toolbar radio for polygon creation
    private JRadioButton adjustPolygonRadio;           // Toolbar radio for polygon adjustment
    private JMenuItem exportAnnotationsItem;
    private JMenuItem importAnnotationsItem;
    /**
     * Menu items for exporting or saving DRT and polygon data; kept as fields so their enabled
     * state can be changed after the menus are built.
     */
    private JMenuItem exportDrtAreaItem;                 // Menu item for exporting the DRT area
    private JMenuItem saveDrtStopsItem;                  // Menu item for saving the DRT stops
    private JMenuItem exportPolygonsItem;                // Menu item for exporting the polygons
    private JRadioButton moveAnnotationRadio;

    // Per-element display controls, keyed by layer
    private final Map<String, JCheckBox> facilityConnectorBoxes = new LinkedHashMap<>();
    /**
     * All per-layer control maps are keyed by layer id and use LinkedHashMap, so iterating them
     * visits the controls in the order the layers were added.
     */
    private final Map<String, JSlider> drtStopSizeSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> nodeSizeSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> linkWidthSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> linkOffsetSliders = new LinkedHashMap<>();
    /**
     * A single slider rather than a per-layer map, so train width is one global setting.
     */
    private JSlider trainWidthSlider;
    private final Map<String, JSlider> vehicleSizeSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> activitySizeSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> activityAnimationSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> personSizeSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> traceSliders = new LinkedHashMap<>();
    /**
     * Per-layer choice of where moving vehicles are placed on a link, using
     * VehicleMovementHandler.LinkPlacement values.
     */
    private final Map<String, JComboBox<VehicleMovementHandler.LinkPlacement>> linkPlacementBoxes = new LinkedHashMap<>();
    private final Map<String, JSlider> traceWidthSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> stopSizeSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> transitLineWidthSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> tripWidthSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> tripZoneOpacitySliders = new LinkedHashMap<>();
    private final Map<String, JSlider> tripFlowWidthSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> tripFlowThresholdSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> legWidthSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> legZoneOpacitySliders = new LinkedHashMap<>();
    private final Map<String, JSlider> legFlowWidthSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> legFlowThresholdSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> drtLegWidthSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> drtZoneOpacitySliders = new LinkedHashMap<>();
    private final Map<String, JSlider> drtFlowWidthSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> drtFlowThresholdSliders = new LinkedHashMap<>();

    // Counts-related toolbar buttons
    private JRadioButton addCountRadio;
    private JRadioButton moveCountRadio;

    /**
     * Toolbar radio for placing signals on the map.
     */
    private JRadioButton addSignalRadio;

    /**
     * Radios for drawing a transit route through several stops, editing an existing route, and
     * starting a new transit line.
     */
    private JRadioButton addMultiStopRouteRadio;

    private JRadioButton editTransitRouteRadio;

    private JRadioButton addNewTransitLineRadio;

    /** Scale sliders for the counts layer. */
    private final Map<String, JSlider> countsScaleSliders = new LinkedHashMap<>();

    /** Value scaling sliders for XY-Time layers. */
    private final Map<String, JSlider> xyTimeScaleSliders = new LinkedHashMap<>();

    /**
     * Core map tool radios: panning, selection, polygon selection, node and link creation, zoom,
     * and network edits such as moving nodes and splitting links.
     */
    private JRadioButton moveMapRadio;
    private JRadioButton selectModeRadio;
    private JRadioButton polygonSelectRadio;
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
     * Radios for moving the selection, measuring distances and the 3D export tool.
     */
    private JRadioButton moveSelectionRadio;
    private JRadioButton measureRadio;
    private JRadioButton export3dRadio;

    /** Railsim mode toolbar panel. */
    private JPanel railsimModePanel;

    /** Bicycle mode toolbar panel. */
    private JPanel bicycleModePanel;
    /**
     * Radios shown in the railsim and bicycle mode panels, one per infrastructure element to
     * place.
     */
    private JRadioButton addSwitchRadio;
    private JRadioButton addCrossingRadio;
    private JRadioButton addUnderpassRadio;
    private JRadioButton addStationRadio;
    private JRadioButton addBikeHighwayRadio;
    private JRadioButton addBikeBridgeRadio;
    private JRadioButton addBikeTunnelRadio;

    /** Signals mode toolbar panel. */
    private JPanel signalsModePanel;
    // Radios for the signal building block types.
    private final Map<SignalBuildingBlocks.Type, JRadioButton> signalBlockRadios = new EnumMap<>(SignalBuildingBlocks.Type.class);
    /** Currently selected signal building block type. */
    private SignalBuildingBlocks.Type signalBuildingBlockType = SignalBuildingBlocks.Type.X_CROSSING_1_LANE;

    /**
     * Radios for connecting the network, rotating the selection, and adding or moving facilities.
     */
    private JRadioButton connectNetworkRadio;

    private JRadioButton rotateSelectedRadio;

    private JRadioButton addFacilityRadio;

    private JRadioButton moveFacilityRadio;

    /**
     * Displays information about selected elements and loading messages.
     */
    private JTextArea infoTextArea;

    /**
     * Deletes the selected elements.
     */
    private JButton deleteSelectedButton;

    /**
     * Opens an attribute dialog for the currently selected element.
     */
    private JButton editAttributesButton;

    /**
     * Cuts the current selection.
     */
    private JButton cutSelectionButton;

    /**
     * Creates the inverse link of the selected link.
     */
    private JButton addInverseLinkButton;

    /**
     * Exports the current population.
     */
    @SuppressWarnings("unused")
    private JMenuItem exportPopulationItem;

    /**
     * Exports the current facilities.
     */
    @SuppressWarnings("unused")
    private JMenuItem exportFacilitiesItem;

    /**
     * Finalizes the currently drawn transit route.
     */
    private JButton finalizeTransitRouteButton;

    /**
     * Cancels the currently drawn transit route.
     */
    private JButton cancelTransitRouteButton;

    /**
     * Toolbar radio for routes that snap to the network.
     */
    private JRadioButton addSnappedRouteRadio;

    /**
     * Sliders for each facility type to control symbol size.
     */
    private final Map<String, JSlider> facilitySizeSliders = new LinkedHashMap<>();

    /**
     * Toggles the spider view mode.
     */
    private JRadioButton spiderViewRadio;

    /**
     * Radios for the isochrone and routing tools.
     */
    private JRadioButton isochroneRadio;

    private JRadioButton routingRadio;

    /**
     * Launches the standalone MATSim GUI.
     */
    private JButton runStandaloneMATSimGuiButton;

    /**
     * Exports the transit schedule.
     */
    @SuppressWarnings("unused")
    private JMenuItem exportScheduleItem;
    /**
     * Exports the transit vehicles.
     */
    @SuppressWarnings("unused")
    private JMenuItem exportVehiclesItem;
    /**
     * Load menu items kept as fields so they can be enabled or disabled according to what data is
     * loaded.
     */
    private JMenuItem loadScheduleItem;
    private JMenuItem loadVehiclesItem;
    private JMenuItem loadTrainStatesItem;
    private JMenuItem loadDynamicLinkAttributesItem;
    private JMenuItem saveNormalVehiclesItem;
    private JMenuItem saveDrtVehiclesItem;
    /**
     * Edit menu items for the network, schedules, vehicles and population.
     */
    private JMenuItem editNetworkItem;
    private JMenuItem editSchedulesItem;
    private JMenuItem editVehiclesItem;
    private JMenuItem editPopulationItem;

    /**
     * Text field and button for entering and applying the MATSim coordinate reference system.
     */
    private JTextField matsimCrsTextField;
    private JButton setMatsimCrsButton;

    // Right tabbed pane
    private JTabbedPane rightTabbedPane;

    /**
     * AI copilot side panel.
     */
    private StudioCopilotPanel aiCopilotPanel;

    // Animation control components
    private JSlider timeSlider;          // Time slider for animation control.
    /**
     * Animation controls; timeSlider and timeLabel show the simulation time, and speedSlider
     * controls playback speed.
     */
    private JSlider speedSlider;         // Speed slider for animation control.
    private JLabel  timeLabel;           // Label showing the current time.
    private JButton playPauseButton;     // Play/pause button for animation control.
    private JButton resetButton;         // Reset button for animation control.
    /**
     * Button that starts a recording and, while one runs, stops it; recordIcon and stopIcon hold
     * its two looks.
     */
    private JButton recordStopButton;    // Record/stop button for animation control.

    /**
     * Drives playback; isPlaying records whether it is running, so the play/pause button can
     * toggle between the two states.
     */
    private Timer  animationTimer;       // Animation timer.
    private boolean isPlaying = false;   // Flag to track if animation is currently playing.

    /**
     * Holds the animation controls so they can be shown or hidden together.
     */
    private JPanel animationPanel; // Panel containing animation controls

    // Current tile layout mode
    private int tileLayoutMode = 0;

    // Original window bounds and divider location, for restoring the layout
    private final Map<Window, Rectangle> originalWindowBounds = new HashMap<>();
    /**
     * Starts at -1 because no divider location has been stored yet; originalWindowBounds above
     * likewise starts empty.
     */
    private int originalMainDividerLocation = -1;

    // Follow person feature
    private Id<Person> followedPersonId = null;
    /**
     * Each followed id is paired with the id of the layer it came from, so a person or vehicle is
     * found in the right layer when the same id exists in several.
     */
    private String followedPersonLayerId = null;
    private Id<Vehicle> followedVehicleId = null;
    private String followedVehicleLayerId = null;
    /**
     * Checkbox that switches the follow feature on and off.
     */
    private JCheckBox followPersonCheckBox;
    // Map (background tile) style selector.
    private JComboBox<Object> mapStyleComboBox;
    // Entry label for managing custom background maps.
    private static final String MANAGE_CUSTOM_MAPS_ENTRY = "Custom background maps\u2026";
    // True while the map style combo box is being refilled.
    private boolean mapStyleComboRefilling;

    // Plan drawing toolbar and panel state
    private JRadioButton addPlanRadio;
    /**
     * Plan drawing tools: a radio for moving plan activities and buttons for finishing or dropping
     * the plan being drawn.
     */
    private JRadioButton movePlanActivityRadio;
    private JButton finalizePlanButton;
    private JButton cancelPlanButton;
    private final Map<String, JSlider> planActivitySizeSliders = new LinkedHashMap<>();
    private final Map<String, JSlider> planLegWidthSliders = new LinkedHashMap<>();

    /**
     * Toggles visualization of nodes on the map.
     */
    private JButton showNodesButton;

    /**
     * Runs a simulation on a remote server.
     */
    private JButton runOnServerButton;

    /**
     * Toggles visualization of transit lines on the map.
     */
    private JButton showTransitLinesButton;

    /**
     * Icons for layer visibility and edit target toggles (active and inactive states).
     */
    private ImageIcon showLayerIcon;
    /**
     * Icons for the layer rows, in pairs of visible and hidden, and of active and inactive edit
     * target.
     */
    private ImageIcon hideLayerIcon;
    private ImageIcon editTargetIcon;
    private ImageIcon editTargetInactiveIcon;

    /**
     * Dialog for adding/editing trips.
     */
    private EditorDialogTrips tripsDialog = null;
    /** Central file-loading lifecycle tracker; see {@link LoadGate}. */
    final LoadGate loadGate = new LoadGate(
            msg -> { if (infoTextArea != null) infoTextArea.append(msg); });

    /**
     * Returns the window's single LoadGate. It is final and built during field initialization, so
     * this never returns null. The gate's message sink appends to infoTextArea only when that area
     * is non-null, so messages sent before the area exists are dropped rather than throwing.
     */
    public LoadGate getLoadGate() {
        return loadGate;
    }

    /**
     * Dialog for adding/editing legs.
     */
    private EditorDialogLegs legsDialog = null;
    /**
     * Dialog for adding/editing DRT features.
     */
    private EditorDialogDrt drtDialog = null;

    /**
     * Dialog for loading persons from CSV.
     */
    private EditorDialogPersonsCsv personsCsvDialog = null;

    /**
     * Animation speed (default 10).
     */
    private double animationSpeed = 10.0;

    /**
     * Spinner for speed input.
     */
    private JSpinner animationSpeedSpinner;

    /**
     * Path to a custom JAR.
     */
    private String customJarPath;

    /**
     * Menu item showing the current custom JAR path.
     */
    private JMenuItem customJarPathLabel;

    // --- Slider value mapping constants ---------------------------------------------------------

    /** Minimum slider integer value. */
    private static final int SLIDER_MIN = 0;

    /** Maximum slider integer value. */
    private static final int SLIDER_MAX = 1000;

    /**
     * Real-valued range for link offsets. It is symmetric about zero, so offsets in both
     * directions are reachable from the integer range SLIDER_MIN to SLIDER_MAX.
     */
    private static final double LINK_OFFSET_MIN =      -1000.0;

    private static final double LINK_OFFSET_MAX =       1000.0;

    /**
     * Width ranges for transit lines, trains and plan legs, all from 1 to 25000.
     */
    private static final double PT_LINE_WIDTH_MIN =        1.0;

    private static final double PT_LINE_WIDTH_MAX =    25000.0;

    private static final double TRAIN_WIDTH_MIN =         1.0;

    private static final double TRAIN_WIDTH_MAX =     25000.0;

    private static final double PLAN_LEG_WIDTH_MIN =       1.0;

    private static final double PLAN_LEG_WIDTH_MAX =   25000.0;

    // --- Flow threshold sliders ---
    private static final double FLOW_THRESHOLD_MAX = 100000.0;

    // --- Non-linear point-size slider mapping ---------------------------------------------------
    private static final double POINT_SLIDER_POWER = 3.0;
    /**
     * Separate point-size ranges for sizes in world units (1 to 25000) and in screen units (0.005
     * to 100); POINT_SLIDER_POWER is the exponent of the non-linear slider mapping named in the
     * section heading.
     */
    private static final double WORLD_POINT_MIN = 1.0;
    private static final double WORLD_POINT_MAX = 25000.0;
    private static final double SCREEN_POINT_MIN = 0.005;
    private static final double SCREEN_POINT_MAX = 100.0;

    /** Order of the layers. */
    private List<Layer.LayerKey> layerOrder;

    /** Panel containing the west-panel Layers. */
    private JPanel westPanelLayerContainer;

    /** Drag-reorder support for the west-panel layer rows. */
    private LayerRowDragSupport layerRowDragSupport;

    /** Preference key for the layer row design. */
    static final String LAYER_DESIGN_PREF = "layer_design";
    /**
     * Read while fields initialize, which depends on prefs being declared higher up. When the key
     * has never been saved, prefs.get returns null and that null is what
     * LayerRowBorders.Design.parse receives.
     */
    private LayerRowBorders.Design layerDesign = LayerRowBorders.Design.parse(prefs.get(LAYER_DESIGN_PREF, null));
    // Ids of collapsed layers; the background color layer starts collapsed.
    private final Set<String> collapsedLayers = new HashSet<>(Set.of(Layer.LayerKey.of(Layer.LayerType.BACKGROUND_COLOR)
            .id()));
    /**
     * Ids of layers already set up. Unlike collapsedLayers, which starts with the background
     * colour layer, this set starts empty.
     */
    private final Set<String> initializedLayers = new HashSet<>();

    /** Exports the network as GeoPackage. */
    @SuppressWarnings("unused")
    private JMenuItem exportNetworkGpkgItem;

    /** Saves the counts. */
    @SuppressWarnings("unused")
    private JMenuItem saveCountsItem;

    /**
     * Video recorder.
     */
    private VideoRecorder videoRecorder;
    /**
     * Created eagerly so the timer label exists before any recording starts; recordTimer, by
     * contrast, starts null.
     */
    private RecordTimerLabel recordTimerLabel = new RecordTimerLabel();
    /**
     * Timer for the recording display, null until a recording starts.
     */
    private Timer recordTimer;

    /** Loading icon for the Record button. */
    private AnimatedSpinnerIcon loadingIcon;

    /**
     * Manages undo/redo.
     */
    private UndoRedoManager undoRedoManager;

    /**
     * Icon used for the Record button.
     */
    private ImageIcon recordIcon;

    /**
     * Icon used for the Stop button.
     */
    private ImageIcon stopIcon;

    /**
     * Icon for the Play button in the animation panel.
     */
    private ImageIcon playAnimationIcon;

    /**
     * Icon for the Pause button in the animation panel.
     */
    private ImageIcon pauseAnimationIcon;

    /**
     * Icon for the Reset button in the animation panel.
     */
    private ImageIcon resetAnimationIcon;

    /**
     * The current working directory.
     */
    private String workingDirectory;

    /** Base working directory. */
    private String baseWorkingDirectory;

    /** Run statistics panel. */
    private RunStatisticsPanel runStatisticsPanel;


    // --- Dataset Management Members ---
    @SuppressWarnings("unused")
    private JMenuItem exportNetworkMenuItem;
    /**
     * Dataset toolbar buttons, kept as fields so their enabled state can follow the loaded data.
     */
    private JButton exportAllFilesButton;
    @SuppressWarnings("unused")
    private JMenuItem clearAllDataItem;
    @SuppressWarnings("unused")
    private JMenuItem setWorkingDirectoryItem;
    @SuppressWarnings("unused")
    private JMenuItem loadPopulationItem;
    /**
     * Buttons for opening output, finding and cloning persons, the population modifier, the
     * comparison tools, and merging, splitting and selecting with polygons.
     */
    private JButton openOutputButton;
    private JPanel findPersonPanel;
    private JButton cloneSelectedPersonsButton;
    private JButton populationModifierButton;
    private JButton networkComparisonButton;
    private JButton transitComparisonButton;
    private JButton flowComparisonButton;
    private JButton personComparisonButton;
    private JButton mergePolygonsButton;
    private JButton splitPolygonButton;
    private JButton selectInsidePolygonsButton;
    /** Buttons of the polygon toolbar. */
    private final List<JButton> polygonToolbarButtons = new ArrayList<>();

    /** Preference key for the polygon toolbar visibility. */
    static final String PREF_SHOW_POLYGON_TOOLBAR = "polygonToolbarVisible";

    /** Whether the polygon toolbar is visible; off by default. */
    private boolean polygonToolbarVisible = prefs.getBoolean(PREF_SHOW_POLYGON_TOOLBAR, false);
    /**
     * Toolbar button for network assignment.
     */
    private JButton networkAssignmentButton;

    /** Toolbar button that runs a custom JAR. */
    private JButton runCustomJarButton;

    /** Toolbar button that takes a screenshot. */
    private JButton screenshotButton;
    /**
     * True while the user drags the time slider, which lets scrubbing be told apart from time
     * changes made by playback.
     */
    private boolean isScrubbing = false;

    /** Time-display mode for the {@link #timeLabel}. */
    private JComboBox<String> timeDisplayComboBox;

    /**
     * Counter of polygon loads still running. hasPendingPolygonLoads reports true while it is
     * above zero, and AtomicInteger allows it to be changed from threads other than the Swing
     * thread.
     */
    private AtomicInteger pendingPolygonLoads = new AtomicInteger(0);
    /**
     * Menu listing saved views to fly the map to.
     */
    private JMenu flyToViewMenu;

    /**
     * Map views panel.
     */
    @SuppressWarnings("unused")
    private MapViewsPanel mapViewsPanel;

    /**
     * True while the sim clock is driven by a script.
     */
    @SuppressWarnings("unused")
    private boolean clockDrivenByScript;

    /**
     * Button that shows the data in the table view.
     */
    private JButton showInTableViewButton;

    /**
     * Spinner to limit the number of features shown in the info text.
     */
    private JSpinner infoLimitSpinner;
    /** True while polygon loads are pending. */
    boolean hasPendingPolygonLoads() { return pendingPolygonLoads.get() > 0; }

    /**
     * Maximum number of features to process in mouse click/rectangle selection.
     */
    private int maxInfoElements = 5;

    // ========== MEMORY MONITORING ==========
    /** Performance panel. */
    private PerformancePanel performancePanel;

    /** Background timer for memory monitoring. */
    private Timer memoryMonitorTimer;

    /** Tracks if a memory warning has been shown. */
    private boolean memoryWarningShown = false;

    /** If true, memory warnings are disabled. */
    private boolean suppressMemoryWarnings = false;

    /** Consecutive samples where heap usage has exceeded the warning threshold. */
    private int consecutiveHighMemorySamples = 0;

    /** Whether the PT isochrone view is active. */
    private boolean ptIsoChroneViewIsActive;
    /**
     * Main split pane; originalMainDividerLocation holds its divider position for restoring the
     * layout.
     */
    private JSplitPane mainSplitPane;
    /**
     * Heap use counts as high above 90 percent; MEMORY_WARNING_CONSECUTIVE_SAMPLES requires three
     * samples in a row above it, counted in consecutiveHighMemorySamples, so a single spike does
     * not trigger a warning.
     */
    private static final double MEMORY_WARNING_THRESHOLD = 0.9;
    private static final int MEMORY_WARNING_CONSECUTIVE_SAMPLES = 3;
    /**
     * Name of the system property tied to memory warnings, alongside the suppressMemoryWarnings
     * flag.
     */
    private static final String MEMORY_WARNINGS_PROPERTY = "quavario.memoryWarnings";

    // In dark mode, mutes bluish icon colours and brightens or dims the others; other themes keep the colour.
    private static final Function<Color, Color> DARK_ICON_COLOR_MAPPER = color -> {
        // For any look and feel other than FlatDarkLaf or its subclasses, the input colour is
        // returned unchanged, so light themes keep their icon colours.
        if (!(UIManager.getLookAndFeel() instanceof FlatDarkLaf)) return color;
        // Works in HSB, where hue, saturation and brightness are each in 0 to 1; hsb is a fresh
        // array that can be changed in place.
        float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null);
        boolean changed = false;
        // The hue band 0.50 to 0.70, bounds included, covers cyan to blue. Saturation and
        // brightness are only lowered, never raised. Pure blue (0,0,255) has hue about 0.667;
        // saturation drops from 1 to 0.45 and brightness from 1 to 0.70, which gives about
        // (98,98,179).
        if (hsb[0] >= 0.50f && hsb[0] <= 0.70f) {
            hsb[1] = Math.min(hsb[1], 0.45f);
            hsb[2] = Math.min(hsb[2], 0.70f);
            changed = true;
        } else if (hsb[2] < 0.65f) {
            hsb[2] = 0.75f;
            changed = true;
        } else if (hsb[2] > 0.85f) {
            hsb[2] = 0.80f;
            changed = true;
        }

        // Colours that matched no rule are returned as the same instance, which skips the HSB
        // round trip and its rounding.
        if (!changed) return color;
        int rgb = Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);
        // Color.HSBtoRGB always sets the top byte to 0xFF, so the mask drops it and the input
        // alpha is shifted back into place. A half-transparent icon colour therefore stays
        // half-transparent, and the true flag makes the constructor use that alpha byte.
        return new Color((color.getAlpha() << 24) | (rgb & 0x00FFFFFF), true);
    };

}
