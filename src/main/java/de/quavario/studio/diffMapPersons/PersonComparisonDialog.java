/*
 * Swing dialog that edits the settings of a shared PersonComparisonManager and starts its
 * person-by-person score comparison between two persons-CSV layers. The constructor creates the
 * controls, registers the dialog with the manager and calls initUI, which builds the panels, loads
 * the manager's values into the controls, fills the layer combos and only then wires the
 * appearance listeners. The updating flag is shared state: while code writes values into controls,
 * guarded listeners return without writing back to the manager. Mapping controls store their value
 * and re-run the comparison once a result exists, while most appearance controls only store a
 * setting and repaint the panel. runComparison pushes every source and mapping choice to the
 * manager, then calls compare, whose completion and progress callbacks are moved onto the event
 * dispatch thread with invokeLater.
 */
package de.quavario.studio.diffMapPersons;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.tripsLegsFromCsv.PersonsCsvManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;

/**
 * Settings dialog for the person-score comparison overlay.
 *
 * <p>A header with the icon, titled group panels (Sources / Map persons by /
 * Overlay), a status line, and a footer with a progress bar and the Show Table /
 * Calculate / Close buttons. There is only a <b>Close</b> button (no Apply):
 * every control writes straight into the {@link PersonComparisonManager} and
 * repaints the map.</p>
 */
