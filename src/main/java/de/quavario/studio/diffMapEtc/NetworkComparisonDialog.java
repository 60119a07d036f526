/*
 * Lets the user capture the currently loaded network twice, as base layer A and comparison layer
 * B, then compute their differences and open a result table. Capturing runs in a SwingWorker
 * behind an indeterminate progress bar. The comparison runs through the manager's
 * performComparison, which reports completion and percent progress through two callbacks that the
 * dialog passes back to the Swing event thread. All comparison state (labels, readiness of A and
 * B, whether results exist) is read from the manager that the network panel supplies. The dialog
 * holds none of it, so reopening the dialog shows whatever the manager already holds.
 * updateButtons turns that state into button enablement after every task.
 */
package de.quavario.studio.diffMapEtc;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.diffMapNetwork.NetworkComparisonManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

public class NetworkComparisonDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final QuavaRioGuiApp app;
    private final QuavaRioPanel panel;
    /**
     * Source of all comparison state. It is fetched from the panel in the constructor and shared
     * with the panel, so captures made here are visible wherever else that manager is used.
     */
    private final NetworkComparisonManager manager;

    // UI Components
    private JLabel labelStatusA;
    private JLabel labelStatusB;
    private JButton btnCompare;
    private JButton btnTable;
    private JProgressBar progressBar;
    private JCheckBox cbSpatial;

    public NetworkComparisonDialog(QuavaRioGuiApp app) {
        // The last argument, false, makes the dialog non-modal, so the user can load another
        // scenario in the main window between the A and B captures, as the help text instructs.
        super(app, "Network Comparison Setup", false);
        this.app = app;
        this.panel = app.getNetworkPanel();
        // panel and manager must be assigned before initUI runs, because initUI reads the
        // manager's labels and readiness flags.
        this.manager = panel.getNetworkComparisonManager();

        initUI();
        setSize(500, 400);
        setLocationRelativeTo(app);

        // Add Cmd+W support to close dialog
        UIUtils.addCloseOnWShortcut(this);
    }

    private void initUI() {
        setLayout(new BorderLayout());

        // Header Icon Panel using FlatLaf Icons
        JPanel headerPanel = new JPanel(new BorderLayout(15, 0));
        headerPanel.setBackground(Color.WHITE);
        headerPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(15, 15, 15, 15)
        ));
        JLabel iconLabel = new JLabel();
        iconLabel.setIcon(new FlatSVGIcon("logos/diff_map.svg", 48, 48));

        headerPanel.add(iconLabel, BorderLayout.WEST);

        JLabel help = new JLabel(
                "<html><b><font size='4'>Network Comparison Setup</font></b><br><br>" +
                        "<font color='#555555'>1. Load Scenario A &rarr; Click 'Set Current as A'.<br>" +
                        "2. Load Scenario B &rarr; Click 'Set Current as B'.<br>" +
                        "3. Click 'Calculate Differences'.</font></html>"
        );
        headerPanel.add(help, BorderLayout.CENTER);
        add(headerPanel, BorderLayout.NORTH);

        // Main Content Panel
        JPanel content = new JPanel(new GridBagLayout());
        content.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 10, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;

        // Layer A Section
        gbc.gridx = 0;

        JPanel panelA = new JPanel(new BorderLayout(10, 5));
        TitledBorder border = new TitledBorder("Layer A (Base)");
        panelA.setBorder(border);

        labelStatusA = new JLabel(manager.getLabelA());
        labelStatusA.setFont(labelStatusA.getFont().deriveFont(Font.BOLD));
        // Green marks a layer the manager already reports as captured, and gray one still missing,
        // so a dialog reopened after a capture shows it as done.
        labelStatusA.setForeground(manager.isAReady() ? new Color(0, 150, 0) : Color.GRAY);

        JButton btnCaptureA = new JButton("Set Currently Loaded Network as A");
        btnCaptureA.addActionListener(e -> captureA());

        panelA.add(labelStatusA, BorderLayout.NORTH);
        panelA.add(btnCaptureA, BorderLayout.CENTER);
        gbc.gridy = 0;
        content.add(panelA, gbc);

        // Layer B Section
        JPanel panelB = new JPanel(new BorderLayout(10, 5));
        TitledBorder border2 = new TitledBorder("Layer B (Comparison)");
        panelB.setBorder(border2);

        labelStatusB = new JLabel(manager.getLabelB());
        labelStatusB.setFont(labelStatusB.getFont().deriveFont(Font.BOLD));
        labelStatusB.setForeground(manager.isBReady() ? new Color(0, 150, 0) : Color.GRAY);

        JButton btnCaptureB = new JButton("Set Currently Loaded Network as B");
        btnCaptureB.addActionListener(e -> captureB());

        panelB.add(labelStatusB, BorderLayout.NORTH);
        panelB.add(btnCaptureB, BorderLayout.CENTER);
        gbc.gridy = 1;
        content.add(panelB, gbc);

        add(content, BorderLayout.CENTER);

        // Bottom Panel: Options + Buttons + Progress
        JPanel footer = new JPanel(new BorderLayout(0, 10));
        footer.setBorder(BorderFactory.createEmptyBorder(10, 15, 15, 15));

        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setVisible(false);
        footer.add(progressBar, BorderLayout.NORTH);

        JPanel bottomPanel = new JPanel(new BorderLayout());

        cbSpatial = new JCheckBox("Spatial comparison (ignore IDs)");
        cbSpatial.setToolTipText("Matches nodes and links by coordinates instead of IDs.");
        bottomPanel.add(cbSpatial, BorderLayout.WEST);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        btnTable = new ButtonUtils().createActionButtonWithIcon("Show Table", "table_view.svg", 18);
        btnTable.addActionListener(e -> openTable());
        // This initial enablement is overwritten by updateButtons at the end of initUI, which
        // computes it the same way.
        btnTable.setEnabled(manager.hasData());

        String os = System.getProperty("os.name").toLowerCase();


        // os.name was lowercased above, so a value such as "Mac OS X" matches "mac".
        if (os.contains("mac")) {
            // This makes the button look like a standard 'action' button (not floating/rounded)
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

        // This must be the last step, because updateButtons dereferences btnCompare and btnTable,
        // which are only assigned just above. Calling it earlier would throw a
        // NullPointerException.
        updateButtons();
    }

    private void captureA() {
        // Capturing requires a loaded network. Otherwise the user gets a warning and no task
        // starts, so buttons and progress bar stay untouched.
        if (!panel.isNetworkLoaded()) {
            JOptionPane.showMessageDialog(this, "No network loaded!", "Error", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The capture lambda runs inside doInBackground, so the label updates in it are handed to
        // the Swing event thread with invokeLater; the button, progress and dialog updates in
        // done() are on the event thread.
        runCaptureTask("Capturing Layer A...", () -> {
            // This heavy lifting happens inside the background worker
            manager.captureStateAsA(panel);
            SwingUtilities.invokeLater(() -> {
                labelStatusA.setText(manager.getLabelA());
                // The label turns green unconditionally, because this line is only reached when
                // captureStateAsA returned without throwing.
                labelStatusA.setForeground(new Color(0, 150, 0));
            });
        });
    }

    /**
     * Mirrors captureA for layer B, using captureStateAsB and labelStatusB.
     */
    private void captureB() {
        if (!panel.isNetworkLoaded()) {
            JOptionPane.showMessageDialog(this, "No network loaded!", "Error", JOptionPane.WARNING_MESSAGE);
            return;
        }
        runCaptureTask("Capturing Layer B...", () -> {
            // This heavy lifting happens inside the background worker
            manager.captureStateAsB(panel);
            SwingUtilities.invokeLater(() -> {
                labelStatusB.setText(manager.getLabelB());
                labelStatusB.setForeground(new Color(0, 150, 0));
            });
        });
    }

    /**
     * Helper method to run heavy capture tasks in a background thread.
     */
    private void runCaptureTask(String taskName, java.lang.Runnable captureAction) {
        // Both action buttons stay disabled while the capture runs. done() does not restore their
        // earlier values but recomputes them from the manager.
        btnCompare.setEnabled(false);
        btnTable.setEnabled(false);
        progressBar.setVisible(true);
        progressBar.setIndeterminate(true);
        progressBar.setString(taskName);

        // doInBackground runs on a worker thread and done() on the event thread, which is why
        // Swing components are touched directly only in done().
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                // Execute the heavy cloning/capture logic here
                captureAction.run();
                return null;
            }

            @Override
            protected void done() {
                // get() rethrows any exception from doInBackground wrapped in an
                // ExecutionException, so the message shown comes from that wrapper.
                try {
                    get(); // Check for exceptions thrown in doInBackground
                } catch (Exception e) {
                    e.printStackTrace();
                    toFront();
                    JOptionPane.showMessageDialog(NetworkComparisonDialog.this,
                            "Error during capture: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // The finally block runs after success and after failure alike, so the
                    // progress bar is always hidden and the buttons always recomputed. After a
                    // failed capture the buttons reflect whatever readiness the manager still
                    // reports.
                    progressBar.setIndeterminate(false);
                    progressBar.setVisible(false);
                    updateButtons();
                }
            }
        };
        worker.execute();
    }

    private void updateButtons() {
        // Comparing needs both layers. With only A captured the button stays disabled, and the
        // table button depends only on existing results.
        btnCompare.setEnabled(manager.isAReady() && manager.isBReady());
        btnTable.setEnabled(manager.hasData());
    }

    private void runComparison() {
        // Update manager config before running
        manager.setSpatialComparison(cbSpatial.isSelected());

        // Disabling both buttons here keeps a second comparison or a table from being started
        // while this one runs. The completion callback re-enables them through updateButtons.
        btnCompare.setEnabled(false);
        btnTable.setEnabled(false);
        // The bar is reset to 0 and used as a determinate bar. Capture tasks switch indeterminate
        // mode off again in their done(), so percentages are drawn here.
        progressBar.setValue(0);
        progressBar.setVisible(true);
        progressBar.setString("Processing...");

        // Both callbacks wrap their work in invokeLater, so the Swing updates run on the event
        // thread whichever thread the manager invokes them from.
        manager.performComparison(
                // On Completion
                () -> SwingUtilities.invokeLater(() -> {
                    progressBar.setVisible(false);
                    // toFront brings the dialog back above the main window before the message box
                    // opens, since the non-modal dialog may have lost focus during the run.
                    toFront();
                    JOptionPane.showMessageDialog(this,
                            "Comparison Complete.\nA new layer 'Network Comparison' has been enabled.\nCheck the layer controls on the left.",
                            "Comparison Finished", JOptionPane.INFORMATION_MESSAGE);

                    // Refresh the main app GUI to show the new layer in the Layer Control Manager
                    app.rebuildLayerControls();
                    panel.repaint();
                    // Afterwards Compare is enabled again while A and B remain ready, and Show
                    // Table becomes enabled once the manager reports data.
                    updateButtons();
                }),
                // On Progress
                percent -> SwingUtilities.invokeLater(() -> {
                    // The value is shown both as bar fill and as text. For example, percent 42
                    // sets the value to 42 of the 0 to 100 range and the text to "42%".
                    progressBar.setValue(percent);
                    progressBar.setString(percent + "%");
                })
        );
    }

    private void openTable() {
        // Guards against opening a table with no results, even though the button is normally
        // disabled in that case.
        if (!manager.hasData()) {
            return;
        }

        // Let the main app open the table dialog
        if (app != null) {
            // The main application opens the table dialog and receives null as its argument.
            app.showNetworkComparisonTableDialog(null);
        } else {
            // Fallback for Editor without parent app reference
            EditorDialogNetworkComparisonTable dialog = new EditorDialogNetworkComparisonTable(
                    app, manager.getComparisonNetwork(), panel);
            dialog.setVisible(true);
        }
    }
}
