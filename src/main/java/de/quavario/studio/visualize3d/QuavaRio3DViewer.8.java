package de.quavario.studio.visualize3d;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.studio.CoordinateTransformer;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.OsmTileFetcher;
import de.quavario.studio.videoRecording.VideoRecorder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.embed.swing.JFXPanel;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.paint.Color;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;
import javafx.scene.transform.Translate;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.locationtech.jts.geom.Envelope;

public class QuavaRio3DViewer extends JFrame {

	// --- DATA & STATE ---
	private final JFXPanel jfxPanel;
	private final QuavaRioPanel mainPanel;
	private final Envelope bounds; // Simulation bounds
	private final ElevationTileFetcher elevationFetcher;
	private double currentTime;
	private final double startTime;
	private final double endTime;
	private double speed = 10.0;
	private boolean isPlaying = false;
	private boolean isScrubbing = false;
	private boolean showMapTiles = false;

	// --- 3D LAYOUT ---
	private Group root;
	private Group worldGroup; // Contains all scene content: ground, tiles, network, buildings, trees, trains, vehicles
	private Group networkGroup;
	private Group vehicleGroup;
	private Group treesGroup = new Group();
	private Group buildingsGroup = new Group();
	private Group trainGroup = new Group();
	private Node groundNode;

	private volatile int elevationZoom; // Zoom level used for elevation data
	private volatile MapQuality mapQuality;

	// --- Camera Fields ---
	private Group cameraPivot;
	private PerspectiveCamera camera;
	private final Translate cameraDistance = new Translate(0, 0, -1000);
	private final Rotate cameraRotateX = new Rotate(-45, Rotate.X_AXIS);
	private final Rotate cameraRotateY = new Rotate(0, Rotate.Y_AXIS);
	private final Translate pivotTranslate = new Translate(0, 0, 0);

	private VideoRecorder videoRecorder;

	// --- UI controls ---
	private JLabel timeLabel;
	private JSlider timeSlider;
	private JButton playPauseButton;
	private JSlider speedSlider;

	// --- Fields to hold references to UI control icons ---
	private ImageIcon playIcon, pauseIcon, resetIcon;
	private ImageIcon jumpBack1hIcon, jumpBack1mIcon, jumpBack10sIcon;
	private ImageIcon jumpFwd10sIcon, jumpFwd1mIcon, jumpFwd1hIcon;
	private Group mapTilesGroup = new Group();
	private boolean isUpdatingTimeFromCode = false;

	private AnimationTimer animationTimer; // Field to hold the animation timer
	
