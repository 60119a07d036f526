package de.quavario.studio.visualize3d;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.CoordinateTransformer;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.OsmTileFetcher;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.locationtech.jts.geom.Envelope;

public class QuavaRio3DViewer extends JFrame {
	private final Network network;
	private final Envelope bounds;

	private boolean isLoadingOsm = false;
	private long lastUiUpdate = 0;

	private final Visual3DSettings visualSettings = new Visual3DSettings();
	private final Network3DRenderer networkRenderer = new Network3DRenderer();

	private final ElevationTileFetcher elevationFetcher;
	private final Map<Id<Link>, Network3DRenderer.ClippedLink> linkEndHeights = new HashMap<>();
	/** Snapshot of the state that must change for the vehicles/trains to be re-placed. */
	private record RenderKey(double time, int styleRevision, boolean showVehicles, boolean showTrains,
			Id<Vehicle> followed) {}

	private double currentTime;
	private final double startTime, endTime;
	private double speed = 10.0;
	private boolean isPlaying = false, isScrubbing = false;
	private boolean showLinks = true, showVehicles = true, showTrains = true;
	/** Whether the map tiles are shown as 3D terrain. */
	private boolean showMapTiles = false;

	private Group networkGroup, buildingsGroup = new Group(), trainGroup = new Group(), mapTilesGroup = new Group();
	/** Elevation zoom of the current map quality. */
	private volatile int elevationZoom;
	private volatile MapQuality mapQuality;

	private PerspectiveCamera camera;
	private final Translate cameraDistance = new Translate(0, 0, -1000);
	private final Rotate cameraRotateX = new Rotate(-45, Rotate.X_AXIS);
	private final Rotate cameraRotateY = new Rotate(0, Rotate.Y_AXIS);
	private final Translate pivotTranslate = new Translate(0, 0, 0);

	private double offsetX, offsetY;
	private boolean cameraMovedByUser = false;
	private Id<Vehicle> followedVehicleId = null;

	private JLabel timeLabel; private JSlider timeSlider; private JDialog progressDialog;
	private OsmTileFetcher tileFetcher3D; private boolean isUpdatingTimeFromCode = false;

	/** An active autopilot (camera drives a path by itself); {@code null} = manual flight. */
	private CameraFlight activeFlight;
	private double flightElapsed;
	private volatile boolean flying = false;
	private volatile double flightSecondsPerLeg = 6.0;
	private volatile boolean flightArc = true;
	/** The last state that vehicles/trains were placed for. */
	private RenderKey lastRenderKey;
	
