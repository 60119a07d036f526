/*
 * Shows one transport network and one simulation run as an interactive 3D scene: a JavaFX scene
 * sits inside a Swing frame, and the frame's toolbar, layer side panel and time bar drive it.
 * Swing handlers change shared state (time, layer flags, style settings) and post scene work to
 * the FX thread with Platform.runLater, while FX-side results come back to Swing through
 * SwingUtilities.invokeLater. An AnimationTimer calls animate on every pulse; animate advances
 * simulation time, steps any camera flight, and re-places pooled vehicle nodes and rebuilt train
 * meshes only when its render key changes. Links, vehicles, trains and map tile meshes take their
 * heights from cached elevation tiles, sampled bilinearly in getTerrainHeightAt. Map tiles and OSM
 * buildings and trees are built in background Tasks with a progress dialog, and tiles are rebuilt
 * as missing textures or elevation arrive.
 */
package de.quavario.studio.visualize3d;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.CoordinateTransformer;
import de.quavario.studio.CustomTileSource;
import de.quavario.studio.OsmTileFetcher;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.railsim.TrainStatesProcessing;
import de.quavario.studio.videoRecording.AnimatedSpinnerIcon;
import de.quavario.studio.videoRecording.RecordTimerLabel;
import de.quavario.studio.videoRecording.VideoFormat;
import de.quavario.studio.videoRecording.VideoRecorder;
import de.quavario.studio.videoRecording.VideoRecordingSettingsDialog;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;
import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.embed.swing.JFXPanel;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.input.MouseButton;
import javafx.scene.input.PickResult;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.Mesh;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;
import org.locationtech.jts.geom.Envelope;

@SuppressWarnings("serial")
public class QuavaRio3DViewer extends JFrame {

	/**
	 * Mouse interaction mode in the 3D viewport for the primary button.
	 * The secondary (right) mouse button always pans.
	 */
	private enum MouseMode {
/**
 * Read by onMouseDragged for primary-button drags. ROTATE turns yaw and pitch by half a degree per
 * pixel, ELEVATE moves the orbit pivot up or down, and PAN shifts the pivot in the ground plane.
 * currentMouseMode starts at ROTATE, which matches the radio button createTopPanel selects.
 */
PAN, ROTATE, ELEVATE 	}

    /**
     * Style key for the vehicle pool: a record's generated equals/hashCode compare its
     * fields, so it works as a Map key by value.
     */
    private record PoolKey(Visual3DSettings.VehicleStyle style, double sizeMultiplier) {}

    /** Change key for the render frame: the exact inputs the vehicle/train loops depend on. */
    private record RenderKey(double time, int styleRevision, boolean showVehicles,
                             boolean showTrains, Id<Vehicle> followed) {}
    private static final long serialVersionUID = 1L;
	// --- DATA & STATE ---
	private final JFXPanel jfxPanel;

    /**
     * The network whose links are drawn, clipped to bounds and looked up by link id when vehicles
     * and trains are placed. The constructor uses the scoped network if one is given, otherwise
     * the studio's primary one.
     */
    private final Network network;
	// Reference to the main studio panel to retrieve data
	private final QuavaRioPanel mainPanel;
    // Define Area of Interest (in metric coordinates)
    private final Envelope bounds;
	/** This viewer's run — the scoped one when it was opened on a secondary network. */
	private final EventsProcessing scopedRun;

	// Reusable cursor for efficient event playback and GC prevention
	private final VehicleMovementHandler.PositionCursor positionCursor = new VehicleMovementHandler.PositionCursor();
	// State flags
	private boolean isLoadingOsm = false;
	// The TomTom logo label
	private JLabel tomtomLogoLabel;
	/**
	 * Wall-clock milliseconds of the last time animate pushed the playback time into the Swing
	 * slider and label. Pushes are at least 200 ms apart, so the EDT gets about five updates per
	 * second while the scene advances every frame.
	 */
	private long lastUiUpdate = 0;
	/**
	 * Incremented once per renderVehicles pass that reaches the placement loop. Each vehicle
	 * placed in that pass stores the value as lastSeenFrame, and nodes whose stamp differs are
	 * swept back to the pool at the end of the pass.
	 */
	private long frameCounter = 0;

    /**
     * Hidden vehicle nodes waiting for reuse, one stack per style and size multiplier. A pooled
     * node stays a child of vehicleGroup and is only made invisible, so taking it out again needs
     * no scene-graph change. Every node in it was built at lastKnownVehicleScale, because
     * renderVehicles drops the whole pool when the global vehicle scale changes.
     */
    private final Map<PoolKey, ArrayDeque<Node>> vehiclePool = new HashMap<>();
    /**
     * Scratch set that renderVehicles reuses for the ids to sweep. Ids are collected first and
     * removed afterwards, because removing from vehicleNodes while iterating its entry set would
     * throw ConcurrentModificationException.
     */
    private final Set<Id<Vehicle>> vehiclesToRemoveIds = new HashSet<>();

	// 1. Declare the Settings Object
	private final Visual3DSettings visualSettings = new Visual3DSettings();
	/**
	 * Builds the link geometry group for rebuild3DNetwork. groundHeightOnLink also uses its static
	 * clip helper per link, so vehicles ride the same height profile as the drawn links.
	 */
	private final Network3DRenderer networkRenderer = new Network3DRenderer();
	/**
	 * Serves elevation tiles. getTerrainHeightAt only reads tiles already in its cache, while
	 * buildMapTiles and the OSM loader make it download. The completion callback set in the
	 * constructor schedules refreshMissingMapTiles.
	 */
	private final ElevationTileFetcher elevationFetcher;

    // Scene nodes per train and per vehicle
    private final Map<Id<Vehicle>, Node> trainNodes = new HashMap<>();
    /**
     * Maps a vehicle id to the node currently showing that vehicle; the node's user data is its
     * VehicleState. A node taken out of this map is either hidden in vehiclePool or discarded
     * together with the pool.
     */
    private final Map<Id<Vehicle>, Node> vehicleNodes = new HashMap<>();

    // Cache for AWT -> FX Material conversion (Optimization)
    private final Map<java.awt.Color, PhongMaterial> materialCache = new HashMap<>();
    /**
     * Train materials keyed by the final JavaFX colour, after the dark-grey substitution in
     * renderTrains. Trains of one colour share one PhongMaterial, which lets the identity check
     * before setMaterial skip work.
     */
    private final Map<Color, PhongMaterial> trainMaterialCache = new HashMap<>();

    // Per-frame style cache: one settings lookup per vehicle per style revision instead of a pattern match per vehicle per frame.
    private final Map<Id<Vehicle>, Visual3DSettings.VehicleStyleSetting> vehicleStyleCache = new HashMap<>();
    /**
     * The settings revision under which vehicleStyleCache was filled. When
     * visualSettings.getRevision() returns another value, renderVehicles clears the cache, so each
     * vehicle's style rule is looked up once again.
     */
    private int cachedStyleRevision = -1;

    // Per-link endpoint heights from the last link render, so vehicles ride the (lifted) link surface instead of the raw terrain
    private final Map<Id<Link>, Network3DRenderer.ClippedLink> linkEndHeights = new HashMap<>();

    // Shared material for the currently followed vehicle.
    private final PhongMaterial followedVehicleMaterial =
            Network3DRenderer.matte(Color.LIMEGREEN);

	// Tracks the scale to detect changes and force re-render
	private double lastKnownVehicleScale = -1.0;

	// Decoded elevation samples per terrain tile, keyed by "zoom_x_y"
	private final Map<String, float[]> tileElevationCache = new ConcurrentHashMap<>();

	// Time Variables
	private double currentTime;
	/**
	 * Start and end of the playback range in simulation seconds. The constructor treats a negative
	 * value in either as no animation data; no time bar is then built, and timeSlider, timeLabel
	 * and playPauseButton stay null.
	 */
	private final double startTime;
	private final double endTime;
	/**
	 * Simulation seconds advanced per wall-clock second while playing. animate adds speed times
	 * the frame delta, capped at 0.1 s, so at the default 10 a 16 ms frame moves time by 0.16 s.
	 * The spinner (0.1 to 500) and the slider (speed times ten) in the bottom panel both write it.
	 */
	private double speed = 10.0;
	/** Elevation zoom of the current map quality. */
	private volatile int elevationZoom;
	/**
	 * The chosen resolution level. buildMapTiles gets the texture zoom from it, and together with
	 * areaSizeMetres it gives elevationZoom above. The constructor sets it from preferences and
	 * applyMapQuality sets it on the FX thread; buildMapTiles reads it.
	 */
	private volatile MapQuality mapQuality;

	// Preference key (scoped to QuavaRio3DViewer node) storing the last
    // manually selected map quality so re-opening the viewer keeps the choice.
    private static final String PREF_MAP_QUALITY = "3dViewer.mapQuality";

    // When true, the next OSM reload runs silently (no progress dialog / spinner)
    // because it's just triggered by the elevation data changing in the background.
    private volatile boolean silentOsmReload = false;

	// Toggle Network Visibility ---
	private boolean showLinks = true;
	/**
	 * Layer flags written on the EDT by the eye buttons of the side panel; each button also posts
	 * the matching setVisible call to the FX thread. showVehicles and showTrains are part of
	 * RenderKey, so toggling either forces the next frame to re-place vehicles and trains.
	 */
	private boolean showBuildings = true;
	private boolean showVehicles = true;
	private boolean showTrees = true;
	private boolean showTrains = true;
	/** Whether the map tiles are shown as 3D terrain. */
	private boolean showMapTiles = false;

	// --- 3D LAYOUT ---
	private Group root;
	/**
	 * Parent of all world content; only the lights and cameraPivot sit beside it under root.
	 * computeSceneExtent can therefore compare its children's bounds in one coordinate system.
	 */
	private Group worldGroup; // Contains all scene content: ground, tiles, network, buildings, trees, trains, vehicles
	private Group networkGroup;  // Inside worldGroup
	private Group vehicleGroup;  // Inside worldGroup
	/**
	 * These groups are created when the fields are initialised rather than in initFX. Swing-side
	 * code such as updateOsmElementElevations and the side panel handlers can therefore refer to
	 * them before the FX scene exists.
	 */
	private Group treesGroup = new Group();
    private Group buildingsGroup = new Group();
	private Group trainGroup = new Group();

	/**
	 * The flat grey box from createSimpleGround. It is hidden while map tiles are shown, because
	 * the tile meshes then form the visible surface.
	 */
	private Node groundNode; // To track the ground plane

	// --- Camera Fields ---
	private Group cameraPivot;
	/**
	 * Orbit camera: cameraPivot carries pivotTranslate, then the yaw cameraRotateY, then the pitch
	 * cameraRotateX, and the camera sits cameraDistance behind that point along its own Z axis.
	 * Moving the pivot pans, changing the angles orbits and changing cameraDistance zooms, and
	 * none of these disturbs the other two.
	 */
	private PerspectiveCamera camera;
	/**
	 * Z is negative, behind the pivot. setCameraDistance keeps it between -5,000,000 and -10 and
	 * adjusts the clipping planes whenever it changes.
	 */
	private final Translate cameraDistance = new Translate(0, 0, -1000);;
    /**
     * Pitch in degrees: 0 looks horizontally and -90 straight down. User rotation and
     * applyCameraPose clamp it to this range, and resetView restores -45.
     */
    private final Rotate cameraRotateX = new Rotate(-45, Rotate.X_AXIS);
	private final Rotate cameraRotateY = new Rotate(0, Rotate.Y_AXIS);

	/**
	 * Orbit centre in scene coordinates. Besides manual panning, renderVehicles or renderTrains
	 * move it every frame while a vehicle is followed, and camera flights and resetView set it
	 * directly.
	 */
	private final Translate pivotTranslate = new Translate(0, 0, 0);

	/**
	 * Centre of bounds in scenario coordinates; subtracting it turns scenario X/Y into scene X/Z
	 * near the origin. A point 3000 east and 200 north of the centre lands at scene x 3000, z 200.
	 * getTerrainHeightAt adds the offset back before transforming.
	 */
	private double offsetX, offsetY; // offsets for the global coordinate shift
    // Camera
    private double mouseOldX, mouseOldY;

	// Extended max distance for large OSM maps
    private static final double MAX_CAMERA_DISTANCE = 5000000.0;
	/**
	 * True if the user has manually adjusted the camera, in which case
	 * the camera is not automatically reset when new data arrives.
	 */
	private boolean cameraMovedByUser = false;
	/** If not null, the camera follows the specified vehicle. */
	private Id<Vehicle> followedVehicleId = null;

    // video recording support
    private VideoRecorder videoRecorder;
	/**
	 * btnRecord goes from the record icon to the stop icon, then to a spinner while the file is
	 * finalized, then back to the record icon; handleRecording drives each step.
	 */
	private JButton btnRecord;
	private RecordTimerLabel recordTimerLabel = new RecordTimerLabel();
	/**
	 * Half-second Swing timer that copies the recorder's elapsed seconds into recordTimerLabel. It
	 * is stopped before the video is finalized and replaced each time a new recording starts.
	 */
	private Timer recordTimer;
	private AnimatedSpinnerIcon loadingIcon;

	// Animation components
	private JLabel timeLabel;
	private JSlider timeSlider;
	private JButton playPauseButton;
	/** Progress dialog shown while OSM data is loading. */
	private JDialog progressDialog;
	private JPanel osmElementsPanel; // re-enabled once OSM loading has finished
	private JLabel copyrightLabelTile;
	private JSlider speedSlider;
	/**
	 * isPlaying gates the advance of time in animate. isScrubbing is true while the slider thumb
	 * is being dragged; it also freezes automatic advance, so the dragged time is not overwritten.
	 */
	private boolean isPlaying = false;
	private boolean isScrubbing = false;

	// --- Fields to hold references to UI control icons ---
	private ImageIcon playIcon, pauseIcon, resetIcon;
	private ImageIcon zoomInIcon;
	private ImageIcon zoomOutIcon;
	private ImageIcon topViewIcon;
	private ImageIcon resetViewIcon;

	private ImageIcon showIcon;
	private ImageIcon hideIcon;

	private ImageIcon backgroundMapIcon;
	private ImageIcon jumpBack1hIcon, jumpBack1mIcon, jumpBack10sIcon;
	private ImageIcon jumpFwd10sIcon, jumpFwd1mIcon, jumpFwd1hIcon;

	private ImageIcon recordIcon;
	private ImageIcon stopIcon;
	private ImageIcon styleIcon;
	// Autocompletion lists for vehicle and train IDs prefixes
	private List<String> detectedVehiclePrefixes = new ArrayList<>();
	/**
	 * Sorted ID prefixes offered in the style managers' prefix boxes. Each list starts with an
	 * 'All' entry whose suffix the Add buttons strip, leaving the default rule key '*'.
	 */
	private List<String> detectedTrainPrefixes = new ArrayList<>();
	// Flag indicating whether real-time animation data was successfully loaded
	private boolean animationDataLoaded;
	/**
	 * Both flags come from the caller. They decide whether the vehicle and train panels are built
	 * and whether renderVehicles and renderTrains draw anything.
	 */
	private boolean vehiclesFromEventsLoaded;
	private boolean trainStatesLoaded;

    // Groups and Caches

    private Group mapTilesGroup = new Group();
    /**
     * Fetches map texture tiles for the 3D ground. It is a separate instance from the studio
     * panel's fetcher, seeded with that fetcher's current style. Its completion callback updates
     * the attribution label and schedules refreshMissingMapTiles.
     */
    private OsmTileFetcher tileFetcher3D;

    // Interaction State
    private MouseMode currentMouseMode = MouseMode.ROTATE; // Default mode
    /**
     * Set on the EDT around programmatic slider updates in animate, so the slider's change
     * listener ignores them instead of treating them as the user scrubbing.
     */
    private boolean isUpdatingTimeFromCode = false; // For video recording

	/**
	 * Calls animate once per JavaFX pulse, from initFX until dispose stops it.
	 */
	private AnimationTimer animationTimer; // Field to hold the animation timer

	// Main window and the listener that closes this viewer together with it
	private Window parentWindow;
	/**
	 * Kept so dispose can detach this listener from the main window; the listener disposes this
	 * viewer when that window closes or is closing.
	 */
	private WindowAdapter parentCloseListener;

    // --- Camera Pins & Fly Mode ---
    // Saved camera viewpoints, shown in the pins list
    private final DefaultListModel<CameraPin> pinModel = new DefaultListModel<>();
    private JList<CameraPin> pinList;
    /**
     * Number of pins ever created or imported. It only grows, so deleting a pin does not make the
     * next new pin reuse its letter; importPins adds the number of pins imported.
     */
    private int pinsCreated = 0;
	/** An active autopilot (camera drives a path by itself); {@code null} = manual flight. */
	private CameraFlight activeFlight;
    /**
     * Seconds of autopilot flight elapsed. stepCameraFlight adds each frame's delta, capped at
     * 0.25 s, and asks activeFlight for the pose at that time.
     */
    private double flightElapsed;               // seconds since the flight started
    // True while a fly-through is running
    private volatile boolean flying = false;
    /**
     * Read when a flight starts. The panel's spinner and arc checkbox write these on the EDT,
     * while startCameraFlight reads them on the FX thread, hence volatile.
     */
    private volatile double flightSecondsPerLeg = 6.0;
    private volatile boolean flightArc = true;
	// toolbar 'Fly' button and the panel's 'Fly through pins' button - their icon/tooltip toggles to 'Stop' while a flight is running
	private JButton btnFlyTop, btnFlyList;
    private ImageIcon pinIcon;
    private ImageIcon flyIcon;
    private ImageIcon stopFlightIcon;
    private ImageIcon deleteIcon;

    /** Shared tooltip for the pin-fly buttons. */
    private static final String FLY_TOOLTIP =
            "<html>Fly the camera through pinned views<br>"
            + "&bull; no pin selected: through all pins, in list order<br>"
            + "&bull; several selected: through the selected pins<br>"
            + "&bull; one selected: from the current view to that pin<br>"
            + "Click again, or drag the mouse, to stop.</html>";

	/** The last state that vehicles/trains were placed for. */
	private RenderKey lastRenderKey;

	/** Convenience constructor targeting the studio's primary network and run. */
	public QuavaRio3DViewer(QuavaRioPanel mainPanel,
			Envelope bounds,
			double startTime,
			double endTime,
			boolean vehiclesFromEventsLoaded,
			boolean trainStatesLoaded) {
		// Passing null for network and run makes the main constructor resolve both from the studio
		// panel.
		this(mainPanel, mainPanel.getNetwork(), null, bounds, startTime, endTime,
				vehiclesFromEventsLoaded, trainStatesLoaded);
	}

