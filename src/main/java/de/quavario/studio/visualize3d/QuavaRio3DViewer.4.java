package de.quavario.studio.visualize3d;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Point3D;
import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.MeshView;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Transform;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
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
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

public class QuavaRio3DViewer extends JFrame {

	// --- Member Variables ---
	private final Visual3DSettings visualSettings = new Visual3DSettings();
	
	private double offsetX, offsetY; // offsets for the global coordinate shift

	private double mouseOldX;
	private double mouseOldY;

	private List<String> detectedTrainPrefixes = new ArrayList<>();
	
	private final DefaultListModel<CameraPin> pinModel = new DefaultListModel<>();
	
    private JList<CameraPin> pinList;
    
	private int pinsCreated = 0;
	
	private volatile boolean flying = false;
	
	// toolbar 'Fly' button and the panel's 'Fly through pins' button - their icon/tooltip toggles to 'Stop' while a flight is running
	private JButton btnFlyTop, btnFlyList;
	
	private ImageIcon flyIcon, stopFlightIcon;
	
	
	/** Right-click menu for the pin list: organise the pins and their set ([Export pins…] / [Import pins…]). */
	private JPopupMenu createPinsMenu() {
		JPopupMenu menu = new JPopupMenu();
		// The index is captured when the menu is built; the Rename and Move actions act on that
		// row, so the menu must be recreated for each right-click.
		int sel = pinList.getSelectedIndex();
		boolean one = pinList.getSelectedIndices().length == 1;
		JMenuItem rename = new JMenuItem("Rename…");
		rename.setEnabled(one);
		rename.addActionListener(e -> {
			CameraPin pin = pinModel.get(sel);
			String name = JOptionPane.showInputDialog(this, "Pin name:", pin.name());
			if (name != null && !name.isBlank()) pinModel.set(sel, pin.withName(name.trim()));
		});
		JMenuItem up = new JMenuItem("Move up");
		up.setEnabled(one && sel > 0);
		up.addActionListener(e -> movePin(sel, sel - 1));
		JMenuItem down = new JMenuItem("Move down");
		down.setEnabled(one && sel < pinModel.size() - 1);
		down.addActionListener(e -> movePin(sel, sel + 1));
		JMenuItem export = new JMenuItem("Export pins…");
		export.setEnabled(!pinModel.isEmpty());
		export.addActionListener(e -> exportPins());
		JMenuItem importItem = new JMenuItem("Import pins…");
		importItem.addActionListener(e -> importPins());
		JMenuItem clear = new JMenuItem("Remove all pins");
		clear.setEnabled(!pinModel.isEmpty());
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
		// The camera pose is read on the JavaFX thread and the pin is added on the Swing thread,
		// because the list model belongs to Swing.
		Platform.runLater(() -> {
			CameraPose pose = currentCameraPose();
			SwingUtilities.invokeLater(() -> addPin(pose));
		});
	}

	/** Add a pin labelled 'Pin A', 'Pin B', … (in the order they were created; rearrange with Move up/down). */
	private void addPin(CameraPose pose) {
		// The counter only ever grows, so deleting or reordering pins never reuses a letter; the
		// first pin is labelled from letterFor(0).
		pinModel.addElement(new CameraPin("Pin " + CameraPin.letterFor(pinsCreated++), pose));
		pinsChanged();
	}

	private void deleteSelectedPins() {
		int[] idx = pinList.getSelectedIndices();
		// Removes from the highest selected index down so earlier removals do not shift the
		// indices still to be removed.
		for (int i = idx.length - 1; i >= 0; i--) pinModel.remove(idx[i]);
		pinsChanged();
	}

	private void movePin(int from, int to) {
		CameraPin pin = pinModel.remove(from);
		pinModel.add(to, pin);
		pinList.setSelectedIndex(to);
		pinsChanged();
	}

	private void pinsChanged() {
		updateFlyButton();
	}

	/** Toolbar [Fly] / panel [Fly through pins]: stops a running flight, else flies a selection if there is one, else the whole list. */
	private void flyOrStop() {
		// While a flight runs, the same button stops it instead of starting another; the cancel
		// runs on the JavaFX thread, which owns the camera.
		if (flying) {
			Platform.runLater(this::cancelCameraFlight);
			return;
		}
		List<CameraPin> selected = pinList.getSelectedValuesList();
		List<CameraPin> all = Collections.list(pinModel.elements());
		// Two or more poses are flown as given; a single pose is flown from the current view so
		// the path still has a start and an end.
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
		Platform.runLater(() -> {
			List<CameraPose> path = new ArrayList<>();
			// The current pose is read inside runLater, on the JavaFX thread, at the moment the
			// flight starts rather than when the button was clicked.
			if (fromCurrentView) path.add(currentCameraPose());
			path.addAll(poses);
			startCameraFlight(path);
		});
	}

