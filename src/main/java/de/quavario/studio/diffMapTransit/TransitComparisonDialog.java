/*
 * A non-modal Swing dialog lets the user pick two loaded transit schedules that hold data and
 * capture each into the shared TransitComparisonManager on a background worker. It then asks the
 * manager to compute the differences, optionally pairing stops by position within a tolerance.
 * Both combo boxes are refilled from the network panel's transit layers when the dialog is built
 * and whenever its window regains focus. Captures go through runCaptureTask, which counts
 * unfinished workers so the footer resets only after the last one ends. Comparison progress and
 * completion come back as callbacks that are posted to the event thread, where layer controls are
 * rebuilt and the painter cache is invalidated.
 */
package de.quavario.studio.diffMapTransit;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.transit.TransitManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

/**
 * Two-sided dialog to compare two transit schedules.
 *
 * A schedule is picked for each side from the loaded schedules that hold data
 * and captured as A or B. When the comparison is done, two layers with the
 * stop and route differences appear in the layer controls.
 */
public class TransitComparisonDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final QuavaRioGuiApp app;
    private final QuavaRioPanel panel;
    /**
     * Owned by the network panel, not by this dialog; labels, ready flags and spatial settings are
     * read from it, so captures made earlier show up when the dialog opens.
     */
    private final TransitComparisonManager manager;

    private final JComboBox<TransitManager> scheduleBoxA = new JComboBox<>();
    private final JComboBox<TransitManager> scheduleBoxB = new JComboBox<>();
    private JLabel labelStatusA;
    private JLabel labelStatusB;
    private JButton btnCompare;
    private JButton btnTable;
    private JProgressBar progressBar;

    private JCheckBox cbSpatial;
    private JTextField toleranceField;
    /**
     * Number of capture workers started but not yet finished. It is changed only on the event
     * thread (action listeners and SwingWorker.done), so it needs no synchronization.
     */
    private int runningCaptures;

	public TransitComparisonDialog(QuavaRioGuiApp app) {
	    // Non-modal, so the user can keep working in the main window, for example loading more
	    // schedules, which the focus listener then picks up.
	    super(app, "Transit Schedule Comparison Setup", false);
		
		this.app = app;

		this.panel = app.getNetworkPanel();
		this.manager = panel.getTransitComparisonManager();

		initUI();

        setSize(680, 470);
        setLocationRelativeTo(app);
        UIUtils.addCloseOnWShortcut(this);
        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                // Schedules of the same model may have been loaded/added while
                // this dialog was not focused.
                refreshScheduleChoices();
            }
        });

	}

	private void initUI() {
		setLayout(new BorderLayout());

		// --- Header ---
		JPanel headerPanel = new JPanel(new BorderLayout(15, 0));
		headerPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
				BorderFactory.createEmptyBorder(15, 15, 15, 15)
				));

		JLabel iconLabel = new JLabel();
		iconLabel.setIcon(new FlatSVGIcon("logos/diff_transit.svg", 48, 48));
		headerPanel.add(iconLabel, BorderLayout.WEST);

        JLabel help = new JLabel("<html>"
                + "<b><font size='4'>Transit Schedule Comparison</font></b><br><br>"
                + "<font color='#555555'>"
                + "1. Pick the schedule for A &rarr; Click 'Capture as A'.<br>"
                + "2. Pick the schedule for B &rarr; Click 'Capture as B'.<br>"
                + "3. Click 'Calculate Differences'."
                + "</font></html>");
		headerPanel.add(help, BorderLayout.CENTER);
		add(headerPanel, BorderLayout.NORTH);

		// --- Content (Two sides) ---
		JPanel content = new JPanel(new GridBagLayout());
		content.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 10, 5);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridx = 0;

		// The initial text and colour come from the manager, so a side captured before the dialog
		// opened already shows green.
		labelStatusA = statusLabel(manager.getLabelA(), manager.isAReady());
		labelStatusB = statusLabel(manager.getLabelB(), manager.isBReady());

        gbc.gridy = 0;
        content.add(sidePanel("Schedule A (Base)", scheduleBoxA, labelStatusA,
                "Capture as A", e -> captureA()), gbc);

        gbc.gridy = 1;
        content.add(sidePanel("Schedule B (Comparison)", scheduleBoxB, labelStatusB,
                "Capture as B", e -> captureB()), gbc);

        add(content, BorderLayout.CENTER);
        // Runs before the footer exists; it touches only the two combo boxes, so the earlier
        // position is fine.
        refreshScheduleChoices();

		// --- Progress + Buttons ---
		JPanel footer = new JPanel(new BorderLayout(0, 10));
		footer.setBorder(BorderFactory.createEmptyBorder(10, 15, 15, 15));

		progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		progressBar.setVisible(false);
		footer.add(progressBar, BorderLayout.NORTH);

		JPanel bottomPanel = new JPanel(new BorderLayout());
		JPanel spatialPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		cbSpatial = new JCheckBox("Spatial comparison (ignore IDs)");
		cbSpatial.setToolTipText("Pairs stops by position instead of by id — for two schedules "
				+ "built by different tools, which share no ids at all.");
		cbSpatial.setSelected(manager.isSpatialComparison());
		// The stored tolerance is shown in full, so 12.7 m shows as 12.7.
		toleranceField = new JTextField(String.valueOf(manager.getSpatialToleranceMeters()), 4);
		toleranceField.setToolTipText("How far apart two stops may be and still count as the same place, in meters.");
		// The tolerance field is editable only while spatial comparison is selected, and the
		// listener below keeps the two in step.
		toleranceField.setEnabled(cbSpatial.isSelected());
		cbSpatial.addActionListener(e -> toleranceField.setEnabled(cbSpatial.isSelected()));
		spatialPanel.add(cbSpatial);
		spatialPanel.add(new JLabel("tolerance [m]:"));
		spatialPanel.add(toleranceField);
		bottomPanel.add(spatialPanel, BorderLayout.WEST);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));

		btnTable = new ButtonUtils().createActionButtonWithIcon("Show Table", "table_view.svg", 18);
		btnTable.addActionListener(e -> openTable());
		btnTable.setEnabled(manager.hasData());

		// On macOS, the table button is given the FlatLaf square button type; matching "mac" in
		// the lower-cased os.name covers "Mac OS X".
		if (System.getProperty("os.name").toLowerCase().contains("mac")) {
			btnTable.putClientProperty("JButton.buttonType", "square");
		}
		buttonPanel.add(btnTable);

		btnCompare = new JButton("Calculate Differences");
		btnCompare.setFont(btnCompare.getFont().deriveFont(Font.BOLD));
		btnCompare.addActionListener(e -> runComparison());
		buttonPanel.add(btnCompare);

		JButton close = new JButton("Close");
		close.addActionListener(e -> dispose());
		buttonPanel.add(close);

		bottomPanel.add(buttonPanel, BorderLayout.EAST);
		footer.add(bottomPanel, BorderLayout.CENTER);
		add(footer, BorderLayout.SOUTH);

		// Overrides the initial enabled states: Compare needs both sides ready, and Table needs
		// existing comparison data.
		updateButtons();
	}

	/**
	 * Green (0,150,0) marks a captured side and gray an empty one; the capture callbacks reuse the
	 * same green.
	 */
	private static JLabel statusLabel(String text, boolean ready) {
		JLabel label = new JLabel(text);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		label.setForeground(ready ? new Color(0, 150, 0) : Color.GRAY);
		return label;
	}

	/** Builds one comparison side: schedule picker, status line, capture button. */
    private JPanel sidePanel(String title, JComboBox<TransitManager> box, JLabel status,
            String buttonText, ActionListener action) {
        JPanel side = new JPanel(new BorderLayout(10, 5));
        side.setBorder(new TitledBorder(title));

        JPanel picker = new JPanel(new BorderLayout(5, 0));
        picker.add(new JLabel("Schedule:"), BorderLayout.WEST);
        picker.add(box, BorderLayout.CENTER);

        JPanel top = new JPanel(new GridLayout(2, 1, 0, 3));
        top.add(picker);
        top.add(status);

        JButton button = new JButton(buttonText);
        button.addActionListener(action);

        side.add(top, BorderLayout.NORTH);
        side.add(button, BorderLayout.CENTER);
        return side;
	}

	private void captureA() {
		// The selected item is null only when no loaded schedule holds data, because fillBox then
		// leaves the model empty.
		TransitManager layer = (TransitManager) scheduleBoxA.getSelectedItem();
		if (layer == null) {
			JOptionPane.showMessageDialog(this, "No transit schedule loaded!", "Error", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// The capture runs off the event thread. The label update runs only when the worker ended
		// without an exception, because done() calls it after get() returns.
		runCaptureTask("Capturing Schedule A...", () -> manager.captureStateAsA(layer), () -> {
			labelStatusA.setText(manager.getLabelA());
			labelStatusA.setForeground(new Color(0, 150, 0));
		});
	}

	private void captureB() {
		TransitManager layer = (TransitManager) scheduleBoxB.getSelectedItem();
		if (layer == null) {
			JOptionPane.showMessageDialog(this, "No transit schedule loaded!", "Error", JOptionPane.WARNING_MESSAGE);
			return;
		}
		runCaptureTask("Capturing Schedule B...", () -> manager.captureStateAsB(layer), () -> {
			labelStatusB.setText(manager.getLabelB());
			labelStatusB.setForeground(new Color(0, 150, 0));
		});
	}

    /**
     * Refills both schedule choices with the loaded schedules that hold data.
     * Each box keeps its current selection if still available, otherwise it
     * falls back to the schedule being edited.
     */
    private void refreshScheduleChoices() {
        List<TransitManager> candidates = new ArrayList<>();
        for (TransitManager candidate : panel.getTransitLayers()) {
            if (candidate.hasData()) {
                candidates.add(candidate);
            }
        }
        fillBox(scheduleBoxA, candidates, panel.getEditTransitLayer());
        fillBox(scheduleBoxB, candidates, panel.getEditTransitLayer());
    }

    private static void fillBox(JComboBox<TransitManager> box, List<TransitManager> candidates,
            TransitManager fallback) {
        // The selection from the previous model; on the first call it is null, so the edit layer
        // becomes the preferred choice.
        TransitManager current = (TransitManager) box.getSelectedItem();
        // Example: if schedule X was selected but no longer holds data, the edit layer is
        // preferred. If that is not a candidate either, the first candidate is selected. With no
        // candidates the box stays empty and disabled.
        TransitManager preferred = candidates.contains(current) ? current : fallback;

        DefaultComboBoxModel<TransitManager> model = new DefaultComboBoxModel<>();
        for (TransitManager candidate : candidates) {
            model.addElement(candidate);
        }
        // A fresh model is installed on every refresh, so schedules that were removed or emptied
        // disappear from the box.
        box.setModel(model);
        if (candidates.contains(preferred)) {
            box.setSelectedItem(preferred);
        } else if (!candidates.isEmpty()) {
            box.setSelectedIndex(0);
        }
        // A single schedule needs no choice; the box still shows its name.
        box.setEnabled(candidates.size() > 1);
    }

    private void runCaptureTask(String taskName, Runnable captureAction, Runnable onDone) {
        // The side capture buttons stay enabled, so A and B can be captured at the same time; the
        // counter tracks how many are still running.
        runningCaptures++;
        // Compare and Table stay disabled while any capture is running, so neither acts on a
        // half-captured state.
        btnCompare.setEnabled(false);
        btnTable.setEnabled(false);
        progressBar.setVisible(true);
        progressBar.setIndeterminate(true);
        progressBar.setString(taskName);

        SwingWorker<Void, Void> worker = new SwingWorker<>() {
            @Override
            protected Void doInBackground() {
                // Runs on a SwingWorker thread, so the capture action must not touch Swing
                // components; UI updates belong in onDone.
                captureAction.run();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get();
                    onDone.run();
				} catch (Exception ex) {
					// Raises the dialog first so the error box appears above the main window.
					toFront();
					JOptionPane.showMessageDialog(TransitComparisonDialog.this, "Error during capture: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} finally {
                    // Decremented even after a failure. Example: with A and B started together,
                    // the first to finish leaves the count at 1 and the bar stays visible; the
                    // second brings it to 0, which hides the bar and re-evaluates the buttons.
                    runningCaptures--;
                    if (runningCaptures == 0) {
                        progressBar.setIndeterminate(false);
                        progressBar.setVisible(false);
                        updateButtons();
                    }
                    // Rebuilt after every capture, whether it succeeded or failed.
                    app.rebuildLayerControls();
                }
            }
        };
        worker.execute();
    }

	private void updateButtons() {
		// Both sides must be captured before a comparison can start.
		btnCompare.setEnabled(manager.isAReady() && manager.isBReady());
		btnTable.setEnabled(manager.hasData());
	}

	private void runComparison() {
		// The checkbox state is stored before the tolerance is parsed, so it reaches the manager
		// even when parsing fails below.
		manager.setSpatialComparison(cbSpatial.isSelected());
		try {
            // The text is trimmed so surrounding spaces still parse. A value like "25.5" is
            // accepted, and the field is filled from the manager with its full value.
            manager.setSpatialToleranceMeters(Double.parseDouble(toleranceField.getText().trim()));
		} catch (NumberFormatException ex) {
			// Double.parseDouble rejects empty or non-numeric text such as "12m". The method then
			// returns before any button is disabled.
			JOptionPane.showMessageDialog(this, "The tolerance has to be a number in meters.",
					"Invalid tolerance", JOptionPane.WARNING_MESSAGE);
			return;
		}
		// Re-enabled through updateButtons in the success callback.
		btnCompare.setEnabled(false);
		btnTable.setEnabled(false);

		// Unlike the capture mode, this bar is determinate over 0 to 100 and is filled by the
		// progress callback.
		progressBar.setValue(0);
		progressBar.setVisible(true);
		progressBar.setString("Processing...");

		manager.performComparison(
				// Success Callback -> Executed on the EDT (UI thread)
				() -> SwingUtilities.invokeLater(() -> {
					progressBar.setVisible(false);

					toFront();
					JOptionPane.showMessageDialog(TransitComparisonDialog.this, "Comparison complete.\n" + "Two new layers, 'Transit Stop Differences' and 'Transit Route\n"
						+ "Differences', are now in the layer controls on the left.", "Comparison Finished", JOptionPane.INFORMATION_MESSAGE);

					// The layer controls are rebuilt so the two new difference layers appear. The
					// painter cache is then invalidated so the map repaints from the new results
					// rather than cached drawings.
					app.rebuildLayerControls();
					panel.getPainter().invalidateTransitComparisonCache();
					panel.repaint();

					updateButtons();
				}),

				// Progress Callback -> Executed on the EDT (UI thread)
				percent -> SwingUtilities.invokeLater(() -> {
					// The percent value shares the bar's 0 to 100 range and is also shown as text,
					// for example "42%".
					progressBar.setValue(percent);
					progressBar.setString(percent + "%");
				}));
	}

	private void openTable() {
		// Does nothing until a comparison has produced data, matching the Table button's enabled
		// state.
		if (!manager.hasData())
			return;
		app.showTransitComparisonTableDialog(null);
	}
}
