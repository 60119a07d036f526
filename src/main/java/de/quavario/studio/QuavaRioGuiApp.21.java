/*
 * Ties events layers to the network and transit layers held by the panel, keeps per-layer display
 * controls in step with those layers, builds nonlinear sliders, and starts further application
 * processes. An imported events file gets a target layer from askForEventsTargetLayer, and
 * bindEventsLayerToScenario links that layer to a network and a schedule, by default or by asking
 * the user. discardFreshEventsLayer undoes the creation of a layer that was newly added. Restored
 * layers are matched by saved names, and then network run pointers are re-resolved. The slider and
 * combo-box maps are keyed by events layer id, and layerOrder is re-read from the panel after
 * every key sync.
 */
package de.quavario.studio;

import com.formdev.flatlaf.ui.FlatSliderUI;
import de.quavario.analysis.EventsProcessing;
import de.quavario.analysis.VehicleMovementHandler;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.transit.TransitManager;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.event.ChangeListener;

public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	private QuavaRioPanel networkPanel;

	/**
	 * Starts from the panel's edit layers and switches to the first layer whose name equals the
	 * saved one. With no match the edit layer is kept, and with no edit layer either the id stays
	 * unset. Run pointers are resolved last, since this layer may be the run that a pending
	 * network entry names.
	 */
	private void bindRestoredEventsLayer(EventsProcessing eventsLayer, ScenarioLayersBundle.EventsEntry events) {
		NetworkLayer netTarget = networkPanel.getEditNetworkLayer();
		if (events != null && events.networkLayerName != null) {
			for (NetworkLayer nl : networkPanel.getNetworkLayerObjects()) {
				if (events.networkLayerName.equals(nl.getName())) { netTarget = nl; break; }
			}
		}
		if (netTarget != null) eventsLayer.setNetworkLayerId(netTarget.getLayerId());
		TransitManager transitTarget = networkPanel.getEditTransitLayer();
		if (events != null && events.transitLayerName != null) {
			for (TransitManager tl : networkPanel.getTransitLayers()) {
				if (events.transitLayerName.equals(tl.getName())) { transitTarget = tl; break; }
			}
		}
		if (transitTarget != null) eventsLayer.setTransitLayerId(transitTarget.getLayerId());
		restoreNetworkRunPointers();
	}

	// Maps a network layer's name to the name of the events layer whose run it shows.
	private final Map<String, String> pendingNetworkRunNames = new HashMap<>();
	/**
	 * Gives each network layer with a pending run name the id of the first events layer with that
	 * name. Names that match no events layer leave the pointer untouched. The map is not cleared,
	 * so every later call applies it again.
	 */
	private void restoreNetworkRunPointers() {
		if (pendingNetworkRunNames == null || pendingNetworkRunNames.isEmpty()) return;
		for (NetworkLayer net : networkPanel.getNetworkLayerObjects()) {
			String runName = pendingNetworkRunNames.get(net.getName());
			if (runName == null) continue;
			for (EventsProcessing events : networkPanel.getEventsLayers()) {
				if (runName.equals(events.getName())) {
					net.setRunLayerId(events.getLayerId());
					break;
				}
			}
		}
	}

	/**
	 * Acts only on layers created for this import; an existing layer chosen for replacement is
	 * kept. Its per-layer controls are dropped before the layer itself, so no map keeps an entry
	 * for a removed id.
	 */
	private void discardFreshEventsLayer(EventsProcessing created, boolean wasNewlyAdded) {
		if (!wasNewlyAdded || created == null) return;
		vehicleSizeSliders.remove(created.getLayerId());
		activitySizeSliders.remove(created.getLayerId());
		activityAnimationSliders.remove(created.getLayerId());
		personSizeSliders.remove(created.getLayerId());
		traceSliders.remove(created.getLayerId());
		linkPlacementBoxes.remove(created.getLayerId());
		traceWidthSliders.remove(created.getLayerId());
		networkPanel.removeEventsLayer(created);
		syncEventsLayerKeys();
	}
	private String eventsFileEntryName(EventsProcessing events) {
		// A lone layer that is not explicit is written as plain "Events"; with layers "A" and "B",
		// layer A is written as "Events: A".
		boolean named = networkPanel.getEventsLayers().size() > 1 || events.isExplicit();
		return named ? "Events: " + events.getName() : "Events";
	}
	private void syncEventsLayerKeys() {
		networkPanel.syncEventsLayerKeys();
		// Re-read after the panel's sync so the cached order includes the changed keys.
		layerOrder = networkPanel.getLayerOrder();
	}

	void reattachEventsLayer(EventsProcessing layer) {
		// Network and transit are resolved from the layer's stored ids, and painter caches are
		// dropped because the drawn data depends on the bound layers.
		layer.reattach(networkPanel.networkFor(layer), networkPanel.transitLayerFor(layer));
		networkPanel.getPainter().invalidateEventsCaches();
		refreshDataLayersPanel();
	}

	// With a single candidate, or when not interactive, the edit layer (or else the first candidate)
	// is used; otherwise the user picks. Returns false when the user declines a choice.
	private boolean bindEventsLayerToScenario(EventsProcessing created, File file) {
		// With no network layers the network id stays unset, and likewise for schedules below.
		List<QuavaRioPanel.NetworkLayerRef> nets = networkPanel.getNetworkLayers();
		if (!nets.isEmpty()) {
			if (nets.size() == 1 || !isInteractive()) {
				NetworkLayer active = networkPanel.getEditNetworkLayer();
				created.setNetworkLayerId(active != null ? active.getLayerId() : nets.get(0).id());
			} else if (!bindLayerToNetwork(created, null)) {
				return false;
			}
		}
		List<TransitManager> schedules = networkPanel.getTransitLayers();
		if (!schedules.isEmpty()) {
			if (schedules.size() == 1 || !isInteractive()) {
				TransitManager active = networkPanel.getEditTransitLayer();
				created.setTransitLayerId(active != null ? active.getLayerId() : schedules.get(0).getLayerId());
			} else {
				// The edit schedule is preselected; cancelling yields null, but a network id set
				// above stays set.
				TransitManager chosen = (TransitManager) JOptionPane.showInputDialog(this,
						"Which schedule do the transit vehicles and stops in '" + file.getName() + "' belong to?",
						"Bind Events To Transit Schedule", JOptionPane.QUESTION_MESSAGE, null,
						schedules.toArray(), networkPanel.getEditTransitLayer());
				if (chosen == null) return false;
				created.setTransitLayerId(chosen.getLayerId());
			}
		}
		return true;
	}

	// Default name for an events layer: the file's base name, made distinct from the names of all
	// other events layers except the given one.
	private String eventsLayerNameFor(File file, EventsProcessing except) {
		// The excepted layer's own name is left out, so reloading a layer from a file with its
		// base name need not clash with itself.
		List<String> taken = new ArrayList<>();
		for (EventsProcessing events : networkPanel.getEventsLayers())
			if (events != except) taken.add(events.getName());
		return Layer.uniqueLayerName(fileBaseName(file), taken);
	}

	// Where an imported events file goes. When not interactive a new layer is always added.
	// Returns null when the user dismissed the choice.
	private EventsProcessing askForEventsTargetLayer(File eventsFile) {
		List<EventsProcessing> events = networkPanel.getEventsLayers();
		if (events.isEmpty()) {
			// The first layer is named "1" and marked not explicit, so eventsFileEntryName writes
			// it as plain "Events" while it is alone.
			EventsProcessing fresh = networkPanel.addEventsLayer("1");
			fresh.setExplicit(false);
			return fresh;
		}
		EventsProcessing active = networkPanel.getEditEventsLayer();
		// An edit layer without data is filled directly.
		if (active != null && !active.hasData()) return active;
		if (!isInteractive()) return networkPanel.addEventsLayer(networkPanel.nextEventsLayerName());

		boolean single = events.size() == 1;
		String replaceItem = single
				? "Replace layer " + events.get(0).getDisplayName()
				: "Replace an existing layer...";
		// Index 0 adds a new layer and 1 replaces one; any other result, such as closing the
		// dialog, returns null.
		int choice = askVertically(this, "Load Events",
				"Processed events are already loaded.\nHow should '" + eventsFile.getName() + "' be added?",
				"Add as new layer", replaceItem);
		if (choice == 0) return networkPanel.addEventsLayer(networkPanel.nextEventsLayerName());
		if (choice != 1) return null;
		// With several layers the user picks one, starting at the edit layer; cancelling gives
		// null.
		return single ? events.get(0)
				: (EventsProcessing) JOptionPane.showInputDialog(this,
						"Which layer should '" + eventsFile.getName() + "' replace?",
						"Replace Events Layer", JOptionPane.QUESTION_MESSAGE, null,
						events.toArray(), active);
	}

	/**
	 * Per events layer controls keyed by layer id; any new map of this kind must also be cleared
	 * in discardFreshEventsLayer.
	 */
	private final Map<String, JSlider> vehicleSizeSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> activitySizeSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> activityAnimationSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> personSizeSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> traceSliders = new LinkedHashMap<>();

	private final Map<String, JComboBox<VehicleMovementHandler.LinkPlacement>> linkPlacementBoxes = new LinkedHashMap<>();

	private final Map<String, JSlider> traceWidthSliders = new LinkedHashMap<>();

	private Network network;

	/**
	 * Cached copy of the panel's layer order, refreshed only by syncEventsLayerKeys.
	 */
	private List<Layer.LayerKey> layerOrder;

	// Slider over 0..1000 whose position maps to min..max along a power curve.
	private JSlider createPowerSlider(String title, double min, double max, double currentValue, double power,
			ChangeListener listener) {
		// With min 0, max 10, power 2, a current value of 2.5 gives t 0.25, whose square root 0.5
		// places the knob at 500.
		JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, 1000, powerSliderPosition(currentValue, min, max, power));
		slider.setBorder(BorderFactory.createTitledBorder(title));
		slider.addChangeListener(listener);
		SliderValueEditor.install(slider, title, min, max, pos -> powerSliderValue(pos, min, max, power),
				value -> powerSliderPosition(value, min, max, power));
		slider.setMaximumSize(new Dimension(Short.MAX_VALUE, slider.getPreferredSize().height));
		return slider;
	}

	/**
	 * Inverse of powerSliderPosition: position 500 with min 0, max 10, power 2 gives 10 * 0.5^2 =
	 * 2.5.
	 */
	private double powerSliderValue(int sliderValue, double min, double max, double power) {
		double t = sliderValue / 1000.0;
		return min + (max - min) * Math.pow(t, power);
	}

	private int powerSliderPosition(double value, double min, double max, double power) {
		// The range checks run first, so a value outside min..max is clamped, and min equal to max
		// never reaches the division.
		if (value <= min) return 0;
		if (value >= max) return 1000;
		double t = (value - min) / (max - min);
		int pos = (int) Math.round(Math.pow(t, 1.0 / power) * 1000.0);
		return Math.max(0, Math.min(1000, pos));
	}

	// Slider over 0..1000 centered on zero, mapping to -max..max along a power curve on each side.
	private JSlider createSymmetricPowerSlider(String title, double min, double max, double currentValue, double power,
			ChangeListener listener) {
		// min is passed only to the value editor; the knob itself maps to -max..max, with value 0
		// at position 500.
		JSlider slider = new CenterMarkedSlider(0, 1000, symmetricPowerSliderPosition(currentValue, max, power));
		slider.setBorder(BorderFactory.createTitledBorder(title));
		slider.addChangeListener(listener);
		SliderValueEditor.install(slider, title, min, max, pos -> symmetricPowerSliderValue(pos, max, power),
				value -> symmetricPowerSliderPosition(value, max, power));
		slider.setMaximumSize(new Dimension(Short.MAX_VALUE, slider.getPreferredSize().height));
		return slider;
	}

	/**
	 * With max 4 and power 2, position 750 gives t 0.5 and value 0.25 * 4 = 1.0, and position 250
	 * gives -1.0.
	 */
	private double symmetricPowerSliderValue(int sliderValue, double max, double power) {
		double mid = 500.0;
		double t = (sliderValue - mid) / (1000.0 - mid);
		return Math.signum(t) * Math.pow(Math.abs(t), power) * max;
	}

	private int symmetricPowerSliderPosition(double value, double max, double power) {
		// A max of zero is raised to 0.0001 to avoid dividing by zero; value 0 has signum 0 and
		// lands on 500, and values beyond max clamp to 0 or 1000.
		double t = Math.signum(value) * Math.pow(Math.abs(value) / Math.max(0.0001, max), 1.0 / power);
		double mid = 500.0;
		int pos = (int) Math.round(mid + t * (1000.0 - mid));
		return Math.max(0, Math.min(1000, pos));
	}

	// Horizontal slider with minor ticks and a marked center that snaps while dragging.
	private static class CenterMarkedSlider extends JSlider {
		private static final long serialVersionUID = 1L;
		/**
		 * Over 0..1000 this gives minor ticks every 50 and a snap range of 20, so a drag between
		 * 480 and 520 lands on 500.
		 */
		private static final int TICK_COUNT = 20;
		private static final int SNAP_DIVISOR = 50;

		CenterMarkedSlider(int min, int max, int value) {
			super(JSlider.HORIZONTAL, min, max, value);
			setPaintTicks(true);
			setMinorTickSpacing(Math.max(1, (max - min) / TICK_COUNT));
			setMajorTickSpacing(0);
		}

		@Override
		public void setValue(int n) {
			// Snapping applies only during a drag, so values set in code or typed in stay exact.
			if (getValueIsAdjusting()) {
				int center = (getMinimum() + getMaximum()) / 2;
				int snapRange = Math.max(1, (getMaximum() - getMinimum()) / SNAP_DIVISOR);
				if (Math.abs(n - center) <= snapRange) n = center;
			}
			super.setValue(n);
		}

		@Override
		public void updateUI() {
			super.updateUI();
			// The center-tick UI replaces only the FlatLaf slider UI, so other look and feels keep
			// their own painting.
			if (getUI() instanceof FlatSliderUI) setUI(new CenterTickSliderUI());
		}
	}

	// Paints a major tick at the center of a horizontal slider.
	private static class CenterTickSliderUI extends FlatSliderUI {
		@Override
		public void paintTicks(Graphics g) {
			super.paintTicks(g);
			if (slider.getOrientation() != JSlider.HORIZONTAL) return;
			int x = xPositionForValue((slider.getMinimum() + slider.getMaximum()) / 2);
			g.setColor(tickColor != null ? tickColor : slider.getForeground());
			// The tick is drawn in tick-row coordinates, and the translation is undone so later
			// painting is not shifted.
			g.translate(0, tickRect.y);
			paintMajorTickForHorizSlider(g, tickRect, x);
			g.translate(0, -tickRect.y);
		}
	}

	public boolean editNetworkHasData() {
		// False both when no network is set and when it has no nodes.
		return network != null && network.getNodes() != null && !network.getNodes().isEmpty();
	}

	boolean offersNetworkAssignment() {
		// Like the offers methods below, this depends only on whether the panel has a network
		// loaded.
		return networkPanel.isNetworkLoaded();
	}

	boolean offersServerRun() {
		return networkPanel.isNetworkLoaded();
	}

	boolean offersNewLayerCreation() {
		return networkPanel.isNetworkLoaded();
	}

	boolean offersCountsLoad() {
		return networkPanel.isNetworkLoaded();
	}

	boolean offersLinkAttributeLoad() {
		return networkPanel.isNetworkLoaded();
	}

	void openNewInstance() {
		try {
			List<String> command = newSessionCommand(System.getProperty("os.name"),
					System.getProperty("jpackage.app-path"), System.getProperty("java.home"), getJavaExecutablePath(),
					ManagementFactory.getRuntimeMXBean().getInputArguments(), System.getProperty("java.class.path"),
					QuavaRioGuiApp.class.getCanonicalName());
			// The new process is started but not waited for; only a failure to start it is
			// reported.
			new ProcessBuilder(command).start();
		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Failed to start a new application instance:\n" + e.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	// Command for a fresh instance: the macOS app bundle, the packaged launcher, or else the
	// current JVM without debugger and agent options.
	static List<String> newSessionCommand(String osName, String jpackageAppPath, String javaHome, String javaExecutable,
			List<String> jvmArguments, String classpath, String mainClass) {
		// The OS name is matched case-insensitively, and a null name counts as not macOS.
		boolean mac = osName != null && osName.toLowerCase().contains("mac");
		if (mac) {
			File bundle = macAppBundleOf(jpackageAppPath, javaHome);
			// open -n starts a further instance of the bundle instead of bringing the running one
			// to front.
			if (bundle != null) return List.of("/usr/bin/open", "-n", "-a", bundle.getAbsolutePath());
		}
		// The packaged launcher is used only when its path names an existing file.
		if (jpackageAppPath != null && !jpackageAppPath.isBlank() && new File(jpackageAppPath).isFile()) {
			return List.of(jpackageAppPath);
		}
		List<String> command = new ArrayList<>();
		command.add(javaExecutable);
		if (jvmArguments != null) {
			for (String argument : jvmArguments) {
				// Debugger and agent options are dropped so the new JVM does not start the same
				// agents or debug connection, while other JVM options carry over.
				if (argument.startsWith("-agentlib:") || argument.startsWith("-agentpath:")
						|| argument.startsWith("-javaagent:") || argument.startsWith("-Xrunjdwp")
						|| argument.equals("-Xdebug")) continue;
				command.add(argument);
			}
		}
		command.add("-cp");
		command.add(classpath);
		command.add(mainClass);
		return command;
	}
}
