/*
 * Main window of the studio, covering Studio Mode selection, the rename and delete entries for
 * layers, insertion of signal building blocks, and resetting network and transit data. The
 * studioMode field drives three things: the run argument shown in the explanation, the Railsim
 * flag on the transit manager, and which of three mode panels is visible. Menus are built once,
 * but their listeners read the live layer lists each time they open. Data edits are recorded with
 * the undo manager before they happen, then the panel, tables and info area are refreshed. Dialogs
 * appear only when isInteractive() holds; otherwise defaults are used or a yes is assumed.
 */
package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.signals.SignalBuildingBlocks;
import de.quavario.studio.ee.AlInv;
import de.quavario.studio.ee.CriMa;
import de.quavario.studio.ee.HuMon;
import de.quavario.studio.ee.MetImp;
import de.quavario.studio.ee.Rain;
import de.quavario.studio.ee.ShakeEff;
import de.quavario.studio.ee.Snow;
import de.quavario.studio.ee.TrainS;
import de.quavario.studio.heatmap.HeatmapDialog;
import de.quavario.studio.help.Handbook;
import de.quavario.studio.network.EditorDialogNetwork;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.network.demand.DialogLinkAnalysisTable;
import de.quavario.studio.signals.SignalBuildingBlockDialog;
import de.quavario.studio.transit.EditorDialogTransit;
import de.quavario.studio.transit.EditorDialogTransitVehicles;
import de.quavario.studio.transit.TransitManager;
import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.prefs.Preferences;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import org.geotools.api.referencing.FactoryException;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
	/**
	 * Becomes true when the custom-mode dialog receives one fixed keyword. It is also written to
	 * prefs under "sbbClockUnlocked", so it stays true in later sessions.
	 */
	private boolean sbbClockUnlocked = false;

	private ScenarioFilesPanel scenarioFilesPanel;
	private EditorDialogNetwork networkDialog = null;
	private EditorDialogTransit transitDialog = null;
	private EditorDialogTransitVehicles transitVehiclesDialog = null;
	private DialogLinkAnalysisTable linkAnalysisDialog = null;

	/**
	 * Per-user preferences node for this package. Only the "studioMode" and "sbbClockUnlocked"
	 * keys are written here.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(QuavaRioGuiApp.class);
	/**
	 * Starts as STANDARD on every launch. Only an Auto choice is saved to prefs by
	 * applyStudioMode; reading that value back at startup is not done here.
	 */
	private StudioMode studioMode = StudioMode.STANDARD;
	/**
	 * Starts empty and serves as the default text of the custom-mode dialog. It is replaced only
	 * when non-keyword input is confirmed, and is stored trimmed.
	 */
	private String customRunArgument = "";

	private QuavaRioPanel networkPanel;
	private Network network;
	private TransitManager transitManager;

	private JPanel railsimModePanel;
	private JPanel bicycleModePanel;
	private JPanel signalsModePanel;
	/**
	 * One radio button per building-block type, so setSignalBuildingBlockType can mark the
	 * matching button when the type is changed from code rather than by a click.
	 */
	private final Map<SignalBuildingBlocks.Type, JRadioButton> signalBlockRadios = new EnumMap<>(SignalBuildingBlocks.Type.class);
	/**
	 * Block drawn by the next canvas click until another type is chosen.
	 */
	private SignalBuildingBlocks.Type signalBuildingBlockType = SignalBuildingBlocks.Type.X_CROSSING_1_LANE;
	private JTextArea infoTextArea;
	private UndoRedoManager undoRedoManager;
	private HeatmapDialog heatmapDialog;

	/**
	 * Refreshes the component tree of every other displayable window after a
	 * look-and-feel change, and the heatmap dialog from its model.
	 */
	void updateOtherWindowsToTheme() {
		// Includes dialogs and frames that are displayable but hidden, so they already have the
		// new look when shown again. The window itself is excluded here.
		for (Window window : Window.getWindows()) {
			if (window != this && window.isDisplayable()) {
				SwingUtilities.updateComponentTreeUI(window);
			}
		}
		// The heatmap dialog gets a model refresh in addition to the tree update above. Its
		// content is presumably built from data and not fully redrawn by a look-and-feel switch.
		if (heatmapDialog != null && heatmapDialog.isDisplayable()) {
			heatmapDialog.refreshFromModel();
		}
	}

	/**
	 * Applies the given Studio Mode, shows or hides the mode-specific controls
	 * that follow from it, and remembers an auto choice for the next session.
	 */
	void applyStudioMode(StudioMode mode) {
		studioMode = mode;
		// Set before the visibility updates, so the transit manager's Railsim flag matches the
		// mode before any panel reacts to it.
		getTransitManager().setRailsimMode(mode == StudioMode.RAILSIM);
		updateRailsimControlsVisibility();
		updateBicycleControlsVisibility();
		updateSignalsControlsVisibility();
		// Only Auto persists. Choosing any other mode deletes the key, so a stale Auto cannot come
		// back in the next session.
		if (mode == StudioMode.AUTO) {
			prefs.put("studioMode", StudioMode.AUTO.name());
		} else {
			prefs.remove("studioMode");
		}
	}

	/**
	 * Explains what the Studio Mode decides, states the current setting, and
	 * offers the handbook chapter.
	 */
	private void showStudioModeExplanation() {
		String text = """
			<html><body style='width: 380px'>\
			<b>What is a Studio Mode?</b><br><br>\
			A Studio Mode decides which <b>run argument</b> <i>Run MATSim</i> passes to your \
			MATSim JAR, so that the JAR can start a matching setup &mdash; e.g. <code>drt</code>, \
			<code>railsim</code> or <code>signals</code>. Some modes also show extra tools in \
			the toolbar.<br><br>\
			<b>Standard</b> passes no argument, so any standalone MATSim JAR works. <b>Auto</b> \
			picks the argument from the loaded data when you click <i>Run MATSim</i> and is \
			remembered for the next session.<br><br>\
			Currently: <b>""" + studioMode.getLabel() + "</b> &mdash; run argument: <b>"
				+ (resolveRunArgument() == null ? "none" : resolveRunArgument()) + "</b>"
				+ "</body></html>";

		Object[] options = {"Open Handbook", "Close"};
		int choice = JOptionPane.showOptionDialog(this, text, "Studio Mode",
				JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[1]);
		if (choice == 0) {
			Handbook.open(this, "studio-modes");
		}
	}

	/**
	 * Sets up the Studio Mode menu with its radio-button entries, the custom-mode
	 * input dialog, and the explanatory entries at the top.
	 */
	private void setupStudioModeMenu(JMenu studioModeMenu) {
		JMenuItem whatIsIt = new JMenuItem("What is a Studio Mode?...");
		whatIsIt.addActionListener(e -> showStudioModeExplanation());
		studioModeMenu.add(whatIsIt);
		studioModeMenu.addSeparator();

		ButtonGroup modeGroup = new ButtonGroup();
		Map<StudioMode, JRadioButtonMenuItem> items = new EnumMap<>(StudioMode.class);
		Map<StudioMode, String> tooltips = Map.of(
				StudioMode.STANDARD, "Passes no run argument — for any standalone MATSim JAR.",
				StudioMode.AUTO, "Decides the run argument when Run MATSim is clicked: Railsim "
						+ "link attributes → railsim, else DRT data → drt, else traffic signals → "
						+ "signals, else none. Remembered for the next session.",
				StudioMode.RAILSIM, "Passes 'railsim'. New links and vehicle types get Railsim "
						+ "default attributes; rail building blocks appear in the toolbar.",
				StudioMode.DRT, "Passes 'drt' as the run argument.",
				StudioMode.SIGNALS, "Passes 'signals' as the run argument.",
				StudioMode.BICYCLE, "Passes 'bicycle' as the run argument and shows the bicycle building blocks.",
				StudioMode.CUSTOM, "Passes a run argument of your own.");

		// The menu lists the entries in enum declaration order. CUSTOM gets its own listener
		// further down because it has to ask for input first.
		for (StudioMode mode : StudioMode.values()) {
			JRadioButtonMenuItem modeItem = new JRadioButtonMenuItem(mode.getLabel());
			modeItem.setToolTipText(tooltips.get(mode));
			items.put(mode, modeItem);
			modeGroup.add(modeItem);
			studioModeMenu.add(modeItem);
			if (mode != StudioMode.CUSTOM) {
				modeItem.addActionListener(e -> {
					// Clicking the entry that is already active neither re-applies the mode nor
					// writes another line to the info area.
					if (studioMode == mode) {
						return;
					}
					applyStudioMode(mode);
					if (mode == StudioMode.AUTO) {
						infoTextArea.append("\nStudio Mode Auto activated — currently: "
								+ detectAutoChoice().describe() + ".");
					} else if (mode == StudioMode.RAILSIM) {
						infoTextArea.append("\nRailsim mode activated. New links and vehicle types"
								+ " will have railsim default attributes.");
					} else {
						infoTextArea.append("\n" + mode.getLabel() + " mode activated.");
					}
				});
			}
		}

		JRadioButtonMenuItem customModeItem = items.get(StudioMode.CUSTOM);
		// Runs on every click, even when Custom is already active, so the argument can be changed.
		// The input is trimmed before each comparison.
		customModeItem.addActionListener(e -> {
			String input = JOptionPane.showInputDialog(this,
					"Enter custom setup identifier (passed as argument to MATSim JAR):",
					customRunArgument);
			if (input != null && !input.trim().isEmpty()) {
				// The first keyword is matched exactly, case and all. Every other keyword below is
				// matched case-insensitively.
				if ("fancySBBUhr".equals(input.trim())) {
					sbbClockUnlocked = true;
					prefs.putBoolean("sbbClockUnlocked", true);
					rebuildClockComboBox();
					JOptionPane.showMessageDialog(this, "SBB Clocks unlocked permanently!",
							"Advanced Clock Mode", JOptionPane.INFORMATION_MESSAGE);
				} else if ("let it snow".equalsIgnoreCase(input.trim())) {
					Snow.letItSnow(this);
				} else if ("stop snow".equalsIgnoreCase(input.trim())) {
					Snow.stopSnow(this);
				} else if ("let it rain".equalsIgnoreCase(input.trim())) {
					Rain.letItRain(this);
				} else if ("stop rain".equalsIgnoreCase(input.trim())) {
					Rain.stopRain(this);
				} else if ("earthquake".equalsIgnoreCase(input.trim())) {
					ShakeEff.trigger(this);
				} else if ("start monster".equalsIgnoreCase(input.trim())) {
					HuMon.releaseTheBeast(this);
				} else if ("stop monster".equalsIgnoreCase(input.trim())) {
					HuMon.catchTheBeast(this);
				} else if ("alien invasion".equalsIgnoreCase(input.trim())) {
					AlInv.startInvasion(this);
				} else if ("stop alien invasion".equalsIgnoreCase(input.trim())) {
					AlInv.stopInvasion(this);
				} else if ("start meteor".equalsIgnoreCase(input.trim())) {
					MetImp.strike(this);
				} else if ("start critical mass".equalsIgnoreCase(input.trim())) {
					CriMa.startRide(this);
				} else if ("stop critical mass".equalsIgnoreCase(input.trim())) {
					CriMa.stopRide(this);
				} else if ("start snake".equalsIgnoreCase(input.trim())) {
					TrainS.play(this);
				} else if ("stop snake".equalsIgnoreCase(input.trim())) {
					TrainS.stopGame(this);
				} else {
					// Any other non-blank input becomes the run argument. For example, "  drt2 "
					// is stored as "drt2" and Custom becomes the active mode.
					customRunArgument = input.trim();
					applyStudioMode(StudioMode.CUSTOM);
					infoTextArea.append("\nCustom mode activated: " + customRunArgument);
				}
			} else {
				// Revert to whatever studioMode currently is, if the custom dialog was cancelled or left empty.
				items.get(studioMode).setSelected(true);
			}
		});

		// Mark the active entry when the menu opens and annotate it with the current
		// content-based prediction.
		studioModeMenu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				// The ButtonGroup alone can leave the wrong entry marked, for example after a
				// keyword input. Reselecting from studioMode on every open keeps the marked entry
				// and the real mode in step.
				items.get(studioMode).setSelected(true);
				// While Auto is active, its entry names the choice it would make right now.
				items.get(StudioMode.AUTO).setText(studioMode == StudioMode.AUTO
						? "Auto — currently: " + detectAutoChoice().describe()
						: StudioMode.AUTO.getLabel());
				// While Custom is active its label shows the stored argument, e.g. "Custom MATSim
				// run argument: drt2...". Otherwise it falls back to the plain mode label.
				items.get(StudioMode.CUSTOM).setText(studioMode == StudioMode.CUSTOM
						? "Custom MATSim run argument: " + customRunArgument + "..."
						: StudioMode.CUSTOM.getLabel());
			}

			@Override
			public void menuDeselected(MenuEvent e) {
				// No updates needed when the menu is deselected
			}

			@Override
			public void menuCanceled(MenuEvent e) {
				// No cleanup needed when the menu is canceled
			}
		});

		// Marks the active mode once at build time, before the menu has ever been opened.
		items.get(studioMode).setSelected(true);
	}

	/**
	 * Installs a Rename entry for a layer kind. With a single layer it renames that
	 * one directly; with several it asks which one in a vertical picker. The entry
	 * is enabled only while the layer list is not empty, which is read again each
	 * time the menu opens.
	 */
	private <T> void installRenameLayerEntry(JMenu parentMenu, String label, String question,
			Supplier<List<T>> layers, Supplier<T> preselect, Function<T, String> nameOf,
			Consumer<T> renameOne) {
		JMenuItem item = new JMenuItem(label);
		item.setToolTipText("Rename a layer of this kind. Available once one holds data or was"
				+ " added on purpose — a layer nobody can see has no name to show either.");
		item.addActionListener(e -> {
			// The list is copied, so the picker works on a fixed snapshot even if the supplier's
			// list changes during the modal dialog.
			List<T> current = new ArrayList<>(layers.get());
			if (current.isEmpty()) {
				return;
			}
			// With exactly one layer the picker is skipped. With two or more, the picker's title
			// is the label without its ellipsis, and a null result (no choice made) renames
			// nothing.
			T picked = current.size() == 1 ? current.get(0)
					: pickLayerVertically(current, question, stripEllipsis(label), preselect.get(), nameOf);
			if (picked != null) {
				renameOne.accept(picked);
			}
		});
		// Sets the first enabled state. The listener below updates it on each opening of the
		// parent menu, because layers can be added or emptied in between.
		item.setEnabled(!layers.get().isEmpty());
		parentMenu.add(item);
		parentMenu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				item.setEnabled(!layers.get().isEmpty());
			}
			@Override
			public void menuDeselected(MenuEvent e) {}
			@Override
			public void menuCanceled(MenuEvent e) {}
		});
	}

	/**
	 * The layers of the given list that the predicate accepts as existing, in their
	 * original order.
	 */
	private static <T> List<T> userVisibleLayers(List<T> all, Predicate<T> exists) {
		// Keeps the input order, and returns an empty list for an empty input or when no layer
		// passes the predicate.
		List<T> visible = new ArrayList<>();
		for (T layer : all) {
			if (exists.test(layer)) {
				visible.add(layer);
			}
		}
		return visible;
	}

	/** A menu label without its trailing ellipsis, for a dialog title built from it. */
	private static String stripEllipsis(String label) {
		// Only three trailing periods are removed, e.g. "Rename Network Layer..." becomes "Rename
		// Network Layer". A label ending in a single ellipsis character is returned unchanged.
		return label.endsWith("...") ? label.substring(0, label.length() - 3) : label;
	}

	/**
	 * Installs a Delete entry for a layer kind. With at most one layer it is a flat
	 * item that empties the first layer; with several it is replaced by a submenu
	 * that names each layer it can remove. The slot is updated whenever the menu is
	 * opened.
	 */
	private <T> void installDeleteLayerEntry(JMenu parentMenu, String label, String noun,
			Supplier<List<T>> layers, Function<T, String> nameOf, Consumer<T> removeLayer, Consumer<T> emptyLayer) {
		JMenuItem plainItem = new JMenuItem(label);
		// Used while there is at most one layer. It empties the first layer instead of removing
		// it, and does nothing when the list is empty.
		plainItem.addActionListener(e -> {
			List<T> current = layers.get();
			if (!current.isEmpty()) {
				emptyLayer.accept(current.get(0));
			}
		});
		parentMenu.add(plainItem);

		// What is currently installed in the slot: the flat item, or a submenu
		// standing in for it.
		JComponent[] installed = { plainItem };

		parentMenu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				List<T> current = layers.get();
				JComponent wanted;
				// At most one layer means the flat item. It is disabled at zero layers, so it
				// never fires on an empty list.
				if (current.size() <= 1) {
					plainItem.setEnabled(!current.isEmpty());
					wanted = plainItem;
				} else {
					// A new submenu is built on every opening with two or more layers. It
					// therefore never equals the installed one and is always swapped in, which
					// keeps the layer names current. Example: three layers give three items, each
					// removing its own layer.
					JMenu sub = new JMenu(label);
					for (T layer : current) {
						JMenuItem item = new JMenuItem(noun + " (" + nameOf.apply(layer) + ")");
						item.addActionListener(ev -> removeLayer.accept(layer));
						sub.add(item);
					}
					wanted = sub;
				}
				// Only reached when the flat item is already installed and still wanted, e.g.
				// going from one layer to one layer; the menu stays untouched.
				if (wanted == installed[0]) {
					return;
				}
				int index = -1;
				Component[] components = parentMenu.getMenuComponents();
				for (int i = 0; i < components.length; i++) {
					if (components[i] == installed[0]) {
						index = i;
						break;
					}
				}
				// If the installed component is no longer a child of the menu, e.g. after the menu
				// was rebuilt elsewhere, nothing is replaced. This avoids inserting at an invalid
				// index.
				if (index < 0) {
					return;
				}
				// The old component is removed first, and the new one is put at the same index so
				// its position among the siblings stays fixed.
				parentMenu.remove((Component) installed[0]);
				parentMenu.add(wanted, index);
				installed[0] = wanted;
			}
			@Override
			public void menuDeselected(MenuEvent e) {}
			@Override
			public void menuCanceled(MenuEvent e) {}
		});
	}
	/**
	 * Rebuilds the whole menu bar. revalidate and repaint then lay out and draw the new
	 * components.
	 */
	private void updateMenuBarUI() {
		setupMenuBar();
		revalidate();
		repaint();
	}

	void updateRailsimControlsVisibility() {
		// Each panel may still be null before the toolbar is built, so the visibility update is
		// skipped until then.
		if (railsimModePanel != null) railsimModePanel.setVisible(studioMode == StudioMode.RAILSIM);
	}

	void updateBicycleControlsVisibility() {
		if (bicycleModePanel != null) bicycleModePanel.setVisible(studioMode == StudioMode.BICYCLE);
	}

	/** Shows the signal-planning tools only while Signals mode is the active mode. */
	void updateSignalsControlsVisibility() {
		if (signalsModePanel != null) signalsModePanel.setVisible(studioMode == StudioMode.SIGNALS);
	}

	/** The icon file shown on a building-block radio button. */
	private static String signalBlockIcon(SignalBuildingBlocks.Type type) {
		// A switch expression over the enum has no default, so adding a Type without a case here
		// fails to compile.
		return switch (type) {
			case PEDESTRIAN_CROSSING -> "signal_block_pedestrian.svg";
			case T_CROSSING_1_LANE -> "signal_block_t_1lane.svg";
			case X_CROSSING_1_LANE -> "signal_block_x_1lane.svg";
			case T_CROSSING_SEPARATE_LANES -> "signal_block_t_lanes.svg";
			case X_CROSSING_SEPARATE_LANES -> "signal_block_x_lanes.svg";
		};
	}

	/** The signal building block the next canvas click will draw. */
	public SignalBuildingBlocks.Type getSignalBuildingBlockType() {
		return signalBuildingBlockType;
	}

	public void setSignalBuildingBlockType(SignalBuildingBlocks.Type type) {
		signalBuildingBlockType = type;
		// The radio is optional; a type without a button still becomes current. Either way the
		// canvas switches to block placement, so networkPanel must already exist.
		JRadioButton radio = signalBlockRadios.get(type);
		if (radio != null) radio.setSelected(true);
		networkPanel.setMode(QuavaRioPanel.Mode.ADD_SIGNAL_BLOCK);
	}

	/**
	 * Asks for the block's parameters and, if they are confirmed, inserts the
	 * currently chosen building block at the given coordinate.
	 */
	void askAndInsertSignalBuildingBlock(MStudioCoord at) {
		// The type is read before the modal dialog, so the block inserted is the one chosen when
		// the click was made.
		SignalBuildingBlocks.Type type = signalBuildingBlockType;
		// Without a display there is no one to ask, so the dialog's defaults are used.
		SignalBuildingBlocks.Params params = isInteractive()
				? SignalBuildingBlockDialog.ask(this, type)
				: SignalBuildingBlockDialog.defaults(type);
		// A null from the dialog means the input was cancelled, and nothing is changed.
		if (params == null) {
			return;  // cancelled
		}
		insertSignalBuildingBlock(type, at, params);
	}

	/**
	 * Inserts a block into the edit network as one undoable edit, selects its links,
	 * refreshes everything that reads the edit network and reports the result in
	 * the info area.
	 *
	 * @return what was built, or null when no edit network is set
	 */
	public SignalBuildingBlocks.Result insertSignalBuildingBlock(SignalBuildingBlocks.Type type,
			MStudioCoord at, SignalBuildingBlocks.Params params) {
		NetworkLayer layer = networkPanel.getEditNetworkLayer();
		if (layer == null || layer.getNetwork() == null) {
			// Only tell a person at the screen; otherwise nothing is inserted silently.
			if (isInteractive()) {
				JOptionPane.showMessageDialog(this,
						"No network is in edit mode.\nSwitch a network's pencil icon on, or create a new network first.",
						"No Edit Network", JOptionPane.INFORMATION_MESSAGE);
			}
			return null;
		}

		// The signal state is recorded inside the compound edit, so one undo restores both the
		// signals and the network. The manager may be null, in which case the insert is not
		// undoable.
		if (undoRedoManager != null) {
			undoRedoManager.beginCompoundEdit("Insert " + type.getLabel());
			undoRedoManager.recordSignalsBeforeEdit(layer);
		}
		SignalBuildingBlocks.Result result;
		try {
			result = SignalBuildingBlocks.insert(type, layer.getNetwork(), layer.getSignals(), at, params);
			if (undoRedoManager != null) {
				// Only ids are kept for the undo record; undoing removes exactly these nodes and
				// links from the layer with this layer id.
				List<Id<Node>> nodeIds = new ArrayList<>();
				for (Node n : result.nodes()) {
					nodeIds.add(n.getId());
				}
				List<Id<Link>> linkIds = new ArrayList<>();
				for (Link l : result.links()) {
					linkIds.add(l.getId());
				}
				undoRedoManager.recordNetworkAddition(nodeIds, linkIds, layer.getLayerId());
			}
		} finally {
			if (undoRedoManager != null) {
				undoRedoManager.endCompoundEdit();
			}
		}

		// The inserted links arrive selected, so the block can be edited at once.
		SelectionModel sm = networkPanel.getSelectionModel();
		// The selection is replaced, not extended. After this step only the new block's links are
		// selected.
		sm.clearSelection();
		for (Link l : result.links()) {
			sm.addLinkToSelection(l);
		}
		networkPanel.showEditNetworkRows(true, true);
		networkPanel.onDataChanged();
		// Listeners are notified after onDataChanged, so they see the refreshed panel data
		// together with the new selection.
		sm.notifyListener();
		onSignalsChanged(layer);
		infoTextArea.append("\nInserted " + type.getLabel() + " \"" + result.system().getId()
				+ "\" into " + layer.getDisplayName() + ": " + result.nodes().size() + " nodes, "
				+ result.links().size() + " links, " + result.system().getSignals().size()
				+ " signal(s), cycle " + params.cycleTime + " s.");
		return result;
	}

	void createNewNetwork() throws FactoryException {
		// With several network layers, only the layer in edit mode is removed; nothing happens if
		// no layer is in edit mode. The full reset below runs only with zero or one layer.
		if (networkPanel.getNetworkLayerObjects().size() > 1) {
			// Several networks: this removes the edit network layer, not "the" network.
			NetworkLayer pencilLayer = networkPanel.getEditNetworkLayer();
			if (pencilLayer == null) {
				return;
			}
			removeNetworkLayer(pencilLayer);
			return;
		}
		// Only ask for confirmation when a person is at the screen.
		if (isInteractive()) {
			int confirmation = JOptionPane.showConfirmDialog(this,
					"Delete the loaded network and every schedule, run and counts layer attached to it,\n" +
							"and start a fresh empty scenario?",
					"Delete Network", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (confirmation != JOptionPane.YES_OPTION) {
				return;
			}
		}
		if (undoRedoManager != null) {
			// The full state is recorded before anything is cleared, so one undo brings back the
			// old network, its layers and their signals.
			undoRedoManager.recordFullStateBeforeEdit("Delete network");
		}
		// The old network's layers are replaced below, so their signal systems leave with them.
		for (NetworkLayer old : networkPanel.getNetworkLayerObjects()) {
			forgetSignalsOf(old);
		}
		// A new network and a transit manager bound to it replace the old pair. The map CRS is
		// reset before the panel receives them.
		network = MStudioNetworkUtils.createNetwork();
		transitManager = new TransitManager(network);
		resetMapCrs("EPSG:2056");
		networkPanel.setNetwork(network, transitManager);
		if (scenarioFilesPanel != null) {
			scenarioFilesPanel.removeFile("Network");
		}

		// The network and link-analysis dialogs are disposed and set to null, so the next opening
		// builds them fresh for the new network.
		if (networkDialog != null) {
			networkDialog.dispose();
			networkDialog = null;
		}
		if (linkAnalysisDialog != null) {
			linkAnalysisDialog.dispose();
			linkAnalysisDialog = null;
		}

		setTitle(getTitleBase());
		infoTextArea.setText("New empty network created. Start building or load files.");
		rebuildLayerControls();
		// The controls are enabled only if the edit network has data, which a freshly created
		// empty network normally lacks.
		setControlsEnabled(editNetworkHasData());
		networkPanel.fitToView();
		networkPanel.onDataChanged();
		networkPanel.repaint();
		refreshChangeEventsAndHouseholdsTables();
		refreshSignalTables();
	}

	/**
	 * Empties a transit layer, which stays where it is in the layer list. Each
	 * transit layer brings its own vehicles, so the confirmation asks only for
	 * this one.
	 */
	void createNewTransitData(TransitManager layer) {
		if (!editNetworkHasData()) {
			JOptionPane.showMessageDialog(this,
					"A network must be loaded or created before creating a transit schedule.",
					"Network Required", JOptionPane.WARNING_MESSAGE);
			return;
		}

		// A null argument means the current edit transit layer. If there is none either, the
		// method returns without changing anything.
		TransitManager emptied = layer != null ? layer : networkPanel.getEditTransitLayer();
		if (emptied == null) {
			return;
		}

		// Confirmation is requested only when the layer holds a schedule or vehicles. Without a
		// display the answer counts as yes.
		if (emptied.hasData() || emptied.getVehicles() != null) {
			int choice = isInteractive() ? JOptionPane.showConfirmDialog(this,
					"This empties the schedule and vehicles of transit layer '" + emptied.getName() + "'.\n" +
							"Other transit layers are not touched. Are you sure?",
					"Delete Transit Data", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
					: JOptionPane.YES_OPTION;
			if (choice != JOptionPane.YES_OPTION) {
				return;
			}
		}

		// The entry names are taken before the layer is cleared, so they identify the
		// scenario-file entries that belonged to it while it held data.
		String emptiedEntryName = transitFileEntryName(emptied);
		String emptiedVehiclesEntryName = transitVehiclesEntryName(emptied);

		if (undoRedoManager != null) {
			undoRedoManager.recordFullStateBeforeEdit("Delete transit data of “" + emptied.getName() + "”");
		}

		networkPanel.clearTransitLayer(emptied);
		// The field is re-read from the panel after clearing, so it points at whatever transit
		// layer is now in edit mode.
		transitManager = networkPanel.getEditTransitLayer();

		if (scenarioFilesPanel != null) {
			scenarioFilesPanel.removeFile(emptiedEntryName);
			scenarioFilesPanel.removeFile(emptiedVehiclesEntryName);
			// With a single transit layer, the generic schedule and vehicles entries go too.
			if (networkPanel.getTransitLayers().size() == 1) {
				scenarioFilesPanel.removeFile("Transit Schedule");
				scenarioFilesPanel.removeFile("Transit Vehicles");
			}
		}

		if (transitDialog != null) {
			transitDialog.dispose();
			transitDialog = null;
		}
		if (transitVehiclesDialog != null) {
			transitVehiclesDialog.dispose();
			transitVehiclesDialog = null;
		}

		infoTextArea.append("\nTransit layer '" + emptied.getName() + "' emptied.");
		rebuildLayerControls();
		setControlsEnabled(editNetworkHasData());
		networkPanel.repaint();
	}

	void createNewPopulation() {
		// Delegates with the population layer currently in edit mode as the target.
		createNewPopulation(networkPanel.getEditPopulationLayer());
	}

}
