package de.quavario.studio.assignment;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.AnalysisScopePanel;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * Dialog that builds an OD demand matrix from a chosen source, lets the user edit it by hand, and
 * tracks whether the last assignment run still matches the matrix.
 */
public class AssignmentDialog extends JDialog {

    /** Where the OD demand matrix comes from. */
    public enum DemandSource {
        POPULATION("Population (selected plans)"),
        TRIPS_CSV("Trips table (CSV layer)"),
        LEGS_CSV("Legs table (CSV layer)"),
        MANUAL("Manual entry only");

        private final String label;
        DemandSource(String label) { this.label = label; }
        @Override public String toString() { return label; }
    }

    private QuavaRioPanel panel;

    /** Current demand matrix (manual edits allowed). */
    private List<NetworkAssignment.DemandEntry> generatedDemand = null;
    /**
     * Seconds per time bin. The default of 3600 matches the default branch of selectedBinSize.
     */
    private int currentBinSize = 3600;

    /**
     * Static fields outlive the dialog, so these settings carry over to the next dialog opened in
     * the same session.
     */
    private static String cachedPtModes         = "pt";

    /**
     * Remembered CSV column mapping: keys are the widget keys of
     * {@code csvMappingWidgets()}, values the chosen header name. Kept
     * in memory, like {@code cachedPtModes}.
     */
    private static Map<String, String> cachedCsvMapping = new LinkedHashMap<>();
    private static String cachedCsvFallbackMode = "car";
    private static boolean cachedCsvUseFilters = true;

    private AnalysisScopePanel scope;
    private JComboBox<DemandSource> sourceCombo;
    private JComboBox<String> resolutionCombo;
    private JButton generateDemandBtn;
    private JLabel demandStatusLabel;

    private JTable demandTable;
    private DemandTableModel tableModel;

    private ScrollableStack settingsStack;
    private JPanel csvMappingPanel;
    private JComboBox<String> colFromLink, colToLink, colDepTime, colMode,
                              colCount, colPerson, colActO, colActD;
    private JTextField csvFallbackModeField;
    private JCheckBox csvUseLayerFiltersBox;
    private JLabel csvHintLabel;

    private ModeSpeedsTableModel modeSpeedsModel;

    /** Re-runs the current scaling factor against the current matrix size. */
    private Runnable scaleHintUpdater = () -> {};

    private JTextField ptModesField;

    private SwingWorker<?, ?> activeWorker = null;

    /** Mode settings captured at the end of the last completed run. */
    private Map<String, NetworkAssignment.ModeSettings> lastRunModeSettings = null;
    /** PT parameters and PT mode set captured at the end of the last completed run. */
    private PtScheduleRouter.Params lastRunPtParams = null;
    private Set<String>   lastRunPtModes  = null;

    /** True after a successful assignment run; false when started empty or user
     *  edited the demand table since the last run. */
    private boolean assignmentDone = false;

    /** PT mode list the modes container was last rebuilt for. */
    private String lastPtModesText = null;

    /* ---------------------------- widget factories ---------------------------- */

    /**
     * Re-render the modes container only when the PT mode list actually changed.
     */
    private void onPtModesChanged() {
        String now = String.join(",", ptModes());
        // Skips the rebuild when the joined mode list is unchanged, so repeated change events cost
        // nothing.
        if (now.equals(lastPtModesText)) return;
        lastPtModesText = now;
        rebuildModesContainer();
    }