	/**
	 * Builds the terrain mesh of one map tile: a grid following the terrain height,
	 * textured with the map tile image, with skirts along its edges.
	 */
	private Node createTileMesh(int tx, int ty, int zoom, CoordinateTransformer transformer) {
	    BufferedImage visualTileImg = tileFetcher3D.getTileOrWait(zoom, tx, ty);
	    
	    int segments = 16; 
	    float VERTICAL_EXAGGERATION = 1.0f;
	    float SKIRT_HEIGHT = 5.0f; 

	    // Per edge there are segments skirt quads of two fresh vertices each, so 4 edges *
	    // segments * 2 = segments * 8 extra vertices; with 16 segments that is 289 grid plus 128
	    // skirt vertices.
	    int maxVertices = (segments + 1) * (segments + 1) + (segments * 8); 
	    // Two triangles per grid cell plus two per skirt quad on each of the four edges; with 16
	    // segments that is 512 + 128 = 640 faces, 6 ints each.
	    int maxFaces = (segments * segments * 2) + (segments * 2 * 4);

	    float[] points = new float[maxVertices * 3];
	    float[] texCoords = new float[maxVertices * 2];
	    int[] faces = new int[maxFaces * 6];

	    double wMinX = OsmTileFetcher.tileToWorldX(tx, zoom);
	    double wMaxX = OsmTileFetcher.tileToWorldX(tx + 1, zoom);
	    // Tile rows grow southwards, so the top row ty gives the larger world Y and ty + 1 the
	    // smaller one.
	    double wMaxY = OsmTileFetcher.tileToWorldY(ty, zoom);
	    double wMinY = OsmTileFetcher.tileToWorldY(ty + 1, zoom);

	    MStudioCoord tl = transformer.transformOsmToMatsim(new MStudioCoord(wMinX, wMaxY));
	    MStudioCoord tr = transformer.transformOsmToMatsim(new MStudioCoord(wMaxX, wMaxY));
	    MStudioCoord bl = transformer.transformOsmToMatsim(new MStudioCoord(wMinX, wMinY));
	    MStudioCoord br = transformer.transformOsmToMatsim(new MStudioCoord(wMaxX, wMinY));
		// Only the first corner is checked for a failed transform; returning null makes
		// refreshMissingMapTiles keep the old node.
		if (tl == null) {
			return null;
		}
	    
	    int pIndex = 0;
	    int tIndex = 0;
	    
	    
	    for (int j = 0; j <= segments; j++) {
	        for (int i = 0; i <= segments; i++) {
	            double u = i / (double) segments; 
	            double v = j / (double) segments; 
	            
	            // Bilinear blend of the four transformed corners, so a tile that is not
	            // axis-aligned after reprojection still gets a matching grid; at u = v = 0.5 each
	            // corner weighs 0.25.
	            double x = (1 - u) * (1 - v) * tl.getX() + u * (1 - v) * tr.getX() + (1 - u) * v * bl.getX() + u * v * br.getX();
	            double z = (1 - u) * (1 - v) * tl.getY() + u * (1 - v) * tr.getY() + (1 - u) * v * bl.getY() + u * v * br.getY();

	            // Heights are looked up in scene coordinates, which is why the offset is taken off
	            // before the call, the same way coordsTo3D does.
	            double elevation = getTerrainHeightAt(x - offsetX, z - offsetY);

	            points[pIndex++] = (float)(x - offsetX);
	            // JavaFX Y points down, so a higher terrain gets a more negative Y.
	            points[pIndex++] = (float)(-(elevation * VERTICAL_EXAGGERATION)); 
	            points[pIndex++] = (float)(z - offsetY);
	            
	            texCoords[tIndex++] = (float)u;
	            texCoords[tIndex++] = (float)v;
	        }
	    }

	    int fIndex = 0;
	    for (int j = 0; j < segments; j++) {
	        for (int i = 0; i < segments; i++) {
	            // Grid vertices are stored row by row with segments + 1 per row; p10 is the vertex
	            // one row below p00.
	            int p00 = j * (segments + 1) + i;
	            int p01 = p00 + 1;
	            int p10 = p00 + (segments + 1);
	            int p11 = p10 + 1;
	            // Points and tex coords share the same index, so each vertex index is written
	            // twice (point index, texcoord index).
	            faces[fIndex++] = p00; faces[fIndex++] = p00; faces[fIndex++] = p01; faces[fIndex++] = p01; faces[fIndex++] = p11; faces[fIndex++] = p11;
	            faces[fIndex++] = p00; faces[fIndex++] = p00; faces[fIndex++] = p11; faces[fIndex++] = p11; faces[fIndex++] = p10; faces[fIndex++] = p10;
	        }
	    }

	    // --- Bočné steny (Skirts) ---
	    int[][] edges = {
	        {0, 1, segments + 1}, {segments * (segments + 1), 1, segments + 1},
	        {0, segments + 1, segments + 1}, {segments, segments + 1, segments + 1} 
	    };
	    
	    // Skirt vertices are appended after the (segments + 1)^2 grid vertices, so their indices
	    // start where the grid ends.
	    int currentVertIdx = pIndex / 3;

	    for (int[] edge : edges) {
	        int start = edge[0];
	        int step = edge[1];
	        int count = edge[2];

	        // count - 1 steps along an edge give one quad per grid segment, matching the segments
	        // * 8 vertices reserved above.
	        for (int k = 0; k < count - 1; k++) {
	            int currGridIdx = start + k * step;
	            int nextGridIdx = start + (k + 1) * step;

	            int v1 = currentVertIdx++;
	            int v2 = currentVertIdx++;

	            points[pIndex++] = points[currGridIdx * 3];
	            // Adding to Y moves the skirt vertex downwards in JavaFX, hiding gaps between
	            // neighbouring tiles of different heights.
	            points[pIndex++] = points[currGridIdx * 3 + 1] + SKIRT_HEIGHT; 
	            points[pIndex++] = points[currGridIdx * 3 + 2];
	            texCoords[tIndex++] = texCoords[currGridIdx * 2];
	            texCoords[tIndex++] = texCoords[currGridIdx * 2 + 1];

	            points[pIndex++] = points[nextGridIdx * 3];
	            points[pIndex++] = points[nextGridIdx * 3 + 1] + SKIRT_HEIGHT;
	            points[pIndex++] = points[nextGridIdx * 3 + 2];
	            texCoords[tIndex++] = texCoords[nextGridIdx * 2];
	            texCoords[tIndex++] = texCoords[nextGridIdx * 2 + 1];

	            // Each skirt quad joins two grid edge vertices with the two lowered copies;
	            // texture coordinates are copied so the skirt shows the edge colours.
	            faces[fIndex++] = currGridIdx; faces[fIndex++] = currGridIdx;
	            faces[fIndex++] = nextGridIdx; faces[fIndex++] = nextGridIdx;
	            faces[fIndex++] = v1;        faces[fIndex++] = v1;
	            
	            faces[fIndex++] = v1;        faces[fIndex++] = v1;
	            faces[fIndex++] = nextGridIdx; faces[fIndex++] = nextGridIdx;
	            faces[fIndex++] = v2;        faces[fIndex++] = v2;
	        }
	    }

	    TriangleMesh mesh = new TriangleMesh();
	    // Only the filled part of each array is added; the sizes above are upper bounds.
	    mesh.getPoints().addAll(points, 0, pIndex);
	    mesh.getTexCoords().addAll(texCoords, 0, tIndex);
	    mesh.getFaces().addAll(faces, 0, fIndex);
	    
	    MeshView meshView = new MeshView(mesh);
	    // Culling is off because skirt winding differs per edge and the grid may be seen from
	    // below.
	    meshView.setCullFace(CullFace.NONE); 

	    // [zoom, tx, ty, has_elevation, stitching_done]
	    meshView.setUserData(new int[]{zoom, tx, ty, 1, 1});

	    PhongMaterial mat = new PhongMaterial();
	    mat.setSpecularColor(Color.TRANSPARENT);
	    if (visualTileImg != null) {
	        Image fxImg = SwingFXUtils.toFXImage(visualTileImg, null);
	        // A black diffuse colour with the tile as self-illumination shows the map image at
	        // full brightness regardless of lighting.
	        mat.setDiffuseColor(Color.BLACK); 
	        mat.setSelfIlluminationMap(fxImg);
	    } else {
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
		if (!showMapTiles) return;
		java.util.List<Node> nodesToReplace = new java.util.ArrayList<>();
		java.util.List<Node> newNodes = new java.util.ArrayList<>();
		boolean hasElevationChanged = false;

		// The children are copied because the group is changed after the loop.
		java.util.List<Node> currentTiles = new java.util.ArrayList<>(mapTilesGroup.getChildren());

		for (Node n : currentTiles) {
			if (n instanceof MeshView && n.getUserData() instanceof int[]) {
				int[] data = (int[]) n.getUserData();
				int zoom = data[0];
				int tx = data[1];
				int ty = data[2];
				boolean hasElevation = data[3] == 1;
				// Older user data without a fifth entry counts as fully stitched.
				boolean stitchingComplete = data.length > 4 ? data[4] == 1 : true;

				MeshView currentMesh = (MeshView) n;
				// Assumes every tile mesh carries a PhongMaterial, as createTileMesh sets.
				PhongMaterial currentMat = (PhongMaterial) currentMesh.getMaterial();

				BufferedImage visualTile = tileFetcher3D.getTileFromCacheOnly(zoom, tx, ty);
				// the tile image is applied as self-illumination map in createTileMesh
				boolean needsTextureUpdate = (currentMat.getSelfIlluminationMap() == null && visualTile != null);

				BufferedImage elevTile = elevationFetcher.getTileFromCacheOnly(zoom, tx, ty);
				boolean needsElevationUpdate = !hasElevation && (elevTile != null);

				boolean needsStitchingUpdate = false;
				if (!stitchingComplete) {
					boolean rightReady = elevationFetcher.getTileFromCacheOnly(zoom, tx + 1, ty) != null;
					boolean downReady = elevationFetcher.getTileFromCacheOnly(zoom, tx, ty + 1) != null;

					// Stitching is redone once a right or lower neighbour's elevation is cached,
					// since edge heights depend on it.
					if (rightReady || downReady) {
						needsStitchingUpdate = true;
					}
				}

				if (needsTextureUpdate || needsElevationUpdate || needsStitchingUpdate) {
					if (needsElevationUpdate || needsStitchingUpdate) {
						hasElevationChanged = true;
					}

					// A null result leaves the old node in place, to be retried on a later
					// refresh.
					Node newNode = createTileMesh(tx, ty, zoom, mainPanel.getCoordinateTransformer());
					if (newNode != null) {
						nodesToReplace.add(n);
						newNodes.add(newNode);
					}
				}
			}
		}

		if (!nodesToReplace.isEmpty()) {
			// Old nodes are removed only when their replacement was built, so a tile never
			// disappears.
			mapTilesGroup.getChildren().removeAll(nodesToReplace);
			mapTilesGroup.getChildren().addAll(newNodes);

			// the network follows the terrain heights
			rebuild3DNetwork();

			if (hasElevationChanged) {
				updateOsmElementElevations();
			}
		}
	}

	/** Plain gray ground plane. */
	private Node createSimpleGround() {
		// At least 50 km per side, then four times larger, so the ground reaches past the horizon
		// for small scenarios.
		double w = Math.max(bounds.getWidth(), 50000) * 4.0;
		double d = Math.max(bounds.getHeight(), 50000) * 4.0;
		javafx.scene.shape.Box ground = new javafx.scene.shape.Box(w, 5, d);
		// Sits slightly below Y = 0 (Y points down) so it does not fight with geometry at height
		// zero.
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
		mapQuality = q;
		// The elevation zoom depends on the area size, so the same quality may use different zooms
		// for different scenarios.
		elevationZoom = q.elevationZoom(areaSizeMetres());
		// Tiles are cleared in both branches; without map tiles the network and OSM elements are
		// still re-placed on the new terrain.
		mapTilesGroup.getChildren().clear();
		if (showMapTiles) buildMapTiles();
		else {
			rebuild3DNetwork();
			updateOsmElementElevations();
		}
	}

	private void rebuild3DNetwork() {
		networkGroup.getChildren().clear();
		// The cached link end heights belong to the old geometry and are refilled by the new
		// build.
		linkEndHeights.clear();
		Group newGeometry = networkRenderer.buildNetworkGroup(
				network, bounds, offsetX, offsetY, visualSettings, this::getTerrainHeightAt);
		networkGroup.getChildren().add(newGeometry);
		networkGroup.setVisible(showLinks);
	}

	private void loadBuildings() {
		// Guards against a second concurrent load; the flag has to be reset by the task handlers.
		if (isLoadingOsm) {
			System.out.println("OSM loading is already in progress.");
			return;
		}
		isLoadingOsm = true;
		String crs = mainPanel.getMatsimDataCrsName();

		// Callbacks may run on a loader thread, so dialogs are moved to the Swing thread.
		Consumer<String> onSuccess = (summary) -> SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
				summary, "OSM Import Successful", JOptionPane.INFORMATION_MESSAGE));
		Consumer<String> onError = (errorMessage) -> SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
				errorMessage, "OSM Import Error", JOptionPane.ERROR_MESSAGE));

		OsmLoader loader = new OsmLoader(crs, onSuccess, onError, elevationFetcher, mainPanel.getCoordinateTransformer(),
				elevationZoom, OsmDataCache.standard());
		Task<Group> task = loader.loadOsmDataTask(bounds, offsetX, offsetY);

		progressDialog = createProgressDialog(task);

		task.setOnCancelled((event) -> onBuildingsCancelled(event));
		task.setOnFailed((event) -> onBuildingsFailed(task, event));
		task.setOnSucceeded((event) -> onBuildingsSucceeded(task, loader, event));

		Thread loaderThread = new Thread(task);
		// Daemon so a running load does not keep the application alive.
		loaderThread.setDaemon(true);
		loaderThread.start();
		// Shown after the task is started, since a modal dialog would block here.
		progressDialog.setVisible(true);
	}

	private void resetView() {
		followedVehicleId = null;
		cancelCameraFlight();

		// frame the visible scene around its centre
		double[] extent = computeSceneExtent();
		double dx = extent[3] - extent[0], dy = extent[4] - extent[1], dz = extent[5] - extent[2];
		// Half the extent diagonal is a bounding sphere radius; at least 50 so a tiny scene is not
		// zoomed onto.
		double radius = Math.max(50, 0.5 * Math.sqrt(dx * dx + dy * dy + dz * dz));
		pivotTranslate.setX((extent[0] + extent[3]) / 2.0);
		pivotTranslate.setY((extent[1] + extent[4]) / 2.0);
		pivotTranslate.setZ((extent[2] + extent[5]) / 2.0);
		cameraRotateY.setAngle(0); cameraRotateX.setAngle(-45);

		double fit = radius;
		setCameraDistance(-distanceToFit(fit));
	}

	/** Axis-aligned extent {@code [minX,minY,minZ,maxX,maxY,maxZ]} of the scene: the scenario bounds
	 * horizontally, the height of the actually visible content vertically. */
	private double[] computeSceneExtent() {
		// horizontal: the scenario bounds
		double halfW = Math.max(bounds.getWidth(), 100) / 2.0;
		// Horizontal bounds are at least 100 m per side so an empty or degenerate envelope still
		// frames something.
		double halfD = Math.max(bounds.getHeight(), 100) / 2.0;
		double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;

		// height: only of the content currently shown
		for (Group group : Arrays.asList(mapTilesGroup, networkGroup, buildingsGroup, trainGroup)) {
			if (group == null || !group.isVisible() || group.getChildren().isEmpty()) continue;
			Bounds b = group.getBoundsInParent();
			if (b.isEmpty()) continue;
			minY = Math.min(minY, b.getMinY());
			maxY = Math.max(maxY, b.getMaxY());
		}
		// Without visible content minY stays +infinity and maxY -infinity; both then fall back to
		// the ground height at the origin.
		if (minY > maxY) { // nothing is shown - assume a flat surface
			double groundY = -getTerrainHeightAt(0, 0);
			minY = groundY; maxY = groundY;
		}
		return new double[] {-halfW, minY, -halfD, halfW, maxY, halfD};
	}

	/** The camera distance at which a sphere of the given radius fits the view, so reset view fits the whole scene. */
	private double distanceToFit(double radius) {
		double fov = Math.toRadians(camera.getFieldOfView());
		double aspect = 16.0 / 9.0;
		Scene scene = camera.getScene();
		if (scene != null && scene.getWidth() > 0 && scene.getHeight() > 0) aspect = scene.getWidth() / scene.getHeight();
		double halfVertical, halfHorizontal;
		if (camera.isVerticalFieldOfView()) {
			halfVertical = fov / 2.0;
			// Widening the half angle by the aspect ratio, e.g. 30° half vertical at 16:9 gives
			// about 45.8° half horizontal.
			halfHorizontal = Math.atan(Math.tan(halfVertical) * aspect);
		} else {
			halfHorizontal = fov / 2.0;
			halfVertical = Math.atan(Math.tan(halfHorizontal) / aspect);
		}
		// The narrower half angle decides the fit; at least 1° so sin() never goes near zero.
		double half = Math.max(Math.toRadians(1), Math.min(halfVertical, halfHorizontal));
		// A sphere of radius r fits a cone of half angle a at distance r / sin(a); with 30° that
		// is 2r, times 1.1.
		return radius / Math.sin(half) * 1.1; // small margin around the edges
	}

	/** Sets the camera distance (negative = behind the pivot) and adapts the clipping planes to it. */
	private void setCameraDistance(double z) {
		// Distances are negative, so min keeps the camera at least 10 units behind the pivot.
		z = Math.min(z, -10);    // not too close to the pivot
		z = Math.max(z, -5e6);   // farthest allowed distance
		cameraDistance.setZ(z);
		double dist = Math.abs(z);
		// Near and far clip follow the distance to keep depth precision; a 1000:4 ratio around it.
		camera.setNearClip(Math.max(1, dist / 1000));
		camera.setFarClip(Math.max(20000, dist * 4));
	}

	/** Moves towards (factor &gt; 1) or away from (factor &lt; 1) the pivot. */
	private void zoomCamera(double factor) {
		// Both branches move the distance by the factor; dividing for factor 2 halves it,
		// multiplying by 1/0.5 doubles it.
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
		// Long frames are capped so a stall does not jump time far ahead; the camera gets its own
		// 0.25 s cap.
		double safeDeltaT = Math.min(deltaT, 0.1);

		if (isPlaying && !isScrubbing) {
			currentTime += speed * safeDeltaT;
			// Time wraps back to the start once the end is passed.
			if (currentTime > endTime) currentTime = startTime;

			long now = System.currentTimeMillis();
			// Slider and label are updated at most every 200 ms to limit Swing traffic.
			if (now - lastUiUpdate > 200) {
				lastUiUpdate = now;
				final int t = (int) currentTime;
				SwingUtilities.invokeLater(() -> {
					// Marks the slider change as coming from code so the slider listener can
					// ignore it.
					isUpdatingTimeFromCode = true;
					try {
						if (timeSlider != null && !timeSlider.getValueIsAdjusting()) {
							if (timeSlider.getValue() != t) timeSlider.setValue(t);
							timeLabel.setText(MStudioTimeFormatUtils.writeTime(currentTime));
						}
					} finally { isUpdatingTimeFromCode = false; }
				});
			}
		}

		stepCameraFlight(Math.min(deltaT, 0.25));

		// vehicles and trains are only re-placed when something relevant changed
		RenderKey key = new RenderKey(currentTime, visualSettings.getRevision(), showVehicles, showTrains, followedVehicleId);
		// A zero delta forces a render even when the key is unchanged.
		if (deltaT > 0 && key.equals(lastRenderKey)) return; // a zero delta always renders
		lastRenderKey = key;
		renderVehicles(safeDeltaT);
		renderTrains();
	}

	// --- Camera autopilot engine ---

	private CameraPose currentCameraPose() {
		return new CameraPose(pivotTranslate.getX(), pivotTranslate.getY(), pivotTranslate.getZ(),
				cameraRotateY.getAngle(), cameraRotateX.getAngle(), -cameraDistance.getZ());
	}

	private void applyCameraPose(CameraPose pose) {
		pivotTranslate.setX(pose.pivotX()); pivotTranslate.setY(pose.pivotY()); pivotTranslate.setZ(pose.pivotZ());
		// Pitch is kept between -90 (straight down) and 0 (horizontal).
		cameraRotateY.setAngle(pose.yaw()); cameraRotateX.setAngle(Math.max(-90, Math.min(0, pose.pitch())));
		setCameraDistance(-pose.distance());
	}

	/** Starts an autopilot flight along the given poses. */
	private void startCameraFlight(java.util.List<CameraPose> poses) {
		// A flight needs at least two poses to have a leg.
		if (poses.size() < 2) return;
		followedVehicleId = null;
		cameraMovedByUser = true;
		activeFlight = new CameraFlight(poses, flightSecondsPerLeg, flightArc);
		flightElapsed = 0;
		flying = true;
		applyCameraPose(poses.get(0));
		SwingUtilities.invokeLater(this::updateFlyButton);
	}

	/** Aborts the current flight, if any. */
	private void cancelCameraFlight() {
		if (activeFlight == null) return;
		activeFlight = null;
		flying = false;
		SwingUtilities.invokeLater(this::updateFlyButton);
	}

	/** Advances the autopilot by {@code dt} seconds and sets the camera pose there. */
	private void stepCameraFlight(double dt) {
		if (activeFlight == null) return;
		flightElapsed += Math.max(0, dt);
		applyCameraPose(activeFlight.poseAt(flightElapsed));
		// The final pose is applied before the flight is cleared.
		if (activeFlight.isFinished(flightElapsed)) cancelCameraFlight();
	}

	private Point3D coordsTo3D(MStudioCoord c) {
		double worldX = c.getX() - offsetX;
		double worldZ = c.getY() - offsetY; // MATSim Y (North) -> Z (Depth) in 3D space
		// JavaFX Y points down, so the terrain height is negated
		double terrainY = -getTerrainHeightAt(worldX, worldZ);
		return new Point3D(worldX, terrainY, worldZ);
	}

	private final QuavaRioPanel mainPanel;



	// --- STANDARD MOUSE CONTROLS ---
	private void handleInput(javafx.scene.Scene scene) {
		scene.setOnMousePressed(event -> onMousePressed(event));
		scene.setOnMouseClicked(event -> onMouseClicked(event));
		scene.setOnMouseDragged(event -> onMouseDragged(event));
		scene.setOnScroll(event -> onScroll(event));
	}
}
