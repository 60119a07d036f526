package de.quavario.studio.demo;

import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.Layer;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.SelectionModel;
import de.quavario.studio.network.EditorDialogNetwork;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerDialogLink;
import de.quavario.studio.style.StylerLink;
import de.quavario.studio.style.StylerVehicle;

import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A chaptered guided tour through the whole application.
 * <p>
 * The tour REFUSES to run if the workspace already contains data - it prints a
 * clear message and the guide stands still.
 * <p>
 * Step navigation: ENTER, SPACE or the RIGHT ARROW key move forward, LEFT ARROW
 * moves back. "Finish" releases the guide.
 * <p>
 * Most steps drive the BUTTONS of the real user interface - the guide moves to
 * the button, clicks it and carries on.
 */
public class DemoTourExtended {

	// speed of the guide while it draws the zig-zag road
	private static final long SPEED_BLITZ = 100L;
	private static final double VEHICLE_SIZE_BOOST = 0.08; // how much "vehicle size" the tour adds (eight %)
	private static final int TOOL_WINDOW_MARGIN = 12;     // gap between an illustrated tool and the canvas edges
	// canvas width that must stay free next to a docked tool dialog
	private static final int BUBBLE_ROOM_NEEDED = 300;

	// the tour starts the animation at this hour (05:00)
	private static final int ANIMATION_START_HOUR = 5;

	// playback speed factor of the animation demo
	private static final double ANIMATION_SPEED = 2.0;

	// how long the link styler showcase dialog stays open
	private static final int STYLER_DEMO_CLOSE_DELAY_MS = 9000;

	private final QuavaRioGuiApp app;

	// the animated wallpaper - the tour renders its own speech bubble and moves
	// its own vehicle on it
	private final VehicleAndBubblePanel panel;

	/**
	 * Action of a step: prepares the UI, optionally moves the vehicle, and calls
	 * the done callback once everything is ready.
	 */
	@FunctionalInterface
	public interface StepAction {
		void run(VehicleAndBubblePanel wallpaper, Runnable done);
	}

	private record Step(String title, String text, Supplier<JComponent> target, StepAction action,
			boolean parksGuideItself) {}

	private record Chapter(String title, List<Step> steps) {}

	/** Floating tool dialogs the tour docked, with their original bounds */
	private final Map<Window, Rectangle> dockedToolBounds = new IdentityHashMap<>();

	/** Called when the tour ends or is discarded */
	private final Runnable onFinished;

	private final List<Chapter> chapters = new ArrayList<>();

	private final List<Step> steps = new ArrayList<>();

	private final List<Integer> chapterOfStep = new ArrayList<>();

	private final List<Integer> firstStepOfChapter = new ArrayList<>();

	/** Steps whose action has already run (they run only once) */
	private final Set<Integer> executed = new HashSet<>();

	/** The currently active step, -1 = not started */
	private int current = -1;

	/** Is the tour running? */
	private boolean running = false;

	/** Did the tour find a filled workspace at startup? */
	private boolean workspaceHasData;

	// the two nodes the tour placed - the link demonstration connects them
	private Node tempNodeA;

	private Node tempNodeB;

	/** Canvas spots where the tour placed its two demo nodes */
	private Point nodeAOnCanvas;

	private Point nodeBOnCanvas;
	/** Network links the tour pinned into the table view */
	private final List<Link> tableDemoLinks = new ArrayList<>();
	/** Did the tour hide the nodes? Then they are re-hidden before every bubble */
	private boolean nodesHiddenByTour = false;

	public DemoTourExtended(QuavaRioGuiApp app, VehicleAndBubblePanel panel, Runnable onFinished) {
		this.app = app;
		this.panel = panel;
		this.onFinished = onFinished;
	}

	public boolean hasNetworkData() {
		try {
			QuavaRioPanel panel = app.getNetworkPanel();
			return panel != null && panel.isNetworkLoaded();
		} catch (Exception e) {
			return false;
		}
	}

	public void start() {
		workspaceHasData = hasNetworkData();
		if (workspaceHasData) {
			refuseToStart();
			return;
		}
		buildChapters();
		flatten();
		running = true;
		panel.setOnResize(this::onOverlayResized);
		goTo(0, true);
	}

	public boolean refusesToStart() {
		return hasNetworkData();
	}

	private void refuseToStart() {
		running = false;
		if (panel == null)
			return;
		panel.showChoiceBubble("Workspace Not Empty",
				"<font color='red'><b>The tour cannot start!</b></font><br><br>There is already a scenario on your canvas, and I will <b>not</b> touch it.<br><br>Clear the workspace (<b>File &gt; Delete all Loaded Data</b>) and start the tour again from <b>Help</b>.",
				new String[]{"Finish"}, new ActionListener[]{e -> dismiss()});
	}

	private void dismiss() {
		running = false;
		if (onFinished != null)
			onFinished.run();
	}

