package de.quavario.studio.visualize3d;

import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.railsim.TrainStatesProcessing;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Mesh;
import javafx.scene.shape.MeshView;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;
import javax.swing.JFrame;

import org.locationtech.jts.geom.Envelope;

public class QuavaRio3DViewer extends JFrame {
	private final Network network;
	private final QuavaRioPanel mainPanel;
	private final Envelope bounds;
	private final EventsProcessing scopedRun;

	private final VehicleMovementHandler.PositionCursor positionCursor = new VehicleMovementHandler.PositionCursor();
	private long frameCounter = 0;
	private Group vehicleGroup;
	private final Map<PoolKey, ArrayDeque<Node>> vehiclePool = new HashMap<>();
	private final Set<Id<Vehicle>> vehiclesToRemoveIds = new HashSet<>();
	private final Visual3DSettings visualSettings = new Visual3DSettings();

	private Group trainGroup = new Group();
	private final Translate pivotTranslate = new Translate(0.0, 0.0, 0.0);
	private final Map<Id<Vehicle>, Node> trainNodes = new HashMap<>();
	private final Map<Id<Vehicle>, Node> vehicleNodes = new HashMap<>();
	private final Map<Color, PhongMaterial> trainMaterialCache = new HashMap<>();
	private final Map<Id<Vehicle>, Visual3DSettings.VehicleStyleSetting> vehicleStyleCache = new HashMap<>();
	private int cachedStyleRevision = -1;
	private final Map<Id<Link>, Network3DRenderer.ClippedLink> linkEndHeights = new HashMap<>();
	private final PhongMaterial followedVehicleMaterial = Network3DRenderer.matte(Color.LIMEGREEN);
	private double lastKnownVehicleScale = -1.0;

	private double currentTime;
	private boolean showVehicles = true;
	private boolean showTrains = true;

	private double offsetX, offsetY;
	private Id<Vehicle> followedVehicleId = null;

	private boolean vehiclesFromEventsLoaded;
	private boolean trainStatesLoaded;

	/** Mutable per-vehicle animation state, kept on the Node as user data. */
	private static final class VehicleState {
		final Id<Vehicle> id;
		Visual3DSettings.VehicleStyleSetting setting;
		PhongMaterial material;
		final double height;
		double rotation = Double.NaN;
		boolean fresh = true;
		long lastSeenFrame;
		Id<Link> speedLinkId;
		double speedQueryTime = Double.NEGATIVE_INFINITY;
		double speedRatio = Double.NaN;

		VehicleState(Id<Vehicle> id, Visual3DSettings.VehicleStyleSetting setting, double height) {
			this.id = id;
			this.setting = setting;
			this.height = height;
		}
	}

	private record PoolKey(Visual3DSettings.VehicleStyle style, double sizeMultiplier) {}

