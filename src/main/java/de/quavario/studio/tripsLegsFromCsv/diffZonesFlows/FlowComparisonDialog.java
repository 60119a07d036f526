package de.quavario.studio.tripsLegsFromCsv.diffZonesFlows;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.studio.ButtonUtils;
import de.quavario.studio.Layer;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager.SourceKind;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * The modeless dialog that sets up a {@link FlowComparisonManager}.
 *
 * <p>It only picks the two layers — the calculation itself runs in the manager. While it runs, the
 * progress bar shows the progress and the buttons are disabled; when the manager reports back, the
 * dialog remembers the manager so a second calculation recomputes the same comparison instead of
 * adding another layer, and notifies the app.
 *
 * <p>The layer kind selector chooses whether trips or legs layers are compared. Only layers that
 * already have data are offered.
 */
public class FlowComparisonDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final QuavaRioGuiApp app;
	private final QuavaRioPanel panel;

	/** Non-null when this dialog recomputes the manager it was opened for. */
	private FlowComparisonManager existing;

	/** True while a calculation started from this dialog is still running. */
	private boolean running;

	private final JComboBox<SourceKind> kindBox = new JComboBox<>(SourceKind.values());
	// Two different layers are needed, of the kind chosen in the selector above.
	private final JComboBox<Object> boxA = new JComboBox<>();
	private final JComboBox<Object> boxB = new JComboBox<>();

	private JButton btnCompare;
	private JButton btnTable;
	private JProgressBar progressBar;
	private JLabel hintLabel;

	/** Opens a dialog that builds a NEW flow comparison. */
	public FlowComparisonDialog(QuavaRioGuiApp app) {
		this(app, null);
	}

	/** Opens a dialog that RECOMPUTES {@code existing} with the layers currently on the map. */
	public FlowComparisonDialog(QuavaRioGuiApp app, FlowComparisonManager existing) {
		super(app, "Flow & Zone Comparison", false);
		this.app = app;
		this.panel = app.getNetworkPanel();
		this.existing = existing;

		initUI();

		setSize(560, 430);
		setLocationRelativeTo(app);
		UIUtils.addCloseOnWShortcut(this);

		// The selectable layers can change while the dialog sits open, so the lists are refreshed
		// whenever the window gets focus back.
		addWindowFocusListener(new WindowAdapter() {
			@Override
			public void windowGainedFocus(WindowEvent gainEvent) {
				refreshChoices();
			}
		});
	}

	/**
	 * Lays out the whole dialog — header, the dropdowns, and the buttons.
	 */
	private void initUI() {
		setLayout(new BorderLayout());

		// --- 1. HEADER ---
		JPanel headerPanel = new JPanel(new BorderLayout(15, 0));
		headerPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
				BorderFactory.createEmptyBorder(15, 15, 15, 15)));

		JLabel iconLabel = new JLabel();
		iconLabel.setIcon(new FlatSVGIcon("logos/diff_trips_legs.svg", 48, 48));
		headerPanel.add(iconLabel, BorderLayout.WEST);

		JLabel help = new JLabel("<html><b><font size='4'>Flow &amp; Zone Comparison</font></b><br><br>"
				+ "<font color='#555555'>Computes <b>B &minus; A</b> for every OD relation and every zone, "
				+ "and adds two new layers plus a table.<br>Both layers have to use the <b>same zoning</b>, "
				+ "or their zone ids mean different places.</font></html>");
		headerPanel.add(help, BorderLayout.CENTER);
		add(headerPanel, BorderLayout.NORTH);

		// --- 2. SELECTION ---
		JPanel content = new JPanel(new GridBagLayout());
		content.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 10, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridx = 0;

		JPanel kindPanel = new JPanel(new BorderLayout(5, 0));
		kindPanel.setBorder(new TitledBorder("Compare"));
		kindPanel.add(new JLabel("Layers of kind:"), BorderLayout.WEST);
		kindPanel.add(kindBox, BorderLayout.CENTER);
		kindBox.addActionListener(e -> refreshChoices());
		gbc.gridy = 0;
		content.add(kindPanel, gbc);

		JPanel panelA = new JPanel(new BorderLayout(5, 0));
		panelA.setBorder(new TitledBorder("Layer A (base case)"));
		panelA.add(boxA, BorderLayout.CENTER);
		gbc.gridy = 1;
		content.add(panelA, gbc);

		JPanel panelB = new JPanel(new BorderLayout(5, 0));
		panelB.setBorder(new TitledBorder("Layer B (comparison case)"));
		panelB.add(boxB, BorderLayout.CENTER);
		gbc.gridy = 2;
		content.add(panelB, gbc);

		hintLabel = new JLabel(" ");
		hintLabel.setForeground(new Color(180, 95, 0));
		gbc.gridy = 3;
		content.add(hintLabel, gbc);

		add(content, BorderLayout.CENTER);

		// --- 3. FOOTER ---
		JPanel footer = new JPanel(new BorderLayout(0, 10));
		footer.setBorder(BorderFactory.createEmptyBorder(10, 15, 15, 15));

		progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		progressBar.setVisible(false);
		footer.add(progressBar, BorderLayout.NORTH);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));

		btnTable = new ButtonUtils().createActionButtonWithIcon("Show Table", "table_view.svg", 18);
		// The listener reads the field when clicked, not when built, so after the first
		// calculation it shows the table of the newly stored comparison.
		btnTable.addActionListener(e -> app.showFlowComparisonTableDialog(existing));
		// The square button type is a FlatLaf client property, set here only when the platform
		// name contains "mac".
		if (System.getProperty("os.name").toLowerCase().contains("mac")) {
			btnTable.putClientProperty("JButton.buttonType", "square");
		}
		buttonPanel.add(btnTable);

		btnCompare = new JButton(existing == null ? "Calculate Differences" : "Recalculate");
		btnCompare.setFont(btnCompare.getFont().deriveFont(Font.BOLD));
		btnCompare.addActionListener(e -> runComparison());
		buttonPanel.add(btnCompare);

		JButton close = new JButton("Close");
		close.addActionListener(e -> dispose());
		buttonPanel.add(close);

		footer.add(buttonPanel, BorderLayout.CENTER);
		add(footer, BorderLayout.SOUTH);

		refreshChoices();
	}

	/**
	 * Puts every loaded layer of the selected kind into both dropdowns. A layer that is already chosen
	 * stays chosen, otherwise A defaults to the first layer and B to the second.
	 */
	private void refreshChoices() {
		SourceKind kind = (SourceKind) kindBox.getSelectedItem();
		List<Object> candidates = new ArrayList<>();
		if (kind == SourceKind.LEGS) {
			for (LegsLayerManager layer : panel.getLegsLayers()) {
				if (layer.hasData()) candidates.add(layer);
			}
		} else {
			for (TripsLayerManager layer : panel.getTripsLayers()) {
				if (layer.hasData()) candidates.add(layer);
			}
		}
		boolean keepA = candidates.contains(boxA.getSelectedItem());
		boolean keepB = candidates.contains(boxB.getSelectedItem());
		fillBox(boxA, candidates, 0);
		// With one candidate this yields index 0, so A and B both start on the same layer and the
		// hint below explains why Calculate stays disabled; with none it yields -1, which fillBox
		// ignores and leaves both boxes empty.
		fillBox(boxB, candidates, Math.min(1, candidates.size() - 1));

		// When recomputing, the sources the manager already knows are selected again, unless the
		// dropdown still holds a layer the user chose.
		if (existing != null) {
			// Which pair of source getters is used follows the kind currently selected, so
			// switching the kind re-selects the sources of that kind.
			Object a = kind == SourceKind.LEGS ? existing.legsSourceLayerA(panel) : existing.sourceLayerA(panel);
			Object b = kind == SourceKind.LEGS ? existing.legsSourceLayerB(panel) : existing.sourceLayerB(panel);
			if (a != null && !keepA) boxA.setSelectedItem(a);
			if (b != null && !keepB) boxB.setSelectedItem(b);
		}
		updateButtons();
	}

	private static void fillBox(JComboBox<Object> box, List<Object> candidates, int defaultIndex) {
		Object current = box.getSelectedItem();
		DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
		for (Object candidate : candidates) model.addElement(candidate);
		box.setModel(model);
		// A new model is built on every refresh, so the old selection is carried over by hand; a
		// layer that is no longer loaded or has lost its data falls back to the default index.
		if (current != null && candidates.contains(current)) {
			box.setSelectedItem(current);
		} else if (defaultIndex >= 0 && defaultIndex < candidates.size()) {
			box.setSelectedIndex(defaultIndex);
		}
	}

	/** Enables Calculate only when there are two different layers, and Show Table only when a result exists. */
	private void updateButtons() {
		// initUI calls refreshChoices before the buttons and hint label exist, and the kind
		// selector's listener can also fire that early, so this guard skips the update until the
		// footer is built.
		if (btnCompare == null || btnTable == null || hintLabel == null) return;
		Object a = boxA.getSelectedItem();
		Object b = boxB.getSelectedItem();
		// Identity rather than equals, because the dropdowns hold the layer managers themselves
		// and only the very same instance counts as one layer.
		boolean twoDifferentLayers = a != null && b != null && a != b;
		btnCompare.setEnabled(twoDifferentLayers && !running);
		btnTable.setEnabled(!running && existing != null && existing.hasData());
		if (a != null && b != null && a == b) {
			hintLabel.setText("A and B are the same layer — every difference would be zero.");
		} else if (a == null || b == null) {
			// The selected kind's text, lowercased, names the layers in the hint.
			hintLabel.setText("Load two " + kindBox.getSelectedItem().toString().toLowerCase() + " layers first.");
		} else {
			hintLabel.setText(" ");
		}
	}

	/**
	 * Hands the two chosen layers to the comparison manager and lets it work in the background.
	 *
	 * <p>The progress callback paints into the bar on the EDT; the done callback switches the buttons
	 * back and notifies the app. A new comparison gets a name that does not collide with another flow
	 * comparison.
	 */
	private void runComparison() {
		Object a = boxA.getSelectedItem();
		Object b = boxB.getSelectedItem();
		if (a == null || b == null || a == b) {
			return;
		}

		// A new comparison layer is added to the panel before the type check below, so mixed trips
		// and legs selections return after the layer already exists.
		FlowComparisonManager comparison = existing != null ? existing
				: panel.addFlowComparisonLayer(panel.nextFlowComparisonLayerName());
		if (a instanceof TripsLayerManager sa && b instanceof TripsLayerManager sb) {
			comparison.setSourceA(sa);
			comparison.setSourceB(sb);
			// A recomputed comparison keeps its current name; only a newly added one is named
			// after its sources.
			if (existing == null) {
				comparison.setName(nameFor(sa.getName(), sb.getName()));
			}
		} else if (a instanceof LegsLayerManager la && b instanceof LegsLayerManager lb) {
			comparison.setSourceA(la);
			comparison.setSourceB(lb);
			if (existing == null) {
				comparison.setName(nameFor(la.getName(), lb.getName()));
			}
		} else {
			return;
		}

		// Both buttons stay disabled until the done callback, so a second calculation cannot start
		// while one is running.
		running = true;
		btnCompare.setEnabled(false);
		btnTable.setEnabled(false);
		progressBar.setValue(0);
		progressBar.setVisible(true);
		progressBar.setString("Comparing...");
		// Both callbacks hop onto the EDT with invokeLater, since Swing components may only be
		// touched there and the manager may report from another thread.
		comparison.compare(panel, () -> SwingUtilities.invokeLater(() -> {
			progressBar.setVisible(false);
			// From here on the dialog behaves like one opened for recomputing: further clicks
			// reuse this manager, and Show Table opens its result.
			existing = comparison;
			btnCompare.setText("Recalculate");
			String mismatch = comparison.getZoningMismatch();
			if (mismatch != null) {
				// The result is kept, but differences between mismatched zonings mean little,
				// so the user is warned.
				toFront();
				JOptionPane.showMessageDialog(this,
						"<html>The comparison was calculated, but the two layers do not line up:<br><br>"
						+ mismatch + "<br><br>"
						+ "Zone ids are grid coordinates, so a difference in the zoning means the same id<br>"
						+ "stands for a different place on each side. Give both layers the same zoning<br>"
						+ "and calculate again.</html>",
						"Check this comparison", JOptionPane.WARNING_MESSAGE);
			}
			app.onFlowComparisonComputed(comparison);
			// Re-enables Calculate only if A and B are still two different layers, and Show Table
			// only if the manager now has data.
			running = false;
			updateButtons();
		}), percent -> SwingUtilities.invokeLater(() -> {
			progressBar.setValue(percent);
			progressBar.setString(percent + "%");
		}));
	}

	/** A collision-free layer name for a new flow comparison of A and B. */
	private String nameFor(String a, String b) {
		Set<String> taken = new HashSet<>();
		for (FlowComparisonManager other : panel.getFlowComparisonLayers()) {
			// The comparison being recomputed is left out, so its own name never counts as taken.
			if (other == existing) continue;
			taken.add(other.getName());
		}
		// For example, layers "Base" and "Plan" give the base name "Base vs Plan", passed to
		// uniqueLayerName together with the names already taken.
		return Layer.uniqueLayerName(a + " vs " + b, taken);
	}
}