    private JPanel buildCsvMappingPanel() {
        csvMappingPanel = new JPanel(new GridBagLayout());
        csvMappingPanel.setBorder(BorderFactory.createTitledBorder("CSV Column Mapping"));

        colFromLink = new JComboBox<>();
        colToLink   = new JComboBox<>();
        colDepTime  = new JComboBox<>();
        colMode     = new JComboBox<>();
        colCount    = new JComboBox<>();
        colPerson   = new JComboBox<>();
        colActO     = new JComboBox<>();
        colActD     = new JComboBox<>();

        // <none> on a link column means the start/end coordinates are
        // snapped to the nearest link instead.
        colFromLink.setToolTipText("<html>Link id the trip starts on. Set to <i>&lt;none&gt;</i> to snap "
                + "<b>start_x / start_y</b> to the nearest link instead.</html>");
        colToLink.setToolTipText("<html>Link id the trip ends on. Set to <i>&lt;none&gt;</i> to snap "
                + "<b>end_x / end_y</b> to the nearest link instead.</html>");
        colDepTime.setToolTipText("<html>Departure time, either <b>HH:MM:SS</b> or seconds past midnight. "
                + "Decides which time bin the trip lands in.</html>");
        colMode.setToolTipText("Transport mode. Rows with an empty value use the fallback mode below.");
        colCount.setToolTipText("<html>How many trips each row represents (an expansion factor). "
                + "<i>&lt;none&gt;</i> counts every row as exactly one trip.</html>");
        colPerson.setToolTipText("Person/agent id, carried into the disaggregated events on tab 4.");
        colActO.setToolTipText("Activity type at the origin. Defaults to 'origin_act'.");
        colActD.setToolTipText("Activity type at the destination. Defaults to 'destination_act'.");

        csvFallbackModeField = new JTextField(cachedCsvFallbackMode, 8);
        csvFallbackModeField.setToolTipText("Mode used when no mode column is mapped, or when a row's mode cell is empty.");
        csvUseLayerFiltersBox = new JCheckBox("Apply the layer's active filters",
                cachedCsvUseFilters);
        csvUseLayerFiltersBox.setToolTipText("<html>Only take rows that pass the filters configured on "
                + "the CSV layer. The layer's animation time window is always ignored &mdash; the "
                + "matrix covers the whole day.</html>");
        // The usable-row count depends on the filter switch, so the hint is recomputed on every
        // toggle.
        csvUseLayerFiltersBox.addActionListener(e -> updateCsvHint());

        GridBagConstraints g = new GridBagConstraints();
        g.insets = new Insets(3, 5, 3, 5);
        g.fill = GridBagConstraints.HORIZONTAL;
        g.anchor = GridBagConstraints.WEST;

        // Row 0: origin link | destination link
        addMappingRow(g, 0, "Origin link:", colFromLink, "Destination link:", colToLink);
        // Row 1: departure time | mode
        addMappingRow(g, 1, "Departure time:", colDepTime, "Mode:", colMode);
        // Row 2: trips per row | person id
        addMappingRow(g, 2, "Trips per row:", colCount, "Person id:", colPerson);
        // Row 3: activities
        addMappingRow(g, 3, "Activity at origin:", colActO, "Activity at destination:", colActD);

        // Row 4: fallback mode + filter switch
        g.gridy = 4; g.gridx = 0; g.weightx = 0;
        csvMappingPanel.add(new JLabel("Fallback mode:"), g);
        g.gridx = 1; g.weightx = 1;
        csvMappingPanel.add(csvFallbackModeField, g);
        // The checkbox spans columns 2 and 3. gridwidth is reset afterwards so later rows start at
        // a single column.
        g.gridx = 2; g.gridwidth = 2;
        csvMappingPanel.add(csvUseLayerFiltersBox, g);
        g.gridwidth = 1;

        // Row 5: hint line
        csvHintLabel = new JLabel(" ");
        csvHintLabel.setForeground(Color.GRAY);
        // The hint spans all four grid columns.
        g.gridy = 5; g.gridx = 0; g.gridwidth = 4; g.weightx = 1;
        csvMappingPanel.add(csvHintLabel, g);

        // Hidden until a CSV source is selected in onSourceChanged.
        csvMappingPanel.setVisible(false);
        return csvMappingPanel;
    }

    private void addMappingRow(GridBagConstraints g, int row,
                               String l1, JComboBox<String> c1,
                               String l2, JComboBox<String> c2) {
        g.gridy = row;
        g.gridx = 0; g.weightx = 0;
        csvMappingPanel.add(new JLabel(l1), g);
        g.gridx = 1; g.weightx = 1;
        csvMappingPanel.add(c1, g);
        g.gridx = 2; g.weightx = 0;
        csvMappingPanel.add(new JLabel(l2), g);
        g.gridx = 3; g.weightx = 1;
        csvMappingPanel.add(c2, g);
    }

    /** All CSV mapping combos with stable keys. */
    private Map<String, JComboBox<String>> csvMappingWidgets() {
        Map<String, JComboBox<String>> m = new LinkedHashMap<>();
        m.put("fromLink", colFromLink);
        m.put("toLink", colToLink);
        m.put("depTime", colDepTime);
        m.put("mode", colMode);
        m.put("count", colCount);
        m.put("person", colPerson);
        m.put("actOrigin", colActO);
        m.put("actDest", colActD);
        return m;
    }

