/*
 * Main application frame that holds the map panel in a split pane and keeps references to many
 * optional table and editor windows. It can tile those windows in a cycle of layouts across one or
 * two screens, using eased Swing timer animations, and can put everything back to the bounds it
 * saved before tiling began. The tiling logic reads every dialog field through
 * collectOpenTableWindows and shares tileLayoutMode and originalWindowBounds between
 * cycleTileLayout and applyRestoreOriginal. At startup it can restore the working directory from
 * user Preferences and ask whether to keep it. It also saves PNG screenshots of the map panel,
 * rendered at the screen's scale.
 */
package de.quavario.studio;

import de.quavario.studio.annotations.EditorDialogAnnotations;
import de.quavario.studio.counts.EditorDialogCounts;
import de.quavario.studio.diffMapNetwork.EditorDialogNetworkComparisonTable;
import de.quavario.studio.diffMapNetwork.NetworkComparisonDialog;
import de.quavario.studio.diffMapPersons.EditorDialogPersonComparison;
import de.quavario.studio.diffMapPersons.PersonComparisonDialog;
import de.quavario.studio.drt.EditorDialogDrtArea;
import de.quavario.studio.drt.EditorDialogDrtStops;
import de.quavario.studio.drt.EditorDialogDrtVehicles;
import de.quavario.studio.drtFromCsv.EditorDialogDrt;
import de.quavario.studio.isochrone.IsochroneManager;
import de.quavario.studio.network.EditorDialogNetwork;
import de.quavario.studio.network.EditorDialogNetworkChangeEvents;
import de.quavario.studio.network.demand.DialogLinkAnalysisTable;
import de.quavario.studio.population.EditorDialogFacilities;
import de.quavario.studio.population.EditorDialogHouseholds;
import de.quavario.studio.population.EditorDialogPopulation;
import de.quavario.studio.routing.RoutingManager;
import de.quavario.studio.signals.EditorDialogSignals;
import de.quavario.studio.signals.SignalRunViewer;
import de.quavario.studio.transit.EditorDialogTransit;
import de.quavario.studio.transit.EditorDialogTransitVehicles;
import de.quavario.studio.transit.demand.TransitDemandAnalysisDialog;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogLegs;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogPolygons;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogTrips;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.EditorDialogFlowComparison;
import de.quavario.studio.vehicles.EditorDialogVehicles;
import de.quavario.studio.xyt.EditorDialogXyTime;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicSplitPaneUI;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	/**
	 * Each dialog field stays null until its window is created; collectOpenTableWindows skips any
	 * that are null, disposed or hidden.
	 */
	private EditorDialogNetwork networkDialog = null;
	private EditorDialogPopulation populationDialog = null;
	private EditorDialogFacilities facilitiesDialog = null;
	private EditorDialogTransit transitDialog = null;
	/**
	 * Several transit demand windows can be open at once; tiling places them after all other
	 * windows, ordered by their window number.
	 */
	private final List<TransitDemandAnalysisDialog> transitDemandDialogs = new ArrayList<>();
	private EditorDialogTransitVehicles transitVehiclesDialog = null;
	private EditorDialogCounts countsDialog = null;
	private EditorDialogAnnotations annotationsDialog = null;
	private EditorDialogDrtArea drtAreaDialog = null;
	private EditorDialogDrtStops drtStopsDialog = null;
	private EditorDialogVehicles normalVehiclesDialog = null;
	private EditorDialogDrtVehicles drtVehiclesDialog = null;
	private EditorDialogXyTime xyTimeDialog = null;
	private EditorDialogPolygons polygonsDialog = null;
	private EditorDialogNetworkComparisonTable networkComparisonTableDialog = null;
	private EditorDialogFlowComparison flowComparisonTableDialog = null;
	private NetworkComparisonDialog networkComparisonSetupDialog = null;
	private PersonComparisonDialog personComparisonDialog = null;
	/**
	 * Held as a plain Window only so that it takes part in raising and tiling.
	 */
	private Window transitRouteCheckWindow = null;

	private EditorDialogPersonComparison personComparisonTableDialog = null;
	private DialogLinkAnalysisTable linkAnalysisDialog = null;
	/**
	 * Per-user store for the keys saveWorkingDirForNextSession, baseWorkingDirectory and
	 * workingDirectory, and for whatever WorkingDirectoryStartupDecision keeps there.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(QuavaRioGuiApp.class);
	private JMenuItem workingDirectoryLabel;
	private JMenuItem scenarioNameLabel;
	private QuavaRioPanel networkPanel;
	private JRadioButton selectModeRadio;
	private JTextArea infoTextArea;

	/**
	 * 0 is the original layout, 1 stacks windows beside a half-width frame, 2 beside a two-thirds
	 * frame, 3 is a grid on the right half, 4 is a grid on the second screen.
	 */
	private int tileLayoutMode = 0;
	/**
	 * Bounds are captured when the cycle leaves mode 0 and are read back by applyRestoreOriginal.
	 */
	private final Map<Window, Rectangle> originalWindowBounds = new HashMap<>();
	/**
	 * -1 means nothing has been captured yet; animateDividerTo ignores any value of zero or less.
	 */
	private int originalMainDividerLocation = -1;
	private EditorDialogTrips tripsDialog = null;

	private EditorDialogLegs legsDialog = null;
	private EditorDialogDrt drtDialog = null;
	private String workingDirectory;
	private String baseWorkingDirectory;
	private JSplitPane mainSplitPane;
	private EditorDialogSignals signalsDialog;
	private SignalRunViewer signalRunViewer;
	private EditorDialogHouseholds householdsDialog;
	private EditorDialogNetworkChangeEvents networkChangeEventsDialog;



	/**
	 * Marks the map panel as resizing as soon as the split pane divider is pressed.
	 */
	private void installDividerDragFreeze(JSplitPane splitPane) {
		// Only BasicSplitPaneUI exposes the divider component, so with any other UI no listener is
		// installed.
		if (!(splitPane.getUI() instanceof BasicSplitPaneUI)) {
			return;
		}
		Component divider = ((BasicSplitPaneUI) splitPane.getUI()).getDivider();
		if (divider == null) {

			return;
		}
		divider.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Runs on the press itself, before any drag has resized the panel.
				networkPanel.markResizing();
			}
		});
	}

	public void checkAndPromptForWorkingDirectory() {
		// When the flag is missing it defaults to false, so stored directories are ignored and
		// both fields are cleared.
		boolean saveWorkingDirEnabled = prefs.getBoolean("saveWorkingDirForNextSession", false);

		if (saveWorkingDirEnabled) {
			baseWorkingDirectory = prefs.get("baseWorkingDirectory", null);
			workingDirectory =  prefs.get("workingDirectory", null);
			if (workingDirectory != null && !workingDirectory.isEmpty()) {
				updateWorkingDirDisplay();
				if (workingDirectoryLabel != null) {
					// The directory label shows the base directory. The scenario label shows the
					// last path element of the working directory only when it differs from the
					// base, e.g. base /data with working /data/runA shows "runA".
					workingDirectoryLabel.setText(baseWorkingDirectory);
				}
				if (scenarioNameLabel != null) {
					if (workingDirectory.equals(baseWorkingDirectory)) {
						scenarioNameLabel.setText("Not set");
					} else {
						scenarioNameLabel.setText(new File(workingDirectory).getName());
					}
				}

				// A remembered "Continue" for this directory skips the prompt
				if (WorkingDirectoryStartupDecision.shouldSkipPrompt(prefs, workingDirectory)) {
					infoTextArea.append("\nContinued with working directory: " + workingDirectory + " (remembered decision; changing the working directory or scenario name asks again)");
					return;
				}

				String msg = "Previous working directory loaded:\n" + workingDirectory + "\n\nDo you want to continue using this directory?\n\n(Click 'Cancel' to delete the previous working directory settings and start fresh. You can set the working directory later via 'File > Working Directory > Set/Change'.)";
				Object[] options = { "Continue", "Change Directory", "Cancel" };
				JCheckBox rememberBox = new JCheckBox("Remember my decision (only applies to 'Continue')");
				// Options map to return values 0 (Continue), 1 (Change Directory) and 2 (Cancel);
				// closing the dialog returns CLOSED_OPTION and is handled like Cancel.
				int choice = JOptionPane.showOptionDialog(this,
						new Object[] { msg, rememberBox },
						"Working Directory", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
				if (choice == JOptionPane.NO_OPTION) {
					setWorkingDirectory();
				} else if (choice == JOptionPane.CANCEL_OPTION || choice == JOptionPane.CLOSED_OPTION) {
					// Cancel wipes the stored directories and the remembered decision but leaves
					// saveWorkingDirForNextSession set.
					baseWorkingDirectory = null;
					workingDirectory = null;
					prefs.remove("baseWorkingDirectory");
					prefs.remove("workingDirectory");
					WorkingDirectoryStartupDecision.forget(prefs);
					if (workingDirectoryLabel != null) {
						workingDirectoryLabel.setText("Not set");
					}
					if (scenarioNameLabel != null) {
						scenarioNameLabel.setText("Not set");
					}
					updateWorkingDirDisplay();
					infoTextArea.append("\nWorking directory settings deleted. Starting fresh without a working directory.");
				} else {
					// The checkbox is honoured only on the Continue path; for the other choices
					// its state is discarded.
					if (rememberBox.isSelected()) {
						WorkingDirectoryStartupDecision.remember(prefs, workingDirectory);
					}
					infoTextArea.append("\nContinued with working directory: " + workingDirectory);
				}
			}
		} else {
			baseWorkingDirectory = null;
			workingDirectory = null;
		}
	}

	private void raiseAllTableWindows() {
		List<Window> openDialogs = collectOpenTableWindows();

		if (openDialogs.isEmpty()) {
			JOptionPane.showMessageDialog(this, "No table/editor windows are currently open.", "Bring Windows to Front", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// Dialogs are raised in list order and the frame is raised last, so it ends up on top with
		// focus.
		for (Window d : openDialogs) {
			d.toFront();
			d.requestFocus();
		}

		this.toFront();
		this.requestFocus();
	}

	private void cycleTileLayout() {
		List<Window> openDialogs = collectOpenTableWindows();

		if (openDialogs.isEmpty()) {
			JOptionPane.showMessageDialog(this, "No table/editor windows are currently open.", "Tile Windows", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// The snapshot is taken only when starting from the original layout, so cycling through
		// tiled modes never overwrites it with tiled bounds.
		if (tileLayoutMode == 0) {
			originalWindowBounds.clear();
			originalWindowBounds.put(this, this.getBounds());
			originalMainDividerLocation = mainSplitPane.getDividerLocation();
		}
		for (Window w : openDialogs) {
			// putIfAbsent records windows opened partway through the cycle once, without replacing
			// bounds already saved.
			originalWindowBounds.putIfAbsent(w, w.getBounds());
		}

		boolean hasSecondMonitor = getUsableBoundsOfSecondaryScreen() != null;
		boolean singleDialog = openDialogs.size() == 1;

		// With several dialogs and one screen the cycle runs 0→1→2→3→0. With a single dialog mode
		// 3 is skipped, so on one screen it runs 0→1→2→0, and with a second screen it runs
		// 0→1→2→4→0.
		tileLayoutMode++;
		if (singleDialog && tileLayoutMode == 3) {
			tileLayoutMode = 4;
		}
		// This check must follow the single-dialog skip, because that skip can turn 3 into 4,
		// which is then reset to 0 when there is no second screen.
		if (!hasSecondMonitor && tileLayoutMode == 4) {
			tileLayoutMode = 0;
		}
		if (tileLayoutMode > 4) {
			tileLayoutMode = 0;
		}

		switch (tileLayoutMode) {
			case 1:
				applyStackRight(openDialogs, 0.5);
				break;
			case 2:
				applyStackRight(openDialogs, 2.0 / 3.0);
				break;
			case 3:
				applyGridRight(openDialogs);
				break;
			case 4:
				applyGridOnSecondMonitor(openDialogs);
				break;
			// Mode 0 lands here and puts back the saved bounds.
			default:
				applyRestoreOriginal(openDialogs);
				break;
		}
	}

	private List<Window> collectOpenTableWindows() {
		List<Window> openDialogs = new ArrayList<>();
		// The array may hold nulls, which the loop below filters out; its order sets each window's
		// slot in the stack or grid.
		Window[] candidates = {
				networkDialog, populationDialog, facilitiesDialog, transitDialog,
				transitVehiclesDialog, countsDialog, annotationsDialog,
				drtAreaDialog, drtStopsDialog, normalVehiclesDialog,
				drtVehiclesDialog, xyTimeDialog, polygonsDialog, networkComparisonTableDialog,
				linkAnalysisDialog, tripsDialog, legsDialog, drtDialog, flowComparisonTableDialog,
				personComparisonTableDialog, networkChangeEventsDialog, householdsDialog, signalsDialog, signalRunViewer,
				isochroneSettingsWindow(),
				routingSettingsWindow(),
				networkComparisonSetupDialog,
				personComparisonDialog,
				transitRouteCheckWindow
		};
		for (Window d : candidates) {
			// isDisplayable excludes disposed windows, and isVisible excludes hidden ones.
			if (d != null && d.isDisplayable() && d.isVisible()) {
				openDialogs.add(d);
			}
		}
		List<TransitDemandAnalysisDialog> demandWindows = new ArrayList<>();
		for (TransitDemandAnalysisDialog d : transitDemandDialogs) {
			if (d.isDisplayable() && d.isVisible()) {
				demandWindows.add(d);
			}
		}
		// Demand windows are appended after all others, in ascending window number.
		demandWindows.sort(Comparator.comparingInt(TransitDemandAnalysisDialog::getWindowNumber));
		openDialogs.addAll(demandWindows);
		return openDialogs;
	}

	/**
	 * Returns null when there is no panel, no manager or no dialog, and the candidate filter then
	 * drops it.
	 */
	private Window isochroneSettingsWindow() {
		IsochroneManager manager = networkPanel == null ? null : networkPanel.getIsochroneManager();
		return manager == null ? null : manager.getDialog();
	}

	private Window routingSettingsWindow() {
		RoutingManager manager = networkPanel == null ? null : networkPanel.getRoutingManager();
		return manager == null ? null : manager.getDialog();
	}

	/**
	 * Screen bounds minus the insets reported by the toolkit, e.g. a 1920x1080 screen with a
	 * 40-pixel bottom inset gives 1920x1040.
	 */
	private Rectangle getUsableBoundsOfMainScreen() {
		GraphicsConfiguration gc = this.getGraphicsConfiguration();
		Rectangle screen = gc.getBounds();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		return new Rectangle(
				screen.x + insets.left,
				screen.y + insets.top,
				screen.width - insets.left - insets.right,
				screen.height - insets.top - insets.bottom
		);
	}

	/**
	 * Returns the usable area of the first device that is not the frame's own device, or null with
	 * fewer than two devices.
	 */
	private Rectangle getUsableBoundsOfSecondaryScreen() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] devices = ge.getScreenDevices();
		if (devices.length < 2) {
			return null;
		}
		GraphicsDevice mainDevice = this.getGraphicsConfiguration().getDevice();
		for (GraphicsDevice dev : devices) {
			if (dev != mainDevice) {
				GraphicsConfiguration gc = dev.getDefaultConfiguration();
				Rectangle b = gc.getBounds();
				Insets ins = Toolkit.getDefaultToolkit().getScreenInsets(gc);
				return new Rectangle(
						b.x + ins.left,
						b.y + ins.top,
						b.width - ins.left - ins.right,
						b.height - ins.top - ins.bottom
				);
			}
		}
		return null;
	}

	private void applyStackRight(List<Window> dialogs, double mainFraction) {
		Rectangle s = getUsableBoundsOfMainScreen();

		// With s.x 0 and width 1920, fraction 0.5 puts splitX at 960 and 2/3 puts it at 1280.
		int splitX = s.x + (int) Math.round(s.width * mainFraction);

		// Returns a maximized frame to normal state so that the new bounds take effect.
		setExtendedState(NORMAL);

		animateWindowTo(this, new Rectangle(s.x, s.y, splitX - s.x, s.height));
		int n = dialogs.size();
		int rightEdge = s.x + s.width;
		for (int i = 0; i < n; i++) {
			// Edges come from rounded cumulative positions, so the heights add up exactly to
			// s.height; a height of 1000 with n=3 gives tops 0, 333 and 667 and heights 333, 334
			// and 333.
			int y = s.y + Math.round((float) i * s.height / n);
			int yNext = s.y + Math.round((float) (i + 1) * s.height / n);
			animateWindowTo(dialogs.get(i), new Rectangle(splitX, y, rightEdge - splitX, yNext - y));
		}

		toFrontAfterAnimation(dialogs);
	}

	private void applyGridRight(List<Window> dialogs) {
		Rectangle s = getUsableBoundsOfMainScreen();

		int splitX = s.x + s.width / 2;
		int rightEdge = s.x + s.width;

		setExtendedState(NORMAL);

		animateWindowTo(this, new Rectangle(s.x, s.y, splitX - s.x, s.height));
		layoutAsGrid(dialogs, new Rectangle(splitX, s.y, rightEdge - splitX, s.height));

		toFrontAfterAnimation(dialogs);
	}
	/**
	 * Returns false and moves nothing if the second screen is no longer present.
	 */
	private boolean applyGridOnSecondMonitor(List<Window> dialogs) {
		Rectangle second = getUsableBoundsOfSecondaryScreen();
		if (second == null) {
			return false;
		}
		Rectangle main = getUsableBoundsOfMainScreen();

		setExtendedState(NORMAL);
		// In this mode the frame fills the whole usable main screen.
		animateWindowTo(this, main);

		layoutAsGrid(dialogs, second);
		toFrontAfterAnimation(dialogs);
		return true;
	}
	private void applyRestoreOriginal(List<Window> dialogs) {
		// This is null if the cycle never left mode 0, and the frame is then left where it is;
		// dialogs without saved bounds also stay put.
		Rectangle mainBounds = originalWindowBounds.get(this);
		if (mainBounds != null) {
			setExtendedState(NORMAL);
			animateWindowTo(this, mainBounds);
		}
		for (Window d : dialogs) {
			Rectangle b = originalWindowBounds.get(d);
			if (b != null) {
				animateWindowTo(d, b);
			}
		}

		// Restores the divider position saved on entering the cycle; -1 leaves it unchanged.
		animateDividerTo(originalMainDividerLocation);

		toFrontAfterAnimation(dialogs);
	}
	private void animateDividerTo(int targetDivider) {
		if (targetDivider <= 0) {
			return;
		}
		int startDivider = mainSplitPane.getDividerLocation();
		if (startDivider == targetDivider) {
			return;
		}

		// 250 ms at 15 ms ticks gives roughly 17 steps.
		final long startTime = System.currentTimeMillis();
		final int durationMs = 250;
		Timer t = new Timer(15, null);
		t.addActionListener(e -> {
			long elapsed = System.currentTimeMillis() - startTime;
			double progress = Math.min(1.0, elapsed / (double) durationMs);
			// Cubic ease-in-out: progress 0.25 gives 0.0625 and 0.75 gives 0.9375, so motion is
			// slow at both ends.
			double eased = progress < 0.5 ? 4 * progress * progress * progress : 1 - Math.pow(-2 * progress + 2, 3) / 2;
			int current = (int) Math.round(startDivider + (targetDivider - startDivider) * eased);

			mainSplitPane.setDividerLocation(current);
			if (progress >= 1.0) {
				((Timer) e.getSource()).stop();
				// Setting the exact target removes any leftover rounding from the last step.
				mainSplitPane.setDividerLocation(targetDivider);
			}
		});
		t.start();
	}

	private void layoutAsGrid(List<Window> dialogs, Rectangle area) {
		int n = dialogs.size();
		// cols = ceil(sqrt n) and rows = ceil(n / cols); n=5 gives 3 columns and 2 rows, filled
		// row by row, which leaves the last cell empty.
		int cols = (int) Math.ceil(Math.sqrt(n));
		int rows = (int) Math.ceil((double) n / cols);
		for (int i = 0; i < n; i++) {
			int row = i / cols;
			int col = i % cols;
			// Cell edges use the same cumulative rounding as applyStackRight, so the cells tile
			// the area without gaps.
			int x = area.x + Math.round((float) col * area.width / cols);
			int xNext = area.x + Math.round((float) (col + 1) * area.width / cols);
			int y = area.y + Math.round((float) row * area.height / rows);
			int yNext = area.y + Math.round((float) (row + 1) * area.height / rows);
			animateWindowTo(dialogs.get(i), new Rectangle(x, y, xNext - x, yNext - y));
		}
	}

	private void toFrontAfterAnimation(List<Window> dialogs) {
		// A single-shot 20 ms timer, so raising happens in a later event rather than inside the
		// current call.
		Timer t = new Timer(20, e -> {
			for (Window d : dialogs) {
				d.toFront();
			}
			this.toFront();
			this.requestFocus();
		});
		t.setRepeats(false);
		t.start();
	}

	private void animateWindowTo(Window window, Rectangle target) {

		// Compensation is applied before the comparison below, so a window is treated as in place
		// only when its decorated bounds match.
		Rectangle adjustedTarget = compensateForInsets(window, target);

		// The main frame jumps straight to its target without animation.
		if (window == this) {
			setBounds(adjustedTarget);
			return;
		}

		Rectangle start = window.getBounds();
		// When a window is already at its target, no timer is started.
		if (start.equals(adjustedTarget)) {
			return;
		}

		final int durationMs = 250;
		final int frameMs = 15;
		final long startTime = System.currentTimeMillis();

		Timer timer = new Timer(frameMs, null);
		timer.addActionListener(e -> {
			long elapsed = System.currentTimeMillis() - startTime;
			double t = Math.min(1.0, (double) elapsed / durationMs);
			double eased = t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2;

			int x = (int) Math.round(start.x + (adjustedTarget.x - start.x) * eased);
			int y = (int) Math.round(start.y + (adjustedTarget.y - start.y) * eased);
			int w = (int) Math.round(start.width + (adjustedTarget.width - start.width) * eased);
			int h = (int) Math.round(start.height + (adjustedTarget.height - start.height) * eased);

			window.setBounds(x, y, w, h);
			// Re-lays out the window's contents at every step so they follow the changing size.
			window.invalidate();
			window.validate();

			if (t >= 1.0) {
				((Timer) e.getSource()).stop();
				window.setBounds(adjustedTarget);
				window.invalidate();
				window.validate();
			}
		});
		timer.start();
	}

	private Insets getWindowDecorationInsets(Window window) {
		Insets insets = window.getInsets();

		// A null result from getInsets is treated as zero insets.
		return insets != null ? insets : new Insets(0, 0, 0, 0);
	}

	private Rectangle compensateForInsets(Window window, Rectangle target) {

		// On macOS the target is used as-is. On other systems it is grown outward by the window's
		// insets, e.g. insets left 8, right 8, top 31, bottom 8 move the target by (-8, -31) and
		// enlarge it by 16 by 39.
		if (System.getProperty("os.name").toLowerCase().contains("mac")) {
			return target;
		}

		Insets ins = getWindowDecorationInsets(window);

		return new Rectangle(
				target.x - ins.left,
				target.y - ins.top,
				target.width + ins.left + ins.right,
				target.height + ins.top + ins.bottom
		);
	}

	void takeScreenshot() {
		// Nothing can be captured without a panel of positive size.
		if (networkPanel == null || networkPanel.getWidth() <= 0 || networkPanel.getHeight() <= 0) {
			return;
		}
		File targetFile = null;
		// The timestamp format avoids colons, so the default name is valid as a file name on
		// common file systems.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String timestamp = sdf.format(new Date());
		String defaultName = "screenshot_" + timestamp + ".png";

		// With a working directory the file is written there directly and no chooser is shown.
		if (workingDirectory != null && !workingDirectory.isEmpty()) {
			targetFile = new File(workingDirectory, defaultName);
		} else {
			JFileChooser fc = createFileChooser();
			fc.setDialogTitle("Save Screenshot As...");
			fc.setSelectedFile(new File(defaultName));
			fc.setFileFilter(new FileNameExtensionFilter("PNG Images (*.png)", "png"));
			if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			targetFile = fc.getSelectedFile();
			// Appends ".png" unless the chosen name already ends with it, ignoring case.
			if (!targetFile.getName().toLowerCase().endsWith(".png")) {
				targetFile = new File(targetFile.getAbsolutePath() + ".png");
			}
		}

		try {
			// Rendering at the screen scale keeps the physical pixel density; an 800x600 panel at
			// scale 2.0 becomes 1600x1200.
			BufferedImage image = renderMapImage(screenScale(networkPanel));
			ImageIO.write(image, "png", targetFile);
			infoTextArea.append("\nScreenshot saved to: " + targetFile.getAbsolutePath());
			JOptionPane.showMessageDialog(this, "Screenshot saved successfully to:\n" + targetFile.getName(), "Screenshot Saved", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, "Failed to save screenshot: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	BufferedImage renderMapImage(double scale) {
		// Rounding up means fractional scales such as 1.25 never cut off the last row or column.
		int w = (int) Math.ceil(networkPanel.getWidth() * scale);
		int h = (int) Math.ceil(networkPanel.getHeight() * scale);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		try {
			g2.scale(scale, scale);
			networkPanel.paint(g2);
		} finally {
			g2.dispose();
		}
		return image;
	}

	static double screenScale(Component c) {
		GraphicsConfiguration gc = c.getGraphicsConfiguration();
		if (gc == null) {
			return 1.0;
		}
		// Uses the horizontal scale of the device's default transform. It falls back to 1.0 when
		// the component has no configuration, or when the scale is NaN or not positive.
		double s = gc.getDefaultTransform().getScaleX();
		return (s > 0 && !Double.isNaN(s)) ? s : 1.0;
	}
	protected String getJavaExecutablePath() {
		// Builds the path to the java launcher of the running JVM, adding ".exe" only when the OS
		// name contains "win".
		String javaHome = System.getProperty("java.home");
		String binPath = javaHome + File.separator + "bin";
		String osName = System.getProperty("os.name").toLowerCase();
		String executableName = (osName.contains("win")) ? "java.exe" : "java";
		return binPath + File.separator + executableName;
	}

	public void restoreSelectModeState() {
		// The radio button may not exist yet, so a null is silently ignored.
		if (selectModeRadio != null) {
			selectModeRadio.setSelected(true);
		}
	}

}