	public void stop() {
		running = false;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean handleKey(int keyCode) {
		if (!running)
			return false;
		if (!panel.isNavigationAllowed())
			return false;
		switch (keyCode) {
			case KeyEvent.VK_ENTER:
			case KeyEvent.VK_SPACE:
			case KeyEvent.VK_RIGHT:
				goNext();
				return true;
			case KeyEvent.VK_LEFT:
				goBack();
				return true;
			default:
				return false;
		}
	}

	private void finish() {
		if (!running)
			return;
		running = false;
		closeToolWindows();
		closeNetworkTableWindows();
		if (onFinished != null)
			onFinished.run();
	}

	private void goNext() {
		goTo(current + 1, true);
	}

	private void goBack() {
		if (canGoBack())
			goTo(current - 1, false);
	}

	/** Going back is only possible between plain text steps - actions are never undone */
	private boolean canGoBack() {
		// Both the previous and the current step must be plain text, so stepping back never lands
		// on or leaves a step whose action changed the application.
		return current > 0 && steps.get(current - 1).action() == null && steps.get(current).action() == null;
	}

	private void goTo(int index, boolean allowAction) {
		if (!running)
			return;
		if (index >= steps.size()) {
			finish();
			return;
		}
		// Tool dialogs from the previous step are restored and closed before the new step starts,
		// so a leftover dialog never covers the next target.
		closeToolWindows();
		// Negative indexes clamp to 0; indexes past the end were already turned into finish()
		// above.
		current = Math.max(0, index);
		Step step = steps.get(current);
		panel.hideBubble();
		// The index is captured so a late action callback can detect that navigation has moved on.
		int shown = current;
		// An action runs at most once per step index: executed.add fails on a revisit, so going
		// forward again only shows the bubble.
		if (allowAction && step.action() != null && executed.add(current))
			step.action().run(panel, () -> showBubbleFor(shown, true));
		else
			showBubbleFor(shown, false);
	}

	private void showBubbleFor(int index, boolean afterAction) {
		// Callbacks from animations or timers may arrive after the user navigated or finished; a
		// stale index or a stopped tour makes them no-ops.
		if (!running || index != current)
			return;
		keepNodesHidden();
		markAsBubbleObstacle(findBubbleObstacleWindow());
		Step step = steps.get(index);
		// Steps built with actInPlace have already parked the guide during their action, so
		// driving to the target would undo that placement.
		if (afterAction && step.parksGuideItself()) {
			displayBubble(index);
			return;
		}
		Point target = targetPoint(step);
		// Within 12 pixels the guide counts as arrived and the bubble appears without another
		// animation.
		if (panel.getGuideVehiclePosition().distance(target.x, target.y) > 12.0) {
			panel.hideBubble();
			panel.animateVehicleTo(new Point2D.Double(target.x, target.y), () -> displayBubble(index));
		} else {
			displayBubble(index);
		}
	}

	private void displayBubble(int index) {
		// Repeated guard: the drive animation can end after the user moved to another step.
		if (!running || index != current)
			return;
		// Tool dialogs and tables may hold the focus; without this the arrow and Enter keys would
		// not reach handleKey.
		restoreKeyboardFocus();
		Step step = steps.get(index);
		int chapter = chapterOfStep.get(index);
		boolean isLast = index == steps.size() - 1;
		// One-based position inside the chapter, e.g. global index 7 with a chapter starting at 5
		// gives step 3.
		int stepInChapter = index - firstStepOfChapter.get(chapter) + 1;
		String footer = "Chapter " + (chapter + 1) + "/" + chapters.size() + "  \u00b7  "
				+ chapters.get(chapter).title() + "  \u00b7  step " + stepInChapter + " / "
				+ chapters.get(chapter).steps().size();
		// The back button is offered only when canGoBack allows it, matching the left-arrow key.
		ActionListener onBack = canGoBack() ? (e -> goBack()) : null;
		panel.showBubble(step.title(), step.text(), isLast ? "Finish" : "Next \u00bb", e -> goNext(), e -> finish(),
				onBack, footer);
	}

	private void onOverlayResized() {
		if (!running || current < 0 || current >= steps.size())
			return;
		// While the guide is still animating or no bubble shows, a resize is left to the running
		// animation.
		if (!panel.isBubbleVisible() || panel.isAnimating())
			return;
		// Steps that park the guide themselves keep their spot; others snap the guide to the
		// recomputed target.
		if (!steps.get(current).parksGuideItself())
			panel.setGuideVehiclePosition(targetPoint(steps.get(current)));
		markAsBubbleObstacle(findBubbleObstacleWindow());
		panel.refreshBubblePosition();
	}

	private Point centerPoint() {
		// Both coordinates stay at least 60 so a tiny overlay still leaves the guide on screen; y
		// sits 40 above the middle to leave room for the bubble.
		return new Point(Math.max(60, panel.getWidth() / 2), Math.max(60, panel.getHeight() / 2 - 40));
	}

	private Point menuBarPoint() {
		int x = panel.getWidth() / 2;
		int y = 0;
		return new Point(x, y);
	}

	// ---------------------------------------------------------------------
	// navigation target: either a menu or the menu bar as a whole. The
	// component is always looked up live, from the current layout.
	// ---------------------------------------------------------------------

	/** A menu by name, or the whole menu bar when the name is null */
	private final class MenuTarget implements Supplier<JComponent> {
		private final String menuName;

		MenuTarget(String menuName) {
			this.menuName = menuName;
		}

		@Override
		public JComponent get() {
			try {
				return menuName == null ? app.getTopMenuBar() : app.getMenuByName(menuName);
			} catch (Exception e) {
				return null;
			}
		}
	}

	private Supplier<JComponent> menu(String name) {
		return new MenuTarget(name);
	}

	private Supplier<JComponent> menuBar() {
		return new MenuTarget(null);
	}

	/**
	 * Resolves a step target onto the overlay panel. Falls back to the center
	 * whenever the component is missing or not on screen.
	 */
	private Point targetPoint(Step step) {
		// menus live at the top of the canvas, not in the center
		if (step.target() instanceof MenuTarget)
			return menuBarPoint();
		JComponent target = resolve(step.target());
		// Hidden, zero-sized or missing targets, or an overlay that is not showing, fall back to
		// the centre because convertPoint would give meaningless coordinates.
		if (target == null || !target.isShowing() || !panel.isShowing()
				|| target.getWidth() <= 0 || target.getHeight() <= 0)
			return centerPoint();
		Point center = new Point(target.getWidth() / 2, target.getHeight() / 2);
		Point p = SwingUtilities.convertPoint(target, center, panel);
		return clampToPanel(p);
	}

	/** Screen position of a known component, clamped into the visible area */
	private Point pointOf(JComponent component) {
		if (component == null || !component.isShowing() || !panel.isShowing())
			return centerPoint();
		Point center = new Point(component.getWidth() / 2, component.getHeight() / 2);
		return clampToPanel(SwingUtilities.convertPoint(component, center, panel));
	}

	/** Keeps a point inside the panel - the guide must never drive off-screen */
	private Point clampToPanel(Point p) {
		// A 30 pixel margin on every side; if the panel is under 60 pixels wide the maximum stays
		// 30 so min and max never cross.
		int maxX = Math.max(30, panel.getWidth() - 30);
		int maxY = Math.max(30, panel.getHeight() - 30);
		p.x = Math.min(Math.max(p.x, 30), maxX);
		p.y = Math.min(Math.max(p.y, 30), maxY);
		return p;
	}

	private JComponent resolve(Supplier<JComponent> supplier) {
		if (supplier == null)
			return null;
		try {
			return supplier.get();
		} catch (Exception e) {
			return null;
		}
	}

	/** Creates a textual step with a navigation target */
	private static Step talk(Supplier<JComponent> target, String title, String text) {
		return new Step(title, text, target, null, false);
	}

	/**
	 * Creates a step that executes a real action (e.g. clicking a button, drawing).
	 * The guide drives to the target once the action is finished.
	 */
	private static Step act(Supplier<JComponent> target, String title, String text, StepAction action) {
		return new Step(title, text, target, action, false);
	}

	/**
	 * A demonstration that parks the guide itself: after the action the bubble is
	 * shown right where the guide stands, without driving to the target.
	 */
	private static Step actInPlace(Supplier<JComponent> target, String title, String text, StepAction action) {
		return new Step(title, text, target, action, true);
	}

	/** Flattens all chapters into the linear step list */
	private void flatten() {
		for (int c = 0; c < chapters.size(); c++) {
			// Records the flat index where each chapter begins; it must run before that chapter's
			// steps are appended.
			firstStepOfChapter.add(steps.size());
			for (Step s : chapters.get(c).steps()) {
				steps.add(s);
				chapterOfStep.add(c);
			}
		}
	}

	// ---------------------------------------------------------------------
	// Stepwise movement: drive to a component, click, drive to the next one
	// ---------------------------------------------------------------------

	/** Runs two actions one after another */
	private StepAction sequence(StepAction first, StepAction second) {
		// The second action starts only when the first calls its done callback, so asynchronous
		// animations finish in order.
		return (p, done) -> first.run(p, () -> second.run(p, done));
	}

	/**
	 * Logs a problem the tour ran into - to the console and into the app's info
	 * text, so quiet failures stop being quiet.
	 */
	private void warn(String message) {
		// Appends the current step title only while current is a valid index, i.e. not before
		// start.
		String text = "Demo tour: " + message
				+ (current >= 0 && current < steps.size() ? "  (step: " + steps.get(current).title() + ")" : "");
		System.err.println(text);
		try {
			if (app.getInfoText() != null)
				app.getInfoText().append("\n" + text);
		} catch (Exception ignored) {
			// logging must never break the tour itself
		}
	}

	/**
	 * Unfolds a collapsed layer section so its sliders are on screen. The guide
	 * itself does not move.
	 */
	private StepAction expandLayer(Layer.LayerType type) {
		return (p, done) -> {
			try {
				if (app.isLayerSectionCollapsed(type))
					app.expandLayerSection(type);
			} catch (Exception e) {
				warn("could not unfold the '" + type + "' layer section: " + e);
			}
			done.run();
		};
	}

	/** Runs the callback once after the given delay */
	private void pause(int millis, Runnable then) {
		Timer t = new Timer(millis, e -> {
			((Timer) e.getSource()).stop();
			then.run();
		});
		t.setRepeats(false);
		t.start();
	}

	/** Moves the guide vehicle to a component and calls the callback on arrival */
	private void driveTo(JComponent component, Runnable onArrived) {
		Point p = pointOf(component);
		panel.animateVehicleTo(new Point2D.Double(p.x, p.y), onArrived);
	}

	/** Parks the guide in the center again */
	private void parkAtCenter(Runnable done) {
		Point p = centerPoint();
		panel.animateVehicleTo(new Point2D.Double(p.x, p.y), done);
	}

	/**
	 * StepAction that drives to a BUTTON and clicks it.
	 *
	 * @param supplier
	 *            provides the button fresh at execution time
	 */
	private StepAction click(Supplier<? extends AbstractButton> supplier) {
		return click(supplier, false);
	}

	/**
	 * Like {@link #click(Supplier)}, but optionally re-syncs the layer panel
	 * afterwards.
	 *
	 * @param syncLayers
	 *            rebuild the layer controls after the click
	 */
	private StepAction click(Supplier<? extends AbstractButton> supplier, boolean syncLayers) {
		return (p, done) -> {
			AbstractButton button = null;
			try {
				button = supplier.get();
			} catch (Exception e) {
				warn("button lookup failed: " + e);
			}
			if (button == null) {
				warn("the button this step wants to press does not exist");
				done.run();
				return;
			}
			final AbstractButton target = button;
			Runnable press = () -> {
				try {
					// disabled buttons must not fake a successful demonstration
					if (target.isEnabled()) {
						target.doClick();
						if (syncLayers)
							app.rebuildLayerControls();
					} else
						warn("the button '" + target.getToolTipText() + "' is disabled - nothing happened");
				}
				catch (Exception e) {
					warn("clicking the button failed: " + e);
				}
			};
			// An off-screen button is pressed without driving to it, and done runs at once because
			// there is nothing to animate.
			if (!target.isShowing()) {
				press.run();
				done.run();
				return;
			}
			driveTo(target, () -> {
				press.run();
				// A short 250 ms pause lets the click's effect be seen before the bubble appears.
				pause(250, done);
			});
		};
	}

	/** Opens a right-hand panel tab by TITLE */
	private StepAction selectRightTab(final String tabTitle) {
		return (p, done) -> {
			try {
				JTabbedPane tabs = app.getRightTabbedPane();
				boolean found = false;
				if (tabs != null) {
					for (int i = 0; i < tabs.getTabCount(); i++) {
						if (tabTitle.equals(tabs.getTitleAt(i))) {
							tabs.setSelectedIndex(i);
							found = true;
							break;
						}
					}
				}
				if (!found)
					warn("there is no tab named '" + tabTitle + "' in the right panel");
			}
			catch (Exception e) {
				warn("could not select the tab '" + tabTitle + "': " + e);
			}
			done.run();
		};
	}

	// ---------------------------------------------------------------------
	// Layers and sliders
	// ---------------------------------------------------------------------

	/**
	 * StepAction that brings a layer into its DESIRED visibility state - it only
	 * clicks the layer button when the state does not match yet. If the button is
	 * not on screen, the state is set directly instead.
	 */
	private StepAction toggleLayer(Supplier<JButton> buttonSupplier, Supplier<Boolean> currentState,
			final boolean desiredState, final Runnable fallback) {
		return (p, done) -> {
			Boolean state;
			try {
				state = currentState.get();
			} catch (Exception e) {
				state = null;
			}
			// Already in the desired state: no click, because clicking a toggle would flip it the
			// wrong way.
			if (state != null && state.booleanValue() == desiredState) {
				parkAtCenter(done);
				return;
			}
			JButton button = null;
			try {
				button = buttonSupplier.get();
			} catch (Exception e) {
				warn("visibility button lookup failed: " + e);
			}
			// Without a visible eye button the fallback sets the state directly and the layer
			// controls are rebuilt to match.
			if (button == null || !button.isShowing()) {
				warn("the layer's eye icon is not on screen - setting the layer state directly instead");
				try {
					if (fallback != null) {
						fallback.run();
					}
					app.rebuildLayerControls();
				} catch (Exception e) {
					warn("could not set the layer state either: " + e);
				}
				parkAtCenter(done);
				return;
			}
			final JButton target = button;
			driveTo(target, () -> {
				try {
					target.doClick();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A 400 ms pause after the click lets the map repaint before the guide returns to
				// the centre.
				pause(400, () -> parkAtCenter(done));
			});
		};
	}

	/**
	 * Slides a style slider to a target fraction of its range, live and animated,
	 * so the effect on the map is visible.
	 */
	private StepAction animateSlider(Supplier<JSlider> sliderSupplier, double targetFraction) {
		return animateSlider(sliderSupplier, targetFraction, false);
	}

	/** Like {@link #animateSlider}, but moves by a fraction of the range off the CURRENT value */
	private StepAction nudgeSlider(Supplier<JSlider> sliderSupplier, double deltaFraction) {
		return animateSlider(sliderSupplier, deltaFraction, true);
	}

	private StepAction animateSlider(Supplier<JSlider> sliderSupplier, final double fraction, final boolean relative) {
		return (p, done) -> {
			JSlider slider = null;
			try {
				slider = sliderSupplier.get();
			} catch (Exception e) {
				warn("slider lookup failed: " + e);
			}
			if (slider == null) {
				warn("the slider this step wants to demonstrate does not exist");
				parkAtCenter(done);
				return;
			}
			if (!slider.isShowing()) {
				warn("the slider is not on screen - its layer section is probably collapsed");
				parkAtCenter(done);
				return;
			}
			if (!slider.isEnabled()) {
				warn("the slider is disabled - the layer it belongs to has no data or is hidden");
				parkAtCenter(done);
				return;
			}
			final JSlider target = slider;
			final int startValue = target.getValue();
			int range = target.getMaximum() - target.getMinimum();
			// Relative mode adds a fraction of the range to the current value; e.g. range 100,
			// value 40, delta 0.08 gives 48. Absolute mode measures from the minimum.
			int wanted = relative
					? (int) Math.round(startValue + range * fraction)
					: (int) Math.round(target.getMinimum() + range * fraction);
			// The target is clamped into the slider's range so a relative nudge near the top
			// cannot overshoot.
			final int endValue = Math.max(target.getMinimum(), Math.min(target.getMaximum(), wanted));
			driveTo(target, () -> {
				// after arriving, slide the handle to the target like a human
				final int totalSteps = 20;
				// Twenty ticks of 25 ms move the handle in about half a second, each tick
				// interpolating linearly from startValue.
				final Timer timer = new Timer(25, null);
				timer.addActionListener(new ActionListener() {
					private int step = 0;

					@Override
					public void actionPerformed(ActionEvent e) {
						step++;
						double progress = (double) step / totalSteps;
						target.setValue((int) Math.round(startValue + (endValue - startValue) * progress));
						if (step >= totalSteps) {
							((Timer) e.getSource()).stop();
							// The final value is set exactly so rounding in the last interpolation
							// cannot leave the handle off target.
							target.setValue(endValue);
							parkAtCenter(done);
						}
					}
				});
				timer.start();
			});
		};
	}

	// =====================================================================
	// The course content. The wording is friendly, informal, a touch funny.
	// =====================================================================

	private void buildChapters() {
		chapters.add(new Chapter("Prepare your data", buildPrepareChapter()));
		chapters.add(new Chapter("Run your simulation", buildRunChapter()));
		chapters.add(new Chapter("Analyze & visualize", buildAnalyzeChapter()));
	}

	private List<Step> buildPrepareChapter() {
		List<Step> s = new ArrayList<>();

		s.add(talk(null, "Chapter 1: Prepare your data",
				"Great choice, the full tour! Grab a coffee &ndash; I will show you around.<br><br>"
						+ "We start where every project starts: <b>with the data</b>. "
						+ "Network, transit, population, facilities &ndash; everything a MATSim scenario needs.<br><br>"
						+ "<i>Navigation: <b>Space</b> or the <b>right arrow</b> key for the next step, "
						+ "<b>left arrow</b> to go back, <b>Esc</b> to escape (I can't, but you can).</i>"));

		s.add(talk(app::getWestPanelLayerContainer, "The Layer Panel",
				"This is your control room. Every data layer &ndash; nodes, links, stops, persons, "
						+ "facilities &ndash; gets its own row here.<br><br>"));

		s.add(talk(app::getRightTabbedPane, "The Info Panel",
				"Whatever you select on the map is explained here in the <b>Info</b> tab.<br><br>"
						+ "The other tabs are worth knowing too: <b>CPU/RAM</b> (how much memory your scenario eats), "
						+ "<b>Run Stats</b> (MATSim iteration statistics), <b>Data Sources</b> (which file came from where) "
						+ "and the <b>AI Copilot</b> &ndash; my clever colleague. We'll visit them all later."));

		s.add(talk(menuBar(), "The Menu Bar",
				"Every scenario element has its own menu: "
						+ "Network, Transit, Vehicles, Population, Facilities, Counts, DRT, Trips &amp; Legs, "
						+ "Polygons, XY-Time data, Annotations.<br><br>"
						+ "Use <b>File</b> for import/export, <b>View</b> and <b>Styles</b> for the looks, "
						+ "and <b>Settings</b> for the technical bits."));

		s.add(act(app::getSelectModeRadio, "Interaction Modes",
				"This toolbar decides what your mouse does. "
						+ "<b>Select</b> is the mode you'll use most: click an element or drag a box around many.<br><br>"
						+ "There is also a polygon select, pan, zoom, and about thirty editing modes.<br><br>"
						+ "But enough talking &ndash; <b>let's build something.</b>",
				click(app::getSelectModeRadio)));

		// ----- building a network from scratch; skipped entirely on a filled workspace -----
		if (!workspaceHasData) {
			s.add(act(app::getAddNodeRadio, "Add Node Mode",
					"I'm switching to <b>Add Node</b> mode. Every click on the canvas creates one node.<br><br>"
							+ "Click 'Next' and watch me place two of them.",
					click(app::getAddNodeRadio)));

			s.add(actInPlace(app::getNetworkPanel, "Nodes placed!",
					"Two nodes, freshly created. IDs are assigned automatically. <br><br>"
							+ "Now let's connect them.",
					this::placeTwoNodes));

			s.add(act(app::getAddLinkRadio, "Add Link Mode",
					"In <b>Add Link</b> mode you click the from-node and then the to-node.<br><br>"
							+ "Click 'Next' and I'll do exactly that.",
					click(app::getAddLinkRadio)));

			s.add(actInPlace(app::getNetworkPanel, "Link created!",
					"There it is. Length, capacity, free speed and allowed modes get sensible defaults, "
							+ "which you can edit at any time.",
					this::connectTwoNodes));

			s.add(act(app::getAddMultipleNodesAndLinksRadio, "Freehand Drawing",
					"Drawing a network node by node would take a while. "
							+ "The <b>Add Multiple Nodes/Links</b> mode lets you draw a whole chain of nodes and links in one go.<br><br>"
							+ "Click 'Next' &ndash; I'll build a small winding road.",
					click(app::getAddMultipleNodesAndLinksRadio)));

			s.add(actInPlace(app::getNetworkPanel, "Voilà, a road!",
					"Seven nodes, six links, zero road workers, no traffic cones.<br><br>"
							+ "<i>Try that with your local highway authority.</i>",
					this::drawZigZag));
		} else {
			// filled workspace: show the tools, do not touch the scenario
			s.add(talk(app::getAddNodeRadio, "Building a network",
					"You already have a scenario open, so I will <b>not</b> touch it &ndash; I have caused "
							+ "enough chaos in my simulation career.<br><br>"
							+ "On an empty canvas I would now demonstrate <b>Add Node</b>, <b>Add Link</b> and the "
							+ "freehand mode <b>Add Multiple Nodes/Links</b>, which draws whole chains of nodes and links "
							+ "in a single stroke."));
		}

		s.add(act(app::getEditAttributesButton, "Edit, Undo, Redo",
				"Selected something? Then these buttons are your friends: "
						+ "<b>Edit Attributes</b> (also for many elements at once), <b>Cut Selection</b>, <b>Delete</b>, "
						+ "and of course <b>Undo</b> / <b>Redo</b>.<br><br>"
						+ "<i>Undo is the closest thing to time travel that MATSim offers. Believe me, I checked.</i>",
				click(app::getSelectModeRadio)));

		s.add(talk(app::getNetworkPanel, "Bring Your Own Data",
				"Already have MATSim files? Perfect.<br><br>"
						+ "Just <b>drag and drop</b> them onto this canvas: network, population, transit schedule, "
						+ "vehicles, facilities, counts, events, trips/legs CSV, shapefiles/GeoPackages, XY-time data "
						+ "&ndash; QuavaRio recognises the format on its own.<br><br>"
						+ "Alternatively use <b>File &gt; Import</b>, e.g. for PTV VISUM data."));

		// ----- live demo loads; skipped entirely on a filled workspace -----
		if (!workspaceHasData) {
			s.add(talk(app::getNetworkPanel, "Let's load a real network",
					"Enough with the blank canvas. I'll now load a <b>demo network</b> and switch on the "
							+ "<b>OpenStreetMap</b> background.<br><br>"
							+ "<i>(Click 'Next' to start loading.)</i>"));

			s.add(act(app::getNetworkPanel, "Network loaded!",
					"<b>Success!</b> The demo network is on the map, on top of OpenStreetMap tiles.<br><br>"
							+ "The data is an excerpt from the <b>Open Berlin Scenario</b> by TU Berlin. Thank you!",
					this::loadDemoNetwork));

			s.add(act(app::getNetworkPanel, "Transit data loaded!",
					"A city without public transport is just a very large parking lot &ndash; so I also loaded "
							+ "a <b>transit schedule</b> and the matching <b>transit vehicles</b>.<br><br>"
							+ "They are in memory now, but not drawn yet. Let's fix that, and clean up the map while we're at it.",
					this::loadDemoTransit));
		}

		// clean up the map: hide all nodes
		s.add(talk(app::getWestPanelLayerContainer, "Too many nodes!",
				"All those little node dots make the map noisy. "
						+ "The <b>eye</b> icon in the layer panel switches a layer off without deleting anything.<br><br>"
						+ "Click 'Next' and watch me hide the nodes."));

		// Nodes are hidden first, then nodesHiddenByTour is set, so keepNodesHidden re-hides them
		// before every later bubble.
		s.add(act(app::getWestPanelLayerContainer, "Nodes hidden",
				"Much cleaner. Everything is still there &ndash; just invisible. ",
				sequence(
						// switch the nodes off, then REMEMBER it for the rest of the tour
						toggleLayer(app::getNodesVisibility,
								() -> app.getNetworkPanel().getDrawNodes(),
								false, () -> app.getNetworkPanel().setDrawNodes(false)),
						(p, done) -> {
							nodesHiddenByTour = true;
							done.run();
						}
				)));

		// ----- live demo: visibility toggle on, visualisation sliders live -----
		s.add(act(app::getTransitLineWidthSlider, "Transit lines visible",
				"Now the other way round: the transit line layer was switched off, so I clicked its eye icon.<br><br>"
						+ "There they are! Although &ndash; at this line width you need very good eyes or a very large monitor.",
				toggleLayer(app::getTransitLinesVisibilityButton,
						() -> app.getNetworkPanel().getDrawTransitLines(),
						true, () -> app.getNetworkPanel().setDrawTransitLines(true))));

		s.add(act(app::getTransitLineWidthSlider, "Every layer has sliders",
				"Sizes and widths are always one slider away &ndash; watch the transit lines grow.<br><br>"
						+ "Sliders update the map live: no 'Apply', no 'OK', no waiting.<br><br>"
						+ "<i>(I had to unfold the layer first &ndash; click a layer's title to fold it away again.)</i>",
				sequence(expandLayer(Layer.LayerType.TRANSIT_LINES),
						animateSlider(app::getTransitLineWidthSlider, 0.17))));

		s.add(act(app::getTransitLinesVisibilityButton, "Transit lines off again",
				"Point made &ndash; and now the transit lines are in the way. I clicked their eye icon once more, so the layer is hidden again.<br><br>"
						+ "Nothing is lost: the schedule, the vehicles and the line width I just set are all still there. "
						+ "But with a clear map, what comes next is much easier to see.",
				toggleLayer(app::getTransitLinesVisibilityButton,
						() -> app.getNetworkPanel().getDrawTransitLines(),
						false, () -> app.getNetworkPanel().setDrawTransitLines(false))));

		s.add(talk(app::getWestPanelLayerContainer, "The Stylers",
				"Behind the <b>gear</b> icon of each layer sits a <b>Styler</b>: rule based colouring, "
						+ "widths, shapes and labels &ndash; for links, nodes, stops, lines, vehicles, persons, "
						+ "activities, facilities, counts, zones and more.<br><br>"
						+ "Each rule reads like a sentence: <i>if</i> a link's <b>attribute</b> matches a <b>value</b>, "
						+ "<i>then</i> paint it in this <b>colour</b>. For example:<br>"
						+ "&bull; <i>freespeed &gt; 20 &rarr; red</i><br>"
						+ "&bull; <i>modes contains car &rarr; dark grey</i><br><br>"
						+ "The rules are checked from top to bottom, and the first one that fits a link decides its colour."
						+ (workspaceHasData ? "" : "<br><br>Click 'Next' &ndash; I'll open the <b>Link Styler</b> and work in it.")));

		if (!workspaceHasData) {
			// the demonstration loads a template, re-colours a rule and shows the
			// result on the map while the dialog is open
			s.add(actInPlace(app::getNetworkPanel, "Inside the Link Styler",
					"That all happened in the open <b>Link Styler</b>:<br><br>"
							+ "&bull; I loaded the <b>colour by transport mode</b> template from the drop-down &ndash; "
							+ "public transit (pt) orange, bicycle green, car dark grey,<br>"
							+ "&bull; then I picked the rule for <i>modes contains car</i> and gave it a new colour.<br><br>"
							+ "The map repainted after every change, with the dialog still open. In there you can also "
							+ "add, duplicate, reorder and delete rules, or let the <b>Rule Builder</b> generate a whole "
							+ "colour scale from any attribute in one go.<br><br>",
					this::openLinkStylerDemo));
		} else {
			s.add(talk(app::getWestPanelLayerContainer, "Ready-made style templates",
					"Every styler comes with templates: <b>colour by transport mode</b>, <b>width by volume</b>, "
							+ "or a combination of both, plus a <b>Rule Builder</b> that generates a colour scale "
							+ "from any attribute.<br><br>"
							+ "I'm not applying one now &ndash; those are <i>your</i> styles on screen and I'd "
							+ "rather not redecorate someone else's flat. Save and reload your own sets via "
							+ "the <b>Styles</b> menu."));
		}

		s.add(talk(app::getShowInTableViewButton, "The Table View",
				"Maps are lovely, but sometimes you need the numbers.<br><br>"
						+ "Select elements and press <b>Show/Edit selected elements in Table View</b> &ndash; "
						+ "you get a full spreadsheet-style editor."
						+ (workspaceHasData ? "" : "<br><br>Click 'Next': I'll select a few links and open it next to us.")));

		if (!workspaceHasData) {
			// the network table stays open and docked for the next steps
			s.add(actInPlace(null, "Pinned rows",
					"There it is, docked on the right &ndash; the <b>Network Editor</b>, with a tab for nodes and one for links.<br><br>"
							+ "Notice the first column: the links I selected on the map arrive as <b>pinned</b> rows and are sorted to the top &ndash; "
							+ "and the very same links are highlighted on the map behind me. So your map selection and your table selection are always the "
							+ "same conversation. The <b>Select pinned</b> button at the bottom turns those pins back into a table selection, and "
							+ "<b>Show on Map</b> does the reverse.",
					this::openTableViewDemo));
			// writing through the table: bulk-edit freespeed of the pinned links
			s.add(actInPlace(null, "Editing is live",
					"I pressed <b>Select pinned</b> first &ndash; that is why those rows lit up &ndash; "
							+ "and then wrote into them.<br><br>"
							+ "Watch the <b>freespeed</b> column: the pinned links are now at 8.33 m/s (that's 30 km/h) &ndash; a speed limit, applied in one go.<br><br>"
							+ "You can type into any cell, and <b>Undo</b> in the main toolbar takes it back. "
							+ "For thousands of rows there is the <b>Field Calculator</b>, which writes an expression into a whole column at once.",
					this::editInTableViewDemo));
			// the guide moves down beside the table's bottom button row
			s.add(actInPlace(null, "Everything lives at the bottom",
					"Look at the <b>button row along the bottom edge</b> of that window &ndash; that is where every table keeps its tools. Here: add/remove element, add/remove attribute, <b>Field Calculator</b>, <b>Show on Map</b>, <b>Select pinned</b>, add inverse link, <b>Clean Network</b>, the detailed node viewer, set length from geometry, and jumps into the volume and difference tables.<br><br>"
							+ "Every layer has such a table &ndash; transit, population, facilities, counts, vehicles, trips, legs, zones &ndash; and they can all stay open side by side; the toolbar even arranges the windows for you, second screen included.",
					(p, done) -> parkGuideBesideTable(0.88, done)));
		} else {
			s.add(talk(app::getShowInTableViewButton, "Tables, tables, tables",
					"Every layer has such a table: network, transit, population, facilities, counts, vehicles, trips, legs, zones.<br><br>"
							+ "Elements you selected on the map arrive as <b>pinned</b> rows at the top, and the <b>Select pinned</b> button turns them into a "
							+ "table selection. The useful functions always sit in the <b>button row along the bottom edge</b>: add/remove attributes, the "
							+ "<b>Field Calculator</b> for editing a whole column at once, <b>Show on Map</b>, <b>Clean Network</b>, and jumps into the volume "
							+ "and difference tables."));
		}
		// closes the network table again before the transit demonstration
		s.add(act(app::getAddTransitStops, "Building transit: stops",
				"<i>(Table closed again &ndash; I like a tidy desk.)</i><br><br>"
						+ "Time for public transport. This mode adds <b>transit stop facilities</b>; "
						+ "each stop is linked to a network link.",
				sequence(closeTableAction(), click(app::getAddTransitStops, true))));

		s.add(talk(app::getAddNewTransitLineRadio, "Building transit: routes",
				"There are four ways to create a transit route:<br>"
						+ "&bull; click every stop <i>and</i> every link,<br>"
						+ "&bull; click every stop and let the router snap the links,<br>"
						+ "&bull; click only the first and the last stop,<br>"
						+ "&bull; or &ndash; this mode &ndash; draw nodes, links and stops in one go, "
						+ "for a line that doesn't exist yet.<br><br>"
						+ "Departures, vehicles and stop times are edited afterwards in the transit table."));

		s.add(talk(app::getFinalizeTransitRouteButton, "Finalize or cancel",
				"While you are building a route, these two buttons matter: "
						+ "<b>Finalize Transit Route</b> keeps what you drew, <b>Cancel</b> throws it away.<br><br>"));

		s.add(act(app::getAddPopulation, "Population and plans",
				"Now the interesting part: <b>agents</b>. In this mode you click a plan together on the map "
						+ "&ndash; home, work, shopping, home &ndash; and QuavaRio writes a proper MATSim plan.<br><br>"
						+ "You can also move activities, clone persons, and edit everything in the population table.<br><br>"
						+ "<i>That is exactly how I was created. My plan says 'home &ndash; work &ndash; home'. "
						+ "I never made it past 'work'.</i>",
				click(app::getAddPopulation, true)));

		s.add(talk(app::getPopulationModifierButton, "The Population Modifier",
				"Need 10% of the demand? Or only the agents inside a polygon? Or three clones of them?<br><br>"
						+ "The <b>Population Modifier</b> lets you filter, clone and scale your population by "
						+ "area \u2013 making it easy to project today's population into the future, explore new residential "
						+ "areas, or extract a specific scenario from a larger one."));

		s.add(talk(app::getAddFacilityRadio, "More Scenario Elements",
				"The same editing logic applies to <b>facilities</b>, <b>count stations</b>, "
						+ "<b>DRT stops and service areas</b>, <b>annotations</b> (comments, drawings, highlights)."));

		s.add(talk(null, "Chapter 1 done!",
				"Your scenario is prepared: network, transit, demand, styling.<br><br>"
						+ "Next: we make it run. <i>This is the part where I usually get stuck in traffic.</i>"));

		return s;
	}

	private List<Step> buildRunChapter() {
		List<Step> s = new ArrayList<>();

		s.add(talk(null, "Chapter 2: Run your simulation",
				"Data is ready, so let's get it moving.<br><br>"
						+ "QuavaRio doesn't replace MATSim &ndash; it feeds it, starts it, and watches it. "
						+ "You can run locally, on a server, or take the shortcut with a static assignment."));

		s.add(talk(menu("File"), "The Working Directory",
				"Everything starts with <b>File &gt; Working Directory</b>. That folder is where your "
						+ "scenario files are written and where MATSim will run.<br><br>"
						+ "QuavaRio remembers it, so the next session starts where you stopped."));

		s.add(talk(app::getExportAllFilesButton, "Export all files",
				"<b>Export all Files</b> writes every loaded element into the working directory at once: "
						+ "network, transitSchedule, transitVehicles, population.xml.gz, vehicles, facilities, "
						+ "counts, DRT files &ndash; all with the names MATSim expects.<br><br>"
						+ "Single files can be exported via <b>File &gt; Export</b>.<br><br>"
						+ "<i>Important: QuavaRio does not auto-save."));

		s.add(talk(menu("File"), "Or save the whole project",
				"Instead of loose files you can store everything &ndash; data, styles, view settings &ndash; "
						+ "in a single <b>project file</b>. Reopen it and you are exactly where you left off."));

		s.add(talk(menu("Settings"), "Embed your MATSim JAR",
				"Under <b>Settings &gt; MATSim Executable JAR</b> you tell QuavaRio which MATSim "
						+ "executable to use. This is a one-time setup &ndash; it is remembered.<br><br>"
						+ "Use your own project JAR with your own config, contribs and extensions. Or use the one "
						+ "we provide on our website under Download (scroll down). Ours comes with a MATSim GUI which "
						+ "has a nice config editor and an integrated MATSim AI Copilot."));

		s.add(talk(app::getRunStandaloneMATSimGuiButton, "Run MATSim",
				"This button exports your data and launches the <b>MATSim GUI</b> with it.<br><br>"
						+ "From there you pick your config, set the number of iterations, and press play.<br><br>"));

		s.add(talk(app::getRunOnServerButton, "Run on a server",
				"Big scenarios deserve big machines. <b>Run MATSim on Server</b> uploads your scenario "
						+ "and starts the run remotely &ndash; for example via <b>SSH</b> on your own cluster.<br><br>"
						+ "Your laptop fan will thank you."));

		s.add(talk(app::getRunCustomJarButton, "Run a custom JAR",
				"Got a special runner class, a scenario-specific setup, or a preprocessing tool? "
						+ "<b>Run Custom JAR</b> starts any executable JAR with your working directory and your arguments."));

		s.add(talk(app::getOpenOutputButton, "Where are my results?",
				"<b>Open Working Directory</b> opens the folder in your file browser &ndash; "
						+ "scenario input files, the MATSim output directory, logs, everything in one place."));

		s.add(act(app::getRightTabbedPane, "Watch the run",
				"The <b>Run Stats</b> tab reads the statistics files MATSim writes while it iterates: "
						+ "score development, mode shares, travel distances.<br><br>",
				selectRightTab("Run Stats")));

		s.add(talk(app::getNetworkAssignmentButton, "The shortcut: Static Assignment",
				"Not every question deserves a full agent-based simulation. "
						+ "<b>Run Static Network Assignment</b> builds a demand matrix from your population "
						+ "(or from scratch) and assigns it to the network &ndash; car and public transport, by time "
						+ "slice, with a classic BPR volume-delay function.<br><br>"
						+ "You get link volumes in seconds instead of hours. Perfect for draft studies, "
						+ "sanity checks and 'what if we close this road?' moments.<br><br>"
						+ "<i>For the real answers, I recommend to run MATSim!</i>"));

		s.add(talk(null, "Chapter 2 done!",
				"Data in, simulation out. Now comes my favourite part: "
						+ "<b>looking at the results</b> and pretending we planned them all along."));

		return s;
	}

	private List<Step> buildAnalyzeChapter() {
		List<Step> s = new ArrayList<>();

		s.add(talk(null, "Chapter 3: Analyze & visualize",
				"The run is finished, the output folder is full of files. "
						+ "Time to make sense of them."));

		s.add(talk(app::getNetworkPanel, "Drop your output on the map",
				"Same trick as before: <b>drag and drop</b> your MATSim output onto the canvas.<br><br>"
						+ "<b>events.xml.gz</b> for the animation, <b>trips</b> and <b>legs</b> CSV files, "
						+ "<b>counts</b> for validation, <b>XY-time</b> data, shapefiles and GeoPackages for zones, ..."));

		// ----- live demo on empty canvas: load the bundled events file -----
		if (canLoadDemoEvents()) {
			s.add(talk(app::getNetworkPanel, "Let's make it move",
					"Enough theory &ndash; I brought results with me.<br><br>"
							+ "I'll load a <b>demo events file</b> now: the first eight hours of the morning, cut down to our little map section.<br><br>"
							+ "<i>(Click 'Next'. It takes a few seconds &ndash; eighteen million events had to "
							+ "be thinned out so I could carry them in my pocket.)</i>"));

			s.add(act(app::getAnimationPanel, "Events loaded!",
					"<b>There we go.</b> The player at the bottom just woke up: <b>play</b>, <b>time slider</b>, <b>speed slider</b>.<br><br>"
							+ "Everything MATSim wrote is now queryable: vehicle movements, activities, "
							+ "link volumes, transit passengers, person legs.",
					this::loadDemoEvents));

			s.add(act(app::getAnimationPanel, "Early birds",
					"I set the clock to <b>05:00</b> and pressed play at a calm <b>2&times;</b> pace. "
							+ "Those are public transit vehicles (buses, trams, trains) and agents (cars, trucks) starting their day &ndash;each one follows a plan defined in the population file.<br><br>"
							+ "Click a vehicle to see who is inside, or follow a single person "
							+ "through their whole day. Drag the time slider to jump, use the speed slider to hurry things along.<br><br>"
							+ "<i>Somewhere down there is my old commute. I'm not going back.</i>",
					this::startAnimationDemo));
		} else {
			s.add(talk(app::getAnimationPanel, "The time machine",
					"As soon as events are loaded, the player at the bottom wakes up: "
							+ "<b>play</b>, <b>time slider</b>, <b>speed slider</b>.<br><br>"
							+ "Watch your agents drive, board, walk and queue &ndash; hour by hour, second by second. "
							+ "Click a vehicle to see who is inside, and follow a person through their whole day.<br><br>"
							+ "<i>Please don't judge us for the ones going in circles.</i>"));
		}

		s.add(talk(app::getWestPanelLayerContainer, "Results are just layers",
				"Every result type becomes a normal layer with its own eye icon, sliders and styler: "
						+ "vehicles, persons, activities, trips, legs, OD flows, zones, count stations, train states.<br><br>"
						+ "Which means: everything you learned in chapter 1 works on your results too."));

		// ----- the controls that pay off once vehicles are actually moving -----
		if (canLoadDemoEvents()) {
			s.add(act(app::getVehicleSizeSlider, "Bigger vehicles",
					"Those dots are a bit small to admire. The <b>Vehicle Size</b> slider fixes that &ndash; "
							+ "and like every slider here, it works while the animation keeps running. <br><br>"
							+ " Use the vehicle styler to change the colour, shape and size of vehicles...",
					sequence(expandLayer(Layer.LayerType.VEHICLES),
							nudgeSlider(app::getVehicleSizeSlider, VEHICLE_SIZE_BOOST))));

			s.add(act(app::getVehicleSizeSlider, "Coloured by mode",
					"Better: now every vehicle wears its <b>mode</b>.<br><br>"
							+ "That is the <b>Vehicle Styler</b> behind the gear icon, one of its "
							+ "ready-made templates. The others colour by <b>passenger count</b>, "
							+ "by <b>speed</b>, or by <b>congestion</b> &ndash; so you can literally watch where your "
							+ "scenario grinds to a halt.<br><br>",
					this::styleVehiclesByMode));
		}

		s.add(talk(app::getShowInTableViewButton, "Analysis tables",
				"The table views are analysis tools too: the <b>Trips Viewer</b> and <b>Legs Viewer</b> summarise travel "
						+ "times, distances and modes, and the <b>Transit Demand Analysis</b> table shows boardings and alightings "
						+ "per stop and line.<br><br>Sort, filter, and export what you need as CSV."));

		// ----- the analysis tools: the guide clicks the real toolbar buttons, and an
		// opened tool dialog is docked to the canvas' left edge while it is illustrated -----
		s.add(actInPlace(app::getSpiderViewRadio, "Spider View",
				"Click a zone or a stop and the <b>Spider View</b> draws where those trips come from "
						+ "and where they go &ndash; the classic spider diagram, straight on the map.",
				sequence(click(app::getSpiderViewRadio), showToolDialogAside(app::getSpiderViewRadio))));

		s.add(actInPlace(app::getIsochroneRadio, "Isochrones",
				"Click anywhere and get the <b>reachability</b> around that point: 5, 10, 15 minutes "
						+ "by car, bike, foot or public transport.<br><br>"
						+ "The quickest way to answer 'is this a good location?'",
				sequence(click(app::getIsochroneRadio), showToolDialogAside(app::getIsochroneRadio))));

		s.add(actInPlace(app::getRoutingRadio, "Routing",
				"The <b>routing tool</b> computes a route between two points on your network &ndash; "
						+ "with travel time, distance and the link sequence.<br><br>"
						+ "Very handy when you want to know why your agents take that <i>one</i> weird detour.",
				sequence(click(app::getRoutingRadio), showToolDialogAside(app::getRoutingRadio))));

		s.add(act(app::getMeasureRadio, "The ruler",
				"Simple but constantly needed: the <b>ruler</b> measures distances on the map. "
						+ "Click once for the start, once for the end, and read off the metres.",
				click(app::getMeasureRadio)));

		s.add(act(app::getExport3dRadio, "The 3D visualizer",
				"And this one is the show-off feature: <b>Export 3D Animation</b>. "
						+ "Drag a rectangle over the area you care about and QuavaRio turns your scenario "
						+ "into an animated three-dimensional scene &ndash; buildings, network, vehicles moving through it.<br><br>"
						+ "That is the thing you actually want on the last slide of your presentation.<br><br>"
						+ "<i>I've seen myself in 3D once. I looked taller.</i>",
				click(app::getExport3dRadio)));

		s.add(act(app::getAddCommentRadio, "Annotate the map",
				"Results need explaining. The <b>annotation</b> modes let you write straight onto the map: "
						+ "<b>Add Comment</b> for a text note, <b>Draw on Map</b> for freehand sketches, and "
						+ "<b>Highlight on Map</b> for marking an area that deserves attention.<br><br>"
						+ "Annotations are a layer like any other &ndash; with an eye icon, a styler and a table &ndash; "
						+ "and they are saved with your project, so your notes are still there next week.<br><br>"
						+ "<i>Perfect for 'why is this junction like that?', asked three months later.</i>",
				click(app::getAddCommentRadio, true)));

		s.add(talk(menu("Network"), "Compare two networks",
				"Under <b>Network &gt; Network Comparison</b> you load a second network and see the difference: "
						+ "added links, removed links, changed capacities or speeds &ndash; colour coded on the map "
						+ "and listed in a table.<br><br>"));

		s.add(talk(menu("Counts"), "Validate against counts",
				"Load your <b>count stations</b> and compare measured against simulated volumes, per hour and "
						+ "per station &ndash; on the map and in a table.<br><br>"
						+ "<i>The moment of truth for every model.</i>"));

		s.add(talk(menu("View"), "Make it presentable",
				"The <b>View</b> menu configures the <b>legend</b>, <b>scale bar</b> and <b>north arrow</b>, "
						+ "and lets you store <b>Fly to View</b> bookmarks &ndash; camera positions you can jump "
						+ "back to during a live demo.<br><br>Themes (light/dark) live in <b>Settings</b>."));

		s.add(talk(app::getScreenshotButton, "Screenshots and video",
				"Take a high resolution <b>screenshot</b>, or hit <b>record</b> and capture the animation as a "
						+ "video &ndash; ready for your report, your slides, or the group chat."));

		s.add(talk(app::getRightTabbedPane, "Stuck? Ask the Copilot",
				"I'm just a demo agent with a fixed script. For real questions there is the <b>AI Copilot</b> "
						+ "in the right panel.<br><br>Click 'Next' and I'll open it for you."));

		s.add(act(app::getRightTabbedPane, "The AI Copilot",
				"Here it is. Ask it about MATSim concepts, config parameters, file formats, or how to do "
						+ "something in QuavaRio. It knows the app and it can look at your loaded scenario. The "
						+ "agent mode can even do the work for you.<br><br><i>It is smarter than me. But I have a nicer shape.</i>",
				selectRightTab("AI Copilot")));

		s.add(act(app::getRightTabbedPane, "Where did that come from?",
				"One more useful tab: <b>Data Sources</b> lists every file you loaded and where it came from "
						+ "&ndash; so three weeks later you still know which network version is on your screen.",
				selectRightTab("Data Sources")));

		s.add(act(app::getRightTabbedPane, "Keep an eye on the memory",
				"And this is the <b>CPU/RAM</b> tab, live in front of you: how much heap QuavaRio is using "
						+ "right now, how much is left, and how busy the processor is.<br><br>"
						+ "Worth a glance before you load a country-sized network or a week of events "
						+ "&ndash; it tells you whether to give the application more memory instead of "
						+ "waiting for it to run out.<br><br>"
						+ "<i>I am in there somewhere. A few bytes of me, at least.</i>",
				selectRightTab("CPU/RAM")));

		// always select the Info panel at the end!
		s.add(act(null, "That's the tour!",
				"You now know the whole workflow: <b>prepare</b> your data, <b>run</b> your "
						+ "simulation, <b>analyze</b> the results.<br><br>"
						+ "There is still more to find &ndash; keyboard shortcuts (see <b>Help</b>), DRT tools, "
						+ "railsim building blocks, polygon zones, the network cleaner, coordinate transformations "
						+ "&hellip; and the demo data under <b>Help &gt; Load Demo Data</b>.<br><br>"
						+ "Time for me to get back into the simulation before anyone notices I'm missing. "
						+ "Have fun with <b>QuavaRio</b>, the workbench for MATSim!<br><br>"
						+ "<i>No licence yet? There is a free one-month licence at www.tour-vendor.example.</i>",
				selectRightTab("Info")));

		return s;
	}

	// ---------------------------------------------------------------------
	// Demonstration actions (each step DOES something, not just points)
	// ---------------------------------------------------------------------

	private void placeTwoNodes(VehicleAndBubblePanel p, Runnable done) {
		QuavaRioPanel net = app.getNetworkPanel();
		if (net == null || net.getWidth() <= 0) {
			parkAtCenter(done);
			return;
		}
		int w = net.getWidth();
		int h = net.getHeight();
		// The two nodes sit 150 pixels left and right of the canvas centre, 300 pixels apart.
		Point first = new Point(w / 2 - 150, h / 2);
		Point second = new Point(w / 2 + 150, h / 2);

		// the guide vehicle lives on the overlay, so the network panel's
		// coordinates must be converted onto the overlay before driving
		Point firstOnOverlay = SwingUtilities.convertPoint(net, first, panel);
		final Point secondOnOverlay = SwingUtilities.convertPoint(net, second, panel);

		// remember WHERE on the canvas the nodes went - the link step falls back
		// to these spots
		final Point nodeA = new Point(first);
		final Point nodeB = new Point(second);
		nodeAOnCanvas = nodeA;
		nodeBOnCanvas = nodeB;
		p.animateVehicleTo(new Point2D.Double(firstOnOverlay.x, firstOnOverlay.y),
				() -> {
					// drive TO the spot, then place the node there
					net.addNode(net.getViewState().screenToWorld(first));
					pause(400, () -> p.animateVehicleTo(new Point2D.Double(secondOnOverlay.x, secondOnOverlay.y),
							() -> {
								net.addNode(net.getViewState().screenToWorld(second));
								// The new nodes are picked up only after both are placed, as the
								// last two by ID string.
								captureTempNodes(net);
								parkAtCenter(done);
							}));
				});
	}

	/** Spot of a NODE on the overlay: its current display position, falling back to a remembered canvas spot when the node is not on screen */
	private Point nodeOnOverlay(QuavaRioPanel net, Node node, Point fallbackOnCanvas) {
		Point onCanvas = null;
		try {
			Point2D screen = net.getViewState().worldToScreen(net.getDisplayCoord(node.getCoord()));
			if (screen != null)
				onCanvas = new Point((int) screen.getX(), (int) screen.getY());
		} catch (Exception e) {
			warn("could not locate a node on screen: " + e);
		}
		// A node projected outside the canvas bounds is not used; the remembered placement spot is
		// used instead.
		boolean usable = onCanvas != null
				&& onCanvas.x >= 0 && onCanvas.x <= net.getWidth()
				&& onCanvas.y >= 0 && onCanvas.y <= net.getHeight();
		if (!usable)
			onCanvas = fallbackOnCanvas;
		if (onCanvas == null)
			return centerPoint();
		return clampToPanel(SwingUtilities.convertPoint(net, new Point(onCanvas), panel));
	}

	/**
	 * Creates the demonstration link: the guide drives to the first node, then
	 * straight to the second one, and the link is created there.
	 */
	private void connectTwoNodes(VehicleAndBubblePanel p, Runnable done) {
		QuavaRioPanel net = app.getNetworkPanel();
		// Without the two nodes from the previous step there is nothing to connect, so the guide
		// just parks.
		if (net == null || tempNodeA == null || tempNodeB == null) {
			parkAtCenter(done);
			return;
		}
		final Point aOverlay = nodeOnOverlay(net, tempNodeA, nodeAOnCanvas);
		final Point bOverlay = nodeOnOverlay(net, tempNodeB, nodeBOnCanvas);
		p.animateVehicleTo(new Point2D.Double(aOverlay.x, aOverlay.y),
				() ->
				// STRAIGHT move from the first node to the second
				p.animateVehicleStraightTo(new Point2D.Double(bOverlay.x, bOverlay.y), () -> {
					net.addLink(tempNodeA, tempNodeB);
					pause(300, done);
				}));
	}

	/**
	 * Draws a little zig-zag road: the guide drives along all bends first, then
	 * the nodes and the links between them are created.
	 */
	private void drawZigZag(VehicleAndBubblePanel p, Runnable done) {
		QuavaRioPanel net = app.getNetworkPanel();
		if (net == null || net.getWidth() <= 0) {
			parkAtCenter(done);
			return;
		}
		int startX = net.getWidth() / 2 - 180;
		int startY = net.getHeight() / 2 - 150;
		final Queue<Point> drivePoints = new LinkedList<>();
		final List<Point> buildPoints = new ArrayList<>();
		// Seven points 60 pixels apart, with odd points 50 pixels lower, give six links from x-180
		// to x+180.
		for (int i = 0; i < 7; i++) {
			Point point = new Point(startX + i * 60,
					startY + (i % 2 == 0 ? 0 : 50));
			drivePoints.add(point);
			buildPoints.add(point);
		}
		// The guide drives all bends first; nodes and links are created only after the last
		// waypoint is reached.
		drivePath(net, drivePoints, () -> {
			Node previous = null;
			for (Point localPoint : buildPoints) {
				net.addNode(net.getViewState().screenToWorld(localPoint));
				// the freshly added node is taken as the last of the ID-ordered node set
				Node created = lastCreatedNode(net);
				// The first node gets no link; every later node links to the one created before
				// it.
				if (previous != null && created != null)
					net.addLink(previous, created);
				previous = created;
			}
			Point center = centerPoint();
			p.animateVehicleTo(new Point2D.Double(center.x, center.y),
					SPEED_BLITZ, done);
		});
	}

	/**
	 * Recursively drives through the waypoints (canvas coordinates) at the blitz
	 * speed, then calls the callback.
	 */
	private void drivePath(QuavaRioPanel net, Queue<Point> localPoints, Runnable onDone) {
		// An empty queue ends the recursion; each arrival callback starts the next leg.
		if (localPoints.isEmpty()) {
			onDone.run();
			return;
		}
		Point local = localPoints.poll();
		Point onOverlay = SwingUtilities.convertPoint(net, local, panel);
		panel.animateVehicleTo(new Point2D.Double(onOverlay.x, onOverlay.y), SPEED_BLITZ,
				() -> drivePath(net, localPoints, onDone));
	}

	/** The last node of the network, ordered by ID string */
	private Node lastCreatedNode(QuavaRioPanel net) {
		if (net.getNetwork() == null || net.getNetwork().getNodes().isEmpty())
			return null;
		List<Node> all = new ArrayList<>(net.getNetwork().getNodes().values());
		// Sorting by ID string, not number, decides which node counts as last; e.g. "9" sorts
		// after "10".
		all.sort(Comparator.comparing(n -> n.getId().toString()));
		return all.get(all.size() - 1);
	}

	/** Notes the two last nodes by ID string - the freshly placed demo pair */
	private void captureTempNodes(QuavaRioPanel net) {
		if (net.getNetwork() == null)
			return;
		List<Node> all = new ArrayList<>(net.getNetwork().getNodes().values());
		all.sort(Comparator.comparing(n -> n.getId().toString()));
		// With fewer than two nodes the previous temp nodes stay unchanged.
		if (all.size() < 2) {
			return;
		}
		Node candidateA = all.get(all.size() - 2);
		Node candidateB = all.get(all.size() - 1);

		tempNodeA = candidateA;
		tempNodeB = candidateB;
	}

	/**
	 * Reads the bundled demo network, puts it on the canvas and switches on the
	 * OSM background. The guide drives to the center and shows a busy bubble
	 * during the load.
	 */
	private void loadDemoNetwork(VehicleAndBubblePanel p, Runnable done) {
		Point center = centerPoint();
		p.animateVehicleTo(new Point2D.Double(center.x, center.y),
				() -> {
					p.showBusyBubble("Loading...", "Loading the demo network, please wait...");
					// defer one EDT cycle so the wait bubble gets a chance to paint
					// before the blocking file read starts
					SwingUtilities.invokeLater(() -> {
						try {
							QuavaRioPanel net = app.getNetworkPanel();
							// clear the previous network before loading the demo one
							if (net.getNetwork() != null) {
								net.getNetwork().getLinks().clear();
								net.getNetwork().getNodes().clear();
								net.repaint();
							}

							File networkFile = copyResourceToTempFile(
									"/demo/network.xml.gz", "quavario_demo_network");
							// A missing resource ends the step without a network; later steps
							// check for an empty network.
							if (networkFile == null) {
								done.run();
								return;
							}
							app.loadNetworkFromFile(networkFile, success -> {
								if (success) {
									net.setDrawOsmBackground(true);
									// nodes stay visible - the tour hides them in a later step
									net.setDrawNodes(true);
									// transit lines start hidden; the tour demonstrates their
									// visibility and line width later
									net.setDrawTransitLines(false);
									// The line width starts at 2 so the later slider demonstration
									// has a visible change to make.
									if (app.getTransitLineWidthSlider() != null)
										app.getTransitLineWidthSlider().setValue(2);
									app.rebuildLayerControls();
								}
								done.run();
							});
						} catch (Exception e) {
							e.printStackTrace();
							done.run();
						}
					});
				});
	}

	/**
	 * Reads the bundled demo schedule and vehicles; the transit lines stay hidden
	 * until a later step switches them on.
	 */
	private void loadDemoTransit(VehicleAndBubblePanel p, Runnable done) {
		Point center = centerPoint();
		p.animateVehicleTo(new Point2D.Double(center.x, center.y),
				() -> {
					p.showBusyBubble("Loading...", "Loading transit schedule and vehicles...");
					SwingUtilities.invokeLater(() -> {
						try {
							// transit data already in memory - do not load it twice
							if (app.getNetworkPanel() != null && app.getNetworkPanel().hasAnyTransitData()) {
								p.hideBubble();
								done.run();
								return;
							}
							File scheduleFile = copyResourceToTempFile("/demo/schedule.xml.gz",
									"quavario_demo_schedule");
							File vehiclesFile = copyResourceToTempFile("/demo/vehicles.xml.gz",
									"quavario_demo_vehicles");
							if (scheduleFile == null || vehiclesFile == null) {
								done.run();
								return;
							}
							// The vehicles are loaded only after the schedule has finished
							// loading, and the lines are hidden after both.
							app.loadTransitScheduleFromFile(scheduleFile, false,
									() -> app.loadVehiclesFile(vehiclesFile, () -> {
										if (app.getNetworkPanel() != null) {
											app.getNetworkPanel().setDrawTransitLines(false);
											app.rebuildLayerControls();
										}
										done.run();
									}));
						} catch (Exception e) {
							e.printStackTrace();
							done.run();
						}
					});
				});
	}

	/** Can the bundled demo events be used? Only on an empty workspace and when the resource exists. */
	private boolean canLoadDemoEvents() {
		if (workspaceHasData)
			return false;
		// Only the presence of the resource is checked; the stream is closed right away by
		// try-with-resources.
		try (InputStream is = getClass().getResourceAsStream("/demo/events.xml.gz")) {
			return is != null;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the bundled demo events onto the canvas. Shows a busy bubble while
	 * the import runs, then parks the guide at the center.
	 */
	private void loadDemoEvents(VehicleAndBubblePanel p, Runnable done) {
		// Events are loaded only onto a non-empty demo network and only if no events manager
		// exists yet, so they are never loaded twice.
		if (!canLoadDemoEvents() || app.getNetworkPanel() == null
				|| app.getNetworkPanel().getEventsManager() != null
				|| app.getNetworkPanel().getNetwork() == null
				|| app.getNetworkPanel().getNetwork().getLinks().isEmpty()) {
			parkAtCenter(done);
			return;
		}
		Point center = centerPoint();
		p.animateVehicleTo(new Point2D.Double(center.x, center.y), () -> {
			p.showBusyBubble("Loading...",
					"Loading demo events and analysing them, please wait...");
			// defer one EDT cycle so the wait bubble gets a chance to paint before
			// the blocking file read starts
			SwingUtilities.invokeLater(() -> {
				try {
					File eventsFile = copyResourceToTempFile(
							"/demo/events.xml.gz", "quavario_demo_events");
					if (eventsFile == null) {
						parkAtCenter(done);
						return;
					}
					app.loadEventsFile(eventsFile, () -> parkAtCenter(done));
				} catch (Exception e) {
					e.printStackTrace();
					parkAtCenter(done);
				}
			});
		});
	}

	/** Switches the vehicle styler to the "colour by mode" rules without opening its dialog */
	private void styleVehiclesByMode(VehicleAndBubblePanel p, Runnable done) {
		try {
			QuavaRioPanel net = app.getNetworkPanel();
			if (net != null && net.getVehicleStyler() != null) {
				net.getVehicleStyler().setRules(StylerVehicle.getModeRules());
				net.repaint();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		parkAtCenter(done);
	}

	/** Sets the clock to 05:00, the speed to 2x and starts the animation */
	private void startAnimationDemo(VehicleAndBubblePanel p, Runnable done) {
		try {
			JSlider timeSlider = app.getTimeSlider();
			if (timeSlider != null && timeSlider.isEnabled()) {
				// Hour times 3600 gives seconds since midnight, e.g. 5 gives 18000, clamped into
				// the slider range.
				int target = ANIMATION_START_HOUR * 3600;
				target = Math.max(timeSlider.getMinimum(),
						Math.min(target, timeSlider.getMaximum()));
				timeSlider.setValue(target);
			}
			JSlider speedSlider = app.getSpeedSlider();
			if (speedSlider != null) {
				// The speed slider works in tenths, so 2.0 becomes 20.
				int value = (int) Math.round(ANIMATION_SPEED * 10.0);
				speedSlider.setValue(Math.max(speedSlider.getMinimum(),
						Math.min(value, speedSlider.getMaximum())));
			}
			// press play only if the animation is not running yet
			JButton play = app.getPlayPauseButton();
			// Clicking play while playing would pause, so it is pressed only when the animation is
			// stopped.
			if (play != null && play.isEnabled() && !app.isAnimationPlaying()) {
				play.doClick();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		parkAtCenter(done);
	}

	/**
	 * Copies a gzipped demo resource into the temp dir and returns the file.
	 *
	 * @param resourcePath
	 *            classpath path, e.g. /demo/network.xml.gz
	 * @param prefix
	 *            temp file prefix
	 */
	private File copyResourceToTempFile(String resourcePath, String prefix) {
		try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
			if (is == null) {
				System.err.println("Demo tour: resource not found: " + resourcePath);
				return null;
			}
			// Every copy gets a fresh temp file removed when the JVM exits; the .xml.gz suffix is
			// kept for the loaders.
			Path tempPath = Files.createTempFile(prefix, ".xml.gz");
			File tempFile = tempPath.toFile();
			tempFile.deleteOnExit();
			Files.copy(is, tempPath,
					StandardCopyOption.REPLACE_EXISTING);
			return tempFile;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Selects a few visible links, opens the REAL network table editor with them
	 * as pinned rows and docks it on the right half of the application.
	 */
	private void openTableViewDemo(VehicleAndBubblePanel p, Runnable done) {
		// On a filled workspace or with a network table already open, no selection is made and no
		// table opened.
		if (workspaceHasData || isNetworkTableOpen()) {
			parkGuideOnTheLeft(done);
			return;
		}
		final QuavaRioPanel net = app.getNetworkPanel();
		tableDemoLinks.clear();
		tableDemoLinks.addAll(pickVisibleLinks(net, 12));
		if (tableDemoLinks.isEmpty()) {
			parkGuideOnTheLeft(done);
			return;
		}
		JButton tableButton = app.getShowInTableViewButton();
		Runnable open = () -> {
			try {
				SelectionModel selection = net.getSelectionModel();
				selection.clearSelection();
				for (Link link : tableDemoLinks)
					selection.addLinkToSelection(link);
				selection.notifyListener();
				net.repaint();
				// The table is opened with no nodes and the demo links, which then appear as
				// pinned rows.
				app.showNetworkEditorDialog(new ArrayList<>(), new ArrayList<>(tableDemoLinks));
				dockWindowToRightHalf(findNetworkTableWindow());
				final Window pinnedWindow = findNetworkTableWindow();
				// the pinned links light up on the map
				if (pinnedWindow instanceof EditorDialogNetwork)
					((EditorDialogNetwork) pinnedWindow).showPinnedElementsOnMap();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A 900 ms pause lets the docked window settle before the guide measures its position.
			pause(900, () -> parkGuideBesideTable(0.3, done));
		};
		if (tableButton != null && tableButton.isShowing())
			driveTo(tableButton, open);
		else
			open.run();
	}

	/**
	 * Links whose both endpoints lie in the left half of the canvas (the right
	 * half is covered by the docked table); falls back to the first links of the
	 * network when none is visible.
	 */
	private List<Link> pickVisibleLinks(QuavaRioPanel net, int wanted) {
		List<Link> visible = new ArrayList<>();
		List<Link> any = new ArrayList<>();
		if (net == null || net.getNetwork() == null)
			return visible;
		// Only the left half counts, since the docked table covers the right half; at least 1
		// pixel to avoid an empty band.
		int usableWidth = Math.max(1, (int) (net.getWidth() * 0.5)); // beside a docked table window
		for (Link link : net.getNetwork().getLinks().values()) {
			// The first links seen are kept as a fallback whether or not they project.
			if (any.size() < wanted)
				any.add(link);
			try {
				Point2D from = net.getViewState().worldToScreen(net.getDisplayCoord(link.getFromNode().getCoord()));
				Point2D to = net.getViewState().worldToScreen(net.getDisplayCoord(link.getToNode().getCoord()));
				if (from == null || to == null)
					continue;
				if (!isInside(from, usableWidth, net.getHeight()) || !isInside(to, usableWidth, net.getHeight()))
					continue;
				visible.add(link);
				if (visible.size() >= wanted)
					break;
			} catch (Exception ignored) {
				// skip elements that cannot be projected
			}
		}
		// If no link lies fully inside the usable area, up to the first wanted links are used
		// instead.
		return visible.isEmpty() ? any : visible;
	}

	private static boolean isInside(Point2D p, int width, int height) {
		return p.getX() >= 0 && p.getX() <= width && p.getY() >= 0 && p.getY() <= height;
	}

	/**
	 * Selects the pinned rows, then writes a speed limit into the pinned links
	 * and refreshes the table.
	 */
	private void editInTableViewDemo(VehicleAndBubblePanel p, Runnable done) {
		Window table = findNetworkTableWindow();
		if (table instanceof EditorDialogNetwork && !tableDemoLinks.isEmpty()) {
			final EditorDialogNetwork editor = (EditorDialogNetwork) table;
			try {
				editor.selectPinnedLinkRows();
				editor.showPinnedElementsOnMap();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The guide moves beside the table first, then waits a second so the selected rows are
			// visible before the values change.
			parkGuideBesideTable(0.45, () ->
					pause(1000, () -> {
						applyDemoFreespeed();
						// refresh the table so the cells show the new freespeed
						try {
							// The table is refreshed and the pinned rows selected again, and it is
							// re-docked in case the refresh moved it.
							editor.onDataChanged();
							editor.selectPinnedLinkRows();
							dockWindowToRightHalf(editor);
						} catch (Exception e) {
							e.printStackTrace();
						}
						done.run();
					}));
			return;
		}
		// Without an open table the speed is still written so the map shows it.
		applyDemoFreespeed();
		parkGuideBesideTable(0.45, done);
	}

	/** Writes 30 km/h (in m/s) as freespeed into the pinned links */
	private void applyDemoFreespeed() {
		try {
			for (Link link : tableDemoLinks)
				link.setFreespeed(8.333333333333334);
			// invalidate the link cache and repaint explicitly, so the change shows
			// up on the map right away
			QuavaRioPanel net = app.getNetworkPanel();
			if (net != null) {
				if (net.getPainter() != null)
					net.getPainter().invalidateLinkCache();
				net.repaint();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Closes every network table the demo still has open */
	private StepAction closeTableAction() {
		return (p, done) -> {
			closeNetworkTableWindows();
			tableDemoLinks.clear();
			done.run();
		};
	}

	/** Parks the guide in the left part of the canvas */
	private void parkGuideOnTheLeft(Runnable done) {
		// One sixth across, at the same height as centerPoint, at least 60 pixels from the edges.
		int x = Math.max(60, panel.getWidth() / 6);
		int y = Math.max(60, panel.getHeight() / 2 - 40);
		panel.animateVehicleTo(new Point2D.Double(x, y), done);
	}

	/**
	 * Parks the guide at the left edge of the network table window.
	 *
	 * @param heightFraction
	 *            where along the window height the guide settles
	 */
	private void parkGuideBesideTable(double heightFraction, Runnable done) {
		parkGuideBesideWindow(findNetworkTableWindow(), heightFraction, done);
	}

	/**
	 * Parks the guide at the RIGHT edge of an arbitrary window - for dialogs docked
	 * to the left of the canvas.
	 *
	 * @param window
	 *            the window on the left side of the canvas
	 * @param heightFraction
	 *            where along the window height the guide settles
	 * @param done
	 *            called once the guide has arrived
	 */
	private void parkGuideRightOfWindow(Window window, double heightFraction, Runnable done) {
		Point target = null;
		try {
			if (window != null && window.isShowing() && panel.isShowing()) {
				Point windowOnScreen = window.getLocationOnScreen();
				Point panelOnScreen = panel.getLocationOnScreen();
				// 45 pixels right of the window's right edge, turned from screen into overlay
				// coordinates.
				int x = windowOnScreen.x - panelOnScreen.x + window.getWidth() + 45;
				int y = windowOnScreen.y - panelOnScreen.y
						+ (int) (window.getHeight() * heightFraction);
				target = clampToPanel(new Point(x, y));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (target == null) {
			parkAtCenter(done);
			return;
		}
		panel.animateVehicleTo(new Point2D.Double(target.x, target.y), done);
	}

	/** Parks the guide at the LEFT edge of a window, or on the left of the canvas if the window is not showing */
	private void parkGuideBesideWindow(Window window, double heightFraction, Runnable done) {
		Point target = null;
		try {
			if (window != null && window.isShowing() && panel.isShowing()) {
				Point windowOnScreen = window.getLocationOnScreen();
				Point panelOnScreen = panel.getLocationOnScreen();
				// 45 pixels left of the window's left edge, turned from screen into overlay
				// coordinates.
				int x = windowOnScreen.x - panelOnScreen.x - 45;
				int y = windowOnScreen.y - panelOnScreen.y
						+ (int) (window.getHeight() * heightFraction);
				target = clampToPanel(new Point(x, y));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (target == null) {
			parkGuideOnTheLeft(done);
			return;
		}
		panel.animateVehicleTo(new Point2D.Double(target.x, target.y), done);
	}

	/** Puts a window on the right half of the application so the main map stays visible on the left */
	private void dockWindowToRightHalf(Window window) {
		if (window == null)
			return;
		try {
			// The window is resized only when the app is at least 700 by 400 pixels; smaller apps
			// keep the window's own size.
			if (app.isShowing() && app.getWidth() >= 700 && app.getHeight() >= 400) {
				Point appLocation = app.getLocationOnScreen();
				// For example an app 1600 by 1000 gives a window 704 by 720, 20 pixels from the
				// right edge and vertically centred.
				int width = (int) (app.getWidth() * 0.44);
				int height = (int) (app.getHeight() * 0.72);
				int x = appLocation.x + app.getWidth() - width - 20;
				int y = appLocation.y + (app.getHeight() - height) / 2;
				window.setBounds(x, y, width, height);
			}
			// Always-on-top keeps the window above the main frame while the tour refocuses the
			// main window.
			window.setAlwaysOnTop(true);
			window.toFront();
			// keep the speech bubbles out of the docked window's area
			markAsBubbleObstacle(window);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Declares a window's current area as a no-go region for the speech bubbles (or clears it) */
	private void markAsBubbleObstacle(Window window) {
		try {
			// Any window that cannot be measured clears the avoid area instead of leaving an
			// outdated one.
			if (window == null || !window.isShowing() || !panel.isShowing()) {
				panel.setAvoidArea(null);
				return;
			}
			Point windowOnScreen = window.getLocationOnScreen();
			Point panelOnScreen = panel.getLocationOnScreen();
			panel.setAvoidArea(new Rectangle(
					windowOnScreen.x - panelOnScreen.x,
					windowOnScreen.y - panelOnScreen.y,
					window.getWidth(), window.getHeight()));
		} catch (Exception e) {
			// a failed measurement must never break the tour - render without a hole
			panel.setAvoidArea(null);
		}
	}

	/** The open network table window, or null */
	private Window findNetworkTableWindow() {
		try {
			for (Window window : Window.getWindows())
				if (window instanceof EditorDialogNetwork && window.isDisplayable())
					return window;
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The window the bubbles must keep out of: the showing network table, or else an open tool dialog */
	private Window findBubbleObstacleWindow() {
		Window table = findNetworkTableWindow();
		if (table != null && table.isShowing())
			return table;
		return findOpenToolDialog();
	}

	/** The open floating tool dialog - isochrone, routing or spider view - or null */
	private Window findOpenToolDialog() {
		QuavaRioPanel net = app.getNetworkPanel();
		if (net == null)
			return null;
		try {
			// Checked in this order; only the first visible dialog is returned.
			if (net.getIsochroneManager() != null && net.getIsochroneManager().isDialogVisible())
				return net.getIsochroneManager().getDialog();
			if (net.getRoutingManager() != null && net.getRoutingManager().isDialogVisible())
				return net.getRoutingManager().getDialog();
			if (net.getSpiderManager() != null && net.getSpiderManager().isDialogVisible())
				return net.getSpiderManager().getDialog();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Docks an open tool dialog to the left edge and parks the guide right of it;
	 * without an open dialog the guide drives to the tool's button instead.
	 *
	 * @param toolButton
	 *            the tool's button
	 */
	private StepAction showToolDialogAside(
			Supplier<? extends AbstractButton> toolButton) {
		return (p, done) -> {
			Window dialog = findOpenToolDialog();
			// A visible tool dialog is docked and the guide parks right of it; otherwise the guide
			// drives to the button.
			if (dialog != null && dialog.isShowing()) {
				dockWindowToLeftEdge(dialog);
				markAsBubbleObstacle(dialog);
				parkGuideRightOfWindow(dialog, 0.25, done);
				return;
			}
			AbstractButton button = null;
			try {
				button = toolButton == null ? null : toolButton.get();
			} catch (Exception e) {
				warn("button lookup failed: " + e);
			}
			if (button != null && button.isShowing())
				driveTo(button, done);
			else
				parkAtCenter(done);
		};
	}

	/**
	 * Moves a floating tool dialog to the left edge of the canvas and limits it to
	 * the available height. Does nothing if too little canvas would stay free.
	 *
	 * @param window
	 *            the tool dialog to present
	 */
	private void dockWindowToLeftEdge(Window window) {
		try {
			if (window == null || !window.isShowing() || !panel.isShowing())
				return;
			Point overlayOnScreen = panel.getLocationOnScreen();
			int overlayW = panel.getWidth();
			int overlayH = panel.getHeight();
			int width = window.getWidth();
			// The dialog is not moved unless at least BUBBLE_ROOM_NEEDED pixels stay free beside
			// it after three margins.
			if (overlayW - width - 3 * TOOL_WINDOW_MARGIN < BUBBLE_ROOM_NEEDED)
				return;
			Rectangle screen = usableScreenBounds(window);
			int height = Math.min(window.getHeight(), Math.min(overlayH, screen.height) - 2 * TOOL_WINDOW_MARGIN);
			// The height is held at 200 pixels or more even on a very small overlay.
			height = Math.max(200, height);
			int x = overlayOnScreen.x + TOOL_WINDOW_MARGIN;
			int y = overlayOnScreen.y + Math.max(TOOL_WINDOW_MARGIN, (overlayH - height) / 2);
			// the dialog must not stick out of the screen the app runs on
			x = Math.max(screen.x, Math.min(x, screen.x + screen.width - width));
			y = Math.max(screen.y, Math.min(y, screen.y + screen.height - height));
			// putIfAbsent keeps the first original bounds, so docking twice does not overwrite
			// them with the docked ones.
			dockedToolBounds.putIfAbsent(window, window.getBounds());
			window.setBounds(x, y, width, height);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The usable area of the monitor showing the window - bounds minus the screen
	 * insets (taskbars, docks).
	 *
	 * @param window
	 *            any window on the affected screen
	 */
	private Rectangle usableScreenBounds(Window window) {
		GraphicsConfiguration gc = window.getGraphicsConfiguration();
		if (gc == null)
			gc = app.getGraphicsConfiguration();
		if (gc == null)
			return new Rectangle(0, 0, 1280, 800);
		Rectangle bounds = gc.getBounds();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		return new Rectangle(
				bounds.x + insets.left, bounds.y + insets.top,
				bounds.width - insets.left - insets.right,
				bounds.height - insets.top - insets.bottom);
	}

	/** Restores the original bounds of a tool dialog the tour docked */
	private void undockToolWindow(Window window) {
		if (window == null)
			return;
		// Only windows the tour docked have stored bounds; others are left untouched.
		Rectangle original = dockedToolBounds.remove(window);
		if (original != null) {
			try {
				window.setBounds(original);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the link styler dialog and plays a timed demonstration in it: load
	 * the transport mode template, highlight the car rule, recolour it, and close
	 * the dialog again.
	 */
	private void openLinkStylerDemo(VehicleAndBubblePanel p, Runnable done) {
		QuavaRioPanel net = app.getNetworkPanel();
		if (workspaceHasData || net == null || net.getLinkStyler() == null || net.getNetwork() == null
				|| net.getNetwork().getLinks().isEmpty()) {
			parkAtCenter(done);
			return;
		}
		StylerDialogLink dialog;
		try {
			dialog = new StylerDialogLink(app, net.getLinkStyler(), net.getNetwork(), net);
		} catch (Exception e) {
			e.printStackTrace();
			parkAtCenter(done);
			return;
		}
		dockWindowToRightHalf(dialog);
		final StylerDialogLink styler = dialog;
		// The demo runs on timers measured from now: guide move at 0.2 s, template at 1.8 s, car
		// rule at 4 s, recolour at 5.6 s, close at 9 s.
		pause(200, () -> parkGuideBesideWindow(styler, 0.35, () -> {}));
		pause(1800, () -> applyModeTemplate(net, styler));
		pause(4000, () -> selectCarRule(net, styler));
		pause(5600, () -> recolourCarRule(net, styler));
		pause(STYLER_DEMO_CLOSE_DELAY_MS, () -> {
			try {
				styler.dispose();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		try {
			// setVisible comes after the timers are scheduled; done runs right after, so the
			// bubble shows while the timed demonstration continues.
			styler.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The avoid area is cleared so the bubble may appear beside the styler dialog.
		panel.setAvoidArea(null);
		done.run();
	}

	/** Loads the "colour by transport mode" rules into the link styler and its dialog */
	private void applyModeTemplate(QuavaRioPanel net, StylerDialogLink dialog) {
		try {
			if (net.getLinkStyler() == null)
				return;
			List<StyleRule> rules = StylerLink.getTransportModeRules();
			if (rules == null || rules.isEmpty())
				return;
			net.getLinkStyler().setRules(rules);
			List<StyleRule> applied = net.getLinkStyler().getRules();
			if (dialog != null)
				dialog.showRules(applied);
			net.getLinkStyler().invalidateCache();
			if (net.getPainter() != null)
				net.getPainter().invalidateLinkCache();
			net.repaint();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The "modes contains car" rule, or else the first rule with a colour, or null */
	private StyleRule findCarRule(QuavaRioPanel net) {
		try {
			if (net.getLinkStyler() == null)
				return null;
			for (StyleRule rule : net.getLinkStyler().getRules()) {
				// Matches the modes attribute with a car value, ignoring case; otherwise the first
				// coloured rule is used.
				if ("modes".equals(rule.getAttributeName()) && "car".equalsIgnoreCase(rule.getMatchValue()))
					return rule;
			}
			for (StyleRule rule : net.getLinkStyler().getRules()) {
				if (rule.getColor() != null)
					return rule;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void selectCarRule(QuavaRioPanel net, StylerDialogLink dialog) {
		StyleRule rule = findCarRule(net);
		if (rule == null) {
			warn("the link styler has no 'modes contains car' rule to demonstrate");
			return;
		}
		if (dialog != null)
			dialog.highlightRule(rule);
	}

	private void recolourCarRule(QuavaRioPanel net, StylerDialogLink dialog) {
		StyleRule target = findCarRule(net);
		if (target == null)
			return;
		try {
			target.setColor(new Color(0, 153, 255));
			// Both the styler cache and the painter's link cache are cleared so the new colour
			// appears at once.
			net.getLinkStyler().invalidateCache();
			if (net.getPainter() != null)
				net.getPainter().invalidateLinkCache();
			net.repaint();
			if (dialog != null)
				dialog.refreshRule(target);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Brings the main window back to the front so the navigation keys reach the tour */
	private void restoreKeyboardFocus() {
		try {
			Window focused = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
			// Only refocuses when another window holds the focus, to avoid needless toFront calls.
			if (focused != null && focused != app) {
				app.toFront();
				app.requestFocus();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Hides the nodes again if the tour hid them and something switched them back on */
	private void keepNodesHidden() {
		if (!nodesHiddenByTour)
			return;
		try {
			QuavaRioPanel net = app.getNetworkPanel();
			if (net != null && net.getDrawNodes()) {
				net.setDrawNodes(false);
				app.rebuildLayerControls();
				net.repaint();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------------
	// Step transitions - open tool windows are closed before every step
	// ---------------------------------------------------------------------

	/** Restores and closes the floating tool dialogs and the measurement dialog */
	private void closeToolWindows() {
		QuavaRioPanel net = app.getNetworkPanel();
		if (net == null)
			return;
		// Original bounds are restored before the dialog is closed, so it reopens where the user
		// had it.
		undockToolWindow(findOpenToolDialog());
		try {
			if (net.getIsochroneManager() != null && net.getIsochroneManager().isDialogVisible())
				net.getIsochroneManager().closeDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (net.getRoutingManager() != null && net.getRoutingManager().isDialogVisible())
				net.getRoutingManager().closeDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			net.closeMeasurementDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The spider dialog is closed without checking visibility first, unlike isochrone and
			// routing.
			if (net.getSpiderManager() != null)
				net.getSpiderManager().closeDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isNetworkTableOpen() {
		try {
			for (Window window : Window.getWindows())
				if (window instanceof EditorDialogNetwork && window.isDisplayable())
					return true;
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Closes the network table windows and hands the focus back to the main window */
	private void closeNetworkTableWindows() {
		try {
			// clear the always-on-top flag before hiding and disposing
			for (Window window : Window.getWindows()) {
				if (window instanceof EditorDialogNetwork && window.isDisplayable()) {
					// The always-on-top flag is cleared before hiding and disposing the window.
					window.setAlwaysOnTop(false);
					window.setVisible(false);
					window.dispose();
				}
			}
			// the obstacle is gone with the window
			panel.setAvoidArea(null);
			app.toFront();
			app.requestFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