    private Set<String> ptModes() {
        // Before the PT field exists, the cached text is parsed instead.
        return NetworkAssignment.parsePtModes(ptModesField != null ? ptModesField.getText() : cachedPtModes);
    }

    private boolean isPtMode(String mode) {
        return NetworkAssignment.isPtMode(mode, ptModes());
    }

    /* ---------------------------- demand source & CSV ---------------------------- */

    private DemandSource selectedSource() {
        DemandSource s = (DemandSource) sourceCombo.getSelectedItem();
        // No selection is treated as POPULATION.
        return s != null ? s : DemandSource.POPULATION;
    }

    /** Headers of the chosen CSV layer, or null when inapplicable/missing. */
    private String[] csvHeaders() {
        switch (selectedSource()) {
            case TRIPS_CSV: {
                TripsLayerManager m = scope.getTripsLayer();
                return m != null ? m.getHeaders() : null;
            }
            case LEGS_CSV: {
                LegsLayerManager m = scope.getLegsLayer();
                return m != null ? m.getHeaders() : null;
            }
            default:
                return null;
        }
    }

    /** One usable CSV row with its raw cells and start/end coordinates. */
    private record CsvSourceRow(String[] data, MStudioCoord start, MStudioCoord end) {}

    private List<CsvSourceRow> csvSourceRows() {
        List<CsvSourceRow> out = new ArrayList<>();
        // Decides between the layer's filtered rows and all of its raw rows.
        boolean filtered = csvUseLayerFiltersBox.isSelected();
        if (selectedSource() == DemandSource.TRIPS_CSV) {
            TripsLayerManager m = (panel != null && scope != null)
                    ? scope.getTripsLayer() : null;
            // A missing layer yields an empty list, never null.
            if (m == null) return out;
            for (TripsLayerManager.SimpleTrip t
                    : (filtered ? m.getTripsMatchingFilters() : m.getRawTrips())) {
                out.add(new CsvSourceRow(t.rawData(), t.start(), t.end()));
            }
        } else if (selectedSource() == DemandSource.LEGS_CSV) {
            LegsLayerManager m = (panel != null && scope != null)
                    ? scope.getLegsLayer() : null;
            if (m == null) return out;
            for (LegsLayerManager.SimpleLeg l
                    : (filtered ? m.getLegsMatchingFilters() : m.getRawLegs())) {
                out.add(new CsvSourceRow(l.rawData(), l.start(), l.end()));
            }
        }
        return out;
    }

    private int csvRowCount() {
        if (selectedSource() == DemandSource.TRIPS_CSV) {
            TripsLayerManager m = scope.getTripsLayer();
            // Counts raw rows, ignoring filters, so the hint can show "usable of total".
            return m == null ? 0 : m.getRawTrips().size();
        }
        if (selectedSource() == DemandSource.LEGS_CSV) {
            LegsLayerManager m = scope.getLegsLayer();
            return m == null ? 0 : m.getRawLegs().size();
        }
        return 0;
    }

