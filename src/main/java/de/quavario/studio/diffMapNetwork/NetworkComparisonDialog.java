/*
 * Builds a modeless dialog that lets the user snapshot two loaded networks as layers A and B and
 * then compare them through the panel's NetworkComparisonManager. Captures run on a SwingWorker
 * while the buttons are locked. The comparison is started through the manager with completion,
 * progress and error callbacks, and each callback is re-posted to the event thread. The comparing
 * flag is the state these paths share: several methods read it, and finishComparison is the one
 * place that clears it. Both network pickers are rebuilt whenever the dialog regains focus, and
 * each keeps its selection when that network still has data.
 */
package de.quavario.studio.diffMapNetwork;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.network.NetworkLayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;

public class NetworkComparisonDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * app is used to rebuild the layer controls and open the result table. panel supplies the
	 * networks, the edit layer and the manager; the manager holds the captured states and the
	 * result, which the labels and buttons read at build time.
	 */
	private final QuavaRioGuiApp app;
    private final QuavaRioPanel panel;
    private final NetworkComparisonManager manager;

    private JLabel labelStatusA;
    private JLabel labelStatusB;
    private JButton btnCompare;
    private JButton btnTable;
    private JButton btnCaptureA;
    private JButton btnCaptureB;

    // Guards against closing the dialog / running the task twice while comparing.
    private boolean comparing;

    // The network to capture for layer A or B. Both are offered so a layer can be
    // captured from any loaded network.
    private final JComboBox<NetworkLayer> networkBoxA = new JComboBox<>();
    private final JComboBox<NetworkLayer> networkBoxB = new JComboBox<>();
    /**
     * Shared by captures (indeterminate, with the task name as text) and by the comparison (0 to
     * 100, with a percent string); each path hides it again when it ends.
     */
    private JProgressBar progressBar;
    /**
     * Its state is passed to the manager only at the start of runComparison.
     */
    private JCheckBox cbSpatial;

    public NetworkComparisonDialog(QuavaRioGuiApp app) {
        // The false flag makes the dialog modeless, so the user can load networks in the main
        // window while it stays open.
        super(app, "Network Comparison Setup", false);
        this.app = app;
        this.panel = app.getNetworkPanel();
        this.manager = panel.getNetworkComparisonManager();

        // initUI creates the pickers, buttons and progress bar that every later handler touches,
        // so it runs first.
        initUI();

        setSize(550, 440);
        setLocationRelativeTo(app);
        UIUtils.addCloseOnWShortcut(this);

        // Refresh dynamic UI state when the user returns to this dialog (e.g. after loading networks)
        this.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                // Rebuilding on focus picks up networks loaded or emptied since the last visit;
                // fillNetworkBox keeps each picker's selection when that network is still a
                // candidate.
                refreshNetworkChoices();
            }
        });

        // Stop the background comparison before the dialog closes itself.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // A window close may not pass through dispose, so cancelling here covers that
                // path; if dispose also runs, its cancelComparison returns at once because
                // comparing is already false.
                cancelComparison();
            }
        });
    }

    @Override
    public void dispose() {
        // Cancelling before super.dispose means that the Close button and any other dispose call
        // stop a running comparison and reset the UI state first.
        cancelComparison();
        super.dispose();
    }

    /** Stops the background comparison task and restores the dialog's UI. No-op when idle. */
    private void cancelComparison() {
        // Returning early when idle makes repeated calls harmless, for example close followed by
        // dispose, and avoids asking the manager to cancel when nothing is running.
        if (!comparing) {
            return;
        }
        manager.cancelComparison();
        finishComparison();
    }

    /**
     * Common end of the completion, error and cancel paths. Clearing the flag first lets
     * updateButtons re-enable the capture buttons and makes the progress callback ignore late
     * updates; then the bar is hidden and zeroed for the next run.
     */
    private void finishComparison() {
        comparing = false;
        progressBar.setVisible(false);
        progressBar.setValue(0);
        updateButtons();
    }

    private void initUI() {
    	setLayout(new BorderLayout());

        // 1. Header
        JPanel headerPanel = new JPanel(new BorderLayout(15, 0));
        headerPanel.setBackground(Color.WHITE);
        headerPanel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
                BorderFactory.createEmptyBorder(15, 15, 15, 15)));

        JLabel iconLabel = new JLabel();
        iconLabel.setIcon(new FlatSVGIcon("logos/diff_map.svg", 48, 48));
        headerPanel.add(iconLabel, BorderLayout.WEST);
        
        // Instruction text
        JLabel help = new JLabel("<html><b><font size='4'>Network Comparison Setup</font></b><br><br>"
        		+ "<font color='#555555'>"
        		+ "1. Pick the network for A &rarr; Click 'Capture as A'."
        		+ "<br>"
        		+ "2. Pick the network for B &rarr; Click 'Capture as B'."
        		+ "<br>"
        		+ "3. Click 'Calculate Differences'.</font></html>");
        headerPanel.add(help, BorderLayout.CENTER);

        add(headerPanel, BorderLayout.NORTH);

        // 2. Center Content (Layers)
        JPanel content = new JPanel(new GridBagLayout());
        content.setBorder(BorderFactory.createEmptyBorder(15, 15, 5, 15));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 10, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridx = 0;

        // --- Layer A Panel ---
        JPanel panelA = new JPanel(new BorderLayout(10, 5));
        panelA.setBorder(new TitledBorder("Layer A (Base)"));

        // A network picker, capturing from whichever network is selected
        JPanel pickerA = new JPanel(new BorderLayout(5, 0));
        pickerA.add(new JLabel("Network:"), BorderLayout.WEST);
        pickerA.add(networkBoxA, BorderLayout.CENTER);

        // The text and colour come from the manager, so a dialog opened after an earlier capture
        // already shows A as ready in green (0, 150, 0) instead of gray.
        labelStatusA = new JLabel(manager.getLabelA());
        labelStatusA.setFont(labelStatusA.getFont().deriveFont(Font.BOLD));
        labelStatusA.setForeground(manager.isAReady() ? new Color(0, 150, 0) : Color.GRAY);

        JPanel topA = new JPanel(new GridLayout(2, 1, 0, 3));
        topA.add(pickerA);
        topA.add(labelStatusA);

        btnCaptureA = new JButton("Capture as A");
        btnCaptureA.addActionListener(e -> captureA());

        panelA.add(topA, BorderLayout.NORTH);
        panelA.add(btnCaptureA, BorderLayout.CENTER);
        
        gbc.gridy = 0;
        content.add(panelA, gbc);

        // --- Layer B Panel ---
        JPanel panelB = new JPanel(new BorderLayout(10, 5));
        panelB.setBorder(new TitledBorder("Layer B (Comparison)"));

        JPanel pickerB = new JPanel(new BorderLayout(5, 0));
        pickerB.add(new JLabel("Network:"), BorderLayout.WEST);
        pickerB.add(networkBoxB, BorderLayout.CENTER);

        labelStatusB = new JLabel(manager.getLabelB());
        labelStatusB.setFont(labelStatusB.getFont().deriveFont(Font.BOLD));
        labelStatusB.setForeground(manager.isBReady() ? new Color(0, 150, 0) : Color.GRAY);

        JPanel topB = new JPanel(new GridLayout(2, 1, 0, 3));
        topB.add(pickerB);
        topB.add(labelStatusB);

        btnCaptureB = new JButton("Capture as B");
        btnCaptureB.addActionListener(e -> captureB());

        panelB.add(topB, BorderLayout.NORTH);
        panelB.add(btnCaptureB, BorderLayout.CENTER);
        
        gbc.gridy = 1;
        content.add(panelB, gbc);

        add(content, BorderLayout.CENTER);

        // Populate the capture-network pickers now that both are built
        refreshNetworkChoices();

        // 3. Footer (Progress Bar + Buttons)
        JPanel footer = new JPanel(new BorderLayout(0, 10));
        footer.setBorder(BorderFactory.createEmptyBorder(10, 15, 15, 15));

        // Progress Bar (Hidden by default)
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setVisible(false);
        footer.add(progressBar, BorderLayout.NORTH);

        // Buttons / Options row
        JPanel bottomPanel = new JPanel(new BorderLayout());

        cbSpatial = new JCheckBox("Spatial comparison (ignore IDs)");
        cbSpatial.setToolTipText("Matches nodes and links by coordinates instead of IDs.");
        bottomPanel.add(cbSpatial, BorderLayout.WEST);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        
        btnTable = new ButtonUtils().createActionButtonWithIcon("Show Table", "table_view.svg", 18);
        btnTable.addActionListener(e -> openTable());
        // Initial state only; updateButtons at the end of initUI recomputes it together with the
        // other buttons.
        btnTable.setEnabled(manager.hasData());
        // On macOS the JButton.buttonType client property is set to square for this icon button;
        // other systems keep the default look.
        String os = System.getProperty("os.name").toLowerCase();
    	if (os.contains("mac")) {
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

        // Runs once all four buttons exist, so the enabled states match the manager before the
        // dialog is first shown.
        updateButtons();
    }

    private void captureA() {
        // The picker holds only networks with data and has a selection whenever it is non-empty,
        // so null here means no network qualifies; the user is warned and nothing is captured.
        NetworkLayer layer = (NetworkLayer) networkBoxA.getSelectedItem();
        if (layer == null) {
            JOptionPane.showMessageDialog(this, "No network loaded!", "Error", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The lambda runs on the worker thread, and the label change is posted back with
        // invokeLater because Swing components must be touched on the event thread. If
        // captureStateAsA throws, the label keeps its old text and done reports the error.
        runCaptureTask("Capturing Layer A...", () -> {
            manager.captureStateAsA(panel, layer);
            SwingUtilities.invokeLater(() -> {
                labelStatusA.setText(manager.getLabelA());
                labelStatusA.setForeground(new Color(0, 150, 0));
            });
        });
    }

    private void captureB() {
        // Mirror of captureA for layer B, using networkBoxB and labelStatusB.
        NetworkLayer layer = (NetworkLayer) networkBoxB.getSelectedItem();
        if (layer == null) {
            JOptionPane.showMessageDialog(this, "No network loaded!", "Error", JOptionPane.WARNING_MESSAGE);
            return;
        }
        runCaptureTask("Capturing Layer B...", () -> {
            manager.captureStateAsB(panel, layer);
            SwingUtilities.invokeLater(() -> {
                labelStatusB.setText(manager.getLabelB());
                labelStatusB.setForeground(new Color(0, 150, 0));
            });
        });
    }

    /** Repopulates both capture-network pickers and enables them only when there is a choice
     *  (ie. more than one network is loaded) — each keeps its current selection when valid. */
    private void refreshNetworkChoices() {
        List<NetworkLayer> candidates = new ArrayList<>();
        for (NetworkLayer candidate : panel.getNetworkLayerObjects()) {
            // Only networks with data can be captured for the comparison.
            if (candidate.hasData()) {
                candidates.add(candidate);
            }
        }
        // Both pickers use the panel's edit layer as the fallback when their own selection is no
        // longer a candidate.
        fillNetworkBox(networkBoxA, candidates, panel.getEditNetworkLayer());
        fillNetworkBox(networkBoxB, candidates, panel.getEditNetworkLayer());
    }

    private static void fillNetworkBox(JComboBox<NetworkLayer> box, List<NetworkLayer> candidates,
            NetworkLayer fallback) {
        // Example: candidates are [N1, N2, N3] and the box shows N2, so N2 stays selected. If N2
        // lost its data, the edit layer is chosen when it is a candidate, otherwise N1. With one
        // candidate it is selected but the box is disabled; with none, the box is empty and
        // disabled.
        NetworkLayer current = (NetworkLayer) box.getSelectedItem();
        NetworkLayer preferred = candidates.contains(current) ? current : fallback;
        DefaultComboBoxModel<NetworkLayer> model = new DefaultComboBoxModel<>();
        for (NetworkLayer candidate : candidates) {
            model.addElement(candidate);
        }
        // The selection was read before this call because the new model replaces the old one
        // together with its selected item.
        box.setModel(model);
        if (candidates.contains(preferred)) {
            box.setSelectedItem(preferred);
        } else if (!candidates.isEmpty()) {
            box.setSelectedIndex(0);
        }
        box.setEnabled(candidates.size() > 1);
    }

    /**
     * Locks all four buttons and shows an indeterminate bar labelled with taskName. done
     * re-enables them through updateButtons rather than restoring each one, so Compare and Table
     * then reflect the manager's state after the capture.
     */
    private void runCaptureTask(String taskName, Runnable captureAction) {
        // UI Lock
        btnCompare.setEnabled(false);
        btnTable.setEnabled(false);
        btnCaptureA.setEnabled(false);
        btnCaptureB.setEnabled(false);

        progressBar.setVisible(true);
        progressBar.setIndeterminate(true);
        progressBar.setString(taskName);

        // The capture runs off the event thread; captureAction posts its status label update
        // back to the event thread.
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                captureAction.run();
                return null;
            }

            @Override
            protected void done() {
                try {
                    get(); // Check for exceptions
                } catch (Exception ex) {
                    // get rethrows a failure from doInBackground wrapped in an ExecutionException,
                    // so the text shown is that wrapper's message. toFront raises this dialog so
                    // the error box appears over it.
                    ex.printStackTrace();
                    toFront();
                    JOptionPane.showMessageDialog(NetworkComparisonDialog.this,
                            "Error during capture: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // The finally block runs on success and failure alike, so the bar is always
                    // hidden and the buttons unlocked.
                    progressBar.setIndeterminate(false);
                    progressBar.setVisible(false);
                    updateButtons();
                }
            }
        };
        worker.execute();
    }

    private void updateButtons() {
        btnCaptureA.setEnabled(!comparing);
        btnCaptureB.setEnabled(!comparing);
        // Example: with A captured and B not, Compare stays disabled while both capture buttons
        // are enabled. Table needs a stored result and is disabled for the whole run.
        btnCompare.setEnabled(!comparing && manager.isAReady() && manager.isBReady());
        btnTable.setEnabled(!comparing && manager.hasData());
    }

    /**
     * Starts the comparison in the manager, reports its progress here and shows the
     * result or the failure (eg. out of memory) when it ends.
     */
    private void runComparison() {
        // Stops a second click from starting an overlapping comparison while one is in progress.
        if (comparing) {
            return;
        }
        // The spatial flag and the attribute choice are stored on the manager before
        // performComparison, which receives only the three callbacks.
        manager.setSpatialComparison(cbSpatial.isSelected());

        // If the two networks have different link attributes, ask up front how the
        // comparison should treat the attributes that exist on only one side.
        Boolean sharedOnly = askAboutOneSidedAttributes();
        // A null answer returns before comparing is set, so buttons and progress bar are untouched
        // and nothing needs undoing.
        if (sharedOnly == null) {
            return; // cancelled
        }
        manager.setSharedAttributesOnly(sharedOnly);

        // Set before performComparison so the onProgress guard accepts the first updates and the
        // buttons stay locked for the whole run.
        comparing = true;
        updateButtons();

        progressBar.setIndeterminate(false);
        progressBar.setValue(0);
        progressBar.setVisible(true);
        progressBar.setString("Processing...");

        // Each callback wraps its work in invokeLater, so the manager may call them from any
        // thread and all UI changes still happen on the event thread.
        manager.performComparison(
                // onComplete
                () -> SwingUtilities.invokeLater(() -> {
                    finishComparison();
                    toFront();
                    JOptionPane.showMessageDialog(this,
                            "Comparison Complete.\nA new layer 'Network Comparison' has been enabled.\nCheck the layer controls on the left.",
                            "Comparison Finished", JOptionPane.INFORMATION_MESSAGE);

                    // Refresh the layer tab to show the new "Network Comparison" layer
                    app.rebuildLayerControls();
                    panel.repaint();
                }),
                // onProgress
                percent -> SwingUtilities.invokeLater(() -> {
                    // Ignore progress updates arriving after the comparison was cancelled or finished.
                    if (!comparing) {
                        return;
                    }
                    // percent is used as given: 42 sets the bar value to 42 and its text to "42%",
                    // within the bar's 0 to 100 range.
                    progressBar.setValue(percent);
                    progressBar.setString(percent + "%");
                }),
                // onError
                throwable -> SwingUtilities.invokeLater(() -> {
                    // The full trace goes to standard error, while the dialog shows only the
                    // summary from failureMessage. The layer controls and the panel are refreshed
                    // here as on success.
                    throwable.printStackTrace();
                    finishComparison();
                    app.rebuildLayerControls();
                    panel.repaint();
                    toFront();
                    JOptionPane.showMessageDialog(this, failureMessage(throwable), "Comparison Failed",
                            JOptionPane.ERROR_MESSAGE);
                }));
    }

    /**
     * Asks how to treat link attributes that exist on only one of the two networks.
     *
     * @return true  = compare shared attributes only (recommended / memory-safe),
     *         false = compare all attributes,
     *         null  = the user cancelled the comparison.
     */
    private Boolean askAboutOneSidedAttributes() {
        // A null overlap, or one that is not mostly disjoint, returns false without asking, which
        // means all attributes are compared.
        NetworkComparisonManager.AttributeOverlap overlap = manager.attributeOverlap();
        if (overlap == null || !overlap.isMostlyDisjoint()) {
            return false; // largely identical — no warning needed
        }

        String message = "<html>"
                + "The two networks have few link attributes in common:<br><br>"
                + "&nbsp;&nbsp;in both: <b>" + overlap.shared.size() + "</b>" + preview(overlap.shared) + "<br>"
                + "&nbsp;&nbsp;only in A: <b>" + overlap.onlyA.size() + "</b>" + preview(overlap.onlyA) + "<br>"
                + "&nbsp;&nbsp;only in B: <b>" + overlap.onlyB.size() + "</b>" + preview(overlap.onlyB) + "<br><br>"
                + "Comparing attributes that exist on one side only makes the comparison much slower<br>"
                + "and larger, and only reports them as missing in the other network."
                + "</html>";

        Object[] options = {"Shared attributes only", "All attributes", "Cancel"};
        // The result is the index of the clicked button: 0 is YES_OPTION (shared only) and 1 is
        // NO_OPTION (all attributes). Cancel (2) or closing the window (CLOSED_OPTION, -1) falls
        // through to null.
        int choice = JOptionPane.showOptionDialog(this, message, "Different Link Attributes",
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
        if (choice == JOptionPane.YES_OPTION) {
            return true;
        }
        if (choice == JOptionPane.NO_OPTION) {
            return false;
        }
        return null;
    }

    /** A short, HTML-escaped preview of up to five attribute names for the warning dialog. */
    private static String preview(Set<String> keys) {
        // An empty set adds no parenthesis at all, so only the count is shown.
        if (keys.isEmpty()) {
            return "";
        }
        // Example: seven keys give the first five in the set's iteration order followed by ", …";
        // three keys are all shown, with no ellipsis.
        List<String> first = new ArrayList<>(keys).subList(0, Math.min(5, keys.size()));
        String shown = String.join(", ", first) + (keys.size() > first.size() ? ", …" : "");
        // Only '&' and '<' are escaped, and '&' must be replaced first; otherwise the '&' inside
        // each "&lt;" would itself become "&amp;lt;".
        return " <font color='#777777'>(" + shown.replace("&", "&amp;").replace("<", "&lt;") + ")</font>";
    }

    /** A user-facing explanation for a failed comparison, special-casing out-of-memory. */
    private static String failureMessage(Throwable throwable) {
        // OutOfMemoryError gets advice pointing at the 'Shared attributes only' choice. Any other
        // throwable is shown through its toString, which gives the class name and message.
        if (throwable instanceof OutOfMemoryError) {
            return "The comparison ran out of memory.\n\n"
                    + "Try 'Calculate Differences' again and choose 'Shared attributes only' if offered,\n"
                    + "or start QuavaRio with more memory.";
        }
        return "The comparison failed: " + throwable;
    }

    private void openTable() {
        // Returns without a message when there is no result; this matches the Table button, which
        // updateButtons disables in that case.
        if (!manager.hasData()) return;
        
        if (app != null) {
            app.showNetworkComparisonTableDialog(null);
        } else {
            EditorDialogNetworkComparisonTable d =
                    new EditorDialogNetworkComparisonTable(app, manager.getComparisonNetwork(), panel);
            d.setVisible(true);
        }
    }
}
