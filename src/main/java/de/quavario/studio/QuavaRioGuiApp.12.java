/*
 * Builds the main window's layer side panel and the context actions of each layer. Each layer
 * becomes a row: a header with the visibility toggle and the zoom, table and move buttons, and
 * below it a collapsible body with the remaining controls. Rows are tagged with their layer key,
 * so right-click menus and zoom actions find the layer by walking up from the clicked component.
 * The CRS actions report which coordinate system a layer is in and let the user reinterpret its
 * coordinates in a modal dialog. That change is snapshotted for undo first, then the map is
 * refreshed and the rows are rebuilt, and the collapse state is kept across such rebuilds in sets
 * keyed by layer id.
 */
package de.quavario.studio;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.crs.LayerCrsService;
import de.quavario.studio.style.StylerDialogTrain;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.function.UnaryOperator;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
	/**
	 * Map panel to which every action here delegates: zooming, the CRS service, train-state
	 * drawing and repainting.
	 */
	private QuavaRioPanel networkPanel;
	private JPanel westPanelLayerContainer;
	private LayerRowDragSupport layerRowDragSupport;

	private JSlider trainWidthSlider;

	private JTextArea infoTextArea;

	private ImageIcon hideLayerIcon;

	/**
	 * Set only when "Follow" was checked at the moment of a person search; null means no person is
	 * followed.
	 */
	private Id<Person> followedPersonId = null;
	private String followedPersonLayerId = null;
	private JCheckBox followPersonCheckBox;

	/**
	 * A person search clears both vehicle fields, so starting to follow a person stops following
	 * any vehicle.
	 */
	private Id<Vehicle> followedVehicleId = null;
	private String followedVehicleLayerId = null;

	/**
	 * Design of the layer row borders, read from the preferences.
	 */
	private LayerRowBorders.Design layerDesign = LayerRowBorders.Design
			.parse(prefs.get("layer_design", null));
	/**
	 * Ids of layers whose content panel is hidden. Rows read this set when they are created and
	 * the expand button updates it, so a collapsed layer stays collapsed when the rows are
	 * rebuilt.
	 */
	private final java.util.Set<String> collapsedLayers = new HashSet<>(Set.of(
			Layer.LayerKey.of(Layer.LayerType.BACKGROUND_COLOR).id() // collapsed by default
	));

	// Layers whose initial collapse state has already been set
	private final java.util.Set<String> initializedLayers = new java.util.HashSet<>();

	/**
	 * May be null; a CRS change is then applied without being recorded for undo.
	 */
	private UndoRedoManager undoRedoManager;

	/**
	 * When set, receives the layer-row context menu instead of it being shown.
	 */
	java.util.function.Consumer<javax.swing.JPopupMenu> layerPopupForTest;

	/**
	 * Appends the "CRS origin" section to a layer's context menu: a disabled
	 * line saying which CRS the layer's coordinates are in and where that came
	 * from, plus "Change CRS..."
	 *
	 * @param popup the layer's context menu
	 * @param layer the CRS-capable layer, or {@code null} (no section added)
	 */
	void addCrsMenuItems(javax.swing.JPopupMenu popup, CrsLayer layer) {
		// Layers that cannot carry a CRS get no CRS section at all.
		if (layer == null)
			return;
		String mapCrs = networkPanel.getMatsimDataCrsName();
		LayerCrs state = layer.layerCrs();
		// A layer whose CRS is not settled is described as being in the map CRS.
		String crs = state.isSettled() ? state.name() : mapCrs;
		popup.addSeparator();
		JMenuItem info = new JMenuItem(crsLineText(layer, mapCrs));
		info.setEnabled(false);
		String tip = "<html>The coordinates of " + layer.crsLabel() + " are in <b>" + crs + "</b> ("
				+ (state.isSettled() ? state.source().label() : "assumed: map CRS") + ").";
		// The reprojection note is added only when isReprojected reports that the layer's CRS
		// differs from the map's for display.
		if (isReprojected(layer, mapCrs))
			tip += "<br>They are reprojected to the map CRS " + mapCrs + " for display; saving the layer writes them in "
					+ crs + ".";
		info.setToolTipText(tip + "</html>");
		popup.add(info);
		JMenuItem change = new JMenuItem("Change CRS...");
		change.setToolTipText("Say which CRS this layer's coordinates are in");
		// Opens the modal dialog; the menu item itself changes nothing.
		change.addActionListener(ev -> changeLayerCrs(layer));
		popup.add(change);
	}

	/**
	 * "Zoom to Layer Extent" applies to every layer except the map background and
	 * the solid background color.
	 */
	private static boolean hasOwnExtent(Layer.LayerType type) {
		// The same two types are also the ones that get no move buttons in
		// createReorderableLayerPanel.
		return type != Layer.LayerType.OSM_BACKGROUND && type != Layer.LayerType.BACKGROUND_COLOR;
	}

	/** The layer a row tagged via {@link #createReorderableLayerPanel} belongs to. */
	private static Layer.LayerKey layerKeyOfRow(java.awt.Component c) {
		// A row is tagged either through the drag support or through the client
		// property; accept either.
		for (java.awt.Component cur = c; cur != null; cur = cur.getParent()) {
			// At each level the drag-support tag is checked before the client property, and the
			// nearest tagged ancestor wins, so a click on a label inside a row still resolves to
			// that row's layer.
			Layer.LayerKey key = LayerRowDragSupport.keyOf(cur);
			if (key != null)
				return key;
			if (cur instanceof javax.swing.JComponent jc
					&& jc.getClientProperty("quavario.layerRow.layerKey") instanceof Layer.LayerKey k)
				return k;
		}
		// Null when no ancestor is tagged; showLayerPopup then adds no zoom item.
		return null;
	}

	/**
	 * Zooms to one layer's extent. A layer with nothing to bound is reported, not ignored.
	 */
	void zoomToLayer(Layer.LayerKey key) {
		// networkPanel.zoomToLayer returns false when the layer has nothing to bound; the view is
		// left as is and the user is told in the info area.
		if (!networkPanel.zoomToLayer(key))
			infoTextArea.append("\nThis layer holds nothing to zoom to.");
	}

	/**
	 * The "Zoom to Layer Extent" corner button of a layer row.
	 */
	private JButton createLayerZoomButton(Layer.LayerKey key) {
		JButton button = new ButtonUtils().createActionButtonWithIcon("Zoom to Layer Extent",
				"zoom_extent.svg", 15);
		button.setMargin(new java.awt.Insets(0, 0, 0, 0));
		button.setToolTipText("Zoom to the extent of this layer");
		button.putClientProperty("quavario.layerZoomButton", key);
		button.addActionListener(e -> zoomToLayer(key));
		// On macOS the button gets the square button-type client property; other systems keep the
		// look-and-feel default.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("mac"))
			button.putClientProperty("JButton.buttonType", "square");
		return button;
	}

	/**
	 * Gives a row a right-click menu with "Zoom to Layer Extent". Rows flagged as
	 * having their own context menu skip this to avoid a double popup.
	 */
	private void installZoomOnlyMenu(JPanel row, Layer.LayerKey key) {
		// The same check runs on press and release because the platform popup trigger fires on
		// press on some systems and on release on others.
		row.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

			private void maybeShowPopup(MouseEvent e) {
				if (!e.isPopupTrigger() || Boolean.TRUE.equals(row.getClientProperty("quavario.layerRow.hasMenu")))
					return;
				// Starts from an empty menu, so this popup holds only the zoom item.
				showLayerPopup(new javax.swing.JPopupMenu(), e);
			}
		});
	}

	/**
	 * Shows the right-click menu of a layer row, with "Zoom to Layer Extent" put
	 * first for layers that have their own extent.
	 */
	private void showLayerPopup(javax.swing.JPopupMenu popup, MouseEvent e) {
		Layer.LayerKey key = layerKeyOfRow(e.getComponent());
		if (key != null && hasOwnExtent(key.type())) {
			JMenuItem zoomItem = new JMenuItem("Zoom to Layer Extent");
			zoomItem.addActionListener(ev -> zoomToLayer(key));
			// The zoom item always goes first. A separator follows only when other items come
			// after it: a menu that already holds the CRS section gets one, while an otherwise
			// empty menu gets none.
			popup.insert(zoomItem, 0);
			if (popup.getComponentCount() > 1)
				popup.insert(new javax.swing.JPopupMenu.Separator(), 1);
		}
		// When the hook is set, the finished menu is handed over and never shown on screen.
		if (layerPopupForTest != null) {
			layerPopupForTest.accept(popup);
			return;
		}
		popup.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * The CRS dialog's content: header with icon and explanation, layer name
	 * with its current CRS, and the field for the new CRS.
	 */
	javax.swing.JPanel crsChangeForm(CrsLayer layer, javax.swing.JTextField newCrsField) {
		LayerCrs state = layer.layerCrs();
		// For an unsettled layer both the CRS name and its source fall back to the map, matching
		// what the context menu reports.
		String current = state.isSettled() ? state.name() : networkPanel.getMatsimDataCrsName();
		String source = state.isSettled() ? state.source().label() : LayerCrs.Source.MAP.label();
		javax.swing.JLabel logo = new javax.swing.JLabel(new FlatSVGIcon("logos/crs.svg", 48, 48));
		logo.setVerticalAlignment(SwingConstants.TOP);
		javax.swing.JLabel info = new javax.swing.JLabel(
				"<html><div style='width:300px'><i>Which CRS are this layer's coordinates in? "
						+ "The coordinate values are not converted: they stay as they are and are read as "
						+ "coordinates in the new CRS, so the layer moves to where they lie in it. "
						+ "Saving the layer writes the same values and declares the new CRS in the file."
						+ "</i></div></html>");

		javax.swing.JPanel header = new javax.swing.JPanel(new BorderLayout(12, 0));
		header.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		header.add(logo, BorderLayout.WEST);
		header.add(info, BorderLayout.CENTER);

		// One constraints object is reused for both sections; every field that changes must be
		// reset before the next add, otherwise values such as weightx or fill carry over to the
		// following cells.
		java.awt.GridBagConstraints c = new java.awt.GridBagConstraints();
		c.anchor = java.awt.GridBagConstraints.WEST;
		c.insets = new java.awt.Insets(3, 6, 3, 8);
		javax.swing.JPanel currentPanel = new javax.swing.JPanel(new java.awt.GridBagLayout());
		currentPanel.setBorder(BorderFactory.createTitledBorder("Layer"));
		c.gridx = 0;
		c.gridy = 0;
		currentPanel.add(new javax.swing.JLabel("Layer:"), c);
		c.gridx = 1;
		c.weightx = 1;
		javax.swing.JLabel layerName = new javax.swing.JLabel(layer.crsLabel());
		layerName.setFont(layerName.getFont().deriveFont(Font.BOLD));
		currentPanel.add(layerName, c);
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0;
		currentPanel.add(new javax.swing.JLabel("Current CRS (EPSG):"), c);
		c.gridx = 1;
		c.weightx = 1;
		currentPanel.add(new javax.swing.JLabel(shortCrs(current) + "  (" + source + ")"), c);

		// the new CRS gets its own section
		javax.swing.JPanel newPanel = new javax.swing.JPanel(new java.awt.GridBagLayout());
		newPanel.setBorder(BorderFactory.createTitledBorder("New CRS"));
		// Resets the grid position and weight left over from the "Layer" section before filling
		// the new section.
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.fill = java.awt.GridBagConstraints.NONE;
		newPanel.add(new javax.swing.JLabel("New CRS (EPSG):"), c);
		c.gridx = 1;
		c.weightx = 1;
		c.fill = java.awt.GridBagConstraints.HORIZONTAL;
		newCrsField.setColumns(10);
		newCrsField.setToolTipText("An EPSG code, e.g. 2056 or 25832");
		newCrsField.putClientProperty("JTextField.placeholderText", "e.g. 2056 or 25832");
		newPanel.add(newCrsField, c);
		// The identity comparison adds the extra sentence only when this layer is the network the
		// map CRS was taken from.
		String follows = "Layers that took their CRS from this one follow it."
				+ (layer == networkPanel.getCrsService().mapNetwork()
						? " The map CRS was taken from this network and follows it too."
						: "");
		javax.swing.JLabel followsLabel = new javax.swing.JLabel("<html><div style='width:300px'>" + follows
				+ "</div></html>");
		followsLabel.setForeground(UIManager.getColor("Label.disabledForeground"));
		c.gridx = 0;
		c.gridy = 1;
		// Spans both columns so the note sits below the label and the field.
		c.gridwidth = 2;
		c.fill = java.awt.GridBagConstraints.NONE;
		newPanel.add(followsLabel, c);

		javax.swing.JPanel sections = new javax.swing.JPanel();
		sections.setLayout(new BoxLayout(sections, BoxLayout.Y_AXIS));
		sections.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		sections.add(currentPanel);
		sections.add(Box.createVerticalStrut(8));
		sections.add(newPanel);

		javax.swing.JPanel form = new javax.swing.JPanel(new BorderLayout());
		form.add(header, BorderLayout.NORTH);
		form.add(sections, BorderLayout.CENTER);
		return form;
	}

	/**
	 * "Change CRS..." of a layer: asks for a new CRS in a dialog with "Change CRS"
	 * and "Cancel" at the bottom. On confirm {@link LayerCrsService#setLayerCrs}
	 * applies it, the change is recorded for undo, and the map and the layer
	 * controls are refreshed.
	 */
	private void changeLayerCrs(CrsLayer layer) {
		LayerCrsService crs = networkPanel.getCrsService();
		// start empty - the user types the new CRS
		javax.swing.JTextField newCrsField = new javax.swing.JTextField();
		// Modal: setVisible below blocks until the dialog is disposed, so the code after it runs
		// only once the user has answered.
		javax.swing.JDialog dialog = new javax.swing.JDialog(this, "Change CRS", true);
		dialog.setLayout(new BorderLayout(5, 5));
		dialog.add(crsChangeForm(layer, newCrsField), BorderLayout.CENTER);

		// Buttons, bottom right
		boolean[] confirmed = { false };
		javax.swing.JButton ok = new javax.swing.JButton("Change CRS");
		javax.swing.JButton cancel = new javax.swing.JButton("Cancel");
		ok.addActionListener(e -> {
			confirmed[0] = true;
			dialog.dispose();
		});
		cancel.addActionListener(e -> dialog.dispose());
		// The document listener re-evaluates this on every insert, removal or attribute change, so
		// whitespace alone never enables the button.
		ok.setEnabled(false); // disabled until a new CRS is given
		newCrsField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
			private void update() {
				ok.setEnabled(!newCrsField.getText().isBlank());
			}

			@Override
			public void insertUpdate(javax.swing.event.DocumentEvent e) {
				update();
			}

			@Override
			public void removeUpdate(javax.swing.event.DocumentEvent e) {
				update();
			}

			@Override
			public void changedUpdate(javax.swing.event.DocumentEvent e) {
				update();
			}
		});

		javax.swing.JPanel buttons = new javax.swing.JPanel(
				new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));
		buttons.setBorder(BorderFactory.createEmptyBorder(0, 10, 6, 6));
		buttons.add(cancel);
		buttons.add(ok);
		dialog.add(buttons, BorderLayout.SOUTH);
		// Enter triggers "Change CRS"; Escape disposes the dialog without setting confirmed,
		// exactly like "Cancel".
		dialog.getRootPane().setDefaultButton(ok);
		dialog.getRootPane().registerKeyboardAction(e -> dialog.dispose(),
				javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
				javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);

		dialog.pack();
		dialog.setResizable(false);
		dialog.setLocationRelativeTo(this);
		// Queued so the focus request runs while the modal dialog is showing, after setVisible has
		// started blocking.
		javax.swing.SwingUtilities.invokeLater(newCrsField::requestFocusInWindow);
		dialog.setVisible(true);
		// Cancel, Escape, closing the window and blank input all return here without any change.
		if (!confirmed[0] || newCrsField.getText().isBlank())
			return;

		String code = newCrsField.getText().trim();
		// The snapshot is taken before setLayerCrs so that undo can restore the earlier state; if
		// setLayerCrs throws, the error is shown and nothing is recorded or refreshed.
		LayerCrsService.Snapshot before = crs.snapshot();
		try {
			crs.setLayerCrs(layer, code);
		} catch (Exception ex) {
			javax.swing.JOptionPane.showMessageDialog(this, ex.getMessage(), "Layer CRS",
					javax.swing.JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (undoRedoManager != null)
			undoRedoManager.recordCrsChange(before);
		// The layer's coordinates now lie elsewhere on the map, so the map is updated and the rows
		// are rebuilt to show the new CRS.
		networkPanel.afterCoordinatesMoved();
		rebuildLayerControls();
		networkPanel.repaint();
	}

	/**
	 * Transformer for saving a CRS-capable layer in its own CRS. A layer whose CRS
	 * is not settled is first given the map CRS. {@code null} for a {@code null}
	 * layer.
	 */
	UnaryOperator<MStudioCoord> exportCrs(CrsLayer layer) {
		if (layer == null)
			return null;
		LayerCrs state = layer.layerCrs();
		// Settles the layer's CRS before building the transformer: an unsettled layer is fixed to
		// the map CRS here, so exporting it changes its CRS state.
		layer.crsChanged(state.isSettled() ? state.name() : networkPanel.getMatsimDataCrsName());
		return networkPanel.getCrsService().toFile(layer);
	}

	JPanel layerRowsContainer() {
		return westPanelLayerContainer;
	}

	LayerRowDragSupport layerRowDragSupport() {
		return layerRowDragSupport;
	}

	/** Eye/toggle button of a layer row. */
	JButton eyeButtonOf(java.awt.Component row) {
		return findToggleButton(row);
	}

	/**
	 * Creates a reorderable layer panel for a layer type, titled with the type.
	 *
	 * @param layerType The layer type for determining the target layer when moving
	 * @param components Components to be added to the reorderable layer panel
	 * @return A panel containing the controls with buttons to move the corresponding layer
	 */
	private JPanel createReorderableLayerPanel(Layer.LayerType layerType, java.awt.Component... components) {
		// The row title is the layer type's toString.
		return createReorderableLayerPanel(Layer.LayerKey.of(layerType), layerType.toString(), components);
	}

	/**
	 * Creates a reorderable layer panel. The first component goes into the header
	 * row, the others into a collapsible content panel below it.
	 *
	 * @param layerKey The key of the layer for determining the target layer when moving
	 * @param title The title of the panel
	 * @param components Components to be added to the reorderable layer panel
	 * @return A panel containing the controls with buttons to move the corresponding layer
	 */
	private JPanel createReorderableLayerPanel(Layer.LayerKey layerKey, String title, java.awt.Component... components) {
		var layerType = layerKey.type();
		JPanel headerPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		// Header buttons are added left to right as zoom, table, up and down, each only when it
		// applies to the type.
		if (hasOwnExtent(layerType)) {
			buttonPanel.add(createLayerZoomButton(layerKey));
		}
		if (hasTable(layerType)) {
			buttonPanel.add(createLayerTableButton(layerKey));
		}
		if (layerType != Layer.LayerType.OSM_BACKGROUND && layerType != Layer.LayerType.BACKGROUND_COLOR) {
			JButton upButton = new ButtonUtils().createActionButtonWithIcon("Move Layer Up",
					"arrow_up.svg", 15);
			upButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
			// Up passes -1 and down passes +1 to moveLayer; per the tooltip, down means drawn
			// underneath.
			upButton.addActionListener(e -> moveLayer(layerKey, -1));
			JButton downButton = new ButtonUtils().createActionButtonWithIcon("Move Layer Down",
					"arrow_down.svg", 15);
			downButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
			downButton.setToolTipText("Move layer down (draw underneath)");
			downButton.addActionListener(e -> moveLayer(layerKey, 1));
			String os = System.getProperty("os.name").toLowerCase();
			if (os.contains("mac")) {
				upButton.putClientProperty("JButton.buttonType", "square");
				downButton.putClientProperty("JButton.buttonType", "square");
			}
			buttonPanel.add(upButton);
			buttonPanel.add(downButton);
		}
		// The button strip is added only when at least one button exists, for example never for
		// the background-color row without a table.
		if (buttonPanel.getComponentCount() > 0) {
			headerPanel.add(buttonPanel, BorderLayout.EAST);
		}
		// Only the first component goes into the header; all the others go into the collapsible
		// content panel.
		if (components.length > 0) {
			headerPanel.add(components[0], BorderLayout.CENTER);
		}
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		for (int i = 1; i < components.length; i++) {
			contentPanel.add(components[i]);
		}
		// BoxLayout would stretch rows vertically; capping the maximum height at the preferred
		// height keeps each row at its natural size while letting it fill the width.
		JPanel panel = new JPanel() {
			private static final long serialVersionUID = 1L;
			@Override
			public Dimension getMaximumSize() {
				return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
			}
		};
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// This tag is what layerKeyOfRow finds when the user right-clicks inside the row.
		panel.putClientProperty("quavario.layerRow.layerKey", layerKey);

		if (hasOwnExtent(layerType))
			installZoomOnlyMenu(panel, layerKey);
		LayerRowBorders.apply(panel, title, layerDesign, layerType);
		// An expand button exists only when there is content to hide, that is, more than one
		// component.
		if (components.length > 1) {
			String collapseKey = layerKey.id();
			boolean isExpanded = !collapsedLayers.contains(collapseKey);
			contentPanel.setVisible(isExpanded);
			Icon expandedIcon = UIManager.getIcon("Tree.expandedIcon");
			Icon collapsedIcon = UIManager.getIcon("Tree.collapsedIcon");
			JButton expandButton = new JButton();
			// The tree icons may be missing from the look and feel; text arrows are used then.
			if (expandedIcon != null && collapsedIcon != null) {
				expandButton.setIcon(isExpanded ? expandedIcon : collapsedIcon);
			} else {
				// text arrows only when the tree icons are missing
				expandButton.setText(isExpanded ? "▾" : "▸");
				expandButton.setForeground(UIManager.getColor("Label.disabledForeground"));
			}
			expandButton.setToolTipText(isExpanded ? "Collapse Layer Controls" : "Expand Layer Controls");
			expandButton.setMargin(new java.awt.Insets(0, 2, 0, 4));
			expandButton.setContentAreaFilled(false);
			expandButton.setBorderPainted(false);
			expandButton.setFocusPainted(false);
			expandButton.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
			// Each toggle also updates collapsedLayers, so rows recreated later open in the same
			// state.
			expandButton.addActionListener(e -> {
				boolean willBeVisible = !contentPanel.isVisible();
				contentPanel.setVisible(willBeVisible);
				if (expandedIcon != null && collapsedIcon != null) {
					expandButton.setIcon(willBeVisible ? expandedIcon : collapsedIcon);
				} else {
					expandButton.setText(willBeVisible ? "▾" : "▸");
				}
				expandButton.setToolTipText(willBeVisible ? "Collapse Layer Controls" : "Expand Layer Controls");
				if (willBeVisible) {
					collapsedLayers.remove(collapseKey);
				} else {
					collapsedLayers.add(collapseKey);
				}
				// The row's height changes, so the parent is revalidated and repainted to shift
				// the rows below it.
				panel.revalidate();
				if (panel.getParent() != null) {
					panel.getParent().revalidate();
					panel.getParent().repaint();
				}
			});
			headerPanel.add(expandButton, BorderLayout.WEST);
			// Runs only the first time a row for this layer is built. A layer that starts hidden,
			// shown by its toggle carrying the hide icon, begins collapsed, and later rebuilds
			// leave the user's choice alone.
			if (!initializedLayers.contains(collapseKey)) {
				initializedLayers.add(collapseKey);
				JButton toggleBtn = findToggleButton(components[0]);
				// An identity comparison: it detects the hidden state only when the toggle holds
				// this exact icon instance.
				if (toggleBtn != null && toggleBtn.getIcon() == hideLayerIcon) {
					collapsedLayers.add(collapseKey);
					contentPanel.setVisible(false);
					if (expandedIcon != null && collapsedIcon != null) {
						expandButton.setIcon(collapsedIcon);
					} else {
						expandButton.setText("▸");
					}
					expandButton.setToolTipText("Expand Layer Controls");
				}
			}
		}
		panel.add(headerPanel);
		panel.add(contentPanel);

		return panel;
	}

	private JPanel createTrainStatesControlsPanel() {
		// Verwende createLayerVisibilityButton für das Toggle-Button
		JButton showTrainStatesButton = createLayerVisibilityButton("Toggle Train States Layer Visibility",
				networkPanel.getDrawTrainStates(), isVisible -> {
					networkPanel.setDrawTrainStates(isVisible);
					// Re-evaluates which controls are enabled after the layer is switched on or
					// off.
					setControlsEnabled(editNetworkHasData());
				});
		JComponent styleButton = createStyleButton(e -> {
			// Styler-Dialog öffnen
			StylerDialogTrain dialog = new StylerDialogTrain(QuavaRioGuiApp.this,
					networkPanel.getTrainStyler(), networkPanel);
			dialog.setVisible(true);
			networkPanel.repaint();
		});

		JPanel topRowPanel = new JPanel(new BorderLayout());
		topRowPanel.add(showTrainStatesButton, BorderLayout.WEST);
		topRowPanel.add(styleButton, BorderLayout.EAST);
	    // Maps the slider position onto 1 to 25000 with exponent 3; the listener converts it back
	    // through powerSliderValue, which must get the same bounds and exponent or the width jumps
	    // when the slider is moved.
	    trainWidthSlider = createPowerSlider("Train Width", 1.0, 25000.0, networkPanel.getTrainWidth(), 3.0, e -> {
	        double value = powerSliderValue(trainWidthSlider.getValue(), 1.0, 25000.0, 3.0);
	        networkPanel.setTrainWidth(value);
	    });
		// The toggle and style row becomes the header, and the width slider goes into the
		// collapsible content.
		return createReorderableLayerPanel(Layer.LayerType.TRAIN_STATES, topRowPanel, trainWidthSlider);
	}

	private JPanel createFindPersonPanel() {
		JTextField searchField = new JTextField();
		JButton findButton = new ButtonUtils().createActionButtonWithIcon("Find", "find.svg", 15);
		followPersonCheckBox = new JCheckBox("Follow");
		// 1. Haupt-Panel mit Titelrahmen
		JPanel panel = new JPanel(new BorderLayout(0, 5));
		panel.setBorder(BorderFactory.createTitledBorder("Find Person"));
		// Enter in the field runs the same search as the button.
		searchField.addActionListener(e -> findButton.doClick());

		// 2. Such-Zeilen-Panel: [Label][TextField][Button]
		JPanel searchRowPanel = new JPanel(new BorderLayout(5, 0));
		searchRowPanel.add(new JLabel("ID:"), BorderLayout.WEST);
		searchRowPanel.add(searchField, BorderLayout.CENTER);
		searchRowPanel.add(findButton, BorderLayout.EAST);

		// 3. Follow-Zeilen-Panel: [CheckBox], linksbündig
		JPanel followRowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		followRowPanel.add(followPersonCheckBox);

		// Alles zusammensetzen
		panel.add(searchRowPanel, BorderLayout.NORTH);
		panel.add(followRowPanel, BorderLayout.SOUTH);

		// Logik für den Button
		findButton.addActionListener(e -> {
			String idStr = searchField.getText().trim();
			// Empty input does nothing, and the follow state stays as it was.
			if (idStr.isEmpty()) return;
			Id<Person> personId = Id.createIdForPerson(idStr);

			followedVehicleId = null;
			followedVehicleLayerId = null;
			followedPersonLayerId = null;

			// Following starts only if "Follow" is checked when the search runs; otherwise the
			// person is just focused once.
			if (followPersonCheckBox.isSelected()) {
				followedPersonId = personId;
			} else {
				followedPersonId = null;
			}
			findAndFocusPerson(personId);
		});

		// Unchecking stops following right away, but checking the box does not start following
		// until the next Find.
		followPersonCheckBox.addActionListener(e -> {
			if (!followPersonCheckBox.isSelected()) {
				followedPersonId = null;
				followedPersonLayerId = null;
			}
		});

		// Capped at its preferred height so a vertical BoxLayout parent does not stretch the
		// panel.
		panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
		return panel;
	}

	/**
	 * A search row: "ID: [field]" followed by the find button.
	 *
	 * @param searchField the field holding the ID to search
	 * @param findButton  the button that runs the search
	 */
	private JPanel createLayerSearchPanel(JTextField searchField, JButton findButton) {
		// Enter in the field searches, like the button
		searchField.addActionListener(e -> findButton.doClick());
		JPanel searchPanel = new JPanel(new BorderLayout(5, 0));
		searchPanel.add(new JLabel("ID:"), BorderLayout.WEST);
		searchPanel.add(searchField, BorderLayout.CENTER);
		searchPanel.add(findButton, BorderLayout.EAST);
		return searchPanel;
	}

	/**
	 * A "Layer Style" icon button, right-aligned in its own wrapper panel.
	 */
	private JComponent createStyleButton(java.awt.event.ActionListener listener) {
		// create ActionButton with Icon
		JButton button = new ButtonUtils().createActionButtonWithIcon(null, "style.svg", 15);
		button.setToolTipText("Layer Style");
		button.setMargin(new java.awt.Insets(0, 0, 0, 0));
		// On macOS the button gets the square button type, as with the other layer-row buttons.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("mac")) {
			button.putClientProperty("JButton.buttonType", "square");
		}
		button.addActionListener(listener);
		// The wrapper keeps the button at its own size and pushes it to the right within whatever
		// space the layout gives it.
		JPanel wrapper = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		wrapper.add(button);
		return wrapper;
	}

}