    /** Repopulate the column dropdowns from the selected CSV layer, keeping
     *  the user's choice where the header still exists. */
    private void refreshCsvMapping() {
        String[] headers = csvHeaders();
        boolean haveData = headers != null && headers.length > 0 && csvRowCount() > 0;

        List<String> items = new ArrayList<>();
        if (haveData) {
            items.add("<none>");
            items.addAll(Arrays.asList(headers));
        } else {
            items.add("<none>");
        }
        for (JComboBox<String> c :
                List.of(colFromLink, colToLink, colDepTime, colMode,
                        colCount, colPerson, colActO, colActD)) {
            c.setModel(new DefaultComboBoxModel<>(items.toArray(new String[0])));
            c.setSelectedItem("<none>");
            c.setEnabled(haveData);
        }
        csvFallbackModeField.setEnabled(haveData);
        csvUseLayerFiltersBox.setEnabled(haveData);

        if (!haveData) {
            // Only reached for CSV sources, so any source other than TRIPS_CSV here is LEGS_CSV.
            csvHintLabel.setText(selectedSource() == DemandSource.TRIPS_CSV
                    ? "No trips CSV layer is loaded." : "No legs CSV layer is loaded.");
            return;
        }

        // Defaults by header name.
        preselect(colFromLink, headers, "start_link", "from_link", "start_link_id", "origin_link");
        preselect(colToLink,   headers, "end_link", "to_link", "end_link_id", "destination_link");
        preselect(colDepTime,  headers, "dep_time", "departure_time", "start_time", "time");
        preselect(colMode,     headers, "main_mode", "mode", "transport_mode", "longest_distance_mode");
        preselect(colCount,    headers, "weight", "trips", "count", "expansion_factor");
        preselect(colPerson,   headers, "person", "person_id", "agent", "agent_id", "id");
        preselect(colActO,     headers, "start_activity_type", "origin_activity", "start_act", "act_origin");
        preselect(colActD,     headers, "end_activity_type", "destination_activity", "end_act", "act_destination");

        // Prefer the layer's own time column for the departure time.
        String layerTimeCol = (selectedSource() == DemandSource.TRIPS_CSV)
                ? (scope.getTripsLayer() != null
                   ? scope.getTripsLayer().getTimeColumnName() : null)
                : (scope.getLegsLayer() != null
                   ? scope.getLegsLayer().getTimeColumnName() : null);
        // Step order decides who wins: header-name heuristics first, then the layer's own time
        // column, then remembered mappings below. A later step overrides an earlier one.
        if (layerTimeCol != null) colDepTime.setSelectedItem(layerTimeCol);

        // Remembered mappings override the heuristics, but only if the
        // column is present in the currently chosen layer.
        Set<String> present = new HashSet<>(Arrays.asList(headers));
        csvMappingWidgets().forEach((key, combo) -> {
            String saved = cachedCsvMapping.get(key);
            // A saved header absent from this layer is ignored but stays in the cache, so it still
            // applies when a layer that has it is chosen again.
            if (saved != null && present.contains(saved)) combo.setSelectedItem(saved);
        });
        csvFallbackModeField.setText(cachedCsvFallbackMode);
        csvUseLayerFiltersBox.setSelected(cachedCsvUseFilters);
        updateCsvHint();
    }

    private void updateCsvHint() {
        int total = csvRowCount();
        // With no rows the hint is left unchanged, so the "No ... layer is loaded" text from
        // refreshCsvMapping stays visible.
        if (total == 0) return;
        int usable = csvSourceRows().size();
        csvHintLabel.setText(String.format(
                "<html>%,d of %,d rows available%s. Ends without a mapped link column are snapped to "
                + "the nearest link that allows the mode.</html>",
                usable, total, csvUseLayerFiltersBox.isSelected() ? " after filtering" : ""));
    }

    private static void preselect(JComboBox<String> combo, String[] headers, String... candidates) {
        // The outer loop runs over candidates, so candidate order sets priority, not header order.
        // For example, "main_mode" beats "mode" even if "mode" comes first in the file. Matching
        // trims and ignores case, but the original header text is selected so mappedIndex can find
        // it by exact equality.
        for (String cand : candidates) {
            for (String h : headers) {
                if (h != null && h.trim().equalsIgnoreCase(cand)) {
                    combo.setSelectedItem(h);
                    return;
                }
            }
        }
    }

    /** Column index of the combo's selected header, or -1 for <none>. */
    private int mappedIndex(JComboBox<String> combo) {
        Object sel = combo.getSelectedItem();
        if (sel == null || "<none>".equals(sel)) return -1;
        String[] headers = csvHeaders();
        if (headers == null) return -1;
        // Exact match on the stored header string. If headers repeat, the first index wins.
        for (int i = 0; i < headers.length; i++) if (sel.equals(headers[i])) return i;
        return -1;
    }

    /** Remember the current mapping/fallback/filter settings across runs. */
    private void captureCsvMapping() {
        cachedCsvFallbackMode = csvFallbackModeField.getText();
        cachedCsvUseFilters = csvUseLayerFiltersBox.isSelected();
        csvMappingWidgets().forEach((key, combo) -> {
            Object sel = combo.getSelectedItem();
            if (combo.getItemCount() <= 1) return; // dropdown never loaded - keep old memory
            if (sel == null || "<none>".equals(sel)) cachedCsvMapping.remove(key);
            else cachedCsvMapping.put(key, sel.toString());
        });
    }

