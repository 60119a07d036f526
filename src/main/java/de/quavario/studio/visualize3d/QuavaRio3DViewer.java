package de.quavario.studio.visualize3d;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.OsmTileFetcher;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.railsim.TrainStatesProcessing;
import de.quavario.studio.videoRecording.AnimatedSpinnerIcon;
import de.quavario.studio.videoRecording.RecordTimerLabel;
import de.quavario.studio.videoRecording.VideoRecorder;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.locationtech.jts.geom.Envelope;

public class QuavaRio3DViewer extends JFrame {

    /** Mouse-drag interaction modes. */
    private enum MouseMode { PAN, ROTATE, ELEVATE }

    /**
     * Style key for the vehicle pool: a record's generated equals/hashCode compare its
     * fields, so it works as a Map key by value.
     */
    private record PoolKey(Visual3DSettings.VehicleStyle style, double sizeMultiplier) {}

    /** Change key for the render frame: the exact inputs the vehicle/train loops depend on. */
    private record RenderKey(double time, int styleRevision, boolean showVehicles,
                             boolean showTrains, Id<Vehicle> followed) {}
    private static final long serialVersionUID = 1L;
    private final JFXPanel jfxPanel;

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
	private long lastUiUpdate = 0;
	private long frameCounter = 0;
	
    private final Map<PoolKey, ArrayDeque<Node>> vehiclePool = new HashMap<>();
    private final Set<Id<Vehicle>> vehiclesToRemoveIds = new HashSet<>();

	// 1. Declare the Settings Object
	private final Visual3DSettings visualSettings = new Visual3DSettings();
	private final Network3DRenderer networkRenderer = new Network3DRenderer();
	private final ElevationTileFetcher elevationFetcher;

    // Scene nodes per train and per vehicle
    private final Map<Id<Vehicle>, Node> trainNodes = new HashMap<>();
    private final Map<Id<Vehicle>, Node> vehicleNodes = new HashMap<>();

    // Cache for AWT -> FX Material conversion (Optimization)
    private final Map<java.awt.Color, PhongMaterial> materialCache = new HashMap<>();
    private final Map<Color, PhongMaterial> trainMaterialCache = new HashMap<>();

    // Per-frame style cache: one settings lookup per vehicle per style revision instead of a pattern match per vehicle per frame.
    private final Map<Id<Vehicle>, Visual3DSettings.VehicleStyleSetting> vehicleStyleCache = new HashMap<>();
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
	private final double startTime;
	private final double endTime;
	private double speed = 10.0;
	private volatile int elevationZoom;
	private volatile MapQuality mapQuality;

	// Preference key (scoped to QuavaRio3DViewer node) storing the last
    // manually selected map quality so re-opening the viewer keeps the choice.
    private static final String PREF_MAP_QUALITY = "3dViewer.mapQuality";

    // When true, the next OSM reload runs silently (no progress dialog / spinner)
    // because it's just triggered by the elevation data changing in the background.
    private volatile boolean silentOsmReload = false;

	// Toggle Network Visibility ---
	private boolean showLinks = true;
	private boolean showBuildings = true;
	private boolean showVehicles = true;
	private boolean showTrees = true;
	private boolean showTrains = true;
	private boolean showMapTiles = false;

	private Group root;
	private Group worldGroup;    // Contains the network
	private Group networkGroup;  // Inside worldGroup
	private Group vehicleGroup;  // Inside worldGroup
	private Group treesGroup = new Group();
    private Group buildingsGroup = new Group();
	private Group trainGroup = new Group();

	private Node groundNode; // To track the ground plane

	// CAMERA: Pivot system
	private Group cameraPivot;
	private PerspectiveCamera camera;
	private final Translate cameraDistance = new Translate(0, 0, -1000);;
	private final Rotate cameraRotateX = new Rotate(-45, Rotate.X_AXIS);
	private final Rotate cameraRotateY = new Rotate(0, Rotate.Y_AXIS);

	private final Translate pivotTranslate = new Translate(0, 0, 0);

	private double offsetX;
	private double offsetY;
	private double mouseOldX, mouseOldY;

	// Extended max distance for large OSM maps
    private static final double MAX_CAMERA_DISTANCE = 5000000.0;
    private boolean cameraMovedByUser = false;
    // Tracking variable for Follow Mode
    private Id<Vehicle> followedVehicleId = null;
    
    // Recording State
	private VideoRecorder videoRecorder;
	private JButton btnRecord;
	private RecordTimerLabel recordTimerLabel = new RecordTimerLabel();
	private Timer recordTimer;
	private AnimatedSpinnerIcon loadingIcon;

	// Animation components
	private JLabel timeLabel;
	private JSlider timeSlider;
	private JButton playPauseButton;
	private JDialog progressDialog;
	private JPanel osmElementsPanel;
	private JLabel copyrightLabelTile;
	private JSlider speedSlider;
	private boolean isPlaying = false;
	private boolean isScrubbing = false;