	private void renderVehicles(double frameSeconds) {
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

		// A change of the global vehicle scale invalidates every node's geometry, so the scene
		// group, live map and pool are all dropped rather than reused; nodes are rebuilt at the
		// new scale on demand.
		if (currentGlobalScale != lastKnownVehicleScale) {
			vehicleGroup.getChildren().clear();
			vehicleNodes.clear();
			vehiclePool.clear();
			lastKnownVehicleScale = currentGlobalScale;
		}
		int styleRevision = visualSettings.getRevision();
		if (styleRevision != cachedStyleRevision) {
			vehicleStyleCache.clear();
			cachedStyleRevision = styleRevision;
		}
		boolean byCongestion = visualSettings.getVehicleColorMode()
				== Visual3DSettings.VehicleColorMode.CONGESTION;
		CongestionColorScale congestionScale = visualSettings.getCongestionColorScale();

		List<VehicleMovementHandler.RenderableVehicle> currentVehicles =
				scopedRun.getVehiclePositionsAtTime(currentTime, network, positionCursor);
		frameCounter++;
		final long frame = frameCounter;
		final int count = currentVehicles.size();

		for (int i = 0; i < count; i++) {
			VehicleMovementHandler.RenderableVehicle rv = currentVehicles.get(i);

			if (!bounds.contains(rv.x(), rv.y())) {
				continue;
			}

			Id<Vehicle> id = rv.id();
			Visual3DSettings.VehicleStyleSetting setting =
					vehicleStyleCache.computeIfAbsent(id, visualSettings::getStyleForVehicleId);
			Node vehicleNode = vehicleNodes.get(id);
			VehicleState state = vehicleNode != null ? (VehicleState) vehicleNode.getUserData() : null;

			// A vehicle whose style or size changed cannot keep its node, because pool keys and
			// geometry depend on both; size is compared with a 0.001 tolerance so float noise does
			// not churn nodes.
			if (state != null && (state.setting.style() != setting.style()
					|| Math.abs(state.setting.sizeMultiplier() - setting.sizeMultiplier()) > 0.001)) {
				vehicleNode.setVisible(false);
				returnNodeToPool(vehicleNode);
				vehicleNodes.remove(id);
				vehicleNode = null;
				state = null;
			}

			if (vehicleNode == null) {
				vehicleNode = getPooledNode(setting.style(), setting.sizeMultiplier(), currentGlobalScale);
				state = new VehicleState(id, setting,
						calculateHeight(setting.style(), currentGlobalScale * setting.sizeMultiplier()));
				vehicleNode.setUserData(state);
				vehicleNode.setRotationAxis(Rotate.Y_AXIS);
				vehicleNodes.put(id, vehicleNode);
			} else {
				state.setting = setting;
			}

			state.lastSeenFrame = frame;
			double x = rv.x() - offsetX;
			double z = rv.y() - offsetY;
			double groundY = groundHeightOnLink(rv, x, z);

			PhongMaterial targetMat;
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
			if (state.material != targetMat) {
				VehicleGeometryFactory.applyMaterial(vehicleNode, targetMat);
				state.material = targetMat;
			}

			vehicleNode.setTranslateX(x);
			vehicleNode.setTranslateZ(z);
			// The node is centred on its origin, so it is lowered by half its height; scene Y
			// grows downward here, which is why ground heights are negated terrain values.
			vehicleNode.setTranslateY(groundY - state.height / 2.0);

			// Converts the movement angle in radians to a Y-axis rotation in degrees with a
			// quarter-turn offset; for example an angle of 0 gives 90 degrees and pi/2 gives 0.
			double targetRot = -Math.toDegrees(rv.angle()) + 90;
			// A freshly assigned node gets a zero time step so its heading starts at the target
			// instead of turning in from a stale value.
			double rot = VehicleMotion.smoothHeading(state.rotation, targetRot,
					state.fresh ? 0 : frameSeconds);
			state.fresh = false;
			// Rotation is only pushed to the node when it moves more than 0.05 degrees, or on
			// first use, to avoid scene graph updates for tiny changes.
			if (Double.isNaN(state.rotation) || Math.abs(rot - state.rotation) > 0.05) {
				vehicleNode.setRotate(rot);
				state.rotation = rot;
			}
			if (!vehicleNode.isVisible()) {
				vehicleNode.setVisible(true);
			}
		}

		// Any node not stamped with this frame's counter belongs to a vehicle that vanished or
		// left the bounds; ids are collected first so the map is not modified while it is
		// iterated.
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
		Link link = rv.linkId() != null ? network.getLinks().get(rv.linkId()) : null;
		if (link == null) {
			return -getTerrainHeightAt(x, z);
		}
		// Clipped link profiles are cached per link id, using the offsets and bounds current at
		// first use; a null result is not cached by computeIfAbsent, so unclippable links are
		// retried every frame.
		Network3DRenderer.ClippedLink seg = linkEndHeights.computeIfAbsent(rv.linkId(),
				k -> Network3DRenderer.clip(link, bounds, offsetX, offsetY, this::getTerrainHeightAt));
		if (seg == null) {
			return -getTerrainHeightAt(x, z);
		}
		return VehicleMotion.heightOnLink(seg.ax(), seg.ay(), seg.bx(), seg.by(),
				seg.sceneYA(), seg.sceneYB(), rv.x(), rv.y());
	}

	/** Speed ratio of a vehicle on its current link, recomputed when the link changes or time runs backwards. */
	private double speedRatioOnLink(VehicleState state, VehicleMovementHandler.RenderableVehicle rv) {
		// The cached ratio is reused while the vehicle stays on the same link and time only moves
		// forward; seeking backwards forces a fresh lookup.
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
		// The pool is keyed by style and size multiplier only, not global scale, so it must be
		// cleared whenever the global scale changes.
		ArrayDeque<Node> deque = vehiclePool.get(new PoolKey(style, sizeMultiplier));
		double scale = globalScale * sizeMultiplier;
		if (deque != null && !deque.isEmpty()) {
			return deque.pop();
		}

		Node newNode;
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
		// Newly created nodes are added to the vehicle group once and stay there while pooled;
		// pooling only hides them.
		vehicleGroup.getChildren().add(newNode);
		return newNode;
	}

