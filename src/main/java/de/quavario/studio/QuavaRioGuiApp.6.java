/*
 * Builds the main window's column of per-layer control rows and wires each control to the manager
 * or panel that draws that layer. rebuildLayerControls is the central path: it clears every
 * per-layer control map, re-reads the layer state from networkPanel, then walks layerOrder and
 * asks a builder for one row per visible layer. Each comparison builder connects its sliders,
 * visibility toggle and style dialog to a comparison manager and repaints networkPanel after every
 * change. A dialog explaining how to raise the memory limit and a chooser for loading legs CSV
 * files round out the window's actions.
 */
package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.studio.diffMapNetwork.NetworkComparisonManager;
import de.quavario.studio.diffMapTransit.TransitComparisonManager;
import de.quavario.studio.heatmap.HeatmapDialog;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerDialogNetworkComparison;
import de.quavario.studio.style.StylerDialogTransitComparison;
import de.quavario.studio.style.StylerTransitRouteComparison;
import de.quavario.studio.style.StylerTransitStopComparison;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.filechooser.FileFilter;

/**
 * Acts as the selection listener for the map panel, and owns all the control maps below, which
 * rebuildLayerControls empties and refills on each call.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	/**
	 * May be null; rebuildLayerControls checks it before pruning stale entries.
	 */
	private ScenarioFilesPanel scenarioFilesPanel;

	private QuavaRioPanel networkPanel;
	/**
	 * Re-read from networkPanel on every rebuild, so it always reflects the edit population layer
	 * current at the last rebuild.
	 */
	private PopulationManager  populationManager;

	/**
	 * Each of these insertion-ordered maps holds only the controls created by the latest rebuild,
	 * because rebuildLayerControls clears every one of them before building new rows.
	 */
	private final Map<String, JCheckBox> facilityConnectorBoxes = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> drtStopSizeSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> nodeSizeSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> linkWidthSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> linkOffsetSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> vehicleSizeSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> activitySizeSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> activityAnimationSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> personSizeSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> traceSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JComboBox<VehicleMovementHandler.LinkPlacement>> linkPlacementBoxes = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> traceWidthSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> stopSizeSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> transitLineWidthSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> tripWidthSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> tripZoneOpacitySliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> tripFlowWidthSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> tripFlowThresholdSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> legWidthSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> legZoneOpacitySliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> legFlowWidthSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> legFlowThresholdSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> drtLegWidthSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> drtZoneOpacitySliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> drtFlowWidthSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> drtFlowThresholdSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> countsScaleSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> xyTimeScaleSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> facilitySizeSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> planActivitySizeSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> planLegWidthSliders = new java.util.LinkedHashMap<>();
	/**
	 * Reset to null on every rebuild, so code reading either button must allow null until a
	 * builder assigns it again.
	 */
	private JButton showNodesButton;
	private JButton showTransitLinesButton;
	/**
	 * Fixes the top-to-bottom order of the control rows; hidden layers keep their place in the
	 * list but get no row.
	 */
	private List<Layer.LayerKey> layerOrder;
	private JPanel westPanelLayerContainer;
	/**
	 * Cancelled at the start of each rebuild, before the rows it may be dragging are removed.
	 */
	private LayerRowDragSupport layerRowDragSupport;
	/**
	 * Parsed from the stored "layer_design" value, with null passed to parse when nothing is
	 * stored.
	 */
	private LayerRowBorders.Design layerDesign =
			LayerRowBorders.Design.parse(prefs.get("layer_design", null));
	private JPanel findPersonPanel;

	/**
	 * Builds HTML steps for editing the launcher config file on the detected operating system and
	 * shows them in a scrollable modal message dialog.
	 */
	private void showMemoryConfigInstructions() {
        // --- 1. Operating System Detection and Path Construction ---
        String osName = System.getProperty("os.name").toLowerCase();
        String appName = "QuavaRio";
        // With appName fixed, this always yields "QuavaRio.cfg", the file name used in every
        // branch and in the example box.
        String configFileName = appName + ".cfg";
        // Assigned in exactly one of the three branches below, so it is always set before the HTML
        // is assembled.
        String osInstructions;

        // The Windows test runs first, so any lower-cased OS name containing "win" takes this
        // branch before the mac test is tried; for example "windows 11" contains "win".
        if (osName.contains("win")) {
            // Windows-specific instructions with a common default installation path.
            osInstructions = "<b>For Windows:</b><br>" +
                             "1. Close this application.<br>" +
                             "2. Open File Explorer: <code>C:\\Program Files\\" + appName + "\\app\\</code><br>" +
                             "3. Open <code>" + configFileName + "</code> in a text editor (Run as Administrator).<br>" +
                             "4. Find <code>[JavaOptions]</code> and modify it as shown below.<br>" +
                             "5. Save and restart.";
        } else if (osName.contains("mac")) {
            // macOS instructions.
            osInstructions = "<b>For macOS:</b><br>" +
                             "1. Close this application.<br>" +
                             "2. Go to 'Applications', right-click <code>" + appName + ".app</code>, select 'Show Package Contents'.<br>" +
                             "3. Navigate to <code>Contents/app/</code>.<br>" +
                             "4. Open <code>" + configFileName + "</code> in a text editor.<br>" +
                             "5. Find <code>[JavaOptions]</code> and modify it as shown below.<br>" +
                             "6. Save and restart.";
        } else { // Linux and others
            // Fallback for every OS name that matched neither test, not only Linux.
            osInstructions = "<b>For Linux:</b><br>" +
                             "1. Navigate to installation dir (e.g., <code>/opt/" + appName + "/app/</code>).<br>" +
                             "2. Open <code>" + configFileName + "</code> in a text editor.<br>" +
                             "3. Find <code>[JavaOptions]</code> and modify it as shown below.<br>" +
                             "4. Save and restart.";
        }

        // --- 2. Create HTML content for the modification example ---
        String fileEditExample =
            "# Comment out the default percentage with a '#' \n" +
            "# java-options=-XX:MaxRAMPercentage=75.0\n\n" +
            "# Add a new line to set a specific limit (e.g., 8 GB)\n" +
            "java-options=-Xmx8g";

        // --- 3. Assemble the full HTML message ---
        String detailMessage = "<html><body style='font-family: sans-serif;'>" +
                "<h2>How to Increase Allocated Memory</h2>" +
                "<p>" + osInstructions + "</p>" +
                "<p><b>Example modification for the <code>" + configFileName + "</code> file in the <code>[JavaOptions]</code> section:</b></p>" +
                "<div style='background-color:#f4f4f4; border:1px solid #ccc; padding: 10px; font-family:monospace;'>" +
                fileEditExample.replace("\n", "<br>") +
                "</div>" +
                "<p><i>Replace <code>8g</code> with your desired amount (e.g., <code>16g</code> for 16 GB). Please note that setting this value too high may affect the performance of other applications on your system.</i></p>" +
                "</body></html>";
        
        // --- 4. Use a JEditorPane for reliable scrolling and link clicking ---
        JEditorPane infoPane = new JEditorPane("text/html", detailMessage);
        // Read-only so the user can select and copy the example lines but not change them.
        infoPane.setEditable(false);
        // The caret position drives where the scroll pane's view starts, so moving it to 0 keeps
        // the dialog from opening scrolled down.
        infoPane.setCaretPosition(0); // Scroll to the top
        // Only ACTIVATED events (clicks) open a link; hover enter and exit events fall through the
        // check and do nothing.
        infoPane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                // Any failure, such as no desktop browse support or a URL that cannot become a
                // URI, is swallowed and the dialog stays open.
                try { Desktop.getDesktop().browse(e.getURL().toURI()); } catch (Exception ex) { /* ignore */ }
            }
        });
        JScrollPane scrollPane = new JScrollPane(infoPane);
        // A fixed preferred size makes long instructions scroll inside the dialog instead of
        // growing it to the full height of the text.
        scrollPane.setPreferredSize(new Dimension(750, 500));
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        
        // --- 5. Show the dialog ---
        JOptionPane.showMessageDialog(this, scrollPane, "Configuration Instructions", JOptionPane.INFORMATION_MESSAGE);
    }

	/**
	 * Must run on the event thread because it rebuilds Swing components; the order below matters,
	 * since the maps and buttons are emptied before any builder runs and the container is
	 * refreshed only after every row is added.
	 */
	public void rebuildLayerControls() {
		applyPendingStylesToNewLayers();
		refreshDataLayersPanel();
		if (scenarioFilesPanel != null) scenarioFilesPanel.pruneStaleEntries();
		// Refreshed here so controls built later in this pass see the current edit population
		// layer.
		populationManager = networkPanel.getEditPopulationLayer();
		// Cancelled before removeAll so no drag is left pointing at a row that is about to leave
		// the container.
		if (layerRowDragSupport != null) layerRowDragSupport.cancel();
		// Clearing the container and the maps together keeps the maps from holding sliders that
		// are no longer shown.
		westPanelLayerContainer.removeAll();
		nodeSizeSliders.clear();
		linkWidthSliders.clear();
		linkOffsetSliders.clear();
		stopSizeSliders.clear();
		transitLineWidthSliders.clear();
		facilitySizeSliders.clear();
		facilityConnectorBoxes.clear();
		planActivitySizeSliders.clear();
		planLegWidthSliders.clear();
		drtStopSizeSliders.clear();
		countsScaleSliders.clear();
		xyTimeScaleSliders.clear();
		showNodesButton = null;
		showTransitLinesButton = null;
		tripWidthSliders.clear();
		tripZoneOpacitySliders.clear();
		tripFlowWidthSliders.clear();
		tripFlowThresholdSliders.clear();
		legWidthSliders.clear();
		legZoneOpacitySliders.clear();
		legFlowWidthSliders.clear();
		legFlowThresholdSliders.clear();
		drtLegWidthSliders.clear();
		drtZoneOpacitySliders.clear();
		drtFlowWidthSliders.clear();
		drtFlowThresholdSliders.clear();
		vehicleSizeSliders.clear();
		activitySizeSliders.clear();
		activityAnimationSliders.clear();
		personSizeSliders.clear();
		traceSliders.clear();
		linkPlacementBoxes.clear();
		traceWidthSliders.clear();
		// Each flag is OR-ed across all events layers, so it is true when at least one loaded
		// layer supplies that data; with no events layers all three stay false.
		boolean vehiclesFromEventsLoaded = false;
		boolean activitiesFromEventsLoaded = false;
		boolean personsFromEventsLoaded = false;
		for (EventsProcessing eventsLayer : networkPanel.getEventsLayers()) {
			vehiclesFromEventsLoaded |= eventsLayer.getLoadedOptions().contains(EventsProcessing.AnalysisOption.VEHICLE_MOVEMENTS);
			activitiesFromEventsLoaded |= eventsLayer.getLoadedOptions().contains(EventsProcessing.AnalysisOption.ACTIVITIES);
			personsFromEventsLoaded |= eventsLayer.hasPersonData();
		}

		// When present, the Find Person row is added before the loop, so it always sits above the
		// ordered layer rows.
		if (findPersonPanel != null) {
			LayerRowBorders.apply(findPersonPanel, "Find Person", layerDesign, null);
			// Clearing the cap first and then pinning the height to the preferred height lets the
			// row stretch sideways without growing taller.
			findPersonPanel.setMaximumSize(null);
			findPersonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
					findPersonPanel.getPreferredSize().height));
			// Shown when person data exists, or when vehicle movements and activities are both
			// loaded; vehicles alone leave it hidden.
			findPersonPanel.setVisible(personsFromEventsLoaded || (vehiclesFromEventsLoaded && activitiesFromEventsLoaded));
            // Added even when hidden, so a later visibility change needs no rebuild.
            westPanelLayerContainer.add(findPersonPanel);
		}

		// Rows follow layerOrder; a layer that is not visible gets no row, and neither does a type
		// that no case handles.
		for (Layer.LayerKey layerKey : layerOrder) {
            Layer.LayerType type = layerKey.type();
			JPanel controlPanel = null;
			if  (isLayerVisible(layerKey)) {
				// A type missing from this switch falls to the empty default and produces no row.
				switch (type) {
					case BACKGROUND_COLOR -> controlPanel = createBackgroundColorPanel();
                    case OSM_BACKGROUND -> controlPanel = createOsmAndCrsPanel();
                    case NODES -> controlPanel = createNodeControlsPanel(layerKey);
					case SIGNALS -> controlPanel = createSignalControlsPanel(layerKey);
					case SIGNALS_FROM_EVENTS -> controlPanel = createSignalsFromEventsControlsPanel(layerKey);
					case LINKS -> controlPanel = createLinkControlsPanel(layerKey);
					case STOPS -> controlPanel = createStopControlsPanel(layerKey);
					case DRT_STOPS -> controlPanel = createDrtStopControlsPanel(layerKey);
					case TRANSIT_LINES -> controlPanel = createTransitLineControlsPanel(layerKey);
					case VEHICLES -> controlPanel = createVehicleControlsPanel(layerKey);
					case ACTIVITIES -> controlPanel = createActivityControlsPanel(layerKey);
					case PERSONS -> controlPanel = createPersonControlsPanel(layerKey);
					case TRAIN_STATES -> controlPanel = createTrainStatesControlsPanel();
                    case ACTIVITIES_FROM_PLANS -> controlPanel = createPlanActivityControlsPanel(layerKey);
					case LEGS_FROM_PLANS -> controlPanel = createPlanLegControlsPanel(layerKey);
					case FACILITIES -> controlPanel = createFacilityControlsPanel(layerKey);
					case FLOW_DIFF_ZONES -> controlPanel = createFlowDiffZoneControlPanel(layerKey);
					case FLOW_DIFF_FLOWS -> controlPanel = createFlowDiffFlowControlPanel(layerKey);
					case TRIP_ZONES -> controlPanel = createTripZoneControlPanel(layerKey);
					case TRIP_FLOWS -> controlPanel = createTripFlowControlPanel(layerKey);
					case TRIPS -> controlPanel = createTripControlsPanel(layerKey);
					case LEG_ZONES -> controlPanel = createLegZoneControlPanel(layerKey);
					case LEG_FLOWS -> controlPanel = createLegFlowControlPanel(layerKey);
					case LEGS -> controlPanel = createLegsControlPanel(layerKey);
					case DRT_LEG_ZONES -> controlPanel = createDrtZoneControlPanel(layerKey);
					case DRT_LEG_FLOWS -> controlPanel = createDrtFlowControlPanel(layerKey);
					case DRT_LEGS -> controlPanel = createDrtLegsControlPanel(layerKey);
					case COUNTS -> controlPanel = createCountsControlsPanel(layerKey);
					case XY_TIME_DATA -> controlPanel = createXyTimeControlsPanel(layerKey);
					case POLYGONS -> controlPanel = createPolygonControlsPanel(layerKey);
					case NETWORK_COMPARISON -> controlPanel = createNetworkComparisonControlsPanel();
					case TRANSIT_STOP_COMPARISON -> controlPanel = createTransitStopComparisonControlsPanel();
					case TRANSIT_ROUTE_COMPARISON -> controlPanel = createTransitRouteComparisonControlsPanel();
					case ANNOTATIONS -> controlPanel = createAnnotationsPanel();
					case DRT_AREA -> controlPanel = createDrtAreaPanel(layerKey);
					default -> { }
				}
				// Builders may return null, and a null result is simply skipped.
				if (controlPanel != null) {
					// Drag support is attached per row, and isLockedLayer tells it whether this
					// layer type may be reordered.
					layerRowDragSupport.install(controlPanel, layerKey, isLockedLayer(type));
					westPanelLayerContainer.add(controlPanel);
				}
			}
		}
		// Reapplies the current look and feel to the new rows before layout and paint are
		// refreshed.
		SwingUtilities.updateComponentTreeUI(westPanelLayerContainer);
		westPanelLayerContainer.revalidate();
		westPanelLayerContainer.repaint();
	}

	/**
	 * Builds the network comparison row: a visibility toggle and style button on top, with the
	 * width and offset sliders below, all bound to the network comparison manager.
	 */
	private JPanel createNetworkComparisonControlsPanel() {
		NetworkComparisonManager mgr = networkPanel.getNetworkComparisonManager();

		// Starts at the manager's current width scale; every move converts the slider position
		// back through the same exponent-3 curve and repaints.
		JSlider widthSlider = createPowerSlider("Width Scale", 0.005, 100.0,
				mgr.getWidthScale(), 3.0, e -> {
            double val = powerSliderValue(((JSlider) e.getSource()).getValue(),
                    0.000, 100.000, 3.0);
            mgr.setWidthScale((float) val);
            networkPanel.repaint();
        });

		// Symmetric power slider: 0 at center, ±1000 at the extremes
		JSlider offsetSlider = createSymmetricPowerSlider("Link Offset", -1000.0, 1000.0,
				mgr.getLinkOffset(), 3.0, e -> {
            // Converted with the same maximum of 1000 and exponent 3 used to create the slider, so
            // the stored offset matches what the slider shows.
            double val = symmetricPowerSliderValue(((JSlider) e.getSource()).getValue(),
                    1000.0, 3.0);
            mgr.setLinkOffset(val);
            networkPanel.repaint();
        });
		// Invert the slider direction
		offsetSlider.setInverted(true);

		// The initial enabled state follows visibility; the no-data check further down can still
		// switch both sliders off.
		widthSlider.setEnabled(mgr.isVisible());
		offsetSlider.setEnabled(mgr.isVisible());

		// Toggling updates the manager first and then enables or disables both sliders to match
		// before repainting.
		JButton visBtn = createLayerVisibilityButton("Toggle Comparison Layer",
                mgr.isVisible(), v -> {
            mgr.setVisible(v);
            widthSlider.setEnabled(v);
            offsetSlider.setEnabled(v);
            networkPanel.repaint();
        });

		// Repaints once setVisible returns, so the map reflects any style edits made in the
		// dialog.
		JComponent styleBtn = createStyleButton(e -> {
			new StylerDialogNetworkComparison(
					QuavaRioGuiApp.this,
					mgr.getStyler(),
					mgr.getComparisonNetwork(),
					networkPanel).setVisible(true);
			networkPanel.repaint();
		});

		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		right.add(styleBtn);

		JPanel top = new JPanel(new BorderLayout());
		top.add(visBtn, BorderLayout.WEST);
		top.add(right, BorderLayout.EAST);

		JPanel sliders = new JPanel();
		sliders.setLayout(new BoxLayout(sliders, BoxLayout.Y_AXIS));
		sliders.add(widthSlider);
		sliders.add(Box.createVerticalStrut(5));
		sliders.add(offsetSlider);

		// Disable ALL controls if there's no comparison data loaded yet
		if (!mgr.hasData()) {
			// Runs after the visibility-based enabling, so missing data overrides it and both
			// sliders start disabled.
			top.setEnabled(false);
			widthSlider.setEnabled(false);
			offsetSlider.setEnabled(false);
		}

		return createReorderableLayerPanel(
				Layer.LayerType.NETWORK_COMPARISON, top, sliders);
	}

	/**
	 * Builds the transit stop comparison row; the stop size slider and the style dialog both act
	 * on the shared transit comparison manager.
	 */
	private JPanel createTransitStopComparisonControlsPanel() {
		TransitComparisonManager mgr = networkPanel.getTransitComparisonManager();

		// Stop size slider 1..25000 with power 3
		JSlider sizeSlider = createPowerSlider("Stop Size", 1.0, 25000.0,
				mgr.getStopSize(), 3.0, e -> {
					double value = powerSliderValue(((JSlider) e.getSource()).getValue(),
							1.0, 25000.0, 3.0);
					mgr.setStopSize(value);
					networkPanel.repaint();
				});
		// Starts enabled only when stops are shown and comparison data exists; the toggle below
		// later enables it from visibility alone.
		sizeSlider.setEnabled(mgr.isStopsVisible() && mgr.hasData());

		JButton visBtn = createLayerVisibilityButton("Toggle Transit Stop Differences",
				mgr.isStopsVisible(), v -> {
					mgr.setStopsVisible(v);
					sizeSlider.setEnabled(v);
					networkPanel.repaint();
				});

		JComponent styleBtn = createStyleButton(e -> {
			// Insertion order is kept, so the templates stay in the order they are put: category,
			// service change, presence.
			LinkedHashMap<String, Supplier<List<StyleRule>>> templates =
					new LinkedHashMap<>();
			templates.put("By category",        StylerTransitStopComparison::byCategory);
			templates.put("By service change",  StylerTransitStopComparison::byServiceChange);
			templates.put("By presence",        StylerTransitStopComparison::byPresence);
			new StylerDialogTransitComparison(
					QuavaRioGuiApp.this,
					"Transit Stop Comparison Styler",
					mgr.getStopStyler(),
					mgr.knownStopAttributes(),
					StyleRule.ElementType.TRANSIT_STOP_DIFF,
					templates,
					networkPanel).setVisible(true);
			// The painter's cached comparison drawing is dropped after the dialog so the next
			// repaint applies the new stop rules.
			networkPanel.getPainter().invalidateTransitComparisonCache();
			networkPanel.repaint();
		});

		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		right.add(styleBtn);

		JPanel top = new JPanel(new BorderLayout());
		top.add(visBtn, BorderLayout.WEST);
		top.add(right, BorderLayout.EAST);

		return createReorderableLayerPanel(
				Layer.LayerType.TRANSIT_STOP_COMPARISON, top, sizeSlider);
	}

	/**
	 * Mirrors the stop row for routes: the line width slider, toggle and styler act on the route
	 * side of the same manager.
	 */
	private JPanel createTransitRouteComparisonControlsPanel() {
		TransitComparisonManager mgr = networkPanel.getTransitComparisonManager();

		JSlider widthSlider = createPowerSlider("Line Width", 1.0, 25000.0,
				mgr.getLineWidth(), 3.0, e -> {
					double value = powerSliderValue(((JSlider) e.getSource()).getValue(),
							1.0, 25000.0, 3.0);
					mgr.setLineWidth(value);
					networkPanel.repaint();
				});
		// Same starting rule as the stop slider: enabled only when routes are shown and data
		// exists.
		widthSlider.setEnabled(mgr.isRoutesVisible() && mgr.hasData());

		JButton visBtn = createLayerVisibilityButton("Toggle Transit Route Differences",
				mgr.isRoutesVisible(), v -> {
					mgr.setRoutesVisible(v);
					widthSlider.setEnabled(v);
					networkPanel.repaint();
				});

		JComponent styleBtn = createStyleButton(e -> {
			LinkedHashMap<String, Supplier<List<StyleRule>>> templates =
					new LinkedHashMap<>();
			templates.put("By category",       StylerTransitRouteComparison::byCategory);
			templates.put("By service change", StylerTransitRouteComparison::byServiceChange);
			templates.put("By presence",       StylerTransitRouteComparison::byPresence);
			new StylerDialogTransitComparison(
					QuavaRioGuiApp.this,
					"Transit Route Comparison Styler",
					mgr.getRouteStyler(),
					mgr.knownRouteAttributes(),
					StyleRule.ElementType.TRANSIT_ROUTE_DIFF,
					templates,
					networkPanel).setVisible(true);
			// Clears the same shared cache the stop styler clears, so route style changes are
			// redrawn on the next repaint.
			networkPanel.getPainter().invalidateTransitComparisonCache();
			networkPanel.repaint();
		});

		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		right.add(styleBtn);

		JPanel top = new JPanel(new BorderLayout());
		top.add(visBtn, BorderLayout.WEST);
		top.add(right, BorderLayout.EAST);

		return createReorderableLayerPanel(
				Layer.LayerType.TRANSIT_ROUTE_COMPARISON, top, widthSlider);
	}

	/**
	 * Opens a chooser with the legs filter selected and the broader CSV filter as an alternative,
	 * then hands the chosen file to loadLegsFile with null as its second argument.
	 */
	private void loadLegsAction() {
		JFileChooser fc = createFileChooser();
		fc.setDialogTitle("Load Legs CSV");
		fc.setFileFilter(new FileFilter() {
			@Override public boolean accept(File f) {
				// Directories must pass the filter, or the user could not browse into folders.
				if (f.isDirectory()) return true;
				String name = f.getName().toLowerCase();
				// Lower-casing makes the match case-insensitive; "Run.LEGS.csv.gz" is accepted,
				// while "run.csv" is hidden under this filter.
				return name.endsWith(".legs.csv") || name.endsWith(".legs.csv.gz");
			}
			@Override public String getDescription() {
				return "Legs CSV (*.legs.csv, *.legs.csv.gz)";
			}
		});
		// Added after setFileFilter, so the legs filter stays the selected one and this one only
		// appears in the filter list.
		fc.addChoosableFileFilter(ALL_CSV_FILES_FILTER);
		// Cancelling or closing the dialog loads nothing.
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			loadLegsFile(fc.getSelectedFile(), null);
		}
	}

	/**
	 * A single static instance shared by every chooser that offers it; it holds no state.
	 */
	private static final FileFilter ALL_CSV_FILES_FILTER = new FileFilter() {
		@Override public boolean accept(File f) {
			if (f.isDirectory()) return true;
			String name = f.getName().toLowerCase();
			// Six accepted suffixes, matched after lower-casing: csv, txt and tsv, each plain or
			// gzipped, so "data.TSV.GZ" passes.
			return name.endsWith(".csv") || name.endsWith(".csv.gz")
					|| name.endsWith(".txt") || name.endsWith(".txt.gz")
					|| name.endsWith(".tsv") || name.endsWith(".tsv.gz");
		}
		@Override public String getDescription() {
			return "All CSV files (*.csv, *.csv.gz, *.txt, *.tsv)";
		}
	};

	private HeatmapDialog heatmapDialog;
	Consumer<JPopupMenu> layerPopupForTest;

}