	// Icons
	private ImageIcon playIcon;
	private ImageIcon pauseIcon;
	private ImageIcon resetIcon;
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
	private List<String> detectedTrainPrefixes = new ArrayList<>();
	// Flag indicating whether real-time animation data was successfully loaded
	private boolean animationDataLoaded;
	private boolean vehiclesFromEventsLoaded;
	private boolean trainStatesLoaded;

    // Groups and Caches

    private Group mapTilesGroup = new Group();
    private OsmTileFetcher tileFetcher3D;

    // Interaction State
    private MouseMode currentMouseMode = MouseMode.ROTATE; // Default mode
    private boolean isUpdatingTimeFromCode = false; // For video recording


    // Animation loop on the FX thread
    private AnimationTimer animationTimer;

    // --- Camera Pins & Fly Mode ---
    // Saved camera viewpoints, shown in the pins list
    private final DefaultListModel<CameraPin> pinModel = new DefaultListModel<>();
    private JList<CameraPin> pinList;
    private int pinsCreated = 0;
    private CameraFlight activeFlight;          // null when not flying
    private double flightElapsed;               // seconds since the flight started
    // True while a fly-through is running
    private volatile boolean flying = false;
    private volatile double flightSecondsPerLeg = 6.0;
    private volatile boolean flightArc = true;
    private JButton btnFlyTop;
    private JButton btnFlyList;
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

    // Inputs of the last rendered vehicle/train frame
    private RenderKey lastRenderKey;

	/** Convenience constructor targeting the studio's primary network and run. */
	public QuavaRio3DViewer(QuavaRioPanel mainPanel,
			Envelope bounds,
			double startTime,
			double endTime,
			boolean vehiclesFromEventsLoaded,
			boolean trainStatesLoaded) {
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
		// Animation data counts as loaded only when both times are non-negative; a negative start
		// or end disables the bottom time panel built in initSwingControls.
		if (startTime < 0 || endTime < 0) {
			this.animationDataLoaded = false;
		} else {
			this.animationDataLoaded = true;
		}
		this.trainStatesLoaded = trainStatesLoaded;
		this.vehiclesFromEventsLoaded = vehiclesFromEventsLoaded;
		this.mainPanel = mainPanel;
		this.network = (scopeNetwork != null) ? scopeNetwork : mainPanel.getNetwork();
		// A null scopeRun falls back to the run the studio holds for this network, which may
		// itself be null; detectVehicleIdPrefixes then returns without adding anything.
		this.scopedRun = (scopeRun != null) ? scopeRun : mainPanel.runFor(this.network);
		// Show which network/run this viewer visualizes
		NetworkLayer netLayer = mainPanel.networkLayerHolding(this.network);
		String netName = netLayer != null ? netLayer.getName() : null;
		String runName = this.scopedRun != null ? this.scopedRun.getName() : null;
		if (netName != null || runName != null) {
			setTitle("QuavaRio 3D Viewer — "
					+ (netName != null ? netName : "network")
					+ (runName != null ? " · " + runName : ""));
		}
		this.bounds = bounds;
		// Restore the last map quality the user picked for this viewer (persists across sessions).
        this.mapQuality = MapQuality.fromName(Preferences.userNodeForPackage(QuavaRio3DViewer.class)
                .get(PREF_MAP_QUALITY, null));
        // The elevation zoom depends on both the restored quality and the area size, so it has to
        // be derived after bounds and mapQuality are assigned.
        this.elevationZoom = mapQuality.elevationZoom(areaSizeMetres());
        this.startTime = startTime;
		this.currentTime = startTime;
		this.endTime = endTime;
		// Initialize the Pivot (Camera Focus) to the center
		this.offsetX = bounds.getMinX() + (bounds.getWidth()/2);
		this.offsetY = bounds.getMinY() + (bounds.getHeight()/2);
		// Initialize elevation fetcher: Refresh tiles immediately when downloads finish
        this.elevationFetcher = new ElevationTileFetcher("QuavaRio_tile_cache", () -> {
            // The fetcher calls back from its download thread, so the scene refresh is handed to
            // the FX thread with Platform.runLater.
            Platform.runLater(this::refreshMissingMapTiles);
        });
		
		loadIcons();

		// only detect prefixes if data was loaded
		if (this.vehiclesFromEventsLoaded) {
			detectVehicleIdPrefixes();
		}

		if (this.trainStatesLoaded) {
			detectTrainIdPrefixes();
		}
		
		setSize(1280, 900);
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setLayout(new BorderLayout());

        jfxPanel = new JFXPanel();

        // Keep the JavaFX runtime alive after this window closes
        Platform.setImplicitExit(false);

        // OSM tile fetcher: refreshes the attribution and the 3D tiles when downloads finish
        tileFetcher3D = new OsmTileFetcher("QuavaRio_tile_cache", () -> {
            updateTileAttributionLabel(); // Update UI label
            // The label update runs on the calling thread, while the 3D material refresh must run
            // on the FX thread.
            Platform.runLater(this::refreshMissingMapTiles); // Update 3D materials
        });
        // The 3D fetcher starts with the same tile source as the main panel when one exists;
        // otherwise it keeps its own default.
        if (mainPanel.getOsmTileFetcher() != null) {
            tileFetcher3D.select(mainPanel.getOsmTileFetcher().getCurrentSelection());
        }

		// Initialize Swing Controls (Top Toolbar + Bottom Slider)
		initSwingControls();
		
		// Initialize JavaFX ONLY after Swing is ready
		Platform.runLater(this::initFX);

        // Close this viewer together with the main window
        SwingUtilities.invokeLater(() -> {
            Window parent = SwingUtilities.getWindowAncestor(mainPanel);
            if (parent != null) {
                parent.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                        // Both close events dispose this viewer, so it closes whether the main
                        // window is closed by the user or disposed in code.
                        dispose();
                    }

                    @Override
                    public void windowClosing(WindowEvent e) {
                        dispose();
                    }
                });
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
        SwingUtilities.invokeLater(() -> {
            // This check runs on the event thread, so it sees the same isLoadingOsm flag that the
            // loading code sets there.
            if (isLoadingOsm) return; // A load/refresh is already in progress
            // The flag is set before loadBuildings so that this reload shows no progress dialog or
            // spinner.
            silentOsmReload = true;
            loadBuildings();
        });
    }

