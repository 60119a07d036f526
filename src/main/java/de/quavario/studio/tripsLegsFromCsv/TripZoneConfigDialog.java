/*
 * Builds and shows a modal Swing dialog that edits a TripsLayerManager's zoning grid, grouping
 * columns, animation time link and filter list, then applies all of it in a background worker
 * behind a progress dialog. Edits are kept in dialog-local state (newGroupSelection, listModel,
 * lastGridSize, the field texts) and reach the manager only when "Apply All Changes" runs its
 * worker, so Close discards them. refreshColumns rebuilds the filter and grouping column choices
 * from the trip headers plus zone columns, and the column listener scans the chosen column's
 * values to pick a numeric range card or a categorical card. The column listener is attached only
 * after the first refreshColumns run, so the first value scan comes from selecting index 0
 * afterwards.
 */
package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;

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
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * Holds only the static dialog builder and a parsing helper; every piece of dialog state lives in
 * locals captured by the lambdas inside showDialog.
 */
public class TripZoneConfigDialog {

	/** Parses a positive grid size in meters; returns -1 for invalid or non-positive input. */
	static double parsePositiveSize(String text) {
		try {
			// Trimming lets " 250 " parse as 250.0; "0" or "-5" yield -1, and "NaN" parses to NaN,
			// which fails the > 0 test and also yields -1.
			double v = Double.parseDouble(text.trim());
			return v > 0 ? v : -1;
		} catch (Exception ex) {
			// Catching Exception covers null text (trim throws) as well as NumberFormatException,
			// so callers only ever test for a non-positive result.
			return -1;
		}
	}