public class PersonComparisonDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Parent frame of the dialog and the target of the table and settings-changed notifications.
	 */
	private final QuavaRioGuiApp app;
	/**
	 * Supplies the persons, trips and population layer lists and is repainted after nearly every
	 * change so the overlay follows the controls.
	 */
	private final QuavaRioPanel panel;
	/**
	 * Taken from the panel; every control writes straight into it, and the status line and buttons
	 * read the computed result back from it.
	 */
	private final PersonComparisonManager manager;

	// ---- Sources -----------------------------------------------------------
	private final JComboBox<Object> boxA = new JComboBox<>();
	/**
	 * Both source combos hold PersonsCsvManager layers typed as Object, so refreshScoreColumns and
	 * runComparison check the type with instanceof before using a selection.
	 */
	private final JComboBox<Object> boxB = new JComboBox<>();
	/**
	 * Lists only headers present in both A and B; it is editable, so runComparison may also pass
	 * on a name the user typed.
	 */
	private final JComboBox<String> scoreColumnBox = new JComboBox<>();

	// ---- Location ----------------------------------------------------------
	private final JComboBox<PersonComparisonManager.LocationSource> locationSourceBox;
	/**
	 * Holds TripsLayerManager or PopulationManager entries depending on the location source, and
	 * stays empty for the first-activity source.
	 */
	private final JComboBox<Object> locationLayerBox = new JComboBox<>();
	/**
	 * A JTextField action fires on Enter, so a typed prefix reaches the manager then, or when
	 * runComparison reads the field.
	 */
	private final JTextField prefixField = new JTextField("home", 10);
	private final JCheckBox everyActivityBox = new JCheckBox("Use every matching activity, not just the first");

	// ---- Overlay -----------------------------------------------------------
	private final JCheckBox showOverlayBox = new JCheckBox("Draw Person Comparison", true);
	private final JComboBox<PersonComparisonManager.DisplayMode> displayModeBox;
	private final JComboBox<PersonComparisonManager.ColorRamp> colorRampBox;
	/**
	 * Percent from 5 to 100; the listener divides by 100, so the manager receives 0.05f to 1.0f.
	 */
	private final JSlider opacitySlider = new JSlider(5, 100, 85);
	/**
	 * Persons whose absolute difference is at most this value count as neither better nor worse in
	 * updateStatus.
	 */
	private final JSpinner neutralThresholdSpinner;

	// ---- Appearance: heatmap / persons -------------------------------------
	private final JComboBox<PersonComparisonManager.HeatMetric> heatMetricBox;
	private final JSpinner kernelRadiusSpinner;
	/**
	 * Stores the intensity factor in hundredths: the manager value 1.25 is shown as 125.
	 */
	private final JSlider heatIntensitySlider;
	/**
	 * The entry index, not the text, is translated into pixels per cell by resolutionOf, so the
	 * order of the three entries matters.
	 */
	private final JComboBox<String> heatResolutionBox;
	private final JCheckBox heatLegendBox;
	/**
	 * Asks the manager to refit the kernel radius and then shows the fitted value in the spinner.
	 */
	private final JButton autoFitButton;

	private final JSpinner pointRadiusSpinner;
	private final JCheckBox hideNeutralBox;
	/**
	 * Zero means the manager fits the scale itself; updateStatus reports "(fitted)" or "(set)"
	 * from this value.
	 */
	private final JSpinner scaleMaxSpinner;
	private final JCheckBox scaleByMagnitudeBox;

	private final JButton gainColorButton;
	private final JButton lossColorButton;
	private final JButton neutralColorButton;

	// ---- Panels whose visibility depends on the selected display mode ------
	private JPanel heatmapPanel;
	/**
	 * Assigned while initUI builds the overlay group, so they are null before that;
	 * updateAppearanceEnabled checks for this.
	 */
	private JPanel personsPanel;
	private JPanel customColorsPanel;

	// ---- Footer ------------------------------------------------------------
	private final JLabel statusLabel = new JLabel(" ");
	/** Hint below the source choices. */
	private final JLabel hintLabel = new JLabel(" ");
	/**
	 * Created in buildFooter; updateButtons returns early while they are still null.
	 */
	private JButton btnCompare;
	private JButton btnTable;
	/**
	 * Hidden except while a comparison runs; the progress callback sets both its value and its
	 * text.
	 */
	private JProgressBar progressBar;

	/** Guards listeners against reacting while this dialog writes values. */
	private boolean updating = false;

	/** True while a comparison started from this dialog is running. */
	private boolean comparing = false;

	/**
	 * The false argument makes the dialog modeless, so the map stays usable while the overlay
	 * settings are being tuned.
	 */
	public PersonComparisonDialog(QuavaRioGuiApp app) {
		super(app, "Compare Person Scores", false);
		this.app = app;
		this.panel = app.getNetworkPanel();
		this.manager = panel.getPersonComparisonManager();

		// CSV combo-box choices are built from the loaded persons layers;
		// PopulationManager is NOT used for the Sources combos, only for the
		// location layer combo further below.
		this.locationSourceBox = new JComboBox<>(PersonComparisonManager.LocationSource.values());

		this.heatMetricBox = new JComboBox<>(PersonComparisonManager.HeatMetric.values());
		// Default 750 m, limited to 10 to 200000 in steps of 50.
		this.kernelRadiusSpinner = new JSpinner(new SpinnerNumberModel(750.0, 10.0, 200000.0, 50.0));
		this.heatIntensitySlider = new JSlider(20, 400, 100); // 0.20x .. 4.00x
		// Index 0, 1 and 2 become 2, 3 and 6 pixels per heatmap cell in resolutionOf.
		this.heatResolutionBox = new JComboBox<>(new String[] { "Sharp (slower)", "Balanced", "Smooth (faster)" });
		this.heatLegendBox = new JCheckBox("Show legend on the map", true);
		this.autoFitButton = new JButton("Auto-fit to the data");

		this.pointRadiusSpinner = new JSpinner(new SpinnerNumberModel(3, 1, 40, 1));
		this.hideNeutralBox = new JCheckBox("Leave out persons inside the neutral band");
		// Starts at 0, the value that leaves the color scale to be fitted to the data.
		this.scaleMaxSpinner = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 1_000_000.0, 5.0));
		this.scaleByMagnitudeBox = new JCheckBox("Shade by size of the change", true);

		this.neutralThresholdSpinner = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 1_000_000.0, 1.0));
		this.gainColorButton = new JButton("Gain");
		this.lossColorButton = new JButton("Loss");
		this.neutralColorButton = new JButton("Neutral");
		this.displayModeBox = new JComboBox<>(PersonComparisonManager.DisplayMode.values());
		this.colorRampBox = new JComboBox<>(PersonComparisonManager.ColorRamp.values());

		// Registered before the UI is built; the windowClosed listener releases the registration
		// again.
		manager.setSettingsWindow(this);
		initUI();
		setSize(520, 760);
		setLocationRelativeTo(app);
		UIUtils.addCloseOnWShortcut(this);

		// Re-read the available layers whenever the window regains focus, so a
		// CSV loaded in the meantime shows up without reopening the dialog.
		addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowGainedFocus(WindowEvent e) {
				refreshChoices();
			}
		});

		// Repaint on visibility so the overlay appears and disappears
		// immediately: on open (shown), and on close (hidden).
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				panel.repaint();
			}

			@Override
			public void componentHidden(ComponentEvent e) {
				panel.repaint();
			}
		});

		// Tell the manager this settings window is gone.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// windowClosed fires after dispose(), which the Close button calls; the repaint
				// then takes the overlay off the map.
				manager.releaseSettingsWindow(PersonComparisonDialog.this);
				panel.repaint();
			}
		});
	}

	// ---- Layout ------------------------------------------------------------

	private void initUI() {
		setLayout(new BorderLayout());
		// Header on top, scrollable settings in the middle and the footer with progress bar and
		// buttons at the bottom.
		add(buildHeader(), BorderLayout.NORTH);

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBorder(BorderFactory.createEmptyBorder(10, 12, 5, 12));
		content.add(buildSourcePanel());
		content.add(Box.createVerticalStrut(8));
		content.add(buildMappingPanel());
		content.add(Box.createVerticalStrut(8));
		content.add(buildAppearancePanel());
		content.add(Box.createVerticalStrut(8));
		content.add(buildStatusRow());

		JScrollPane scroll = new JScrollPane(content);
		scroll.setBorder(null);
		// Scroll by 16 pixels per wheel step or arrow click instead of the default single pixel.
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		add(scroll, BorderLayout.CENTER);
		add(buildFooter(), BorderLayout.SOUTH);

		// Settings are loaded before any appearance listener exists; the location listeners that
		// already exist are muted by the updating flag inside this call.
		readSettingsIntoControls();
		// Fills the A/B combos and the location layers, then the shared score columns and the
		// button state.
		refreshChoices();
		// Wired after the initial load, so only later changes reach the manager through these
		// listeners.
		installAppearanceListeners();
		updateStatus();
	}

	/** One row above the footer: person counts and the color scale. */
	private JPanel buildStatusRow() {
		JPanel row = new JPanel(new BorderLayout());
		row.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
		// Keeps the first line of the multi-line HTML status at the top of the row.
		statusLabel.setVerticalAlignment(SwingConstants.TOP);
		row.add(statusLabel, BorderLayout.CENTER);
		return row;
	}

	private JPanel buildHeader() {
		JPanel header = new JPanel(new BorderLayout(15, 0));
		header.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
				BorderFactory.createEmptyBorder(12, 12, 12, 12)));
		// The header icon is the SVG resource drawn at 42 by 42 pixels.
		JLabel icon = new JLabel(new FlatSVGIcon("logos/diff_population.svg", 42, 42));
		header.add(icon, BorderLayout.WEST);
		header.add(new JLabel("<html><b><font size='4'>Person Score Comparison</font></b>"
				+ "<br><font color='#555555'>Computes <b>B &minus; A</b> for the score of every person of two persons-CSV layers.<br>"
				+ "The overlay is shown while this window is open.</font></html>"), BorderLayout.CENTER);
		return header;
	}

	private JPanel buildSourcePanel() {
		JPanel box = new JPanel(new GridBagLayout());
		box.setBorder(new TitledBorder("Sources"));
		// One constraints object is reused for every row: addRow overwrites gridx, gridy and
		// weightx, and gridwidth has to be set back to 1 by hand after a row that spans both
		// columns.
		GridBagConstraints gbc = labelledGrid();

		addRow(box, gbc, 0, "Layer A (base case):", boxA);
		addRow(box, gbc, 1, "Layer B (comparison):", boxB);
		// Editable so a score column can be typed when it is not offered.
		scoreColumnBox.setEditable(true);
		addRow(box, gbc, 2, "Score column:", scoreColumnBox);

		gbc.gridx = 0;
		gbc.gridy = 3;
		// The hint spans the label and control columns under the three source rows.
		gbc.gridwidth = 2;
		hintLabel.setForeground(new Color(180, 95, 0));
		box.add(hintLabel, gbc);

		// This listener has no updating check, so it also runs when code changes the selection;
		// the shared columns and the hint follow every change of A or B.
		boxA.addActionListener(e -> {
			refreshScoreColumns();
			updateButtons();
		});
		boxB.addActionListener(e -> {
			refreshScoreColumns();
			updateButtons();
		});
		return box;
	}

	private JPanel buildMappingPanel() {
		JPanel box = new JPanel(new GridBagLayout());
		box.setBorder(new TitledBorder("Map persons by"));
		GridBagConstraints gbc = labelledGrid();

		addRow(box, gbc, 0, "Location:", locationSourceBox);
		addRow(box, gbc, 1, "From layer:", locationLayerBox);
		addRow(box, gbc, 2, "Activity type starts with:", prefixField);
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.gridwidth = 2;
		everyActivityBox.setToolTipText(
			"<html>Places a person at <b>all</b> of their matching activities instead of only the first.<br>"
			+ "With the type field left empty this maps every person along their whole day.<br>"
			+ "Each of a person's places carries 1/n of them, so one person stays one person.</html>");
		box.add(everyActivityBox, gbc);
		// Set back so later rows in this grid use single cells again.
		gbc.gridwidth = 1;

		// A new strategy is stored first, then refreshLocationLayers offers the layers of that
		// strategy and hands the selected one to the manager before an existing result is
		// recalculated.
		locationSourceBox.addActionListener(e -> {
			if (updating) return;
			manager.setLocationSource(
					(PersonComparisonManager.LocationSource) locationSourceBox.getSelectedItem());
			refreshLocationLayers();
			updateLocationControlsEnabled();
			recomputeIfAlreadyCalculated();
		});
		locationLayerBox.addActionListener(e -> {
			if (updating) return;
			// Stores the chosen layer, or null, before any recalculation.
			writeLocationLayer();
			recomputeIfAlreadyCalculated();
		});
		// Fires only on Enter, so typing alone does not start a recalculation.
		prefixField.addActionListener(e -> {
			if (updating) return;
			manager.setActivityTypePrefix(prefixField.getText());
			recomputeIfAlreadyCalculated();
		});
		// A change of this checkbox re-runs an existing comparison, because it changes how many
		// places each person gets.
		everyActivityBox.addActionListener(e -> {
			if (updating) return;
			manager.setEveryMatchingActivity(everyActivityBox.isSelected());
			recomputeIfAlreadyCalculated();
		});
		prefixField.setToolTipText(
				"An activity type like work_3600 is matched by the prefix work. Leave empty to take the first activity of any type.");
		return box;
	}

	private JPanel buildAppearancePanel() {
		JPanel box = new JPanel();
		box.setLayout(new BoxLayout(box, BoxLayout.Y_AXIS));
		box.setBorder(new TitledBorder("Overlay"));

		JPanel common = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = labelledGrid();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		// The overlay checkbox spans both columns at the top of the common grid.
		common.add(showOverlayBox, gbc);
		gbc.gridwidth = 1;

		// The one choice that picks the whole rendering style, so it leads.
		displayModeBox.setFont(displayModeBox.getFont().deriveFont(Font.BOLD));
		addRow(common, gbc, 1, "Show as:", displayModeBox);
		// Draws each ramp as a color strip beside its name.
		colorRampBox.setRenderer(new RampRenderer());
		addRow(common, gbc, 2, "Color scale:", colorRampBox);
		// Preferred width keeps the slider from shrinking to its minimum in the grid cell.
		opacitySlider.setPreferredSize(new Dimension(180, 24));
		addRow(common, gbc, 3, "Opacity:", opacitySlider);
		neutralThresholdSpinner.setToolTipText(
				"A score change this small counts as \"nothing happened\" — neither a winner nor a loser.");
		addRow(common, gbc, 4, "Neutral if |diff| \u2264:", neutralThresholdSpinner);
		gbc.gridx = 0;
		gbc.gridy = 5;
		gbc.gridwidth = 2;
		hideNeutralBox.setToolTipText(
				"Applies to both views. In the heatmap an unchanged person still carries weight, "
				+ "so leaving them in pulls every neighbourhood towards the middle of the color scale.");
		common.add(hideNeutralBox, gbc);
		gbc.gridwidth = 1;
		box.add(common);

		// Shown only while the CUSTOM ramp is selected; updateAppearanceEnabled toggles it.
		customColorsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
		customColorsPanel.add(new JLabel("Own colors:"));
		customColorsPanel.add(gainColorButton);
		customColorsPanel.add(lossColorButton);
		customColorsPanel.add(neutralColorButton);
		box.add(customColorsPanel);
		box.add(Box.createVerticalStrut(4));

		// Both sections are added, and updateAppearanceEnabled shows just one of them at a time.
		box.add(buildHeatmapPanel());
		box.add(buildPersonsPanel());
		return box;
	}

	/** The heatmap-only controls; hidden in the individual persons mode. */
	private JPanel buildHeatmapPanel() {
		heatmapPanel = new JPanel(new GridBagLayout());
		heatmapPanel.setBorder(new TitledBorder("Heatmap"));
		GridBagConstraints gbc = labelledGrid();

		heatMetricBox.setToolTipText("What the color of a spot on the map stands for.");
		// The choice is passed straight to the manager; only the heatmap rendering reads it.
		addRow(heatmapPanel, gbc, 0, "Color shows:", heatMetricBox);

		kernelRadiusSpinner.setToolTipText(
				"How far one person's influence reaches, in map units. "
				+ "Larger is a smoother, more regional picture; smaller shows neighbourhoods.");
		// The button restores the radius fitted to the data after manual tuning.
		JPanel radiusRow = new JPanel(new BorderLayout(5, 0));
		radiusRow.add(kernelRadiusSpinner, BorderLayout.CENTER);
		autoFitButton.setToolTipText("Back to the radius fitted to the extent of the data.");
		radiusRow.add(autoFitButton, BorderLayout.EAST);
		// The spinner takes the free width and the auto-fit button sits at its right.
		addRow(heatmapPanel, gbc, 1, "Aggregation radius (m):", radiusRow);

		heatIntensitySlider.setPreferredSize(new Dimension(180, 24));
		heatIntensitySlider.setToolTipText("Higher brings thinly populated areas out of the background.");
		addRow(heatmapPanel, gbc, 2, "Intensity:", heatIntensitySlider);

		// The combo shows words; the listener turns the index into pixels per cell.
		addRow(heatmapPanel, gbc, 3, "Detail:", heatResolutionBox);

		gbc.gridx = 0;
		gbc.gridy = 4;
		gbc.gridwidth = 2;
		// The legend checkbox spans both columns below the detail row.
		heatmapPanel.add(heatLegendBox, gbc);
		return heatmapPanel;
	}

	/** The individual-persons-only controls; hidden in "Heatmap" mode. */
	private JPanel buildPersonsPanel() {
		personsPanel = new JPanel(new GridBagLayout());
		personsPanel.setBorder(new TitledBorder("Individual persons"));
		GridBagConstraints gbc = labelledGrid();

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		personsPanel.add(new JLabel(
				"<html><i>Hover a dot for the person's id and scores, click to keep the label.</i></html>"), gbc);
		gbc.gridwidth = 1;

		// Whole pixels from 1 to 40, passed on as an int.
		addRow(personsPanel, gbc, 1, "Dot radius (px):", pointRadiusSpinner);
		gbc.gridx = 0;
		gbc.gridy = 2;
		gbc.gridwidth = 2;
		// Spans both columns under the dot radius row.
		personsPanel.add(scaleByMagnitudeBox, gbc);
		gbc.gridwidth = 1;

		scaleMaxSpinner.setToolTipText(
				"The score difference painted in the full gain or loss color. "
				+ "0 fits the scale to the data (95th percentile).");
		addRow(personsPanel, gbc, 4, "Color scale max (0 = fit):", scaleMaxSpinner);
		return personsPanel;
	}

	private JPanel buildFooter() {
		JPanel footer = new JPanel(new BorderLayout(0, 8));
		footer.setBorder(BorderFactory.createEmptyBorder(8, 12, 12, 12));

		// Percent range 0 to 100 that matches the values the progress callback receives.
		progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		progressBar.setVisible(false);
		footer.add(progressBar, BorderLayout.NORTH);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		// The table button shows the comparison table from the application frame; updateButtons
		// enables it only when a result exists.
		btnTable = new ButtonUtils().createActionButtonWithIcon("Show Table", "table_view.svg", 18);
		btnTable.addActionListener(e -> app.showPersonComparisonTableDialog());
		// On macOS the table button gets the square button style through a client property the
		// look and feel reads.
		if (System.getProperty("os.name").toLowerCase().contains("mac")) {
			btnTable.putClientProperty("JButton.buttonType", "square");
		}
		buttons.add(btnTable);

		btnCompare = new JButton("Calculate Differences");
		btnCompare.setFont(btnCompare.getFont().deriveFont(Font.BOLD));
		// Also the entry point for the automatic recalculation after mapping changes.
		btnCompare.addActionListener(e -> runComparison());
		buttons.add(btnCompare);

		JButton close = new JButton("Close");
		// dispose() rather than hiding, so the windowClosed listener releases the dialog from the
		// manager.
		close.addActionListener(e -> dispose());
		buttons.add(close);

		footer.add(buttons, BorderLayout.CENTER);
		return footer;
	}

	// ---- Grid helpers ------------------------------------------------------

	private static GridBagConstraints labelledGrid() {
		// Shared layout for the label/control grids: small insets, controls stretched horizontally
		// and anchored left.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3, 4, 3, 4);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		return gbc;
	}

	/**
	 * Puts the label in column 0 with no extra width and the control in column 1 with weight 1, so
	 * only the control column grows; for row 2 the label lands in cell (0,2) and the control in
	 * cell (1,2).
	 */
	private static void addRow(JPanel box, GridBagConstraints gbc, int row, String label, Component control) {
		gbc.gridy = row;
		gbc.gridx = 0;
		gbc.weightx = 0;
		box.add(new JLabel(label), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1;
		box.add(control, gbc);
	}

	// ---- Control <-> settings ---------------------------------------------

	/**
	 * Re-reads the overlay settings from the manager into the controls — for
	 * callers outside this dialog that mutate the settings on it.
	 */
	public void reloadControls() {
		// Unlike refreshOverlaySettings this leaves the visible sections and the status line as
		// they are.
		readSettingsIntoControls();
	}

	/**
	 * Sets updating so guarded listeners do not write the values back while they are loaded; the
	 * finally block clears the flag even if a getter throws, setting it to false rather than
	 * restoring an earlier value.
	 */
	private void readSettingsIntoControls() {
		updating = true;
		try {
			locationSourceBox.setSelectedItem(manager.getLocationSource());
			prefixField.setText(manager.getActivityTypePrefix());
			everyActivityBox.setSelected(manager.isEveryMatchingActivity());
			showOverlayBox.setSelected(manager.isShowOverlay());
			displayModeBox.setSelectedItem(manager.getDisplayMode());
			colorRampBox.setSelectedItem(manager.getColorRamp());
			heatMetricBox.setSelectedItem(manager.getHeatMetric());
			kernelRadiusSpinner.setValue(manager.getKernelRadiusMeters());
			// The factor is shown in hundredths: 1.25 becomes 125, and the slider keeps values
			// inside 20 to 400.
			heatIntensitySlider.setValue((int) Math.round(manager.getHeatIntensity() * 100));
			// Pixel counts are matched to the nearest of the three entries, so 4 shows as
			// Balanced.
			heatResolutionBox.setSelectedIndex(resolutionIndexOf(manager.getHeatResolution()));
			heatLegendBox.setSelected(manager.isShowHeatLegend());
			pointRadiusSpinner.setValue(manager.getPointRadiusPx());
			hideNeutralBox.setSelected(manager.isHideNeutralPersons());
			neutralThresholdSpinner.setValue(manager.getNeutralThreshold());
			scaleMaxSpinner.setValue(manager.getColorScaleMax());
			scaleByMagnitudeBox.setSelected(manager.isScaleColorByMagnitude());
			// Float opacity to a percent: 0.85f becomes 85.
			opacitySlider.setValue(Math.round(manager.getOverlayOpacity() * 100));
			paintColorButtons();
			// Runs inside the updating section; refreshLocationLayers restores the flag to true
			// and then hands the selected layer to the manager.
			refreshLocationLayers();
			updateLocationControlsEnabled();
		} finally {
			updating = false;
		}
	}

	/**
	 * Wires every appearance control live: no Apply button. Only the display
	 * settings are touched — a calculated comparison stays valid.
	 */
	private void installAppearanceListeners() {
		// Repaints at once so the overlay appears or disappears without waiting for another
		// change.
		showOverlayBox.addActionListener(e -> {
			manager.setShowOverlay(showOverlayBox.isSelected());
			panel.repaint();
		});
		// Switching mode shows the matching section through updateAppearanceEnabled before the
		// repaint.
		displayModeBox.addActionListener(e -> {
			if (updating) return;
			manager.setDisplayMode(
					(PersonComparisonManager.DisplayMode) displayModeBox.getSelectedItem());
			updateAppearanceEnabled();
			panel.repaint();
		});
		// The ramp also decides whether the own-colors buttons are shown.
		colorRampBox.addActionListener(e -> {
			if (updating) return;
			manager.setColorRamp((PersonComparisonManager.ColorRamp) colorRampBox.getSelectedItem());
			updateAppearanceEnabled();
			panel.repaint();
		});
		// Fires repeatedly while the thumb is dragged, so the overlay follows the slider live: 85
		// is sent as 0.85f.
		opacitySlider.addChangeListener((ChangeEvent e) -> {
			if (updating) return;
			manager.setOverlayOpacity(opacitySlider.getValue() / 100.0f);
			panel.repaint();
		});
		// The threshold changes which persons count as better or worse, so the status counts are
		// redone and the application is told the settings changed.
		neutralThresholdSpinner.addChangeListener(e -> {
			if (updating) return;
			manager.setNeutralThreshold(((Number) neutralThresholdSpinner.getValue()).doubleValue());
			updateStatus();
			app.onPersonComparisonSettingsChanged();
			panel.repaint();
		});

		heatMetricBox.addActionListener(e -> {
			if (updating) return;
			manager.setHeatMetric(
					(PersonComparisonManager.HeatMetric) heatMetricBox.getSelectedItem());
			panel.repaint();
		});
		kernelRadiusSpinner.addChangeListener(e -> {
			if (updating) return;
			// The spinner model delivers a Double; it is read through Number so the cast does not
			// depend on the boxed type.
			manager.setKernelRadiusMeters(((Number) kernelRadiusSpinner.getValue()).doubleValue());
			panel.repaint();
		});
		heatIntensitySlider.addChangeListener(e -> {
			if (updating) return;
			// Hundredths back to a factor: 150 becomes 1.5.
			manager.setHeatIntensity(heatIntensitySlider.getValue() / 100.0);
			panel.repaint();
		});
		heatResolutionBox.addActionListener(e -> {
			if (updating) return;
			// For example, picking "Smooth (faster)" sends index 2, which becomes 6 pixels per
			// cell.
			manager.setHeatResolution(resolutionOf(heatResolutionBox.getSelectedIndex()));
			panel.repaint();
		});
		heatLegendBox.addActionListener(e -> {
			manager.setShowHeatLegend(heatLegendBox.isSelected());
			panel.repaint();
		});
		// The flag is set by hand while the fitted radius goes into the spinner, so the spinner's
		// own listener does not send the same value straight back.
		autoFitButton.addActionListener(e -> {
			manager.autoFitKernelRadiusNow();
			updating = true;
			try {
				kernelRadiusSpinner.setValue(manager.getKernelRadiusMeters());
			} finally {
				updating = false;
			}
			panel.repaint();
		});

		pointRadiusSpinner.addChangeListener(e -> {
			if (updating) return;
			manager.setPointRadiusPx(((Number) pointRadiusSpinner.getValue()).intValue());
			panel.repaint();
		});
		hideNeutralBox.addActionListener(e -> {
			manager.setHideNeutralPersons(hideNeutralBox.isSelected());
			panel.repaint();
		});
		// The status line prints the scale and whether it is set or fitted, so it is refreshed
		// with the repaint.
		scaleMaxSpinner.addChangeListener(e -> {
			if (updating) return;
			manager.setColorScaleMax(((Number) scaleMaxSpinner.getValue()).doubleValue());
			updateStatus();
			panel.repaint();
		});
		scaleByMagnitudeBox.addActionListener(e -> {
			manager.setScaleColorByMagnitude(scaleByMagnitudeBox.isSelected());
			panel.repaint();
		});

		// Each color button passes the current color and the matching manager setter, so pickColor
		// does not need to know which color it edits.
		gainColorButton.addActionListener(e -> pickColor(
				"Color for a higher score (gain)", manager.getGainColor(), manager::setGainColor));
		lossColorButton.addActionListener(e -> pickColor(
				"Color for a lower score (loss)", manager.getLossColor(), manager::setLossColor));
		neutralColorButton.addActionListener(e -> pickColor(
				"Color for no relevant change", manager.getNeutralColor(), manager::setNeutralColor));
		// Applies the initial visibility of the heatmap, persons and own-colors sections.
		updateAppearanceEnabled();
	}

	/** Maps the detail combo index to the pixels per heatmap cell. */
	private static int resolutionOf(int index) {
		switch (index) {
			case 0:  return 2; // Sharp
			case 2:  return 6; // Smooth
			default: return 3; // Balanced
		}
	}

	/**
	 * Reverse of resolutionOf: 2 or less gives Sharp, 5 or more gives Smooth, and 3 or 4 give
	 * Balanced.
	 */
	private static int resolutionIndexOf(int pixelsPerCell) {
		if (pixelsPerCell <= 2) return 0;
		if (pixelsPerCell >= 5) return 2; // 6 — and anything bigger
		return 1;
	}

	private void pickColor(String title, Color current, Consumer<Color> setter) {
		// JColorChooser.showDialog returns null when the chooser is cancelled, and nothing is
		// changed then.
		Color chosen = JColorChooser.showDialog(this, title, current);
		if (chosen == null) {
			return;
		}
		setter.accept(chosen);
		paintColorButtons();
		colorRampBox.repaint(); // the CUSTOM ramp strip uses the same colors
		panel.repaint();
	}

	private void paintColorButtons() {
		paintColorButton(gainColorButton, manager.getGainColor());
		paintColorButton(lossColorButton, manager.getLossColor());
		paintColorButton(neutralColorButton, manager.getNeutralColor());
	}

	/** Swatch button: fill color, readable label, flat in every look and feel. */
	private static void paintColorButton(JButton button, Color color) {
		// Opaque with no border so the fill shows as a plain swatch.
		button.setBackground(color);
		button.setOpaque(true);
		button.setBorderPainted(false);
		// Perceived luminance decides the label ink, so a dark gain color does
		// not vanish under a black "Gain" text.
		double luminance = 0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue();
		button.setForeground(luminance > 150 ? Color.BLACK : Color.WHITE);
	}

	/**
	 * Shows the controls that belong to the selected display mode and hides the
	 * rest — exactly one of the two appearance sections is visible at a time.
	 */
	private void updateAppearanceEnabled() {
		// Returns early if called before initUI has built the sections.
		if (heatmapPanel == null || personsPanel == null) {
			return;
		}
		boolean heat = manager.getDisplayMode() == PersonComparisonManager.DisplayMode.HEATMAP;
		heatmapPanel.setVisible(heat);
		personsPanel.setVisible(!heat);
		customColorsPanel.setVisible(manager.getColorRamp() == PersonComparisonManager.ColorRamp.CUSTOM);
		// Revalidated so the layout closes the space of the hidden section.
		revalidate();
		repaint();
	}

	/**
	 * Grays out the layer combobox, the activity type prefix and the
	 * every-activity checkbox when persons are placed at the first activity of
	 * the persons CSV, which needs no extra layer.
	 */
	private void updateLocationControlsEnabled() {
		PersonComparisonManager.LocationSource source = manager.getLocationSource();
		// Only PERSONS_CSV_FIRST_ACTIVITY places persons from the persons CSV itself; every other
		// source reads from an extra layer.
		boolean needsLayer = source != PersonComparisonManager.LocationSource.PERSONS_CSV_FIRST_ACTIVITY;
		locationLayerBox.setEnabled(needsLayer);
		prefixField.setEnabled(needsLayer);
		everyActivityBox.setEnabled(needsLayer);
	}

	/** Fills both layer choices from the loaded persons-CSV layers. */
	private void refreshChoices() {
		// Muted so refilling the combos does not trigger the guarded listeners that would write
		// half-updated values into the manager.
		updating = true;
		try {
			List<Object> candidates = new ArrayList<>();
			// Layers without data are left out, so an empty layer cannot be chosen as A or B.
			for (PersonsCsvManager layer : panel.getPersonsCsvLayers()) {
				if (layer.hasData()) {
					candidates.add(layer);
				}
			}
			// Kept so it can be told whether fillBox kept the user's choice or fell back to a
			// default.
			Object previousA = boxA.getSelectedItem();
			Object previousB = boxB.getSelectedItem();
			fillBox(boxA, candidates, 0);
			// With three layers A takes index 0 and B index 1; with one layer both take index 0
			// and the same-layer hint shows; with none the index is -1 and fillBox selects
			// nothing.
			fillBox(boxB, candidates, Math.min(1, candidates.size() - 1));

			// Re-open on the last sources instead of guessing.
			PersonsCsvManager recordedA = manager.sourceLayerA(panel);
			PersonsCsvManager recordedB = manager.sourceLayerB(panel);
			// Applied after the defaults so the sources of the last comparison win over position.
			// A layer that is no longer in the list is ignored by the combo, and a choice the
			// user kept in the box is left alone.
			if (recordedA != null && boxA.getSelectedItem() != previousA) boxA.setSelectedItem(recordedA);
			if (recordedB != null && boxB.getSelectedItem() != previousB) boxB.setSelectedItem(recordedB);
			// Runs inside the muted section; refreshLocationLayers saves the flag and puts it
			// back.
			refreshLocationLayers();
		} finally {
			updating = false;
		}
		// Run once more after the flag is cleared, so the columns and buttons follow the final A/B
		// selection.
		refreshScoreColumns();
		updateButtons();
	}

	/**
	 * Fills the location layer combobox with the loaded layers that correspond
	 * to the active strategy: trips layers for TRIPS_CSV_ACTIVITY, plans
	 * layers for PLANS_ACTIVITY, empty for PERSONS_CSV_FIRST_ACTIVITY.
	 * Preselects the last layer choice for the mode.
	 */
	private void refreshLocationLayers() {
		// Saves the flag instead of clearing it at the end, because readSettingsIntoControls and
		// refreshChoices call this while they are themselves muted.
		boolean wasUpdating = updating;
		updating = true;
		try {
			List<Object> candidates = new ArrayList<>();
			PersonComparisonManager.LocationSource source =
					(PersonComparisonManager.LocationSource) locationSourceBox.getSelectedItem();
			// Trips layers for the trips source, population layers for the plans source, and
			// nothing for the first-activity source.
			if (source == PersonComparisonManager.LocationSource.TRIPS_CSV_ACTIVITY) {
				for (TripsLayerManager layer : panel.getTripsLayers()) {
					if (layer.hasData()) candidates.add(layer);
				}
			} else if (source == PersonComparisonManager.LocationSource.PLANS_ACTIVITY) {
				for (PopulationManager layer : panel.getPopulationLayers()) {
					if (layer.hasData()) candidates.add(layer);
				}
			}
			// The layer the manager last used for this source, so reopening keeps the earlier
			// choice.
			Object recorded = null;
			if (source == PersonComparisonManager.LocationSource.TRIPS_CSV_ACTIVITY) {
				recorded = manager.locationTripsLayer(panel);
			} else if (source == PersonComparisonManager.LocationSource.PLANS_ACTIVITY) {
				recorded = manager.locationPopulationLayer(panel);
			}
			fillBox(locationLayerBox, candidates, 0);
			// The recorded layer wins over index 0 only when it is still a loaded layer with data.
			if (recorded != null && candidates.contains(recorded)) {
				locationLayerBox.setSelectedItem(recorded);
			}
		} finally {
			updating = wasUpdating;
		}
		// Called after the flag is restored and never skipped, so the manager always receives the
		// current selection, null when the list is empty.
		writeLocationLayer();
	}

	/** Hands the selected location layer to the manager. */
	private void writeLocationLayer() {
		Object selected = locationLayerBox.getSelectedItem();
		// Java's instanceof pattern binds the typed layer, so the matching overload of
		// setLocationLayer is chosen.
		if (selected instanceof TripsLayerManager trips) {
			manager.setLocationLayer(trips);
		} else if (selected instanceof PopulationManager pop) {
			manager.setLocationLayer(pop);
		} else {
			// The cast picks one overload for the null argument, which would otherwise be
			// ambiguous between the two layer types.
			manager.setLocationLayer((TripsLayerManager) null);
		}
	}

	/** The columns both layers have — only those can be compared. */
	private void refreshScoreColumns() {
		// Header names are trimmed and compared case-insensitively, and a match keeps A's spelling
		// and order; for example A with " Score" and "id" and B with "SCORE" share only "Score".
		Object a = boxA.getSelectedItem();
		Object b = boxB.getSelectedItem();
		Set<String> shared = new LinkedHashSet<>();
		if (a instanceof PersonsCsvManager layerA && b instanceof PersonsCsvManager layerB) {
			Set<String> inB = new LinkedHashSet<>();
			for (String header : layerB.getHeaders()) {
				if (header != null) {
					inB.add(header.trim().toLowerCase());
				}
			}
			for (String header : layerA.getHeaders()) {
				if (header != null && inB.contains(header.trim().toLowerCase())) {
					shared.add(header.trim());
				}
			}
		}

		// Saves and restores the flag because refreshChoices calls this from inside its own muted
		// section.
		boolean wasUpdating = updating;
		updating = true;
		try {
			// May be a name typed into the editable box as well as a listed entry.
			String current = (String) scoreColumnBox.getSelectedItem();
			DefaultComboBoxModel<String> model = new DefaultComboBoxModel<>();
			for (String column : shared) {
				model.addElement(column);
			}
			scoreColumnBox.setModel(model);

			// A still-shared current choice is kept; otherwise the most score-like shared column
			// is picked.
			String wanted = current != null && shared.contains(current)
					? current
					: preferredScoreColumn(shared);
			// Null when the layers share no column, which leaves the new empty model with no
			// selection.
			if (wanted != null) {
				scoreColumnBox.setSelectedItem(wanted);
			}
		} finally {
			updating = wasUpdating;
		}
	}

	/** The most score-like shared column — the manager's candidate names first. */
	private static String preferredScoreColumn(Set<String> shared) {
		// The outer loop runs over the manager's candidate names, so their order decides the
		// choice, not the order of the columns.
		for (String candidate : PersonComparisonManager.SCORE_COLUMN_CANDIDATES) {
			for (String column : shared) {
				if (column.equalsIgnoreCase(candidate)) {
					return column;
				}
			}
		}
		// Falls back to the first shared column in A's order, or null when nothing is shared.
		return shared.isEmpty() ? null : shared.iterator().next();
	}

	/**
	 * Replaces the model, keeps the previous selection when it is still a candidate, and otherwise
	 * selects defaultIndex when it is in range; an out-of-range index leaves whatever selection
	 * the new model starts with.
	 */
	private static void fillBox(JComboBox<Object> box, List<Object> candidates, int defaultIndex) {
		Object current = box.getSelectedItem();
		DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
		for (Object candidate : candidates) {
			model.addElement(candidate);
		}
		box.setModel(model);
		if (current != null && candidates.contains(current)) {
			box.setSelectedItem(current);
		} else if (defaultIndex >= 0 && defaultIndex < candidates.size()) {
			box.setSelectedIndex(defaultIndex);
		}
	}

	private void updateButtons() {
		// Returns early while the footer is not built yet.
		if (btnCompare == null || btnTable == null) {
			return;
		}
		Object a = boxA.getSelectedItem();
		Object b = boxB.getSelectedItem();
		// Compared by identity: two different layer objects are needed, and choosing the same
		// layer twice disables Calculate.
		boolean twoDifferentLayers = a != null && b != null && a != b;
		btnCompare.setEnabled(twoDifferentLayers && !comparing);
		// The table needs a computed result, and both buttons stay off while a comparison runs.
		btnTable.setEnabled(manager.hasData() && !comparing);

		if (a == null || b == null) {
			hintLabel.setText("Load two persons-CSV layers first.");
		} else if (a == b) {
			hintLabel.setText("A and B are the same layer — every difference would be zero.");
		} else {
			hintLabel.setText(" ");
		}
	}

	/**
	 * Re-runs the comparison with the current mapping controls once a result
	 * exists (prefix, checkbox, strategy, layer).
	 */
	private void recomputeIfAlreadyCalculated() {
		// Before the first calculation a mapping change is only stored; after it, the result is
		// redone with the new mapping.
		if (manager.hasData()) {
			runComparison();
		}
	}

	private void runComparison() {
		Object a = boxA.getSelectedItem();
		Object b = boxB.getSelectedItem();
		// Returns without a message when A and B are not two different persons layers; the hint
		// label already explains why.
		if (!(a instanceof PersonsCsvManager layerA) || !(b instanceof PersonsCsvManager layerB)
				|| layerA == layerB) {
			return;
		}
		// Every source and mapping choice is sent again before the run, so a prefix typed without
		// pressing Enter is used as well.
		manager.setSourceA(layerA);
		manager.setSourceB(layerB);
		// Takes the combo's current item, which may be text typed into the editable box.
		manager.setScoreColumn((String) scoreColumnBox.getSelectedItem());
		manager.setLocationSource((PersonComparisonManager.LocationSource) locationSourceBox.getSelectedItem());
		manager.setActivityTypePrefix(prefixField.getText());
		manager.setEveryMatchingActivity(everyActivityBox.isSelected());
		writeLocationLayer();

		// Blocks both buttons until the completion callback clears the flag and calls
		// updateButtons.
		comparing = true;
		btnCompare.setEnabled(false);
		btnTable.setEnabled(false);
		progressBar.setValue(0);
		progressBar.setVisible(true);
		progressBar.setString("Comparing...");

		// Both callbacks go through invokeLater, so Swing components are touched only on the event
		// dispatch thread whichever thread the manager calls them from.
		manager.compare(panel,
				() -> SwingUtilities.invokeLater(() -> {
					comparing = false;
					progressBar.setVisible(false);
					// After the first run the button reads Recalculate.
					btnCompare.setText("Recalculate");
					// A null mismatch means the two layers line up and no warning is shown.
					String mismatch = manager.getSourceMismatch();
					if (mismatch != null) {
						// The result is drawn either way, but the warning is
						// raised in front so a mismatched comparison is noticed.
						toFront();
						JOptionPane.showMessageDialog(this,
								"<html>The comparison was calculated, but the two layers do not line up:<br><br>"
								+ mismatch + "</html>",
								"Check this comparison", JOptionPane.WARNING_MESSAGE);
					}
					app.onPersonComparisonComputed();
					updateStatus();
					// Enables the buttons again now that comparing is false, and the table button
					// because a result exists.
					updateButtons();
					panel.repaint();
				}),
				percent -> SwingUtilities.invokeLater(() -> {
					// The progress value goes straight into the bar, with text such as "42%".
					progressBar.setValue(percent);
					progressBar.setString(percent + "%");
				}));
	}

	// ---- Status ------------------------------------------------------------

	/**
	 * Re-reads the saved settings from the
	 * {@link PersonComparisonManager} into the controls and refreshes the
	 * visible sections and the status.
	 */
	public void refreshOverlaySettings() {
		// Unlike reloadControls this also updates the visible sections and the status line.
		readSettingsIntoControls();
		updateAppearanceEnabled();
		updateStatus();
	}

	/** Refreshes the summary line above the footer. */
	public void updateStatus() {
		if (!manager.hasData()) {
			statusLabel.setText("<html><i>No comparison calculated yet.</i></html>");
			return;
		}
		// Rows without a difference are skipped; with a threshold of 0.5 a difference of 0.7
		// counts as better, -0.6 as worse, and -0.5 as neither.
		int winners = 0;
		int losers = 0;
		double threshold = manager.getNeutralThreshold();
		for (PersonComparisonManager.PersonDiff row : manager.getPersons()) {
			if (!row.hasDiff()) {
				continue;
			}
			if (row.diff() > threshold) {
				winners++;
			} else if (row.diff() < -threshold) {
				losers++;
			}
		}
		StringBuilder sb = new StringBuilder("<html>");
		// The person total comes from the manager's row count, so it can exceed better plus worse
		// by the neutral persons and those without a difference.
		sb.append("<b>").append(manager.getRowCount()).append("</b> persons &nbsp;·&nbsp; ");
		sb.append("<font color='#008000'>").append(winners).append(" better</font> &nbsp;·&nbsp; ");
		sb.append("<font color='#B00000'>").append(losers).append(" worse</font>");
		if (manager.getWithoutScoreCount() > 0) {
			sb.append("<br><font color='#B45F00'>").append(manager.getWithoutScoreCount())
					.append(" without a comparable score (only in one of the two files)</font>");
		}
		if (manager.getWithoutLocationCount() > 0) {
			sb.append("<br><font color='#B45F00'>").append(manager.getWithoutLocationCount())
					.append(" without a location — not drawn on the map</font>");
		}
		// Locale.US keeps a decimal point in any locale; "(set)" appears when a scale maximum
		// above 0 is entered, otherwise "(fitted)".
		sb.append("<br>Color scale: ±")
				.append(String.format(Locale.US, "%.2f", manager.effectiveScale()))
				.append(manager.getColorScaleMax() > 0 ? " (set)" : " (fitted)");
		sb.append("</html>");
		statusLabel.setText(sb.toString());
	}

	// ---- Ramp renderer (gradient swatch in the combo list) ------------------

	/**
	 * Paints every ramp as a small color strip next to its name, so the combo
	 * shows what the colors actually look like instead of words alone.
	 */
	private final class RampRenderer extends DefaultListCellRenderer {

		/**
		 * Strip size in pixels, returned as the icon size.
		 */
		private static final int STRIP_WIDTH = 90;
		private static final int STRIP_HEIGHT = 12;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			// The default renderer supplies the text, font and selection colors; only the icon is
			// added.
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
					cellHasFocus);
			// Entries that are not ramps keep the plain text label.
			if (value instanceof PersonComparisonManager.ColorRamp ramp) {
				label.setIcon(new Icon() {
					@Override
					public void paintIcon(Component c, Graphics g, int x, int y) {
						for (int i = 0; i < STRIP_WIDTH; i++) {
							// Maps pixel columns evenly onto -1 to +1: column 0 gives -1, column
							// 89 gives +1, and column 45 about 0.011.
							double t = -1.0 + 2.0 * i / (STRIP_WIDTH - 1);
							g.setColor(manager.rampColorAt(ramp, t));
							g.fillRect(x + i, y, 1, STRIP_HEIGHT);
						}
						// A faint semi-transparent outline (alpha 60) keeps light ramps visible
						// against the list background.
						g.setColor(new Color(0, 0, 0, 60));
						g.drawRect(x, y, STRIP_WIDTH - 1, STRIP_HEIGHT - 1);
					}

					@Override
					public int getIconWidth() {
						return STRIP_WIDTH;
					}

					@Override
					public int getIconHeight() {
						return STRIP_HEIGHT;
					}
				});
				// Eight pixels between the strip and the ramp name.
				label.setIconTextGap(8);
			}
			return label;
		}
	}
}