	/** Height of a vehicle node of the given style; the node is sunk by half of it onto the ground. */
	private double calculateHeight(Visual3DSettings.VehicleStyle style, double finalScale) {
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
		// A scale of exactly 1.0 is treated as unset and replaced by 8.0 before the first render,
		// so later scale checks do not trigger a rebuild.
		if (visualSettings.getVehicleScale() == 1.0) {
			visualSettings.setVehicleScale(8.0);
		}
		double defaultScale = visualSettings.getVehicleScale();
		lastKnownVehicleScale = defaultScale;

		if (!vehiclesFromEventsLoaded || scopedRun == null) {
			return;
		}

		// Pre-fill a pool for each style/size combination actually configured.
		Set<PoolKey> used = new LinkedHashSet<>();
		for (Visual3DSettings.VehicleStyleSetting setting : visualSettings.getVehicleStyleMap().values()) {
			used.add(new PoolKey(setting.style(), setting.sizeMultiplier()));
		}
		for (PoolKey key : used) {
			// Number of hidden nodes pre-created per style and size, e.g. 2500 for plain cars
			// against 200 for most others.
			int limit = switch (key.style()) {
				case SPORTS_CAR, FANCY_VAN -> 500;
				case FANCY_CAR, CAR -> 2500;
				default -> 200;
			};
			for (int slot = 0; slot < limit; slot++) {
				Node node = getPooledNode(key.style(), key.sizeMultiplier(), defaultScale);
				node.setVisible(false);
				// Pooled nodes carry a placeholder state with a null id so returnNodeToPool can
				// read their style and size.
				node.setUserData(new VehicleState(null,
						new Visual3DSettings.VehicleStyleSetting(key.style(), java.awt.Color.WHITE,
								key.sizeMultiplier()), 0.0));
				returnNodeToPool(node);
			}
		}
	}

	private void returnNodeToPool(Node node) {
		if (node == null) return;
		// Nodes must carry a VehicleState as user data; the pool key is read from its current
		// setting.
		Visual3DSettings.VehicleStyleSetting setting = ((VehicleState) node.getUserData()).setting;
		vehiclePool.computeIfAbsent(new PoolKey(setting.style(), setting.sizeMultiplier()),
				k -> new ArrayDeque<>()).push(node);
	}