	/** The fly buttons switch icon and tooltip between 'Fly' and 'Stop' depending on whether a flight is running. */
	private void updateFlyButton() {
		for (JButton b : new JButton[] { btnFlyTop, btnFlyList }) {
			// Either button may not exist yet when pins change, so a missing one is skipped.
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
		// Adds ".csv" when the chosen name lacks it, compared case-insensitively, so "pins.CSV" is
		// kept as it is.
		if (!f.getName().toLowerCase().endsWith(".csv")) f = new File(f.getAbsolutePath() + ".csv");
		try {
			// The pins are written with the current global offsets and read back with the offsets
			// in force at import, so pins stay in place even if the offsets change between
			// sessions.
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
			// The counter is advanced past the imported pins so the next pin created here gets a
			// fresh letter.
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
			detectTrainIdPrefixes();
		}

		// --- Dialog Setup ---
		JDialog dialog = new JDialog(this, "Train Style Manager", true);
		dialog.setSize(850, 550);
		dialog.setLocationRelativeTo(this);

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
		final javafx.scene.transform.Rotate rotateX = new Rotate(30, Rotate.X_AXIS);
		final javafx.scene.transform.Rotate rotateY = new Rotate(-45, Rotate.Y_AXIS);
		// These shadow the frame's mouse fields; one-element arrays let the preview's drag
		// handlers update them from inside the lambdas.
		final double[] mouseOldX = new double[1]; // Use arrays to allow modification in lambda
		final double[] mouseOldY = new double[1];

		// The JavaFX scene graph must be built on the FX thread; the JFXPanel gets its scene once
		// this has run.
		Platform.runLater(() -> {
			Group preview3DRoot = new Group();
			PerspectiveCamera previewCamera = new PerspectiveCamera(true);
			previewCamera.setTranslateZ(-50);

			AmbientLight ambient = new AmbientLight(Color.rgb(150, 150, 150));
			PointLight mainLight = new PointLight(Color.WHITE);
			mainLight.setTranslateZ(-100);

			preview3DRoot.getChildren().addAll(ambient, mainLight, trainPreviewGroup);
			trainPreviewGroup.getTransforms().addAll(rotateX, rotateY);

			SubScene subScene = new SubScene(preview3DRoot, 300, 300, true, SceneAntialiasing.BALANCED);
			subScene.setFill(Color.GHOSTWHITE);
			subScene.setCamera(previewCamera);

			StackPane layoutPane = new StackPane();
			layoutPane.getChildren().add(subScene);
			// Binding the SubScene to the StackPane makes the preview resize with the split pane
			// instead of staying at 300x300.
			subScene.widthProperty().bind(layoutPane.widthProperty());
			subScene.heightProperty().bind(layoutPane.heightProperty());

			// Mouse controls for the preview: drag to rotate the train
			subScene.setOnMousePressed(e -> {
				mouseOldX[0] = e.getSceneX();
				mouseOldY[0] = e.getSceneY();
			});
			subScene.setOnMouseDragged(e -> {
				// A horizontal drag turns the preview about Y and a vertical drag about X, one
				// degree per pixel.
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
			// The Swing control values are read on the Swing thread before handing off, so the FX
			// task never touches Swing components.
			var style = (Visual3DSettings.TrainStyle) styleCombo.getSelectedItem();
			double size = (Double) sizeSpinner.getValue();
			javafx.scene.paint.Color fxColor = awtToFxColor(selectedColor[0]);

			Platform.runLater(() -> {
				// Create a simple dummy spine to generate the mesh from.
				List<Point3D> spine = List.of(new Point3D(-15, 0, 0), new Point3D(15, 0, 0));

				// Body proportions per style, scaled by the size multiplier
				double baseWidth = 3.0 * size;
				double baseHeight = 3.5 * size;

				// The high-speed and ICE styles share the same proportions; styles without a
				// branch keep the 3.0 by 3.5 default, e.g. size 2.0 gives 6.0 by 7.0.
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
				
				MeshView mesh = TrainGeometryFactory.createExtrudedTrainMesh(spine, baseWidth, baseHeight, style, size);

				// Use the shared matte material
				mesh.setMaterial(Network3DRenderer.matte(fxColor));

				// setAll replaces the previous mesh so changes do not pile up meshes in the group.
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
			// The combo shows the catch-all rule as "* (All Trains)"; that suffix is removed here,
			// and a blank or null entry also becomes the catch-all key "*".
			String prefix = selectedPrefix == null ? "" : ((String) selectedPrefix).replace(" (All Trains)", "");
			if (prefix.trim().isEmpty())
				prefix = "*";

			var style = (Visual3DSettings.TrainStyle) styleCombo.getSelectedItem();

			double size = (Double) sizeSpinner.getValue();

			// 1. Update the main application settings object
			Visual3DSettings.TrainStyleSetting newSetting = new Visual3DSettings.TrainStyleSetting(style,
					selectedColor[0], size);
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
		// Deferred so the first preview is queued before setVisible blocks on the modal dialog.
		SwingUtilities.invokeLater(updatePreview); // Render the initial preview

		// The dialog is modal, so this call returns only after it is closed.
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
		// The rows are rebuilt from scratch each time, so old listeners do not hold on to deleted
		// rules.
		panel.removeAll();

		// Rules are listed in key order; "*" sorts before letters, so the default rule comes
		// first.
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

					String prefixDisplay = "*".equals(prefix) ? "Default" : "'" + prefix + "'";
					JLabel textLabel = new JLabel(String.format(
							"%s : x%.1f",
							prefixDisplay, setting.sizeMultiplier()));

					JButton deleteBtn = new JButton("Delete");
					deleteBtn.addActionListener(e -> {
						// Deleting a rule does not re-render the trains; only Add/Update does.
						visualSettings.removeTrainStyle(prefix);
						refreshTrainStyleRules(panel, prefixCombo, styleCombo, sizeSpinner, colorPreview,
								selectedColor, updatePreviewAction);
					});

					// Add a mouse listener to the row to populate the controls for editing
					row.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(MouseEvent e) {
							// This is the reverse of the mapping used when the rule is saved: the
							// stored key "*" is shown as "* (All Trains)" in the combo.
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

		// revalidate and repaint are needed because rows were added after the panel was laid out.
		panel.revalidate();
		panel.repaint();
	}
}