	private JPanel createBottomPanel() {
		JPanel bottomPanel = new JPanel(new BorderLayout(10, 0));
		bottomPanel.setBorder(BorderFactory.createTitledBorder("Animation Controls"));

		// LEFT: ICON NAVIGATION PANEL
		JPanel leftControls = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));

		playPauseButton = createIconButton("Play/Pause", playIcon);
		playPauseButton.addActionListener(e -> togglePlayPause());

		JButton resetButton = createIconButton("Reset to Start", resetIcon);
		resetButton.addActionListener(e -> {
			isPlaying = false;
			playPauseButton.setIcon(playIcon);
			playPauseButton.setToolTipText("Play");
			currentTime = startTime;
			timeSlider.setValue((int) startTime);
		});

		JButton btnBack1h = createIconButton("Jump Back 1 Hour", jumpBack1hIcon);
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

		timeSlider = new JSlider((int) startTime, (int) endTime, (int) startTime);
		timeSlider.addChangeListener(e -> {
			// Changes made by code, not by the user, return here so they neither start scrubbing
			// nor queue a redundant render.
			if (isUpdatingTimeFromCode) {
				return; 
			}
			if (timeSlider.getValueIsAdjusting()) {
				// While the knob is dragged only the time and label follow the slider; the flag
				// stays set until release, when it is cleared below.
				isScrubbing = true;
				currentTime = timeSlider.getValue();
				timeLabel.setText(MStudioTimeFormatUtils.writeTime(currentTime));
			} else {
				isScrubbing = false;
				// Releasing the slider re-renders only when the value moved by more than half a
				// second, so a release at the time already shown triggers no extra frame.
				if (Math.abs(currentTime - timeSlider.getValue()) > 0.5) {
					currentTime = timeSlider.getValue();
					// animate runs on the JavaFX thread; a step of 0 redraws the scene at the new
					// time without advancing it.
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

		speedSlider = new JSlider(1, 5000, (int) (speed * 10));
		speedSlider.setToolTipText("Animation Speed (coarse control)");
		speedSlider.setPreferredSize(new Dimension(80, 20));

		speedSpinner.addChangeListener(e -> {
			speed = (Double) speedSpinner.getValue();
			// The spinner and slider update each other; the equality checks stop the two listeners
			// from calling each other without end. The slider holds speed times 10, so 10.0 maps
			// to 100.
			if (speedSlider.getValue() != (int) (speed * 10)) {
				speedSlider.setValue((int) (speed * 10));
			}
		});

		speedSlider.addChangeListener(e -> {
			// Slider steps are tenths: 1 to 5000 gives a speed of 0.1 to 500.0, the same range as
			// the spinner.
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
		// Playback is paused for the jump and restored afterwards, so the frame for the new time
		// is requested while isPlaying is false.
		boolean wasPlaying = isPlaying;
		if (wasPlaying) {
			isPlaying = false;
		}
		double newTime = currentTime + seconds;
		// Clamps to the slider range, so a jump past either end stops at the boundary, e.g. 30 s
		// before the end plus 60 gives the end time.
		newTime = Math.max(timeSlider.getMinimum(), Math.min(timeSlider.getMaximum(), newTime));
		currentTime = newTime;
		// The slider value is truncated to whole seconds, while currentTime keeps the fractional
		// value.
		timeSlider.setValue((int) newTime);
		timeLabel.setText(MStudioTimeFormatUtils.writeTime(currentTime));
		Platform.runLater(() -> animate(0));
		if (wasPlaying) {
			isPlaying = true;
		}
	}

	@Override
	public void dispose() {
		// The timer is stopped first so that no frame runs while the scene and recorder are being
		// torn down.
		if (animationTimer != null) 
			animationTimer.stop();

		if (videoRecorder != null && videoRecorder.isRecording()) {
			videoRecorder.stopRecording();
		}

		if (jfxPanel != null) {
			// Failures while detaching the scene are ignored so that super.dispose() is still
			// reached.
			try { 
				jfxPanel.setScene(null); 
			} catch (Throwable ignore) {}
		}

		super.dispose();
	}

	private void initFX() {
		root = new Group();
		worldGroup = new Group();
		networkGroup = new Group();
		vehicleGroup = new Group();
		if (trainGroup == null) trainGroup = new Group(); 
		warmUpVehiclePool();

		AmbientLight ambient = new AmbientLight(Color.rgb(120, 120, 120));
		PointLight sun = new PointLight();
		sun.setColor(Color.WHITE);
		sun.setTranslateY(-5000);
		sun.setTranslateX(-5000); 

		// 1. Create Ground
		groundNode = createSimpleGround();
		// The plain ground and the map tiles are alternatives; only one is visible at a time.
		groundNode.setVisible(!showMapTiles);
		worldGroup.getChildren().add(groundNode);

		// 2. Add Map Tiles, Roads, Buildings, Trees, Trains, Vehicles...
		worldGroup.getChildren().addAll(mapTilesGroup, networkGroup, buildingsGroup, treesGroup, trainGroup, vehicleGroup);
		
		// Static layers ignore the mouse, so picking is not blocked by roads, buildings or trees.
		networkGroup.setMouseTransparent(true);
		buildingsGroup.setMouseTransparent(true);
		treesGroup.setMouseTransparent(true);

		root.getChildren().addAll(ambient, sun, worldGroup);
		
		rebuild3DNetwork();
		if (showMapTiles) {
			buildMapTiles();
		}

		camera = new PerspectiveCamera(true);
		// A near clip of 1 and a far clip of 200000 keep the whole area visible at large camera
		// distances; a lower near clip costs depth precision.
		camera.setNearClip(1.0);
		camera.setFarClip(200000.0); 

		cameraPivot = new Group();
		// Order matters: the pivot is moved first, then turned around Y and X, and the camera is
		// pulled back along its own Z by cameraDistance.
		cameraPivot.getTransforms().addAll(pivotTranslate, cameraRotateY, cameraRotateX);
		camera.getTransforms().add(cameraDistance);
		cameraPivot.getChildren().add(camera);
		root.getChildren().add(cameraPivot);		

		resetView();
		Scene scene = new Scene(root, 1280, 720, true, SceneAntialiasing.BALANCED);
		
		scene.setFill(Color.LIGHTSKYBLUE);
		scene.setCamera(camera);
		handleInput(scene);
		jfxPanel.setScene(scene);
		
		animationTimer = new AnimationTimer() {
			private long lastUpdate = 0;
			@Override
			public void handle(long now) {
				// The first frame only records its timestamp, so the first real step does not
				// cover the time since an arbitrary origin.
				if (lastUpdate == 0) { lastUpdate = now; return; }
				// Frame timestamps are in nanoseconds; a gap of 16,666,667 ns becomes about 0.0167
				// s.
				double elapsedSeconds = (now - lastUpdate) / 1e9;
				lastUpdate = now;
				animate(elapsedSeconds);
			}
		};
		animationTimer.start();
	}

	private void buildMapTiles() {
		if (!mainPanel.getCoordinateTransformer().isTransformNeeded()) {
			System.err.println("3D Map Tiles: Coordinate transformation not set up.");
			return;
		}

		int zoom = mapQuality.textureZoom(areaSizeMetres());
		// The volatile field is read once, so the tile bounds and the background task share a
		// single value even if it changes meanwhile.
		int elevationZoom = this.elevationZoom; 

		System.out.println("Building 3D Map Tiles (" + mapQuality.name() + "): texture zoom " + zoom + ", terrain zoom " + elevationZoom);
		CoordinateTransformer transformer = mainPanel.getCoordinateTransformer();

		MStudioCoord minMat = new MStudioCoord(bounds.getMinX(), bounds.getMinY());
		MStudioCoord maxMat = new MStudioCoord(bounds.getMaxX(), bounds.getMaxY());
		MStudioCoord minOsm = transformer.transformMatsimToOsm(minMat);
		MStudioCoord maxOsm = transformer.transformMatsimToOsm(maxMat);

		// Without both corners in OSM coordinates no tile range can be computed, so nothing is
		// built.
		if (minOsm == null || maxOsm == null)
			return;

		int minTx = OsmTileFetcher.worldToTileX(minOsm.getX(), zoom);
		int maxTx = OsmTileFetcher.worldToTileX(maxOsm.getX(), zoom);
		// Tile Y grows southward, so the top row comes from the maximum northing and the bottom
		// row from the minimum.
		int minTy = OsmTileFetcher.worldToTileY(maxOsm.getY(), zoom);
		int maxTy = OsmTileFetcher.worldToTileY(minOsm.getY(), zoom);
		// Tile ranges are inclusive, e.g. x 10..12 and y 5..6 give 3 * 2 = 6 tiles.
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
				// Elevation tiles are fetched with a one-tile margin on every side, so meshes at
				// the edge can sample height data beyond the area.
				for (int etx = elevMinTx - 1; etx <= elevMaxTx + 1; etx++) {
					for (int ety = elevMinTy - 1; ety <= elevMaxTy + 1; ety++) {
						// Cancellation is checked before each blocking fetch and each mesh; a
						// cancelled task returns the meshes built so far.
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
						// Tiles for which no mesh is created are skipped, so the result can be
						// shorter than totalTiles.
						if (tileMesh != null) generatedMeshes.add(tileMesh);
					}
				}
				return generatedMeshes;
			}
		};

		// --- UI FEEDBACK ---
		// Create the progress dialog helper
		JDialog dialog = createProgressDialog(tileGenerationTask);

		tileGenerationTask.setOnSucceeded(event -> _lambda$buildMapTiles$0(tileGenerationTask, dialog, event));
		tileGenerationTask.setOnFailed(event -> _lambda$buildMapTiles$2(dialog, tileGenerationTask, event));
		tileGenerationTask.setOnCancelled(event -> _lambda$buildMapTiles$4(dialog, event));

		// Start the background thread
		Thread t = new Thread(tileGenerationTask);
		// A daemon thread does not keep the JVM alive if the application exits during generation.
		t.setDaemon(true);
		t.start();

		// Show the progress dialog
		dialog.setVisible(true); 
	}

}
