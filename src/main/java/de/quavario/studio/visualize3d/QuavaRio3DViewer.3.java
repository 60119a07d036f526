package de.quavario.studio.visualize3d;

import de.quavario.studio.CustomTileSource;
import de.quavario.studio.OsmTileFetcher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import javafx.application.Platform;
import javafx.scene.Group;
import javafx.scene.Node;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class QuavaRio3DViewer extends JFrame {

	private JLabel tomtomLogoLabel;

	private final Visual3DSettings visualSettings = new Visual3DSettings();

	private boolean showLinks = true;
	private boolean showBuildings = true;
	private boolean showVehicles = true;
	private boolean showTrees = true;
	private boolean showTrains = true;
	private boolean showMapTiles = false;

	private Group networkGroup;
	private Group vehicleGroup;
	private Group treesGroup = new Group();
	private Group buildingsGroup = new Group();
	private Group trainGroup = new Group();
	private Node groundNode;

	private volatile MapQuality mapQuality;
	private JPanel osmElementsPanel;
	private JLabel copyrightLabelTile;
	private ImageIcon styleIcon;

	private boolean vehiclesFromEventsLoaded;
	private boolean trainStatesLoaded;

	private Group mapTilesGroup = new Group();
	private OsmTileFetcher tileFetcher3D;

	private final DefaultListModel<CameraPin> pinModel = new DefaultListModel<>();
	private JList<CameraPin> pinList;
	private volatile double flightSecondsPerLeg = 6.0;
	private volatile boolean flightArc = true;

	private JButton btnFlyList;
	private ImageIcon pinIcon;
	private ImageIcon flyIcon;
	private ImageIcon deleteIcon;

	// Panel that follows the viewport width, so the scroll pane only scrolls vertically.
	private static final class WidthTrackingPanel extends JPanel implements Scrollable {
		private static final long serialVersionUID = 1L;

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
			// One block scroll moves by a whole visible page in the given direction.
			return orientation == SwingConstants.VERTICAL
					? visibleRect.height
					: visibleRect.width;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			// Tracking the viewport width makes the content wrap to the panel width instead of
			// scrolling sideways; the height is not tracked, so vertical scrolling still works.
			return true;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}

	private JPanel createLeftPanel() {

		JPanel leftPanel = new WidthTrackingPanel();
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
		leftPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel linksPanel = createLayerGroupPanel("Network Links");
		JPanel linksTopRow = new JPanel(new BorderLayout());
		JButton showLinksButton = createVisibilityButton(showLinks, isVisible -> {
			showLinks = isVisible;
			Platform.runLater(() -> networkGroup.setVisible(showLinks));
		});

		JButton manageLinkStylesButton = createIconButton("Manage Link Styles (Modes)", styleIcon);

		manageLinkStylesButton.addActionListener(e -> openLinkStyleManager());
		linksTopRow.add(showLinksButton, BorderLayout.WEST);
		linksTopRow.add(manageLinkStylesButton, BorderLayout.EAST);
		linksPanel.add(linksTopRow);

		// Settings are changed on the Swing thread, but scene nodes are touched only inside
		// Platform.runLater, because JavaFX nodes must be changed on the FX application thread.
		linksPanel.add(createSliderPanel("Link Width:", 1, 50, 10, val -> {
			// The slider range 1..50 maps to a width scale of 0.1..5.0, with the default 10 giving
			// 1.0.
			visualSettings.setLinkWidthScale(val / 10.0);
			// Each slider change causes a full network rebuild on the FX thread, and a drag can
			// queue many rebuilds.
			Platform.runLater(this::rebuild3DNetwork);
		}));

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

		JButton showTilesButton = createVisibilityButton(showMapTiles, isVisible -> {
			showMapTiles = isVisible;
			Platform.runLater(() -> {
				mapTilesGroup.setVisible(showMapTiles);
				// The flat ground and the tile layer are mutually exclusive, so the ground is
				// hidden while tiles show; groundNode may still be null before the scene exists.
				if (groundNode != null) groundNode.setVisible(!showMapTiles);
				// Tiles are built lazily on first show; an empty group means nothing was loaded
				// yet, so later toggles only flip visibility and reuse the tiles already built.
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

		// Only this read of tileFetcher3D is null-checked; the attribution label, the logo
		// visibility and the click handler dereference it directly, so a fetcher must be assigned
		// before this panel is built.
		if (tileFetcher3D != null) mapStyleCombo.setSelectedItem(tileFetcher3D.getCurrentSelection());

		copyrightLabelTile = new JLabel(wrapAttribution(tileFetcher3D.getDisplayAttribution()));
		copyrightLabelTile.setFont(copyrightLabelTile.getFont().deriveFont(Font.PLAIN, 10f));
		copyrightLabelTile.setCursor(new Cursor(Cursor.HAND_CURSOR));
		copyrightLabelTile.setToolTipText("Click to view the full map copyright notice");
		copyrightLabelTile.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override public void mouseClicked(java.awt.event.MouseEvent e) {
				tileFetcher3D.showCopyrightDialogForCurrentStyle(QuavaRio3DViewer.this);
			}
		});

		mapStyleCombo.addActionListener(e -> {
			Object selectedStyle = mapStyleCombo.getSelectedItem();
			if (tileFetcher3D != null && selectedStyle != null) {
				tileFetcher3D.select(selectedStyle);
				updateTileAttributionLabel(); // This refreshes the text
				// The old tiles belong to the previous style, so they are always cleared on the FX
				// thread; they are rebuilt right away only when tiles are shown, otherwise the
				// lazy build on the next show picks up the new style.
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
		qualityCombo.addActionListener(e -> {
			MapQuality q = (MapQuality) qualityCombo.getSelectedItem();
			// Re-selecting the current quality, or a null selection, returns early so no
			// preference write or map rebuild happens for a no-op change.
			if (q == null || q == mapQuality) return;
			// The choice is stored under the package preference node with the enum name, so
			// renaming a MapQuality constant makes an older stored value fail to match.
			java.util.prefs.Preferences.userNodeForPackage(QuavaRio3DViewer.class)
					.put("3dViewer.mapQuality", q.name());
			// mapQuality is volatile and is not set here; applyMapQuality runs later on the FX
			// thread, so until then the early-return check above still compares against the old
			// value.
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
			// A missing resource or zero height leaves the label without an icon instead of
			// dividing by zero in the aspect ratio below.
			if (ttLogo.hasFound() && ttLogo.getIconHeight() > 0) {
				int logoH = 14;
				// Width keeps the SVG aspect ratio at a fixed 14 px height, e.g. a 300x60 source
				// gives round(14 * 5.0) = 70 px; the floor of 1 stops a very tall logo from
				// rounding to zero width.
				int logoW = Math.max(1, Math.round(logoH
						* ((float) ttLogo.getIconWidth() / ttLogo.getIconHeight())));
				tomtomLogoLabel.setIcon(ttLogo.derive(logoW, logoH));
			}
		} catch (Exception ignore) {}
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

		// The 3D element controls start disabled; nothing in this method enables them again.
		setPanelEnabled(osmElementsPanel, false);

		leftPanel.add(linksPanel);

		leftPanel.add(Box.createVerticalStrut(10));
		leftPanel.add(mapTilesPanel);
		leftPanel.add(Box.createVerticalStrut(10));
		leftPanel.add(osmElementsPanel);
		leftPanel.add(Box.createVerticalStrut(10));

		// The trains and vehicles sections are added only if their data was loaded before this
		// panel is built; a later load does not add them, because this flag is read only once.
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

			trainsPanel.add(createSliderPanel("Global Train Size:", 1, 300, 100, val -> {
				// 1..300 maps to a scale of 0.01..3.0 with default 1.0; unlike the link sliders,
				// nothing is rebuilt here, so the new value applies only where the train rendering
				// reads it.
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

			vehiclesPanel.add(createSliderPanel("Global Vehicle Size:", 1, 300, 80, val -> {
				// Vehicles divide by 10, not 100, so 1..300 gives 0.1..30.0 and the default 80
				// gives 8.0.
				visualSettings.setVehicleScale(val / 10.0);
			}));
			leftPanel.add(vehiclesPanel);
			leftPanel.add(Box.createVerticalStrut(10));
		}

		leftPanel.add(createCameraFlightsPanel());

		leftPanel.add(Box.createVerticalGlue());

		JScrollPane scrollPane = new JScrollPane(leftPanel);
		scrollPane.setBorder(null);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);

		JPanel container = new JPanel(new BorderLayout());
		// The fixed preferred width with zero height lets BorderLayout stretch the panel
		// vertically; the smaller minimum width lets a split pane shrink it.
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
				// Distances of 1000 m and above show in km with one decimal using ROOT locale, so
				// 1234 m reads "1.2 km" with a dot in every locale; shorter distances are rounded
				// to whole metres.
				double d = pin.pose().distance();
				l.setText(pin.name() + "   " + (d >= 1000
						? String.format(java.util.Locale.ROOT, "%.1f km", d / 1000.0)
						: Math.round(d) + " m"));
				return l;
			}
		});
		pinList.addMouseListener(new MouseAdapter() {
			@Override public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					// locationToIndex returns the nearest row even for a click below the last
					// item, and returns -1 only for an empty list, so the check guards only the
					// empty case.
					int idx = pinList.locationToIndex(e.getPoint());
					// A double-click flies a single leg from the current view to that pin, no
					// matter which pins are selected.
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
		// The spinner takes the current field value as its start, so that value must stay within
		// 0.5..300; the listener writes it to a volatile field because the flight code can read it
		// from another thread.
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

		// The maximum height is fixed to the preferred height at build time, so BoxLayout in the
		// left panel does not stretch this section; rows added later would be clipped.
		panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, panel.getPreferredSize().height));
		return panel;
	}

}