	/**
	 * The viewer renders one network with one run's data. Both default to the studio's
	 * primary pair, but the viewer can be opened scoped to a secondary network and its run.
	 *
	 * @param scopeNetwork the viewer's network, or {@code null} for the studio's primary
	 * @param scopeRun     the run that fed it (vehicles, trains); {@code null} = the network's run
	 */
	public QuavaRio3DViewer(QuavaRioPanel mainPanel, Network scopeNetwork,
			EventsProcessing scopeRun,
			Envelope bounds,
			double startTime,
			double endTime,
			boolean vehiclesFromEventsLoaded,
			boolean trainStatesLoaded) {
		super("QuavaRio 3D Viewer");
		// A negative start or end time marks a viewer opened without time-dependent data; the
		// bottom time bar is then never created.
		if (startTime < 0 || endTime < 0) {
			this.animationDataLoaded = false;
		} else {
			this.animationDataLoaded = true;
		}
		this.trainStatesLoaded = trainStatesLoaded;
		this.vehiclesFromEventsLoaded = vehiclesFromEventsLoaded;
		this.mainPanel = mainPanel;
		// An explicit scope wins; otherwise the primary network is used with the run the studio
		// holds for it. scopedRun can still be null, which turns off vehicle rendering and vehicle
		// prefix detection.
		this.network = (scopeNetwork != null) ? scopeNetwork : mainPanel.getNetwork();
		this.scopedRun = (scopeRun != null) ? scopeRun : mainPanel.runFor(this.network);
		// Show which network/run this viewer visualizes
		NetworkLayer netLayer = mainPanel.networkLayerHolding(this.network);
		// The title names the network layer and the run when either is known, e.g. "QuavaRio 3D
		// Viewer — net · run1"; when neither is known the plain title stays.
		String netName = netLayer != null ? netLayer.getName() : null;
		String runName = this.scopedRun != null ? this.scopedRun.getName() : null;
		if (netName != null || runName != null) {
			setTitle("QuavaRio 3D Viewer — "
					+ (netName != null ? netName : "network")
					+ (runName != null ? " · " + runName : ""));
		}
		// bounds must be assigned before the following statements, because areaSizeMetres reads it
		// for the elevation zoom and the offsets are its centre.
		this.bounds = bounds;
		// Restore the last map quality the user picked for this viewer (persists across sessions).
        this.mapQuality = MapQuality.fromName(Preferences.userNodeForPackage(QuavaRio3DViewer.class)
                .get(PREF_MAP_QUALITY, null));
        // MapQuality.fromName receives null when no preference was saved. The elevation zoom comes
        // from that quality and from the larger side of bounds.
        this.elevationZoom = mapQuality.elevationZoom(areaSizeMetres());
        this.startTime = startTime;
		// Playback starts at the first second of the range. currentTime is the one time value that
		// animate, the slider and the jump buttons all share.
		this.currentTime = startTime;
		this.endTime = endTime;
		// Initialize the Pivot (Camera Focus) to the center
		this.offsetX = bounds.getMinX() + (bounds.getWidth()/2);
		this.offsetY = bounds.getMinY() + (bounds.getHeight()/2);
		// Initialize elevation fetcher: Refresh tiles immediately when downloads finish
        this.elevationFetcher = new ElevationTileFetcher("QuavaRio_tile_cache", () -> {
            // Called when the elevation fetcher finishes downloads. The refresh changes scene
            // nodes, so it is posted to the FX thread.
            Platform.runLater(this::refreshMissingMapTiles);
        });
		
		// Icons must exist before initSwingControls, which hands them to the buttons it creates.
		loadIcons();

		// only detect prefixes if data was loaded
		if (this.vehiclesFromEventsLoaded) {
			// The prefix lists feed the style manager dialogs; they stay empty when the matching
			// data was not loaded.
			detectVehicleIdPrefixes();
		}

		if (this.trainStatesLoaded) {
			detectTrainIdPrefixes();
		}
		
		setSize(1280, 900);
		setLocationRelativeTo(null);
		// Closing disposes only this frame; Platform.setImplicitExit(false) below keeps the JavaFX
		// runtime alive for the studio and for later viewers.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setLayout(new BorderLayout());

        // Creating a JFXPanel starts the JavaFX runtime, which lets the Platform.runLater calls
        // below and in later handlers run.
        jfxPanel = new JFXPanel();

        // Keep the JavaFX runtime alive after this window closes
        Platform.setImplicitExit(false);

        // OSM tile fetcher: refreshes the attribution and the 3D tiles when downloads finish
        tileFetcher3D = new OsmTileFetcher("QuavaRio_tile_cache", () -> {
            updateTileAttributionLabel(); // Update UI label
            // The texture callback updates the Swing label, which moves itself onto the EDT, and
            // posts the mesh refresh to the FX thread.
            Platform.runLater(this::refreshMissingMapTiles); // Update 3D materials
        });
        // The 3D view starts with the same map style as the studio's 2D map when the panel has a
        // fetcher; otherwise the fetcher keeps its own default selection.
        if (mainPanel.getOsmTileFetcher() != null) {
            tileFetcher3D.select(mainPanel.getOsmTileFetcher().getCurrentSelection());
        }

		// Initialize Swing Controls (Top Toolbar + Bottom Slider)
		initSwingControls();
		
		// Initialize JavaFX ONLY after Swing is ready
		Platform.runLater(this::initFX);

        // Close this viewer together with the main window
        SwingUtilities.invokeLater(() -> {
            // Deferred with invokeLater, so the window lookup runs after the current EDT work. If
            // mainPanel has no window ancestor, parentWindow stays null and no listener is
            // attached.
            Window parent = SwingUtilities.getWindowAncestor(mainPanel);
            if (parent != null) {
                parentWindow = parent;
                // Both events dispose, so the viewer goes away whether the main window is only
                // closing or already closed; dispose removes this listener again.
                parentCloseListener = new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        dispose();
                    }

                    @Override
                    public void windowClosing(WindowEvent e) {
                        dispose();
                    }
                };
                parent.addWindowListener(parentCloseListener);
            }
        });
	}

    /**
     * Reloads the OSM elements (buildings/trees) so they snap to the current
     * ground elevation. The reload runs silently.
     */
    private void updateOsmElementElevations() {
        // Nothing to update yet if no OSM elements were ever loaded
        if (buildingsGroup.getChildren().isEmpty() && treesGroup.getChildren().isEmpty()) return;
        // The guard and the reload run on the EDT, where isLoadingOsm is read and written and
        // loadBuildings creates its dialog.
        SwingUtilities.invokeLater(() -> {
            if (isLoadingOsm) return; // A load/refresh is already in progress
            // Set before loadBuildings so that neither the progress dialog nor the result message
            // appears; the success, failure and cancel handlers reset it.
            silentOsmReload = true;
            loadBuildings();
        });
    }

    // 3D object styles
    /**
	 * Gets a cached JavaFX material from an AWT color.
	 */
	private PhongMaterial getMaterialForColor(java.awt.Color awtColor) {
        // Cached per AWT colour, so vehicles with the same rule colour share one material, and the
        // identity check in renderVehicles avoids reapplying it.
        return materialCache.computeIfAbsent(awtColor, c ->
                Network3DRenderer.matte(awtToFxColor(c)));
    }

    /**
     * Detects unique train ID prefixes from loaded train states to enable autocompletion in the 3D Viewer.
     * Isolates the letters ("IC", "RE") from trailing numbers ("6101") to provide user-friendly suggestions.
     */
    private void detectTrainIdPrefixes() {

        // Nothing to detect without loaded train states
        if (!trainStatesLoaded || mainPanel.getTrainStatesManager() == null) {
            return;
        }

        // The TreeSet keeps the prefixes unique and sorted, so the box lists them alphabetically
        // after the 'All' entry.
        Set<String> prefixes = new TreeSet<>();

        // Retrieve all currently loaded train states.
        List<TrainStatesProcessing.RenderableTrain> trains =
                mainPanel.getTrainStatesManager().getAllTrains();

        for (TrainStatesProcessing.RenderableTrain t : trains) {
            String id = t.id().toString();

            // Regex: split("\\d", 2) splits the string at the first digit (e.g., "IC1234" -> "IC")
            String prefix = id.split("\\d", 2)[0];

            // Add valid, non-empty prefixes to the set (automatically removes duplicates)
            if (prefix != null && !prefix.isEmpty()) {
                // An ID that starts with a digit gives an empty prefix and is skipped. An ID
                // without digits is kept whole, e.g. 'shuttle' stays 'shuttle'.
                prefixes.add(prefix);
            }
        }

        // Update the class-level cache for the 3D viewer
        detectedTrainPrefixes.clear();
        // The Add/Update button strips the ' (All Trains)' suffix again, leaving '*', the key of
        // the default rule.
        detectedTrainPrefixes.add("* (All Trains)"); // UI option to track all trains
        detectedTrainPrefixes.addAll(prefixes);
    }

    /**
     * Detects unique vehicle ID prefixes from loaded events to enable autocompletion or UI categorization.
     * Isolates the letters from trailing numbers to group vehicle types (e.g., "BUS1234" -> "BUS").
     */
    private void detectVehicleIdPrefixes() {
        // Without a run there are no vehicle events, so the prefix list stays empty.
        if (this.scopedRun == null) {
            return;
        }

        Set<String> prefixes = new TreeSet<>();
        // Only vehicles present at startTime are sampled. Prefixes of vehicles that first appear
        // later are not offered, but they can still be typed into the editable prefix box.
        List<VehicleMovementHandler.RenderableVehicle> initialVehicles =
				this.scopedRun.getVehiclePositionsAtTime(this.startTime, this.network, this.positionCursor);
        // Iterate through the vehicles present at the start time
        for (VehicleMovementHandler.RenderableVehicle rv : initialVehicles) {
            String id = rv.id().toString();

            // Regex: split("\\d", 2) splits the string at the first digit (e.g., "BUS1234" -> "BUS")
            String prefix = id.split("\\d", 2)[0];

            // Add valid, non-empty prefixes to the set (automatically removes duplicates)
            if (prefix != null && !prefix.isEmpty()) {
                prefixes.add(prefix);
            }
        }

        // Update the class-level cache with the unique, sorted prefixes
        detectedVehiclePrefixes.clear();
        detectedVehiclePrefixes.add("* (All Vehicles)"); // UI option to select all vehicles
        detectedVehiclePrefixes.addAll(prefixes);
    }

	/**
	 * Helper to create a uniform, small, flat icon button.
	 */
	private JButton createIconButton(String toolTip, ImageIcon icon) {
		JButton button = new JButton(icon);
		button.setToolTipText(toolTip);
		button.setMargin(new Insets(2, 2, 2, 2)); // Tighter margin for icons
		button.setFocusable(false); // Better integration with desktop
		return button;
	}

	/**
	 * Decodes an elevation tile once into a row-major float array (index y * width + x) and caches
	 * it under "zoom_x_y". getTerrainHeightAt calls this for every sample, so only the first
	 * sample in a tile pays for the decode. Entries are kept for the life of the viewer.
	 */
	private float[] getCachedElevationData(int zoom, int tx, int ty, BufferedImage image) {
		String key = zoom + "_" + tx + "_" + ty;
		if (tileElevationCache.containsKey(key)) {
			return tileElevationCache.get(key);
		}

		// Decode the image pixel by pixel
		int w = image.getWidth();
		int h = image.getHeight();
		int[] pixels = new int[w * h];
		// getRGB fills pixels with packed ARGB ints, one per pixel, in the same row-major order;
		// decodeElevation turns each one into a height value.
		image.getRGB(0, 0, w, h, pixels, 0, w);

		float[] elevations = new float[w * h];
		for (int i = 0; i < pixels.length; i++) {
			elevations[i] = (float) ElevationTileFetcher.decodeElevation(pixels[i]);
		}

		// Store the raw elevation data in our fast cache
		tileElevationCache.put(key, elevations);
		return elevations;
	}

	/**
	 * Creates a small, transparent "eye" icon button to toggle layer visibility.
	 */
	private JButton createVisibilityButton(boolean initialState, Consumer<Boolean> action) {
		// The button keeps its state in its icon: a click compares the current icon with hideIcon,
		// switches to the other icon and passes the new visibility to action, so no separate
		// boolean is needed.
		JButton button = new JButton(initialState ? showIcon : hideIcon);
		button.setMargin(new Insets(0, 0, 0, 0));
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		button.setOpaque(false);
		button.setCursor(new Cursor(Cursor.HAND_CURSOR));
		
		button.addActionListener(e -> {
			// Toggle state based on icon
			boolean newState = (button.getIcon() == hideIcon); // If currently hidden, we want to show
			button.setIcon(newState ? showIcon : hideIcon);
			action.accept(newState);
		});
		
		return button;
	}

    private void loadIcons() {
        // A missing or broken SVG gives null instead of an exception, and the affected button
        // simply has no icon.
        BiFunction<String, Integer, ImageIcon> loadSvg = (name, size) -> {
            try {
                return new FlatSVGIcon("logos/" + name, size, size);
            } catch (Exception e) {
                System.err.println("Could not load icon: " + name);
                return null;
            }
        };

		// Toolbar icons are 20 px; the smaller eye icons of the layer rows are 18 px.
		int s = 20;
		int l = 18;
        // Animation controls
        playIcon = loadSvg.apply("play_animation.svg", s);
        pauseIcon = loadSvg.apply("stop_animation.svg", s);
        resetIcon = loadSvg.apply("reset_animation.svg", s);
        styleIcon = loadSvg.apply("style.svg", s);

        // Camera controls
         zoomInIcon = loadSvg.apply("zoom_in.svg", s);
         zoomOutIcon = loadSvg.apply("zoom_out.svg", s);
        topViewIcon = loadSvg.apply("top_view.svg", s);
		backgroundMapIcon = loadSvg.apply("buildings.svg", s);
		resetViewIcon = loadSvg.apply("zoom_extent.svg", s);
        showIcon = loadSvg.apply("show_layer.svg", l);
        hideIcon = loadSvg.apply("hide_layer.svg", l);

        jumpBack1hIcon = loadSvg.apply("jump_backward_1h.svg", s);
        jumpBack1mIcon = loadSvg.apply("jump_backward_1min.svg", s);
        jumpBack10sIcon = loadSvg.apply("jump_backward_10sec.svg", s);
        jumpFwd10sIcon = loadSvg.apply("jump_forward_10sec.svg", s);
        jumpFwd1mIcon = loadSvg.apply("jump_forward_1min.svg", s);
        jumpFwd1hIcon = loadSvg.apply("jump_forward_1h.svg", s);

        // Recording controls
        recordIcon = loadSvg.apply("record_video.svg", s);

        // Camera pins & fly-through
        pinIcon = loadSvg.apply("camera_pin.svg", s);
        flyIcon = loadSvg.apply("camera_fly.svg", s);
        // While a flight runs, the fly buttons show the animation stop icon; updateFlyButton swaps
        // between flyIcon and this one.
        stopFlightIcon = loadSvg.apply("stop_animation.svg", s);
        deleteIcon = loadSvg.apply("delete.svg", s);

        stopIcon = loadSvg.apply("stop_video.svg", s);
    }

	/**
	 * Creates a JRadioButton with a centered FlatSVG icon.
	 */
	private JRadioButton createRadioButtonWithIcon(String toolTipText, String baseIconFileName) {
		
		// Swap a .png extension for .svg
		String svgName = baseIconFileName.toLowerCase().endsWith(".png") ? 
				baseIconFileName.substring(0, baseIconFileName.length() - 4) + ".svg" : baseIconFileName;

		int displaySize = 20; // Standard toolbar icon size

		JRadioButton radioButton = new JRadioButton();
		
		try {
			// Load the standard (non-selected) SVG icon
			FlatSVGIcon normalIcon = new FlatSVGIcon("logos/" + svgName, displaySize, displaySize);
			radioButton.setIcon(normalIcon);
			
			// Determine the filename for selected state (e.g. network_add.svg -> network_add_selected.svg)
			String selectedSvgName = svgName.replace(".svg", "_selected.svg");
			
			// Verify if the "_selected" resource actually exists
			URL selectedUrl = getClass().getResource("/logos/" + selectedSvgName);
			
			// getResource returns null when no '_selected' variant is bundled; the button then
			// keeps only the normal icon.
			if (selectedUrl != null) {
				// It exists, so we load it specifically for the selected state
				FlatSVGIcon selectedIcon = new FlatSVGIcon("logos/" + selectedSvgName, displaySize, displaySize);
				radioButton.setSelectedIcon(selectedIcon);
			} else {
				// Warn if the selected version is missing
				System.err.println("Warning: Could not find selected icon version: " + selectedSvgName);
			}
			
		} catch (Exception e) {
			System.err.println("Warning: Could not load SVG icon: " + svgName);
			radioButton.setText(toolTipText.substring(0, Math.min(toolTipText.length(), 4)));
		}
		
		radioButton.setText("");
		radioButton.setToolTipText(toolTipText);
		radioButton.setMargin(new Insets(1, 1, 1, 1));

		return radioButton;
	}

    private void initSwingControls() {
        // The top toolbar, the left layer panel and the 3D view are always built; the time bar
        // below them only when a playback range exists.
        JPanel topPanel = createTopPanel();
        add(topPanel, BorderLayout.NORTH);

        JPanel leftPanel = createLeftPanel();

        // 3D CONTENT AREA
        jfxPanel.setMinimumSize(new Dimension(200, 200)); // Prevent it from collapsing to 0

        // Group them in a split pane
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, jfxPanel);
        split.setContinuousLayout(true);
        split.setResizeWeight(0.0); // Left panel stays fixed width, 3D view expands
		// The divider starts at the side panel's preferred width, which createLeftPanel fixes at
		// 290 px.
		split.setDividerLocation(leftPanel.getPreferredSize().width);
        split.setBorder(null);
        add(split, BorderLayout.CENTER);

        // Without a time range the bottom panel is missing and timeSlider stays null; animate
        // checks for this before updating the slider.
        if (animationDataLoaded) {
            JPanel bottomPanel = createBottomPanel();
            add(bottomPanel, BorderLayout.SOUTH);
        }
    }


    private JPanel createTopPanel() {
        JPanel topPanel = new JPanel(new BorderLayout());

        topPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel actionButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0)); // Left-aligned

        JButton btnZoomIn = createIconButton("Zoom In", zoomInIcon);
        // Camera properties belong to the FX thread, so the button posts its work there. Any
        // running flight is cancelled first, so the next animation step does not overwrite the
        // zoom.
        btnZoomIn.addActionListener(e -> Platform.runLater(() -> {
            cancelCameraFlight();
            // A factor of 1.2 divides the distance: -1200 becomes -1000.
            zoomCamera(1.2);
        }));


        JButton btnZoomOut = createIconButton("Zoom Out", zoomOutIcon);
        btnZoomOut.addActionListener(e -> Platform.runLater(() -> {
            cancelCameraFlight();
            // A factor of 0.8 multiplies the distance by 1.25: -1000 becomes -1250.
            zoomCamera(0.8);
        }));

        JButton btnTop = createIconButton("Top View", topViewIcon);
        btnTop.addActionListener(e -> Platform.runLater(() -> {
            cancelCameraFlight();
            // Straight down is the lower end of the pitch range [-90, 0], which dragging and
            // flights also keep to.
            cameraRotateX.setAngle(-90); // Look straight down
            cameraRotateY.setAngle(0);
        }));

        JButton btnReset = createIconButton("Reset View", resetViewIcon);
        // resetView also stops vehicle following and frames the whole scene.
        btnReset.addActionListener(e -> Platform.runLater(this::resetView));

        JButton btnLoadBuildings = createIconButton("Load 3D OSM Elements", backgroundMapIcon);
        btnLoadBuildings.setToolTipText("Downloads 3D buildings etc. from OpenStreetMap for the current bounds");
        // Runs on the EDT; loadBuildings refuses to start while another OSM load is running.
        btnLoadBuildings.addActionListener(e -> loadBuildings());

        // --- "Record Video" Button ---
        btnRecord = createIconButton("Record Video", recordIcon);
        btnRecord.setToolTipText("Record animation to video file");
        btnRecord.addActionListener(e -> handleRecording());

        // Mouse movement mode radio buttons with icons
        JRadioButton radioMoveMap = createRadioButtonWithIcon("Pan Map (Move)", "move_map.svg");
        // Each radio button only changes the mode field; onMouseDragged reads it on the FX thread
        // at the next drag.
        radioMoveMap.addActionListener(e -> currentMouseMode = MouseMode.PAN);

        JRadioButton radioRotateCamera = createRadioButtonWithIcon("Rotate Camera", "rotate_3d.svg");
        radioRotateCamera.addActionListener(e -> currentMouseMode = MouseMode.ROTATE);


        JRadioButton radioElevateCamera = createRadioButtonWithIcon("Elevate Camera", "elevate_camera.svg");
        radioElevateCamera.addActionListener(e -> currentMouseMode = MouseMode.ELEVATE);


        ButtonGroup mouseModeGroup = new ButtonGroup();
        mouseModeGroup.add(radioMoveMap);
        mouseModeGroup.add(radioRotateCamera);
        mouseModeGroup.add(radioElevateCamera);
        radioRotateCamera.setSelected(true); // Default mode
        actionButtonsPanel.add(radioMoveMap);
        actionButtonsPanel.add(radioRotateCamera);
        actionButtonsPanel.add(radioElevateCamera);



        actionButtonsPanel.add(Box.createHorizontalStrut(10)); // Spacer

        actionButtonsPanel.add(btnZoomIn);
        actionButtonsPanel.add(btnZoomOut);
        actionButtonsPanel.add(btnTop);
        actionButtonsPanel.add(btnReset);
        actionButtonsPanel.add(Box.createHorizontalStrut(10));

        JButton btnPinTop = createIconButton("Pin current view (camera flights)", pinIcon);
        // Same action as the pin button in the Camera Flights panel; both call pinCurrentView.
        btnPinTop.addActionListener(e ->  pinCurrentView());
        btnFlyTop = createIconButton("<html>Fly the camera through pinned views<br>" +
                        "&bull; no pin selected: through all pins, in list order<br>" +
                        "&bull; several selected: through the selected pins<br>" +
                        "&bull; one selected: from the current view to that pin<br>" +
                        "Click again, or drag the mouse, to stop.</html>",
                flyIcon);
        // Both fly buttons share flyOrStop, so either one starts or stops a flight.
        btnFlyTop.addActionListener(e -> flyOrStop());
        actionButtonsPanel.add(btnPinTop);
        actionButtonsPanel.add(btnFlyTop);
        actionButtonsPanel.add(Box.createHorizontalStrut(10));

        actionButtonsPanel.add(btnLoadBuildings);
        actionButtonsPanel.add(btnRecord);
        actionButtonsPanel.add(recordTimerLabel);

        JPanel logoPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0)); // Right-aligned, 4px gap

        // Both logos are scaled to this height: the square app logo becomes 30 x 30, and the other
        // keeps its aspect ratio.
        int logoHeight = 30; // This is the desired height for both icons

        // Load and add the studio_app.svg logo
        URL msLogoUrl = getClass().getResource("/logos/studio_app.svg");
        if (msLogoUrl != null) {
            FlatSVGIcon msLogo = new FlatSVGIcon(msLogoUrl);
            // Derive a square icon of the fixed height
            logoPanel.add(new JLabel(msLogo.derive(logoHeight, logoHeight)));
        }

        JLabel appNameLabel = new JLabel("QuavaRio");
        appNameLabel.setFont(appNameLabel.getFont().deriveFont(Font.BOLD, 14f));
        logoPanel.add(appNameLabel);

        logoPanel.add(Box.createHorizontalStrut(15)); // Spacer between icons

        // Load and add the matsim_logo_neu.svg logo
        URL matsimLogoUrl = getClass().getResource("/logos/matsim_logo_neu.svg");
        if (matsimLogoUrl != null) {
            FlatSVGIcon matsimLogo = new FlatSVGIcon(matsimLogoUrl);

            // Calculate new width to maintain aspect ratio
            float scaleFactor = (float) logoHeight / matsimLogo.getIconHeight();
            // The width is scaled by the same factor as the height: a 120 x 40 icon at height 30
            // gives a factor of 0.75 and a width of 90.
            int newWidth = Math.round(matsimLogo.getIconWidth() * scaleFactor);

            logoPanel.add(new JLabel(matsimLogo.derive(newWidth, logoHeight)));
        }

        topPanel.add(actionButtonsPanel, BorderLayout.CENTER);
        topPanel.add(logoPanel, BorderLayout.EAST);


        return topPanel;
    }

    private void handleRecording() {
        // A click while recording stops the recording; otherwise it opens the settings dialog and
        // starts a new one. The button is disabled from the stop click until finalization ends, so
        // a second click cannot start a new recording while the old file is still being written.
        if (videoRecorder != null && videoRecorder.isRecording()) {
            if (recordTimer != null) recordTimer.stop();

            if (loadingIcon == null) {
                loadingIcon = new AnimatedSpinnerIcon(btnRecord, 20);
            }
            // The spinner icon replaces the stop icon while the worker writes the file.
            btnRecord.setIcon(loadingIcon);
            loadingIcon.start();
            btnRecord.setEnabled(false); // User must wait while the video is finalized

            SwingWorker<Void, Void> worker = videoRecorder.stopRecording();
            if (worker != null) {
                // The listener fires for every property change, and only the change to DONE ends
                // the wait. SwingWorker delivers property changes on the EDT, so the dialogs and
                // button updates below run there.
                worker.addPropertyChangeListener(evt -> {
                    if ("state".equals(evt.getPropertyName()) && SwingWorker.StateValue.DONE == evt.getNewValue()) {
                        try {
                            // get rethrows any exception from finalization wrapped in an
                            // ExecutionException, which leads to the error dialog instead of the
                            // success message.
                            worker.get(); // Check for exceptions from the finalization
                            JOptionPane.showMessageDialog(QuavaRio3DViewer.this,
                                    "Video file has been saved successfully.",
                                    "Recording Finished", JOptionPane.INFORMATION_MESSAGE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            JOptionPane.showMessageDialog(QuavaRio3DViewer.this,
                                    "Failed to save video: " + ex.getMessage(), "Recording Error", JOptionPane.ERROR_MESSAGE);
                        } finally {
                            // Final UI cleanup happens after the worker is done
                            loadingIcon.stop();
                            btnRecord.setIcon(recordIcon);
                            btnRecord.setToolTipText("Record Video");
                            recordTimerLabel.end();
                            btnRecord.setEnabled(true);
                            // Clearing the recorder makes the next click take the start branch.
                            videoRecorder = null;
                        }
                    }
                });
                worker.execute(); // Start the background task
            }
        } else {
            // --- Start recording ---

            // show the dialog
            VideoRecordingSettingsDialog.Settings settings = VideoRecordingSettingsDialog.show(this);
            // null means the settings dialog was cancelled; nothing changes.
            if (settings == null) return;
            VideoFormat format = settings.format;

            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Save Video As");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            String timestamp = sdf.format(new Date());
            // The timestamp in the suggested name, for example
            // QuavaRio_3DViewer_2024-01-31_14-05-09.mp4, keeps repeated recordings from
            // proposing the same file.
            fileChooser.setSelectedFile(new File("QuavaRio_3DViewer_" + timestamp + "." + format.getExtension()));
            fileChooser.setFileFilter(new FileNameExtensionFilter(format.getLabel() + " Video", format.getExtension()));

            int userSelection = fileChooser.showSaveDialog(this);
            if (userSelection != JFileChooser.APPROVE_OPTION) return;

            // The chosen path is made absolute and passed through the format's withExtension
            // before recording starts.
            File outputFile = format.withExtension(fileChooser.getSelectedFile().getAbsoluteFile());

            try {
                // The recorder instance comes with the settings; it captures jfxPanel at the
                // chosen frame rate.
                videoRecorder = settings.recorder;
                videoRecorder.startRecording(jfxPanel, outputFile, settings.fps);

                // --- UI updates for recording start ---
                btnRecord.setIcon(stopIcon);
                btnRecord.setToolTipText("Stop Recording");
                recordTimerLabel.begin(recordTimerLabel.getParent(), btnRecord);

                if (recordTimer != null) recordTimer.stop();
                // Polls every 500 ms, so the label's seconds stay at most half a second behind the
                // recorder.
                recordTimer = new javax.swing.Timer(500, e -> {
                    if (videoRecorder != null) {
                        long elapsedSeconds = videoRecorder.getRecordedSeconds();
                        recordTimerLabel.showSeconds(elapsedSeconds);
                    }
                });
                recordTimer.start();

            } catch (IOException ex) {
                ex.printStackTrace();
                videoRecorder = null;
                JOptionPane.showMessageDialog(this, "Error starting recording: " + ex.getMessage(),
                        "Recording Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Enables or disables the panel and its children. The recursion only goes into nested JPanels,
     * so children of other containers keep their state.
     */
    private void setPanelEnabled(JPanel panel, boolean isEnabled) {
        panel.setEnabled(isEnabled);

        Component[] components = panel.getComponents();
        for (Component c : components) {
            c.setEnabled(isEnabled);
            if (c instanceof JPanel) {
                setPanelEnabled((JPanel) c, isEnabled); // recurse for nested panels
            }
        }
    }


	// Panel that follows the viewport width, so the scroll pane only scrolls vertically.
	private static final class WidthTrackingPanel extends JPanel implements Scrollable {
		private static final long serialVersionUID = 1L;

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			// Arrow clicks scroll 16 px; a block scroll moves by one visible height, or one
			// visible width horizontally.
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			return orientation == SwingConstants.VERTICAL
					? visibleRect.height
					: visibleRect.width;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			// Tracking the viewport width forces the panel to the scroll pane's width, so its rows
			// shrink instead of scrolling sideways.
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			// Not tracking the height lets the panel grow taller than the viewport, which is what
			// allows vertical scrolling.
			return false;
		}
	}

	private JPanel createLeftPanel() {

		JPanel leftPanel = new WidthTrackingPanel();
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
		leftPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel linksPanel = createLayerGroupPanel("Network Links");
		JPanel linksTopRow = new JPanel(new BorderLayout());
		// The flag is set on the EDT and the node visibility on the FX thread; rebuild3DNetwork
		// also reapplies showLinks after every rebuild.
		JButton showLinksButton = createVisibilityButton(showLinks, isVisible -> {
			showLinks = isVisible;
			Platform.runLater(() -> networkGroup.setVisible(showLinks));
		});

		JButton manageLinkStylesButton = createIconButton("Manage Link Styles (Modes)", styleIcon);

		manageLinkStylesButton.addActionListener(e -> openLinkStyleManager());
		linksTopRow.add(showLinksButton, BorderLayout.WEST);
		linksTopRow.add(manageLinkStylesButton, BorderLayout.EAST);
		linksPanel.add(linksTopRow);

		// The slider range 1..50 maps to a width scale of 0.1..5.0, with 10 giving 1.0. Every
		// change event, including each step during a drag, posts a full network rebuild.
		linksPanel.add(createSliderPanel("Link Width:", 1, 50, 10, val -> {
			visualSettings.setLinkWidthScale(val / 10.0);
			Platform.runLater(this::rebuild3DNetwork);
		}));

		// Link offset from -50 to 50, passed to the settings as the raw slider value; like the
		// width slider, each change rebuilds the network.
		JSlider offsetSlider = new JSlider(-50, 50, 0);
		offsetSlider.setPaintTicks(true);

		offsetSlider.setMajorTickSpacing(50);
		offsetSlider.putClientProperty("JSlider.thumbStyle", "triangle");
		offsetSlider.addChangeListener(e -> {
			visualSettings.setLinkOffset(offsetSlider.getValue());
			Platform.runLater(this::rebuild3DNetwork);
		});

		JPanel offsetSliderPanel = new JPanel(new BorderLayout());
		JLabel offsetLabel = new JLabel("Link Offset:");
		offsetLabel.setFont(offsetLabel.getFont().deriveFont(Font.PLAIN, 11f));
		offsetSliderPanel.add(offsetLabel, BorderLayout.NORTH);
		offsetSliderPanel.add(offsetSlider, BorderLayout.CENTER);

		offsetSliderPanel.setMaximumSize(new Dimension(1000, 50));
		linksPanel.add(offsetSliderPanel);

		JPanel mapTilesPanel = createLayerGroupPanel("Map Tiles");
		JPanel tilesRow = new JPanel(new BorderLayout());

		// Showing tiles hides the flat ground and builds the tiles on first use. Hiding them shows
		// the ground again but keeps the built meshes for the next toggle.
		JButton showTilesButton = createVisibilityButton(showMapTiles, isVisible -> {
			showMapTiles = isVisible;
			Platform.runLater(() -> {
				mapTilesGroup.setVisible(showMapTiles);
				if (groundNode != null) groundNode.setVisible(!showMapTiles);
				if (showMapTiles && mapTilesGroup.getChildren().isEmpty()) {
					buildMapTiles();
				}
			});
		});
		tilesRow.add(showTilesButton, BorderLayout.WEST);

		tilesRow.setAlignmentX(Component.LEFT_ALIGNMENT);
		mapTilesPanel.add(tilesRow);

		JPanel styleRow = new JPanel(new BorderLayout(5, 5));
		styleRow.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		styleRow.add(new JLabel("Style:"), BorderLayout.WEST);

		javax.swing.JComboBox<Object> mapStyleCombo = new javax.swing.JComboBox<>(CustomTileSource.dropdownEntries());

		if (tileFetcher3D != null) mapStyleCombo.setSelectedItem(tileFetcher3D.getCurrentSelection());

		// The label is filled from tileFetcher3D, which the constructor creates before the side
		// panel is built.
		copyrightLabelTile = new JLabel(wrapAttribution(tileFetcher3D.getDisplayAttribution()));
		copyrightLabelTile.setFont(copyrightLabelTile.getFont().deriveFont(Font.PLAIN, 10f));
		copyrightLabelTile.setCursor(new Cursor(Cursor.HAND_CURSOR));
		copyrightLabelTile.setToolTipText("Click to view the full map copyright notice");
		copyrightLabelTile.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override public void mouseClicked(java.awt.event.MouseEvent e) {
				tileFetcher3D.showCopyrightDialogForCurrentStyle(QuavaRio3DViewer.this);
			}
		});

		// A new style discards every tile mesh, since each one carries its old texture. With tiles
		// visible they are rebuilt at once, otherwise the next time they are shown.
		mapStyleCombo.addActionListener(e -> {
			Object selectedStyle = mapStyleCombo.getSelectedItem();
			if (tileFetcher3D != null && selectedStyle != null) {
				tileFetcher3D.select(selectedStyle);
				updateTileAttributionLabel(); // This refreshes the text
				Platform.runLater(() -> {
					mapTilesGroup.getChildren().clear();
					if (showMapTiles) buildMapTiles();
				});
			}
		});

		styleRow.add(mapStyleCombo, BorderLayout.CENTER);
		styleRow.setAlignmentX(Component.LEFT_ALIGNMENT);
		mapTilesPanel.add(styleRow);

		JPanel qualityRow = new JPanel(new BorderLayout(5, 5));
		qualityRow.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		qualityRow.add(new JLabel("Resolution:"), BorderLayout.WEST);

		javax.swing.JComboBox<MapQuality> qualityCombo =
		        new javax.swing.JComboBox<>(MapQuality.values());
		qualityCombo.setSelectedItem(mapQuality);
		qualityCombo.setToolTipText(
		        "<html>Sharpness of map and terrain.<br>"
		      + "Low loads large areas quickly; High is sharp but slow.</html>");
		// Selecting the current quality again does nothing. A new quality is stored under the same
		// preferences key the constructor reads, then applied on the FX thread.
		qualityCombo.addActionListener(e -> {
			MapQuality q = (MapQuality) qualityCombo.getSelectedItem();
			if (q == null || q == mapQuality) return;
			java.util.prefs.Preferences.userNodeForPackage(QuavaRio3DViewer.class)
					.put("3dViewer.mapQuality", q.name());
			Platform.runLater(() -> applyMapQuality(q));
		});
		qualityRow.add(qualityCombo, BorderLayout.CENTER);
		qualityRow.setAlignmentX(Component.LEFT_ALIGNMENT);
		mapTilesPanel.add(qualityRow);

		JPanel copyrightTilePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		tomtomLogoLabel = new JLabel();
		tomtomLogoLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
		try {
			com.formdev.flatlaf.extras.FlatSVGIcon ttLogo =
					new com.formdev.flatlaf.extras.FlatSVGIcon("logos/tomtom_logo.svg");
			// hasFound is false when the SVG is missing, and the label then stays without an icon.
			// The logo is 14 px high with a proportional width, e.g. a 100 x 50 source gives 28 x
			// 14; the width never drops below 1.
			if (ttLogo.hasFound() && ttLogo.getIconHeight() > 0) {
				int logoH = 14;
				int logoW = Math.max(1, Math.round(logoH
						* ((float) ttLogo.getIconWidth() / ttLogo.getIconHeight())));
				tomtomLogoLabel.setIcon(ttLogo.derive(logoW, logoH));
			}
		} catch (Exception ignore) {}
		// The logo shows only while the map style it belongs to is active;
		// updateTileAttributionLabel checks this again after each style change.
		tomtomLogoLabel.setVisible(tileFetcher3D.isTomTomStyleActive());
		copyrightTilePanel.add(tomtomLogoLabel);
		copyrightTilePanel.add(copyrightLabelTile);
		copyrightTilePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		mapTilesPanel.add(copyrightTilePanel);

		String labelText = "<html>© AWS Terrain Tiles</html>";
		JLabel elevationCopyrightLabel = new JLabel(labelText);
		elevationCopyrightLabel.setFont(elevationCopyrightLabel.getFont().deriveFont(Font.PLAIN, 10f));

		elevationCopyrightLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));

		elevationCopyrightLabel.setToolTipText("Click to see the full list of data providers for terrain elevation");
		// A click opens the full list of terrain data providers in a scrollable text area inside a
		// message dialog.
		elevationCopyrightLabel.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				String fullAttributionText = "TERRAIN & ELEVATION DATA:\n" +
						"The terrain tiles are a composite of data from multiple open sources, hosted by AWS as part of the Open Data Sponsorship Program. Attribution is required for the following providers:\n\n" +
						"  • ArcticDEM: DEM(s) were created from DigitalGlobe, Inc., imagery and funded under National Science Foundation awards 1043681, 1559691, and 1542736.\n\n" +
						"  • Australia: © Commonwealth of Australia (Geoscience Australia) 2017.\n\n" +
						"  • Austria: Data source: Land Tirol - data.tirol.gv.at.\n\n" +
						"  • Canada: Contains information licensed under the Open Government Licence – Canada.\n\n" +
						"  • Europe (EU-DEM): Produced using Copernicus data and information funded by the European Union - EU-DEM layers.\n\n" +
						"  • Mexico: Source: INEGI, Continental Relief Map 2.0.\n\n" +
						"  • New Zealand: Sourced from the LINZ Data Service and licensed for re-use under the CC BY 4.0 licence.\n\n" +
						"  • Norway: Contains data under the Norwegian Licence for Open Government Data (NLOD) 2.0.\n\n" +
						"  • United Kingdom: Contains OS data © Crown copyright and database right 2022.\n\n" +
						"  • United States (3DEP): U.S. Geological Survey, 3D Elevation Program.\n\n" +
						"For the complete and most current list of data providers and their specific license terms, please refer to the official documentation.";

				JTextArea textArea = new JTextArea(fullAttributionText);
				textArea.setEditable(false);
				textArea.setLineWrap(true);
				textArea.setWrapStyleWord(true);
				textArea.setMargin(new Insets(10, 10, 10, 10));

				JScrollPane scrollPane = new JScrollPane(textArea);
				scrollPane.setPreferredSize(new Dimension(500, 400));

				JOptionPane.showMessageDialog(QuavaRio3DViewer.this, scrollPane, "Data Attribution and Sources", JOptionPane.PLAIN_MESSAGE);
			}
		});

		JPanel elevationCopyrightPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		elevationCopyrightPanel.add(elevationCopyrightLabel);
		elevationCopyrightPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		mapTilesPanel.add(elevationCopyrightPanel);

		osmElementsPanel = createLayerGroupPanel("3D Elements");

		JPanel buildingsRow = new JPanel(new BorderLayout());
		buildingsRow.add(new JLabel("Buildings"), BorderLayout.CENTER);

		JButton showBuildingsButton = createVisibilityButton(showBuildings, isVisible -> {
			showBuildings = isVisible;
			Platform.runLater(() -> buildingsGroup.setVisible(showBuildings));
		});
		buildingsRow.add(showBuildingsButton, BorderLayout.EAST);
		buildingsRow.setAlignmentX(Component.LEFT_ALIGNMENT);
		osmElementsPanel.add(buildingsRow);

		JPanel treesRow = new JPanel(new BorderLayout());
		treesRow.add(new JLabel("Trees"), BorderLayout.CENTER);

		JButton showTreesButton = createVisibilityButton(showTrees, isVisible -> {
			showTrees = isVisible;
			Platform.runLater(() -> treesGroup.setVisible(showTrees));
		});
		treesRow.add(showTreesButton, BorderLayout.EAST);
		treesRow.setAlignmentX(Component.LEFT_ALIGNMENT);
		osmElementsPanel.add(treesRow);

		JLabel copyrightLabel = new JLabel("© OpenStreetMap contributors");
		copyrightLabel.setFont(copyrightLabel.getFont().deriveFont(Font.PLAIN, 10f));
		JPanel osmCopyrightPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		osmCopyrightPanel.add(copyrightLabel);
		osmCopyrightPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		osmElementsPanel.add(Box.createVerticalStrut(5));
		osmElementsPanel.add(osmCopyrightPanel);

		// The OSM group stays disabled until onBuildingsLoaded enables it after a successful load;
		// before that, buildingsGroup and treesGroup are empty.
		setPanelEnabled(osmElementsPanel, false);

		leftPanel.add(linksPanel);

		leftPanel.add(Box.createVerticalStrut(10));
		leftPanel.add(mapTilesPanel);
		leftPanel.add(Box.createVerticalStrut(10));
		leftPanel.add(osmElementsPanel);
		leftPanel.add(Box.createVerticalStrut(10));

		// The trains group appears only when train states were loaded for this viewer.
		if (trainStatesLoaded) {

			JPanel trainsPanel = createLayerGroupPanel("Trains (Railsim)");

			JPanel trainsTopRow = new JPanel(new BorderLayout());
			JButton showTrainsButton = createVisibilityButton(showTrains, isVisible -> {
				showTrains = isVisible;
				Platform.runLater(() -> trainGroup.setVisible(showTrains));
			});

			JButton manageTrainStylesButton = createIconButton("Manage Train Styles", styleIcon);
			manageTrainStylesButton.addActionListener(e -> openTrainStyleManager());

			trainsTopRow.add(showTrainsButton, BorderLayout.WEST);
			trainsTopRow.add(manageTrainStylesButton, BorderLayout.EAST);
			trainsPanel.add(trainsTopRow);

			// The range 1..300 maps to a train scale of 0.01..3.0, with 100 giving 1.0. Nothing is
			// rendered here; renderTrains reads the scale each time it runs.
			trainsPanel.add(createSliderPanel("Global Train Size:", 1, 300, 100, val -> {
				visualSettings.setTrainScale(val / 100.0);
			}));

			leftPanel.add(trainsPanel);
			leftPanel.add(Box.createVerticalStrut(10));
		}

		if (vehiclesFromEventsLoaded) {
			JPanel vehiclesPanel = createLayerGroupPanel("Vehicles");

			JPanel vehiclesTopRowPanel = new JPanel(new BorderLayout());

			JButton showVehiclesButton = createVisibilityButton(showVehicles, isVisible -> {
				showVehicles = isVisible;
				Platform.runLater(() -> vehicleGroup.setVisible(showVehicles));
			});
			vehiclesTopRowPanel.add(showVehiclesButton, BorderLayout.WEST);

			JButton manageStylesButton = createIconButton("Manage Vehicle Styles", styleIcon);
			manageStylesButton.addActionListener(e -> openVehicleStyleManager());
			vehiclesTopRowPanel.add(manageStylesButton, BorderLayout.EAST);
			vehiclesPanel.add(vehiclesTopRowPanel);

			// The range 1..300 maps to 0.1..30, and the default 80 gives 8.0, the same value
			// warmUpVehiclePool sets. renderVehicles notices the changed scale and rebuilds all
			// vehicle nodes.
			vehiclesPanel.add(createSliderPanel("Global Vehicle Size:", 1, 300, 80, val -> {
				visualSettings.setVehicleScale(val / 10.0);
			}));
			leftPanel.add(vehiclesPanel);
			leftPanel.add(Box.createVerticalStrut(10));
		}

		// The Camera Flights group is always added, even without animation data.
		leftPanel.add(createCameraFlightsPanel());

		leftPanel.add(Box.createVerticalGlue());

		JScrollPane scrollPane = new JScrollPane(leftPanel);
		scrollPane.setBorder(null);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);

		JPanel container = new JPanel(new BorderLayout());
		// The preferred width of 290 sets the split pane's starting divider, and the minimum of
		// 180 limits how far the divider can be dragged left.
		container.setPreferredSize(new Dimension(290, 0));
		container.setMinimumSize(new Dimension(180, 0));
		container.add(scrollPane, BorderLayout.CENTER);

		return container;
	}

	private JPanel createCameraFlightsPanel() {
		JPanel panel = createLayerGroupPanel("Camera Flights");

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
		JButton btnPin = createIconButton("Pin current view", pinIcon);
		btnPin.addActionListener(ev -> pinCurrentView());
		// Same tooltip text as the toolbar fly button; updateFlyButton writes this text back into
		// both buttons when a flight ends.
		btnFlyList = createIconButton("""
				<html>Fly the camera through pinned views<br>\
				&bull; no pin selected: through all pins, in list order<br>\
				&bull; several selected: through the selected pins<br>\
				&bull; one selected: from the current view to that pin<br>\
				Click again, or drag the mouse, to stop.</html>""", flyIcon);
		btnFlyList.addActionListener(ev -> flyOrStop());
		JButton btnDelete = createIconButton("Delete selected pins", deleteIcon);
		btnDelete.addActionListener(ev -> deleteSelectedPins());
		JButton btnMore = new JButton("…");
		btnMore.setToolTipText("Rename, reorder, export, import");
		btnMore.setMargin(new Insets(2, 6, 2, 6));
		btnMore.setFocusable(false);
		// The menu is built on every click, so its enabled states match the selection at that
		// moment.
		btnMore.addActionListener(ev -> createPinsMenu().show(btnMore, 0, btnMore.getHeight()));
		buttons.add(btnPin);
		buttons.add(btnFlyList);
		buttons.add(btnDelete);
		buttons.add(btnMore);
		buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(buttons);

		pinList = new JList<>(pinModel);
		pinList.setVisibleRowCount(5);
		pinList.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				JLabel l = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				CameraPin pin = (CameraPin) value;
				// Distances of 1000 and more are shown in km with one decimal, e.g. 2345 gives
				// '2.3 km'; smaller ones in whole metres, e.g. 850.4 gives '850 m'. Locale.ROOT
				// keeps the decimal point the same on every system locale.
				double d = pin.pose().distance();
				l.setText(pin.name() + "   " + (d >= 1000
						? String.format(java.util.Locale.ROOT, "%.1f km", d / 1000.0)
						: Math.round(d) + " m"));
				return l;
			}
		});
		pinList.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				// A double-click flies from the current view to that pin: flyTo puts the current
				// pose first, which gives the two poses a flight needs.
				if (e.getClickCount() == 2) {
					int idx = pinList.locationToIndex(e.getPoint());
					if (idx >= 0) flyTo(List.of(pinModel.get(idx).pose()), true);
				}
			}
		});
		pinList.setToolTipText("Double-click a pin to fly there");
		JScrollPane listScroll = new JScrollPane(pinList);
		listScroll.setPreferredSize(new Dimension(200, 100));
		listScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, 110));
		listScroll.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(Box.createVerticalStrut(4));
		panel.add(listScroll);

		JPanel durationRow = new JPanel(new BorderLayout(5, 0));
		durationRow.add(new JLabel("Seconds per leg:"), BorderLayout.WEST);
		// 0.5 to 300 seconds per leg in half-second steps. Each flight receives the value when it
		// starts, so a change applies to the next flight.
		JSpinner durationSpinner = new JSpinner(new SpinnerNumberModel(flightSecondsPerLeg, 0.5, 300.0, 0.5));
		durationSpinner.addChangeListener(ev -> flightSecondsPerLeg = (Double) durationSpinner.getValue());
		durationRow.add(durationSpinner, BorderLayout.CENTER);
		durationRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));
		durationRow.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(Box.createVerticalStrut(4));
		panel.add(durationRow);

		JPanel optionsRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		JCheckBox arcBox = new JCheckBox("Arc", flightArc);
		arcBox.setToolTipText("Zoom out while travelling between distant pins, and back in on arrival");
		arcBox.addActionListener(ev -> flightArc = arcBox.isSelected());
		optionsRow.add(arcBox);
		optionsRow.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(optionsRow);

		JLabel hint = new JLabel("<html>Tip: right-click the map to pin a spot.</html>");
		hint.setFont(hint.getFont().deriveFont(Font.PLAIN, 10f));
		hint.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(hint);

		// The maximum height is fixed at the preferred height, so the vertical BoxLayout does not
		// stretch this group when the side panel is taller than its content.
		panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
		return panel;
	}


	/** Right-click menu for the pin list: organise the pins and their set ([Export pins…] / [Import pins…]). */
	private JPopupMenu createPinsMenu() {
		JPopupMenu menu = new JPopupMenu();
		// The selected index and whether exactly one pin is selected are captured when the menu
		// opens; the item actions use these captured values.
		int sel = pinList.getSelectedIndex();
		boolean one = pinList.getSelectedIndices().length == 1;
		JMenuItem rename = new JMenuItem("Rename…");
		rename.setEnabled(one);
		rename.addActionListener(e -> {
			CameraPin pin = pinModel.get(sel);
			String name = JOptionPane.showInputDialog(this, "Pin name:", pin.name());
			// Cancel returns null and blank names are ignored; otherwise the pin is replaced by a
			// renamed copy at the same index.
			if (name != null && !name.isBlank()) pinModel.set(sel, pin.withName(name.trim()));
		});
		JMenuItem up = new JMenuItem("Move up");
		up.setEnabled(one && sel > 0);
		up.addActionListener(e -> movePin(sel, sel - 1));
		JMenuItem down = new JMenuItem("Move down");
		// Move down needs a pin after the selected one; the last pin has index size - 1.
		down.setEnabled(one && sel < pinModel.size() - 1);
		down.addActionListener(e -> movePin(sel, sel + 1));
		JMenuItem export = new JMenuItem("Export pins…");
		export.setEnabled(!pinModel.isEmpty());
		export.addActionListener(e -> exportPins());
		JMenuItem importItem = new JMenuItem("Import pins…");
		importItem.addActionListener(e -> importPins());
		JMenuItem clear = new JMenuItem("Remove all pins");
		clear.setEnabled(!pinModel.isEmpty());
		// Removing all pins does not reset pinsCreated, so the letters of later pins keep counting
		// on.
		clear.addActionListener(e -> { pinModel.clear(); pinsChanged(); });
		menu.add(rename); menu.add(up); menu.add(down);
		menu.addSeparator();
		menu.add(export); menu.add(importItem);
		menu.addSeparator();
		menu.add(clear);
		return menu;
	}

	/** Toolbar [Pin current view]: capture the navigated camera pose and add it to the list as the next pin. */
	private void pinCurrentView() {
		// The pose is read on the FX thread, which owns the camera transforms, and the pin is
		// added on the EDT, which owns the list model.
		Platform.runLater(() -> {
			CameraPose pose = currentCameraPose();
			SwingUtilities.invokeLater(() -> addPin(pose));
		});
	}

	/** Add a pin labelled 'Pin A', 'Pin B', … (in the order they were created; rearrange with Move up/down). */
	private void addPin(CameraPose pose) {
		// pinsCreated++ hands letterFor the count from before the increment, so the first pin gets
		// 0.
		pinModel.addElement(new CameraPin("Pin " + CameraPin.letterFor(pinsCreated++), pose));
		pinsChanged();
	}

	private void deleteSelectedPins() {
		int[] idx = pinList.getSelectedIndices();
		// The indices come in ascending order, so removal runs backwards: removing [1, 3] as 3 and
		// then 1 keeps index 1 pointing at the right pin.
		for (int i = idx.length - 1; i >= 0; i--) pinModel.remove(idx[i]);
		pinsChanged();
	}

	private void movePin(int from, int to) {
		CameraPin pin = pinModel.remove(from);
		pinModel.add(to, pin);
		// The moved pin stays selected, so repeated Move up clicks keep moving the same pin.
		pinList.setSelectedIndex(to);
		pinsChanged();
	}

	private void pinsChanged() {
		// Every change to the pin list goes through here; it only refreshes the fly buttons.
		updateFlyButton();
	}

	/** Toolbar [Fly] / panel [Fly through pins]: stops a running flight, else flies a selection if there is one, else the whole list. */
	private void flyOrStop() {
		// flying is volatile because startCameraFlight and cancelCameraFlight set it on the FX
		// thread while this method reads it on the EDT. The stop itself is posted to the FX
		// thread.
		if (flying) {
			Platform.runLater(this::cancelCameraFlight);
			return;
		}
		List<CameraPin> selected = pinList.getSelectedValuesList();
		List<CameraPin> all = Collections.list(pinModel.elements());
		// A selection beats the full list. Two or more selected pins are flown in list order,
		// starting at the first of them. A single pin, whether selected or the only one, is flown
		// to from the current view. With no pins a hint is shown.
		if (selected.size() >= 2) flyTo(selected.stream().map(CameraPin::pose).toList(), false);
		else if (selected.size() == 1) flyTo(List.of(selected.get(0).pose()), true);
		else if (all.size() >= 2) flyTo(all.stream().map(CameraPin::pose).toList(), false);
		else if (all.size() == 1) flyTo(List.of(all.get(0).pose()), true);
		else JOptionPane.showMessageDialog(this,
				"Pin at least one view first: move the camera and press \"Pin current view\",\n"
						+ "or right-click a spot on the map and choose \"Pin this location\".",
				"Camera Flights", JOptionPane.INFORMATION_MESSAGE);
	}

	/** Start a camera flight through the poses, optionally starting at the current view. */
	private void flyTo(List<CameraPose> poses, boolean fromCurrentView) {
		// The path is put together on the FX thread so currentCameraPose reads the camera there;
		// startCameraFlight ignores paths with fewer than two poses.
		Platform.runLater(() -> {
			List<CameraPose> path = new ArrayList<>();
			if (fromCurrentView) path.add(currentCameraPose());
			path.addAll(poses);
			startCameraFlight(path);
		});
	}

	/** The fly buttons switch icon and tooltip between 'Fly' and 'Stop' depending on whether a flight is running. */
	private void updateFlyButton() {
		// Runs on the EDT; callers on the FX thread post it with invokeLater.
		for (JButton b : new JButton[] { btnFlyTop, btnFlyList }) {
			if (b == null) continue;
			b.setIcon(flying ? stopFlightIcon : flyIcon);
			b.setToolTipText(flying
					? "Stop the camera flight"
					: "<html>Fly the camera through pinned views<br>&bull; no pin selected: through all pins, in list order<br>"
							+ "&bull; several selected: through the selected pins<br>&bull; one selected: from the current view to that pin<br>"
							+ "Click again, or drag the mouse, to stop.</html>");
		}
	}

	/** Save the pins to a csv file. */
	private void exportPins() {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Export Camera Pins");
		fc.setFileFilter(new FileNameExtensionFilter("Camera pins (*.csv)", "csv"));
		fc.setSelectedFile(new File("camera_pins.csv"));
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
		File f = fc.getSelectedFile();
		// A name without .csv, checked regardless of case, gets the extension added, e.g. 'tour'
		// becomes 'tour.csv'.
		if (!f.getName().toLowerCase().endsWith(".csv")) f = new File(f.getAbsolutePath() + ".csv");
		try {
			// Pins hold scene coordinates (scenario coordinates minus the offset), so the offset
			// is passed along with them; importPins passes the same pair to read.
			CameraPin.write(f.toPath(), Collections.list(pinModel.elements()), offsetX, offsetY);
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this, "Could not export the pins:\n" + ex.getMessage(), "Camera Flights", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Append pins from a csv file. */
	private void importPins() {
		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Import Camera Pins");
		fc.setFileFilter(new FileNameExtensionFilter("Camera pins (*.csv)", "csv"));
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
		try {
			List<CameraPin> pins = CameraPin.read(fc.getSelectedFile().toPath(), offsetX, offsetY);
			for (CameraPin pin : pins) pinModel.addElement(pin);
			// Imported pins keep their stored names. The counter goes up by their number, so pins
			// created afterwards continue past them.
			pinsCreated += pins.size();
			pinsChanged();
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this, "Could not import the pins:\n" + ex.getMessage(), "Camera Flights", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Opens a modal dialog for the Train Style Manager. This UI allows users to:
	 * 1. See a live 3D preview of the train style they are configuring.
	 * 2. Define rules (e.g., prefix 'S' -> RED BLOCK) to automatically style trains.
	 * 3. View, edit, or delete all existing style rules.
	 */
	private void openTrainStyleManager() {
		// If train ID prefixes have not been detected yet, perform the detection now
		// so the user has a list of options to choose from.
		if (detectedTrainPrefixes.isEmpty()) {
			// Detection runs again when the list is empty. Without loaded train states it stays
			// empty and the prefix box starts blank.
			detectTrainIdPrefixes();
		}

		// --- Dialog Setup ---
		JDialog dialog = new JDialog(this, "Train Style Manager", true);
		dialog.setSize(850, 550);
		dialog.setLocationRelativeTo(this);

		// Inside this method, mainPanel is the dialog's content panel; it hides the studio panel
		// field of the same name.
		JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// --- Left Panel: JavaFX 3D Preview ---
		JFXPanel previewPanel = new JFXPanel();
		previewPanel.setBorder(BorderFactory.createTitledBorder("3D Preview"));
		previewPanel.setPreferredSize(new Dimension(300, 300));

		// --- Right Panel: UI Controls and Rules List ---
		JPanel rightPanel = new JPanel(new BorderLayout(10, 10));

		// This panel will hold the list of all current train style rules
		JPanel ruleListPanel = new JPanel();
		ruleListPanel.setLayout(new BoxLayout(ruleListPanel, BoxLayout.Y_AXIS));

		// --- Rule Creation Controls ---
		JPanel addPanel = new JPanel();
		addPanel.setLayout(new BoxLayout(addPanel, BoxLayout.Y_AXIS));
		addPanel.setBorder(BorderFactory.createTitledBorder("Add / Update Train Rule"));

		// Combobox for selecting a train prefix (e.g., "S", "RE"), editable
		JComboBox<String> prefixCombo = new JComboBox<>(detectedTrainPrefixes.toArray(new String[0]));
		// Editable, so prefixes missing from the detected list can be typed in; the Add button
		// reads whatever text is selected.
		prefixCombo.setEditable(true);

		// Combobox for selecting a predefined train style
		JComboBox<Visual3DSettings.TrainStyle> styleCombo = new JComboBox<>(Visual3DSettings.TrainStyle.values());
		styleCombo.setSelectedItem(Visual3DSettings.TrainStyle.BLOCK);

		// Spinner for size, with step size
		JSpinner sizeSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.1, 10.0, 0.1));

		JButton colorButton = new JButton("Color");
		// Use a single-element array to hold the current color and pass it by reference
		final java.awt.Color[] selectedColor = { java.awt.Color.GRAY };
		JPanel colorPreview = new JPanel();
		colorPreview.setBackground(selectedColor[0]);
		colorPreview.setPreferredSize(new Dimension(20, 20));
		colorPreview.setBorder(BorderFactory.createLineBorder(java.awt.Color.DARK_GRAY));

		// --- JavaFX 3D Scene Setup for the Preview Panel ---
		final Group trainPreviewGroup = new Group();
		// Starting orientation of the preview: 30 degrees about X and -45 about Y. Dragging
		// changes both; they are applied to trainPreviewGroup in this order.
		final javafx.scene.transform.Rotate rotateX = new Rotate(30, Rotate.X_AXIS);
		final javafx.scene.transform.Rotate rotateY = new Rotate(-45, Rotate.Y_AXIS);
		final double[] mouseOldX = new double[1]; // Use arrays to allow modification in lambda
		final double[] mouseOldY = new double[1];

		// The preview scene is built on the FX thread. updatePreview also posts through
		// Platform.runLater, and runnables run in the order they were submitted, so the first
		// preview mesh goes into a group that is already in the scene.
		Platform.runLater(() -> {
			Group preview3DRoot = new Group();
			PerspectiveCamera previewCamera = new PerspectiveCamera(true);
			previewCamera.setTranslateZ(-50);

			AmbientLight ambient = new AmbientLight(Color.rgb(150, 150, 150));
			PointLight mainLight = new PointLight(Color.WHITE);
			mainLight.setTranslateZ(-100);

			preview3DRoot.getChildren().addAll(ambient, mainLight, trainPreviewGroup);
			trainPreviewGroup.getTransforms().addAll(rotateX, rotateY);

			// The depth-buffer flag lets the extruded mesh hide its own far side correctly while
			// it is rotated.
			SubScene subScene = new SubScene(preview3DRoot, 300, 300, true, SceneAntialiasing.BALANCED);
			subScene.setFill(Color.GHOSTWHITE);
			subScene.setCamera(previewCamera);

			StackPane layoutPane = new StackPane();
			layoutPane.getChildren().add(subScene);
			subScene.widthProperty().bind(layoutPane.widthProperty());
			subScene.heightProperty().bind(layoutPane.heightProperty());

			// Mouse controls for the preview: drag to rotate the train
			subScene.setOnMousePressed(e -> {
				mouseOldX[0] = e.getSceneX();
				mouseOldY[0] = e.getSceneY();
			});
			subScene.setOnMouseDragged(e -> {
				// One degree of yaw per horizontal pixel; dragging down lowers the X angle.
				rotateY.setAngle(rotateY.getAngle() + (e.getSceneX() - mouseOldX[0]));
				rotateX.setAngle(rotateX.getAngle() - (e.getSceneY() - mouseOldY[0]));
				mouseOldX[0] = e.getSceneX();
				mouseOldY[0] = e.getSceneY();
			});

			previewPanel.setScene(new Scene(layoutPane));
		});

		// --- Logic to Update the 3D Preview ---
		// This Runnable is called whenever a style, size, or color changes.
		Runnable updatePreview = () -> {
			// Control values are read on the EDT before posting, so the FX lambda works with plain
			// captured values and does not touch Swing components.
			var style = (Visual3DSettings.TrainStyle) styleCombo.getSelectedItem();
			double size = (Double) sizeSpinner.getValue();
			javafx.scene.paint.Color fxColor = awtToFxColor(selectedColor[0]);

			Platform.runLater(() -> {
				// Create a simple dummy spine to generate the mesh from.
				List<Point3D> spine = List.of(new Point3D(-15, 0, 0), new Point3D(15, 0, 0));

				// Body proportions per style, scaled by the size multiplier
				double baseWidth = 3.0 * size;
				// Width and height per style repeat the table in renderTrains. At a global train
				// scale of 1, TRAIN_SBB_DOUBLE at size 2 is 6.0 wide and 9.2 high in both places.
				double baseHeight = 3.5 * size;

				if (style == Visual3DSettings.TrainStyle.TRAIN_HIGHSPEED) {
					baseHeight = 3.8 * size;
					baseWidth = 3.2 * size;
				} else if (style == Visual3DSettings.TrainStyle.TRAIN_ICE) {
					baseHeight = 3.8 * size;
					baseWidth = 3.2 * size;
				} else if (style == Visual3DSettings.TrainStyle.TRAIN_SBB_DOUBLE) {
					baseHeight = 4.6 * size;
					baseWidth = 3.0 * size;
				} else if (style == Visual3DSettings.TrainStyle.TRAIN_CARGO) {
					baseHeight = 3.2 * size;
					baseWidth = 3.0 * size;
				}
				
				// The dummy spine is a straight 30-unit segment along X, so every style is
				// previewed at the same length.
				MeshView mesh = TrainGeometryFactory.createExtrudedTrainMesh(spine, baseWidth, baseHeight, style, size);

				// Use the shared matte material
				mesh.setMaterial(Network3DRenderer.matte(fxColor));

				// setAll replaces the previous preview mesh in one step.
				trainPreviewGroup.getChildren().setAll(mesh);
			});
		};

		// Add listeners to update the preview when controls change
		styleCombo.addActionListener(e -> updatePreview.run());
		sizeSpinner.addChangeListener(e -> updatePreview.run());
		colorButton.addActionListener(e -> {
			java.awt.Color newColor = JColorChooser.showDialog(dialog, "Choose Train Color", selectedColor[0]);
			if (newColor != null) {
				selectedColor[0] = newColor;
				colorPreview.setBackground(newColor);
				updatePreview.run();
			}
		});

		// The "Add/Update" button applies the current settings to the application state
		JButton addButton = new JButton("Add/Update");
		addButton.addActionListener(e -> {
			Object selectedPrefix = prefixCombo.getSelectedItem();
			// The 'All' entry loses its suffix and a blank entry falls back to '*': '* (All
			// Trains)' becomes '*', while 'RE' stays 'RE'.
			String prefix = selectedPrefix == null ? "" : ((String) selectedPrefix).replace(" (All Trains)", "");
			if (prefix.trim().isEmpty())
				prefix = "*";

			var style = (Visual3DSettings.TrainStyle) styleCombo.getSelectedItem();

			double size = (Double) sizeSpinner.getValue();

			// 1. Update the main application settings object
			Visual3DSettings.TrainStyleSetting newSetting = new Visual3DSettings.TrainStyleSetting(style,
					selectedColor[0], size);
			// The rule is stored under the prefix in the shared settings, and the trains are then
			// re-rendered on the FX thread.
			visualSettings.setTrainStyle(prefix, newSetting);

			// 2. Trigger a full scene update to apply the new rule
			Platform.runLater(this::renderTrains);

			// 3. Refresh the list of rules in the dialog UI
			refreshTrainStyleRules(ruleListPanel, prefixCombo, styleCombo, sizeSpinner, colorPreview, selectedColor,
					updatePreview);
		});

		// Layout the control panel
		addPanel.add(createRow("Prefix:", prefixCombo));
		addPanel.add(createRow("Style:", styleCombo));

		JPanel row3 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		row3.add(new JLabel("Size:"));
		row3.add(sizeSpinner);
		row3.add(colorButton);
		row3.add(colorPreview);
		row3.add(addButton);
		addPanel.add(row3);

		rightPanel.add(addPanel, BorderLayout.NORTH);
		rightPanel.add(new JScrollPane(ruleListPanel), BorderLayout.CENTER);

		// --- Assemble the Main Dialog ---
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, previewPanel, rightPanel);
		splitPane.setDividerLocation(350);
		mainPanel.add(splitPane, BorderLayout.CENTER);
		dialog.setContentPane(mainPanel);

		// --- Initial Population and Display ---
		refreshTrainStyleRules(ruleListPanel, prefixCombo, styleCombo, sizeSpinner, colorPreview,
				selectedColor, updatePreview);
		// Posted so the first preview request is queued after the scene set-up posted above.
		// dialog.setVisible then blocks this handler until the modal dialog closes.
		SwingUtilities.invokeLater(updatePreview); // Render the initial preview

		dialog.setVisible(true);
	}

	// Helper to create consistent rows in the UI
	private JPanel createRow(String label, JComponent comp) {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT));
		p.add(new JLabel(label));
		p.add(comp);
		return p;
	}

	/**
	 * Repopulates the panel that displays the list of active train style rules.
	 * It clears the old list and rebuilds it from the master Map, adding a delete
	 * button for each rule; clicking a row loads the rule into the controls for editing.
	 */
	private void refreshTrainStyleRules(JPanel panel, JComboBox<String> prefixCombo,
			JComboBox<Visual3DSettings.TrainStyle> styleCombo, JSpinner sizeSpinner,
			JPanel colorPreview, java.awt.Color[] selectedColor, Runnable updatePreviewAction) {
		// The list is rebuilt from scratch each time. Rows come from the settings map sorted by
		// prefix, so '*' (code point 42) sorts before letter prefixes such as 'IC' and 'RE'.
		panel.removeAll();

		visualSettings.getTrainStyleMap().entrySet().stream()
				.sorted(Map.Entry.comparingByKey(Comparator.<String>naturalOrder()))
				.forEach(entry -> {
					final String prefix = entry.getKey();
					final Visual3DSettings.TrainStyleSetting setting = entry.getValue();

					JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
					row.setBorder(BorderFactory.createEtchedBorder());
					row.setCursor(new Cursor(Cursor.HAND_CURSOR)); // Indicate the row is clickable for editing

					JLabel colorLabel = new JLabel("■");
					colorLabel.setFont(new Font("SansSerif", Font.BOLD, 20));
					colorLabel.setForeground(setting.color());

					// The default rule '*' is labelled 'Default'; other prefixes are quoted and
					// shown with their size multiplier, e.g. 'IC' : x1.5.
					String prefixDisplay = "*".equals(prefix) ? "Default" : "'" + prefix + "'";
					JLabel textLabel = new JLabel(String.format(
							"%s : x%.1f",
							prefixDisplay, setting.sizeMultiplier()));

					JButton deleteBtn = new JButton("Delete");
					// Delete removes the rule from the settings and redraws this list from the
					// updated map.
					deleteBtn.addActionListener(e -> {
						visualSettings.removeTrainStyle(prefix);
						refreshTrainStyleRules(panel, prefixCombo, styleCombo, sizeSpinner, colorPreview,
								selectedColor, updatePreviewAction);
					});

					// Add a mouse listener to the row to populate the controls for editing
					row.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(MouseEvent e) {
							// Clicking a row loads its values back into the editors. '*' is mapped
							// to the combo box's display entry, so the box shows the same text it
							// was created with.
							String prefixToSelect = "*".equals(prefix) ? "* (All Trains)" : prefix;
							prefixCombo.setSelectedItem(prefixToSelect);
							styleCombo.setSelectedItem(setting.style());
							sizeSpinner.setValue(setting.sizeMultiplier());
							selectedColor[0] = setting.color();
							colorPreview.setBackground(setting.color());
							updatePreviewAction.run();
						}
					});

					row.add(colorLabel);
					row.add(textLabel);
					row.add(Box.createHorizontalGlue());
					row.add(deleteBtn);
					panel.add(row);
				});

		panel.revalidate();
		panel.repaint();
	}


	/** Mutable per-vehicle animation state, kept on the Node as user data. */
	private static final class VehicleState {
		/**
		 * id is null for nodes created by warmUpVehiclePool; onMouseClicked passes over them when
		 * looking for a clicked vehicle.
		 */
		final Id<Vehicle> id;
		/**
		 * The style rule the node was built for; returnNodeToPool files the node under this
		 * setting's style and size.
		 */
		Visual3DSettings.VehicleStyleSetting setting;
		PhongMaterial material;
		/**
		 * Node height from calculateHeight, fixed when the state is created; renderVehicles sinks
		 * the node by half of it.
		 */
		final double height;
		/**
		 * Last applied heading in degrees; NaN until the node is first placed for a vehicle.
		 */
		double rotation = Double.NaN;
		/**
		 * For a fresh state renderVehicles passes a frame time of 0 to smoothHeading, and the real
		 * frame time on later frames.
		 */
		boolean fresh = true;
		long lastSeenFrame;
		// Cached speed lookup for this vehicle state.
		Id<Link> speedLinkId;
		/**
		 * Link and time of the cached speed ratio. speedRatioOnLink reuses the ratio while the
		 * vehicle stays on the same link and time does not run backwards.
		 */
		double speedQueryTime = Double.NEGATIVE_INFINITY;
		double speedRatio = Double.NaN;

		VehicleState(Id<Vehicle> id, Visual3DSettings.VehicleStyleSetting setting, double height) {
			this.id = id;
			this.setting = setting;
			this.height = height;
		}
	}

	private void renderVehicles(double frameSeconds) {
		// When vehicles are hidden or there is no vehicle data, every node is hidden and returned
		// to the pool instead of being removed from the scene, so showing vehicles again reuses
		// them.
		if (!showVehicles || !vehiclesFromEventsLoaded || scopedRun == null) {
			if (!vehicleNodes.isEmpty()) {
				vehicleNodes.values().forEach(node -> {
					node.setVisible(false);
					returnNodeToPool(node);
				});
				vehicleNodes.clear();
			}
			return;
		}

		double currentGlobalScale = visualSettings.getVehicleScale();

		// Pooled and live nodes were all built at the old global scale, so all of them are dropped
		// from the scene and from the pool, and new nodes are created on demand at the new scale.
		// A pass with an unchanged scale skips this.
		if (currentGlobalScale != lastKnownVehicleScale) {
			vehicleGroup.getChildren().clear();
			vehicleNodes.clear();
			vehiclePool.clear();
			lastKnownVehicleScale = currentGlobalScale;
		}
		int styleRevision = visualSettings.getRevision();
		// Cached style lookups are only valid for one settings revision.
		if (styleRevision != cachedStyleRevision) {
			vehicleStyleCache.clear();
			cachedStyleRevision = styleRevision;
		}
		// The colour mode and the colour scale are read once per pass, not once per vehicle.
		boolean byCongestion = visualSettings.getVehicleColorMode()
				== Visual3DSettings.VehicleColorMode.CONGESTION;
		CongestionColorScale congestionScale = visualSettings.getCongestionColorScale();

		List<VehicleMovementHandler.RenderableVehicle> currentVehicles =
				scopedRun.getVehiclePositionsAtTime(currentTime, network, positionCursor);
		// frame marks every vehicle placed in this pass; the sweep at the end compares against it.
		frameCounter++;
		final long frame = frameCounter;
		final int count = currentVehicles.size();

		for (int i = 0; i < count; i++) {
			VehicleMovementHandler.RenderableVehicle rv = currentVehicles.get(i);

			// Vehicles outside bounds are skipped without a stamp, so a node already showing one
			// of them is swept back to the pool below.
			if (!bounds.contains(rv.x(), rv.y())) {
				continue;
			}

			Id<Vehicle> id = rv.id();
			Visual3DSettings.VehicleStyleSetting setting =
					vehicleStyleCache.computeIfAbsent(id, visualSettings::getStyleForVehicleId);
			Node vehicleNode = vehicleNodes.get(id);
			VehicleState state = vehicleNode != null ? (VehicleState) vehicleNode.getUserData() : null;

			// A changed shape or size needs a different node; size differences under 0.001 count
			// as equal. The old node goes back to the pool under its old key before a matching one
			// is taken.
			if (state != null && (state.setting.style() != setting.style()
					|| Math.abs(state.setting.sizeMultiplier() - setting.sizeMultiplier()) > 0.001)) {
				vehicleNode.setVisible(false);
				returnNodeToPool(vehicleNode);
				vehicleNodes.remove(id);
				vehicleNode = null;
				state = null;
			}

			// A new or swapped vehicle gets a pooled or newly built node and a new VehicleState.
			// Its height comes from the style and the combined global and rule scale, and the Y
			// rotation axis lets setRotate turn it to its heading.
			if (vehicleNode == null) {
				vehicleNode = getPooledNode(setting.style(), setting.sizeMultiplier(), currentGlobalScale);
				state = new VehicleState(id, setting,
						calculateHeight(setting.style(), currentGlobalScale * setting.sizeMultiplier()));
				vehicleNode.setUserData(state);
				vehicleNode.setRotationAxis(Rotate.Y_AXIS);
				vehicleNodes.put(id, vehicleNode);
			} else {
				// Same shape and size, but possibly another colour: the node is kept and only the
				// setting is updated, which leaves its pool key unchanged.
				state.setting = setting;
			}

			state.lastSeenFrame = frame;
			// Scenario Y (north) becomes scene Z; both coordinates are shifted by the bounds
			// centre.
			double x = rv.x() - offsetX;
			double z = rv.y() - offsetY;
			double groundY = groundHeightOnLink(rv, x, z);

			PhongMaterial targetMat;
			// The followed vehicle gets the highlight material and pulls the orbit pivot along
			// every frame. Panning by more than a pixel, resetView or starting a flight ends the
			// following.
			if (followedVehicleId != null && id.equals(followedVehicleId)) {
				targetMat = followedVehicleMaterial;
				pivotTranslate.setX(x);
				pivotTranslate.setZ(z);
				// Keep the orbit pivot on the vehicle's ground height.
				pivotTranslate.setY(groundY);
			} else if (byCongestion) {
				targetMat = getMaterialForColor(
						congestionScale.colorFor(speedRatioOnLink(state, rv)));
			} else {
				targetMat = getMaterialForColor(setting.color());
			}
			// Materials are shared instances, so an identity comparison is enough to skip
			// reapplying an unchanged material to every part of the node.
			if (state.material != targetMat) {
				VehicleGeometryFactory.applyMaterial(vehicleNode, targetMat);
				state.material = targetMat;
			}

			vehicleNode.setTranslateX(x);
			vehicleNode.setTranslateZ(z);
			// Scene Y points down and groundY is already the negated terrain height, so
			// subtracting half the height raises the node's centre. At 120 m ground (groundY
			// -120), a node 3 units high is centred at -121.5.
			vehicleNode.setTranslateY(groundY - state.height / 2.0);

			// The data angle is in radians. It is converted to degrees, negated and shifted by 90
			// for the Y rotation: an angle of 0 gives 90 degrees, and an angle of pi/2 gives 0.
			double targetRot = -Math.toDegrees(rv.angle()) + 90;
			double rot = VehicleMotion.smoothHeading(state.rotation, targetRot,
					state.fresh ? 0 : frameSeconds);
			state.fresh = false;
			// The rotate property is written only on the first placement or when the heading moved
			// by more than 0.05 degrees, which avoids a property change per vehicle on every
			// frame.
			if (Double.isNaN(state.rotation) || Math.abs(rot - state.rotation) > 0.05) {
				vehicleNode.setRotate(rot);
				state.rotation = rot;
			}
			if (!vehicleNode.isVisible()) {
				vehicleNode.setVisible(true);
			}
		}

		// Sweep: nodes not stamped with this frame belong to vehicles that left the data or the
		// bounds; they are hidden and pooled.
		vehiclesToRemoveIds.clear();
		for (Map.Entry<Id<Vehicle>, Node> entry : vehicleNodes.entrySet()) {
			if (((VehicleState) entry.getValue().getUserData()).lastSeenFrame != frame) {
				vehiclesToRemoveIds.add(entry.getKey());
			}
		}
		for (Id<Vehicle> id : vehiclesToRemoveIds) {
			Node removedNode = vehicleNodes.remove(id);
			if (removedNode != null) {
				removedNode.setVisible(false);
				returnNodeToPool(removedNode);
			}
		}
	}

	/**
	 * Ground height under a vehicle, taken from the clipped link profile.
	 * Falls back to terrain if the link is unknown or cannot be clipped.
	 */
	private double groundHeightOnLink(VehicleMovementHandler.RenderableVehicle rv, double x, double z) {
		// A vehicle with no link id, or on a link that is not in this network, stands on the raw
		// terrain.
		Link link = rv.linkId() != null ? network.getLinks().get(rv.linkId()) : null;
		if (link == null) {
			// Terrain height is positive upwards; negating it gives scene Y, where up is negative.
			return -getTerrainHeightAt(x, z);
		}
		// The clipped link profile is computed once per link and kept until rebuild3DNetwork
		// clears the map. computeIfAbsent does not store a null result, so such links are clipped
		// again on every call.
		Network3DRenderer.ClippedLink seg = linkEndHeights.computeIfAbsent(rv.linkId(),
				k -> Network3DRenderer.clip(link, bounds, offsetX, offsetY, this::getTerrainHeightAt));
		if (seg == null) {
			return -getTerrainHeightAt(x, z);
		}
		// Interpolates between the scene heights at the two ends of the clipped link, using the
		// vehicle's scenario position.
		return VehicleMotion.heightOnLink(seg.ax(), seg.ay(), seg.bx(), seg.by(),
				seg.sceneYA(), seg.sceneYB(), rv.x(), rv.y());
	}

	/** Speed ratio of a vehicle on its current link, recomputed when the link changes or time runs backwards. */
	private double speedRatioOnLink(VehicleState state, VehicleMovementHandler.RenderableVehicle rv) {
		// The ratio is fetched once per link visit. A new link, or a time earlier than the last
		// query after a backward jump, fetches the 'speed_diff_rel' attribute at currentTime
		// again; otherwise the value from entering the link is reused.
		if (!Objects.equals(state.speedLinkId, rv.linkId())
				|| currentTime < state.speedQueryTime) {
			state.speedLinkId = rv.linkId();
			state.speedQueryTime = currentTime;
			state.speedRatio = CongestionColorScale.speedRatioFromRelativeLoss(
					scopedRun.getVehicleAttributeFromEventsAtTime(state.id,
							"speed_diff_rel", currentTime));
		}
		return state.speedRatio;
	}

	private Node getPooledNode(Visual3DSettings.VehicleStyle style, double sizeMultiplier, double globalScale) {
		// The pool key leaves out the global scale. renderVehicles empties the pool whenever that
		// scale changes, so pooled nodes match the current scale.
		ArrayDeque<Node> deque = vehiclePool.get(new PoolKey(style, sizeMultiplier));
		double scale = globalScale * sizeMultiplier;
		if (deque != null && !deque.isEmpty()) {
			// pop takes the most recently returned node, in stack order.
			return deque.pop();
		}

		Node newNode;
		// A new node is built at the combined scale; styles without a case of their own get the
		// fancy car.
		switch (style) {
			case BUS -> newNode = VehicleGeometryFactory.createBusNode(scale);
			case TRAIN -> newNode = VehicleGeometryFactory.createTrainNode(scale);
			case BLOCK -> newNode = VehicleGeometryFactory.createBlockNode(scale);
			case CYLINDER -> newNode = VehicleGeometryFactory.createCylinderNode(scale);
			case SPHERE -> newNode = VehicleGeometryFactory.createSphereNode(scale);
			case MINIBUS -> newNode = VehicleGeometryFactory.createMinibusNode(scale);
			case SPORTS_CAR -> newNode = VehicleGeometryFactory.createSportsCarNode(scale);
			case FUTURISTIC_POD -> newNode = VehicleGeometryFactory.createFuturisticPodNode(scale);
			case MOTORCYCLE -> newNode = VehicleGeometryFactory.createMotorcycleNode(scale);
			case FANCY_CAR -> newNode = VehicleGeometryFactory.createFancyCarNode(scale);
			case FANCY_TRUCK -> newNode = VehicleGeometryFactory.createFancyTruckNode(scale);
			case FANCY_MINISHUTTLE -> newNode = VehicleGeometryFactory.createFancyMiniShuttleNode(scale);
			case FANCY_BUS -> newNode = VehicleGeometryFactory.createFancyBusNode(scale);
			case FANCY_VAN -> newNode = VehicleGeometryFactory.createFancyVanNode(scale);
			case CAR -> newNode = VehicleGeometryFactory.createCarNode(scale);
			default -> newNode = VehicleGeometryFactory.createFancyCarNode(scale);
		}
		// New nodes join vehicleGroup at once and stay in it while pooled.
		vehicleGroup.getChildren().add(newNode);
		return newNode;
	}

	/** Height of a vehicle node of the given style; the node is sunk by half of it onto the ground. */
	private double calculateHeight(Visual3DSettings.VehicleStyle style, double finalScale) {
		// Example: a BUS at global scale 8 and rule size 1 is 24 units high and is lifted by 12.
		return switch (style) {
			case BUS -> 3.0 * finalScale;
			case TRAIN -> 3.5 * finalScale;
			case BLOCK -> 3.0 * finalScale;
			case CYLINDER -> 3.0 * finalScale;
			case SPHERE -> 4.0 * finalScale;
			case MINIBUS -> 2.6 * finalScale;
			case SPORTS_CAR -> 1.5 * finalScale;
			case FUTURISTIC_POD -> 2.8 * finalScale;
			case MOTORCYCLE -> 1.3 * finalScale;
			case FANCY_CAR -> 2.0 * finalScale;
			case FANCY_TRUCK -> 3.0 * finalScale;
			case FANCY_MINISHUTTLE -> 2.0 * finalScale;
			case FANCY_BUS -> 2.5 * finalScale;
			case FANCY_VAN -> 1.5 * finalScale;
			case CAR -> 0.0 * finalScale;
			default -> 1.25 * finalScale;
		};
	}

	private void warmUpVehiclePool() {
		// A global scale of exactly 1.0 is replaced by 8.0, the value the side-panel slider starts
		// at (80 / 10).
		if (visualSettings.getVehicleScale() == 1.0) {
			visualSettings.setVehicleScale(8.0);
		}
		double defaultScale = visualSettings.getVehicleScale();
		// Recording the scale here stops the first renderVehicles pass from treating it as a
		// change and throwing the warmed pool away.
		lastKnownVehicleScale = defaultScale;

		if (!vehiclesFromEventsLoaded || scopedRun == null) {
			return;
		}

		// Pre-fill a pool for each style/size combination actually configured.
		Set<PoolKey> used = new LinkedHashSet<>();
		// Only style and size pairs that appear in a configured rule are warmed; vehicles resolved
		// to anything else get their nodes created on demand.
		for (Visual3DSettings.VehicleStyleSetting setting : visualSettings.getVehicleStyleMap().values()) {
			used.add(new PoolKey(setting.style(), setting.sizeMultiplier()));
		}
		for (PoolKey key : used) {
			// Node counts per key: 2500 for the two car styles, 500 for sports car and van, 200
			// for the rest. A single car rule alone creates 2500 hidden nodes before the first
			// frame.
			int limit = switch (key.style()) {
				case SPORTS_CAR, FANCY_VAN -> 500;
				case FANCY_CAR, CAR -> 2500;
				default -> 200;
			};
			for (int slot = 0; slot < limit; slot++) {
				Node node = getPooledNode(key.style(), key.sizeMultiplier(), defaultScale);
				node.setVisible(false);
				// The placeholder state has a null id and a white setting with the pool key's
				// style and size, so returnNodeToPool files the node correctly and clicks on it
				// find no vehicle.
				node.setUserData(new VehicleState(null,
						new Visual3DSettings.VehicleStyleSetting(key.style(), java.awt.Color.WHITE,
								key.sizeMultiplier()), 0.0));
				returnNodeToPool(node);
			}
		}
	}

	private void returnNodeToPool(Node node) {
		if (node == null) return;
		// The key comes from the node's own VehicleState, so a node goes back to the stack for the
		// style and size it was built with.
		Visual3DSettings.VehicleStyleSetting setting = ((VehicleState) node.getUserData()).setting;
		vehiclePool.computeIfAbsent(new PoolKey(setting.style(), setting.sizeMultiplier()),
				k -> new ArrayDeque<>()).push(node);
	}

	private void renderTrains() {
		// Unlike vehicles, hidden or missing trains are removed from the scene entirely, not
		// pooled.
		if (!trainStatesLoaded || !showTrains || mainPanel.getTrainStatesManager() == null) {
			trainGroup.getChildren().clear();
			trainNodes.clear();
			return;
		}

		// Positions exist per whole second, and the train is interpolated between the two samples
		// around currentTime. At 100.25 s it uses 100 and 101 with a fraction of 0.25.
		double timeFloor = Math.floor(currentTime);
		double fraction = currentTime - timeFloor;
		double timeCeil = timeFloor + 1.0;

		// --- Fetch Data ---
		List<TrainStatesProcessing.RenderableTrain> trainsCurrent =
				mainPanel.getTrainStatesManager().getTrainPositionsAtTime(timeFloor);
		// Each train id may appear only once in this list, because Collectors.toMap below throws
		// IllegalStateException on a duplicate key.
		List<TrainStatesProcessing.RenderableTrain> trainsNext =
				mainPanel.getTrainStatesManager().getTrainPositionsAtTime(timeCeil);

		// Map for fast O(1) lookup of next state
		Map<Id<Vehicle>, TrainStatesProcessing.RenderableTrain> nextMap = trainsNext.stream()
				.collect(Collectors.toMap(TrainStatesProcessing.RenderableTrain::id, t -> t));

		// --- Main Render Loop ---
		Set<Id<Vehicle>> visibleTrainIds = new HashSet<>();

		for (TrainStatesProcessing.RenderableTrain currentTrain : trainsCurrent) {
			// The id is marked visible before the checks below, so a train skipped in this pass
			// keeps its previous mesh instead of being removed.
			visibleTrainIds.add(currentTrain.id());
			TrainStatesProcessing.RenderableTrain nextTrain = nextMap.get(currentTrain.id());

			// 1. Build Rail Path
			List<MStudioCoord> railPath = new ArrayList<>();
			List<Id<Link>> combinedLinkIds = new ArrayList<>();

			if (currentTrain.occupiedLinks() != null) {
				combinedLinkIds.addAll(currentTrain.occupiedLinks());
			}

			// Links the train reaches in the next second are added after the current last link:
			// current [L1, L2] and next [L2, L3, L4] give [L1, L2, L3, L4]. If the current last
			// link is missing from the next list, or is its last entry, nothing is added.
			if (nextTrain != null && nextTrain.occupiedLinks() != null) {
				List<Id<Link>> links1 = nextTrain.occupiedLinks();

				if (!combinedLinkIds.isEmpty()) {
					Id<Link> lastId = combinedLinkIds.get(combinedLinkIds.size() - 1);
					int idx = links1.indexOf(lastId);
					if (idx != -1 && idx < links1.size() - 1) {
						combinedLinkIds.addAll(links1.subList(idx + 1, links1.size()));
					}
				}
			}

			// 2. Resolve Geometry
			for (Id<Link> linkId : combinedLinkIds) {
				// The path takes the to-node of each known link, and the first link's from-node is
				// put in front below, giving a polyline from the start of the first link to the
				// end of the last. Links missing from the network are skipped.
				Link link = network.getLinks().get(linkId);
				if (link != null) railPath.add(link.getToNode().getCoord());
			}

			if (railPath.isEmpty()) continue;

			// combinedLinkIds cannot be empty here, because railPath has at least one point.
			Link firstLink = network.getLinks().get(combinedLinkIds.get(0));
			if (firstLink != null) railPath.add(0, firstLink.getFromNode().getCoord());

			// 3. Interpolate head and tail
			MStudioCoord targetHead;
			MStudioCoord targetTail;

			// Without a sample for the next second, the train stays at its current head and tail.
			if (nextTrain != null) {
				targetHead = interpolateCoord(currentTrain.head(), nextTrain.head(), fraction);
				targetTail = interpolateCoord(currentTrain.tail(), nextTrain.tail(), fraction);
			} else {
				targetHead = currentTrain.head();
				targetTail = currentTrain.tail();
			}

			// 4. Project to Rails
			ProjectedPoint snappedHead = projectToPath(targetHead, railPath);
			// Head and tail snap to the nearest point on the rail polyline, so the body follows
			// the track even when the straight-line interpolation cuts a curve.
			ProjectedPoint snappedTail = projectToPath(targetTail, railPath);

			// 5. Build Spine
			List<Point3D> spinePoints = new ArrayList<>();
			spinePoints.add(coordsTo3D(snappedTail.coord));

			// Segment k runs from path vertex k to k + 1, so the vertices strictly between tail
			// and head are k_tail + 1 through k_head. Tail on segment 0 and head on segment 2 add
			// vertices 1 and 2.
			int startIndex = snappedTail.segmentIndex + 1;
			int endIndex = snappedHead.segmentIndex;

			for (int i = startIndex; i <= endIndex; i++) {
				if (i < railPath.size()) spinePoints.add(coordsTo3D(railPath.get(i)));
			}

			Point3D head3D = coordsTo3D(snappedHead.coord);
			// The head is added unless the last spine point already lies within 0.05 units of it,
			// so there is no near-zero final segment.
			if (spinePoints.get(spinePoints.size() - 1).distance(head3D) > 0.05) spinePoints.add(head3D);

			// A train whose head and tail snapped to the same point has no length to extrude and
			// is skipped in this pass.
			if (spinePoints.size() < 2) continue;

			Visual3DSettings.TrainStyleSetting setting = visualSettings.getStyleForTrainId(currentTrain.id());
			Visual3DSettings.TrainStyle style = setting.style();

			// 6. Size Logic
			double globalScale = visualSettings.getTrainScale();
			double loadFactor = setting.sizeMultiplier();
			double finalScale = globalScale * loadFactor;

			// The base cross-section is 3.0 wide and 3.5 high and is replaced for four styles; the
			// values match the style manager preview.
			double width = 3.0 * finalScale;
			double height = 3.5 * finalScale;

			if (style == Visual3DSettings.TrainStyle.TRAIN_HIGHSPEED || style == Visual3DSettings.TrainStyle.TRAIN_ICE) {
				height = 3.8 * finalScale;
				width = 3.2 * finalScale;
			} else if (style == Visual3DSettings.TrainStyle.TRAIN_SBB_DOUBLE) {
				height = 4.6 * finalScale;
				width = 3.0 * finalScale;
			} else if (style == Visual3DSettings.TrainStyle.TRAIN_CARGO) {
				height = 3.2 * finalScale;
				width = 3.0 * finalScale;
			}

			// A new mesh is built on every pass; an existing MeshView only takes the new mesh, so
			// its node and material stay.
			MeshView tempView = TrainGeometryFactory.createExtrudedTrainMesh(spinePoints, width, height, style, finalScale);
			Mesh newMesh = tempView.getMesh();

			PhongMaterial mat;
			// The followed train gets the highlight material and moves the pivot to its head on
			// the terrain.
			if (followedVehicleId != null && currentTrain.id().equals(followedVehicleId)) {
				mat = followedVehicleMaterial;
				pivotTranslate.setX(head3D.getX());
				pivotTranslate.setZ(head3D.getZ());
				pivotTranslate.setY(head3D.getY());
			} else {
				Color baseColor = awtToFxColor(setting.color());
				// A rule colour of exactly DARK_GRAY is replaced per style: white smoke for
				// high-speed and ICE, light grey for double-deck, dark red-brown for cargo. Other
				// styles keep the grey.
				if (setting.color().equals(java.awt.Color.DARK_GRAY)) {
					if (style == Visual3DSettings.TrainStyle.TRAIN_HIGHSPEED) baseColor = Color.WHITESMOKE;
					else if (style == Visual3DSettings.TrainStyle.TRAIN_ICE) baseColor = Color.WHITESMOKE;
					else if (style == Visual3DSettings.TrainStyle.TRAIN_SBB_DOUBLE) baseColor = Color.rgb(220, 220, 220);
					else if (style == Visual3DSettings.TrainStyle.TRAIN_CARGO) baseColor = Color.rgb(100, 40, 40);
				}
				mat = trainMaterialCache.computeIfAbsent(baseColor, Network3DRenderer::matte);
			}

			Node existingNode = trainNodes.get(currentTrain.id());

			if (existingNode instanceof MeshView) {
				((MeshView) existingNode).setMesh(newMesh);
				if (((MeshView) existingNode).getMaterial() != mat) {
					((MeshView) existingNode).setMaterial(mat);
				}
			} else {
				tempView.setMaterial(mat);
				// The id as user data lets onMouseClicked recognise a clicked train.
				tempView.setUserData(currentTrain.id());
				trainGroup.getChildren().add(tempView);
				trainNodes.put(currentTrain.id(), tempView);
			}
		}

		// Trains missing at the floor second are removed from both the scene and the map.
		trainNodes.entrySet().removeIf(entry -> {
			if (!visibleTrainIds.contains(entry.getKey())) {
				trainGroup.getChildren().remove(entry.getValue());
				return true;
			}
			return false;
		});
	}

    /**
     * distance holds the squared distance from projectToPath; it is fit for comparing, not a
     * length.
     */
    private record ProjectedPoint(MStudioCoord coord, int segmentIndex, double distance) {}

	private MStudioCoord interpolateCoord(MStudioCoord a, MStudioCoord b, double t) {
		// Linear blend: t = 0 gives a, t = 1 gives b, and t = 0.25 a point a quarter of the way
		// from a to b.
		return new MStudioCoord(a.getX() + (b.getX() - a.getX()) * t, a.getY() + (b.getY() - a.getY()) * t);
	}


    /**
     * Checks every segment of the path and keeps the closest projection. A path with fewer than
     * two points has no segments, so p itself is returned with segment 0 and distance
     * Double.MAX_VALUE.
     */
    private ProjectedPoint projectToPath(MStudioCoord p, List<MStudioCoord> path) {
        double minDstSq = Double.MAX_VALUE;
        MStudioCoord bestPoint = p;
        int bestSegmentIndex = 0;
        
        for (int i = 0; i < path.size() - 1; i++) {
            MStudioCoord a = path.get(i);
            MStudioCoord b = path.get(i + 1);
            
            // Find the closest point on this segment
            MStudioCoord proj = getClosestPointOnSegment(p, a, b);
            
            // Squared distance, only used for comparison
            double dstSq = (proj.getX() - p.getX()) * (proj.getX() - p.getX()) +
                           (proj.getY() - p.getY()) * (proj.getY() - p.getY());
            
            // Strict less-than keeps the earlier segment on a tie, e.g. at a shared vertex.
            if (dstSq < minDstSq) {
                minDstSq = dstSq;
                bestPoint = proj;
                bestSegmentIndex = i;
            }
        }
        return new ProjectedPoint(bestPoint, bestSegmentIndex, minDstSq);
    }

    private MStudioCoord getClosestPointOnSegment(MStudioCoord p, MStudioCoord a, MStudioCoord b) {
        double ax = a.getX();
        double ay = a.getY();
        double bx = b.getX();
        double by = b.getY();
        double px = p.getX();
        double py = p.getY();

        double bapx = px - ax;
        double bapy = py - ay;
        double bax = bx - ax;
        double bay = by - ay;

        // delta is the position of p's projection along the line from a to b, in units of the
        // segment length; values outside [0, 1] clamp to an endpoint. a(0,0), b(10,0), p(4,3) give
        // delta 0.4 and the point (4,0); p(-2,1) gives a.
        double delta = (bapx * bax + bapy * bay) / (bax * bax + bay * bay);

        if (delta <= 0.0) return a;
        if (delta >= 1.0) return b;
        
        return new MStudioCoord(ax + delta * bax, ay + delta * bay);
    }

    private void openLinkStyleManager() {
        // 1. Create Dialog
        JDialog dialog = new JDialog(this, "Link Style Manager", true);
        dialog.setSize(850, 550);
        dialog.setLocationRelativeTo(this);
        
        // As in the train manager, mainPanel here is the dialog's panel, not the studio panel.
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // --- LEFT SIDE: 3D PREVIEW ---
        JFXPanel previewPanel = new JFXPanel();
        previewPanel.setBorder(BorderFactory.createTitledBorder("Link Style Preview"));
        previewPanel.setPreferredSize(new Dimension(300, 300));

        // --- RIGHT SIDE: MANAGEMENT ---
        JPanel rightPanel = new JPanel(new BorderLayout(10, 10));
        
        // List of existing rules
        JPanel ruleListPanel = new JPanel();
        ruleListPanel.setLayout(new BoxLayout(ruleListPanel, BoxLayout.Y_AXIS));

        // Input Fields
        JPanel addPanel = new JPanel();
        addPanel.setLayout(new BoxLayout(addPanel, BoxLayout.Y_AXIS));
        addPanel.setBorder(BorderFactory.createTitledBorder("Add / Update Link Rule"));
        
        // Mode (Editable Combo)
        String[] suggestions = {"car", "rail", "pt", "bus", "bike", "walk", "*rail*", "*highway*", "* (All Others)"};
        // The suggestions include wildcard patterns. The last entry stands for the default rule,
        // and the Add button turns it into '*'.
        JComboBox<String> modeCombo = new JComboBox<>(suggestions);
        modeCombo.setEditable(true); // Allow manual typing
        
        // Geometry
        JComboBox<Visual3DSettings.LinkGeometry> geometryCombo = new JComboBox<>(Visual3DSettings.LinkGeometry.values());
        
        // Color
        JButton colorButton = new JButton("Color");
        // A one-element array, so the colour button and the row-click lambdas can replace the
        // chosen colour that the preview and the Add button read.
        final java.awt.Color[] selectedColor = { java.awt.Color.GRAY };
        JPanel colorPreview = new JPanel();
        colorPreview.setBackground(selectedColor[0]);
        colorPreview.setPreferredSize(new Dimension(20, 20));
        colorPreview.setBorder(BorderFactory.createLineBorder(java.awt.Color.DARK_GRAY));
        
        // Width
        JSpinner widthSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.1, 10.0, 0.1));

        // --- PREVIEW GENERATION LOGIC (JavaFX) ---
        final Group linkPreviewGroup = new Group();
        final Rotate rotateX = new Rotate(30, Rotate.X_AXIS);
        final Rotate rotateY = new Rotate(-45, Rotate.Y_AXIS);
        final double[] mouseOldX = new double[1];
        final double[] mouseOldY = new double[1];

        // The preview scene is built on the FX thread before the first updatePreview post runs,
        // because runLater keeps the order of submission.
        Platform.runLater(() -> {
            // Initialize 3D Scene
            Group preview3DRoot = new Group();
            PerspectiveCamera previewCamera = new PerspectiveCamera(true);
            previewCamera.setNearClip(0.1);
            previewCamera.setFarClip(1000);
            previewCamera.setTranslateZ(-50);

            // Lighting
            AmbientLight ambient = new AmbientLight(Color.rgb(150, 150, 150));
            PointLight mainLight = new PointLight(Color.WHITE);
            mainLight.setTranslateZ(-50);
            mainLight.setTranslateY(-50);
            
            preview3DRoot.getChildren().addAll(ambient, mainLight, linkPreviewGroup);
            linkPreviewGroup.getTransforms().addAll(rotateX, rotateY);

            SubScene subScene = new SubScene(preview3DRoot, 300, 300, true, SceneAntialiasing.BALANCED);
            subScene.setFill(Color.GHOSTWHITE);
            subScene.setCamera(previewCamera);
            
            StackPane layoutPane = new StackPane();
            layoutPane.getChildren().add(subScene);
            subScene.widthProperty().bind(layoutPane.widthProperty());
            subScene.heightProperty().bind(layoutPane.heightProperty());
            
            Scene mainScene = new Scene(layoutPane);
            
            // Mouse Controls for Preview
            subScene.setOnMousePressed(me -> onLinkStylePress(mouseOldX, mouseOldY, me));
            subScene.setOnMouseDragged(me -> onLinkStyleDrag(rotateY, mouseOldX, rotateX, mouseOldY, me));

            previewPanel.setScene(mainScene);
        });

        // Preview Updater
        Runnable updatePreview = () -> {
            // The editors are read on the EDT; the FX lambda then rebuilds the preview from
            // scratch with those values.
            Visual3DSettings.LinkGeometry geo = (Visual3DSettings.LinkGeometry) geometryCombo.getSelectedItem();
            double widthMult = (Double) widthSpinner.getValue();
            Color fxColor = awtToFxColor(selectedColor[0]);

            Platform.runLater(() -> {
                linkPreviewGroup.getChildren().clear();
                Node linkNode = createLinkNodeForPreview(geo, fxColor, widthMult);
                linkPreviewGroup.getChildren().add(linkNode);
            });
        };

        // Listeners for Preview
        geometryCombo.addActionListener(e -> updatePreview.run());
        widthSpinner.addChangeListener(e -> updatePreview.run());
        colorButton.addActionListener(e -> {
            java.awt.Color newColor = JColorChooser.showDialog(dialog, "Choose Link Color", selectedColor[0]);
            if (newColor != null) {
                selectedColor[0] = newColor;
                colorPreview.setBackground(newColor);
                updatePreview.run();
            }
        });
        
        // Add Button Action
        JButton addButton = new JButton("Add/Update");
        addButton.addActionListener(e -> {
            Object selectedItem = modeCombo.getSelectedItem();
            String rawMode = (String) selectedItem;
            // ' (All Others)' is removed and a blank mode becomes '*': '* (All Others)' gives '*',
            // and '*rail*' stays as typed.
            String mode = rawMode.replace(" (All Others)", "");
            
            // An empty mode falls back to the default rule
            if (mode.trim().isEmpty()) mode = "*";

            Visual3DSettings.LinkGeometry geo = (Visual3DSettings.LinkGeometry) geometryCombo.getSelectedItem();
            Visual3DSettings.LinkStyleSetting newSetting = new Visual3DSettings.LinkStyleSetting(
                geo,
                selectedColor[0],
                (double) widthSpinner.getValue()
            );
            
            // Link rules change geometry, so the whole network is rebuilt on the FX thread.
            visualSettings.setLinkStyle(mode, newSetting);
            Platform.runLater(this::rebuild3DNetwork);
            refreshLinkStyleRules(ruleListPanel, modeCombo, geometryCombo, widthSpinner, colorPreview, selectedColor, updatePreview);
        });

        JPanel row1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        row1.add(new JLabel("Mode (supports *wildcard*):"));
        row1.add(modeCombo);

        JPanel row2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        row2.add(new JLabel("Geometry:"));
        row2.add(geometryCombo);

        JPanel row3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        row3.add(new JLabel("Width:"));
        row3.add(widthSpinner);
        row3.add(colorButton);
        row3.add(colorPreview);
        row3.add(Box.createHorizontalStrut(10));
        row3.add(addButton);

        addPanel.add(row1);
        addPanel.add(row2);
        addPanel.add(row3);

        rightPanel.add(addPanel, BorderLayout.NORTH);
        rightPanel.add(new JScrollPane(ruleListPanel), BorderLayout.CENTER);
        
        // Assembly
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, previewPanel, rightPanel);
        splitPane.setDividerLocation(350);
        mainPanel.add(splitPane, BorderLayout.CENTER);

        dialog.setContentPane(mainPanel);
        refreshLinkStyleRules(ruleListPanel, modeCombo, geometryCombo, widthSpinner, colorPreview, selectedColor, updatePreview);
        
        // Initial preview
        SwingUtilities.invokeLater(updatePreview);
        
        dialog.setVisible(true);
    }

    private void refreshLinkStyleRules(JPanel panel, JComboBox<String> modeCombo, JComboBox<Visual3DSettings.LinkGeometry> geoCombo, 
                                       JSpinner widthSpinner, JPanel colorPreview, java.awt.Color[] selectedColor, Runnable updatePreview) {
        panel.removeAll();
        // Rows follow the settings map's own iteration order, while the train and vehicle lists
        // are sorted by prefix.
        visualSettings.getLinkStyleMap().entrySet().stream().forEach(entry -> {
            String mode = entry.getKey();
            Visual3DSettings.LinkStyleSetting s = entry.getValue();
            
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
            row.setBorder(BorderFactory.createEtchedBorder());
            row.setCursor(new Cursor(Cursor.HAND_CURSOR));
            row.setBackground(java.awt.Color.WHITE);

            JLabel colLabel = new JLabel("■");
            colLabel.setFont(new Font("SansSerif", Font.BOLD, 20));
            colLabel.setForeground(s.color());

            // Both '*' and an empty key are shown as the default rule and select '* (All Others)'
            // when clicked.
            String modeDisplay = ("*".equals(mode) || "".equals(mode)) ? "Default (*)" : mode;
            // The mode column is padded to 12 characters and drawn in a monospaced font, so the
            // columns line up across rows.
            JLabel infoLabel = new JLabel(String.format("Mode: %-12s | %s | Width: %.1fx", 
                modeDisplay, s.geometry(), s.widthMultiplier()));
            infoLabel.setFont(new Font("Monospaced", Font.PLAIN, 12));

            JButton delBtn = new JButton("Delete");
            delBtn.setMargin(new Insets(2, 5, 2, 5));
            
            delBtn.addActionListener(ev -> {
                // Deleting a rule also rebuilds the network, so links that used it are drawn
                // again.
                visualSettings.removeLinkStyle(mode);
                Platform.runLater(this::rebuild3DNetwork);
                refreshLinkStyleRules(panel, modeCombo, geoCombo, widthSpinner, colorPreview, selectedColor, updatePreview);
            });

            row.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    String modeToSelect = ("*".equals(mode) || "".equals(mode)) ? "* (All Others)" : mode;
                    modeCombo.setSelectedItem(modeToSelect);
                    geoCombo.setSelectedItem(s.geometry());
                    selectedColor[0] = s.color();
                    colorPreview.setBackground(s.color());
                    widthSpinner.setValue(s.widthMultiplier());
                    updatePreview.run();
                }
            });

            row.add(colLabel);
            row.add(infoLabel);
            row.add(Box.createHorizontalGlue());
            row.add(delBtn);

            // Caps the row height so BoxLayout does not stretch the rows into the free space.
            row.setMaximumSize(new Dimension(Short.MAX_VALUE, 45));
            panel.add(row);
            panel.add(Box.createVerticalStrut(2));
        });
        
        panel.revalidate();
        panel.repaint();
    }

    private Node createLinkNodeForPreview(Visual3DSettings.LinkGeometry geo, Color color, double widthMult) {
        // A fixed 40-unit stretch along Z. The width is 3.5 times the rule's multiplier, so a
        // multiplier of 2 gives 7.
        double length = 40; // Fixed length for preview
        double baseWidth = 3.5;
        double w = baseWidth * widthMult;
        
        PhongMaterial mat = Network3DRenderer.matte(color);
        Group group = new Group();

        if (geo == Visual3DSettings.LinkGeometry.RAIL_TRACK) {
            double sleeperLen = w * 1.2;
            double sleeperFreq = 2.0;
            // Sleepers every 2 units: 40 / 2 = 20 gaps, so 21 sleepers from z -20 to +20, each 1.2
            // times the track width long.
            int sleeperCount = (int)(length / sleeperFreq);
            for(int i=0; i<=sleeperCount; i++) {
                javafx.scene.shape.Box sl = new javafx.scene.shape.Box(sleeperLen, 0.4, 0.6); sl.setMaterial(mat);
                sl.setTranslateZ(-length/2 + i*sleeperFreq);
                group.getChildren().add(sl);
            }
            PhongMaterial railMat = Network3DRenderer.matte(color.brighter());
            javafx.scene.shape.Box r1 = new javafx.scene.shape.Box(0.3, 0.3, length); r1.setMaterial(railMat);
            // The rails sit at ±0.3 of the width and 0.4 up (negative Y), on top of the sleepers,
            // in a brighter shade of the colour.
            r1.setTranslateX(-w*0.3); r1.setTranslateY(-0.4);
            javafx.scene.shape.Box r2 = new javafx.scene.shape.Box(0.3, 0.3, length); r2.setMaterial(railMat);
            r2.setTranslateX(w*0.3); r2.setTranslateY(-0.4);
            group.getChildren().addAll(r1, r2);

        } else {
            // Every other geometry is previewed as the same flat box of width w.
            javafx.scene.shape.Box b = new javafx.scene.shape.Box(w, 0.5, length);
            b.setMaterial(mat);
            group.getChildren().add(b);
        }
        return group;
    }


    /** Opens the modal dialog that edits the per-prefix vehicle style rules with a rotatable 3D preview. */
    private void openVehicleStyleManager() {
        JDialog dialog = new JDialog(this, "Vehicle Style Manager", true);
        dialog.setSize(900, 720);
        dialog.setLocationRelativeTo(this);
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JFXPanel previewPanel = new JFXPanel();
        previewPanel.setBorder(BorderFactory.createTitledBorder("3D Preview"));
        previewPanel.setPreferredSize(new Dimension(300, 300));

        JPanel rightPanel = new JPanel(new BorderLayout(10, 10));
        JPanel ruleListPanel = new JPanel();
        ruleListPanel.setLayout(new BoxLayout(ruleListPanel, BoxLayout.Y_AXIS));

        JPanel addPanel = new JPanel();
        addPanel.setLayout(new BoxLayout(addPanel, BoxLayout.Y_AXIS));
        addPanel.setBorder(BorderFactory.createTitledBorder("Add / Update Rule"));

        // The prefix list is used as detected; unlike the train manager, detection is not retried
        // here, so without vehicle data the box starts empty.
        JComboBox<String> prefixCombo = new JComboBox<>(detectedVehiclePrefixes.toArray(new String[0]));
        prefixCombo.setEditable(true);
        JComboBox<Visual3DSettings.VehicleStyle> styleCombo = new JComboBox<>(Visual3DSettings.VehicleStyle.values());
        JSpinner sizeSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0.1, 10.0, 0.1));
        JButton colorButton = new JButton("Color");
        java.awt.Color[] selectedColor = { java.awt.Color.GREEN };
        JPanel colorPreview = new JPanel();
        colorPreview.setBackground(selectedColor[0]);
        colorPreview.setPreferredSize(new Dimension(20, 20));
        colorPreview.setBorder(BorderFactory.createLineBorder(java.awt.Color.DARK_GRAY));

        Group vehiclePreviewGroup = new Group();
        Rotate rotateX = new Rotate(-20.0, Rotate.X_AXIS);
        Rotate rotateY = new Rotate(-45.0, Rotate.Y_AXIS);
        double[] mouseOldX = new double[1], mouseOldY = new double[1];

        javafx.application.Platform.runLater(() -> {
            Group preview3DRoot = new Group();
            PerspectiveCamera previewCamera = new PerspectiveCamera(true);
            previewCamera.setNearClip(0.1);
            previewCamera.setFarClip(1000.0);
            previewCamera.setTranslateZ(-25);

            AmbientLight ambient = new AmbientLight(Color.rgb(150, 150, 150));
            PointLight mainLight = new PointLight(Color.WHITE);
            mainLight.setTranslateZ(-100); mainLight.setTranslateY(-100);
            preview3DRoot.getChildren().addAll(ambient, mainLight, vehiclePreviewGroup);

            vehiclePreviewGroup.getTransforms().addAll(rotateX, rotateY);

            SubScene subScene = new SubScene(preview3DRoot, 300, 300, true, SceneAntialiasing.BALANCED);
            subScene.setFill(Color.GHOSTWHITE);
            subScene.setCamera(previewCamera);

            StackPane layoutPane = new StackPane();
            layoutPane.getChildren().add(subScene);
            subScene.widthProperty().bind(layoutPane.widthProperty());
            subScene.heightProperty().bind(layoutPane.heightProperty());
            Scene mainScene = new Scene(layoutPane);

            // Dragging the preview rotates the vehicle
            subScene.setOnMousePressed(e -> onVehicleStylePress(mouseOldX, mouseOldY, e));
            subScene.setOnMouseDragged(e -> onVehicleStyleDrag(rotateY, mouseOldX, rotateX, mouseOldY, e));

            previewPanel.setScene(mainScene);
        });

        Runnable updatePreview = () -> {
            Visual3DSettings.VehicleStyle style = (Visual3DSettings.VehicleStyle) styleCombo.getSelectedItem();
            double size = (Double) sizeSpinner.getValue();
            javafx.scene.paint.Color fxColor = awtToFxColor(selectedColor[0]);

            // The preview node is built at the rule size alone, without the global vehicle scale,
            // so the camera at -25 frames it the same way at any global scale.
            javafx.application.Platform.runLater(() -> {
                javafx.scene.Node vehicleNode;
                switch (style) {
                case BUS: vehicleNode = VehicleGeometryFactory.createBusNode(size); break;
                case TRAIN: vehicleNode = VehicleGeometryFactory.createTrainNode(size); break;
                case BLOCK: vehicleNode = VehicleGeometryFactory.createBlockNode(size); break;
                case CYLINDER: vehicleNode = VehicleGeometryFactory.createCylinderNode(size); break;
                case SPHERE: vehicleNode = VehicleGeometryFactory.createSphereNode(size); break;
                case MINIBUS: vehicleNode = VehicleGeometryFactory.createMinibusNode(size); break;
                case SPORTS_CAR: vehicleNode = VehicleGeometryFactory.createSportsCarNode(size); break;
                case FUTURISTIC_POD: vehicleNode = VehicleGeometryFactory.createFuturisticPodNode(size); break;
                case MOTORCYCLE: vehicleNode = VehicleGeometryFactory.createMotorcycleNode(size); break;
                case FANCY_CAR: vehicleNode = VehicleGeometryFactory.createFancyCarNode(size); break;
                case FANCY_TRUCK: vehicleNode = VehicleGeometryFactory.createFancyTruckNode(size); break;
                case FANCY_MINISHUTTLE: vehicleNode = VehicleGeometryFactory.createFancyMiniShuttleNode(size); break;
                case FANCY_BUS: vehicleNode = VehicleGeometryFactory.createFancyBusNode(size); break;
                case FANCY_VAN: vehicleNode = VehicleGeometryFactory.createFancyVanNode(size); break;
                case CAR: vehicleNode = VehicleGeometryFactory.createCarNode(size); break;
                default: vehicleNode = VehicleGeometryFactory.createFancyCarNode(size); break;
                }
                PhongMaterial mat = de.quavario.studio.visualize3d.Network3DRenderer.matte(fxColor);
                VehicleGeometryFactory.applyMaterial(vehicleNode, mat);
                vehiclePreviewGroup.getChildren().setAll(vehicleNode);
            });
        };

        styleCombo.addActionListener(e -> updatePreview.run());
        sizeSpinner.addChangeListener(e -> updatePreview.run());
        colorButton.addActionListener(e -> {
            java.awt.Color newColor = JColorChooser.showDialog(dialog, "Choose Vehicle Color", selectedColor[0]);
            if (newColor != null) { selectedColor[0] = newColor; colorPreview.setBackground(newColor); updatePreview.run(); }
        });
        JButton addButton = new JButton("Add/Update");
        addButton.addActionListener(e -> {
            // '* (All Vehicles)' becomes '*', the default rule key; typed prefixes are used
            // unchanged.
            String prefix = ((String) prefixCombo.getSelectedItem()).replace(" (All Vehicles)", "");
            Visual3DSettings.VehicleStyle style = (Visual3DSettings.VehicleStyle) styleCombo.getSelectedItem();
            double size = (Double) sizeSpinner.getValue();
            Visual3DSettings.VehicleStyleSetting newSetting = new Visual3DSettings.VehicleStyleSetting(style, selectedColor[0], size);
            visualSettings.setVehicleStyle(prefix, newSetting);
            refreshVehicleStyleRules(ruleListPanel, prefixCombo, styleCombo, sizeSpinner, colorPreview, selectedColor, updatePreview);
        });

        JPanel row1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        row1.add(new JLabel("Prefix:")); row1.add(prefixCombo);
        JPanel row2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        row2.add(new JLabel("Shape:")); row2.add(styleCombo);
        JPanel row3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        row3.add(new JLabel("Size:")); row3.add(sizeSpinner); row3.add(colorButton); row3.add(colorPreview); row3.add(Box.createHorizontalStrut(10)); row3.add(addButton);
        addPanel.add(row1); addPanel.add(row2); addPanel.add(row3);

        rightPanel.add(addPanel, BorderLayout.NORTH);
        rightPanel.add(new JScrollPane(ruleListPanel), BorderLayout.CENTER);
        // The colour panel sits below the rule list and writes to the same settings object.
        rightPanel.add(createVehicleColorPanel(dialog), BorderLayout.SOUTH);
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, previewPanel, rightPanel);
        splitPane.setDividerLocation(350);
        mainPanel.add(splitPane, BorderLayout.CENTER);
        dialog.setContentPane(mainPanel);

        refreshVehicleStyleRules(ruleListPanel, prefixCombo, styleCombo, sizeSpinner, colorPreview, selectedColor, updatePreview);
        SwingUtilities.invokeLater(updatePreview);
        dialog.setVisible(true);
    }

    /** Colour panel of the vehicle style manager dialog: picks whether a vehicle keeps its style rule colour or changes colour with its congestion, and edits the stops of the congestion colour scale. */
    private JPanel createVehicleColorPanel(JDialog dialog) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder("Vehicle Colour"));

        JRadioButton byRule = new JRadioButton("By style rule");
        JRadioButton byCongestion = new JRadioButton("By congestion (speed / freespeed)");
        byCongestion.setToolTipText("<html>Speed on the current link divided by the link's freespeed:<br>0 % = standing, 100 % = freespeed. Shape and size still come from the style rules;<br>the followed vehicle keeps its highlight colour.</html>");
        ButtonGroup group = new ButtonGroup();
        group.add(byRule);
        group.add(byCongestion);
        // The radio buttons start from the current mode; clicking one changes the setting at once,
        // without an Add step.
        boolean congestionNow = visualSettings.getVehicleColorMode() == Visual3DSettings.VehicleColorMode.CONGESTION;
        byRule.setSelected(!congestionNow);
        byCongestion.setSelected(congestionNow);
        byRule.addActionListener(e -> visualSettings.setVehicleColorMode(Visual3DSettings.VehicleColorMode.STYLE_RULE));
        byCongestion.addActionListener(e -> visualSettings.setVehicleColorMode(Visual3DSettings.VehicleColorMode.CONGESTION));
        JPanel modeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        modeRow.add(byRule);
        modeRow.add(byCongestion);
        panel.add(modeRow);

        // The scale itself: a gradient bar for the overall impression ...
        JPanel gradientBar = new JPanel() {
            private static final long serialVersionUID = 1L;
            @Override protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                // The scale is read on every paint, so a repaint after an edit shows the new
                // colours.
                CongestionColorScale scale = visualSettings.getCongestionColorScale();
                int w = getWidth(), h = getHeight();
                for (int x = 0; x < w; x++) {
                    // Column x samples the ratio x / (w - 1), from 0 at the left edge to 1 at the
                    // right; for w = 101, column 50 shows ratio 0.5. A width of 0 or 1 samples
                    // only ratio 0.
                    g.setColor(scale.colorFor(w <= 1 ? 0.0 : (double) x / (w - 1)));
                    g.drawLine(x, 0, x, h);
                }
                g.setColor(java.awt.Color.DARK_GRAY);
                g.drawRect(0, 0, w - 1, h - 1);
            }
        };
        gradientBar.setPreferredSize(new Dimension(300, 18));
        gradientBar.setMaximumSize(new Dimension(Short.MAX_VALUE, 18));
        JPanel barRow = new JPanel(new BorderLayout(5, 0));
        barRow.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
        barRow.add(new JLabel("0 % (standing)"), BorderLayout.WEST);
        barRow.add(gradientBar, BorderLayout.CENTER);
        barRow.add(new JLabel("100 % (freespeed)"), BorderLayout.EAST);
        panel.add(barRow);

        // ... and the stops themselves, editable in place. The editing list is rebuilt whenever a row is deleted, a stop is added or the scale gets reset.
        List<double[]> ratios = new ArrayList<>();
        // Parallel lists of one-element arrays: each row's listeners write into their own array,
        // and indexOf on arrays matches by identity, so Delete finds its own row even when two
        // stops share a ratio.
        List<java.awt.Color[]> colors = new ArrayList<>();
        JPanel stopsPanel = new JPanel();
        stopsPanel.setLayout(new BoxLayout(stopsPanel, BoxLayout.Y_AXIS));
        // Builds a new scale from the lists in their current order and stores it; every spinner,
        // colour or delete edit goes through here.
        Runnable apply = () -> {
            List<CongestionColorScale.Stop> stops = new ArrayList<>();
            for (int i = 0; i < ratios.size(); i++) {
                stops.add(new CongestionColorScale.Stop(ratios.get(i)[0], colors.get(i)[0]));
            }
            visualSettings.setCongestionColorScale(new CongestionColorScale(stops));
            gradientBar.repaint();
        };
        // An array holder, so the rebuild lambda can refer to itself from its Delete buttons.
        Runnable[] rebuild = new Runnable[1];
        // Copies the stored stops into the editing lists and throws away their previous contents.
        Runnable loadFromSettings = () -> {
            ratios.clear();
            colors.clear();
            for (CongestionColorScale.Stop st : visualSettings.getCongestionColorScale().getStops()) {
                ratios.add(new double[]{ st.ratio() });
                colors.add(new java.awt.Color[]{ st.color() });
            }
        };
        rebuild[0] = () -> {
            stopsPanel.removeAll();
            for (int i = 0; i < ratios.size(); i++) {
                double[] ratio = ratios.get(i);
                java.awt.Color[] color = colors.get(i);
                JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 1));
                row.add(new JLabel("At"));
                // Percent spinner from 0 to 100 in steps of 5, seeded with the rounded ratio: 0.37
                // shows 37.
                JSpinner pct = new JSpinner(new SpinnerNumberModel((int) Math.round(ratio[0] * 100), 0, 100, 5));
                // The integer percent becomes a ratio again, 35 giving 0.35, and the whole scale
                // is rebuilt.
                pct.addChangeListener(e -> { ratio[0] = ((Number) pct.getValue()).intValue() / 100.0; apply.run(); });
                row.add(pct);
                row.add(new JLabel("% of freespeed:"));
                JButton colorBtn = new JButton("    ");
                colorBtn.setBackground(color[0]);
                colorBtn.setOpaque(true);
                colorBtn.setToolTipText("Choose the colour of this stop");
                colorBtn.addActionListener(e -> {
                    java.awt.Color c = JColorChooser.showDialog(dialog, "Colour at " + pct.getValue() + " % of freespeed", color[0]);
                    if (c != null) { color[0] = c; colorBtn.setBackground(c); apply.run(); }
                });
                row.add(colorBtn);
                JButton delete = new JButton("Delete");
                // The last remaining stop cannot be deleted; the handler repeats this check.
                delete.setEnabled(ratios.size() > 1);
                delete.addActionListener(e -> {
                    int idx = ratios.indexOf(ratio);
                    if (idx >= 0 && ratios.size() > 1) { ratios.remove(idx); colors.remove(idx); apply.run(); rebuild[0].run(); }
                });
                row.add(delete);
                row.setMaximumSize(new Dimension(Short.MAX_VALUE, row.getPreferredSize().height));
                stopsPanel.add(row);
            }
            stopsPanel.revalidate();
            stopsPanel.repaint();
        };
        loadFromSettings.run();
        rebuild[0].run();
        panel.add(stopsPanel);

        JButton addStop = new JButton("Add stop");
        addStop.setToolTipText("Adds a stop halfway into the widest gap of the scale");
        // The new stop goes into the middle of the widest gap between consecutive stops in list
        // order. Stops at 0 and 0.3 give 0.15; stops at 0, 0.5 and 1 tie, the first gap wins, and
        // the result is 0.25. With a single stop the new one goes to the far end: 1.0 if that stop
        // is below 0.5, else 0.0.
        addStop.addActionListener(e -> {
            loadFromSettings.run();
            double newRatio = 0.5;
            double widest = -1;
            for (int i = 1; i < ratios.size(); i++) {
                double gap = ratios.get(i)[0] - ratios.get(i - 1)[0];
                if (gap > widest) { widest = gap; newRatio = ratios.get(i - 1)[0] + gap / 2; }
            }
            if (ratios.size() == 1) newRatio = ratios.get(0)[0] < 0.5 ? 1.0 : 0.0;
            // Rounding to twentieths keeps the value on the spinner's 5 % grid: 0.37 becomes 0.35.
            newRatio = Math.round(newRatio * 20) / 20.0;   // keep spinner-friendly multiples of 5 percent
            ratios.add(new double[]{ newRatio });
            // Its colour is sampled from the current scale at that ratio, which is the colour the
            // gradient bar already shows at that position.
            colors.add(new java.awt.Color[]{ visualSettings.getCongestionColorScale().colorFor(newRatio) });
            apply.run();
            // Reloading after apply shows the stops the way the stored scale returns them.
            loadFromSettings.run();
            rebuild[0].run();
        });
        JButton reset = new JButton("Reset scale");
        reset.setToolTipText("Red when standing, yellow at half the freespeed, green at freespeed");
        reset.addActionListener(e -> {
            // Reset replaces the scale with the default one and reloads the editors from it.
            visualSettings.setCongestionColorScale(CongestionColorScale.defaultScale());
            loadFromSettings.run();
            rebuild[0].run();
            gradientBar.repaint();
        });
        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        buttonRow.add(addStop);
        buttonRow.add(reset);
        panel.add(buttonRow);
        return panel;
    }

    private void refreshVehicleStyleRules(JPanel panel, JComboBox<String> prefixCombo, JComboBox<Visual3DSettings.VehicleStyle> styleCombo, JSpinner sizeSpinner, JPanel colorPreview, java.awt.Color[] selectedColor, Runnable updatePreviewAction) {
        panel.removeAll();
        visualSettings.getVehicleStyleMap().entrySet().stream().sorted(Map.Entry.comparingByKey(Comparator.naturalOrder())).forEach(entry -> {
            String prefix = entry.getKey();
            Visual3DSettings.VehicleStyleSetting setting = entry.getValue();
            JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
            row.setBorder(BorderFactory.createEtchedBorder());
            row.setCursor(new Cursor(Cursor.HAND_CURSOR));
            JLabel colorLabel = new JLabel("■");
            colorLabel.setFont(new Font("SansSerif", Font.BOLD, 20));
            colorLabel.setForeground(setting.color());
            // Both '*' and an empty key are shown as the default rule.
            String prefixDisplay = ("*".equals(prefix) || "".equals(prefix)) ? "Default (All others)" : "'" + prefix + "'";
            JLabel textLabel = new JLabel(String.format("%s → %s, Size: %.1fx", prefixDisplay, setting.style(), setting.sizeMultiplier()));
            JButton deleteBtn = new JButton("Delete");
            deleteBtn.addActionListener(e -> { visualSettings.removeVehicleStyle(prefix); refreshVehicleStyleRules(panel, prefixCombo, styleCombo, sizeSpinner, colorPreview, selectedColor, updatePreviewAction); });
            row.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    String prefixToSelect = ("*".equals(prefix) || "".equals(prefix)) ? "* (All Vehicles)" : prefix;
                    prefixCombo.setSelectedItem(prefixToSelect);
                    styleCombo.setSelectedItem(setting.style());
                    sizeSpinner.setValue(setting.sizeMultiplier());
                    selectedColor[0] = setting.color();
                    colorPreview.setBackground(setting.color());
                    updatePreviewAction.run();
                }
            });
            row.add(colorLabel); row.add(textLabel); row.add(Box.createHorizontalGlue()); row.add(deleteBtn);
            row.setMaximumSize(new Dimension(Short.MAX_VALUE, (int) row.getPreferredSize().getHeight()));
            panel.add(row);
        });
        panel.revalidate();
        panel.repaint();
    }

    /**
     * AWT alpha 0..255 becomes JavaFX opacity 0..1, e.g. 128 gives about 0.5.
     */
    private Color awtToFxColor(java.awt.Color awtColor) { return Color.rgb(awtColor.getRed(), awtColor.getGreen(), awtColor.getBlue(), awtColor.getAlpha() / 255.0); }

    // Wraps the tile provider's attribution into a width-limited HTML label text, without link markup and URL schemes.
    private static String wrapAttribution(String raw) {
        // A null attribution gives an empty label.
        if (raw == null) raw = "";

        // Turn [text](url) into text.
        String display = raw.replaceAll("\\[([^\\]]+)\\]\\([^)]*\\)", "$1");
        // After the link markup is reduced to its text, bare http and https prefixes are removed.
        // The 160 px div makes Swing's HTML renderer wrap the text inside the side panel.
        display = display.replace("https://", "").replace("http://", "");
        return "<html><div style='width:160px'>" + display + "</div></html>";
    }

    private void updateTileAttributionLabel() {
        // The fetcher callback can fire before the side panel exists; the label stays null until
        // createLeftPanel runs.
        if (copyrightLabelTile == null) return;
        final String text = wrapAttribution(tileFetcher3D.getDisplayAttribution());
        Runnable r = () -> {
            if (!text.equals(copyrightLabelTile.getText())) {
                copyrightLabelTile.setText(text);
            }
            if (tomtomLogoLabel != null) {
                tomtomLogoLabel.setVisible(tileFetcher3D.isTomTomStyleActive());
            }
        };
        // Runs at once when already on the EDT and hands itself over otherwise, so callers on any
        // thread can use it.
        if (SwingUtilities.isEventDispatchThread()) r.run(); else SwingUtilities.invokeLater(r);
    }


	private JPanel createBottomPanel() {
		JPanel bottomPanel = new JPanel(new BorderLayout(10, 0));
		bottomPanel.setBorder(BorderFactory.createTitledBorder("Animation Controls"));

		// LEFT: ICON NAVIGATION PANEL
		JPanel leftControls = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));

		playPauseButton = createIconButton("Play/Pause", playIcon);
		playPauseButton.addActionListener(e -> togglePlayPause());

		JButton resetButton = createIconButton("Reset to Start", resetIcon);
		// Reset stops playback and goes back to startTime. Setting the slider fires its listener,
		// but for a whole-second startTime currentTime already equals the value, so no extra
		// animate is posted; the next timer frame sees the changed time in its RenderKey and
		// redraws.
		resetButton.addActionListener(e -> {
			isPlaying = false;
			playPauseButton.setIcon(playIcon);
			playPauseButton.setToolTipText("Play");
			currentTime = startTime;
			timeSlider.setValue((int) startTime);
			timeLabel.setText(MStudioTimeFormatUtils.writeTime(currentTime));
		});

		JButton btnBack1h = createIconButton("Jump Back 1 Hour", jumpBack1hIcon);
		// Jumps are in seconds; handleTimeJump clamps them to the slider range.
		btnBack1h.addActionListener(e -> handleTimeJump(-3600));

		JButton btnBack1m = createIconButton("Jump Back 1 Minute", jumpBack1mIcon);
		btnBack1m.addActionListener(e -> handleTimeJump(-60));

		JButton btnBack10s = createIconButton("Jump Back 10 Seconds", jumpBack10sIcon);
		btnBack10s.addActionListener(e -> handleTimeJump(-10));

		JButton btnFwd10s = createIconButton("Jump Forward 10 Seconds", jumpFwd10sIcon);
		btnFwd10s.addActionListener(e -> handleTimeJump(10));

		JButton btnFwd1m = createIconButton("Jump Forward 1 Minute", jumpFwd1mIcon);
		btnFwd1m.addActionListener(e -> handleTimeJump(60));

		JButton btnFwd1h = createIconButton("Jump Forward 1 Hour", jumpFwd1hIcon);
		btnFwd1h.addActionListener(e -> handleTimeJump(3600));

		// Assemble all icon buttons into the left panel
		leftControls.add(playPauseButton);
		leftControls.add(resetButton);
		leftControls.add(Box.createHorizontalStrut(8));
		leftControls.add(btnBack1h);
		leftControls.add(btnBack1m);
		leftControls.add(btnBack10s);
		leftControls.add(btnFwd10s);
		leftControls.add(btnFwd1m);
		leftControls.add(btnFwd1h);

		// CENTER: TIME SLIDER + LABEL
		JPanel centerControls = new JPanel(new BorderLayout(5, 0));

		timeLabel = new JLabel(MStudioTimeFormatUtils.writeTime(startTime));
		timeLabel.setPreferredSize(new Dimension(70, 20));
		timeLabel.setHorizontalAlignment(SwingConstants.CENTER);

		// The slider works in whole seconds; fractional start and end times are truncated.
		timeSlider = new JSlider((int) startTime, (int) endTime, (int) startTime);
		timeSlider.addChangeListener(e -> {
			// Values set by animate are ignored; only user moves change currentTime.
			if (isUpdatingTimeFromCode) {
				return; 
			}
			// While dragging, time follows the thumb and isScrubbing pauses automatic advance in
			// animate; the scene still redraws because the RenderKey time changes.
			if (timeSlider.getValueIsAdjusting()) {
				isScrubbing = true;
				currentTime = timeSlider.getValue();
				timeLabel.setText(MStudioTimeFormatUtils.writeTime(currentTime));
			} else {
				// On release, or after a click or key change, the scene is rendered at once at the
				// slider value if that differs from currentTime by more than half a second.
				isScrubbing = false;
				if (Math.abs(currentTime - timeSlider.getValue()) > 0.5) {
					currentTime = timeSlider.getValue();
					// A zero delta makes animate skip the RenderKey check and render at once.
					Platform.runLater(() -> animate(0)); 
				}
			}
		});

		centerControls.add(timeSlider, BorderLayout.CENTER);
		centerControls.add(timeLabel, BorderLayout.EAST);

		// RIGHT: SPEED CONTROLS
		JPanel rightControls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		rightControls.add(new JLabel("Speed:"));

		JSpinner speedSpinner = new JSpinner(new SpinnerNumberModel(speed, 0.1, 500.0, 0.1));
		speedSpinner.setToolTipText("Animation Speed (fine control)");
		speedSpinner.setPreferredSize(new Dimension(60, speedSpinner.getPreferredSize().height));

		// Coarse slider in tenths: 1..5000 covers speeds from 0.1 to 500, and the default 10 sits
		// at 100.
		speedSlider = new JSlider(1, 5000, (int) (speed * 10));
		speedSlider.setToolTipText("Animation Speed (coarse control)");
		speedSlider.setPreferredSize(new Dimension(80, 20));

		speedSpinner.addChangeListener(e -> {
			speed = (Double) speedSpinner.getValue();
			// Each control updates the other only when the values differ, so the pair settles
			// after one round instead of triggering each other endlessly.
			if (speedSlider.getValue() != (int) (speed * 10)) {
				speedSlider.setValue((int) (speed * 10));
			}
		});

		speedSlider.addChangeListener(e -> {
			// The slider's tenth-step value wins: slider 37 sets speed 3.7 and pushes 3.7 into the
			// spinner.
			speed = speedSlider.getValue() / 10.0;
			if (!speedSpinner.getValue().equals(speed)) {
				speedSpinner.setValue(speed);
			}
		});

		rightControls.add(speedSpinner);
		rightControls.add(speedSlider);

		bottomPanel.add(leftControls, BorderLayout.WEST);
		bottomPanel.add(centerControls, BorderLayout.CENTER);
		bottomPanel.add(rightControls, BorderLayout.EAST);

		return bottomPanel;
	}

	/**
	 * Helper to create a titled layer group panel.
	 */
	private JPanel createLayerGroupPanel(String title) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createTitledBorder(title));
		panel.setAlignmentX(LEFT_ALIGNMENT);
		panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
		return panel;
	}

	/**
	 * Helper to create a slider panel with a label.
	 */
	private JPanel createSliderPanel(String label, int min, int max, int initial, IntConsumer action) {
		JPanel p = new JPanel(new BorderLayout()); 
		JLabel l = new JLabel(label); 
		l.setFont(l.getFont().deriveFont(Font.PLAIN, 11f)); 
		JSlider s = new JSlider(min, max, initial); 
		// The action runs on every change event, including each intermediate value while dragging.
		s.addChangeListener(e -> action.accept(s.getValue())); 
		p.add(l, BorderLayout.NORTH); 
		p.add(s, BorderLayout.CENTER); 
		p.setMaximumSize(new Dimension(1000, 50));
		return p;
	}

	/**
	 * Handles the play/pause button click and updates the icon and tooltip.
	 */
	private void togglePlayPause() {
		// Only the flag and the icon change; animate picks up the flag on the next frame.
		isPlaying = !isPlaying;
		if (isPlaying) {
			playPauseButton.setIcon(pauseIcon);
			playPauseButton.setToolTipText("Pause");
		} else {
			playPauseButton.setIcon(playIcon);
			playPauseButton.setToolTipText("Play");
		}
	}

	/**
	 * Handles jumping forward or backward in simulation time.
	 */
	private void handleTimeJump(int seconds) {
		// isPlaying is cleared and restored around the jump. All of this runs on the EDT, while
		// animate reads the flag on the FX thread.
		boolean wasPlaying = isPlaying;
		if (wasPlaying) {
			isPlaying = false;
		}
		double newTime = currentTime + seconds;
		// Clamped to the slider range: at 300 s with a minimum of 0, a one-hour jump back lands on
		// 0.
		newTime = Math.max(timeSlider.getMinimum(), Math.min(timeSlider.getMaximum(), newTime));
		currentTime = newTime;
		// If the jump left a fraction above 0.5, the slider listener snaps currentTime to this
		// whole second and posts another render; otherwise the two values already agree.
		timeSlider.setValue((int) newTime);
		timeLabel.setText(MStudioTimeFormatUtils.writeTime(currentTime));
		// A zero delta forces an immediate redraw at the new time.
		Platform.runLater(() -> animate(0));
		if (wasPlaying) {
			isPlaying = true;
		}
	}

	@Override
	public void dispose() {
		// Per-frame rendering stops first, so nothing touches the scene while it is taken down.
		if (animationTimer != null) 
			animationTimer.stop();

		// A running recording is stopped and finalized in the background, without waiting for it
		// or reporting the result.
		if (videoRecorder != null && videoRecorder.isRecording()) {
			SwingWorker<Void, Void> worker = videoRecorder.stopRecording();
			if (worker != null) worker.execute();
		}

		if (parentWindow != null) {
			// Detaches from the main window, whose listener list would otherwise keep a reference
			// to this frame.
			parentWindow.removeWindowListener(parentCloseListener);
		}

		if (jfxPanel != null) {
			try { 
				// Removes the scene from the panel; any error is ignored so the frame's disposal
				// continues.
				jfxPanel.setScene(null); 
			} catch (Throwable ignore) {}
		}

		super.dispose();
	}

	private void initFX() {
		// Runs on the FX thread, posted from the constructor once the Swing controls exist.
		root = new Group();
		worldGroup = new Group();
		networkGroup = new Group();
		vehicleGroup = new Group();
		if (trainGroup == null) trainGroup = new Group(); 
		// Must come after vehicleGroup is created, because building pooled nodes adds them to it.
		warmUpVehiclePool();

		AmbientLight ambient = new AmbientLight(Color.rgb(120, 120, 120));
		PointLight sun = new PointLight();
		sun.setColor(Color.WHITE);
		// The light sits 5000 units up (negative Y) and 5000 towards negative X from the scene
		// origin.
		sun.setTranslateY(-5000);
		sun.setTranslateX(-5000); 

		// 1. Create Ground
		groundNode = createSimpleGround();
		groundNode.setVisible(!showMapTiles);
		worldGroup.getChildren().add(groundNode);

		// 2. Add Map Tiles, Roads, Buildings, Trees, Trains, Vehicles...
		worldGroup.getChildren().addAll(mapTilesGroup, networkGroup, buildingsGroup, treesGroup, trainGroup, vehicleGroup);
		
		// Links, buildings and trees are ignored by picking, so clicks reach the vehicles, trains,
		// tiles or ground behind them.
		networkGroup.setMouseTransparent(true);
		buildingsGroup.setMouseTransparent(true);
		treesGroup.setMouseTransparent(true);

		root.getChildren().addAll(ambient, sun, worldGroup);
		
		rebuild3DNetwork();
		// showMapTiles starts false, so tiles are not built at start-up; the side panel's eye
		// button builds them on demand.
		if (showMapTiles) {
			buildMapTiles();
		}

		camera = new PerspectiveCamera(true);
		// Initial clipping planes; resetView below sets new ones through setCameraDistance.
		camera.setNearClip(1.0);
		camera.setFarClip(200000.0); 

		cameraPivot = new Group();
		// Order matters: the pivot translation comes first, then yaw, then pitch, so the camera
		// orbits the pivot with the pitch applied after the heading.
		cameraPivot.getTransforms().addAll(pivotTranslate, cameraRotateY, cameraRotateX);
		camera.getTransforms().add(cameraDistance);
		cameraPivot.getChildren().add(camera);
		root.getChildren().add(cameraPivot);		

		// The camera has no scene yet, so distanceToFit uses its 16:9 fallback aspect for this
		// first framing.
		resetView();
		// A 1280 x 720 scene with a depth buffer, so 3D objects hide one another correctly; the
		// JFXPanel resizes it to fit the panel.
		Scene scene = new Scene(root, 1280, 720, true, SceneAntialiasing.BALANCED);
		
		scene.setFill(Color.LIGHTSKYBLUE);
		scene.setCamera(camera);
		handleInput(scene);
		jfxPanel.setScene(scene);
		
		animationTimer = new AnimationTimer() {
			private long lastUpdate = 0;
			@Override
			public void handle(long now) {
				// The first pulse only records its timestamp, so the first animate call gets a
				// real frame delta instead of the time since an arbitrary origin.
				if (lastUpdate == 0) { lastUpdate = now; return; }
				// Pulse timestamps are in nanoseconds; a gap of 16,666,667 ns gives about 0.0167
				// s.
				double elapsedSeconds = (now - lastUpdate) / 1e9;
				lastUpdate = now;
				animate(elapsedSeconds);
			}
		};
		animationTimer.start();
	}

	private void buildMapTiles() {
		// Tiles need the mapping between scenario and web-map coordinates; without it nothing is
		// built.
		if (!mainPanel.getCoordinateTransformer().isTransformNeeded()) {
			System.err.println("3D Map Tiles: Coordinate transformation not set up.");
			return;
		}

		// The zoom depends on the map quality and the larger side of the bounds. The elevation
		// zoom is copied from the volatile field once, so the whole build uses one value.
		int zoom = mapQuality.textureZoom(areaSizeMetres());
		int elevationZoom = this.elevationZoom; 

		System.out.println("Building 3D Map Tiles (" + mapQuality.name() + "): texture zoom " + zoom + ", terrain zoom " + elevationZoom);
		CoordinateTransformer transformer = mainPanel.getCoordinateTransformer();

		MStudioCoord minMat = new MStudioCoord(bounds.getMinX(), bounds.getMinY());
		MStudioCoord maxMat = new MStudioCoord(bounds.getMaxX(), bounds.getMaxY());
		MStudioCoord minOsm = transformer.transformMatsimToOsm(minMat);
		MStudioCoord maxOsm = transformer.transformMatsimToOsm(maxMat);

		// A failed corner transform stops the build without any dialog.
		if (minOsm == null || maxOsm == null)
			return;

		int minTx = OsmTileFetcher.worldToTileX(minOsm.getX(), zoom);
		int maxTx = OsmTileFetcher.worldToTileX(maxOsm.getX(), zoom);
		// Tile rows count from the north, so the northern edge (max Y) gives the smallest row and
		// the southern edge the largest.
		int minTy = OsmTileFetcher.worldToTileY(maxOsm.getY(), zoom);
		int maxTy = OsmTileFetcher.worldToTileY(minOsm.getY(), zoom);
		// Number of texture tiles for the progress bar: columns 10..12 and rows 20..21 give 3 x 2
		// = 6.
		int totalTiles = (maxTx - minTx + 1) * (maxTy - minTy + 1);

		int elevMinTx = OsmTileFetcher.worldToTileX(minOsm.getX(), elevationZoom);
		int elevMaxTx = OsmTileFetcher.worldToTileX(maxOsm.getX(), elevationZoom);
		int elevMinTy = OsmTileFetcher.worldToTileY(maxOsm.getY(), elevationZoom);
		int elevMaxTy = OsmTileFetcher.worldToTileY(minOsm.getY(), elevationZoom);

		// Cancellable background task: fetch terrain, then create the tile meshes.
		Task<List<Node>> tileGenerationTask = new Task<List<Node>>() {
			@Override
			protected List<Node> call() throws Exception {
				List<Node> generatedMeshes = new ArrayList<>();

				updateMessage("Downloading elevation data...");
				// Elevation tiles in a ring one tile wider than the area are fetched too; for
				// columns 10..11 the loop fetches 9..12. getTileOrWait blocks this background
				// thread.
				for (int etx = elevMinTx - 1; etx <= elevMaxTx + 1; etx++) {
					for (int ety = elevMinTy - 1; ety <= elevMaxTy + 1; ety++) {
						// Cancellation is checked between tiles. A cancelled task returns what it
						// has so far, and the cancel handler only closes the dialog.
						if (isCancelled()) return generatedMeshes;
						// Blocking fetch of this elevation tile
						elevationFetcher.getTileOrWait(elevationZoom, etx, ety);
					}
				}

				int count = 0;
				updateMessage("Initializing tile grid...");

				for (int x = minTx; x <= maxTx; x++) {
					for (int y = minTy; y <= maxTy; y++) {
						if (isCancelled()) return generatedMeshes;
						count++;

						// 1. Update progress bar
						updateProgress(count, totalTiles);
						// 2. Update descriptive text
						updateMessage(String.format("Stitching tile %d of %d (Zoom %d)", count, totalTiles, zoom));

						// 3. Create the mesh for this tile
						Node tileMesh = createTileMesh(x, y, zoom, transformer);
						// A tile whose corner could not be transformed gives null and is left out.
						if (tileMesh != null) generatedMeshes.add(tileMesh);
					}
				}
				return generatedMeshes;
			}
		};

		// --- UI FEEDBACK ---
		// The progress dialog is created on the Swing thread, and the task only starts there after
		// it, since the dialog reads the task's properties, which a started task allows only on the
		// FX thread; so the handlers below also find the dialog set.
		final JDialog[] dialog = new JDialog[1];

		// Task handlers run on the FX thread, where mapTilesGroup may be changed.
		tileGenerationTask.setOnSucceeded(event -> onTileGenerationSucceeded(tileGenerationTask, dialog[0], event));
		tileGenerationTask.setOnFailed(event -> onTileGenerationFailed(dialog[0], tileGenerationTask, event));
		tileGenerationTask.setOnCancelled(event -> disposeOnDone(dialog[0], event));

		SwingUtilities.invokeLater(() -> {
			// The dialog subscribes to the task's properties before the thread starts.
			dialog[0] = createProgressDialog(tileGenerationTask);

			// Start the background thread
			Thread t = new Thread(tileGenerationTask);
			// A daemon thread, so an unfinished download does not keep the JVM alive.
			t.setDaemon(true);
			t.start();

			// Show the progress dialog
			dialog[0].setVisible(true);
		});
	}


	/**
	 * Builds the terrain mesh of one map tile: a grid following the terrain height,
	 * textured with the map tile image, with skirts along its edges.
	 */
	private Node createTileMesh(int tx, int ty, int zoom, CoordinateTransformer transformer) {
	    // The texture is fetched with a blocking call; a null image leaves the tile grey until
	    // refreshMissingMapTiles finds the image in the cache.
	    BufferedImage visualTileImg = tileFetcher3D.getTileOrWait(zoom, tx, ty);
	    
	    // 16 segments per side give a 17 x 17 grid of 289 vertices and 512 triangles.
	    int segments = 16; 
	    float VERTICAL_EXAGGERATION = 1.0f;
	    float SKIRT_HEIGHT = 5.0f; 

	    // Room for the grid plus the skirts: 4 edges x 16 segments x 2 vertices = 128 extra
	    // vertices and 128 extra triangles, 417 vertices and 640 triangles in all.
	    int maxVertices = (segments + 1) * (segments + 1) + (segments * 8); 
	    int maxFaces = (segments * segments * 2) + (segments * 2 * 4);

	    float[] points = new float[maxVertices * 3];
	    float[] texCoords = new float[maxVertices * 2];
	    int[] faces = new int[maxFaces * 6];

	    // Tile corners in web-map coordinates; row ty is the northern edge, so it gives max Y.
	    double wMinX = OsmTileFetcher.tileToWorldX(tx, zoom);
	    double wMaxX = OsmTileFetcher.tileToWorldX(tx + 1, zoom);
	    double wMaxY = OsmTileFetcher.tileToWorldY(ty, zoom);
	    double wMinY = OsmTileFetcher.tileToWorldY(ty + 1, zoom);

	    // The four corners are transformed to scenario coordinates, and the grid is interpolated
	    // between them instead of transforming each vertex.
	    MStudioCoord tl = transformer.transformOsmToMatsim(new MStudioCoord(wMinX, wMaxY));
	    MStudioCoord tr = transformer.transformOsmToMatsim(new MStudioCoord(wMaxX, wMaxY));
	    MStudioCoord bl = transformer.transformOsmToMatsim(new MStudioCoord(wMinX, wMinY));
	    MStudioCoord br = transformer.transformOsmToMatsim(new MStudioCoord(wMaxX, wMinY));
		if (tl == null) {
			return null;
		}
	    
	    int pIndex = 0;
	    int tIndex = 0;
	    
	    
	    for (int j = 0; j <= segments; j++) {
	        for (int i = 0; i <= segments; i++) {
	            double u = i / (double) segments; 
	            double v = j / (double) segments; 
	            
	            // Bilinear blend of the four corners: (u, v) = (0, 0) is top-left, (1, 0)
	            // top-right, (0, 1) bottom-left, (1, 1) bottom-right, and (0.5, 0.5) the average
	            // of all four.
	            double x = (1 - u) * (1 - v) * tl.getX() + u * (1 - v) * tr.getX() + (1 - u) * v * bl.getX() + u * v * br.getX();
	            double z = (1 - u) * (1 - v) * tl.getY() + u * (1 - v) * tr.getY() + (1 - u) * v * bl.getY() + u * v * br.getY();

	            // Each vertex takes its height from the cached elevation sampler; vertices not
	            // covered by a cached tile sit at 0.
	            double elevation = getTerrainHeightAt(x - offsetX, z - offsetY);

	            points[pIndex++] = (float)(x - offsetX);
	            // Negated because scene Y points down.
	            points[pIndex++] = (float)(-(elevation * VERTICAL_EXAGGERATION)); 
	            points[pIndex++] = (float)(z - offsetY);
	            
	            // Texture v grows downward like the grid rows, so row 0 shows the top edge of the
	            // image.
	            texCoords[tIndex++] = (float)u;
	            texCoords[tIndex++] = (float)v;
	        }
	    }

	    int fIndex = 0;
	    for (int j = 0; j < segments; j++) {
	        for (int i = 0; i < segments; i++) {
	            // Cell corners in the row-major grid: p00 is top-left, p01 to its right, p10 below
	            // it and p11 diagonal. Each face entry is a point index followed by a texture
	            // index, and the two are equal because every grid vertex has its own texture
	            // coordinate.
	            int p00 = j * (segments + 1) + i;
	            int p01 = p00 + 1;
	            int p10 = p00 + (segments + 1);
	            int p11 = p10 + 1;
	            faces[fIndex++] = p00; faces[fIndex++] = p00; faces[fIndex++] = p01; faces[fIndex++] = p01; faces[fIndex++] = p11; faces[fIndex++] = p11;
	            faces[fIndex++] = p00; faces[fIndex++] = p00; faces[fIndex++] = p11; faces[fIndex++] = p11; faces[fIndex++] = p10; faces[fIndex++] = p10;
	        }
	    }

	    // --- Bočné steny (Skirts) ---
	    int[][] edges = {
	        {0, 1, segments + 1}, {segments * (segments + 1), 1, segments + 1},
	        {0, segments + 1, segments + 1}, {segments, segments + 1, segments + 1} 
	    };
	    
	    // The four edge lists above are the top row (start 0, step 1), the bottom row (start 16 x
	    // 17 = 272, step 1), the left column (start 0, step 17) and the right column (start 16,
	    // step 17), each 17 vertices long. New skirt vertices are numbered after the grid, from
	    // 289 on.
	    int currentVertIdx = pIndex / 3;

	    for (int[] edge : edges) {
	        int start = edge[0];
	        int step = edge[1];
	        int count = edge[2];

	        for (int k = 0; k < count - 1; k++) {
	            int currGridIdx = start + k * step;
	            int nextGridIdx = start + (k + 1) * step;

	            int v1 = currentVertIdx++;
	            int v2 = currentVertIdx++;

	            points[pIndex++] = points[currGridIdx * 3];
	            // +5 in scene Y is 5 units lower, so each skirt hangs below the tile edge, and a
	            // small height mismatch between neighbouring tiles shows a wall instead of a gap.
	            points[pIndex++] = points[currGridIdx * 3 + 1] + SKIRT_HEIGHT; 
	            points[pIndex++] = points[currGridIdx * 3 + 2];
	            // Skirt vertices reuse the texture coordinates of the edge vertex above them.
	            texCoords[tIndex++] = texCoords[currGridIdx * 2];
	            texCoords[tIndex++] = texCoords[currGridIdx * 2 + 1];

	            points[pIndex++] = points[nextGridIdx * 3];
	            points[pIndex++] = points[nextGridIdx * 3 + 1] + SKIRT_HEIGHT;
	            points[pIndex++] = points[nextGridIdx * 3 + 2];
	            texCoords[tIndex++] = texCoords[nextGridIdx * 2];
	            texCoords[tIndex++] = texCoords[nextGridIdx * 2 + 1];

	            // Two triangles per edge segment join its two edge vertices with the two vertices
	            // hanging below them.
	            faces[fIndex++] = currGridIdx; faces[fIndex++] = currGridIdx;
	            faces[fIndex++] = nextGridIdx; faces[fIndex++] = nextGridIdx;
	            faces[fIndex++] = v1;        faces[fIndex++] = v1;
	            
	            faces[fIndex++] = v1;        faces[fIndex++] = v1;
	            faces[fIndex++] = nextGridIdx; faces[fIndex++] = nextGridIdx;
	            faces[fIndex++] = v2;        faces[fIndex++] = v2;
	        }
	    }

	    TriangleMesh mesh = new TriangleMesh();
	    // Only the filled part of each array is copied into the mesh.
	    mesh.getPoints().addAll(points, 0, pIndex);
	    mesh.getTexCoords().addAll(texCoords, 0, tIndex);
	    mesh.getFaces().addAll(faces, 0, fIndex);
	    
	    MeshView meshView = new MeshView(mesh);
	    // Culling is off because the winding of the skirt triangles differs from edge to edge and
	    // both sides must be drawn.
	    meshView.setCullFace(CullFace.NONE); 

	    // [zoom, tx, ty, has_elevation, stitching_done]
	    meshView.setUserData(new int[]{zoom, tx, ty, 1, 1});

	    // The user data set above stores zoom, column, row and two flags, both set to 1 here;
	    // refreshMissingMapTiles reads them.
	    PhongMaterial mat = new PhongMaterial();
	    mat.setSpecularColor(Color.TRANSPARENT);
	    if (visualTileImg != null) {
	        Image fxImg = SwingFXUtils.toFXImage(visualTileImg, null);
	        // A black diffuse colour with the image as self-illumination draws the map in its own
	        // colours, unaffected by the scene lights.
	        mat.setDiffuseColor(Color.BLACK); 
	        mat.setSelfIlluminationMap(fxImg);
	    } else {
	        // Grey until a texture becomes available.
	        mat.setDiffuseColor(Color.rgb(200, 200, 200)); 
	    }
	    meshView.setMaterial(mat);

	    return meshView;
	}

	/**
	 * Rebuilds the map tiles whose texture, elevation or edge stitching has become
	 * available in the caches since they were built.
	 */
	private void refreshMissingMapTiles() {
		// Runs on the FX thread, from the fetchers' completion callbacks and after a tile build;
		// hidden tiles are not refreshed.
		if (!showMapTiles) return;
		java.util.List<Node> nodesToReplace = new java.util.ArrayList<>();
		java.util.List<Node> newNodes = new java.util.ArrayList<>();
		boolean hasElevationChanged = false;

		// Works on a copy of the children, because the group is changed afterwards.
		java.util.List<Node> currentTiles = new java.util.ArrayList<>(mapTilesGroup.getChildren());

		for (Node n : currentTiles) {
			if (n instanceof MeshView && n.getUserData() instanceof int[]) {
				int[] data = (int[]) n.getUserData();
				int zoom = data[0];
				int tx = data[1];
				int ty = data[2];
				// Tiles made by createTileMesh carry both flags as 1, so for them only a missing
				// texture leads to a rebuild; a four-element array counts as fully stitched.
				boolean hasElevation = data[3] == 1;
				boolean stitchingComplete = data.length > 4 ? data[4] == 1 : true;

				MeshView currentMesh = (MeshView) n;
				PhongMaterial currentMat = (PhongMaterial) currentMesh.getMaterial();

				// Lookups read only the caches; nothing is downloaded here.
				BufferedImage visualTile = tileFetcher3D.getTileFromCacheOnly(zoom, tx, ty);
				// the tile image is applied as self-illumination map in createTileMesh
				boolean needsTextureUpdate = (currentMat.getSelfIlluminationMap() == null && visualTile != null);

				BufferedImage elevTile = elevationFetcher.getTileFromCacheOnly(zoom, tx, ty);
				boolean needsElevationUpdate = !hasElevation && (elevTile != null);

				boolean needsStitchingUpdate = false;
				if (!stitchingComplete) {
					boolean rightReady = elevationFetcher.getTileFromCacheOnly(zoom, tx + 1, ty) != null;
					boolean downReady = elevationFetcher.getTileFromCacheOnly(zoom, tx, ty + 1) != null;

					if (rightReady || downReady) {
						needsStitchingUpdate = true;
					}
				}

				if (needsTextureUpdate || needsElevationUpdate || needsStitchingUpdate) {
					if (needsElevationUpdate || needsStitchingUpdate) {
						hasElevationChanged = true;
					}

					// Rebuilt through createTileMesh, which samples the heights again and picks up
					// the cached texture.
					Node newNode = createTileMesh(tx, ty, zoom, mainPanel.getCoordinateTransformer());
					if (newNode != null) {
						nodesToReplace.add(n);
						newNodes.add(newNode);
					}
				}
			}
		}

		if (!nodesToReplace.isEmpty()) {
			// Old meshes are removed and their replacements added in one pass.
			mapTilesGroup.getChildren().removeAll(nodesToReplace);
			mapTilesGroup.getChildren().addAll(newNodes);

			// the network follows the terrain heights
			rebuild3DNetwork();

			// When elevation changed, buildings and trees are reloaded silently so they sit on the
			// new ground.
			if (hasElevationChanged) {
				updateOsmElementElevations();
			}
		}
	}

	/** Plain gray ground plane. */
	private Node createSimpleGround() {
		// Each side is at least 50 km and then multiplied by four: a 10 km area gets a 200 km
		// plane, a 60 km area a 240 km one.
		double w = Math.max(bounds.getWidth(), 50000) * 4.0;
		double d = Math.max(bounds.getHeight(), 50000) * 4.0;
		javafx.scene.shape.Box ground = new javafx.scene.shape.Box(w, 5, d);
		// 5 units thick and centred 10 units down (positive Y), so its top lies 7.5 units below
		// the zero level.
		ground.setTranslateY(10);
		PhongMaterial mat = new PhongMaterial(Color.rgb(200, 200, 200));
		mat.setSpecularColor(Color.TRANSPARENT);
		ground.setMaterial(mat);
		return ground;
	}

	/** The larger side of the scenario bounds, in metres. */
	private double areaSizeMetres() {
		return Math.max(bounds.getWidth(), bounds.getHeight());
	}

	/** Applies the given map quality and rebuilds the terrain-dependent geometry. */
	private void applyMapQuality(MapQuality q) {
		// Runs on the FX thread; both zoom fields change together before any rebuild reads them.
		mapQuality = q;
		elevationZoom = q.elevationZoom(areaSizeMetres());
		// Old tiles are discarded. With tiles hidden, only the terrain-dependent network and OSM
		// elements are refreshed.
		mapTilesGroup.getChildren().clear();
		if (showMapTiles) buildMapTiles();
		else {
			rebuild3DNetwork();
			updateOsmElementElevations();
		}
	}

	private void rebuild3DNetwork() {
		// Clearing linkEndHeights makes vehicles clip their links again against the new geometry
		// and terrain.
		networkGroup.getChildren().clear();
		linkEndHeights.clear();
		Group newGeometry = networkRenderer.buildNetworkGroup(
				network, bounds, offsetX, offsetY, visualSettings, this::getTerrainHeightAt);
		networkGroup.getChildren().add(newGeometry);
		// The eye button's state is applied again to the rebuilt group.
		networkGroup.setVisible(showLinks);
	}

	private void loadBuildings() {
		// Only one OSM load runs at a time; the success, failure and cancel handlers reset the
		// flag.
		if (isLoadingOsm) {
			System.out.println("OSM loading is already in progress.");
			return;
		}
		isLoadingOsm = true;
		// The CRS name of the scenario data is handed to the loader together with the coordinate
		// transformer.
		String crs = mainPanel.getMatsimDataCrsName();

		Consumer<String> onSuccess = (summary) -> SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
				summary, "OSM Import Successful", JOptionPane.INFORMATION_MESSAGE));
		// A silent reload shows no error either; the flag is still set here, as the success handler
		// that clears it runs after this.
		Consumer<String> onError = (errorMessage) -> SwingUtilities.invokeLater(() -> {
			if (!silentOsmReload) JOptionPane.showMessageDialog(this,
				errorMessage, "OSM Import Error", JOptionPane.ERROR_MESSAGE); });

		// The loader gets the current elevation zoom and the shared elevation fetcher, so
		// buildings and trees use the same terrain resolution as the viewer.
		OsmLoader loader = new OsmLoader(crs, onSuccess, onError, elevationFetcher, mainPanel.getCoordinateTransformer(),
				elevationZoom, OsmDataCache.standard());
		Task<Group> task = loader.loadOsmDataTask(bounds, offsetX, offsetY);

		// The dialog is created even for a silent reload, where it stays hidden; the handlers
		// close it if it is visible.
		progressDialog = createProgressDialog(task);

		// Handlers run on the FX thread and finish their UI work on the EDT.
		task.setOnCancelled((event) -> onBuildingsCancelled(event));
		task.setOnFailed((event) -> onBuildingsFailed(task, event));
		task.setOnSucceeded((event) -> onBuildingsLoaded(task, loader, event));

		Thread loaderThread = new Thread(task);
		loaderThread.setDaemon(true);
		loaderThread.start();
		// Shown after the task is started, since a modal dialog would block here; a silent reload shows none.
		if (!silentOsmReload) progressDialog.setVisible(true);
	}

	private void resetView() {
		// Reset ends vehicle following and any flight before framing the scene.
		followedVehicleId = null;
		cancelCameraFlight();

		// frame the visible scene around its centre
		double[] extent = computeSceneExtent();
		// The radius is half the extent's diagonal, at least 50. Bounds of 4000 x 3000 with
		// content between heights -100 and -20 give a diagonal of about 5000.6 and a radius of
		// about 2500.
		double dx = extent[3] - extent[0], dy = extent[4] - extent[1], dz = extent[5] - extent[2];
		double radius = Math.max(50, 0.5 * Math.sqrt(dx * dx + dy * dy + dz * dz));
		// The pivot goes to the centre of that box, including the vertical middle of the shown
		// content.
		pivotTranslate.setX((extent[0] + extent[3]) / 2.0);
		pivotTranslate.setY((extent[1] + extent[4]) / 2.0);
		pivotTranslate.setZ((extent[2] + extent[5]) / 2.0);
		cameraRotateY.setAngle(0); cameraRotateX.setAngle(-45);

		double fit = radius;
		// distanceToFit returns a positive distance; the camera sits behind the pivot, hence the
		// minus sign.
		setCameraDistance(-distanceToFit(fit));
	}

	/** Axis-aligned extent {@code [minX,minY,minZ,maxX,maxY,maxZ]} of the scene: the scenario bounds
	 * horizontally, the height of the actually visible content vertically. */
	private double[] computeSceneExtent() {
		// horizontal: the scenario bounds
		double halfW = Math.max(bounds.getWidth(), 100) / 2.0;
		// Each horizontal half-size is at least 50, from a minimum side of 100.
		double halfD = Math.max(bounds.getHeight(), 100) / 2.0;
		double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;

		// height: only of the content currently shown
		for (Group group : Arrays.asList(mapTilesGroup, networkGroup, buildingsGroup, trainGroup)) {
			// Hidden or empty groups and empty bounds are left out; vehicles and trees are not
			// considered at all.
			if (group == null || !group.isVisible() || group.getChildren().isEmpty()) continue;
			Bounds b = group.getBoundsInParent();
			if (b.isEmpty()) continue;
			minY = Math.min(minY, b.getMinY());
			maxY = Math.max(maxY, b.getMaxY());
		}
		// With no visible content the box is flat, at the terrain height under the scene origin.
		if (minY > maxY) { // nothing is shown - assume a flat surface
			double groundY = -getTerrainHeightAt(0, 0);
			minY = groundY; maxY = groundY;
		}
		return new double[] {-halfW, minY, -halfD, halfW, maxY, halfD};
	}

	/** The camera distance at which a sphere of the given radius fits the view, so reset view fits the whole scene. */
	private double distanceToFit(double radius) {
		// Worked example: a vertical field of view of 30 degrees at 16:9 gives a vertical
		// half-angle of 15 degrees and a horizontal one of about 25.5. The smaller one is used, so
		// a radius of 2500 needs 2500 / sin 15 x 1.1, about 10,600 units.
		double fov = Math.toRadians(camera.getFieldOfView());
		double aspect = 16.0 / 9.0;
		Scene scene = camera.getScene();
		if (scene != null && scene.getWidth() > 0 && scene.getHeight() > 0) aspect = scene.getWidth() / scene.getHeight();
		double halfVertical, halfHorizontal;
		if (camera.isVerticalFieldOfView()) {
			halfVertical = fov / 2.0;
			halfHorizontal = Math.atan(Math.tan(halfVertical) * aspect);
		} else {
			halfHorizontal = fov / 2.0;
			halfVertical = Math.atan(Math.tan(halfHorizontal) / aspect);
		}
		// The half-angle is floored at one degree, which keeps the distance finite for very small
		// fields of view.
		double half = Math.max(Math.toRadians(1), Math.min(halfVertical, halfHorizontal));
		return radius / Math.sin(half) * 1.1; // small margin around the edges
	}

	/** Sets the camera distance (negative = behind the pivot) and adapts the clipping planes to it. */
	private void setCameraDistance(double z) {
		// Clamped to -5,000,000..-10; e.g. -3 becomes -10.
		z = Math.min(z, -10);    // not too close to the pivot
		z = Math.max(z, -5e6);   // farthest allowed distance
		cameraDistance.setZ(z);
		double dist = Math.abs(z);
		// The near plane is at a thousandth of the distance, at least 1; the far plane at four
		// times the distance, at least 20,000. At distance 10,000: near 10, far 40,000.
		camera.setNearClip(Math.max(1, dist / 1000));
		camera.setFarClip(Math.max(20000, dist * 4));
	}

	/** Moves towards (factor &gt; 1) or away from (factor &lt; 1) the pivot. */
	private void zoomCamera(double factor) {
		// Both branches divide by the factor: -1000 with 1.2 gives about -833, with 0.8 it gives
		// -1250.
		double newZ = (factor > 1) ?
				cameraDistance.getZ() / factor :       // forwards
				cameraDistance.getZ() * (1.0 / factor); // backwards
		setCameraDistance(newZ);
	}

	// MAIN LOOP
	/**
	 * Advances what moves on its own: simulation time, the camera autopilot and
	 * the placement of vehicles and trains.
	 */
	private void animate(double deltaT) {
		// A stalled frame advances time by at most 0.1 s of frame time, i.e. speed x 0.1
		// simulation seconds.
		double safeDeltaT = Math.min(deltaT, 0.1);

		if (isPlaying && !isScrubbing) {
			currentTime += speed * safeDeltaT;
			// Past the end, playback wraps back to the start.
			if (currentTime > endTime) currentTime = startTime;

			long now = System.currentTimeMillis();
			// Throttled UI sync: at most one EDT update every 200 ms.
			if (now - lastUiUpdate > 200) {
				lastUiUpdate = now;
				final int t = (int) currentTime;
				SwingUtilities.invokeLater(() -> {
					// The flag is set and cleared on the EDT around the update, so the slider
					// listener sees it while setValue fires.
					isUpdatingTimeFromCode = true;
					try {
						// Skipped when there is no time bar, and while the user holds the slider
						// thumb.
						if (timeSlider != null && !timeSlider.getValueIsAdjusting()) {
							if (timeSlider.getValue() != t) timeSlider.setValue(t);
							timeLabel.setText(MStudioTimeFormatUtils.writeTime(currentTime));
						}
					} finally { isUpdatingTimeFromCode = false; }
				});
			}
		}

		// The camera flight advances whether or not playback is running, with its own 0.25 s cap.
		stepCameraFlight(Math.min(deltaT, 0.25));

		// vehicles and trains are only re-placed when something relevant changed
		RenderKey key = new RenderKey(currentTime, visualSettings.getRevision(), showVehicles, showTrains, followedVehicleId);
		// Vehicles and trains are re-placed only when the time, the style revision, the layer
		// flags or the followed id differ from the last render, so a paused, unchanged scene costs
		// no placement work.
		if (deltaT > 0 && key.equals(lastRenderKey)) return; // a zero delta always renders
		lastRenderKey = key;
		// Vehicle heading smoothing gets the capped frame delta.
		renderVehicles(safeDeltaT);
		renderTrains();
	}

	// --- Camera autopilot engine ---

	private CameraPose currentCameraPose() {
		// The distance is stored as a positive value; applyCameraPose negates it again.
		return new CameraPose(pivotTranslate.getX(), pivotTranslate.getY(), pivotTranslate.getZ(),
				cameraRotateY.getAngle(), cameraRotateX.getAngle(), -cameraDistance.getZ());
	}

	private void applyCameraPose(CameraPose pose) {
		pivotTranslate.setX(pose.pivotX()); pivotTranslate.setY(pose.pivotY()); pivotTranslate.setZ(pose.pivotZ());
		// Pitch is clamped to [-90, 0], so poses from imported files cannot tilt the camera past
		// vertical or below the horizon.
		cameraRotateY.setAngle(pose.yaw()); cameraRotateX.setAngle(Math.max(-90, Math.min(0, pose.pitch())));
		setCameraDistance(-pose.distance());
	}

	/** Starts an autopilot flight along the given poses. */
	private void startCameraFlight(java.util.List<CameraPose> poses) {
		// A flight needs a start pose and at least one target pose.
		if (poses.size() < 2) return;
		followedVehicleId = null;
		// Marks the camera as moved by the user, so a tile build that finishes does not reset the
		// view during the flight.
		cameraMovedByUser = true;
		activeFlight = new CameraFlight(poses, flightSecondsPerLeg, flightArc);
		flightElapsed = 0;
		flying = true;
		// The camera jumps to the first pose; for flyTo from the current view, that is where it
		// already is.
		applyCameraPose(poses.get(0));
		SwingUtilities.invokeLater(this::updateFlyButton);
	}

	/** Aborts the current flight, if any. */
	private void cancelCameraFlight() {
		// Without a flight there is nothing to do, so the frequent calls from the mouse handlers
		// cost little.
		if (activeFlight == null) return;
		activeFlight = null;
		flying = false;
		SwingUtilities.invokeLater(this::updateFlyButton);
	}

	/** Advances the autopilot by {@code dt} seconds and sets the camera pose there. */
	private void stepCameraFlight(double dt) {
		if (activeFlight == null) return;
		// Negative deltas are ignored. The flight ends once isFinished reports the elapsed time as
		// past its end, after the last pose has been applied.
		flightElapsed += Math.max(0, dt);
		applyCameraPose(activeFlight.poseAt(flightElapsed));
		if (activeFlight.isFinished(flightElapsed)) cancelCameraFlight();
	}

	private Point3D coordsTo3D(MStudioCoord c) {
		// Scene X/Z come from scenario coordinates; Y is the terrain height there, which is zero
		// where no elevation tile is cached.
		double worldX = c.getX() - offsetX;
		double worldZ = c.getY() - offsetY; // MATSim Y (North) -> Z (Depth) in 3D space
		// JavaFX Y points down, so the terrain height is negated
		double terrainY = -getTerrainHeightAt(worldX, worldZ);
		return new Point3D(worldX, terrainY, worldZ);
	}

	// --- STANDARD MOUSE CONTROLS ---
	private void handleInput(javafx.scene.Scene scene) {
		// The handlers are attached to the whole scene, so they run whatever node is under the
		// cursor.
		scene.setOnMousePressed(event -> onMousePressed(event));
		scene.setOnMouseClicked(event -> onMouseClicked(event));
		scene.setOnMouseDragged(event -> onMouseDragged(event));
		scene.setOnScroll(event -> onScroll(event));
	}


	/**
	 * Context menu in the 3D viewport, opened by right-clicking.
	 * Shows these actions:
	 *
	 * <ul>
	 *   <li><b>Pin this location</b> — create a pin at the 3D point under the cursor.</li>
	 *   <li><b>Fly here</b> — animate the camera so the world point under the cursor becomes
	 *       the new pivot.</li>
	 *   <li><b>Pin current view</b> — create a pin for the current camera pose.</li>
	 * </ul>
	 *
	 * The first two are only offered when a point was hit. {@link PickResult#getIntersectedPoint()}
	 * is in the local coordinate system of the picked node, so it is transformed into scene
	 * coordinates before it is used as a camera pivot.
	 */
	private void showGroundContextMenu(Node picked, PickResult pr, double screenX, double screenY) {
		ContextMenu cm = new ContextMenu();

		Point3D scenePoint = null;
		if (picked != null && pr.getIntersectedPoint() != null) {
			// localToScene() applies any transforms between the picked node and the scene root.
			scenePoint = picked.localToScene(pr.getIntersectedPoint());
		}

		if (scenePoint != null) {
			// The target keeps the current yaw, pitch and distance and only moves the pivot to the
			// clicked point.
			final CameraPose target = currentCameraPose().withPivot(scenePoint.getX(), scenePoint.getY(), scenePoint.getZ());

			MenuItem pinItem = new MenuItem("Pin this location");
			// Menu actions run on the FX thread; the pin list model is changed on the EDT.
			pinItem.setOnAction(evt -> SwingUtilities.invokeLater(() -> addPin(target)));
			MenuItem flyItem = new MenuItem("Fly here");
			// Flies from the current pose to the target in one leg.
			flyItem.setOnAction(evt -> startCameraFlight(List.of(currentCameraPose(), target)));
			cm.getItems().addAll(pinItem, flyItem);
		}

		MenuItem pinViewItem = new MenuItem("Pin current view");
		pinViewItem.setOnAction(evt -> {
			CameraPose pose = currentCameraPose();
			SwingUtilities.invokeLater(() -> addPin(pose));
		});
		cm.getItems().add(pinViewItem);

		cm.show(jfxPanel.getScene().getWindow(), screenX, screenY);
	}

	private JDialog createProgressDialog(final Task<?> task) {
		// Non-modal, so setVisible returns at once; the close box does nothing, which leaves
		// Cancel as the only way to dismiss the dialog early.
		final JDialog dialog = new JDialog(this, "Loading Map Data", false);
		dialog.setSize(400, 140);
		dialog.setLocationRelativeTo(this);
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		final JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

		final JLabel statusLabel = new JLabel("Starting...");
		final JProgressBar progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		progressBar.setIndeterminate(false);
		progressBar.setPreferredSize(new Dimension(100, 22));

		// Task properties notify on the FX thread; each update is handed to the EDT for the Swing
		// widgets.
		task.messageProperty().addListener((obs, oldMsg, newMsg) -> {
			if (newMsg != null && !newMsg.isEmpty()) {
				SwingUtilities.invokeLater(() -> statusLabel.setText(newMsg));
			}
		});

		task.progressProperty().addListener((obs, oldProgress, newProgress) -> {
			if (newProgress == null) {
				return;
			}
			// A negative progress, which Task uses for unknown progress, switches the bar to
			// indeterminate.
			if (newProgress.doubleValue() < 0) {
				SwingUtilities.invokeLater(() -> {
					progressBar.setIndeterminate(true);
					progressBar.setString("Downloading...");
				});
			} else {
				// Fraction to percent: 0.423 shows 42%.
				final int percent = (int) (newProgress.doubleValue() * 100);
				SwingUtilities.invokeLater(() -> {
					progressBar.setIndeterminate(false);
					progressBar.setValue(percent);
					progressBar.setString(percent + "%");
				});
			}
		});

		contentPanel.add(statusLabel, BorderLayout.NORTH);
		contentPanel.add(progressBar, BorderLayout.CENTER);

		final JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> {
			// cancel(true) also interrupts the worker thread; the task's cancel handler does the
			// remaining clean-up.
			task.cancel(true);
			dialog.dispose();
		});

		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 10));
		buttonPanel.add(cancelButton);

		dialog.getContentPane().setLayout(new BorderLayout());
		dialog.getContentPane().add(contentPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		return dialog;
	}

	/**
	 * Returns the terrain height, positive upwards, at a scene position, read bilinearly from the
	 * cached elevation tile at elevationZoom. Any missing piece gives 0: no fetcher, no
	 * transformer, a failed transform, an uncached tile, or a position on the tile's last pixel
	 * row or column. It only reads the cache, so it can be called per vertex and per frame.
	 */
	private double getTerrainHeightAt(double worldX, double worldZ) {
		if (elevationFetcher == null) {
			return 0.0;
		}

		final CoordinateTransformer transformer = mainPanel.getCoordinateTransformer();
		if (transformer == null) {
			return 0.0;
		}

		// Scene coordinates back to scenario coordinates by adding the offset.
		final MStudioCoord matsimCoord = new MStudioCoord(worldX + offsetX, worldZ + offsetY);
		final MStudioCoord osmCoord = transformer.transformMatsimToOsm(matsimCoord);

		if (osmCoord == null) {
			return 0.0;
		}

		final int tx = OsmTileFetcher.worldToTileX(osmCoord.getX(), elevationZoom);
		final int ty = OsmTileFetcher.worldToTileY(osmCoord.getY(), elevationZoom);

		final BufferedImage elevTile = elevationFetcher.getTileFromCacheOnly(elevationZoom, tx, ty);
		if (elevTile == null) {
			return 0.0;
		}

		final float[] elevationData = getCachedElevationData(elevationZoom, tx, ty, elevTile);

		final int tileW = elevTile.getWidth();
		final int tileH = elevTile.getHeight();
		final double tileWorldMinX = OsmTileFetcher.tileToWorldX(tx, elevationZoom);
		final double tileWorldMinY = OsmTileFetcher.tileToWorldY(ty + 1, elevationZoom);
		final double tileWorldMaxY = OsmTileFetcher.tileToWorldY(ty, elevationZoom);

		// u runs from the tile's west edge to its east edge, and v from its northern edge
		// southward, both from 0 to 1.
		final double u = (osmCoord.getX() - tileWorldMinX) / (OsmTileFetcher.tileToWorldX(tx + 1, elevationZoom) - tileWorldMinX);
		final double v = (tileWorldMaxY - osmCoord.getY()) / (tileWorldMaxY - tileWorldMinY);

		// Pixel positions span 0..size-1: on a 256-pixel tile, u = 0.5 maps to 127.5.
		final double pixelX = u * (tileW - 1);
		final double pixelY = v * (tileH - 1);

		final int x1 = (int) pixelX;
		final int y1 = (int) pixelY;

		// x2 and y2 must stay inside the tile, so the last pixel column and row are excluded along
		// with anything outside it.
		if (x1 < 0 || y1 < 0 || x1 >= tileW - 1 || y1 >= tileH - 1) {
			return 0.0;
		}

		final int x2 = x1 + 1;
		final int y2 = y1 + 1;

		final float q11 = elevationData[y1 * tileW + x1];
		final float q12 = elevationData[y2 * tileW + x1];
		final float q21 = elevationData[y1 * tileW + x2];
		final float q22 = elevationData[y2 * tileW + x2];

		// Bilinear blend: with q11 = 10 and q21 = 20 at a horizontal fraction of 0.25, r1 = 12.5;
		// the vertical fraction then blends r1 and r2 the same way.
		final double r1 = (x2 - pixelX) * q11 + (pixelX - x1) * q21;
		final double r2 = (x2 - pixelX) * q12 + (pixelX - x1) * q22;

		return (y2 - pixelY) * r1 + (pixelY - y1) * r2;
	}

	private void onScroll(ScrollEvent e) {
		final double deltaY = e.getDeltaY();
		if (deltaY == 0) {
			return;
		}
		cameraMovedByUser = true;
		cancelCameraFlight();
		// Exponential zoom: a wheel step of deltaY 40 gives a factor of about 0.923, bringing the
		// camera about 8 % closer; scrolling the other way moves it out by the inverse factor.
		final double zoomFactor = Math.exp(-deltaY * 0.002);
		setCameraDistance(cameraDistance.getZ() * zoomFactor);
	}

	private void onMouseDragged(javafx.scene.input.MouseEvent e) {
		// Deltas since the last press or drag event; any movement cancels a running flight.
		final double dx = e.getSceneX() - mouseOldX;
		final double dy = e.getSceneY() - mouseOldY;
		if (Math.abs(dx) > 0 || Math.abs(dy) > 0) {
			cameraMovedByUser = true;
			cancelCameraFlight();
		}
		// Pan and elevate speed grow with distance: at 1000 units one pixel moves the pivot one
		// unit, at 10,000 units ten.
		final double f = Math.abs(cameraDistance.getZ() / 1000.0);

		final Runnable panAction = () -> {
			// A pan of more than one pixel ends vehicle following, since the followed vehicle
			// would otherwise pull the pivot back on every frame.
			if (followedVehicleId != null && (Math.abs(dx) > 1 || Math.abs(dy) > 1)) {
				followedVehicleId = null;
			}
			final double ang = Math.toRadians(cameraRotateY.getAngle());
			final double cos = Math.cos(ang), sin = Math.sin(ang);
			// The screen drag is rotated by the current yaw, so the pan direction stays tied to
			// the screen at any heading.
			pivotTranslate.setX(pivotTranslate.getX() - dx * f * cos + dy * f * sin);
			pivotTranslate.setZ(pivotTranslate.getZ() - (-dx * f * sin - dy * f * cos));
		};

		final Runnable rotateAction = () -> {
			cameraRotateY.setAngle(cameraRotateY.getAngle() + dx * 0.5);
			// Half a degree per pixel; pitch is clamped to [-90, 0].
			cameraRotateX.setAngle(Math.max(-90, Math.min(0, cameraRotateX.getAngle() - dy * 0.5)));
		};

		// Moves the pivot vertically.
		final Runnable elevateAction = () -> pivotTranslate.setY(pivotTranslate.getY() + dy * f * 2.0);

		// The primary button follows the chosen mode; the secondary button pans in every mode.
		if (e.getButton() == MouseButton.PRIMARY) {
			if (currentMouseMode == MouseMode.ROTATE) {
				rotateAction.run();
			} else if (currentMouseMode == MouseMode.ELEVATE) {
				elevateAction.run();
			} else {
				panAction.run();
			}
		} else if (e.getButton() == MouseButton.SECONDARY) {
			panAction.run(); // Sekundärmaustaste (rechts) führt immer den Pan aus
		}
		mouseOldX = e.getSceneX();
		mouseOldY = e.getSceneY();
	}

	private void onMouseClicked(javafx.scene.input.MouseEvent e) {
		// A press followed by movement counts as a drag, not a click.
		if (!e.isStillSincePress()) {
			return;
		}

		final PickResult pr = e.getPickResult();
		final Node picked = pr.getIntersectedNode();

		if (e.getButton() == MouseButton.SECONDARY) {
			showGroundContextMenu(picked, pr, e.getScreenX(), e.getScreenY());
			return;
		}

		if (e.getButton() == MouseButton.PRIMARY && picked != null) {
			Id<Vehicle> foundId = null;
			Node current = picked;
			// Walks up from the picked node. Trains keep their Id as user data on the mesh;
			// vehicles keep a VehicleState on their node, and the hit may be a child part of it.
			// Warm-up placeholders with a null id are passed over.
			while (current != null) {
				Object data = current.getUserData();
				if (data != null) {
					if (data instanceof Id) {
						// Unchecked cast; in this class only train meshes store an Id as user
						// data.
						foundId = (Id<Vehicle>) data;
						break;
					} else if (data instanceof VehicleState) {
						VehicleState vs = (VehicleState) data;
						if (vs.id != null) {
							foundId = vs.id;
							break;
						}
					}
				}
				current = current.getParent();
			}

			if (foundId != null) {
				System.out.println("Selected Vehicle: " + foundId);
				final Id<Vehicle> targetId = foundId;

				// Create the context menu on demand for each click
				ContextMenu cm = new ContextMenu();

				// "Follow vehicle [ID]"
				MenuItem followItem = new MenuItem("Follow Vehicle " + targetId);
				// Following cancels any flight and, if the camera is farther away than 500 units,
				// pulls it in to 500.
				followItem.setOnAction(evt -> {
					cancelCameraFlight();
					followedVehicleId = targetId;
					cameraMovedByUser = true; // Prevent an automatic reset

					// Adjust zoom to a sensible follow distance
					if (cameraDistance.getZ() < -500)
						setCameraDistance(-500.0);
				});
				cm.getItems().add(followItem);

				// "Stop following" (only if a vehicle is already being followed)
				if (followedVehicleId != null) {
					MenuItem stopItem = new MenuItem("Stop Following");
					// Only offered while a vehicle is being followed.
					stopItem.setOnAction(evt -> followedVehicleId = null);
					cm.getItems().add(stopItem);
				}

				// Show the menu at the cursor position
				cm.show(jfxPanel.getScene().getWindow(), e.getScreenX(), e.getScreenY());
			}
		}
	}

	private void onMousePressed(javafx.scene.input.MouseEvent e) {
		// Start point for the deltas of the next drag.
		mouseOldX = e.getSceneX();
		mouseOldY = e.getSceneY();
	}

	private void onBuildingsLoaded(Task t, OsmLoader loader, WorkerStateEvent e) {
		// A load replaces all buildings and trees, whether it came from the button or from a
		// silent reload.
		buildingsGroup.getChildren().clear();
		treesGroup.getChildren().clear();
		Group resultGroup = (Group) t.getValue();

		if (resultGroup != null) {
			// The loader's group marks its parts with the ids 'buildings' and 'trees'; a missing
			// part leaves that layer empty.
			Node foundBuildings = resultGroup.lookup("#buildings");
			Node foundTrees = resultGroup.lookup("#trees");

			if (foundBuildings instanceof Group) {
				// Copying first is needed, because adding a node to another group removes it from
				// its old parent, which would change the list being read.
				List<Node> newBuildings = new ArrayList<>(((Group) foundBuildings).getChildren());
				buildingsGroup.getChildren().addAll(newBuildings);
			}
			if (foundTrees instanceof Group) {
				List<Node> newTrees = new ArrayList<>(((Group) foundTrees).getChildren());
				treesGroup.getChildren().addAll(newTrees);
			}
		}

		SwingUtilities.invokeLater(() -> {
			// isLoadingOsm is cleared on the EDT, where loadBuildings checks it.
			isLoadingOsm = false;
			if (progressDialog.isVisible()) {
				progressDialog.dispose();
			}
			
			// Also re-enable the OSM elements panel.
			setPanelEnabled(osmElementsPanel, true);
			
			// A silent reload shows no message and resets the flag for the next load.
			if (silentOsmReload) {
				silentOsmReload = false;
			} else {
				// Non-silent load: show the success message.
				JOptionPane.showMessageDialog(this, (loader.wasFromCache() ? "Loaded 3D elements from the local cache of OpenStreetMap data." : "Successfully loaded 3D elements from OpenStreetMap."), "Load Successful",
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}

	private void onBuildingsFailed(Task t, WorkerStateEvent e) {
		isLoadingOsm = false;
		Throwable ex = t.getException();
		if (ex != null) {
			ex.printStackTrace();
		}

		Throwable tempCause = ex;
		// Follows getCause to the innermost exception, so an OutOfMemoryError wrapped in other
		// exceptions is still recognised.
		while (tempCause != null && tempCause.getCause() != null) {
			tempCause = tempCause.getCause();
		}
		final Throwable finalRootCause = tempCause;

		SwingUtilities.invokeLater(() -> {
			if (progressDialog.isVisible()) {
				progressDialog.dispose();
			}
			if (silentOsmReload) {
				silentOsmReload = false;
				return;
			}
			String title;
			String message;

			if (finalRootCause instanceof OutOfMemoryError) {
				title = "Out of Memory";
				message = "The application ran out of memory while building the 3D world.\n" + "This typically happens when loading a very large or complex area.\n\n"
						+ "Recommendation: Please try again with a smaller area.";
			} else {
				title = "OSM Data Loading Error";
				message = "A critical error occurred while loading the OSM data.\n\nError: " + (ex != null ? ex.getMessage() : "Unknown error");
			}
			JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
		});
	}

	private void onBuildingsCancelled(WorkerStateEvent e) {
		isLoadingOsm = false;
		SwingUtilities.invokeLater(() -> {
			if (progressDialog.isVisible()) {
				progressDialog.dispose();
			}
			if (silentOsmReload) {
				silentOsmReload = false;
				return;
			}
			JOptionPane.showMessageDialog(this, "OSM data loading was cancelled.", "Cancelled", JOptionPane.INFORMATION_MESSAGE);
		});
	}

	private static void disposeOnDone(JDialog dialog, WorkerStateEvent event) {
		// Used as the cancel handler; the dialog is closed on the EDT.
		SwingUtilities.invokeLater(() -> dialog.dispose());
	}

	private void onTileGenerationFailed(JDialog dialog, Task tileGenerationTask, WorkerStateEvent event) {
		SwingUtilities.invokeLater(() -> {
			dialog.dispose();
			Throwable ex = tileGenerationTask.getException();
			JOptionPane.showMessageDialog(this, "Error generating tiles: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		});
	}

	private void onTileGenerationSucceeded(Task tileGenerationTask, JDialog dialog, WorkerStateEvent event) {
		// Runs on the FX thread: the new tiles replace the old ones, then the network and the OSM
		// elements are fitted to the new terrain.
		List<Node> result = (List<Node>) tileGenerationTask.getValue();
		mapTilesGroup.getChildren().clear();
		mapTilesGroup.getChildren().addAll(result);
		rebuild3DNetwork();
		updateOsmElementElevations();
		// The view is framed automatically only until the user first moves the camera.
		if (!cameraMovedByUser) {
			resetView();
		}
		SwingUtilities.invokeLater(() -> {
			dialog.dispose();
			// A refresh after the build picks up textures or elevation that arrived while it was
			// running.
			Platform.runLater(this::refreshMissingMapTiles);
		});
	}

	private static void onVehicleStyleDrag(Rotate rotateY, double[] mouseOldX, Rotate rotateX, double[] mouseOldY,
			javafx.scene.input.MouseEvent e) {
		// Half a degree per pixel of drag on each axis.
		rotateY.setAngle(rotateY.getAngle() - (e.getSceneX() - mouseOldX[0]) * 0.5);
		rotateX.setAngle(rotateX.getAngle() + (e.getSceneY() - mouseOldY[0]) * 0.5);
		mouseOldX[0] = e.getSceneX();
		mouseOldY[0] = e.getSceneY();
	}

	private static void onVehicleStylePress(double[] mouseOldX, double[] mouseOldY, javafx.scene.input.MouseEvent e) {
		mouseOldX[0] = e.getSceneX();
		mouseOldY[0] = e.getSceneY();
	}

	private static void onLinkStyleDrag(Rotate rotateY, double[] mouseOldX, Rotate rotateX, double[] mouseOldY,
			javafx.scene.input.MouseEvent e) {
		rotateY.setAngle(rotateY.getAngle() - (e.getSceneX() - mouseOldX[0]) * 0.5);
		rotateX.setAngle(rotateX.getAngle() + (e.getSceneY() - mouseOldY[0]) * 0.5);
		mouseOldX[0] = e.getSceneX();
		mouseOldY[0] = e.getSceneY();
	}

	private static void onLinkStylePress(double[] mouseOldX, double[] mouseOldY, javafx.scene.input.MouseEvent e) {
		mouseOldX[0] = e.getSceneX();
		mouseOldY[0] = e.getSceneY();
	}

	private static void onTrainStyleDrag(final double[] mouseOldX, final double[] mouseOldY,
			final Rotate rotateY, final Rotate rotateX, javafx.scene.input.MouseEvent e) {
		double dx = e.getSceneX() - mouseOldX[0];
		double dy = e.getSceneY() - mouseOldY[0];
		rotateY.setAngle(rotateY.getAngle() - dx * 0.5);
		rotateX.setAngle(rotateX.getAngle() + dy * 0.5);
		mouseOldX[0] = e.getSceneX();
		mouseOldY[0] = e.getSceneY();
	}

	private static void onTrainStylePress(double[] mouseOldX, double[] mouseOldY, javafx.scene.input.MouseEvent e) {
		mouseOldX[0] = e.getSceneX();
		mouseOldY[0] = e.getSceneY();
	}
}