    /**
     * Returns silently for a null manager; otherwise it blocks the caller until the dialog is
     * disposed, because the dialog is application-modal and made visible as the last step.
     */
    public static void showDialog(QuavaRioGuiApp app, QuavaRioPanel networkPanel, Window parent, TripsLayerManager manager) {
        if (manager == null) {
        	return;
        }
        // Link the current polygon manager
        manager.setPolygonLayerManager(networkPanel.getPolygonManager());

        if (!manager.hasData()) {
            JOptionPane.showMessageDialog(app, "No trip data loaded.", "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        JDialog d = new JDialog(parent, "Configure Zoning & Filters", Dialog.ModalityType.APPLICATION_MODAL);
        d.setLayout(new BorderLayout(10, 10));
        d.setSize(520, 750); 
        d.setLocationRelativeTo(parent);

        // These trip headers feed the time column box directly and are the base of the filter
        // columns; the zone columns are appended only to the copy built in refreshColumns.
        String[] originalHeaders = manager.getHeaders();
        
        // Column box whose model is rebuilt on type/layer change
        JComboBox<String> colBox = new JComboBox<>(); 

        // Container for the grouping checkboxes
        JPanel checkBoxContainer = new JPanel();
        checkBoxContainer.setLayout(new BoxLayout(checkBoxContainer, BoxLayout.Y_AXIS));
        // A working copy of the saved grouping: checkbox clicks change only this list, which keeps
        // tick order and is written to the manager by the apply worker.
        List<String> newGroupSelection = new ArrayList<>(manager.getGroupByColumns()); // Track selection

        // --- 1. Grid Settings ---
        JPanel gridPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        gridPanel.setBorder(BorderFactory.createTitledBorder("Grid Settings"));
        // Falls back to 5000 m when the manager has no positive cell size; lastGridSize is a
        // one-element array so the lambdas below can update it.
        double startSize = (manager.getCellSize() > 0) ? manager.getCellSize() : 5000.0;
        double[] lastGridSize = {startSize};
        JTextField sizeField = new JTextField(String.valueOf(startSize), 6);
        JComboBox<TripsLayerManager.GridType> typeBox = new JComboBox<>(TripsLayerManager.GridType.values());
        typeBox.setSelectedItem(manager.getGridType());
        JComboBox<String> polyLayerBox = new JComboBox<>();
        // This entry is matched by its text in refreshColumns to mean "take attributes from every
        // layer".
        polyLayerBox.addItem("All Layers");
        if (networkPanel.getPolygonManager() != null) {
            for(PolygonLayerManager.PolygonLayer l : networkPanel.getPolygonManager().getLayers()) {
                polyLayerBox.addItem(l.name);
            }
        }
        // A saved layer name that is not among the items leaves the first entry selected, since a
        // non-editable JComboBox ignores unknown items.
        if(manager.getActivePolygonLayerName() != null) polyLayerBox.setSelectedItem(manager.getActivePolygonLayerName());
        
        // Rebuilds the column list whenever the grid type or polygon layer changes, keeping the
        // current column choice and the ticked grouping columns where they still exist.
        Runnable refreshColumns = () -> {
            boolean isPoly = (typeBox.getSelectedItem() == TripsLayerManager.GridType.POLYGONS_LAYER);
            
            // 1. Prepare Attributes
            List<String> combinedHeaders = new ArrayList<>(Arrays.asList(originalHeaders));
            // The three zone columns are appended in every grid mode, not only for polygon layers.
            combinedHeaders.add("start_zone"); 
            combinedHeaders.add("end_zone");
            combinedHeaders.add("from_to_zone");

            // Attribute columns appear only in polygon mode with loaded polygons; the
            // LinkedHashSet drops attributes shared by several layers and keeps first-seen order,
            // e.g. layers {name,pop} and {pop,area} give name, pop, area and six columns
            // start_zone.name, end_zone.name, start_zone.pop and so on.
            if (isPoly && networkPanel.getPolygonManager() != null && networkPanel.getPolygonManager().hasData()) {
                Set<String> uniqueAttrs = new LinkedHashSet<>();
                String selectedPolyLayer = (String) polyLayerBox.getSelectedItem();
                for(PolygonLayerManager.PolygonLayer l : networkPanel.getPolygonManager().getLayers()) {
                    // A null selection is treated like "All Layers".
                    if (selectedPolyLayer == null || selectedPolyLayer.equals("All Layers") || selectedPolyLayer.equals(l.name)) {
                        uniqueAttrs.addAll(l.availableAttributes);
                    }
                }
                for (String attr : uniqueAttrs) {
                    combinedHeaders.add("start_zone." + attr); 
                    combinedHeaders.add("end_zone." + attr);
                }
            }
            
            String[] newHeaders = combinedHeaders.toArray(new String[0]);
            
            // 2. Update Main Column Box (Preserve Selection)
            Object prevCol = colBox.getSelectedItem();
            // Listeners are detached while the model is swapped so intermediate selection changes
            // do not each start a value scan; when the old column is missing, the new model's
            // first item stays selected.
            ActionListener[] listeners = colBox.getActionListeners();
            for(ActionListener l : listeners) colBox.removeActionListener(l);
            colBox.setModel(new DefaultComboBoxModel<>(newHeaders));
            if (prevCol != null && combinedHeaders.contains(prevCol.toString())) colBox.setSelectedItem(prevCol);
            for(ActionListener l : listeners) colBox.addActionListener(l);
            // After reattaching, only the first listener is invoked once to rescan the selected
            // column; during the initial run no listener is registered yet, so nothing is scanned
            // here.
            if(colBox.getSelectedItem() != null && listeners.length > 0) listeners[0].actionPerformed(new ActionEvent(colBox, 0, ""));

            // 3. Update Checkboxes (Preserve Checked State)
            checkBoxContainer.removeAll();
            // Checked state comes from newGroupSelection, so a ticked zone attribute that vanishes
            // after a layer switch gets no checkbox but stays in the list and is still applied.
            for (String header : newHeaders) {
                JCheckBox cb = new JCheckBox(header);
                cb.setSelected(newGroupSelection.contains(header));
                cb.addActionListener(ev -> {
                    if (cb.isSelected()) {
                        if (!newGroupSelection.contains(header)) newGroupSelection.add(header);
                    } else {
                        newGroupSelection.remove(header);
                    }
                });
                checkBoxContainer.add(cb);
            }
            // Needed because children were removed and added on a possibly visible container.
            checkBoxContainer.revalidate();
            checkBoxContainer.repaint();
        };

        polyLayerBox.addActionListener(e -> refreshColumns.run());
        // Remembers a valid typed size; in a square-grid mode an invalid entry is replaced by the
        // last valid size, e.g. "abc" reverts to 5000.0, while polygon mode leaves the disabled
        // field as typed.
        typeBox.addActionListener(e -> {
            boolean isPoly = (typeBox.getSelectedItem() == TripsLayerManager.GridType.POLYGONS_LAYER);
            double typed = parsePositiveSize(sizeField.getText());
            if (typed > 0) {
                lastGridSize[0] = typed;                       // keep an explicitly typed size
            } else if (!isPoly) {
                sizeField.setText(String.valueOf(lastGridSize[0])); // restore the last valid size
            }
            sizeField.setEnabled(!isPoly);
            polyLayerBox.setVisible(isPoly);
            refreshColumns.run();
        });
        // Mirrors the type listener for the saved type, because setSelectedItem on typeBox ran
        // before that listener was attached.
        sizeField.setEnabled(manager.getGridType() != TripsLayerManager.GridType.POLYGONS_LAYER);
        polyLayerBox.setVisible(manager.getGridType() == TripsLayerManager.GridType.POLYGONS_LAYER);
        refreshColumns.run(); // Init
        gridPanel.add(new JLabel("Size (m):")); gridPanel.add(sizeField); 
        gridPanel.add(new JLabel("Type:")); gridPanel.add(typeBox); gridPanel.add(polyLayerBox);
 
        // --- 2. Grouping Aggregation ---
        JPanel groupingPanel = new JPanel(new BorderLayout());
        groupingPanel.setBorder(BorderFactory.createTitledBorder("Grouping Attributes"));

        // Its state is read only by the apply worker.
        JCheckBox aggregateCheckBox = new JCheckBox("Aggregate both flow directions (A<->B)");
        // Initialize with the saved state
        aggregateCheckBox.setSelected(manager.isAggregateBothDirections());

        // Wrap it in a FlowLayout so it doesn't get stretched full-width
        // Add some padding at the bottom
        JPanel topGroupPanel = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0));
        topGroupPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0)); 
        topGroupPanel.add(aggregateCheckBox);
        groupingPanel.add(topGroupPanel, BorderLayout.NORTH);

        // Scroll pane for the grouping checkboxes
        JScrollPane groupScroll = new JScrollPane(checkBoxContainer);
        // The zero width lets the enclosing layout decide the width, while 120 px sets the list's
        // preferred height.
        groupScroll.setPreferredSize(new Dimension(0, 120));
        groupingPanel.add(groupScroll, BorderLayout.CENTER);

        // --- 3. Animation Linkage ---
        JPanel timePanel = new JPanel(new GridLayout(3, 2, 5, 5));
        timePanel.setBorder(BorderFactory.createTitledBorder("Animation Linkage"));
        JCheckBox timeLinkCheck = new JCheckBox("Link to Animation Time");
        timeLinkCheck.setSelected(manager.isTimeLinked());
        // Offers only the original trip headers; zone columns cannot be chosen as the time column.
        JComboBox<String> timeColBox = new JComboBox<>(originalHeaders);
        // Preselects the manager's time column if one is set, else the first header whose
        // lower-cased name contains "time", "dep" or "arr"; without a match the first header stays selected.
        for(int i=0; i<originalHeaders.length; i++) { 
            // Lower-casing makes the match case-insensitive, e.g. "DepTime" matches on "time" and
            // "dep".
            String h = originalHeaders[i].toLowerCase(); 
            if(h.contains("time") || h.contains("dep") || h.contains("arr")) { 
                timeColBox.setSelectedIndex(i); 
                break; 
            } 
        }
        // A saved time column overrides the name heuristic; a name not among the headers leaves
        // the heuristic's choice in place.
        if (manager.getTimeColumnName() != null) timeColBox.setSelectedItem(manager.getTimeColumnName());
        // The manager's bin size is shown divided by 60 as minutes, e.g. 900 becomes "15.0", and
        // the apply step multiplies by 60 again.
        JTextField binSizeField = new JTextField(6); binSizeField.setText(String.valueOf(manager.getTimeBinSize()/60.0));
        JLabel timeColLabel = new JLabel("Time Column:");
        JLabel binSizeLabel = new JLabel("Bin Size:");
        // Column and bin-size rows start visible only when the saved state is time-linked; the
        // checkbox listener toggles them afterwards.
        boolean isLinked = manager.isTimeLinked();
        timeColLabel.setVisible(isLinked);
        timeColBox.setVisible(isLinked);
        binSizeLabel.setVisible(isLinked);
        binSizeField.setVisible(isLinked);
        timeLinkCheck.addActionListener(e -> {
            boolean selected = timeLinkCheck.isSelected();
            timeColLabel.setVisible(selected);
            timeColBox.setVisible(selected);
            binSizeLabel.setVisible(selected);
            binSizeField.setVisible(selected);
        });
        timePanel.add(timeLinkCheck); timePanel.add(new JLabel(""));
        timePanel.add(timeColLabel); timePanel.add(timeColBox);
        binSizeLabel.setText("Bin Size (min):");
        timePanel.add(binSizeLabel); timePanel.add(binSizeField);
        
        JPanel timeContainer = new JPanel(new BorderLayout());
        timeContainer.add(timePanel, BorderLayout.CENTER);

        // --- 4. Active Filters List ---
        JPanel activeFiltersPanel = new JPanel(new BorderLayout(5, 5));
        activeFiltersPanel.setBorder(BorderFactory.createTitledBorder("Active Filters"));

        // Header Section: Logic selector with the hint stacked below
        JPanel filterLogicRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        filterLogicRow.add(new JLabel("Match:"));
        JComboBox<TripsLayerManager.FilterOperator> filterLogicBox = new JComboBox<>(TripsLayerManager.FilterOperator.values());
        // Preselects the saved operator; the choice reaches the manager only through the apply
        // worker.
        filterLogicBox.setSelectedItem(manager.getFilterOperator());
        filterLogicRow.add(filterLogicBox);
        JLabel filterHint = new JLabel("A filter keeps what matches: only rows it answers TRUE for are considered.");
        filterHint.setFont(filterHint.getFont().deriveFont(Font.ITALIC, filterHint.getFont().getSize2D() - 1f));
        // Some look-and-feels have no such key, so the hint keeps its default color when the
        // lookup returns null.
        Color hintColor = UIManager.getColor("Label.disabledForeground");
        if (hintColor != null) filterHint.setForeground(hintColor);
        JPanel hintRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        hintRow.add(filterHint);
        JPanel filterHeader = new JPanel(new BorderLayout());
        filterHeader.add(filterLogicRow, BorderLayout.NORTH);
        filterHeader.add(hintRow, BorderLayout.SOUTH);
        activeFiltersPanel.add(filterHeader, BorderLayout.NORTH);

        // The List
        DefaultListModel<TripsLayerManager.TripFilter> listModel = new DefaultListModel<>();
        // Starts from the manager's current filter objects; removing, clearing and adding here
        // change only this model until apply replaces the manager's filters with its contents.
        manager.getFilters().forEach(listModel::addElement);
        JList<TripsLayerManager.TripFilter> filterList = new JList<>(listModel);
        // Shows each filter's getDescription text instead of its toString; any other value keeps
        // the default rendering.
        filterList.setCellRenderer(new DefaultListCellRenderer() { 
        	private static final long serialVersionUID = 1L;   
			@Override public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if(value instanceof TripsLayerManager.TripFilter) {
                    setText(((TripsLayerManager.TripFilter)value).getDescription());
                }
                return this;
				
            }
        });
        
        // BUTTONS
        JButton removeFilterBtn = new JButton("Remove Selected"); 
                      
        // getSelectedValue returns the lowest selected entry, so one click removes one filter even
        // when several are selected.
        removeFilterBtn.addActionListener(e -> {
            TripsLayerManager.TripFilter selected = filterList.getSelectedValue();
            if (selected != null) listModel.removeElement(selected);
        });

        JButton clearAllBtn = new JButton("Clear All");
           
        clearAllBtn.addActionListener(e -> {
            // The confirmation appears only when there is something to clear.
            if(!listModel.isEmpty() && JOptionPane.showConfirmDialog(d, "Clear all filters?", "Confirm", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) 
                listModel.clear();
        });

        JPanel filterBtns = new JPanel(new FlowLayout(FlowLayout.LEFT));
        filterBtns.add(removeFilterBtn); 
        filterBtns.add(clearAllBtn);

        JScrollPane activeFilterScroll = new JScrollPane(filterList);
        activeFilterScroll.setPreferredSize(new Dimension(0, 100)); // Give the list some height
        
        activeFiltersPanel.add(activeFilterScroll, BorderLayout.CENTER);
        activeFiltersPanel.add(filterBtns, BorderLayout.SOUTH);

        // --- 5. Add New Filter Section ---
        JPanel addFilterPanel = new JPanel(new BorderLayout(5, 5));
        addFilterPanel.setBorder(BorderFactory.createTitledBorder("Add New Filter"));

        // 1. Column Selection
        JPanel selectionRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        selectionRow.add(new JLabel("Column:")); selectionRow.add(colBox);
        
        // 2. Dynamic Input Panel (Cards: "CAT" or "NUM")
        JPanel dynamicInputPanel = new JPanel(new CardLayout());
        
        // Card A: Categorical (Dropdown + List/Text)
        JPanel stringContainer = new JPanel(new BorderLayout(5,5));
        // The operator decides whether the value input is the multi-select list or the free-text
        // pattern field.
        JComboBox<TripsLayerManager.StringFilterOperation> opBox = new JComboBox<>(TripsLayerManager.StringFilterOperation.values());
        JPanel opPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        opPanel.add(new JLabel("Operator:")); opPanel.add(opBox);
        
        // LIST is added first, so it is the card shown until the operator listener switches cards.
        JPanel stringInputArea = new JPanel(new CardLayout());
        JList<String> valueList = new JList<>(); 
        JScrollPane valScroll = new JScrollPane(valueList); 
        valScroll.setPreferredSize(new Dimension(0, 120));
        JPanel listPanel = new JPanel(new BorderLayout()); 
        listPanel.add(new JLabel("Select Values (Ctrl+Click):"), BorderLayout.NORTH); 
        listPanel.add(valScroll, BorderLayout.CENTER);
        JLabel previewLabel = new JLabel();
        previewLabel.setFont(previewLabel.getFont().deriveFont(previewLabel.getFont().getSize2D() - 1f));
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
        
        // IS_IN and IS_NOT_IN take values picked from the list; every other operator takes a typed
        // pattern.
        opBox.addActionListener(e -> {
        	TripsLayerManager.StringFilterOperation op = (TripsLayerManager.StringFilterOperation) opBox.getSelectedItem();
        	CardLayout cl = (CardLayout) stringInputArea.getLayout();
            if (op == TripsLayerManager.StringFilterOperation.IS_IN || op == TripsLayerManager.StringFilterOperation.IS_NOT_IN) {
                cl.show(stringInputArea, "LIST");
            } else { 
                cl.show(stringInputArea, "TEXT"); 
            }
        });

        // Card B: Numeric/Time
        JPanel rangePanel = new JPanel(new GridLayout(3, 2, 5, 5));
        // Empty min or max fields become unbounded sides (negative or positive infinity) when the
        // filter is built.
        JTextField minField = new JTextField(); 
        JTextField maxField = new JTextField();
        rangePanel.add(new JLabel("Min (>):")); rangePanel.add(minField);
        rangePanel.add(new JLabel("Max (<):")); rangePanel.add(maxField);
        rangePanel.add(new JLabel("(Num or HH:MM:SS)"));
        
        dynamicInputPanel.add(stringContainer, "CAT");
        dynamicInputPanel.add(rangePanel, "NUM");
        CardLayout mainCl = (CardLayout) dynamicInputPanel.getLayout();
        // Written by the column listener and read by addPendingFilter and pendingFilterInput to
        // decide which inputs define the filter.
        boolean[] isNumericMode = {false};

        // Reflect a scan result in the value preview and the "Load all values" button.
        BiConsumer<TripsLayerManager.ValueScan, Boolean> showScanState = (scan, fullScan) -> {
            int shown = scan.values().size();
            if (scan.complete()) {
                previewLabel.setText(String.format("%,d values", shown));
                loadAllBtn.setVisible(false);
            } else if (fullScan || scan.rowsTotal() == 0) {
                previewLabel.setText(String.format("first %,d values \u2014 display limit reached", shown));
                loadAllBtn.setVisible(false);
            } else {
                previewLabel.setText(String.format("%,d values from the first %,d of %,d rows",
                        shown, scan.rowsScanned(), scan.rowsTotal()));
                loadAllBtn.setVisible(true);
                loadAllBtn.setEnabled(true);
            }
            previewRow.revalidate();
            previewRow.repaint();
        };

        // Column Listener
        ActionListener colListener = e -> {
            // Runs on the event thread: a capped scan of the chosen column, then a choice between
            // the numeric and categorical cards.
            String col = (String) colBox.getSelectedItem();
            if (col == null) return;

            // 20000 is the capped first read, as opposed to 0 passed for the complete read behind
            // "Load all values".
            TripsLayerManager.ValueScan scan = manager.scanUniqueValues(col, 20000);
            Set<String> vals = scan.values();

            // Check if column is Numeric (ignoring ID columns)
            boolean looksNumeric = true;
            // Any name equal to "person" or containing "id" in any case is always categorical,
            // e.g. "trip_id", and also "ride".
            if (col.equalsIgnoreCase("person") || col.toLowerCase().contains("id")) {
                looksNumeric = false;
            } else {
                // Every non-blank value, after removing quotes, must parse as a double or look
                // like a clock time; blanks and nan, inf and infinity are skipped, so
                // {"12.5","08:30",""} is numeric, {"12","car"} is not, and an empty value set
                // stays numeric.
                for (String v : vals) {
                    if (v == null) continue;
                    String clean = v.trim().replace("\"", "");
                    if (clean.isEmpty()) continue;
                    if (clean.equalsIgnoreCase("nan") || clean.equalsIgnoreCase("infinity") || clean.equalsIgnoreCase("inf")) continue;

                    boolean isNumber = false;
                    try { Double.parseDouble(clean); isNumber = true; } catch(NumberFormatException nfe) { 
                        // String.matches needs the whole string to match, so "8:30" and "08:30:15"
                        // count as times but "123:00" does not.
                        if (clean.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) isNumber = true; 
                    }
                    if (!isNumber) { looksNumeric = false; break; }
                }
            }

            // Numeric mode clears old bounds; categorical mode replaces the list data, which also
            // drops the previous value selection.
            isNumericMode[0] = looksNumeric;
            if (looksNumeric) {
                mainCl.show(dynamicInputPanel, "NUM");
                minField.setText(""); maxField.setText("");
            } else {
                mainCl.show(dynamicInputPanel, "CAT");
                valueList.setListData(vals.toArray(new String[0]));
                showScanState.accept(scan, false);
                // Reset to the first operator when switching columns
                opBox.setSelectedIndex(0);
            }
        };
        
        // Load the complete value list of the current column after a capped first read.
        loadAllBtn.addActionListener(e -> {
            // Reads the whole column on a worker thread, keeping the values selected before so
            // they can be reselected in the longer list.
            String col = (String) colBox.getSelectedItem();
            if (col == null) return;
            List<String> keepSelected = valueList.getSelectedValuesList();
            loadAllBtn.setEnabled(false);
            previewLabel.setText("Reading all rows\u2026");
            new SwingWorker<TripsLayerManager.ValueScan, Void>() {
                @Override protected TripsLayerManager.ValueScan doInBackground() {
                    return manager.scanUniqueValues(col, 0);
                }
                @Override protected void done() {
                    // A result for a column that is no longer selected is discarded, so a slow
                    // read cannot overwrite a newer column's values.
                    if (!col.equals(colBox.getSelectedItem())) return; // column changed meanwhile
                    try {
                        TripsLayerManager.ValueScan full = get();
                        String[] all = full.values().toArray(new String[0]);
                        valueList.setListData(all);
                        // Indices are rebuilt by value because positions change in the complete
                        // list; previously selected values missing from it stay unselected.
                        List<Integer> restored = new ArrayList<>();
                        for (int i = 0; i < all.length; i++) {
                            if (keepSelected.contains(all[i])) restored.add(i);
                        }
                        valueList.setSelectedIndices(restored.stream().mapToInt(Integer::intValue).toArray());
                        showScanState.accept(full, true);
                    } catch (Exception ex) {
                        // get wraps a failure from the background read in an ExecutionException,
                        // whose message is shown, and the button is re-enabled for a retry.
                        previewLabel.setText("Could not read all rows: " + ex.getMessage());
                        loadAllBtn.setEnabled(true);
                    }
                }
            }.execute();
        });

        // Attached only now, after the initial refreshColumns, so that run scanned nothing.
        colBox.addActionListener(colListener);
        // Selecting the first column after the listener exists is what fills the value inputs;
        // with no columns, both cards stay empty.
        if (colBox.getItemCount() > 0) colBox.setSelectedIndex(0); // Trigger initial load

        // Add Filter Action (reused by the Add button and the "Apply All Changes" pending-filter prompt)
        BooleanSupplier addPendingFilter = () -> {
            // Returns true only when a filter was added; each invalid input shows a message and
            // returns false, which the apply button uses to abort.
            String col = (String) colBox.getSelectedItem();
            TripsLayerManager.TripFilter filterToAdd = null;
            if (isNumericMode[0]) {
                try {
                    double min = Double.NEGATIVE_INFINITY, max = Double.POSITIVE_INFINITY;
                    String minT = minField.getText().trim(), maxT = maxField.getText().trim();
                    // A bound containing ':' is read as a clock time, otherwise as a plain number,
                    // e.g. min "08:00" with an empty max gives a range from parseTime("08:00") to
                    // positive infinity; any parse exception leads to the format message.
                    if (!minT.isEmpty()) min = minT.contains(":") ? MStudioTimeFormatUtils.parseTime(minT) : Double.parseDouble(minT);
                    if (!maxT.isEmpty()) max = maxT.contains(":") ? MStudioTimeFormatUtils.parseTime(maxT) : Double.parseDouble(maxT);
                    filterToAdd = new TripsLayerManager.RangeFilter(col, min, max);
                } catch (Exception ex) { JOptionPane.showMessageDialog(d, "Invalid numeric format"); return false; }
            } else {
            	TripsLayerManager.StringFilterOperation op = (TripsLayerManager.StringFilterOperation) opBox.getSelectedItem();
                if (op == TripsLayerManager.StringFilterOperation.IS_IN || op == TripsLayerManager.StringFilterOperation.IS_NOT_IN) {
                    List<String> sel = valueList.getSelectedValuesList();
                    if (sel.isEmpty()) { JOptionPane.showMessageDialog(d, "Please select at least one value from the list."); return false; }
                    boolean isNegated = (op == TripsLayerManager.StringFilterOperation.IS_NOT_IN);
                    // The selected values go into a HashSet, so list order and duplicates are not
                    // kept.
                    filterToAdd = new TripsLayerManager.StringFilter(col, new HashSet<>(sel), isNegated);
                } else {
                    String txt = patternField.getText().trim();
                    if (txt.isEmpty()) { JOptionPane.showMessageDialog(d, "Please enter a text pattern."); return false; }
                    filterToAdd = new TripsLayerManager.StringFilter(col, txt, op);
                }
            }
            if (filterToAdd == null) return false;
            // The inputs are cleared after the add, so pendingFilterInput returns null afterwards
            // and the apply prompt does not offer the same filter again.
            listModel.addElement(filterToAdd);
            // Clear inputs after adding
            valueList.clearSelection(); patternField.setText(""); minField.setText(""); maxField.setText("");
            return true;
         };
         // Short description of the filter currently defined in the inputs (null = nothing defined)
         Supplier<String> pendingFilterInput = () -> {
             String col = (String) colBox.getSelectedItem();
             if (col == null) return null;
             if (isNumericMode[0]) {
                 String minT = minField.getText().trim(), maxT = maxField.getText().trim();
                 if (minT.isEmpty() && maxT.isEmpty()) return null;
                 return col + " between " + (minT.isEmpty() ? "*" : minT) + " and " + (maxT.isEmpty() ? "*" : maxT);
             }
             TripsLayerManager.StringFilterOperation op = (TripsLayerManager.StringFilterOperation) opBox.getSelectedItem();
             if (op == TripsLayerManager.StringFilterOperation.IS_IN || op == TripsLayerManager.StringFilterOperation.IS_NOT_IN) {
                 List<String> sel = valueList.getSelectedValuesList();
                 if (sel.isEmpty()) return null;
                 // A single value is named directly; several are summarized by count, e.g. "mode
                 // IS_IN 3 selected values" when op's text is IS_IN.
                 return col + " " + op + " " + (sel.size() == 1 ? sel.get(0) : sel.size() + " selected values");
             }
             String txt = patternField.getText().trim();
             return txt.isEmpty() ? null : col + " " + op + " \"" + txt + "\"";
         };
         JButton addBtn = new JButton("Add Filter"); 
                       
         // The boolean result is ignored here, since a failed add has already shown its message.
         addBtn.addActionListener(e -> addPendingFilter.getAsBoolean());

        addFilterPanel.add(selectionRow, BorderLayout.NORTH); 
        addFilterPanel.add(dynamicInputPanel, BorderLayout.CENTER);
        
        // Add the Add Filter button to the south of its own panel
        addFilterPanel.add(addBtn, BorderLayout.SOUTH);

        // --- MAIN CONTENT PANEL & SCROLL PANE ---
        JPanel mainContentPanel = new JPanel();
        mainContentPanel.setLayout(new BoxLayout(mainContentPanel, BoxLayout.Y_AXIS));
        // Add a little padding around the edges
        mainContentPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        mainContentPanel.add(gridPanel);
        mainContentPanel.add(Box.createVerticalStrut(5)); // Spacing gap
        mainContentPanel.add(groupingPanel);
        mainContentPanel.add(Box.createVerticalStrut(5));
        mainContentPanel.add(timeContainer);
        mainContentPanel.add(Box.createVerticalStrut(5));
        mainContentPanel.add(activeFiltersPanel); 
        mainContentPanel.add(Box.createVerticalStrut(5));
        mainContentPanel.add(addFilterPanel);

        // Pushes the content to the top if the window is resized larger than the content
        mainContentPanel.add(Box.createVerticalGlue());

        // Put the content panel into a scroll pane
        JScrollPane mainScrollPane = new JScrollPane(mainContentPanel);
        // A unit increment of 16 px makes each wheel step scroll a usable distance through the
        // stacked panels.
        mainScrollPane.getVerticalScrollBar().setUnitIncrement(16); // Makes scrolling smooth
        mainScrollPane.setBorder(null); // Removes ugly borders around the scrollpane
        
        // Add the scroll pane to the center of the dialog
        d.add(mainScrollPane, BorderLayout.CENTER);

        // --- CLOSE BUTTON ---
        JPanel closePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton applyAllBtn = new JButton("Apply All Changes", UIManager.getIcon("FileView.floppyDriveIcon"));
        JButton close = new JButton("Close");
        // Applies only the Active Filters list, after validating grid size, polygon data and bin
        // size; each failed check returns before the manager is touched.
        applyAllBtn.addActionListener(e -> {
            // Only what is in the filter list gets applied; warn if the inputs hold a pending, unadded filter
            String pending = pendingFilterInput.get();
            if (pending != null) {
                Object[] options = {"Add it, then apply", "Apply without it", "Cancel"};
                // Choice 0 adds and then applies, 1 applies without the pending filter; Cancel or
                // closing the prompt (CLOSED_OPTION, -1) falls into the else branch and aborts.
                int choice = JOptionPane.showOptionDialog(d,
                    "The filter \"" + pending + "\" has not been added yet.\n" +
                    "Only what is in the \"Active Filters\" list is applied.",
                    "Filter not added", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                    null, options, options[0]);
                if (choice == 0 || choice == 1) {
                    // When adding the pending filter fails validation, the whole apply stops so
                    // the user can correct the input.
                    if (choice == 0 && !addPendingFilter.getAsBoolean()) return; // adding failed (invalid input)
                } else return;
            }

            // 1. Validate Grid
            TripsLayerManager.GridType selectedType = (TripsLayerManager.GridType)typeBox.getSelectedItem();
            double sizeVal;
            // Polygon mode ignores the disabled field and passes on the last valid typed size.
            if (selectedType == TripsLayerManager.GridType.POLYGONS_LAYER) {
                sizeVal = lastGridSize[0];
            } else {
                sizeVal = parsePositiveSize(sizeField.getText());
                if (sizeVal <= 0) {
                    JOptionPane.showMessageDialog(d, "Grid size must be a number greater than 0 m.", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                lastGridSize[0] = sizeVal;
            }

            // Checked after size validation, since polygon mode needs loaded polygon data to build
            // zones.
            if (selectedType == TripsLayerManager.GridType.POLYGONS_LAYER
                    && (networkPanel.getPolygonManager() == null || !networkPanel.getPolygonManager().hasData())) {
                JOptionPane.showMessageDialog(d, "No polygon data loaded! Please load a .shp file first.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // 2. Prepare Animation Params
            boolean timeActive = timeLinkCheck.isSelected();
            String timeCol = (String) timeColBox.getSelectedItem();
            double binSize;
            // Minutes become the manager's unit, e.g. "15" gives 900; a non-number aborts even
            // when time linking is off, while a value of zero or less is rejected only when
            // linked.
            try { binSize = Double.parseDouble(binSizeField.getText()) * 60.0; if(timeActive && binSize <= 0) throw new NumberFormatException(); } 
            catch(Exception ex) { JOptionPane.showMessageDialog(d, "Invalid number for Bin Size.", "Error", JOptionPane.ERROR_MESSAGE); return; }

            // 3. Launch Modal Progress Bar Dialog
            JDialog progressDialog = new JDialog(d, "Applying Configuration", true);
            // The progress dialog is modal and owned by the config dialog, so its setVisible call
            // blocks this handler until done disposes it.
            JProgressBar progressBar = new JProgressBar(0, 100);
            progressBar.setStringPainted(true); 
            progressBar.setPreferredSize(new Dimension(300, 18)); // Make it slimmer

            JButton cancelBtn = new JButton("Cancel");

            JPanel p = new JPanel(new BorderLayout(10, 10));
            p.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15)); 
            p.add(new JLabel("Calculating zones, flows, and filters...", SwingConstants.CENTER), BorderLayout.NORTH);
            p.add(progressBar, BorderLayout.CENTER);

            JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            btnPanel.add(cancelBtn);
            p.add(btnPanel, BorderLayout.SOUTH);

            progressDialog.setContentPane(p);
            progressDialog.pack();             
            progressDialog.setLocationRelativeTo(d);
            // The window close button does nothing, so the dialog goes away only through done,
            // after the worker finishes or is cancelled.
            progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            // 4. The Heavy Lifting Worker
            SwingWorker<Void, Integer> worker = new SwingWorker<Void, Integer>() {
                // Writes every setting to the manager with automatic recalculation switched off
                // and turns it back on just before one explicit recalculation that reports
                // progress.
                @Override
                protected Void doInBackground() throws Exception {
                    // Setup Manager settings
                	manager.setAutoRecalculate(false);
                    String activeLayer = (String) polyLayerBox.getSelectedItem();
                    manager.setConfiguration(sizeVal, selectedType, activeLayer);
                    manager.setAggregateBothDirections(aggregateCheckBox.isSelected());
                    
                    manager.setGroupByColumns(newGroupSelection); 
                    
                    manager.setTimeConfiguration(timeCol, binSize, timeActive);

                    manager.setFilterOperator((TripsLayerManager.FilterOperator)filterLogicBox.getSelectedItem());
                    // Clearing first and re-adding in list order leaves the manager holding
                    // exactly the dialog's filters.
                    manager.clearFilters(); 
                    for(int i=0; i<listModel.size(); i++) manager.addFilter(listModel.get(i));

                    // The Heavy Math
                    manager.setAutoRecalculate(true);
                    // The progress callback publishes percentages to process, and the supplier
                    // lets the recalculation poll for a cancel request.
                    manager.recalculateAggregation(
                        chunk -> publish(chunk),       // Reports progress percentage
                        () -> this.isCancelled()       // Checks if user clicked Cancel
                    );
                    return null;
                }

                @Override
                protected void process(List<Integer> chunks) {
                    // Chunks arrive batched; only the latest percentage is shown.
                    if (!chunks.isEmpty()) progressBar.setValue(chunks.get(chunks.size() - 1));
                }

                @Override
                protected void done() {
                    // Disposed first so the blocked setVisible call returns in every outcome:
                    // success, failure or cancel.
                    progressDialog.dispose(); // Close the modal popup
                    
                    // On cancel the UI is not refreshed; settings already written to the manager
                    // before cancellation stay there.
                    if (isCancelled()) return; 
                    
                    // get rethrows any exception from doInBackground wrapped in an
                    // ExecutionException, which is reported below.
                    try {
                        get(); // Check for exceptions in background
                        
                        // 5. Apply UI and Linked Sync (now safely on the EDT thread)
                        if (timeActive) app.updateAnimationTimeRange();
                        // After the recalculation the painter's cached trip layers are
                        // invalidated, and the animation time range is updated first when time
                        // linking is on.
                        networkPanel.getPainter().invalidateTripLayersCache();
                        
                        // Refresh the value list of the selected column
                        if (colBox.getActionListeners().length > 0) colBox.getActionListeners()[0].actionPerformed(new ActionEvent(colBox, 0, ""));

                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(d, "Error applying configuration: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            };

            // cancel(true) also interrupts the worker thread, and the recalculation sees the
            // request through its cancel supplier.
            cancelBtn.addActionListener(ev -> worker.cancel(true));
            
            // 6. Launch Worker BEFORE displaying the modal dialog 
            // (This lets it run in the background while the dialog blocks the UI)
            worker.execute();
            // execute comes first because setVisible blocks this event-thread handler; done is
            // queued on the event thread and runs inside the modal loop, so it can close the
            // dialog.
            progressDialog.setVisible(true); // Blocks here until worker.done() closes it
        });
        // Disposes without writing anything; unapplied edits are lost.
        close.addActionListener(e -> d.dispose());
              
        closePanel.add(applyAllBtn); 
        closePanel.add(close);
        d.add(closePanel, BorderLayout.SOUTH);

        // Blocks until the dialog is disposed, because of its application-modal type.
        d.setVisible(true);
    }

}
