package de.quavario.studio.drtFromCsv;

import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Configuration dialog for a DRT legs layer: zoning (grid size/type, polygon
 * layer), grouping, animation time linkage and a list of active filters,
 * with buttons to add, remove and apply filters.
 *
 * The dialog configures one DRT layer; when several layers are loaded, the
 * configuration of the layer being edited can be copied to all layers in
 * one go.
 */
public class DrtZoneConfigDialog {

    /**
     * Opens the configuration dialog for the active DRT legs layer of the
     * given panel, or shows a hint if no DRT legs are loaded.
     */
    public static void showDialog(QuavaRioGuiApp app, QuavaRioPanel networkPanel, Window parent) {
        DrtLegsLayerManager manager = networkPanel.getActiveDrtLegs();
        if (manager == null) {
            JOptionPane.showMessageDialog(app, "No DRT legs loaded.", "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        showDialog(app, networkPanel, parent, manager);
    }

    public static void showDialog(QuavaRioGuiApp app, QuavaRioPanel networkPanel, Window parent,
            DrtLegsLayerManager manager) {
        // The panel's polygon manager is attached before the data check, so polygon zoning can
        // resolve layers later.
        manager.setPolygonLayerManager(networkPanel.getPolygonManager());

        // Without leg data there are no headers or values to configure, so no dialog is built.
        if (!manager.hasData()) {
            JOptionPane.showMessageDialog(app, "No DRT leg data loaded for mode '" + manager.getMode() + "'.",
                    "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        JDialog d = new JDialog(parent, "Configure DRT Zoning & Filters \u2014 " + manager.getMode(),
                Dialog.ModalityType.APPLICATION_MODAL);
        d.setLayout(new BorderLayout(10, 10));
        // All settings + filters are shown at once (no tabs)
        d.setSize(520, 750);
        d.setLocationRelativeTo(parent);

        // These raw CSV headers feed the time column box. The zone columns are added only to the
        // grouping and filter lists.
        String[] originalHeaders = manager.getHeaders();

        // --- 1. Checkbox Panel for Grouping ---
        JComboBox<String> colBox = new JComboBox<>();
        JPanel checkBoxContainer = new JPanel();
        checkBoxContainer.setLayout(new BoxLayout(checkBoxContainer, BoxLayout.Y_AXIS));

        // Local selection that is built by the checkboxes and only written
        // into the manager when the user clicks Apply. refreshColumns() runs
        // at dialog startup, so it must not touch the manager itself.
        final List<String> newGroupSelection = new ArrayList<>(manager.getGroupByColumns());

        // --- UNSAVED-CHANGES TRACKING ---------------------------------
        // Apply is the only thing that writes into the manager. Any change
        // that is not yet applied is remembered here and shown in the
        // footer, so closing the dialog can never silently discard a choice
        // the user believes is active.
        final boolean[] hasPendingChanges = { false };
        // One-slot holder so earlier lambdas can call a marker that is only assigned once the
        // footer widgets exist. Until then notePending does nothing, so the startup population
        // (refreshColumns, the first column selection) never flags the dialog as changed.
        final Runnable[] markPending = new Runnable[1];
        Runnable notePending = () -> {
            if (markPending[0] != null) markPending[0].run();
        };

        // --- 2. Grid Settings ---
        JPanel gridPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        gridPanel.setBorder(BorderFactory.createTitledBorder("Grid Settings"));

        // Default grid size: keep the configured cell size, falling back to
        // 5000 m when none is set.
        double startSize = manager.getCellSize() > 0 ? manager.getCellSize() : 5000.0;
        // Last valid (non-polygon) grid size, so the user's choice is kept
        // while the polygon mode is selected.
        final double[] lastGridSize = { startSize };

        JTextField sizeField = new JTextField(String.valueOf(startSize), 6);
        JComboBox<DrtLegsLayerManager.GridType> typeBox = new JComboBox<>(DrtLegsLayerManager.GridType.values());
        typeBox.setSelectedItem(manager.getGridType());

        JComboBox<String> polyLayerBox = new JComboBox<>();
        polyLayerBox.addItem("All Layers");
        if (networkPanel.getPolygonManager() != null) {
            for (PolygonLayerManager.PolygonLayer layer : networkPanel.getPolygonManager().getLayers()) {
                polyLayerBox.addItem(layer.name);
            }
        }
        if (manager.getActivePolygonLayerName() != null) {
            polyLayerBox.setSelectedItem(manager.getActivePolygonLayerName());
        }

        // Rebuilds the column list and the grouping checkboxes
        Runnable refreshColumns = () -> {
            // Polygon mode adds zone attribute columns, so the header list depends on both the
            // grid type and the selected polygon layer.
            boolean isPoly = (typeBox.getSelectedItem() == DrtLegsLayerManager.GridType.POLYGONS_LAYER);

            // 1. Prepare Headers
            List<String> combinedHeaders = new ArrayList<>(Arrays.asList(originalHeaders));
            combinedHeaders.add("start_zone");
            combinedHeaders.add("end_zone");
            combinedHeaders.add("from_to_zone"); // Shortcut for A->B flow

            // 2. Add Polygons Columns if Polygon Mode
            if (isPoly && networkPanel.getPolygonManager() != null && networkPanel.getPolygonManager().hasData()) {
                // The linked set removes attributes that several layers share and keeps their
                // first-seen order, so each attribute adds one start_zone and one end_zone column.
                Set<String> uniqueAttrs = new LinkedHashSet<>();
                String selectedPolyLayer = (String) polyLayerBox.getSelectedItem();

                for (PolygonLayerManager.PolygonLayer layer : networkPanel.getPolygonManager().getLayers()) {
                    // A null selection or "All Layers" merges the attributes of every polygon
                    // layer.
                    if (selectedPolyLayer == null || selectedPolyLayer.equals("All Layers") || selectedPolyLayer.equals(layer.name)) {
                        uniqueAttrs.addAll(layer.availableAttributes);
                    }
                }
                for (String attr : uniqueAttrs) {
                    combinedHeaders.add("start_zone." + attr);
                    combinedHeaders.add("end_zone." + attr);
                }
            }

            String[] newHeaders = combinedHeaders.toArray(new String[0]);

            // Update Combobox
            Object prevCol = colBox.getSelectedItem();
            colBox.setModel(new DefaultComboBoxModel<>(newHeaders));
            // The chosen filter column is kept across a rebuild as long as it still exists.
            // Otherwise the new model's default selection applies.
            if (prevCol != null && combinedHeaders.contains(prevCol.toString())) {
                colBox.setSelectedItem(prevCol);
            }

            // Update Checkboxes for Grouping
            checkBoxContainer.removeAll();
            for (String h : newHeaders) {
                JCheckBox cb = new JCheckBox(h);
                // Check against the local selection, not the manager state:
                // the manager is only updated when the user presses Apply
                cb.setSelected(newGroupSelection.contains(h));
                cb.addActionListener(ev -> {
                    if (cb.isSelected()) {
                        // The duplicate check keeps the grouping list free of repeats if the same
                        // header is toggled more than once.
                        if (!newGroupSelection.contains(h)) newGroupSelection.add(h);
                    } else {
                        newGroupSelection.remove(h);
                    }
                    notePending.run();
                });
                checkBoxContainer.add(cb);
            }
            checkBoxContainer.revalidate();
            checkBoxContainer.repaint();
        };

        // Listeners
        polyLayerBox.addActionListener(e -> refreshColumns.run());

        typeBox.addActionListener(e -> {
            boolean isPoly = (typeBox.getSelectedItem() == DrtLegsLayerManager.GridType.POLYGONS_LAYER);
            // Remember a valid grid size, and restore the last valid one when
            // switching back to a non-polygon mode with an invalid entry.
            double typed = parsePositiveSize(sizeField.getText());
            // Only a positive typed size is remembered. In polygon mode a bad entry is left as
            // typed, because the field is disabled there anyway.
            if (typed > 0) {
                lastGridSize[0] = typed;
            } else if (!isPoly) {
                sizeField.setText(String.valueOf(lastGridSize[0]));
            }
            sizeField.setEnabled(!isPoly);
            polyLayerBox.setVisible(isPoly);
            refreshColumns.run();
        });

        // Initial State
        sizeField.setEnabled(manager.getGridType() != DrtLegsLayerManager.GridType.POLYGONS_LAYER);
        polyLayerBox.setVisible(manager.getGridType() == DrtLegsLayerManager.GridType.POLYGONS_LAYER);

        // Trigger initial population
        refreshColumns.run();

        gridPanel.add(new JLabel("Size (m):"));
        gridPanel.add(sizeField);
        gridPanel.add(new JLabel("Type:"));
        gridPanel.add(typeBox);
        gridPanel.add(polyLayerBox);

        // --- 3. Grouping ---
        JPanel groupingPanel = new JPanel(new BorderLayout());
        groupingPanel.setBorder(BorderFactory.createTitledBorder("Grouping Attributes"));

        JCheckBox aggregateCheckBox = new JCheckBox("Aggregate both flow directions (A<->B)");
        aggregateCheckBox.setSelected(manager.isAggregateBothDirections());

        JPanel topGroupPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        topGroupPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        topGroupPanel.add(aggregateCheckBox);
        groupingPanel.add(topGroupPanel, BorderLayout.NORTH);

        JScrollPane groupScroll = new JScrollPane(checkBoxContainer);
        groupScroll.setPreferredSize(new Dimension(0, 120)); // Compact height
        groupingPanel.add(groupScroll, BorderLayout.CENTER);

        // --- 4. Time ---
        JPanel timePanel = new JPanel(new GridLayout(3, 2, 5, 5));
        timePanel.setBorder(BorderFactory.createTitledBorder("Animation Linkage"));
        JCheckBox timeLinkCheck = new JCheckBox("Link to Animation Time");
        timeLinkCheck.setSelected(manager.isTimeLinked());
        JComboBox<String> timeColBox = new JComboBox<>(originalHeaders);

        // Auto-select 'submissionTime' if present
        for(int i=0; i<originalHeaders.length; i++){
            if(originalHeaders[i].equalsIgnoreCase("submissionTime")) {
                timeColBox.setSelectedIndex(i);
                break;
            }
        }
        JTextField binSizeField = new JTextField(6);
        // The stored bin size is in seconds and is shown in minutes, so 900 s appears as "15.0".
        binSizeField.setText(String.valueOf(manager.getTimeBinSize() / 60.0)); // Default in min

        JLabel timeColLabel = new JLabel("Time Column:");
        JLabel binSizeLabel = new JLabel("Bin Size:");

        // Initial Visibility
        boolean isLinked = manager.isTimeLinked();
        timeColLabel.setVisible(isLinked);
        timeColBox.setVisible(isLinked);
        binSizeLabel.setVisible(isLinked);
        binSizeField.setVisible(isLinked);

        // Dynamic Listener
        timeLinkCheck.addActionListener(e -> {
            boolean selected = timeLinkCheck.isSelected();
            timeColLabel.setVisible(selected);
            timeColBox.setVisible(selected);
            binSizeLabel.setVisible(selected);
            binSizeField.setVisible(selected);
        });
        timePanel.add(timeLinkCheck);
        timePanel.add(new JLabel(""));
        timePanel.add(timeColLabel);
        timePanel.add(timeColBox);
        binSizeLabel.setText("Bin Size (min):");
        timePanel.add(binSizeLabel);
        timePanel.add(binSizeField);

        JPanel timeContainer = new JPanel(new BorderLayout());
        timeContainer.add(timePanel, BorderLayout.CENTER);

        // --- 5. Filters ---
        JPanel activeFiltersPanel = new JPanel(new BorderLayout(5, 5));
        activeFiltersPanel.setBorder(BorderFactory.createTitledBorder("Active Filters"));

        // 1. Operator (combines the label with the Logic Selection Combobox)
        JPanel filterLogicRow = new JPanel(new FlowLayout(FlowLayout.LEFT));

        filterLogicRow.add(new JLabel("Match:"));

        JComboBox<DrtLegsLayerManager.FilterOperator> filterLogicBox = new JComboBox<>(DrtLegsLayerManager.FilterOperator.values());
        filterLogicBox.setSelectedItem(manager.getFilterOperator());
        filterLogicRow.add(filterLogicBox);

        // Semantics hint in muted text so it reads as help, not as content.
        JLabel filterHint = new JLabel(
                "A filter keeps what matches: only rows it answers TRUE for are considered.");
        filterHint.setFont(filterHint.getFont().deriveFont(
                Font.ITALIC, filterHint.getFont().getSize2D() - 1f));
        Color hintColor = UIManager.getColor("Label.disabledForeground");
        if (hintColor != null) {
            filterHint.setForeground(hintColor);
        }
        JPanel hintRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        hintRow.add(filterHint);

        JPanel filterHeader = new JPanel(new BorderLayout());
        filterHeader.add(filterLogicRow, BorderLayout.NORTH);
        filterHeader.add(hintRow, BorderLayout.SOUTH);
        activeFiltersPanel.add(filterHeader, BorderLayout.NORTH);

        // 2. List of filters
        DefaultListModel<DrtLegsLayerManager.DrtLegFilter> listModel = new DefaultListModel<>();
        manager.getFilters().forEach(listModel::addElement);
        JList<DrtLegsLayerManager.DrtLegFilter> filterList = new JList<>(listModel);
        filterList.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof DrtLegsLayerManager.DrtLegFilter) {
                    setText(((DrtLegsLayerManager.DrtLegFilter) value).getDescription());
                }
                return this;
            }
        });