    /** Show/hide the mapping block for the chosen source and relabel the
     *  button: in MANUAL mode the button only starts an empty matrix. */
    private void onSourceChanged() {
        if (csvMappingPanel.isVisible()) captureCsvMapping(); // remember before the dropdowns are reset
        boolean csv = selectedSource() == DemandSource.TRIPS_CSV
                || selectedSource() == DemandSource.LEGS_CSV;
        csvMappingPanel.setVisible(csv);
        if (csv) refreshCsvMapping();
        generateDemandBtn.setText(selectedSource() == DemandSource.MANUAL
                ? "Start Empty Matrix" : "Generate Demand Matrix");
        // Panel visibility may have flipped; relayout the host stack.
        if (settingsStack != null) {
            settingsStack.revalidate();
            settingsStack.repaint();
        }
        // Re-applies the busy state, because refreshCsvMapping enables widgets regardless of a
        // running worker.
        setBusy(activeWorker != null && !activeWorker.isDone());
    }

    private int selectedBinSize() {
        switch (resolutionCombo.getSelectedIndex()) {
            // Bin sizes are in seconds: 900 is 15 minutes, 86400 one day. Any other index,
            // including -1 for no selection, falls back to 3600 (one hour).
            case 1:  return 900;
            case 2:  return 86400;
            default: return 3600;
        }
    }

    /** Append one OD-row by hand. */
    private void doAddManualRow() {
        // The bin size is taken from the resolution combo only while the matrix is empty. Rows
        // added later keep the size the matrix started with.
        if (generatedDemand == null || generatedDemand.isEmpty()) {
            currentBinSize = selectedBinSize();
        }
        ManualRowDialog dlg = new ManualRowDialog(null);
        dlg.setVisible(true);
        NetworkAssignment.DemandEntry created = dlg.getResult();
        if (created == null) return;
        generatedDemand = NetworkAssignment.mergeRows(generatedDemand, List.of(created));
        afterMatrixEdited();
    }

    /** Edit the selected row. */
    private void doEditManualRow() {
        int view = demandTable.getSelectedRow();
        if (view < 0 || generatedDemand == null) return;
        int model = demandTable.convertRowIndexToModel(view);
        // Guards against a view index that maps outside the current list, for example after the
        // list was replaced.
        if (model < 0 || model >= generatedDemand.size()) return;
        NetworkAssignment.DemandEntry original = generatedDemand.get(model);
        ManualRowDialog dlg = new ManualRowDialog(original);
        dlg.setVisible(true);
        NetworkAssignment.DemandEntry edited = dlg.getResult();
        if (edited == null) return;
        // Edits work on a copy and then swap the list in, so generatedDemand is never changed in
        // place. The original row is removed before merging so the edited row replaces it instead
        // of adding to it.
        List<NetworkAssignment.DemandEntry> rest = new ArrayList<>(generatedDemand);
        rest.remove(model);
        generatedDemand = NetworkAssignment.mergeRows(rest, List.of(edited));
        afterMatrixEdited();
    }

    /** Remove all selected rows. */
    private void doRemoveRows() {
        int[] view = demandTable.getSelectedRows();
        if (view.length == 0 || generatedDemand == null) return;
        // Highest index first so earlier removals don't shift later ones.
        Set<Integer> modelRows = new TreeSet<>(Collections.reverseOrder());
        for (int v : view) modelRows.add(demandTable.convertRowIndexToModel(v));
        List<NetworkAssignment.DemandEntry> rest = new ArrayList<>(generatedDemand);
        for (int m : modelRows) {
            // Indices outside the copy are skipped rather than raising an exception.
            if (m >= 0 && m < rest.size()) rest.remove(m);
        }
        generatedDemand = rest;
        afterMatrixEdited();
    }

    /** Common tail of all table edits: re-sync UI and invalidate any
     *  prior assignment results. */
    private void afterMatrixEdited() {
        tableModel.fireTableDataChanged();
        // Makes sure every mode now present in the matrix has a row in the speeds table.
        modeSpeedsModel.ensureModes(
                generatedDemand.stream().map(d -> d.mode).collect(Collectors.toSet()));
        // The cast truncates for display, so a total of 12.7 trips shows as 12.
        double totalSum = generatedDemand.stream().mapToDouble(d -> d.count).sum();
        demandStatusLabel.setText("Status: Edited by hand. "
                + generatedDemand.size() + " OD-pairs (Total Demand: " + (int)totalSum + ")");
        rebuildModesContainer();
        scaleHintUpdater.run();

        // Any hand edit makes earlier results stale. The flag and every captured last-run setting
        // are cleared together.
        assignmentDone = false;
        lastRunModeSettings = null;
        lastRunPtParams = null;
        lastRunPtModes  = null;
        setBusy(false);
    }

    private void updateRowButtons() {
        setBusy(activeWorker != null && !activeWorker.isDone());
    }
}