	private void renderTrains() {
		if (!trainStatesLoaded || !showTrains || mainPanel.getTrainStatesManager() == null) {
			trainGroup.getChildren().clear();
			trainNodes.clear();
			return;
		}

		// Train states are sampled at whole seconds; the position between two samples is linear in
		// the fractional part, e.g. time 12.25 blends samples 12 and 13 with weight 0.25.
		double timeFloor = Math.floor(currentTime);
		double fraction = currentTime - timeFloor;
		double timeCeil = timeFloor + 1.0;

		// --- Fetch Data ---
		List<TrainStatesProcessing.RenderableTrain> trainsCurrent =
				mainPanel.getTrainStatesManager().getTrainPositionsAtTime(timeFloor);
		List<TrainStatesProcessing.RenderableTrain> trainsNext =
				mainPanel.getTrainStatesManager().getTrainPositionsAtTime(timeCeil);

		// Map for fast O(1) lookup of next state
		Map<Id<Vehicle>, TrainStatesProcessing.RenderableTrain> nextMap = trainsNext.stream()
				.collect(Collectors.toMap(TrainStatesProcessing.RenderableTrain::id, t -> t));

		// --- Main Render Loop ---
		Set<Id<Vehicle>> visibleTrainIds = new HashSet<>();

		for (TrainStatesProcessing.RenderableTrain currentTrain : trainsCurrent) {
			visibleTrainIds.add(currentTrain.id());
			TrainStatesProcessing.RenderableTrain nextTrain = nextMap.get(currentTrain.id());

			// 1. Build Rail Path
			List<MStudioCoord> railPath = new ArrayList<>();
			List<Id<Link>> combinedLinkIds = new ArrayList<>();

			if (currentTrain.occupiedLinks() != null) {
				combinedLinkIds.addAll(currentTrain.occupiedLinks());
			}

			if (nextTrain != null && nextTrain.occupiedLinks() != null) {
				List<Id<Link>> links1 = nextTrain.occupiedLinks();

				// Links that the train occupies only at the next sample are appended after the
				// last currently occupied link, so the path covers where the head is heading
				// during interpolation.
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
				Link link = network.getLinks().get(linkId);
				if (link != null) railPath.add(link.getToNode().getCoord());
			}

			// Without any resolvable link there is no rail to snap onto, so the train is skipped
			// this frame.
			if (railPath.isEmpty()) continue;

			Link firstLink = network.getLinks().get(combinedLinkIds.get(0));
			// The path holds each link's end node; the first link's start node is prepended so the
			// path starts where the train's rear can be.
			if (firstLink != null) railPath.add(0, firstLink.getFromNode().getCoord());

			// 3. Interpolate head and tail
			MStudioCoord targetHead;
			MStudioCoord targetTail;

			if (nextTrain != null) {
				targetHead = interpolateCoord(currentTrain.head(), nextTrain.head(), fraction);
				targetTail = interpolateCoord(currentTrain.tail(), nextTrain.tail(), fraction);
			} else {
				targetHead = currentTrain.head();
				targetTail = currentTrain.tail();
			}

			// 4. Project to Rails
			ProjectedPoint snappedHead = projectToPath(targetHead, railPath);
			ProjectedPoint snappedTail = projectToPath(targetTail, railPath);

			// 5. Build Spine
			List<Point3D> spinePoints = new ArrayList<>();
			spinePoints.add(coordsTo3D(snappedTail.coord));

			// The spine runs from the snapped tail through the path vertices strictly after the
			// tail's segment up to the head's segment, then to the snapped head.
			int startIndex = snappedTail.segmentIndex + 1;
			int endIndex = snappedHead.segmentIndex;

			for (int i = startIndex; i <= endIndex; i++) {
				if (i < railPath.size()) spinePoints.add(coordsTo3D(railPath.get(i)));
			}

			Point3D head3D = coordsTo3D(snappedHead.coord);
			// The head point is only added when it is more than 0.05 units from the last vertex,
			// so no zero-length segment reaches the mesh extrusion.
			if (spinePoints.get(spinePoints.size() - 1).distance(head3D) > 0.05) spinePoints.add(head3D);

			if (spinePoints.size() < 2) continue;

			Visual3DSettings.TrainStyleSetting setting = visualSettings.getStyleForTrainId(currentTrain.id());
			Visual3DSettings.TrainStyle style = setting.style();

			// 6. Size Logic
			double globalScale = visualSettings.getTrainScale();
			double loadFactor = setting.sizeMultiplier();
			double finalScale = globalScale * loadFactor;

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

			MeshView tempView = TrainGeometryFactory.createExtrudedTrainMesh(spinePoints, width, height, style, finalScale);
			Mesh newMesh = tempView.getMesh();

			PhongMaterial mat;
			if (followedVehicleId != null && currentTrain.id().equals(followedVehicleId)) {
				mat = followedVehicleMaterial;
				pivotTranslate.setX(head3D.getX());
				pivotTranslate.setZ(head3D.getZ());
				pivotTranslate.setY(head3D.getY());
			} else {
				Color baseColor = awtToFxColor(setting.color());
				// Dark gray acts as the default colour and is replaced by a style-specific body
				// colour for the listed train styles.
				if (setting.color().equals(java.awt.Color.DARK_GRAY)) {
					if (style == Visual3DSettings.TrainStyle.TRAIN_HIGHSPEED) baseColor = Color.WHITESMOKE;
					else if (style == Visual3DSettings.TrainStyle.TRAIN_ICE) baseColor = Color.WHITESMOKE;
					else if (style == Visual3DSettings.TrainStyle.TRAIN_SBB_DOUBLE) baseColor = Color.rgb(220, 220, 220);
					else if (style == Visual3DSettings.TrainStyle.TRAIN_CARGO) baseColor = Color.rgb(100, 40, 40);
				}
				mat = trainMaterialCache.computeIfAbsent(baseColor, Network3DRenderer::matte);
			}

			Node existingNode = trainNodes.get(currentTrain.id());

			// An existing train node keeps its identity and only receives the new mesh; the
			// freshly built view is used only for new trains.
			if (existingNode instanceof MeshView) {
				((MeshView) existingNode).setMesh(newMesh);
				if (((MeshView) existingNode).getMaterial() != mat) {
					((MeshView) existingNode).setMaterial(mat);
				}
			} else {
				tempView.setMaterial(mat);
				tempView.setUserData(currentTrain.id());
				trainGroup.getChildren().add(tempView);
				trainNodes.put(currentTrain.id(), tempView);
			}
		}

		// Trains not present at the floor sample are removed from both the scene and the map.
		trainNodes.entrySet().removeIf(entry -> {
			if (!visibleTrainIds.contains(entry.getKey())) {
				trainGroup.getChildren().remove(entry.getValue());
				return true;
			}
			return false;
		});
	}

	private record ProjectedPoint(MStudioCoord coord, int segmentIndex, double distance) {}

	private MStudioCoord interpolateCoord(MStudioCoord a, MStudioCoord b, double t) {
		return new MStudioCoord(a.getX() + (b.getX() - a.getX()) * t, a.getY() + (b.getY() - a.getY()) * t);
	}
}