        JButton removeFilterBtn = new JButton("Remove Selected");
        removeFilterBtn.addActionListener(e -> {
            DrtLegsLayerManager.DrtLegFilter selected = filterList.getSelectedValue();
            // Only the first selected filter is removed, even if several rows are selected.
            if (selected != null) listModel.removeElement(selected);
        });

        JButton clearAllBtn = new JButton("Clear All");
        clearAllBtn.addActionListener(e -> {
            // An empty list needs no confirmation and fires no change event.
            if (listModel.isEmpty()) return;
            if (JOptionPane.showConfirmDialog(d, "Clear all filters?", "Confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                listModel.clear();
            }
        });

        JPanel filterBtns = new JPanel(new FlowLayout(FlowLayout.LEFT));
        filterBtns.add(removeFilterBtn);
        filterBtns.add(clearAllBtn);

        // Compact height for the active filter list
        JScrollPane activeFilterScroll = new JScrollPane(filterList);
        activeFilterScroll.setPreferredSize(new Dimension(0, 100));
        activeFiltersPanel.add(activeFilterScroll, BorderLayout.CENTER);
        activeFiltersPanel.add(filterBtns, BorderLayout.SOUTH);

        // --- Add New Filter (at the end, below Active Filters) ---
        JPanel addFilterPanel = new JPanel(new BorderLayout(5, 5));
        addFilterPanel.setBorder(BorderFactory.createTitledBorder("Add New Filter"));

        // -- Column Selection --
        JPanel selectionRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        selectionRow.add(new JLabel("Column:"));
        selectionRow.add(colBox);

        // -- Input Area (Dynamic) --
        JPanel dynamicInputPanel = new JPanel(new CardLayout());

        // Card 1: Categorical (String/Mode/Person)
        JPanel stringContainer = new JPanel(new BorderLayout(5, 5));
        JComboBox<DrtLegsLayerManager.StringFilterOperation> opBox = new JComboBox<>(DrtLegsLayerManager.StringFilterOperation.values());
        JPanel opPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        opPanel.add(new JLabel("Operator:"));
        opPanel.add(opBox);

        JPanel stringInputArea = new JPanel(new CardLayout());

        JList<String> valueList = new JList<>();
        JScrollPane valScroll = new JScrollPane(valueList);
        // Compact height, like the grouping list
        valScroll.setPreferredSize(new Dimension(0, 120));
        JPanel listPanel = new JPanel(new BorderLayout());
        listPanel.add(new JLabel("Select Values (Ctrl+Click):"), BorderLayout.NORTH);
        listPanel.add(valScroll, BorderLayout.CENTER);

        // Shows how many unique values were found for the chosen column. If
        // the scan hit its limit, this line says so, and loadAllBtn reads the
        // full value list.
        JLabel previewLabel = new JLabel();
        previewLabel.setFont(previewLabel.getFont().deriveFont(
                previewLabel.getFont().getSize2D() - 1f));
        JButton loadAllBtn = new JButton("Load all values");
        loadAllBtn.setVisible(false);
        JPanel previewRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        previewRow.add(previewLabel);
        previewRow.add(loadAllBtn);
        listPanel.add(previewRow, BorderLayout.SOUTH);

        JPanel textPatternPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JTextField patternField = new JTextField(15);
        textPatternPanel.add(new JLabel("Value/Pattern:"));
        textPatternPanel.add(patternField);

        stringInputArea.add(listPanel, "LIST");
        stringInputArea.add(textPatternPanel, "TEXT");

        stringContainer.add(opPanel, BorderLayout.NORTH);
        stringContainer.add(stringInputArea, BorderLayout.CENTER);

        // Logic: Operator change -> LIST vs TEXT
        opBox.addActionListener(e -> {
            DrtLegsLayerManager.StringFilterOperation op = (DrtLegsLayerManager.StringFilterOperation) opBox.getSelectedItem();
            CardLayout cl = (CardLayout) stringInputArea.getLayout();
            // Membership operators pick from the scanned values, and all other operators take a
            // typed pattern.
            if (op == DrtLegsLayerManager.StringFilterOperation.IS_IN || op == DrtLegsLayerManager.StringFilterOperation.IS_NOT_IN) {
                cl.show(stringInputArea, "LIST");
            } else {
                cl.show(stringInputArea, "TEXT");
            }
        });

        // Card 2: Numeric (Double/Time)
        JPanel rangePanel = new JPanel(new GridLayout(3, 2, 5, 5));
        JTextField minField = new JTextField();
        JTextField maxField = new JTextField();
        rangePanel.add(new JLabel("Min (>):"));
        rangePanel.add(minField);
        rangePanel.add(new JLabel("Max (<):"));
        rangePanel.add(maxField);
        rangePanel.add(new JLabel("(Num or HH:MM:SS)"));

        dynamicInputPanel.add(stringContainer, "CAT");
        dynamicInputPanel.add(rangePanel, "NUM");

        CardLayout mainCl = (CardLayout) dynamicInputPanel.getLayout();
        final boolean[] isNumericMode = { false };

        // Renders a scan result into the preview line: shows either the
        // complete count, or which part of the file was sampled, and
        // switches the "load all" button on/off. fullScan=true means the
        // scan already covered all rows, so no "load all" is offered.
        BiConsumer<DrtLegsLayerManager.ValueScan, Boolean> showScanState = (scan, fullScan) -> {
            int shown = scan.values().size();
            if (scan.complete()) {
                previewLabel.setText(String.format("%,d values", shown));
                loadAllBtn.setVisible(false);
            } else if (fullScan || scan.rowsTotal() == 0) {
                previewLabel.setText(String.format(
                        "first %,d values \u2014 display limit reached", shown));
                loadAllBtn.setVisible(false);
            } else {
                previewLabel.setText(String.format(
                        "%,d values from the first %,d of %,d rows",
                        shown, scan.rowsScanned(), scan.rowsTotal()));
                loadAllBtn.setVisible(true);
                loadAllBtn.setEnabled(true);
            }
            previewRow.revalidate();
            previewRow.repaint();
        };

        // Switch Logic (combobox)
        ActionListener colListener = e -> {
            String col = (String) colBox.getSelectedItem();
            if (col == null) return;

            // Smart Numeric Detection
            DrtLegsLayerManager.ValueScan scan = manager.scanUniqueValues(col, 20_000);
            Set<String> vals = scan.values();
            boolean looksNumeric = true;

            // Explicit ID check
            String colLower = col.toLowerCase();
            // Any column whose lowercased name contains "id" anywhere is always treated as
            // categorical, whatever its values look like.
            if (colLower.equals("personid") || colLower.equals("person") || colLower.contains("id")) {
                looksNumeric = false;
            } else {
                for (String v : vals) {
                    if (v == null) continue;
                    String clean = v.trim().replace("\"", "");

                    // Filter out empty or known text markers for numbers
                    if (clean.isEmpty() || clean.equalsIgnoreCase("nan") ||
                            clean.equalsIgnoreCase("infinity") || clean.equalsIgnoreCase("inf")) {
                        continue;
                    }

                    boolean isNumber = false;
                    try {
                        Double.parseDouble(clean);
                        isNumber = true;
                    } catch (NumberFormatException nfe) {
                        // Clock-style values such as "7:30" or "07:30:00" also count as numeric.
                        // They are parsed as times when the filter is added.
                        if (clean.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) {
                            isNumber = true;
                        }
                    }

                    if (!isNumber) {
                        looksNumeric = false;
                        break;
                    }
                }
            }
            isNumericMode[0] = looksNumeric;

            if (looksNumeric) {
                mainCl.show(dynamicInputPanel, "NUM");
                minField.setText("");
                maxField.setText("");
            } else {
                mainCl.show(dynamicInputPanel, "CAT");
                valueList.setListData(vals.toArray(new String[0]));
                showScanState.accept(scan, false);
                // Resetting the operator to the first entry also fires opBox's listener, which
                // picks the matching LIST or TEXT card.
                opBox.setSelectedIndex(0);
            }
        };

        // Reads the selected column over ALL rows in the background and
        // replaces the preview list with the complete value set.
        loadAllBtn.addActionListener(e -> {
            String col = (String) colBox.getSelectedItem();
            if (col == null) return;

            // Remember the current selection and restore it once the full
            // list is loaded.
            List<String> keepSelected = valueList.getSelectedValuesList();
            loadAllBtn.setEnabled(false);
            previewLabel.setText("Reading all rows\u2026");

            SwingWorker<DrtLegsLayerManager.ValueScan, Void> worker =
                    new SwingWorker<DrtLegsLayerManager.ValueScan, Void>() {
                        @Override
                        protected DrtLegsLayerManager.ValueScan doInBackground() {
                            // A limit of 0 is passed for the full read, which is what makes this
                            // scan cover every row, unlike the 20,000 preview.
                            return manager.scanUniqueValues(col, 0);
                        }
                        @Override
                        protected void done() {
                            // The full scan may finish after the user has picked another column.
                            // Its result is then dropped so it never overwrites that column's
                            // list.
                            if (!col.equals(colBox.getSelectedItem())) return;
                            try {
                                DrtLegsLayerManager.ValueScan full = get();
                                String[] all = full.values().toArray(new String[0]);
                                valueList.setListData(all);
                                List<Integer> restored = new ArrayList<>();
                                // Only values that still appear in the full list are selected
                                // again.
                                for (int i = 0; i < all.length; i++) {
                                    if (keepSelected.contains(all[i])) restored.add(i);
                                }
                                valueList.setSelectedIndices(
                                        restored.stream().mapToInt(Integer::intValue).toArray());
                                showScanState.accept(full, true);
                            } catch (Exception ex) {
                                previewLabel.setText(
                                        "Could not read all rows: " + ex.getMessage());
                                loadAllBtn.setEnabled(true);
                            }
                        }
                    };
            worker.execute();
        });

        colBox.addActionListener(colListener);
        if (colBox.getItemCount() > 0) {
            colBox.setSelectedIndex(0);
        }

        // Adds the filter described by the currently entered filter values
        // to the active-filters list. Validates first; returns false (with a
        // dialog) if the input is incomplete. Shared by the "Add Filter"
        // button and the Apply safety prompt below.
        BooleanSupplier addPendingFilter = () -> {
            String col = (String) colBox.getSelectedItem();
            DrtLegsLayerManager.DrtLegFilter filterToAdd = null;

            if (isNumericMode[0]) {
                try {
                    double min = Double.NEGATIVE_INFINITY;
                    double max = Double.POSITIVE_INFINITY;
                    String minT = minField.getText().trim();
                    String maxT = maxField.getText().trim();

                    // Input containing ":" is read as a clock time, and anything else as a plain
                    // number. A blank bound stays infinite, so the range is open on that side.
                    if (!minT.isEmpty()) min = minT.contains(":") ? MStudioTimeFormatUtils.parseTime(minT) : Double.parseDouble(minT);
                    if (!maxT.isEmpty()) max = maxT.contains(":") ? MStudioTimeFormatUtils.parseTime(maxT) : Double.parseDouble(maxT);

                    filterToAdd = new DrtLegsLayerManager.RangeFilter(col, min, max);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(d, "Invalid numeric format");
                    return false;
                }
            } else {
                DrtLegsLayerManager.StringFilterOperation op = (DrtLegsLayerManager.StringFilterOperation) opBox.getSelectedItem();
                if (op == DrtLegsLayerManager.StringFilterOperation.IS_IN || op == DrtLegsLayerManager.StringFilterOperation.IS_NOT_IN) {
                    List<String> sel = valueList.getSelectedValuesList();
                    if (sel.isEmpty()) {
                        JOptionPane.showMessageDialog(d, "Please select at least one value from the list.");
                        return false;
                    }
                    boolean isNegated = (op == DrtLegsLayerManager.StringFilterOperation.IS_NOT_IN);
                    // The selected values go into a set, so their list order is not kept.
                    filterToAdd = new DrtLegsLayerManager.StringFilter(col, new HashSet<>(sel), isNegated);
                } else {
                    String txt = patternField.getText().trim();
                    if (txt.isEmpty()) {
                        JOptionPane.showMessageDialog(d, "Please enter a text pattern.");
                        return false;
                    }
                    filterToAdd = new DrtLegsLayerManager.StringFilter(col, txt, op);
                }
            }

            // Every branch above either sets a filter or returns, so this null check is only a
            // guard.
            if (filterToAdd == null) return false;

            // Add to list
            listModel.addElement(filterToAdd);

            // Reset inputs
            valueList.clearSelection();
            patternField.setText("");
            minField.setText("");
            maxField.setText("");
            return true;
        };

        // Human-readable description of the filter-in-progress, or null when
        // the filter fields are empty. Lets Apply detect a half-typed filter.
        Supplier<String> pendingFilterInput = () -> {
            String col = (String) colBox.getSelectedItem();
            if (col == null) return null;

            if (isNumericMode[0]) {
                String minT = minField.getText().trim();
                String maxT = maxField.getText().trim();
                // Two empty bounds mean no filter is being typed. Apply then goes ahead without a
                // prompt.
                if (minT.isEmpty() && maxT.isEmpty()) return null;
                return col + " between " + (minT.isEmpty() ? "*" : minT)
                        + " and " + (maxT.isEmpty() ? "*" : maxT);
            }

            DrtLegsLayerManager.StringFilterOperation op =
                    (DrtLegsLayerManager.StringFilterOperation) opBox.getSelectedItem();
            if (op == DrtLegsLayerManager.StringFilterOperation.IS_IN
                    || op == DrtLegsLayerManager.StringFilterOperation.IS_NOT_IN) {
                List<String> sel = valueList.getSelectedValuesList();
                if (sel.isEmpty()) return null;
                // One value is shown by name; more are summarised as a count, for example "3
                // selected values".
                return col + " " + op + " " + (sel.size() == 1
                        ? sel.get(0) : sel.size() + " selected values");
            }
            String txt = patternField.getText().trim();
            return txt.isEmpty() ? null : col + " " + op + " \"" + txt + "\"";
        };

        JButton addBtn = new JButton("Add Filter");
        addBtn.addActionListener(e -> addPendingFilter.getAsBoolean());

        addFilterPanel.add(selectionRow, BorderLayout.NORTH);
        addFilterPanel.add(dynamicInputPanel, BorderLayout.CENTER);
        addFilterPanel.add(addBtn, BorderLayout.SOUTH);

        // Main content container - all sections stacked vertically on one
        // scrollable page (Grid Settings, Grouping, Time at the top, Active
        // Filters, and Add New Filter at the bottom).
        JPanel mainContentPanel = new JPanel();
        mainContentPanel.setLayout(new BoxLayout(mainContentPanel, BoxLayout.Y_AXIS));
        mainContentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        mainContentPanel.add(gridPanel);
        mainContentPanel.add(Box.createVerticalStrut(5));
        mainContentPanel.add(groupingPanel);
        mainContentPanel.add(Box.createVerticalStrut(5));
        mainContentPanel.add(timeContainer);
        mainContentPanel.add(Box.createVerticalStrut(5));
        mainContentPanel.add(activeFiltersPanel);
        mainContentPanel.add(Box.createVerticalStrut(5));
        mainContentPanel.add(addFilterPanel);
        mainContentPanel.add(Box.createVerticalGlue());

        JScrollPane mainScrollPane = new JScrollPane(mainContentPanel);
        mainScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        mainScrollPane.setBorder(null);
        d.add(mainScrollPane, BorderLayout.CENTER);

        // Footer: unsaved-changes hint, "apply to all layers" option,
        // Apply All Changes and Close.
        JPanel closePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

        JLabel pendingLabel = new JLabel(" ");
        pendingLabel.setForeground(new Color(192, 57, 43));
        closePanel.add(pendingLabel);

        // Lets the user copy the configuration that is about to be applied
        // (zoning, grouping, time linkage and filters) to every loaded DRT
        // layer.
        JCheckBox applyToAllModes = new JCheckBox("Apply to all DRT layers");
        applyToAllModes.setToolTipText(
                "Copy this zoning, grouping, time linkage and these filters to every loaded DRT layer \u2014 useful when comparing layers side by side");
        // The option is only shown when more than one DRT layer is registered, because with one
        // layer it has nothing to copy to.
        boolean severalModes = networkPanel.getDrtDataRegistry() != null && networkPanel.getDrtDataRegistry().size() > 1;
        applyToAllModes.setEnabled(severalModes);
        if (severalModes) closePanel.add(applyToAllModes);

        JButton applyAllBtn = new JButton("Apply All Changes", UIManager.getIcon("FileView.floppyDriveIcon"));
        JButton close = new JButton("Close");

        final Font applyPlainFont = applyAllBtn.getFont();

        // --- UNSAVED-CHANGES MARKER ---------------
        // Any edit marks the configuration as pending: the footer hint is
        // shown and the Apply button turns bold.
        markPending[0] = () -> {
            hasPendingChanges[0] = true;
            pendingLabel.setText("Not applied yet");
            applyAllBtn.setFont(applyPlainFont.deriveFont(Font.BOLD));
            // Default button now points at the pending work: Enter applies
            d.getRootPane().setDefaultButton(applyAllBtn);
        };
        // The default button set by markPending is kept after apply, so Enter keeps triggering
        // Apply.
        Runnable clearPending = () -> {
            hasPendingChanges[0] = false;
            pendingLabel.setText(" ");
            applyAllBtn.setFont(applyPlainFont);
        };

        // Every setting change that can alter the aggregation marks the
        // configuration as pending (Apply is the only thing that writes
        // into the manager).
        typeBox.addActionListener(e -> notePending.run());
        polyLayerBox.addActionListener(e -> notePending.run());
        aggregateCheckBox.addActionListener(e -> notePending.run());
        timeLinkCheck.addActionListener(e -> notePending.run());
        timeColBox.addActionListener(e -> notePending.run());
        filterLogicBox.addActionListener(e -> notePending.run());
        // Typed values and changes of the filter list flag too
        DocumentListener textPending = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { notePending.run(); }
            @Override public void removeUpdate(DocumentEvent e) { notePending.run(); }
            @Override public void changedUpdate(DocumentEvent e) { notePending.run(); }
        };
        // Each keystroke in the size or bin field marks the dialog as pending, even if the text is
        // later typed back to its old value.
        sizeField.getDocument().addDocumentListener(textPending);
        binSizeField.getDocument().addDocumentListener(textPending);
        // Every add, remove or clear in the filter list counts as an unapplied change, because the
        // manager's filters are only replaced on Apply.
        listModel.addListDataListener(new ListDataListener() {
            @Override public void intervalAdded(ListDataEvent e) { notePending.run(); }
            @Override public void intervalRemoved(ListDataEvent e) { notePending.run(); }
            @Override public void contentsChanged(ListDataEvent e) { notePending.run(); }
        });

