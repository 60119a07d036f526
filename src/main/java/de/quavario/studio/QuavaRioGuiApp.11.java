/*
 * Drives the main frame's secondary windows and layer-panel controls. It opens or re-focuses the
 * network-comparison, heatmap and person-comparison dialogs, keeping one cached instance of each
 * that is rebuilt once it has been disposed. It builds the control rows for each trips layer
 * (zones, raw trips, OD flows), registering their sliders in maps keyed by layer id. It also
 * tracks which layer rows are collapsed and formats the CRS line of the info panel. Almost every
 * path reads data from networkPanel, changes a layer or manager, then invalidates a painter cache
 * and/or repaints, and finally rebuilds the layer controls when the set of rows changed.
 */
package de.quavario.studio;

import de.quavario.studio.crs.CrsLayer;
import de.quavario.studio.crs.CrsTransforms;
import de.quavario.studio.crs.LayerCrs;
import de.quavario.studio.diffMapNetwork.NetworkComparisonDialog;
import de.quavario.studio.diffMapPersons.EditorDialogPersonComparison;
import de.quavario.studio.diffMapPersons.PersonComparisonDialog;
import de.quavario.studio.diffMapPersons.PersonComparisonManager;
import de.quavario.studio.diffMapTransit.EditorDialogTransitComparisonTable;
import de.quavario.studio.heatmap.HeatmapDialog;
import de.quavario.studio.style.StyleRule;
import de.quavario.studio.style.StylerDialogTripLegCSV;
import de.quavario.studio.tripsLegsFromCsv.TripZoneConfigDialog;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * The frame is a QuavaRioPanel.SelectionListener and the owner passed to every dialog
 * created here, so those dialogs can call back into its public methods.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

	/**
	 * Removes the transit comparison without asking for confirmation, unlike the person
	 * comparison, which confirms first.
	 */
	public void deleteTransitComparisonAction() {
		networkPanel.getTransitComparisonManager().clear();
		networkPanel.getSelectionModel().clearTransitComparisonSelection();
		if (transitComparisonTableDialog != null) {
			transitComparisonTableDialog.dispose();
			// Nulling the field makes the next open of the table build a fresh dialog rather than
			// reuse a disposed one.
			transitComparisonTableDialog = null;
		}
		// The cached overlay must be dropped before the repaint, or the old comparison would still
		// be drawn from the cache; rebuildLayerControls runs first so the panel rows match the
		// cleared state.
		networkPanel.getPainter().invalidateTransitComparisonCache();
		rebuildLayerControls();
		networkPanel.repaint();
	}

	/**
	 * Each dialog field is created lazily, reused while isDisplayable() is true, and replaced with
	 * a new instance once the dialog has been disposed.
	 */
	private NetworkComparisonDialog networkComparisonSetupDialog = null;
	private EditorDialogTransitComparisonTable transitComparisonTableDialog = null;
	private PersonComparisonDialog personComparisonDialog = null;

	/**
	 * Set to null by clearPersonComparison, so a later open always builds a new table around the
	 * current manager.
	 */
	private EditorDialogPersonComparison personComparisonTableDialog = null;

	private QuavaRioPanel networkPanel;
	/**
	 * These four maps are keyed by TripsLayerManager.getLayerId(); building a row again for the
	 * same layer replaces the earlier slider under that id.
	 */
	private final Map<String, JSlider> tripWidthSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> tripZoneOpacitySliders = new LinkedHashMap<>();
	private final Map<String, JSlider> tripFlowWidthSliders = new LinkedHashMap<>();
	private final Map<String, JSlider> tripFlowThresholdSliders = new LinkedHashMap<>();
	private JTextArea infoTextArea;
	private ImageIcon showLayerIcon;
	private ImageIcon hideLayerIcon;
	// ─── Reorderable layer rows ───────────────────────────────────────────────
	// The user-visible ordering of all layer rows.
	private List<Layer.LayerKey> layerOrder;
	// Keyed by LayerKey.id(). Seeded with BACKGROUND_COLOR, which is collapsed
	// by default.
	private final Set<String> collapsedLayers =
			new HashSet<>(Set.of(Layer.LayerKey.of(Layer.LayerType.BACKGROUND_COLOR).id()));
	// Heatmap grid configurator.
	private HeatmapDialog heatmapDialog;

	/**
	 * Open (or focus) the network-comparison setup dialog.
	 */
	public void showNetworkComparisonSetupDialog() {
		// A dialog that was closed by dispose() is no longer displayable, so it is rebuilt here
		// instead of re-showing a dead window.
		if (networkComparisonSetupDialog == null ||
				!networkComparisonSetupDialog.isDisplayable()) {
			networkComparisonSetupDialog = new NetworkComparisonDialog(this);
		}
		networkComparisonSetupDialog.setVisible(true);
		// toFront and requestFocus bring an already visible dialog forward rather than leaving it
		// hidden behind the frame.
		networkComparisonSetupDialog.toFront();
		networkComparisonSetupDialog.requestFocus();
	}

	/**
	 * Open (or focus) the Heatmap grid configurator.
	 */
	public void showHeatmapDialog() {
		if (heatmapDialog == null || !heatmapDialog.isDisplayable()) {
			// rebuildLayerControls is handed over as a callback so the dialog can refresh the
			// layer rows after it adds or changes heatmap layers.
			heatmapDialog = new HeatmapDialog(this, networkPanel, this::rebuildLayerControls);
		}
		// Apply the current look and feel to the dialog
		SwingUtilities.updateComponentTreeUI(heatmapDialog);
		// State may have changed since last opened — make sure the list and actions are in sync
		heatmapDialog.refreshFromModel();
		// Unlike the other dialogs, this one is brought to the front but is not asked to take
		// focus.
		heatmapDialog.setVisible(true);
		heatmapDialog.toFront();
	}

	/**
	 * Open (or focus) the person score comparison setup dialog.
	 */
	public void showPersonComparisonDialog() {
		if (personComparisonDialog == null || !personComparisonDialog.isDisplayable()) {
			personComparisonDialog = new PersonComparisonDialog(this);
		}
		personComparisonDialog.setVisible(true);
		personComparisonDialog.toFront();
		personComparisonDialog.requestFocus();
		// Repaints so the map reflects the comparison overlay state whenever the setup dialog is
		// opened.
		networkPanel.repaint();
	}

	/**
	 * Open (or focus) the per-person score comparison table. Shows an information
	 * dialog if no comparison has been calculated yet.
	 */
	public void showPersonComparisonTableDialog() {
		PersonComparisonManager comparison = networkPanel.getPersonComparisonManager();
		// Both a missing manager and a manager without data lead to the info message, so the table
		// is never built on an empty comparison.
		if (comparison == null || !comparison.hasData()) {
			JOptionPane.showMessageDialog(this,
					"No person score comparison has been calculated yet.\n"
					+ "Open \"Compare Person Scores...\" and calculate one first.",
					"Nothing to show", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// An open table is refreshed in place; only a missing or disposed one is built again
		// around the current manager.
		if (personComparisonTableDialog != null && personComparisonTableDialog.isDisplayable()) {
			personComparisonTableDialog.refreshFromModel();
		} else {
			personComparisonTableDialog = new EditorDialogPersonComparison(this, networkPanel, comparison);
		}
		// setVisible is skipped for a window that is already showing, so only toFront and
		// requestFocus act on it.
		if (!personComparisonTableDialog.isVisible()) {
			personComparisonTableDialog.setVisible(true);
		}
		personComparisonTableDialog.toFront();
		personComparisonTableDialog.requestFocus();
	}

	/**
	 * Called once a fresh comparison has been computed: refreshes an open table
	 * dialog, repaints the overlay, and reports the outcome in the information panel.
	 */
	public void onPersonComparisonComputed() {
		PersonComparisonManager comparison = networkPanel.getPersonComparisonManager();
		// With no manager this returns silently: nothing is refreshed, repainted or appended to
		// the info area.
		if (comparison == null) return;
		// Refresh an open table dialog from the current comparison
		if (personComparisonTableDialog != null && personComparisonTableDialog.isDisplayable()) {
			personComparisonTableDialog.refreshFromModel();
		}
		networkPanel.repaint();
		// Reports three counts from the manager, e.g. "120 persons, 4 without a comparable score,
		// 2 without a location."
		infoTextArea.append("\nPerson score comparison: "
				+ comparison.getRowCount() + " persons, "
				+ comparison.getWithoutScoreCount() + " without a comparable score, "
				+ comparison.getWithoutLocationCount() + " without a location.");
	}

	/**
	 * Called whenever a display setting changed: refresh the open comparison
	 * dialogs and repaint the map.
	 */
	public void onPersonComparisonSettingsChanged() {
		// A settings change calls refreshStatistics on the table, not refreshFromModel, and
		// refreshOverlaySettings on the setup dialog.
		if (personComparisonTableDialog != null && personComparisonTableDialog.isDisplayable()) {
			personComparisonTableDialog.refreshStatistics();
		}
		if (personComparisonDialog != null && personComparisonDialog.isDisplayable()) {
			personComparisonDialog.refreshOverlaySettings();
		}
		networkPanel.repaint();
	}

	/** Delete the person comparison result (with confirmation) and clean up. */
	private void deletePersonComparisonAction() {
		PersonComparisonManager comparison = networkPanel.getPersonComparisonManager();
		if (comparison == null || !comparison.hasData()) {
			JOptionPane.showMessageDialog(this,
					"No person score comparison has been calculated yet.",
					"Nothing to delete", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		int answer = JOptionPane.showConfirmDialog(this,
				"Delete the person score comparison (" + comparison.getRowCount()
				+ " persons)?\nThe two persons-CSV layers it was computed from are kept.",
				"Delete Person Comparison Data",
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Any answer other than Yes cancels, including closing the confirm dialog.
		if (answer != JOptionPane.YES_OPTION) return;
		// This also disposes the setup dialog, so the next "Compare Person Scores" open starts
		// from a new dialog.
		clearPersonComparison();
		networkPanel.repaint();
		infoTextArea.append("\nPerson score comparison deleted.");
	}

	/** Drop the comparison result and any open dialogs that still show it. */
	private void clearPersonComparison() {
		// The manager can be null, so it is cleared only when present; the dialogs below are
		// closed either way.
		if (networkPanel.getPersonComparisonManager() != null) {
			networkPanel.getPersonComparisonManager().clear();
		}
		if (personComparisonTableDialog != null) {
			personComparisonTableDialog.dispose();
			personComparisonTableDialog = null;
		}
		if (personComparisonDialog != null) {
			personComparisonDialog.dispose();
			personComparisonDialog = null;
		}
	}

	/**
	 * Returns null when layerKey.subId() no longer resolves to a trips layer, so callers must
	 * handle a missing row.
	 */
	private JPanel createTripZoneControlPanel(Layer.LayerKey layerKey) {
		TripsLayerManager layer = networkPanel.getTripsLayerById(layerKey.subId());
		if (layer == null) return null;
		// The toggle stores the flag on the layer, repaints, and then re-evaluates the toolbar,
		// because which tools are enabled depends on editNetworkHasData().
		JButton visBtn = createLayerVisibilityButton("Toggle Trip Zones", layer.getDrawZones(), v -> {
			layer.setDrawZones(v);
			networkPanel.repaint();
			// Reconfigure toolbar buttons
			setControlsEnabled(editNetworkHasData());
		});

		// Opacity Slider
        JSlider tripZoneOpacitySlider = UIUtils.clampedSlider(0, 100, (int) (layer.getZoneTransparency() * 100));
        // The slider works in whole percent: a zone transparency of 0.35 starts at position 35,
        // and fractions are truncated by the int cast.
        tripZoneOpacitySlider.setPreferredSize(new Dimension(80, 20));
        // Maps back to a fraction, e.g. 35 -> 0.35f, and only invalidates the trip-layer cache
        // without calling repaint here.
        tripZoneOpacitySlider.addChangeListener(e -> {
            layer.setZoneTransparency(tripZoneOpacitySlider.getValue() / 100f);
            // Invalidate TripLayers cache to re-render with new transparency
            networkPanel.getPainter().invalidateTripLayersCache();
        });
		// A scale of 1.0 lets the exact-value editor work on the same percent numbers the slider
		// holds.
		SliderValueEditor.installScaled(tripZoneOpacitySlider, "Opacity (%)", 1.0);

		// Opacity label + slider
		JPanel sliderPanel = new JPanel(new BorderLayout());
        sliderPanel.add(new JLabel("Opacity:"), BorderLayout.WEST);
        sliderPanel.add(tripZoneOpacitySlider, BorderLayout.CENTER);

		JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
		JComponent styleBtn = createStyleButton(e -> {
			// The cache is invalidated as soon as setVisible returns, so the layer is re-rendered
			// with whatever style the dialog left behind.
			new StylerDialogTripLegCSV(this, layer.getZoneStyler(), networkPanel,
				StyleRule.ElementType.TRIP_ZONE).setVisible(true);
			networkPanel.getPainter().invalidateTripLayersCache();
		});
        ButtonUtils bu = new ButtonUtils();
        // The same config button is built in all three trips rows, and each opens
        // TripZoneConfigDialog for this one layer.
        JButton configBtn = bu.createActionButtonWithIcon(null, "configure.svg", 15);
        configBtn.setToolTipText("Configure Zoning, Grouping & Filters");
        configBtn.setMargin(new Insets(0, 0, 0, 0));
		// Square button style on macOS
        String os = System.getProperty("os.name").toLowerCase();
        // os.name is matched in lowercase, so any value containing "mac" gets the square client
        // property.
        if (os.contains("mac")) {
            configBtn.putClientProperty("JButton.buttonType", "square");
        }
        configBtn.addActionListener(e -> {
			// The frame is passed twice, once as the dialog owner and once as a separate argument
			// of showDialog.
			TripZoneConfigDialog.showDialog(this, networkPanel, this, layer);
        });
        
        JPanel configWrapper = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        configWrapper.add(configBtn);

        right.add(configWrapper);
        right.add(styleBtn);

		JPanel top = new JPanel(new BorderLayout());
		top.add(visBtn, BorderLayout.WEST);
		top.add(right, BorderLayout.EAST);

		// Registered under the layer id so other code can find this layer's opacity slider after
		// the row is built.
		tripZoneOpacitySliders.put(layer.getLayerId(), tripZoneOpacitySlider);
		// The last argument tells rowLabel whether at most one trips layer is loaded, e.g. true
		// with a single CSV layer and false with two.
		JPanel row = createReorderableLayerPanel(layerKey,
				Layer.rowLabel(Layer.LayerType.TRIP_ZONES.toString(), layer.getName(),
						networkPanel.getTripsLayers().size() <= 1),
				top, sliderPanel);
		// The context menu is attached to the whole row, so it applies to that trips layer and not
		// to a single control.
		installTripsLayerContextMenu(row, layer);
		return row;
	}

	private JPanel createTripControlsPanel(Layer.LayerKey layerKey) {
		TripsLayerManager layer = networkPanel.getTripsLayerById(layerKey.subId());
		if (layer == null) return null;
		// Same toggle pattern as the zones row, but it switches drawRaw.
		JButton visBtn = createLayerVisibilityButton("Toggle Raw Trips", layer.getDrawRaw(), v -> {
			layer.setDrawRaw(v);
			networkPanel.repaint();
			// Reconfigure toolbar buttons
			setControlsEnabled(editNetworkHasData());
		});
		JComponent styleBtn = createStyleButton(e -> {
			new StylerDialogTripLegCSV(this, layer.getRawStyler(), networkPanel,
				StyleRule.ElementType.TRIP).setVisible(true);
			networkPanel.getPainter().invalidateTripLayersCache();
		});
        
        // Config button
        ButtonUtils bu = new ButtonUtils();
        // Config button setup is the same as in the zones row: a zero-margin icon button, squared
        // on macOS, that opens the zoning, grouping and filter dialog.
        JButton configBtn = bu.createActionButtonWithIcon(null, "configure.svg", 15); // Use same icon size
        configBtn.setToolTipText("Configure Zoning, Grouping & Filters");
        configBtn.setMargin(new Insets(0, 0, 0, 0));
		// Square button style on macOS
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("mac")) {
            configBtn.putClientProperty("JButton.buttonType", "square");
        }
        configBtn.addActionListener(e -> {
			TripZoneConfigDialog.showDialog(this, networkPanel, this, layer);
        });
        
        JPanel configWrapper = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        configWrapper.add(configBtn);

		// Buttons Panel (Right side of top row)
        JPanel rightButtonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        rightButtonsPanel.add(configWrapper);
		rightButtonsPanel.add(styleBtn);

		// Sliders Area (Bottom, full width)
        JSlider tripWidthSlider = UIUtils.clampedSlider(1, 100, (int) (layer.getWidthScale() * 10));
        // The slider holds the width scale times ten: 2.5 starts at 25, so the 1..100 range covers
        // 0.1..10.0.
        tripWidthSlider.setBorder(BorderFactory.createTitledBorder("Width"));
        tripWidthSlider.addChangeListener(e -> {
			// Divides by ten again, e.g. 25 -> 2.5f, then repaints directly instead of
			// invalidating the trip-layer cache.
			layer.setWidthScale(tripWidthSlider.getValue() / 10f);
			networkPanel.repaint();
        });
		// A scale of 10.0 matches the times-ten mapping, so the exact-value editor can work in
		// real width units.
		SliderValueEditor.installScaled(tripWidthSlider, "Width", 10.0);
		boolean hasData = layer.hasData();
		// Enabled only when the layer has data and raw trips are drawn; the state is set when the
		// row is built.
		tripWidthSlider.setEnabled(hasData && layer.getDrawRaw());

		tripWidthSliders.put(layer.getLayerId(), tripWidthSlider);
		JPanel top = new JPanel(new BorderLayout());
		top.add(visBtn, BorderLayout.WEST);
		top.add(rightButtonsPanel, BorderLayout.EAST);
		JPanel row = createReorderableLayerPanel(layerKey,
				Layer.rowLabel(Layer.LayerType.TRIPS.toString(), layer.getName(),
						networkPanel.getTripsLayers().size() <= 1),
				top, tripWidthSlider);
		installTripsLayerContextMenu(row, layer);
		return row;
	}

	private JPanel createTripFlowControlPanel(Layer.LayerKey layerKey) {
		TripsLayerManager layer = networkPanel.getTripsLayerById(layerKey.subId());
		if (layer == null) return null;
		// Same toggle pattern as the other trips rows, here for drawFlows.
		JButton visBtn = createLayerVisibilityButton("Toggle Trip OD Flows", layer.getDrawFlows(), v -> {
			layer.setDrawFlows(v);
			networkPanel.repaint();
			// Reconfigure toolbar buttons
			setControlsEnabled(editNetworkHasData());
		});
		JComponent styleBtn = createStyleButton(e -> {
			new StylerDialogTripLegCSV(this, layer.getFlowStyler(), networkPanel,
				StyleRule.ElementType.TRIP_FLOW).setVisible(true);
			networkPanel.getPainter().invalidateTripLayersCache();
		});

		// Right side: config button + icon button (horizontal layout)
        ButtonUtils bu = new ButtonUtils();
        JButton configBtn = bu.createActionButtonWithIcon(null, "configure.svg", 15);
        configBtn.setToolTipText("Configure Zoning, Grouping & Filters");
        configBtn.setMargin(new Insets(0, 0, 0, 0));
		// Square button style on macOS
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("mac")) {
            configBtn.putClientProperty("JButton.buttonType", "square");
        }
        configBtn.addActionListener(e -> {
			TripZoneConfigDialog.showDialog(this, networkPanel, this, layer);
        });
        
        JPanel configWrapper = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        configWrapper.add(configBtn);

        // Buttons Panel (Right side of top row)
        JPanel rightButtonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
        rightButtonsPanel.add(configWrapper);
        rightButtonsPanel.add(styleBtn);

		// Sliders Area (Bottom, full width): flow width + minimum-count threshold
        JSlider tripFlowWidthSlider = UIUtils.clampedSlider(1, 50, (int) (layer.getFlowWidthScale() * 10));
        // Uses the same times-ten mapping as the trip width slider, but capped at 50, so it covers
        // 0.1..5.0.
        tripFlowWidthSlider.setBorder(BorderFactory.createTitledBorder("Width"));
        tripFlowWidthSlider.setToolTipText("Scales the visual thickness of flow lines");
        tripFlowWidthSlider.addChangeListener(e -> {
			layer.setFlowWidthScale(tripFlowWidthSlider.getValue() / 10f);
			networkPanel.repaint();
        });
		SliderValueEditor.installScaled(tripFlowWidthSlider, "Width", 10.0);

		// FLOW THRESHOLD = a power-scaled slider (1..100000) PLUS a numeric field:
		// both edit the same value and are kept in sync.
		JTextField tripFlowThresholdField = new JTextField(5);
		tripFlowThresholdField.setToolTipText("Minimum Count direkt eingeben");
		// One-element array so the lambdas below can change it; while it is true the slider
		// listener does not write the text field, which stops the field and slider from updating
		// each other in a loop.
		boolean[] syncingThreshold = {false};
		// The initial value is raised to at least 1, because the power scale starts at 1.0.
		JSlider tripFlowThresholdSlider = createPowerSlider("Minimum Count", 1.0, 100000.0, Math.max(1.0, layer.getMinFlowCount()), 3.0,
				e -> {
					JSlider source = (JSlider) e.getSource();
					// The position is converted with the same min, max and exponent 3.0 that
					// created the slider; if these differ, the label and layer get wrong counts.
					double val = powerSliderValue(source.getValue(), 1.0, 100000.0, 3.0);
					// The count is truncated to int, so the layer only ever gets values that lie
					// exactly on the slider grid when the slider is dragged.
					layer.setMinFlowCount((int) val);
					((TitledBorder) source.getBorder()).setTitle("Minimum Count: " + (int) val);
					source.repaint();
					// When a change came from applyTripThreshold, the flag skips this write so the
					// exact typed value in the field is not replaced by the grid value.
					if (!syncingThreshold[0]) { syncingThreshold[0] = true; tripFlowThresholdField.setText(String.valueOf((int) val)); syncingThreshold[0] = false; }
					networkPanel.getPainter().invalidateTripLayersCache();
				});
		// Grey the field whenever the slider flips enabled
		tripFlowThresholdField.setEnabled(tripFlowThresholdSlider.isEnabled());
		// The field follows every later enabled change of the slider, so the two are always greyed
		// together.
		tripFlowThresholdSlider.addPropertyChangeListener("enabled", evt -> tripFlowThresholdField.setEnabled(tripFlowThresholdSlider.isEnabled()));
		// Seed the label and field from the saved value
		int currentVal = Math.max(1, layer.getMinFlowCount());
		((TitledBorder) tripFlowThresholdSlider.getBorder()).setTitle("Minimum Count: " + currentVal);
		// Seeded with the same value shown in the border title, at least 1.
		tripFlowThresholdField.setText(String.valueOf(currentVal));
		// Applies an exact value (clamped to 1..100000): snaps the slider to its
		// nearest grid point and sets layer, label and field to the exact value.
		// Shared by the field and the slider's exact-value editor.
		IntConsumer applyTripThreshold = typedRaw -> {
			// Out-of-range input is clamped, e.g. 0 -> 1 and 250000 -> 100000.
			int typed = Math.max(1, Math.min(100000, typedRaw));
			// snap the slider to the grid position nearest the typed value
			int best = tripFlowThresholdSlider.getMinimum();
			double bestDiff = Double.MAX_VALUE;
			// Tries every slider position and keeps the one whose power-scaled value is closest to
			// the typed count; the strict < keeps the lowest position on a tie.
			for (int p = tripFlowThresholdSlider.getMinimum(); p <= tripFlowThresholdSlider.getMaximum(); p++) {
				double diff = Math.abs(powerSliderValue(p, 1.0, 100000.0, 3.0) - typed);
				if (diff < bestDiff) { bestDiff = diff; best = p; }
			}
			// setValue can fire the change listener, which writes the grid value to the layer and
			// title; this is why the exact value is written to the layer and title only after this
			// line, so the typed number wins.
			syncingThreshold[0] = true; tripFlowThresholdSlider.setValue(best); syncingThreshold[0] = false;
			// The layer gets the exact typed count, e.g. 137, even when the slider's nearest grid
			// value is a different number.
			layer.setMinFlowCount(typed);
			((TitledBorder) tripFlowThresholdSlider.getBorder()).setTitle("Minimum Count: " + typed);
			tripFlowThresholdSlider.repaint();
			tripFlowThresholdField.setText(String.valueOf(typed));
			networkPanel.getPainter().invalidateTripLayersCache();
		};
		// The editor's double is rounded before it is applied, e.g. 12.6 -> 13.
		SliderValueEditor.setExactApplier(tripFlowThresholdSlider, v -> applyTripThreshold.accept((int) Math.round(v)));
		// Field: Enter / focus-loss snaps the slider to the nearest grid point and labels the exact value (synced both ways)
		Runnable commitThresholdField = () -> {
			try {
				// Surrounding spaces are trimmed before parsing, so " 250 " is accepted as 250.
				applyTripThreshold.accept(Integer.parseInt(tripFlowThresholdField.getText().trim()));
			} catch (NumberFormatException ex) {
				// Text that does not parse (empty, letters, or a number too big for int such as
				// "99999999999") resets the field to the layer's current count instead of being
				// clamped.
				tripFlowThresholdField.setText(String.valueOf(Math.max(1, layer.getMinFlowCount())));
			}
		};
		// Enter and focus loss both commit through the same path.
		tripFlowThresholdField.addActionListener(e -> commitThresholdField.run());
		tripFlowThresholdField.addFocusListener(new FocusAdapter() {
			@Override public void focusLost(FocusEvent e) { commitThresholdField.run(); }
		});
        
        // Sliders Panel (Two sliders stacked)
        JPanel slidersPanel = new JPanel();
        // Width slider, a small gap, then the threshold row, stacked vertically.
        slidersPanel.setLayout(new BoxLayout(slidersPanel, BoxLayout.Y_AXIS));
        slidersPanel.add(tripFlowWidthSlider);
        slidersPanel.add(Box.createVerticalStrut(5)); // Add small gap
        // Weld the numeric entry field to the RIGHT of the slider, vertically centered
        JPanel thresholdRow = new JPanel(new BorderLayout(5, 0));
        thresholdRow.add(tripFlowThresholdSlider, BorderLayout.CENTER);
        // GridBagLayout centers the field inside its wrapper, so it keeps its preferred
        // five-column width instead of being stretched to the row height.
        JPanel fieldWrap = new JPanel(new GridBagLayout());
        // Shift the entry field down so its text sits on the SLIDER's text row (the slider carries a titled border; the field is bare)
        fieldWrap.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
        // The 12-pixel top border of the wrapper pushes the field down to line up with the slider
        // below its titled border.
        fieldWrap.add(tripFlowThresholdField); // GridBagLayout default centers it
        thresholdRow.add(fieldWrap, BorderLayout.EAST);
        slidersPanel.add(thresholdRow);

		JPanel top = new JPanel(new BorderLayout());
		top.add(visBtn, BorderLayout.WEST);
		top.add(rightButtonsPanel, BorderLayout.EAST);
		// Both flow sliders are registered under the same layer id as the other trips sliders.
		tripFlowWidthSliders.put(layer.getLayerId(), tripFlowWidthSlider);
		tripFlowThresholdSliders.put(layer.getLayerId(), tripFlowThresholdSlider);
		JPanel row = createReorderableLayerPanel(layerKey,
				Layer.rowLabel(Layer.LayerType.TRIP_FLOWS.toString(), layer.getName(),
						networkPanel.getTripsLayers().size() <= 1),
				top, slidersPanel);
		installTripsLayerContextMenu(row, layer);
		return row;
	}

	/**
	 * Expand all rows of the section of the given layer type and rebuild the
	 * layer controls.
	 */
	private void expandLayerControls(Layer.LayerType type) {
		// Removes the bare type id and every "TYPE#n" id; the '#' ensures that TRIPS does not
		// match another type whose name merely starts with TRIPS.
		collapsedLayers.removeIf(id -> id.equals(type.name()) || id.startsWith(type.name() + "#"));
		rebuildLayerControls();
	}

	/**
	 * Expand (show) the panel-controls section of the given layer type.
	 */
	public void expandLayerSection(Layer.LayerType type) {
		// Expanding removes the ids and rebuilds; it changes no layer's visibility.
		expandLayerControls(type);
	}

	/**
	 * Collapse the panel-controls section of the given layer type.
	 * Collapsing is a pure panel-layout gesture — it never touches layer visibility.
	 */
	public void collapseLayerSection(Layer.LayerType type) {
		// Collapse every row that belongs to the section: the singleton-type key (id
		// == type name) plus each multi-instance row (id == "TRIPS#2", ...).
		for (Layer.LayerKey key : layerKeysOfType(type)) {
			// layerOrder must be assigned before this is called, because layerKeysOfType iterates
			// it.
			collapsedLayers.add(key.id());
		}
		rebuildLayerControls();
	}

	/**
	 * Every layer key of the given type in the layer order, for collapsing; if
	 * there is none, falls back to the bare-type key.
	 */
	private List<Layer.LayerKey> layerKeysOfType(Layer.LayerType type) {
		List<Layer.LayerKey> keys = new ArrayList<>();
		for (Layer.LayerKey key : layerOrder) {
			// Types are compared with ==, which is the correct comparison for enum constants.
			if (key.type() == type) keys.add(key);
		}
		// With no rows of this type, the bare-type key is still returned, so collapsing records
		// the type's id in collapsedLayers for later.
		if (keys.isEmpty()) keys.add(Layer.LayerKey.of(type));
		return keys;
	}

	/**
	 * Whether the panel-controls section of the given layer type is currently
	 * collapsed (hidden), according to the collapsed row ids.
	 */
	public boolean isLayerSectionCollapsed(Layer.LayerType type) {
		// A section counts as collapsed when ANY of its rows is collapsed
		String prefix = type.name() + "#";
		for (String id : collapsedLayers) {
			// One collapsed row is enough, e.g. "TRIPS#2" alone makes the TRIPS section count as
			// collapsed.
			if (id.equals(type.name()) || id.startsWith(prefix)) return true;
		}
		return false;
	}

	/** Recursively searches for the specific visibility toggle button. */
	private JButton findToggleButton(Component comp) {
		// Matches by icon identity with showLayerIcon or hideLayerIcon, so only buttons that hold
		// those exact instances are found.
		if (comp instanceof JButton) {
			JButton btn = (JButton) comp;
			// Check if it's one of our toggle buttons (icons)
			if (btn.getIcon() == showLayerIcon || btn.getIcon() == hideLayerIcon) {
				return btn;
			}
		}
		if (comp instanceof Container) {
			for (Component child : ((Container) comp).getComponents()) {
				// Depth-first search that returns the first match; returns null when the tree has
				// no such button.
				JButton found = findToggleButton(child);
				if (found != null) return found;
			}
		}
		return null;
	}

	// ── Info panel ──

	/**
	 * The panel's "CRS ... (source)" line. A settled layer CRS is shown with its
	 * source; otherwise the map CRS is shown, labeled as {@link LayerCrs.Source#MAP}.
	 * "reprojected" marks a layer whose own CRS was converted to meet the map's.
	 */
	static String crsLineText(CrsLayer layer, String mapCrs) {
		LayerCrs state = layer.layerCrs();
		// An unsettled layer shows the map CRS together with the MAP source label instead of a CRS
		// of its own.
		String crs = state.isSettled() ? state.name() : mapCrs;
		String source = state.isSettled() ? state.source().label() : LayerCrs.Source.MAP.label();
		String text = "CRS: " + shortCrs(crs) + " (" + source + ")";
		// For a layer settled on "EPSG:25832" with a map in a different convertible CRS, the
		// result is "CRS: 25832 (<source label>), reprojected".
		if (isReprojected(layer, mapCrs)) text += ", reprojected";
		return text;
	}

	/** True when the layer's own CRS was actually converted to meet the map's. */
	private static boolean isReprojected(CrsLayer layer, String mapCrs) {
		LayerCrs state = layer.layerCrs();
		// All four must hold: the layer CRS is settled, it differs from the map CRS, and both can
		// be converted; an unsettled layer is never marked reprojected.
		return state.isSettled()
				&& !CrsTransforms.same(state.name(), mapCrs)
				&& CrsTransforms.isConvertible(state.name())
				&& CrsTransforms.isConvertible(mapCrs);
	}

	/** "EPSG:25832" -> "25832" for compact single-line display. */
	private static String shortCrs(String crs) {
		// A null CRS shows "?", "EPSG:4326" becomes "4326", and any other form is shown unchanged.
		return (crs == null) ? "?" : crs.startsWith("EPSG:") ? crs.substring(5) : crs;
	}

}