    // 3D object styles
    /**
	 * Gets a cached JavaFX material from an AWT color.
	 */
	private PhongMaterial getMaterialForColor(java.awt.Color awtColor) {
        // One material per distinct AWT colour; equal colours share a single PhongMaterial
        // instance.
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

        // A TreeSet both removes duplicate prefixes and keeps them sorted for the suggestion list.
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
                prefixes.add(prefix);
            }
        }

        // Update the class-level cache for the 3D viewer
        detectedTrainPrefixes.clear();
        // The "all" entry is added before the sorted prefixes so it always comes first in the
        // list.
        detectedTrainPrefixes.add("* (All Trains)"); // UI option to track all trains
        detectedTrainPrefixes.addAll(prefixes);
    }
    
    /**
     * Detects unique vehicle ID prefixes from loaded events to enable autocompletion or UI categorization.
     * Isolates the letters from trailing numbers to group vehicle types (e.g., "BUS1234" -> "BUS").
     */
    private void detectVehicleIdPrefixes() {
        if (this.scopedRun == null) {
            return;
        }

        Set<String> prefixes = new TreeSet<>();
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
        // The "all" entry is added before the sorted prefixes so it always comes first in the
        // list.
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
	 * Decoded elevations are cached per tile under the key "zoom_x_y", e.g. "14_8800_5370", so
	 * each tile image is decoded once. The check and the put are separate, so two threads may both
	 * decode the same tile; the last result wins, and both hold the same values.
	 */
	private float[] getCachedElevationData(int zoom, int tx, int ty, BufferedImage image) {
		String key = zoom + "_" + tx + "_" + ty;
		if (tileElevationCache.containsKey(key)) {
			return tileElevationCache.get(key);
		}

		// Decode the image pixel by pixel
		int w = image.getWidth();
		int h = image.getHeight();
		// The pixel array is row-major with stride w, so sample (x, y) is at index y * w + x.
		int[] pixels = new int[w * h];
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
        // A failed icon load logs the name and returns null, and the button then shows no icon
        // instead of ending construction.
        BiFunction<String, Integer, ImageIcon> loadSvg = (name, size) -> {
            try {
                return new FlatSVGIcon("logos/" + name, size, size);
            } catch (Exception e) {
                System.err.println("Could not load icon: " + name);
                return null;
            }
        };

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
        // The stop-flight icon reuses the animation pause graphic.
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
			// This fallback text is cleared again by setText("") below, so a failed icon leaves
			// the button empty.
			radioButton.setText(toolTipText.substring(0, Math.min(toolTipText.length(), 4)));
		}
		
		radioButton.setText("");
		radioButton.setToolTipText(toolTipText);
		radioButton.setMargin(new Insets(1, 1, 1, 1));

		return radioButton;
	}

    private void initSwingControls() {
        JPanel topPanel = createTopPanel();
        add(topPanel, BorderLayout.NORTH);

        JPanel leftPanel = createLeftPanel();

        // 3D CONTENT AREA
        jfxPanel.setMinimumSize(new Dimension(200, 200)); // Prevent it from collapsing to 0

        // Group them in a split pane
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, jfxPanel);
        split.setContinuousLayout(true);
        split.setResizeWeight(0.0); // Left panel stays fixed width, 3D view expands
		// The divider starts at the left panel's preferred width, and a resize weight of 0 gives
		// all extra space to the 3D view.
		split.setDividerLocation(leftPanel.getPreferredSize().width);
        split.setBorder(null);
        add(split, BorderLayout.CENTER);

        if (animationDataLoaded) {
            JPanel bottomPanel = createBottomPanel();
            add(bottomPanel, BorderLayout.SOUTH);
        }
    }

}
