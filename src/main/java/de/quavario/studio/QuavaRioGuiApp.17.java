/*
 * Main Swing window that builds the side-panel controls for schedule (transit) layers and events
 * layers, and creates a network layer of its own for a schedule that needs one. Each control panel
 * wires its buttons, sliders, search field and combo box to the layer object it was built for,
 * then repaints the shared network panel, which owns the layers, the painter and the selection
 * model. Sliders and combo boxes are also registered in maps keyed by layer id. Switching which
 * schedule receives map edits updates the window's current schedule and any open transit editor
 * dialogs, then rebuilds all layer controls. A new network is either a copy of the best-matching
 * existing network or an empty one, and the user is asked unless the run is headless.
 */
package de.quavario.studio;

import de.quavario.analysis.ActivityAnalysisHandler;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.events.VehicleFromEvents;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.style.StylerDialogTransitLine;
import de.quavario.studio.style.StylerDialogVehicle;
import de.quavario.studio.transit.EditorDialogTransit;
import de.quavario.studio.transit.EditorDialogTransitVehicles;
import de.quavario.studio.transit.TransitManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Listens for selections on the network panel; the transit search also calls onElementsSelected
 * itself after changing the selection, so the same handling runs.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	/**
	 * Transit editor dialogs stay null until opened; when the edit target switches, each open one
	 * is pointed at the new schedule layer.
	 */
	private EditorDialogTransit transitDialog = null;
	private EditorDialogTransitVehicles transitVehiclesDialog = null;

	/**
	 * Map panel that owns all layers, the painter and the selection model; every control here
	 * reads and writes layers through it.
	 */
	private QuavaRioPanel networkPanel;
	/**
	 * Schedule layer that edits currently go to; it is replaced when the user picks another edit
	 * target.
	 */
	private TransitManager transitManager;

	/**
	 * Per-layer controls keyed by layer id; LinkedHashMap keeps insertion order, and rebuilding a
	 * panel replaces the entry for its layer.
	 */
	private final Map<String, JSlider> vehicleSizeSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> traceSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JComboBox<VehicleMovementHandler.LinkPlacement>> linkPlacementBoxes = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> traceWidthSliders = new java.util.LinkedHashMap<>();
	private final Map<String, JSlider> transitLineWidthSliders = new java.util.LinkedHashMap<>();
	/**
	 * Log area; every message appended here starts with a newline.
	 */
	private JTextArea infoTextArea;

	/**
	 * Reassigned each time a transit panel is built, so it holds the visibility button of the most
	 * recently built transit panel.
	 */
	private JButton showTransitLinesButton;

	/**
	 * Icons for the edit-target button in its active and inactive state.
	 */
	private ImageIcon editTargetIcon;
	private ImageIcon editTargetInactiveIcon;

	/**
	 * May be null; renames are then applied but not recorded.
	 */
	private UndoRedoManager undoRedoManager;

	/**
	 * If non-null, used in place of the "Name for this layer" dialog — lets tests drive the
	 * rename method without a modal popup.
	 */
	private String layerNameForTest;

	/**
	 * Creates a network layer for a schedule layer. The network layer that resolves most of the
	 * schedule's link references is offered as the copy source. Headless runs copy it only when
	 * some of the links match, otherwise they take an empty network. Returns false when cancelled.
	 */
	private boolean createNetworkForTransitLayer(TransitManager transitLayer, Collection<Id<Link>> linkIds) {
		List<QuavaRioPanel.NetworkLayerRef> candidates = networkPanel.getAllNetworkLayers();
		// Defaults to the first network layer, which stays the choice when there are no link ids
		// to score against.
		QuavaRioPanel.NetworkLayerRef bestMatch = candidates.isEmpty() ? null : candidates.get(0);
		if (bestMatch != null && linkIds != null && !linkIds.isEmpty()) {
			int bestScore = -1;
			for (QuavaRioPanel.NetworkLayerRef candidate : candidates) {
				int score = networkPanel.countMatchingLinks(candidate, linkIds);
				// Strict comparison keeps the earlier layer on a tie; with scores 0, 12, 12 the
				// second layer wins.
				if (score > bestScore) {
					bestScore = score;
					bestMatch = candidate;
				}
			}
		}
		// A null copyLabel drops the copy option from the dialog further down.
		NetworkLayer source = bestMatch != null ? networkPanel.getNetworkLayerById(bestMatch.id()) : null;
		String copyLabel = source != null ? "Copy of '" + source.getName() + "'" : null;

		// Headless runs show no dialog; the matches of the chosen layer are counted again, and at
		// least one match is needed to copy, so a best score of 0 gives an empty network.
		if (!isInteractive()) {
			boolean linksFit = source != null && bestMatch != null && networkPanel.countMatchingLinks(bestMatch, linkIds) > 0;
			return createNetworkFor(transitLayer, linksFit ? source : null);
		}
		String question = """
				Every loaded network already belongs to another schedule,
				and a network cannot be shared — link ids only mean
				something in one network.

				""" + transitLayer.getDisplayName() + " needs one of its own.\n"
				+ "To use a particular network file, load it first via\n"
				+ "File > Load Network > \"Add as new network layer\".";
		// The order of the options fixes what each index means: with a copy label, 0 is copy and 1
		// is empty; without one, 0 is empty; cancel is -1.
		int choice = copyLabel != null
				? askVertically(this, "Network For Schedule", question, copyLabel, "Empty network")
				: askVertically(this, "Network For Schedule", question, "Empty network");
		// Trace: choice 1 with a copy label gives wantsCopy false and wantsEmpty true; choice -1
		// makes both false, so nothing is created and false is returned.
		boolean wantsCopy = copyLabel != null && choice == 0;
		boolean wantsEmpty = copyLabel != null ? choice == 1 : choice == 0;
		if (!wantsCopy && !wantsEmpty) {
			return false;
		}
		return createNetworkFor(transitLayer, wantsCopy ? source : null);
	}

	/**
	 * Creates a network layer for a schedule layer, as a copy of the source network or empty when
	 * there is no source, and binds the schedule layer to it.
	 */
	private boolean createNetworkFor(TransitManager transitLayer, NetworkLayer source) {
		// A copy keeps the source's links, so the schedule's link ids can resolve in the new
		// network; without a source the network starts empty.
		Network newNetwork = source != null ? MStudioNetworkUtils.copyNetwork(source.getNetwork()) : MStudioNetworkUtils.createNetwork();
		String name = networkNameForSchedule(transitLayer);
		NetworkLayer created = networkPanel.addNetworkLayer(newNetwork, name);
		// Node drawing follows the source and is off for an empty network; links are always drawn.
		created.setDrawNodes(source != null && source.getDrawNodes());
		created.setDrawLinks(true);
		// The schedule is bound to the new network by layer id, not by object reference.
		transitLayer.setNetworkLayerId(created.getLayerId());
		syncNetworkLayerKeys();
		infoTextArea.append("\nNetwork layer '" + name + "' created for " + transitLayer.getDisplayName() + ".");
		// Always true here; the caller returns false only when the user cancels.
		return true;
	}

	/**
	 * A question with one radio button per answer, returning the index of the chosen answer or -1
	 * when cancelled.
	 */
	static int askVertically(Component parent, String title, String question, String... options) {
		// One column with as many rows as needed and 5 px gaps.
		JPanel panel = new JPanel(new java.awt.GridLayout(0, 1, 5, 5));
		panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Each line of the question becomes its own label, so the newlines in the question decide
		// the layout; the extra blank label then separates the text from the options.
		for (String line : question.split("\n")) {
			panel.add(new JLabel(line));
		}
		panel.add(new JLabel(" "));
		ButtonGroup group = new ButtonGroup();
		JRadioButton[] buttons = new JRadioButton[options.length];
		for (int i = 0; i < options.length; i++) {
			// The first option is preselected, so confirming normally returns at least 0.
			buttons[i] = new JRadioButton(options[i], i == 0);
			group.add(buttons[i]);
			panel.add(buttons[i]);
		}
		int result = JOptionPane.showConfirmDialog(parent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Cancel, closing the window or Escape all end up here and return -1.
		if (result != JOptionPane.OK_OPTION) {
			return -1;
		}
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].isSelected()) {
				return i;
			}
		}
		// Reached only if no button is selected after OK.
		return -1;
	}

	/**
	 * Name for a schedule's own network layer: the schedule's name, made unique among the
	 * network layers.
	 */
	private String networkNameForSchedule(TransitManager transitLayer) {
		return uniqueNetworkLayerName(transitLayer.getName());
	}

	private String askForLayerName(String kindLabel, String currentName) {
		// The test name is returned as given, without trimming.
		if (layerNameForTest != null) {
			return layerNameForTest;
		}
		String input = (String) JOptionPane.showInputDialog(this, "Name for this layer — shown in brackets behind \"" + kindLabel + "\":", "Rename Layer", JOptionPane.PLAIN_MESSAGE, null, null, currentName);
		// Null means the dialog was cancelled; otherwise the input is trimmed and may still be
		// blank.
		return input == null ? null : input.trim();
	}

	/**
	 * Applies a rename and records it for undo, unless the name is unchanged.
	 */
	private void renameUndoably(String oldName, String newName, java.util.function.Consumer<String> apply) {
		// Objects.equals also covers null names; an unchanged name is neither applied nor
		// recorded.
		if (Objects.equals(oldName, newName)) {
			return;
		}
		// The rename is applied before it is recorded, so it takes effect even when there is no
		// undo manager.
		apply.accept(newName);
		if (undoRedoManager != null) {
			undoRedoManager.recordLayerRename(oldName, newName, apply);
		}
	}

	/**
	 * Makes a preferred name unique among the network layer names; a blank name falls back to the
	 * next default network layer name.
	 */
	private String uniqueNetworkLayerName(String preferred) {
		// Null or blank falls back to the panel's next default name; any other name is trimmed
		// first.
		String base = (preferred == null || preferred.isBlank()) ? networkPanel.nextNetworkLayerName() : preferred.trim();
		// Taken names are gathered from all network layers at call time; Layer.uniqueLayerName
		// derives the final name from the base and this set.
		Set<String> taken = new HashSet<>();
		for (NetworkLayer layer : networkPanel.getNetworkLayerObjects()) {
			taken.add(layer.getName());
		}
		return Layer.uniqueLayerName(base, taken);
	}

	/**
	 * Toggle button marking which schedule layer edits target, or null when there is only one to
	 * choose from anyway.
	 */
	private JButton createTransitEditTargetButton(TransitManager transitLayer) {
		// With zero or one schedule layer no button is made, so callers must handle null.
		if (networkPanel.getTransitLayers().size() <= 1) {
			return null;
		}
		// The identity comparison picks both the tooltip and the icon.
		boolean isEditTarget = networkPanel.getEditTransitLayer() == transitLayer;
		JButton editTargetBtn = createLayerIconToggleButton(isEditTarget
				? "Edit mode is on: routes and stops built or edited on the map belong to this schedule."
				: "Switch edit mode to this schedule, so map edits apply to it", isEditTarget ? editTargetIcon : editTargetInactiveIcon);
		// A click always re-applies, even when this layer is already the target. The order
		// matters: set the target on the panel and in the field, notify, point the open dialogs at
		// the layer, then rebuild every layer panel so each schedule's button shows the new state,
		// then re-check which controls are enabled.
		editTargetBtn.addActionListener(e -> {
			networkPanel.setEditTransitLayer(transitLayer);
			transitManager = transitLayer;
			notifyDataChanged();
			if (transitDialog != null) {
				transitDialog.showLayer(transitLayer);
			}
			if (transitVehiclesDialog != null) {
				transitVehiclesDialog.showLayer(transitLayer);
			}
			rebuildLayerControls();
			setControlsEnabled(editNetworkHasData());
			networkPanel.repaint();
		});
		return editTargetBtn;
	}

	/**
	 * Creates the UI panel for a transit line layer.
	 */
	private JPanel createTransitLineControlsPanel(Layer.LayerKey layerKey) {
		// The key's subId is the schedule layer id; an unknown id returns null, which callers must
		// skip.
		TransitManager transitLayer = networkPanel.getTransitLayerById(layerKey.subId());
		if (transitLayer == null) {
			return null;
		}
		// This local shadows the field, so the search below always queries this panel's schedule,
		// even after the edit target moves to another schedule.
		TransitManager transitManager = transitLayer;

		// A visibility change also invalidates the painter's cached transit line drawing, and
		// enabled states are checked again.
		showTransitLinesButton = createLayerVisibilityButton("Toggle lines of " + transitLayer.getName(), transitLayer.getDrawTransitLines(), isVisible -> {
			transitLayer.setDrawTransitLines(isVisible);
			networkPanel.getPainter().invalidateTransitLineCache();
			networkPanel.repaint();
			setControlsEnabled(editNetworkHasData());
		});

		JButton editTargetBtn = createTransitEditTargetButton(transitLayer);

		JComponent styleButton = createStyleButton(e -> {
			if (transitLayer.getTransitSchedule() != null) {
				StylerDialogTransitLine dialog = new StylerDialogTransitLine(this, transitLayer.getLineStyler(), transitLayer.getTransitSchedule(), networkPanel);
				dialog.setVisible(true);
				// The line cache is invalidated right after the styler is shown, so style changes
				// are drawn again.
				networkPanel.getPainter().invalidateTransitLineCache();
			} else {
				JOptionPane.showMessageDialog(this, "Cannot open styler without a transit schedule.", "Info", JOptionPane.INFORMATION_MESSAGE);
			}
		});

		// Top row: visibility button and optional edit-target button on the left, style button on
		// the right.
		JPanel topRowPanel = new JPanel(new BorderLayout());
		JPanel leftSide = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		leftSide.setOpaque(false);
		leftSide.add(showTransitLinesButton);
		if (editTargetBtn != null) {
			leftSide.add(editTargetBtn);
		}
		topRowPanel.add(leftSide, BorderLayout.WEST);
		topRowPanel.add(styleButton, BorderLayout.EAST);

		// Per-layer search field
		JTextField searchField = new JTextField(8);
		JButton findButton = new ButtonUtils().createActionButtonWithIcon("Find", "find.svg", 15);
		findButton.addActionListener(e -> {
			String idStr = searchField.getText().trim();
			// Empty input or a missing schedule makes the click do nothing, with no message.
			if (!idStr.isEmpty() && transitManager != null && transitManager.getTransitSchedule() != null) {
				// The input is first tried as a line id; only if no line has that id is it tried
				// as a route id.
				Id<PtLine> lineId = Id.createId(idStr, PtLine.class);
				if (transitManager.getTransitSchedule().getPtLines().containsKey(lineId)) {
					PtLine line = transitManager.getTransitSchedule().getPtLines().get(lineId);
					SelectionModel selectionModel = networkPanel.getSelectionModel();
					// The selection is replaced by all routes of the found line.
					selectionModel.clearSelection();

					for (PtRoute route : line.getRoutes().values()) {
						selectionModel.addTransitRouteToSelection(route, line);
					}
					// The view centres on the first stop of whichever route the routes map yields
					// first; a line without routes, or a first route without stops, leaves the
					// view unchanged.
					if (!line.getRoutes().isEmpty()) {
						PtRoute firstRoute = line.getRoutes().values().iterator().next();
						if (firstRoute != null && !firstRoute.getPtRouteStops().isEmpty()) {
							PtRouteStop firstStopOnRoute = firstRoute.getPtRouteStops().get(0);
							PtStopFacility firstStop = firstStopOnRoute.getPtStopFacility();
							if (firstStop != null) {
								networkPanel.centerOnCoord(firstStop.getCoord());
							}
						}
					}
					// Every selection category is passed on, so the selection handling runs just
					// as for a selection made on the map.
					onElementsSelected(selectionModel.getSelectedNodes(), selectionModel.getSelectedLinks(), selectionModel.getSelectedStopFacilities(), selectionModel.getSelectedTransitLines(),
							selectionModel.getSelectedTransitRoutes(), selectionModel.getSelectedVehicleIds(), selectionModel.getSelectedActivitiesFromEvents(), selectionModel.getSelectedTrainIds(),
							selectionModel.getSelectedFacilities(), selectionModel.getSelectedPersonsFromPopulation(), selectionModel.getSelectedPlanActivities(), selectionModel.getSelectedPlanLegs(),
							selectionModel.getSelectedPersonsFromEvents(), selectionModel.getSelectedTripZones(), selectionModel.getSelectedTripFlows(), selectionModel.getSelectedPolygons(),
							selectionModel.getSelectedTrips(), selectionModel.getSelectedLegZones(), selectionModel.getSelectedLegFlows(), selectionModel.getSelectedLegs(), selectionModel.getSelectedCounts(),
							selectionModel.getSelectedAnnotations(), selectionModel.getSelectedDrtStops());

					networkPanel.repaint();
					return;
				}
				Id<PtRoute> routeId = Id.createId(idStr, PtRoute.class);
				// Lines are scanned in map order, and the first line holding the route id wins;
				// centerOnAndSelect both selects and centres.
				for (PtLine line : transitManager.getTransitSchedule().getPtLines().values()) {
					if (line.getRoutes().containsKey(routeId)) {
						networkPanel.centerOnAndSelect(line.getRoutes().get(routeId));
						return;
					}
				}
				// Reached only when neither a line nor a route matched.
				JOptionPane.showMessageDialog(this, "Transit Line or Route with ID '" + idStr + "' not found.", "Search Result", JOptionPane.INFORMATION_MESSAGE);
			}
		});

		JPanel searchPanel = createLayerSearchPanel(searchField, findButton);

		// The slider maps 1 to 25000 with power 3, and the callback turns the raw position back
		// with the same bounds and power, so both places must change together.
		JSlider widthSlider = createPowerSlider("Line Width", 1.0, 25000.0, transitLayer.getLineWidth(), 3.0, e -> {
			JSlider source = (JSlider) e.getSource();
			double value = powerSliderValue(source.getValue(), 1.0, 25000.0, 3.0);
			transitLayer.setLineWidth(value);
			networkPanel.repaint();
		});
		transitLineWidthSliders.put(transitLayer.getLayerId(), widthSlider);

		// The width slider is enabled only when the schedule has at least one line and lines are
		// drawn; a loaded but empty schedule leaves it disabled.
		boolean hasTransitLines = transitLayer.isTransitScheduleLoaded() && !transitLayer.getTransitSchedule().getPtLines().isEmpty();
		widthSlider.setEnabled(hasTransitLines && transitLayer.getDrawTransitLines());
		// The panel stacks the label, top row, search row and width slider in that order; the
		// context menu is attached to the finished panel.
		JPanel panel = createReorderableLayerPanel(layerKey, transitRowLabel("Transit Routes", transitLayer), topRowPanel, searchPanel, widthSlider);
		installTransitLayerContextMenu(panel, transitLayer);
		return panel;
	}

	/**
	 * Creates the UI panel for an event layer, including vehicle size controls.
	 */
	private JPanel createVehicleControlsPanel(Layer.LayerKey layerKey) {
		// The key's subId is the events layer id; an unknown id returns null.
		EventsProcessing eventsLayer = networkPanel.getEventsLayerById(layerKey.subId());
		if (eventsLayer == null) {
			return null;
		}

		// This toggle changes vehicle drawing for this events layer only, then enabled states are
		// checked again.
		JButton showVehiclesButton = createLayerVisibilityButton("Toggle " + eventsLayer.getDisplayName() + " — Vehicles", eventsLayer.getDrawVehicles(), isVisible -> {
			eventsLayer.setDrawVehicles(isVisible);
			networkPanel.repaint();
			setControlsEnabled(editNetworkHasData());
		});

		JComponent styleButton = createStyleButton(e -> {
			// The vehicle styler needs the vehicles of the schedule layer paired with this events
			// layer; with no pairing or no vehicles, an info message is shown instead.
			TransitManager transitLayer = networkPanel.transitLayerFor(eventsLayer);
			if (transitLayer != null && transitLayer.getVehicles() != null) {
				StylerDialogVehicle dialog = new StylerDialogVehicle(this, eventsLayer.getVehicleStyler(), transitLayer.getVehicles(), networkPanel, eventsLayer);
				dialog.setVisible(true);
				networkPanel.repaint();
			} else {
				JOptionPane.showMessageDialog(this, "Cannot open styler without loaded vehicles.", "Info", JOptionPane.INFORMATION_MESSAGE);
			}
		});

		JPanel topRowPanel = new JPanel(new BorderLayout());
		topRowPanel.add(showVehiclesButton, BorderLayout.WEST);
		topRowPanel.add(styleButton, BorderLayout.EAST);

		// Per-layer search field for vehicles and persons
		JTextField searchField = new JTextField(8);
		JButton findButton = new ButtonUtils().createActionButtonWithIcon("Find", "find.svg", 15);
		findButton.addActionListener(e -> {
			String idStr = searchField.getText().trim();
			if (idStr.isEmpty()) {
				return;
			}

			// Links are resolved in the events layer's own network
			Network ownNetwork = networkPanel.networkFor(eventsLayer);
			// Tracked vehicle ids take precedence, so an id that matches a tracked vehicle is
			// never searched as a person.
			Id<Vehicle> vId = Id.createIdForVehicle(idStr);
			if (eventsLayer.isVehicleTracked(vId)) {
				// The position is taken at the panel's current time; null means the vehicle is in
				// the events but not on the network at that time.
				VehicleMovementHandler.RenderableVehicle rv = eventsLayer.getVehicleStateAtTime(vId, networkPanel.getCurrentTime(), ownNetwork);
				if (rv != null) {
					networkPanel.centerOnAndSelect(new VehicleFromEvents(eventsLayer.getLayerId(), rv));
				} else {
					JOptionPane.showMessageDialog(this, "Vehicle '" + idStr + "' is not on the network at the current time.", "Search Result", JOptionPane.INFORMATION_MESSAGE);
				}
			} else {
				// Try Person search
				Id<Person> pId = Id.createIdForPerson(idStr);
				// The result is a String message, a RenderableVehicle for a travelling person or a
				// PersonActivityInfo; anything else, null included, counts as not found.
				Object result = eventsLayer.getPersonLocation(pId, networkPanel.getCurrentTime(), ownNetwork);

				if (result instanceof String) {
					JOptionPane.showMessageDialog(this, (String) result, "Search Result", JOptionPane.WARNING_MESSAGE);
				} else if (result instanceof VehicleMovementHandler.RenderableVehicle) {
					VehicleMovementHandler.RenderableVehicle rv = (VehicleMovementHandler.RenderableVehicle) result;
					networkPanel.centerOnAndSelect(new VehicleFromEvents(eventsLayer.getLayerId(), rv));
				} else if (result instanceof ActivityAnalysisHandler.PersonActivityInfo) {
					ActivityAnalysisHandler.PersonActivityInfo info = (ActivityAnalysisHandler.PersonActivityInfo) result;
					// Look up the activity's link in the layer's own network
					Link link = ownNetwork != null ? ownNetwork.getLinks().get(info.linkId()) : null;
					// If the activity's link is not in this layer's network, nothing happens and
					// no message is shown.
					if (link != null) {
						networkPanel.centerOnCoord(link.getCoord());
						networkPanel.getSelectionModel().clearSelection();
						networkPanel.getSelectionModel().addActivityToSelection(eventsLayer.getLayerId(), info);
						// The listener is notified explicitly here because the selection is built
						// by hand rather than through centerOnAndSelect.
						networkPanel.getSelectionModel().notifyListener();
						networkPanel.repaint();
					}
				} else {
					JOptionPane.showMessageDialog(this, "Vehicle or Person with ID '" + idStr + "' not found in events.", "Search Result", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});

		JPanel searchPanel = createLayerSearchPanel(searchField, findButton);

		// Same range and power as the transit line width slider.
		JSlider vehicleSizeSlider = createPowerSlider("Vehicle Size", 1.0, 25000.0, eventsLayer.getVehicleSize(), 3.0, e -> {
			JSlider source = (JSlider) e.getSource();
			double value = powerSliderValue(source.getValue(), 1.0, 25000.0, 3.0);
			eventsLayer.setVehicleSize(value);
			networkPanel.repaint();
		});
		vehicleSizeSliders.put(eventsLayer.getLayerId(), vehicleSizeSlider);

		// Trace duration from 0 up to 86400 s (a whole day). Power 3 for resolution near 0.
		JSlider traceSlider = createPowerSlider("Trace Length", 0.0, 86400.0, eventsLayer.getTraceDurationSeconds(), 3.0, e -> {
			JSlider source = (JSlider) e.getSource();
			// The bounds and power must match the ones the trace slider was created with.
			double value = powerSliderValue(source.getValue(), 0.0, 86400.0, 3.0);
			eventsLayer.setTraceDurationSeconds(value);
			networkPanel.repaint();
		});

		JSlider traceWidthSlider = createPowerSlider("Trace Width", 1.0, 25000.0, eventsLayer.getTraceWidth(), 3.0, e -> {
			JSlider source = (JSlider) e.getSource();
			double value = powerSliderValue(source.getValue(), 1.0, 25000.0, 3.0);
			// valueIsAdjusting is passed so the layer can tell a drag in progress from the final
			// value.
			eventsLayer.setTraceWidth(value, source.getValueIsAdjusting());
			networkPanel.repaint();
		});

		traceSliders.put(eventsLayer.getLayerId(), traceSlider);
		traceWidthSliders.put(eventsLayer.getLayerId(), traceWidthSlider);

		// Both trace sliders side by side on one line
		JPanel tracesRow = new JPanel(new java.awt.GridLayout(1, 2, 5, 0));
		tracesRow.add(traceSlider);
		tracesRow.add(traceWidthSlider);

		// Where a vehicle is placed on a link; the choices depend on the events layer
		JComboBox<VehicleMovementHandler.LinkPlacement> placementBox = new JComboBox<>(
				eventsLayer.availableLinkPlacements().toArray(new VehicleMovementHandler.LinkPlacement[0]));
		// The current placement is selected before the listener is attached, so this first
		// selection does not trigger it.
		placementBox.setSelectedItem(eventsLayer.getLinkPlacement());
		placementBox.setToolTipText("<html>Where a vehicle stands on a link between entering and leaving it.<br>"
				+ "<b>Linear</b>: constant speed over the whole link.<br>"
				+ "<b>Queue</b>: free speed to the link end or the back of the queue, then waiting in line<br>"
				+ "(reconstructed from the events — holes are not shown).<br>"
				+ "<b>Simulation positions</b>: where MATSim's snapshots put the vehicle, interpolated in between<br>"
				+ "(only for a run with position events, MATSim <i>snapshotFormat=positionevents</i>).</html>");
		placementBox.addActionListener(e -> {
			Object chosen = placementBox.getSelectedItem();
			// The pattern match also rejects null, and choosing the current placement again does
			// nothing, so traces are not cleared without need.
			if (chosen instanceof VehicleMovementHandler.LinkPlacement placement && placement != eventsLayer.getLinkPlacement()) {
				eventsLayer.setLinkPlacement(placement);
				// Existing traces are cleared because they were built with the previous placement.
				eventsLayer.getVehicleTraceManager().clear();
				networkPanel.repaint();
			}
		});
		linkPlacementBoxes.put(eventsLayer.getLayerId(), placementBox);

		JPanel placementRow = new JPanel(new BorderLayout(5, 0));
		placementRow.add(new JLabel("On link:"), BorderLayout.WEST);
		placementRow.add(placementBox, BorderLayout.CENTER);

		// Rows appear as top row, search, vehicle size, traces and placement; the label uses the
		// VEHICLES layer type name.
		JPanel panel = createReorderableLayerPanel(layerKey, eventsRowLabel(Layer.LayerType.VEHICLES.toString(), eventsLayer), topRowPanel, searchPanel, vehicleSizeSlider, tracesRow, placementRow);
		installEventsLayerContextMenu(panel, eventsLayer);
		return panel;
	}

}
