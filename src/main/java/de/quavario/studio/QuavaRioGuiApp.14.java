/*
 * A Swing main window that builds the side control panels around a QuavaRioPanel and keeps
 * its animation time slider matched to whatever time-aware data that panel holds.
 * updateAnimationTimeRange merges the time spans of every source into one slider model and
 * restores the panel's current time when it still fits. When moving data first appears, it also
 * turns off heavy static layers and rebuilds the layer controls. updateTickSpacingAndLabels then
 * picks a label step from the slider's pixel width through findNiceTickInterval. The panel
 * factories wire buttons, sliders and text fields directly to networkPanel getters and setters, so
 * networkPanel must be set before any of them runs.
 */
package de.quavario.studio;
import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.crs.LayerCrsService;
import de.quavario.studio.drtFromCsv.DrtDataRegistry;
import de.quavario.studio.network.NetworkChangeTimeline;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.placesearch.NominatimClient;
import de.quavario.studio.placesearch.PlaceSearchField;
import de.quavario.studio.railsim.RailsimDynamicLinkAttributes;
import de.quavario.studio.railsim.TrainStatesProcessing;
import de.quavario.studio.style.StylerDialogNode;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.xyt.XyTimeManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.BoundedRangeModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.geotools.api.referencing.FactoryException;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	private QuavaRioPanel networkPanel;
	/**
	 * One node size slider per network layer, keyed by layer id; building a layer's node panel
	 * again replaces its entry.
	 */
	private final Map<String, JSlider> nodeSizeSliders = new LinkedHashMap<>();
	private JTextArea infoTextArea;
	private JTextField matsimCrsTextField;
	private JButton setMatsimCrsButton;
	private JSlider timeSlider;
	private JLabel timeLabel;

	private JPanel animationPanel;
	// Background map row: the map style (service) dropdown, and the guard used while it is rebuilt.
	private JComboBox<Object> mapStyleComboBox;
	/**
	 * While true, the style combo's action listener returns at once, so filling the combo with
	 * entries does not select a map style on the panel.
	 */
	private boolean mapStyleComboRefilling;
	private JButton showNodesButton;
	/**
	 * Starts with the background colour layer's key id; updateAnimationTimeRange adds the
	 * LayerType names of the layers it hides.
	 */
	private final Set<String> collapsedLayers = new HashSet<>(Set.of(Layer.LayerKey.of(Layer.LayerType.BACKGROUND_COLOR).id()));
	private UndoRedoManager undoRedoManager; // For undo/redo functionality

	private JComboBox<String> timeDisplayComboBox;
	/**
	 * When true, the time range is forced to 0 to 86400 seconds whatever the loaded data spans.
	 */
	private boolean ptIsoChroneViewIsActive = false;
	/**
	 * Whether moving data was present at the last range update, so layers are hidden only when
	 * moving data goes from absent to present; reset to false when no animation data is left.
	 */
	private boolean movingDataShown = false;

	// The "Search:" field on the background map row: finds a place and sets the view there.
	private final NominatimClient placeSearchClient = new NominatimClient();
	/**
	 * Assigned in createOsmAndCrsPanel.
	 */
	private PlaceSearchField backgroundRowSearchField;

	/**
	 * Updates the time slider by scanning for any dynamic data from all layer managers.
	 * It sets the minimum and maximum time to the range found.
	 * It forces the display format to the modern clock style ('Modern').
	 */
	public void updateAnimationTimeRange() {
		// Starting at the infinities lets the first accepted source set both bounds through min
		// and max.
		double minTime = Double.POSITIVE_INFINITY;
		double maxTime = Double.NEGATIVE_INFINITY;
		boolean hasAnimationData = false;
		boolean hasMovingData = false;

		for (EventsProcessing eventsLayer : networkPanel.getEventsLayers()) {
			// A layer whose maximum time is zero or less counts as having no timed data and is
			// skipped.
			if (eventsLayer.getMaxTime() <= 0) {
				continue;
			}
			minTime = Math.min(minTime, eventsLayer.getMinTime());
			maxTime = Math.max(maxTime, eventsLayer.getMaxTime());
			hasAnimationData = true;
			hasMovingData = true;
		}

		TrainStatesProcessing trainManager = networkPanel.getTrainStatesManager();
		if (trainManager != null && trainManager.getMaxTime() > 0){
			minTime = Math.min(minTime, trainManager.getMinTime());
			maxTime = Math.max(maxTime, trainManager.getMaxTime());
			hasAnimationData = true;
			hasMovingData = true;
		}

		RailsimDynamicLinkAttributes linkManager = networkPanel.getRailsimDynamicLinkAttributes();
		if (linkManager != null && linkManager.getMaxTime() > 0) {
			minTime = Math.min(minTime, linkManager.getMinTime());
			maxTime = Math.max(maxTime, linkManager.getMaxTime());
			hasAnimationData = true;
			hasMovingData = true;
		}

		// Counts widen the range but leave hasMovingData false, so counts alone never cause static
		// layers to be hidden; network timelines and signals below behave the same way.
		for (CountsManager countsLayer : networkPanel.getCountsLayers()) {
			if (countsLayer.getMaxTime() <= 0) {
				continue;
			}
			minTime = Math.min(minTime, countsLayer.getMinTime());
			maxTime = Math.max(maxTime, countsLayer.getMaxTime());
			hasAnimationData = true;
		}

		for (XyTimeManager xyTimeLayer : networkPanel.getXyTimeLayers()) {
			if (xyTimeLayer.getMaxTime() <= 0) {
				continue;
			}
			minTime = Math.min(minTime, xyTimeLayer.getMinTime());
			maxTime = Math.max(maxTime, xyTimeLayer.getMaxTime());
			hasAnimationData = true;
			hasMovingData = true;
		}

		// Trip and leg layers, including DRT legs, are taken only when time-linked, and their data
		// times are used without the greater-than-zero check applied to the layers above.
		for (TripsLayerManager tripManager : networkPanel.getTripsLayers()) {
			if (tripManager != null && tripManager.isTimeLinked()) {
				minTime = Math.min(minTime, tripManager.getMinDataTime());
				maxTime = Math.max(maxTime, tripManager.getMaxDataTime());
				hasAnimationData = true;
				hasMovingData = true;
			}
		}

		for (LegsLayerManager legManager : networkPanel.getLegsLayers()) {
			if (legManager != null && legManager.isTimeLinked()) {
				minTime = Math.min(minTime, legManager.getMinDataTime());
				maxTime = Math.max(maxTime, legManager.getMaxDataTime());
				hasAnimationData = true;
				hasMovingData = true;
			}
		}

		if (networkPanel.getDrtDataRegistry() != null) {
			for (DrtDataRegistry.DrtMode drtMode : networkPanel.getDrtDataRegistry().getModes()) {
				if (drtMode != null && drtMode.getLegs() != null && drtMode.getLegs().isTimeLinked()) {
					minTime = Math.min(minTime, drtMode.getLegs().getMinDataTime());
					maxTime = Math.max(maxTime, drtMode.getLegs().getMaxDataTime());
					hasAnimationData = true;
					hasMovingData = true;
				}
			}
		}

		// Examine every loaded network layer timeline: the range includes any changes before t=0
		// and spans at least a typical day.
		for (NetworkLayer networkLayer : networkPanel.getNetworkLayerObjects()) {
			NetworkChangeTimeline timeline = networkLayer.getChangeTimeline();
			// A NaN minimum marks a timeline that holds no changes, so it adds nothing to the
			// range.
			if (timeline == null || Double.isNaN(timeline.getMinTime())) {
				continue;
			}
			// The range is widened to at least 0 to 86400, e.g. changes at 3600 and 7200 still
			// give 0 to 86400, while a change at -600 pulls the minimum down to -600.
			minTime = Math.min(minTime, Math.min(0.0, timeline.getMinTime()));
			maxTime = Math.max(maxTime, Math.max(86400.0, timeline.getMaxTime()));
			hasAnimationData = true;
		}

		// Signals are time-dependent, so they keep the slider active across a typical day (00:00-24:00).
		if (networkPanel.hasAnySignals()) {
			minTime = Math.min(minTime, 0);
			maxTime = Math.max(maxTime, 24 * 3600.0);
			hasAnimationData = true;
		}

		if (ptIsoChroneViewIsActive) {
			// Overrides the merged range outright, so data reaching beyond 24 hours is cut back to
			// 0 to 86400.
			minTime = 0;
			maxTime = 24 * 3600.0;
			hasAnimationData = true;
		}

		// Time-dependent routing: the result depends on the slider time, so the slider is kept
		// live while the routing dialog is open.
		if (ptIsoChroneViewIsActive || (networkPanel != null && networkPanel.getRoutingManager() != null
				&& networkPanel.getRoutingManager().isDialogVisible()
				&& networkPanel.getRoutingManager().isTimeDependentModeActive())) {
			// Same 0 to 86400 override when the routing dialog is visible in time-dependent mode,
			// because the route result depends on the slider time.
			minTime = 0;
			maxTime = 24 * 3600.0;
			hasAnimationData = true;
		}

		if (hasAnimationData){
			// Floor and ceil make the integer slider cover fractional bounds, e.g. 12.4 to 99.2
			// becomes 12 to 100.
			int newMin = (int) Math.floor(minTime);
			int newMax = (int) Math.ceil(maxTime);

			double savedTime = networkPanel.getCurrentTime();

			// A fresh model replaces the old one, with value at newMin and extent 0, so stale
			// bounds never clamp the restored time.
			BoundedRangeModel model = new DefaultBoundedRangeModel(newMin, 0, newMin, newMax);
			timeSlider.setModel(model);

			int timeToSet = newMin;
			// The previous time is kept only if it is positive and inside the new range, truncated
			// to whole seconds; a time of 0 or outside the range falls back to newMin.
			if (savedTime > 0 && savedTime >= newMin && savedTime <= newMax) {
				timeToSet = (int) savedTime;
			}
			timeSlider.setValue(timeToSet);
			// The panel is given the same value as the slider so the drawn state and the slider
			// agree.
			networkPanel.setCurrentTime(timeToSet);

			timeLabel.setText(MStudioTimeFormatUtils.writeTime(timeToSet));
			updateTickSpacingAndLabels();

			animationPanel.setVisible(true);

			if (networkPanel != null) {
				networkPanel.setClockDisplayType(5);
			}
			if (timeDisplayComboBox != null) {
				timeDisplayComboBox.setSelectedItem("Modern");
			}

			// True only on the transition from no moving data to some, so layers the user
			// re-enabled are not hidden again on later updates.
			boolean firstMovingData = hasMovingData && !movingDataShown;
			movingDataShown = hasMovingData;

			List<String> hiddenLayers = new ArrayList<>();

			// Each static layer that is currently drawn is switched off, its display name recorded
			// for the message, and its type name added to collapsedLayers.
			if(firstMovingData) {
				if (networkPanel.getDrawPlanLegs()) {
					networkPanel.setDrawPlanLegs(false);
					hiddenLayers.add("Plan Legs");
					collapsedLayers.add(Layer.LayerType.LEGS_FROM_PLANS.name());
				}
				if (networkPanel.getDrawPlanActivities()) {
					networkPanel.setDrawPlanActivities(false);
					hiddenLayers.add("Plan Activities");
					collapsedLayers.add(Layer.LayerType.ACTIVITIES_FROM_PLANS.name());
				}
				if (networkPanel.getDrawTransitLines()) {
					networkPanel.setDrawTransitLines(false);
					hiddenLayers.add("Transit Lines/Routes");
					collapsedLayers.add(Layer.LayerType.TRANSIT_LINES.name());
				}
				if (networkPanel.getDrawFacilities()) {
					networkPanel.setDrawFacilities(false);
					hiddenLayers.add("Facilities");
					collapsedLayers.add(Layer.LayerType.FACILITIES.name());
				}
				if (networkPanel.getDrawStops()) {
					networkPanel.setDrawStops(false);
					hiddenLayers.add("Transit Stops");
					collapsedLayers.add(Layer.LayerType.STOPS.name());
				}
				if (networkPanel.getDrawNodes()) {
					networkPanel.setDrawNodes(false);
					hiddenLayers.add("Nodes");
					collapsedLayers.add(Layer.LayerType.NODES.name());
				}
			}
			// The notice and the rebuild of the layer controls happen only when at least one layer
			// was actually turned off.
			if (!hiddenLayers.isEmpty()) {
				infoTextArea.append("\nPerformance optimization: To ensure smooth animation, some layers have been hidden. You can re-enable them manually in the layer controls if needed.");
				rebuildLayerControls();
			}
		} else {
			// With no timed data the slider falls back to 0 to 86400 at 0 and the panel is hidden;
			// clearing movingDataShown lets the next load of moving data hide layers again.
			timeSlider.setModel(new DefaultBoundedRangeModel(0, 0, 0, 24 * 3600));
			animationPanel.setVisible(false);
			movingDataShown = false;
		}
	}

	/**
	 * Returns the smallest step in the table that is at least minTimeStep; anything above 172800
	 * seconds gets 172800. Example: a step of 8640 s returns 10800.
	 */
	private int findNiceTickInterval(double minTimeStep) {
		int[] niceStepsInSeconds = {
				1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 900, 1800, 3600,
				2 * 3600, 3 * 3600, 6 * 3600, 12 * 3600, 24 * 3600, 2 * 24 * 3600
		};
		for (int step : niceStepsInSeconds) {
			if (step >= minTimeStep) {
				return step;
			}
		}
		return niceStepsInSeconds[niceStepsInSeconds.length - 1];
	}

	/**
	 * Dynamically calculates and sets the tick spacing and labels for the time slider
	 * based on the current slider width.
	 * Uses the `findNiceTickInterval` utility method for cleaner logic.
	 * Does nothing before the component width is known.
	 */
	private void updateTickSpacingAndLabels() {
		if (timeSlider == null) {
			return;
		}

		int sliderWidth = timeSlider.getWidth();
		// Prevent errors before the UI is fully rendered
		if (sliderWidth <= 0) {
			return;
		}

		final int MIN_PIXELS_PER_LABEL = 80;
		// Each label gets at least 80 pixels and there are never fewer than 2 labels, e.g. an 800
		// px slider allows 10.
		int maxLabels = Math.max(2, sliderWidth / MIN_PIXELS_PER_LABEL);

		double timeRange = timeSlider.getMaximum() - timeSlider.getMinimum();
		// An empty or inverted range has no ticks to space, so ticks and labels are turned off.
		if (timeRange <= 0) {
			timeSlider.setPaintTicks(false);
			timeSlider.setPaintLabels(false);
			return;
		}

		// Example: range 86400 over 10 labels needs 8640 s per label, so findNiceTickInterval
		// gives 10800 and labels land at 0, 3h, … 24h.
		double minTimeStep = timeRange / maxLabels;
		// Use the helper method to find a suitable interval
		int finalTickSpacing = findNiceTickInterval(minTimeStep);

		timeSlider.setMajorTickSpacing(finalTickSpacing);
		timeSlider.setPaintTicks(true);
		timeSlider.setPaintLabels(true);

		Hashtable<Integer, JLabel> labelTable = new Hashtable<>();
		// Labels start at the slider minimum, not at a round clock time, so a minimum of 100 puts
		// every label 100 s past the step; the maximum gets a label only when the range is a
		// multiple of the step.
		for (int t = timeSlider.getMinimum(); t <= timeSlider.getMaximum(); t += finalTickSpacing) {
			labelTable.put(t, new JLabel(MStudioTimeFormatUtils.writeTime(t)));
		}
		timeSlider.setLabelTable(labelTable);
	}

	// Creates the "Background Map" layer box: its toggle, the map style dropdown, the opacity
	// slider, the map CRS input and the place search.
	private JPanel createOsmAndCrsPanel() {
		// Turning the background map on or off invalidates the polygon and zone shape caches
		// before the enabled state of the controls is recomputed.
		JButton showOsmButton = createLayerVisibilityButton("Toggle Background Map Visibility", networkPanel.getDrawOsmBackground(), isVisible -> {
			networkPanel.setDrawOsmBackground(isVisible);
			networkPanel.getPolygonManager().invalidateShapeCache();
			networkPanel.getTripsLayerManager().invalidateZoneShapeCache();
			setControlsEnabled(editNetworkHasData());
		});

		// Map style: selects which map service is drawn when the background-map toggle is on.
		JPanel styleSelectorPanel = new JPanel(new BorderLayout(5, 0));
		styleSelectorPanel.add(new JLabel("Style:"), BorderLayout.WEST);
		mapStyleComboBox = new JComboBox<>();
		// The combo is filled before its listener is attached, so this first fill cannot trigger a
		// style selection.
		refillMapStyleComboBox();
		mapStyleComboBox.setToolTipText("<html>The map service of the background map.<br><i>Custom background maps…</i> adds your own tile server or WMS.</html>");
		// Cap its width so that long entries do not widen the row; it shrinks to give the row its room.
		int comboHeight = mapStyleComboBox.getPreferredSize().height;
		// Preferred width 120 and minimum 60 with unbounded maximum let the combo give way instead
		// of widening the row for long entries.
		mapStyleComboBox.setPreferredSize(new Dimension(120, comboHeight));
		mapStyleComboBox.setMinimumSize(new Dimension(60, comboHeight));
		mapStyleComboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, comboHeight));
		mapStyleComboBox.addActionListener(e -> {
			if (mapStyleComboRefilling) {
				return;
			}
			Object selected = mapStyleComboBox.getSelectedItem();
			// This entry is a command, not a style: picking it opens the custom map manager on a
			// later event-thread turn and never passes the entry to selectMapStyle.
			if ("Custom background maps…".equals(selected)) {
				// "Custom background maps…" is not a real style but the entry that opens the
				// manager, which is opened later on the event thread.
				SwingUtilities.invokeLater(this::manageCustomBackgroundMaps);
			} else if (networkPanel != null && selected != null) {
				networkPanel.selectMapStyle(selected);
			}
		});
		styleSelectorPanel.add(mapStyleComboBox, BorderLayout.CENTER);

		JPanel crsInputPanel = new JPanel();
		crsInputPanel.setLayout(new BoxLayout(crsInputPanel, BoxLayout.X_AXIS));
		crsInputPanel.add(new JLabel("Map CRS (EPSG):"));

		// The field shows the code without its "EPSG:" prefix; the Set button adds it back.
		matsimCrsTextField = new JTextField(networkPanel.getMatsimDataCrsName().replace("EPSG:", ""), 6);

		setMatsimCrsButton = new JButton("Set");
		setMatsimCrsButton.setMargin(new Insets(2, 7, 2, 7));
		setMatsimCrsButton.setToolTipText("<html>The CRS the map is drawn in (e.g. 2056 for LV95).<br>Layers whose CRS is known are reprojected into it; layers with no CRS of their own are read in it.<br>Right-click a layer row to see or change that layer's own CRS.</html>");

		setMatsimCrsButton.addActionListener(e -> {
			String crsCode = matsimCrsTextField.getText().trim();
			if (!crsCode.isEmpty()) {
				// The prefix check ignores case, so "2056" becomes "EPSG:2056" and "epsg:4326" is
				// kept and later upper-cased to "EPSG:4326".
				if (!crsCode.toUpperCase().startsWith("EPSG:")) {
					crsCode = "EPSG:" + crsCode;
				}
				try {
					// The CRS state is captured before the change so undo can restore it; it is
					// recorded only after setMatsimDataCrsName succeeds, and on FactoryException
					// nothing is recorded and the field is reset to the current CRS.
					LayerCrsService.Snapshot before = networkPanel.getCrsService().snapshot();
					networkPanel.setMatsimDataCrsName(crsCode.toUpperCase());
					if (undoRedoManager != null) {
						undoRedoManager.recordCrsChange(before);
					}
					// Refresh the loaded layers for the new map CRS.
					networkPanel.afterCoordinatesMoved();
					rebuildLayerControls();
				} catch (FactoryException fe) {
					JOptionPane.showMessageDialog(this, "Error setting CRS: " + fe.getMessage() + "\nPlease use a valid EPSG code (e.g., 2056, 4326, 3857).", "CRS Error", JOptionPane.ERROR_MESSAGE);
					matsimCrsTextField.setText(networkPanel.getMatsimDataCrsName().replace("EPSG:", ""));
				}
			} else {
				JOptionPane.showMessageDialog(this, "CRS code cannot be empty.", "CRS Error", JOptionPane.WARNING_MESSAGE);
			}
		});

		crsInputPanel.add(Box.createHorizontalStrut(2));
		crsInputPanel.add(matsimCrsTextField);
		crsInputPanel.add(Box.createHorizontalStrut(4));
		crsInputPanel.add(setMatsimCrsButton);
		crsInputPanel.add(Box.createHorizontalGlue());

		JPanel crsWrapperPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		crsWrapperPanel.add(crsInputPanel);

		// The background-map "Search:" row: a selected place is handed to networkPanel.goToPlace.
		JPanel placeSearchPanel = new JPanel(new BorderLayout(5, 0));
		placeSearchPanel.add(new JLabel("Search:"), BorderLayout.WEST);
		backgroundRowSearchField = new PlaceSearchField(placeSearchClient, networkPanel::goToPlace, 10);
		placeSearchPanel.add(backgroundRowSearchField, BorderLayout.CENTER);

		// Tile opacity 0..1 maps to slider percent, e.g. 0.75 shows as 75 and the listener turns
		// 75 back into 0.75f.
		JSlider tileOpacitySlider = UIUtils.clampedSlider(0, 100, Math.round(networkPanel.getMapBackground().getTileOpacity() * 100));
		tileOpacitySlider.setPreferredSize(new Dimension(80, 20));
		tileOpacitySlider.setToolTipText("Opacity of the map tiles; the background color shows through");
		tileOpacitySlider.addChangeListener(e -> networkPanel.setTileOpacity(tileOpacitySlider.getValue() / 100f));
		SliderValueEditor.installScaled(tileOpacitySlider, "Opacity (%)", 1);

		JPanel opacityPanel = new JPanel(new BorderLayout());
		opacityPanel.add(new JLabel("Opacity:"), BorderLayout.WEST);
		opacityPanel.add(tileOpacitySlider, BorderLayout.CENTER);

		JPanel topRowPanel = new JPanel(new BorderLayout());
		topRowPanel.add(showOsmButton, BorderLayout.WEST);
		topRowPanel.add(styleSelectorPanel, BorderLayout.CENTER);

		// The background map box is built from the toggle and style row, then opacity, CRS and
		// search rows.
		return createReorderableLayerPanel(Layer.LayerType.OSM_BACKGROUND, topRowPanel, opacityPanel, crsWrapperPanel, placeSearchPanel);
	}

	/**
	 * Creates the control panel for a single node layer, with the shared button bar, a node search
	 * and node size slider, keeping a reference to the latter so it can be enabled/disabled with
	 * the layer's visibility.
	 */
	private JPanel createNodeControlsPanel(Layer.LayerKey layerKey) {
		// Returns null when no network layer has this sub-id, so callers must handle a missing
		// panel.
		NetworkLayer networkLayer = networkPanel.getNetworkLayerById(layerKey.subId());
		if (networkLayer == null) {
			return null;
		}

		// The field is overwritten on every call, so it refers to the node button of the most
		// recently built node panel.
		showNodesButton = createLayerVisibilityButton("Toggle the Nodes of " + networkLayer.getName(), networkLayer.getDrawNodes(), isVisible -> {
			networkLayer.setDrawNodes(isVisible);
			// Hiding nodes clears the node selection so no invisible node stays selected, and the
			// cached node drawing is dropped either way.
			if (!isVisible) {
				networkPanel.getSelectionModel().clearNodeSelection();
			}
			networkPanel.getPainter().invalidateNodeCache();
			setControlsEnabled(editNetworkHasData());
		});

		JButton editTargetBtn = createNetworkEditTargetButton(networkLayer);

		JComponent styleButton = createStyleButton(e -> {
			StylerDialogNode dialog = new StylerDialogNode(this, networkLayer.getNodeStyler(), networkLayer.getNetwork(), networkPanel);
			dialog.setVisible(true);
			// The node cache is invalidated and the panel repainted once setVisible returns, so
			// style changes made in the dialog are drawn.
			networkPanel.getPainter().invalidateNodeCache();
			networkPanel.repaint();
		});

		JPanel topRowPanel = new JPanel(new BorderLayout());
		JPanel leftSide = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		leftSide.setOpaque(false);
		leftSide.add(showNodesButton);
		if (editTargetBtn != null) {
			leftSide.add(editTargetBtn);
		}
		topRowPanel.add(leftSide, BorderLayout.WEST);
		topRowPanel.add(styleButton, BorderLayout.EAST);

		JTextField searchField = new JTextField(8);
		JButton findButton = new ButtonUtils().createActionButtonWithIcon("Find", "find.svg", 15);
		findButton.addActionListener(e -> {
			String idStr = searchField.getText().trim();
			// An empty id or a layer without a network does nothing.
			if (idStr.isEmpty() || networkLayer.getNetwork() == null) {
				return;
			}
			// The id is looked up only in this layer's network; a hit is centred and selected, a
			// miss is reported by a dialog.
			Node node = networkLayer.getNetwork().getNodes().get(Id.createIdForNode(idStr));
			if (node != null) {
				networkPanel.centerOnAndSelect(node);
			} else {
				JOptionPane.showMessageDialog(this, "Node with ID '" + idStr + "' not found in '" + networkLayer.getName() + "'.", "Search Result", JOptionPane.INFORMATION_MESSAGE);
			}
		});
		JPanel searchPanel = createLayerSearchPanel(searchField, findButton);

		// The slider maps positions to radii from 0.005 to 100 with exponent 3; the listener must
		// decode with the same bounds and exponent through powerSliderValue, or the radius will
		// not match the slider position.
		JSlider sizeSlider = createPowerSlider("Node Size", 0.005, 100.0, networkLayer.getNodeRadius(), 3, e -> {
			double value = powerSliderValue(((JSlider) e.getSource()).getValue(), 0.005, 100.0, 3);
			networkLayer.setNodeRadius(value);
			networkPanel.repaint();
		});
		// The size slider is usable only when the layer has data and draws its nodes.
		sizeSlider.setEnabled(networkLayer.hasData() && networkLayer.getDrawNodes());
		nodeSizeSliders.put(networkLayer.getLayerId(), sizeSlider);

		// Rows go in order: label, button bar, search, size slider; the network context menu is
		// then installed on the whole panel.
		JPanel panel = createReorderableLayerPanel(layerKey, networkRowLabel("Nodes", networkLayer), topRowPanel, searchPanel, sizeSlider);
		installNetworkLayerContextMenu(panel, networkLayer);
		return panel;
	}

}
