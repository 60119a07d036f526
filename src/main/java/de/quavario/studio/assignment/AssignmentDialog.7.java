package de.quavario.studio.assignment;

import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Population;
import de.quavario.studio.AnalysisScopePanel;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioPanel;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

public class AssignmentDialog extends JDialog {

    /* Demand source mode */

    public enum DemandSource {
    	/**
    	 * The labels are returned by toString, which is the text a combo box shows. valueOf still
    	 * uses the constant names.
    	 */
    	POPULATION("Population (selected plans)"),
        TRIPS_CSV("Trips table (CSV layer)"),
        LEGS_CSV ("Legs table (CSV layer)"),
        MANUAL   ("Manual entry only");
        
        private final String label;
        DemandSource(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    /* Core state */

    private Network                     network;
    private Population                  population;
    private QuavaRioPanel    panel;
    private List<NetworkAssignment.DemandEntry> generatedDemand = null;
    private AnalysisScopePanel          scope;

    /* Demand widgets */
    private JButton               generateDemandBtn;
    
    private JButton               addRowBtn;
    private JButton               editRowBtn;
    private JButton               removeRowBtn;
    private JLabel                demandStatusLabel;
    private JTable                demandTable;
    private DemandTableModel      tableModel;
    private TableRowSorter<DemandTableModel> demandSorter;
    private List<JTextField>      demandColumnFilters;

    private ModeSpeedsTableModel modeSpeedsModel;
    private JTextField alphaField, betaField;
    private JSpinner capScaleSpinner, speedScaleSpinner;
    private JTextField timeWeightField, distWeightField;
    private JComboBox<String> customAttrCombo;
    private JTextField customWeightField;
    
    /* Source selector, cached across refreshes */
    private static String cachedSourceName   = null;

    private JButton               runButton;
    private JButton               btnGenerateEvents;
    private JSpinner              ptTransferRadiusSpinner;
    private JSpinner              ptMaxTransfersSpinner;
    private JSpinner              ptMinTransferTimeSpinner;
    private JSpinner              ptAccessRadiusSpinner;
    private JSpinner              ptEgressRadiusSpinner;
    private JSpinner              ptMaxTravelTimeSpinner;

    /* Whether a real run has completed in this panel's lifetime. */
    private boolean assignmentDone = false;

    /**
     * Re-apply whatever is typed in the column filter fields. Each field is run
     * through {@link MStudioTableUtils#buildColumnFilter}; the non-null filters
     * are combined and the row counts refreshed.
     */
    private void updateDemandFilter() {
        if (demandSorter == null || demandColumnFilters == null) return;
        java.util.List<RowFilter<Object, Object>> filters = new ArrayList<>();
        for (int i = 0; i < demandColumnFilters.size(); i++) {
            // Each filter is built for column i with that column's class, so a field must sit at
            // the same index as its column.
            RowFilter<Object, Object> f = MStudioTableUtils.buildColumnFilter(
                demandColumnFilters.get(i).getText(), i,
                tableModel.getColumnClass(i));
            if (f != null) filters.add(f);
        }
        // A null row filter shows every row, so clearing all fields gives the full table back.
        // Each non-null filter narrows the view further, since they are combined with AND.
        demandSorter.setRowFilter(filters.isEmpty() ? null
                                                    : RowFilter.andFilter(filters));
        updateDemandStatusCounts();
    }

    /**
     * Give each column filter field the exact pixel width of the column above
     * it, so dragging a header divider resizes the inputs to match. Called from
     * a {@link TableColumnModelListener} on every column margin change.
     */
    private void syncDemandFilterWidths() {
        if (demandTable == null || demandColumnFilters == null) return;
        // filter fields out of step with the columns
        if (demandTable.getColumnCount() != demandColumnFilters.size()) return;
        for (int i = 0; i < demandTable.getColumnCount(); i++) {
            int w = demandTable.getColumnModel().getColumn(i).getWidth();
            // A column reports width 0 before its first layout; it then falls back to its
            // preferred width, but never less than 100 px.
            if (w <= 0) w = Math.max(demandTable.getColumnModel().getColumn(i)
                                                  .getPreferredWidth(), 100);
            JTextField f = demandColumnFilters.get(i);
            // Fixing preferred, minimum and maximum to the same size stops the layout from
            // stretching or shrinking a field away from its column width.
            Dimension d = new Dimension(w, 24);
            f.setPreferredSize(d);
            f.setMinimumSize(d);
            f.setMaximumSize(d);
        }
        // The shared parent has to be laid out again, or the new sizes do not show until some
        // other event triggers a layout.
        if (!demandColumnFilters.isEmpty() && demandColumnFilters.get(0).getParent() != null) {
            demandColumnFilters.get(0).getParent().revalidate();
            demandColumnFilters.get(0).getParent().repaint();
        }
    }

    /** Listener that keeps the filter fields as wide as their columns while headers are resized. */
    private TableColumnModelListener createColumnSyncListener(JTable table, List<JTextField> filters) {
        return new TableColumnModelListener() {
            @Override public void columnMarginChanged(ChangeEvent e) { syncDemandFilterWidths(); }
            @Override public void columnSelectionChanged(ListSelectionEvent e) {}
            @Override public void columnAdded(TableColumnModelEvent e) {}
            @Override public void columnRemoved(TableColumnModelEvent e) {}
            @Override public void columnMoved(TableColumnModelEvent e) {}
        };
    }

    /**
     * Refresh the grid's status label with live row counts whenever a column
     * filter is applied, so the user can see at a glance how many OD rows a
     * filter has narrowed the view down to. No-op until a demand is generated.
     */
    private void updateDemandStatusCounts() {
        if (generatedDemand == null || demandSorter == null) return;
        int shown = demandSorter.getViewRowCount();
        int total = generatedDemand.size();
        // strip any previous "(showing X of Y)" suffix before appending a fresh one
        String base = demandStatusLabel.getText()
                .replaceFirst("\\s*\\(showing [\\d,]+ of [\\d,]+\\)$", "");
        demandStatusLabel.setText(shown == total ? base
                : base + String.format(" (showing %,d of %,d)", shown, total));
    }


    /* Convergence + path diagnostics */

    /**
     * Build the convergence plots, one per mode, stacked in a scroll pane.
     * Null when there are no statistics.
     */
    private JScrollPane buildPlotStack(Map<String, NetworkAssignment.ConvergenceStat> stats) {
        if (stats == null || stats.isEmpty()) return null;
        // plot-bearing modes first; the plain ones sink to the bottom
        List<NetworkAssignment.ConvergenceStat> ordered = new ArrayList<>(stats.values());
        // Modes that have plottable data come first and the others sink to the bottom; within each
        // group, modes are ordered by name so the stack is stable from run to run.
        ordered.sort((a, b) -> {
            boolean pa = ConvergencePlotPanel.hasPlottableData(a);
            boolean pb = ConvergencePlotPanel.hasPlottableData(b);
            if (pa != pb) return pa ? -1 : 1;
            return a.mode.compareTo(b.mode);
        });
        ScrollableStack plots = new ScrollableStack();
        for (NetworkAssignment.ConvergenceStat st : ordered) plots.add(new ConvergencePlotPanel(st));
        JScrollPane plotScroll = new JScrollPane(plots,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        plotScroll.setBorder(null);
        plotScroll.getVerticalScrollBar().setUnitIncrement(16);
        // A zero minimum size lets the split divider push the plots all the way closed.
        plotScroll.setMinimumSize(new Dimension(0, 0));
        return plotScroll;
    }

    private void showConvergenceReport() {
        Map<String, NetworkAssignment.ConvergenceStat> stats = NetworkAssignment.lastRunConvergence;
        String text = NetworkAssignment.lastConvergenceReport();
        // Both the statistics and the report text must be present; either one missing shows the
        // explanation instead of an empty dialog.
        if (stats.isEmpty() || text == null || text.isBlank()) {
            JOptionPane.showMessageDialog(this,
                    "No convergence data yet.\n\nRun an assignment with a mode set to MSA or Incremental — All-or-Nothing and Teleport do not iterate,\nso there is nothing to converge.",
                    "Convergence Report", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JScrollPane plotScroll = buildPlotStack(stats);
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setFont(new Font("Monospaced", Font.PLAIN, 12));
        area.setCaretPosition(0);
        area.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        JScrollPane textScroll = new JScrollPane(area);

        // Plots above, text tables below; drag the divider to share the room.
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, plotScroll, textScroll);
        // The plots get 55% of any extra height when the dialog is resized.
        split.setResizeWeight(0.55);   // keep the plots' bias when the dialog resizes
        split.setOneTouchExpandable(true);
        // The divider is kept at least 11 px thick so it stays easy to grab, even under a look and
        // feel with a thinner default.
        split.setDividerSize(Math.max(11, split.getDividerSize()));
        split.setContinuousLayout(true);
        textScroll.setMinimumSize(new Dimension(0, 0));

        JButton copyBtn = new JButton("Copy Tables to Clipboard");
        copyBtn.addActionListener(e -> {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
            copyBtn.setText("Copied");
            // This is a one-shot 1.5 s timer that restores the button label after "Copied" has
            // shown.
            Timer t = new Timer(1500, ev -> copyBtn.setText("Copy Tables to Clipboard"));
            t.setRepeats(false);
            t.start();
        });
        JDialog dlg = new JDialog(this, "Convergence Report", true);
        JButton closeBtn = new JButton("Close");
        closeBtn.addActionListener(e -> dlg.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 8));
        buttons.add(copyBtn); buttons.add(closeBtn);
        dlg.setLayout(new BorderLayout());
        dlg.add(split, BorderLayout.CENTER);
        dlg.add(buttons, BorderLayout.SOUTH);
        dlg.getRootPane().setDefaultButton(closeBtn);
        dlg.setSize(760, 700);
        dlg.setLocationRelativeTo(this);
        // A proportional divider location has no effect until the split has a real size, so it is
        // set after the dialog is laid out. setVisible on a modal dialog blocks, and this runnable
        // runs once the dialog is showing.
        SwingUtilities.invokeLater(() -> split.setDividerLocation(0.55));
        dlg.setVisible(true);
    }

    /** View-only report in a copyable modal. */
    private void showReport(String title, String text) {
        showReport(title, text, false);
    }

    /** View-only report in a copyable modal. {@code withPlots} stacks the
     *  current convergence plots above the text. */
    private void showReport(String title, String text, boolean withPlots) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setLineWrap(false);
        area.setFont(new Font("Monospaced", Font.PLAIN, 12));
        area.setCaretPosition(0);
        area.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        JScrollPane scroll = new JScrollPane(area);
        scroll.setPreferredSize(new Dimension(720, 460));
        Component center = scroll;
        // Without statistics, buildPlotStack returns null and the report shows the text alone.
        JScrollPane plotScroll = withPlots
                ? buildPlotStack(NetworkAssignment.lastRunConvergence) : null;
        JSplitPane split = null;
        if (plotScroll != null) {
            split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, plotScroll, scroll);
            split.setResizeWeight(0.5);
            split.setOneTouchExpandable(true);
            split.setDividerSize(Math.max(11, split.getDividerSize()));
            split.setContinuousLayout(true);
            split.setPreferredSize(new Dimension(760, 700));
            scroll.setMinimumSize(new Dimension(0, 0));
            center = split;
        }
        JButton copyBtn = new JButton("Copy to Clipboard");
        copyBtn.setToolTipText("Copies the whole report, including every link and person id listed.");
        copyBtn.addActionListener(e -> {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
            copyBtn.setText("Copied");
            Timer t = new Timer(1500, ev -> copyBtn.setText("Copy to Clipboard"));
            t.setRepeats(false);
            t.start();
        });
        JButton closeBtn = new JButton("Close");
        JDialog dlg = new JDialog(this, title, true);
        closeBtn.addActionListener(e -> dlg.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 8));
        buttons.add(copyBtn); buttons.add(closeBtn);
        dlg.setLayout(new BorderLayout());
        dlg.add(center, BorderLayout.CENTER);
        dlg.add(buttons, BorderLayout.SOUTH);
        dlg.getRootPane().setDefaultButton(closeBtn);
        dlg.pack();
        dlg.setLocationRelativeTo(this);
        // Here the size comes from pack(), not a fixed setSize, so the 50% split is deferred until
        // that size is applied.
        if (split != null) { // split the room once pack() has sized the dialog
            JSplitPane sp = split;
            SwingUtilities.invokeLater(() -> sp.setDividerLocation(0.5));
        }
        dlg.setVisible(true);
    }

