package de.quavario.studio.visualize3d;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.CoordinateTransformer;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.OsmTileFetcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.PickResult;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class QuavaRio3DViewer extends JFrame {

	private final javafx.embed.swing.JFXPanel jfxPanel;
	private boolean isLoadingOsm = false;
	private double offsetX, offsetY;

	private double mouseOldX, mouseOldY;

	private final QuavaRioPanel mainPanel;
	private Group mapTilesGroup = new Group();

	private final ElevationTileFetcher elevationFetcher;

	private Group treesGroup = new Group();
	private Group buildingsGroup = new Group();
	private volatile int elevationZoom;
	private volatile boolean silentOsmReload = false;
	private final Translate cameraDistance = new Translate(0, 0, -1000);
	private final Rotate cameraRotateX = new Rotate(-45, Rotate.X_AXIS);
	private final Rotate cameraRotateY = new Rotate(0, Rotate.Y_AXIS);
	private final Translate pivotTranslate = new Translate(0, 0, 0);

	/**
	 * True if the user has manually adjusted the camera, in which case
	 * the camera is not automatically reset when new data arrives.
	 */
	private boolean cameraMovedByUser = false;

	/** If not null, the camera follows the specified vehicle. */
	private Id<Vehicle> followedVehicleId = null;

	/** Progress dialog shown while OSM data is loading. */
	private JDialog progressDialog;
	private JPanel osmElementsPanel; // re-enabled once OSM loading has finished

	private static final class VehicleState {
		final Id<Vehicle> id;
		Visual3DSettings.VehicleStyleSetting setting;
		PhongMaterial material;
		final double height;
		/**
		 * NaN marks that no heading has been computed yet.
		 */
		double rotation = Double.NaN;
		boolean fresh = true;
		long lastSeenFrame;

		// Cached speed lookup for this vehicle state.
		Id<Link> speedLinkId;
		/**
		 * Negative infinity ensures the first speed lookup always misses the cache.
		 */
		double speedQueryTime = Double.NEGATIVE_INFINITY;
		double speedRatio = Double.NaN;

		VehicleState(Id<Vehicle> id, Visual3DSettings.VehicleStyleSetting setting, double height) {
			this.id = id;
			this.setting = setting;
			this.height = height;
		}
	}

	/**
	 * Mouse interaction mode in the 3D viewport for the primary button.
	 * The secondary (right) mouse button always pans.
	 */
	private enum MouseMode {
		PAN,
		ROTATE,
		ELEVATE
	}

	private MouseMode currentMouseMode = MouseMode.ROTATE;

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
			final CameraPose target = currentCameraPose().withPivot(scenePoint.getX(), scenePoint.getY(), scenePoint.getZ());

			MenuItem pinItem = new MenuItem("Pin this location");
			// The target pose is captured when the menu is built, so the pin records the clicked
			// point even if the camera moves before the action runs. Pins are added on the Swing
			// thread.
			pinItem.setOnAction(evt -> SwingUtilities.invokeLater(() -> addPin(target)));
			MenuItem flyItem = new MenuItem("Fly here");
			flyItem.setOnAction(evt -> startCameraFlight(List.of(currentCameraPose(), target)));
			cm.getItems().addAll(pinItem, flyItem);
		}

		MenuItem pinViewItem = new MenuItem("Pin current view");
		pinViewItem.setOnAction(evt -> {
			// The pose is read on the FX thread, where the camera transforms live, before the pin
			// is handed to Swing.
			CameraPose pose = currentCameraPose();
			SwingUtilities.invokeLater(() -> addPin(pose));
		});
		cm.getItems().add(pinViewItem);

		cm.show(jfxPanel.getScene().getWindow(), screenX, screenY);
	}

	private JDialog createProgressDialog(final Task<?> task) {
		final JDialog dialog = new JDialog(this, "Loading Map Data", false);
		dialog.setSize(400, 140);
		dialog.setLocationRelativeTo(this);
		// Closing the window does nothing; the Cancel button is the only way out, and it also
		// cancels the task.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		final JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

		final JLabel statusLabel = new JLabel("Starting...");
		final JProgressBar progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		progressBar.setIndeterminate(false);
		progressBar.setPreferredSize(new Dimension(100, 22));

		// Task properties change on the FX thread, while Swing components may only be touched on
		// the event dispatch thread, hence invokeLater.
		task.messageProperty().addListener((obs, oldMsg, newMsg) -> {
			if (newMsg != null && !newMsg.isEmpty()) {
				SwingUtilities.invokeLater(() -> statusLabel.setText(newMsg));
			}
		});

		task.progressProperty().addListener((obs, oldProgress, newProgress) -> {
			if (newProgress == null) {
				return;
			}
			// A negative progress value means the total is unknown, so the bar switches to
			// indeterminate mode instead of showing a percentage.
			if (newProgress.doubleValue() < 0) {
				SwingUtilities.invokeLater(() -> {
					progressBar.setIndeterminate(true);
					progressBar.setString("Downloading...");
				});
			} else {
				// Progress runs from 0.0 to 1.0 and is truncated, so 0.996 shows as 99%.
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
	 * Returns the terrain height under a scene point. The result is 0.0 whenever no fetcher,
	 * transformer, projection or cached tile is available, so it never triggers a download and can
	 * be called every frame.
	 */
	private double getTerrainHeightAt(double worldX, double worldZ) {
		if (elevationFetcher == null) {
			return 0.0;
		}

		final CoordinateTransformer transformer = mainPanel.getCoordinateTransformer();
		if (transformer == null) {
			return 0.0;
		}

		// World X/Z are relative to the scene origin; adding offsetX/offsetY restores the absolute
		// network coordinate before it is projected into OSM tile space. The scene Z axis carries
		// the network Y.
		final MStudioCoord matsimCoord = new MStudioCoord(worldX + offsetX, worldZ + offsetY);
		final MStudioCoord osmCoord = transformer.transformMatsimToOsm(matsimCoord);

		if (osmCoord == null) {
			return 0.0;
		}

		final int tx = OsmTileFetcher.worldToTileX(osmCoord.getX(), elevationZoom);
		final int ty = OsmTileFetcher.worldToTileY(osmCoord.getY(), elevationZoom);

		// Only tiles already in the cache are read. A missing tile gives flat ground until it has
		// been fetched elsewhere.
		final BufferedImage elevTile = elevationFetcher.getTileFromCacheOnly(elevationZoom, tx, ty);
		if (elevTile == null) {
			return 0.0;
		}

		final float[] elevationData = getCachedElevationData(elevationZoom, tx, ty, elevTile);

		final int tileW = elevTile.getWidth();
		final int tileH = elevTile.getHeight();
		final double tileWorldMinX = OsmTileFetcher.tileToWorldX(tx, elevationZoom);
		// Tile rows grow southward while world Y grows northward, so the bottom edge of tile ty is
		// the top edge of tile ty + 1. v is therefore measured down from tileWorldMaxY.
		final double tileWorldMinY = OsmTileFetcher.tileToWorldY(ty + 1, elevationZoom);
		final double tileWorldMaxY = OsmTileFetcher.tileToWorldY(ty, elevationZoom);

		final double u = (osmCoord.getX() - tileWorldMinX) / (OsmTileFetcher.tileToWorldX(tx + 1, elevationZoom) - tileWorldMinX);
		final double v = (tileWorldMaxY - osmCoord.getY()) / (tileWorldMaxY - tileWorldMinY);

		// Scaling by (size - 1) maps u = 0 and u = 1 onto the first and last pixel centres. For a
		// 256-pixel tile, u = 0.5 gives pixelX 127.5.
		final double pixelX = u * (tileW - 1);
		final double pixelY = v * (tileH - 1);

		final int x1 = (int) pixelX;
		final int y1 = (int) pixelY;

		// Interpolation needs a right and a lower neighbour, so the last column and row are
		// rejected along with points outside the tile; all of these report height 0.0 rather than
		// clamping to the edge.
		if (x1 < 0 || y1 < 0 || x1 >= tileW - 1 || y1 >= tileH - 1) {
			return 0.0;
		}

		final int x2 = x1 + 1;
		final int y2 = y1 + 1;

		// Bilinear interpolation over the four samples around (pixelX, pixelY); the data array is
		// row-major, index = row * tileW + column. Example: pixel (10.25, 20.5) blends columns 10
		// and 11 of rows 20 and 21, with weights 0.75/0.25 across and 0.5/0.5 down.
		final float q11 = elevationData[y1 * tileW + x1];
		final float q12 = elevationData[y2 * tileW + x1];
		final float q21 = elevationData[y1 * tileW + x2];
		final float q22 = elevationData[y2 * tileW + x2];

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
		// Exponential zoom makes each wheel step scale the distance by a fixed ratio, and opposite
		// steps cancel exactly. A delta of +120 multiplies the distance by exp(-0.24) ≈ 0.787,
		// moving the camera closer.
		final double zoomFactor = Math.exp(-deltaY * 0.002);
		setCameraDistance(cameraDistance.getZ() * zoomFactor);
	}

	private void onMouseDragged(javafx.scene.input.MouseEvent e) {
		final double dx = e.getSceneX() - mouseOldX;
		final double dy = e.getSceneY() - mouseOldY;
		if (Math.abs(dx) > 0 || Math.abs(dy) > 0) {
			cameraMovedByUser = true;
			cancelCameraFlight();
		}
		// Drag speed scales with camera distance, so one pixel moves the same fraction of the
		// visible area at any zoom; at distance -2000, f is 2.0.
		final double f = Math.abs(cameraDistance.getZ() / 1000.0);

		final Runnable panAction = () -> {
			// Any drag over one pixel in pan mode stops following, because otherwise the follow
			// logic would pull the pivot straight back to the vehicle.
			if (followedVehicleId != null && (Math.abs(dx) > 1 || Math.abs(dy) > 1)) {
				followedVehicleId = null;
			}
			// The screen drag is rotated by the camera yaw, so the pivot moves in the direction
			// the user drags regardless of the current heading.
			final double ang = Math.toRadians(cameraRotateY.getAngle());
			final double cos = Math.cos(ang), sin = Math.sin(ang);
			pivotTranslate.setX(pivotTranslate.getX() - dx * f * cos + dy * f * sin);
			pivotTranslate.setZ(pivotTranslate.getZ() - (-dx * f * sin - dy * f * cos));
		};

		final Runnable rotateAction = () -> {
			cameraRotateY.setAngle(cameraRotateY.getAngle() + dx * 0.5);
			// Pitch is clamped to [-90, 0], from straight down to horizontal, so the camera never
			// goes below the ground plane or flips over.
			cameraRotateX.setAngle(Math.max(-90, Math.min(0, cameraRotateX.getAngle() - dy * 0.5)));
		};

		// Moves the pivot vertically.
		final Runnable elevateAction = () -> pivotTranslate.setY(pivotTranslate.getY() + dy * f * 2.0);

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
		// A click that ends a drag is ignored, so rotating or panning with the right button does
		// not also open a context menu.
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
			// The picked node may be a sub-part of a vehicle model; walking up the parents finds
			// the first ancestor whose user data is either a vehicle Id or a VehicleState with an
			// id.
			while (current != null) {
				Object data = current.getUserData();
				if (data != null) {
					if (data instanceof Id) {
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
				followItem.setOnAction(evt -> {
					cancelCameraFlight();
					followedVehicleId = targetId;
					// Marking the camera as user-moved keeps a later data load from calling
					// resetView and taking the camera off the vehicle.
					cameraMovedByUser = true; // Prevent an automatic reset

					// Adjust zoom to a sensible follow distance
					if (cameraDistance.getZ() < -500)
						setCameraDistance(-500.0);
				});
				cm.getItems().add(followItem);

				// "Stop following" (only if a vehicle is already being followed)
				if (followedVehicleId != null) {
					MenuItem stopItem = new MenuItem("Stop Following");
					stopItem.setOnAction(evt -> followedVehicleId = null);
					cm.getItems().add(stopItem);
				}

				// Show the menu at the cursor position
				cm.show(jfxPanel.getScene().getWindow(), e.getScreenX(), e.getScreenY());
			}
		}
	}

	private void onMousePressed(javafx.scene.input.MouseEvent e) {
		mouseOldX = e.getSceneX();
		mouseOldY = e.getSceneY();
	}

	private void onBuildingsLoaded(Task t, OsmLoader loader, WorkerStateEvent e) {
		// Both groups are cleared even when the result is null, so a load without content leaves
		// no stale buildings or trees behind.
		buildingsGroup.getChildren().clear();
		treesGroup.getChildren().clear();
		Group resultGroup = (Group) t.getValue();

		if (resultGroup != null) {
			Node foundBuildings = resultGroup.lookup("#buildings");
			Node foundTrees = resultGroup.lookup("#trees");

			if (foundBuildings instanceof Group) {
				// The children are copied first, because adding a node to a new parent removes it
				// from the old one, which would change the list while it is being iterated.
				List<Node> newBuildings = new ArrayList<>(((Group) foundBuildings).getChildren());
				buildingsGroup.getChildren().addAll(newBuildings);
			}
			if (foundTrees instanceof Group) {
				List<Node> newTrees = new ArrayList<>(((Group) foundTrees).getChildren());
				treesGroup.getChildren().addAll(newTrees);
			}
		}

		SwingUtilities.invokeLater(() -> {
			isLoadingOsm = false;
			if (progressDialog.isVisible()) {
				progressDialog.dispose();
			}
			
			// Also re-enable the OSM elements panel.
			setPanelEnabled(osmElementsPanel, true);
			
			// A silent reload shows no success dialog. The flag is reset here, so only one load is
			// silent.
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
		// The deepest cause is inspected, so an OutOfMemoryError wrapped in other exceptions still
		// gets the out-of-memory message.
		while (tempCause != null && tempCause.getCause() != null) {
			tempCause = tempCause.getCause();
		}
		final Throwable finalRootCause = tempCause;

		SwingUtilities.invokeLater(() -> {
			if (progressDialog.isVisible()) {
				progressDialog.dispose();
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
			JOptionPane.showMessageDialog(this, "OSM data loading was cancelled.", "Cancelled", JOptionPane.INFORMATION_MESSAGE);
		});
	}

	// Helpers

	private static final class WidthTrackingPanel extends JPanel implements Scrollable {

		private static final long serialVersionUID = 1L;

		@Override
		public java.awt.Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(java.awt.Rectangle r, int orientation, int direction) {
			return 16;
		}

		/**
		 * A block scroll moves one full visible page along the scroll direction.
		 */
		@Override
		public int getScrollableBlockIncrement(java.awt.Rectangle r, int orientation, int direction) {
			return orientation == SwingConstants.VERTICAL ? r.height : r.width;
		}

		/**
		 * Tracking the viewport width lets the panel's content wrap to the visible width instead
		 * of scrolling horizontally.
		 */
		@Override
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}

	/**
	 * The size multiplier is a double component, so pooled entries match only when the multiplier
	 * is exactly equal.
	 */
	private record PoolKey(Visual3DSettings.VehicleStyle style, double sizeMultiplier) {}

	private record ProjectedPoint(MStudioCoord coord, int segmentIndex, double distance) {}

	private record RenderKey(double time, int styleRevision, boolean showVehicles, boolean showTrains,
			Id<Vehicle> followed) {}

	private static void disposeOnDone(JDialog dialog, WorkerStateEvent event) {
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
		List<Node> result = (List<Node>) tileGenerationTask.getValue();
		// Runs on the FX thread: the scene graph is updated there, and the network and OSM
		// elevations are rebuilt after the new tiles are in place, then the dialog is disposed on
		// Swing.
		mapTilesGroup.getChildren().clear();
		mapTilesGroup.getChildren().addAll(result);
		rebuild3DNetwork();
		updateOsmElementElevations();
		if (!cameraMovedByUser) {
			resetView();
		}
		SwingUtilities.invokeLater(() -> {
			dialog.dispose();
			// After the dialog closes, control returns to the FX thread to request any tiles still
			// missing.
			Platform.runLater(this::refreshMissingMapTiles);
		});
	}

	private static void onVehicleStyleDrag(Rotate rotateY, double[] mouseOldX, Rotate rotateX, double[] mouseOldY,
			javafx.scene.input.MouseEvent e) {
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