        applyAllBtn.addActionListener(e -> {
            // Safety net: a filter that is still being edited (typed but not
            // yet added) would otherwise be silently left out of the apply.
            String pending = pendingFilterInput.get();
            if (pending != null) {
                Object[] options = { "Add it, then apply", "Apply without it", "Cancel" };
                int choice = JOptionPane.showOptionDialog(d,
                        "The filter \"" + pending + "\" has not been added yet.\n"
                      + "Only what is in the \"Active Filters\" list is applied.",
                        "Filter not added",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                        null, options, options[0]);
                // Choice 1 ("Apply without it") falls through and applies. Any other result,
                // including closing the prompt, cancels.
                if (choice == 0) {
                    // When the typed filter fails validation, its error dialog has already been
                    // shown. Returning here leaves the user in the dialog with nothing applied.
                    if (!addPendingFilter.getAsBoolean()) return; // validation failed - stay in dialog
                } else if (choice != 1) {
                    return; // Cancel
                }
            }
            DrtLegsLayerManager.GridType selectedType = (DrtLegsLayerManager.GridType) typeBox.getSelectedItem();
            double sizeVal;
            if (selectedType == DrtLegsLayerManager.GridType.POLYGONS_LAYER) {
                // A polygon grid has no meaningful size, so the last valid cell size is stored
                // instead. This keeps the size valid when the user later switches back to a square
                // or hex grid.
                sizeVal = lastGridSize[0];
            } else {
                sizeVal = parsePositiveSize(sizeField.getText());
                if (sizeVal <= 0) {
                    JOptionPane.showMessageDialog(d, "Grid size must be a number greater than 0 m.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                lastGridSize[0] = sizeVal;
            }
            if (selectedType == DrtLegsLayerManager.GridType.POLYGONS_LAYER && (networkPanel.getPolygonManager() == null || !networkPanel.getPolygonManager().hasData())) {
                JOptionPane.showMessageDialog(d, "No polygon data loaded! Please load a .shp file first.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Validate Time Inputs
            boolean timeActive = timeLinkCheck.isSelected();
            String timeCol = (String) timeColBox.getSelectedItem();
            double binSize;
            try {
                // The field holds minutes and the manager stores seconds, so 15 becomes 900.0. The
                // text is parsed even when time linkage is off, so non-numeric text is rejected
                // either way. Zero or a negative value is only rejected when linkage is on.
                binSize = Double.parseDouble(binSizeField.getText()) * 60.0; // Convert min to sec
                if (timeActive && binSize <= 0) throw new NumberFormatException();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(d, "Invalid number for Bin Size.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // --- PROGRESS DIALOG (Modal) ---
            JDialog progressDialog = new JDialog(d, "Applying Configuration", true);
            JProgressBar progressBar = new JProgressBar(0, 100);
            progressBar.setStringPainted(true);
            progressBar.setPreferredSize(new Dimension(300, 18));
            JButton cancelBtn = new JButton("Cancel");

            JPanel p = new JPanel(new BorderLayout(10, 10));
            p.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
            p.add(new JLabel("Calculating zones, flows, and filters...", JLabel.CENTER), BorderLayout.NORTH);
            p.add(progressBar, BorderLayout.CENTER);
            JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            btnPanel.add(cancelBtn);
            p.add(btnPanel, BorderLayout.SOUTH);

            progressDialog.setContentPane(p);
            progressDialog.pack();
            progressDialog.setLocationRelativeTo(d);
            progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            // Snapshot the checkbox state on the EDT
            final boolean toAllModes = applyToAllModes.isEnabled() && applyToAllModes.isSelected();

            SwingWorker<Void, Integer> worker = new SwingWorker<Void, Integer>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // The configured layer first, then - optionally - every
                    // other DRT layer with the same configuration.
                    List<DrtLegsLayerManager> targets = new ArrayList<DrtLegsLayerManager>();
                    targets.add(manager);
                    if (toAllModes) {
                        // The edited layer is already first in the list, so it is skipped here to
                        // avoid recalculating it twice.
                        for (DrtDataRegistry.DrtMode m : networkPanel.getDrtDataRegistry().getModes()) {
                            if (m.getLegs() != manager) targets.add(m.getLegs());
                        }
                    }
                    String activeLayer = (String) polyLayerBox.getSelectedItem();
                    for (DrtLegsLayerManager target : targets) {
                        // Silence auto-calculation while bulk-setting properties
                        target.setAutoRecalculate(false);
                        target.setPolygonLayerManager(networkPanel.getPolygonManager());

                        target.setConfiguration(sizeVal, selectedType, activeLayer);
                        target.setAggregateBothDirections(aggregateCheckBox.isSelected());

                        // The shared selection list is handed to every target layer.
                        target.setGroupByColumns(newGroupSelection);
                        target.setTimeConfiguration(timeCol, binSize, timeActive);

                        target.setFilterOperator((DrtLegsLayerManager.FilterOperator) filterLogicBox.getSelectedItem());

                        // The filters are replaced, not merged, so the target ends up with exactly
                        // the Active Filters list.
                        target.clearFilters();
                        for (int i = 0; i < listModel.size(); i++) {
                            target.addFilter(listModel.get(i));
                        }

                        target.setAutoRecalculate(true);
                        // Progress is reported for the configured layer only
                        if (target == manager) {
                            target.recalculateAggregation(this::publish, this::isCancelled);
                        } else {
                            target.recalculateAggregation(null, this::isCancelled);
                        }
                    }
                    return null;
                }

                @Override
                protected void process(List<Integer> chunks) {
                    // Only the newest progress value matters; earlier chunks in the batch are
                    // skipped.
                    if (!chunks.isEmpty()) progressBar.setValue(chunks.get(chunks.size() - 1));
                }

                @Override
                protected void done() {
                    // The dialog is disposed before anything else, so it also closes on cancel or
                    // error.
                    progressDialog.dispose();
                    if (isCancelled()) return;
                    try {
                        get();
                        // 1. Update Time Panel using the real data range
                        if (timeActive) app.updateAnimationTimeRange();

                        // 2. Invalidate the DRT painter cache and notify the app
                        networkPanel.getPainter().invalidateDrtLayersCache();
                        app.onDrtDataChanged();

                        // 3. Everything is applied now
                        clearPending.run();

                        // 4. Refresh the value list of the selected filter column
                        if (colBox.getActionListeners().length > 0) {
                            // The only listener added to colBox is colListener, so index 0 re-runs
                            // it. It rescans the selected column against the freshly applied state
                            // and resets the filter input fields.
                            colBox.getActionListeners()[0].actionPerformed(
                                    new ActionEvent(colBox, 0, ""));
                        }
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(d,
                                "Error applying configuration: " + ex.getMessage(),
                                "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            };

            // cancel(true) interrupts the worker, and recalculateAggregation polls isCancelled. A
            // cancelled run skips done()'s follow-up, so the changes stay marked as pending.
            cancelBtn.addActionListener(ev -> worker.cancel(true));
            worker.execute();
            // The progress dialog is modal and blocks here. The worker is therefore started first,
            // and done() disposes the dialog to release this call.
            progressDialog.setVisible(true);
        });

        // Close button / window-X: warn about unapplied changes (Apply /
        // Discard / Cancel) before actually leaving the dialog.
        Runnable closeWithConfirmation = () -> {
            if (hasPendingChanges[0]) {
                int choice = JOptionPane.showConfirmDialog(d,
                        "There are changes you have not applied yet.\n"
                      + "Apply them before closing?",
                        "Unapplied Changes",
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                // Closing the prompt window is treated like Cancel, so no change is lost by
                // accident.
                if (choice == JOptionPane.CANCEL_OPTION || choice == JOptionPane.CLOSED_OPTION) return;
                if (choice == JOptionPane.YES_OPTION) {
                    // Apply does the work and clears the pending marker if it succeeds. The dialog
                    // stays open, so the user sees the result or any validation error.
                    applyAllBtn.doClick();
                    return;
                }
                // NO = discard and close
            }
            d.dispose();
        };
        close.addActionListener(e -> closeWithConfirmation.run());
        // Closing is handled by the window listener, so the window-X gets the same
        // unapplied-changes prompt as the Close button.
        d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        d.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                closeWithConfirmation.run();
            }
        });

        closePanel.add(applyAllBtn);
        closePanel.add(close);
        d.add(closePanel, BorderLayout.SOUTH);

        d.setVisible(true);
    }

    /**
     * Parses a grid-size text field value. Returns a positive size or -1 for
     * anything else (empty, letters, zero, negative).
     */
    static double parsePositiveSize(String text) {
        try {
            double v = Double.parseDouble(text.trim());
            return v > 0 ? v : -1;
        } catch (Exception ex) {
            return -1;
        }
    }

}