    /**
     * A trailing action bar for the bottom of a tab: a greyed {@code hint} on the
     * left and the tab's primary action(s) pinned to the right. Pass
     * {@code null} {@code hint} to omit it.
     */
    private static JPanel makeActionBar(Component hint, JComponent... actions) {
        JPanel bar = new JPanel(new BorderLayout(10, 0));
        bar.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0));
        if (hint != null) {
            // Only a JLabel hint is greyed; any other component is added with its own colours.
            if (hint instanceof JLabel lbl) lbl.setForeground(Color.GRAY);
            bar.add(hint, BorderLayout.CENTER);
        }
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        for (JComponent a : actions) right.add(a);
        bar.add(right, BorderLayout.EAST);
        return bar;
    }

    /**
     * True when a run has completed in this panel OR the network already
     * carries assignment volumes on any of its links.
     */
    private boolean hasAssignment() {
        if (assignmentDone) return true;
        if (network == null) return false;
        // Any link carrying "assign_volume_total" counts as assigned. With no such link, this is a
        // full scan of every link.
        for (Link l : network.getLinks().values())
            if (l.getAttributes().getAttribute("assign_volume_total") != null) return true;
        return false;
    }

    /** True when {@code source}'s backing data is loaded. */
    private boolean hasData(DemandSource source) {
        return switch (source) {
            case POPULATION -> population != null && population.getPersons() != null && !population.getPersons().isEmpty();
            case TRIPS_CSV -> panel != null && scope != null && scope.getTripsLayer() != null && !scope.getTripsLayer().getRawTrips().isEmpty();
            case LEGS_CSV -> panel != null && scope != null && scope.getLegsLayer() != null && !scope.getLegsLayer().getRawLegs().isEmpty();
            case MANUAL -> network != null;
        };
    }

    /** True when the currently selected demand source has data. */
    private boolean sourceHasData() {
        return hasData(selectedSource());
    }

    /** Cached {@link #cachedSourceName} when its data is loaded, else the first source that has any. */
    private DemandSource restoreSource() {
        DemandSource preferred = null;
        if (cachedSourceName != null) {
            // A stored name that no longer matches a constant is ignored, just as if nothing had
            // been stored.
            try { preferred = DemandSource.valueOf(cachedSourceName); } catch (IllegalArgumentException e) { /* unknown name — fall through */ }
        }
        if (preferred != null && hasData(preferred)) return preferred;
        // MANUAL is never chosen automatically. If no file-backed source has data, the stored
        // choice is kept, otherwise POPULATION, even when it is empty.
        for (DemandSource candidate : new DemandSource[] {
                DemandSource.POPULATION,
                DemandSource.TRIPS_CSV, DemandSource.LEGS_CSV})
            if (hasData(candidate)) return candidate;
        return preferred != null ? preferred : DemandSource.POPULATION;
    }

    /** Why the Generate Demand button is disabled, for its hover tooltip. */
    private String sourceMissingHint() {
        return switch (selectedSource()) {
            case POPULATION -> "No population loaded.";
            case TRIPS_CSV -> "No trips CSV layer loaded.";
            case LEGS_CSV -> "No legs CSV layer loaded.";
            case MANUAL -> "No network loaded.";
        };
    }

    private void setBusy(boolean busy) {
        boolean haveSource      = sourceHasData();
        boolean haveDemand      = generatedDemand != null && !generatedDemand.isEmpty();
        boolean haveAssignment  = hasAssignment();
        // A loaded transit schedule lets events be generated without any demand or assignment.
        boolean haveSchedule    = panel.transitLayerForNetwork(network) != null
                                  && panel.transitLayerForNetwork(network).isTransitScheduleLoaded();
        // Events need an agent source: demand+assignment (the fuller replay)
        // or a loaded timetable.
        boolean canReplay       = haveDemand && haveAssignment;
        generateDemandBtn.setEnabled(!busy && haveSource);
        runButton.setEnabled(!busy && haveDemand);
        btnGenerateEvents.setEnabled(!busy && (canReplay || haveSchedule));
        addRowBtn.setEnabled(!busy && network != null);
        // Edit/Remove need a generated demand AND the relevant selection:
        // Edit = exactly one row, Remove = one or more.
        int selectedRows = (demandTable == null) ? 0 : demandTable.getSelectedRowCount();
        // Edit needs exactly one selected row, while Remove accepts several. Both stay disabled
        // until a demand exists, even an empty one.
        editRowBtn.setEnabled(!busy && generatedDemand != null && selectedRows == 1);
        removeRowBtn.setEnabled(!busy && generatedDemand != null && selectedRows > 0);
        generateDemandBtn.setToolTipText(!haveSource ? sourceMissingHint() :
            switch (selectedSource()) {
                case POPULATION -> "Extract all trips from the population into an OD matrix at the chosen resolution.";
                case TRIPS_CSV -> "Translate the trips CSV layer into an OD matrix using the column mapping above.";
                case LEGS_CSV -> "Translate the legs CSV layer into an OD matrix using the column mapping above.";
                case MANUAL -> "Clear the matrix so you can enter OD-pairs by hand.";
            });
        runButton.setToolTipText(haveDemand
        		? "Route the demand matrix onto the network using the settings above."
        		: "Generate a demand matrix on tab 1 first.");
        btnGenerateEvents.setToolTipText(canReplay
        		? "Emit individual agent events replaying the assignment's routes and travel times."
        		: haveSchedule
        		? "Timetable animation only — run a demand matrix and assignment to also replay trips."
        		: (!haveDemand ? "Generate a demand matrix on tab 1 first." : "Run the assignment on tab 3 first."));
        btnGenerateEvents.setText(canReplay ? "Generate Events" : "Generate Events");
    }

    /* Cost settings helpers */

    /** PT router parameters read from the PT spinners and the access-speed table. */
    private PtScheduleRouter.Params getPtParams() {
        PtScheduleRouter.Params prm = new PtScheduleRouter.Params();
        // Access/egress walk speed comes from the access-speed map so it
        // matches the speed shown in the table \u2014 scaled to m/s for the walk legs.
        double ptSpeedKmh = ptModes().stream().filter(modeSpeedsModel::hasMode)
                .findFirst().map(modeSpeedsModel::getSpeedFor)
                .orElseGet(() -> modeSpeedsModel.getSpeedFor("walk"));
        prm.walkSpeedMs = ptSpeedKmh / 3.6;
        prm.transferRadius = ((Number)ptTransferRadiusSpinner.getValue()).doubleValue();
        prm.maxTransfers = ((Number)ptMaxTransfersSpinner.getValue()).intValue();
        // The spinner is in minutes and the router works in seconds, so 2 minutes becomes 120 s.
        prm.minTransferSec = ((Number)ptMinTransferTimeSpinner.getValue()).doubleValue() * 60;
        prm.accessRadius = ((Number)ptAccessRadiusSpinner.getValue()).doubleValue();
        prm.egressRadius = ((Number)ptEgressRadiusSpinner.getValue()).doubleValue();
        // Minutes again: 90 minutes becomes 5400 s.
        prm.maxTravelTimeSec = ((Number)ptMaxTravelTimeSpinner.getValue()).doubleValue() * 60;
        return prm;
    }

    /**
     * Any field that is not a number, or any other exception, gives null instead of partial
     * settings, so callers must check for null before running.
     */
    private NetworkAssignment.CostSettings getCostSettings() {
        try {
            double alpha = Double.parseDouble(alphaField.getText());
            double beta = Double.parseDouble(betaField.getText());
            double capScale = ((Number)capScaleSpinner.getValue()).doubleValue();
            double speedScale = ((Number)speedScaleSpinner.getValue()).doubleValue();
            double tW = Double.parseDouble(timeWeightField.getText());
            double dW = Double.parseDouble(distWeightField.getText());
            String cAttr = (String)customAttrCombo.getSelectedItem();
            double cW = Double.parseDouble(customWeightField.getText());
            return new NetworkAssignment.CostSettings(alpha, beta, capScale, speedScale, tW, dW, cAttr, cW);
        } catch (Exception e) { return null; }
    }
    
    /* Mode speeds table model */

    class ModeSpeedsTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private final String[] cols = {"Mode", "Access/Egress Speed (km/h)"};
        private final List<String> modes = new ArrayList<>();
        private final List<Double> speeds = new ArrayList<>();

        ModeSpeedsTableModel(Set<String> popModes) {
            ensureModes(popModes);
        }

        double defaultSpeedFor(String mode) {
            String m = mode.toLowerCase();
            // Default speed classes are 5 km/h for walk and PT modes, 15 for bike and 50 for
            // anything else. The mode name is compared in lower case.
            return (m.equals("walk") || isPtMode(m)) ? 5.0
                 : (m.equals("bike") ? 15.0 : 50.0);
        }

        boolean hasMode(String mode) { return indexOf(mode) >= 0; }

        /** Ensure every given mode has a row; new modes get a speed-class default. */
        void ensureModes(Collection<String> wanted) {
            boolean added = false;
            // Going through a TreeSet adds new modes in sorted order and drops duplicates; modes
            // that already have a row keep their position and speed.
            for (String m : new TreeSet<>(wanted)) {
                if (m == null || m.isBlank() || indexOf(m) >= 0) continue;
                modes.add(m); speeds.add(defaultSpeedFor(m));
                added = true;
            }
            // Only fires a change when a row was added, so a table with nothing new is not
            // redrawn.
            if (added) fireTableDataChanged();
        }

        private int indexOf(String mode) {
            for (int i = 0; i < modes.size(); i++)
                if (modes.get(i).equalsIgnoreCase(mode)) return i;
            return -1;
        }

        public Map<String,Double> getSpeedMap() {
            Map<String,Double> map = new HashMap<>();
            // Keys keep the casing under which each mode was first added.
            for (int i=0; i<modes.size(); i++) map.put(modes.get(i), speeds.get(i));
            return map;
        }

        /** Speed for a mode (km/h); defaults to 5.0 if the mode is unknown. */
        public double getSpeedFor(String mode) {
            int i = indexOf(mode);
            // An unknown mode gets 5.0, the same value as the walk class default.
            return i >= 0 ? speeds.get(i) : 5.0;
        }

        public void setSpeedMap(Map<String,Double> map) {
            for (int i=0; i<modes.size(); i++) {
                // This lookup is case-sensitive, unlike indexOf. Modes missing from the map keep
                // their current speed, and map keys with no row are ignored.
                Double v = map.get(modes.get(i));
                if (v != null) speeds.set(i, v);
            }
            fireTableDataChanged();
        }

        @Override public int getRowCount() { return modes.size(); }
        @Override public int getColumnCount() { return cols.length; }
        @Override public String getColumnName(int col) { return cols[col]; }
        /**
         * Only the speed column can be edited; mode names are fixed once added.
         */
        @Override public boolean isCellEditable(int row, int col) { return col==1; }
        @Override public Object getValueAt(int row, int col) {
            return col==0 ? modes.get(row) : speeds.get(row);
        }
        @Override public void setValueAt(Object val, int row, int col) {
            if (col==1) {
                try {
                    // Text that is not a number is dropped and the old speed stays; no error is
                    // shown.
                    speeds.set(row, Double.parseDouble(val.toString()));
                    fireTableCellUpdated(row, col);
                } catch (Exception e) { /* ignore */ }
            }
        }
    } // ModeSpeedsTableModel
}
