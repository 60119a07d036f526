/*
 * Builds and shows a modal Swing dialog that edits a LegsLayerManager's grid zoning, grouping
 * columns, animation time linkage and leg filters, then hands every setting to the manager in one
 * batch. Edits stay local to the dialog (the group selection list, the filter list model and the
 * field contents) until "Apply All Changes". That step validates the sizes, offers to add an
 * unsubmitted draft filter, and runs the manager setters plus recalculateAggregation on a
 * SwingWorker behind a modal progress dialog. A shared refreshColumns runnable rebuilds the filter
 * column combo and the grouping checkboxes, and the column combo's listener picks a numeric or
 * categorical editor for each column.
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
 * Holds only static members; all dialog state lives in local variables and arrays captured by the
 * listener lambdas inside showDialog.
 */
public class LegZoneConfigDialog {

	/**
	 * Wires the panel's polygon manager into the leg manager before anything else, so
	 * polygon-based zoning sees current layers, then builds the dialog and blocks in setVisible
	 * until the user closes it.
	 */
	public static void showDialog(QuavaRioGuiApp app, QuavaRioPanel networkPanel, Window parent,
			LegsLayerManager manager) {
		
		// A null manager returns silently, with no message and no dialog.
		if (manager == null) return;

		// Update layer manager
		manager.setPolygonLayerManager(networkPanel.getPolygonManager());

		// Without leg data there is nothing to scan or filter, so only an info message is shown,
		// parented to the app window.
		if (!manager.hasData()) { 
			JOptionPane.showMessageDialog(app, "No leg data loaded.", "Info", JOptionPane.INFORMATION_MESSAGE); 
			return; 
		}

		// Application modality makes the final d.setVisible(true) block the caller until dispose
		// is called by Close.
		JDialog d = new JDialog(parent, "Configure Leg Zoning & Filters", Dialog.ModalityType.APPLICATION_MODAL);
		d.setLayout(new BorderLayout(10, 10));
		d.setSize(520, 750);
		d.setLocationRelativeTo(parent);

		// These raw headers feed the time column combo directly, while refreshColumns appends
		// derived zone columns for the filter and grouping lists.
		String[] originalHeaders = manager.getHeaders(); // No "none" option needed for checkboxes
		JComboBox<String> colBox = new JComboBox<>();
		
		JPanel checkBoxContainer = new JPanel();
		checkBoxContainer.setLayout(new BoxLayout(checkBoxContainer, BoxLayout.Y_AXIS));
		
		// Local state for grouping selection until "Apply" is clicked
		List<String> newGroupSelection = new ArrayList<>(manager.getGroupByColumns());

		// --- 1. Grid Panel ---
		JPanel gridPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		gridPanel.setBorder(BorderFactory.createTitledBorder("Grid Settings"));

		// A non-positive stored cell size falls back to 5000 m, so the field shows "5000.0" for a
		// manager whose size is 0.
		double startSize = manager.getCellSize() > 0 ? manager.getCellSize() : 5000;
		
		// final double[] lastGridSize to allow modifying it inside the lambda listeners
		final double[] lastGridSize = new double[] { startSize };
		
		// String.valueOf on a double always prints a decimal point, so a stored 250 appears as
		// "250.0".
		JTextField sizeField = new JTextField(String.valueOf(startSize), 6);
		JComboBox<LegsLayerManager.GridType> typeBox = new JComboBox<>(LegsLayerManager.GridType.values());
		typeBox.setSelectedItem(manager.getGridType());

		JComboBox<String> polyLayerBox = new JComboBox<>();
		polyLayerBox.addItem("All Layers");
		if (networkPanel.getPolygonManager() != null) {
			for (PolygonLayerManager.PolygonLayer pl : networkPanel.getPolygonManager().getLayers()) {
				polyLayerBox.addItem(pl.name);
			}
		}
		// JComboBox ignores a setSelectedItem value that is not in a non-editable list, so a stale
		// layer name leaves "All Layers" selected.
		if (manager.getActivePolygonLayerName() != null) polyLayerBox.setSelectedItem(manager.getActivePolygonLayerName());

		// Helper to update both Combo box and Checkbox container
		Runnable refreshColumns = () -> {
			// Rebuilds both the filter column list and the grouping checkboxes from the raw
			// headers plus derived zone columns. Selection state survives through prevCol and
			// newGroupSelection.
			boolean isPoly = (typeBox.getSelectedItem() == LegsLayerManager.GridType.POLYGONS_LAYER);
			// The three zone columns are always offered, whatever grid type is chosen.
			List<String> combinedHeaders = new ArrayList<>(Arrays.asList(originalHeaders));
			combinedHeaders.add("start_zone");
			combinedHeaders.add("end_zone");
			combinedHeaders.add("from_to_zone"); 
			
			// Per-layer attribute columns appear only for the polygon grid type and only when
			// polygon data is loaded.
			if (isPoly && networkPanel.getPolygonManager() != null && networkPanel.getPolygonManager().hasData()) {
				// The LinkedHashSet merges attributes shared by several layers while keeping
				// first-seen order, so two layers that both have "name" yield a single
				// start_zone.name / end_zone.name pair.
				Set<String> uniqueAttrs = new LinkedHashSet<>();
				String selectedPolyLayer = (String) polyLayerBox.getSelectedItem();
				for(PolygonLayerManager.PolygonLayer pl : networkPanel.getPolygonManager().getLayers()) {
					// A null selection or "All Layers" takes attributes from every layer;
					// otherwise only the layer with that exact name contributes.
					if (selectedPolyLayer == null || selectedPolyLayer.equals("All Layers") || selectedPolyLayer.equals(pl.name)) {
						uniqueAttrs.addAll(pl.availableAttributes);
					}
				}
				for (String attr : uniqueAttrs) {
					combinedHeaders.add("start_zone." + attr);
					combinedHeaders.add("end_zone." + attr);
				}
			}
			
			String[] newHeaders = combinedHeaders.toArray(new String[0]);
			
			// 1. Preserve currently selected Filter Column
			Object prevCol = colBox.getSelectedItem();
			
			// 2. Prevent listener firing during list regeneration
			ActionListener[] listeners = colBox.getActionListeners();
			// Without removing the listeners, setModel and setSelectedItem would fire colListener,
			// running a value scan for each change.
			for (ActionListener l : listeners) colBox.removeActionListener(l);

			// 3. Update Filter Column Combo
			colBox.setModel(new DefaultComboBoxModel<>(newHeaders));
			// If the old column is gone, the new DefaultComboBoxModel keeps its own default of the
			// first header as the selection.
			if (prevCol != null && combinedHeaders.contains(prevCol.toString())) {
				colBox.setSelectedItem(prevCol);
			}
			
			// 4. Restore listeners
			for (ActionListener l : listeners) colBox.addActionListener(l);
			
			// 5. Trigger update manually if needed so the UI reflects current filter state
			if (colBox.getSelectedItem() != null && listeners.length > 0) {
				// listeners[0] is colListener once it is registered; during the initial run the
				// array is still empty, so this step is skipped and the first scan comes from
				// setSelectedIndex(0) further down.
				listeners[0].actionPerformed(new ActionEvent(colBox, 0, ""));
			}

			// 6. Update Grouping Checkboxes
			checkBoxContainer.removeAll();
			// One checkbox per available column. Entries for columns no longer listed stay in
			// newGroupSelection and are still passed to setGroupByColumns on apply.
			for (String h : newHeaders) {
				JCheckBox cb = new JCheckBox(h);
				// Restore selection state from local variable
				cb.setSelected(newGroupSelection.contains(h));
				// The contains check keeps newGroupSelection free of duplicates if the same column
				// is toggled on twice across rebuilds.
				cb.addActionListener(ev -> {
					if (cb.isSelected()) {
						if (!newGroupSelection.contains(h)) newGroupSelection.add(h);
					} else {
						newGroupSelection.remove(h);
					}
				});
				checkBoxContainer.add(cb);
			}
			// removeAll followed by adds needs revalidate and repaint, or the old checkboxes stay
			// on screen.
			checkBoxContainer.revalidate();
			checkBoxContainer.repaint();
		};

		// Changing the polygon layer changes which attribute columns exist, so the lists are
		// rebuilt.
		polyLayerBox.addActionListener(e -> refreshColumns.run());

		// Switching grid type remembers a valid typed size and disables the size field for
		// polygons, since polygon zoning uses the remembered size instead of the field.
		typeBox.addActionListener(e -> {
			boolean isPoly = (typeBox.getSelectedItem() == LegsLayerManager.GridType.POLYGONS_LAYER);
			
			// Parse size only once here; parsePositiveSize rejects non-positive or non-numeric input
			double typed = parsePositiveSize(sizeField.getText());
			// Example: "abc" in the field while switching to a regular grid resets it to the last
			// good size, such as "5000.0". Switching to polygons leaves "abc" in place, but the
			// field is disabled.
			if (!(typed > 0)) {
				// Restore the remembered size only when a grid type is selected
				if (!isPoly) sizeField.setText(String.valueOf(lastGridSize[0]));
			} else {
				lastGridSize[0] = typed;
			}
			sizeField.setEnabled(!isPoly);
			polyLayerBox.setVisible(isPoly);
			refreshColumns.run();
		});
		// These two lines mirror the typeBox listener for the initial type, because that listener
		// only runs on a change.
		sizeField.setEnabled(manager.getGridType() != LegsLayerManager.GridType.POLYGONS_LAYER);
		polyLayerBox.setVisible(manager.getGridType() == LegsLayerManager.GridType.POLYGONS_LAYER);

		// Initial load
		refreshColumns.run();

		gridPanel.add(new JLabel("Size (m):"));
		gridPanel.add(sizeField);
		gridPanel.add(new JLabel("Type:"));
		gridPanel.add(typeBox);
		gridPanel.add(polyLayerBox);

		// --- 2. Grouping Panel (Center) ---
		JPanel groupingPanel = new JPanel(new BorderLayout());
		groupingPanel.setBorder(BorderFactory.createTitledBorder("Grouping Attributes"));

		JCheckBox aggregateCheckBox = new JCheckBox("Aggregate both flow directions (A<->B)");
		aggregateCheckBox.setSelected(manager.isAggregateBothDirections());
		JPanel topGroupPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		topGroupPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0)); 
		topGroupPanel.add(aggregateCheckBox);
		groupingPanel.add(topGroupPanel, BorderLayout.NORTH);
		
		// Add Scroll pane for the checkbox list
		JScrollPane groupScroll = new JScrollPane(checkBoxContainer);
		// The width of 0 defers to the surrounding layout; the height of 120 bounds how much space
		// the checkbox list requests before scrolling.
		groupScroll.setPreferredSize(new Dimension(0, 120));
		groupingPanel.add(groupScroll, BorderLayout.CENTER);

		// --- 3. Time Panel ---
		JPanel timePanel = new JPanel(new GridLayout(3, 2, 5, 5)); 
		timePanel.setBorder(BorderFactory.createTitledBorder("Animation Linkage"));

		JCheckBox timeLinkCheck = new JCheckBox("Link to Animation Time"); 
		timeLinkCheck.setSelected(manager.isTimeLinked());

		// Defaults to the manager's time column if one is set, else to the first header whose
		// lower-cased name contains "time", "dep" or "arr". If none matches, the combo keeps its
		// first item.
		JComboBox<String> timeColBox = new JComboBox<>(originalHeaders); 
		// Example: headers ["person", "dep_time", "mode"] select index 1; the manager's stored
		// column on the next statement overrides this guess whenever it is set.
		for (int i = 0; i < originalHeaders.length; i++) {
			String h = originalHeaders[i].toLowerCase();
			if (h.contains("time") 
					|| h.contains("dep") 
					|| h.contains("arr")) {
				timeColBox.setSelectedIndex(i); 
				break;
			}
		}
		if (manager.getTimeColumnName() != null) timeColBox.setSelectedItem(manager.getTimeColumnName());

		JTextField binSizeField = new JTextField(6); 
		// The manager stores seconds and the field shows minutes, so 900 appears as "15.0"; apply
		// multiplies by 60 again.
		binSizeField.setText(String.valueOf(manager.getTimeBinSize() / 60.0)); // seconds -> minutes

		// Labels
		JLabel timeColLabel = new JLabel("Time Column:"); 
		JLabel binSizeLabel = new JLabel("Bin Size:");

		// Visibility logic
		boolean isLinked = manager.isTimeLinked();
		// Visibility only hides the controls; apply still reads and parses the time column and bin
		// size even when linking is off.
		timeColLabel.setVisible(isLinked); 
		timeColBox.setVisible(isLinked);
		binSizeLabel.setVisible(isLinked); 
		binSizeField.setVisible(isLinked);

		// Toggle Listener
		timeLinkCheck.addActionListener(e -> {
			boolean selected = timeLinkCheck.isSelected();
			timeColLabel.setVisible(selected); 
			timeColBox.setVisible(selected);
			binSizeLabel.setVisible(selected); 
			binSizeField.setVisible(selected);
		});
		
		// Build Layout
		timePanel.add(timeLinkCheck); 
		timePanel.add(new JLabel("")); // Empty cell for label column
		timePanel.add(timeColLabel); 
		timePanel.add(timeColBox);
		// This replaces the shorter "Bin Size:" text set at construction, so the label states the
		// unit.
		binSizeLabel.setText("Bin Size (min):"); 
		timePanel.add(binSizeLabel); 
		timePanel.add(binSizeField);

		JPanel timeContainer = new JPanel(new BorderLayout()); 
		timeContainer.add(timePanel, BorderLayout.CENTER);

		// 4. Active Filters + removal (scrolls)
		JPanel activeFiltersPanel = new JPanel(new BorderLayout(5, 5));
		activeFiltersPanel.setBorder(BorderFactory.createTitledBorder("Active Filters"));

		// Match ALL / ANY of the filters below
		JPanel filterLogicRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		filterLogicRow.add(new JLabel("Match:"));
		JComboBox<LegsLayerManager.FilterOperator> filterLogicBox = new JComboBox<>(LegsLayerManager.FilterOperator.values());
		// The chosen operator is only passed to setFilterOperator on apply.
		filterLogicBox.setSelectedItem(manager.getFilterOperator());
		filterLogicRow.add(filterLogicBox);
		// Hint explaining what a single filter does
		JLabel filterHint = new JLabel("A filter keeps what matches: only rows it answers TRUE for are considered.");
		// The hint is italic and one point smaller than the default label font.
		filterHint.setFont(filterHint.getFont().deriveFont(Font.ITALIC, filterHint.getFont().getSize2D() - 1f));
		Color hintColor = UIManager.getColor("Label.disabledForeground");
		// Some look-and-feels define no such color, in which case the hint keeps the normal label
		// color.
		if (hintColor != null) {
			filterHint.setForeground(hintColor);
		}
		JPanel hintRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		hintRow.add(filterHint);
		JPanel filterHeader = new JPanel(new BorderLayout());
		filterHeader.add(filterLogicRow, BorderLayout.NORTH);
		filterHeader.add(hintRow, BorderLayout.SOUTH);
		activeFiltersPanel.add(filterHeader, BorderLayout.NORTH);

		// List: grows from zero, scrolls past its preferred height
		DefaultListModel<LegsLayerManager.LegFilter> listModel = new DefaultListModel<>();
		// The model starts with the manager's current filters. Remove, Clear and Add change only
		// the model until apply clears the manager's filters and re-adds the model's contents in
		// order.
		manager.getFilters().forEach(listModel::addElement);
		JList<LegsLayerManager.LegFilter> filterList = new JList<>(listModel);
		filterList.setCellRenderer(new DefaultListCellRenderer() {

			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Rows show each filter's own description instead of its toString.
				if (value instanceof LegsLayerManager.LegFilter) setText(((LegsLayerManager.LegFilter) value).getDescription());
				return this;
			}
		});
		
		JButton removeFilterBtn = new JButton("Remove Selected");
		removeFilterBtn.addActionListener(e -> {
			LegsLayerManager.LegFilter selected = filterList.getSelectedValue();
			// removeElement drops the first element equal to the selection, and nothing happens
			// when no row is selected.
			if (selected != null) listModel.removeElement(selected);
		});
		// Clear all modifies the actual list and should ask before acting
		JButton clearAllBtn = new JButton("Clear All");
		clearAllBtn.addActionListener(e -> {
			// Confirmation is asked only when there is something to clear; an empty list makes the
			// button a no-op.
			if (!listModel.isEmpty() && JOptionPane.showConfirmDialog(d, "Clear all filters?", "Confirm", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				listModel.clear();
		});
		JPanel filterBtns = new JPanel(new FlowLayout(FlowLayout.LEFT));
		filterBtns.add(removeFilterBtn);
		filterBtns.add(clearAllBtn);

		JScrollPane activeFilterScroll = new JScrollPane(filterList);
		activeFilterScroll.setPreferredSize(new Dimension(0, 100));
		activeFiltersPanel.add(activeFilterScroll, BorderLayout.CENTER);
		activeFiltersPanel.add(filterBtns, BorderLayout.SOUTH);

		// 5. Add New Filter Panel
		JPanel addFilterPanel = new JPanel(new BorderLayout(5, 5));
		addFilterPanel.setBorder(BorderFactory.createTitledBorder("Add New Filter"));

		// IMPORTANT: Use the Filter Selection Combo BOX (colBox) here, not the checkbox container
		JPanel selectionRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
		selectionRow.add(new JLabel("Column:"));
		selectionRow.add(colBox); 

		// Holds the "CAT" and "NUM" cards; colListener chooses which one is shown, based on the
		// scanned values.
		JPanel dynamicInputPanel = new JPanel(new CardLayout());

		// 1. String/Categorical Card
		JPanel stringContainer = new JPanel(new BorderLayout(5, 5));

		JComboBox<LegsLayerManager.StringFilterOperation> opBox = new JComboBox<>(LegsLayerManager.StringFilterOperation.values());
		JPanel opPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		opPanel.add(new JLabel("Operator:")); 
		opPanel.add(opBox);

		// IS_IN and IS_NOT_IN pick values from the scanned list ("LIST"), and every other operator
		// takes a typed pattern ("TEXT").
		JPanel stringInputArea = new JPanel(new CardLayout()); // List vs Text for String

		// A: List View
		JList<String> valueList = new JList<>(); 
		JScrollPane valScroll = new JScrollPane(valueList); 
		valScroll.setPreferredSize(new Dimension(0, 120));
		JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.add(new JLabel("Select Values (Ctrl+Click):"), BorderLayout.NORTH); 
		listPanel.add(valScroll, BorderLayout.CENTER);

		// Value preview count, plus an explicit full read when the scan was capped
		JLabel previewLabel = new JLabel();
		previewLabel.setFont(previewLabel.getFont().deriveFont(previewLabel.getFont().getSize2D() - 1f));
		JButton loadAllBtn = new JButton("Load all values");
		loadAllBtn.setVisible(false);
		JPanel previewRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
		previewRow.add(previewLabel);
		previewRow.add(loadAllBtn);
		listPanel.add(previewRow, BorderLayout.SOUTH);

		// B: Text View
		JPanel textPatternPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JTextField patternField = new JTextField(15);
		textPatternPanel.add(new JLabel("Value/Pattern:")); 
		textPatternPanel.add(patternField);

		stringInputArea.add(listPanel, "LIST"); 
		stringInputArea.add(textPatternPanel, "TEXT");

		stringContainer.add(opPanel, BorderLayout.NORTH); 
		stringContainer.add(stringInputArea, BorderLayout.CENTER);

		// Switch inner view based on Operator
		opBox.addActionListener(e -> {
			LegsLayerManager.StringFilterOperation op = (LegsLayerManager.StringFilterOperation) opBox.getSelectedItem();
			CardLayout cl = (CardLayout) stringInputArea.getLayout();
			if (op == LegsLayerManager.StringFilterOperation.IS_IN || op == LegsLayerManager.StringFilterOperation.IS_NOT_IN) {
				cl.show(stringInputArea, "LIST");
			} else {
				cl.show(stringInputArea, "TEXT"); 
			}
		});

		// 2. Numeric Card (Min/Max)
		JPanel rangePanel = new JPanel(new GridLayout(3, 2, 5, 5));
		JTextField minField = new JTextField(); 
		JTextField maxField = new JTextField();
		rangePanel.add(new JLabel("Min (>):")); 
		rangePanel.add(minField);
		rangePanel.add(new JLabel("Max (<):")); 
		rangePanel.add(maxField);
		rangePanel.add(new JLabel("(Num or HH:MM:SS)")); // Hint

		dynamicInputPanel.add(stringContainer, "CAT");
		dynamicInputPanel.add(rangePanel, "NUM");
		CardLayout mainCl = (CardLayout) dynamicInputPanel.getLayout();
		// A one-element array so the lambdas can change it: colListener sets it, and
		// addPendingFilter and pendingFilterInput read it to decide whether min/max or the
		// categorical inputs hold the draft.
		boolean[] isNumericMode = { false };

		// Display the outcome of a scan: exact count, or "first n of total rows"
	    BiConsumer<LegsLayerManager.ValueScan, Boolean> showScanState = (scan, fullScan) -> {
	        int shown = scan.values().size();
	        if (scan.complete()) {
	            previewLabel.setText(String.format("%,d values", shown));
	            loadAllBtn.setVisible(false);
	        } else if (fullScan || scan.rowsTotal() == 0) {
	            // The whole table was read but the value cap stopped the list
	            previewLabel.setText(String.format("first %,d values — display limit reached", shown));
	            loadAllBtn.setVisible(false);
	        } else {
	            previewLabel.setText(String.format("%,d values from the first %,d of %,d rows",
	                    shown, scan.rowsScanned(), scan.rowsTotal()));
	            loadAllBtn.setVisible(true);
	            loadAllBtn.setEnabled(true);
	        }
	        // The label's length changes between states; relayout so it never clips
	        previewRow.revalidate();
	        previewRow.repaint();
	    };

		// Column Listener
		ActionListener colListener = e -> {
			String col = (String) colBox.getSelectedItem(); if (col == null) return;
			// Capped bounded-memory scan. Columns named 'person' or containing 'id' are never
			// classified as numeric, as they mostly contain only digits.
			LegsLayerManager.ValueScan scan = manager.scanUniqueValues(col, 20000);
			Set<String> vals = scan.values(); boolean looksNumeric = true;
			if (col.equalsIgnoreCase("person") || col.toLowerCase().contains("id")) {
				looksNumeric = false;
			} else {
				// Each value is trimmed and stripped of double quotes; blanks and nan/inf/infinity
				// are skipped. One value that neither parses as a double nor matches H:MM or
				// H:MM:SS makes the column categorical. Example: {"12.5", "7:30", "nan"} is
				// numeric; {"12", "car"} is not.
				for (String v : vals) {
					if (v == null) continue;
					v = v.trim().replace("\"", ""); 
					if (v.isEmpty() || v.equalsIgnoreCase("nan") || v.equalsIgnoreCase("infinity") || v.equalsIgnoreCase("inf")) continue;
					boolean isNumber = false; 
					try {
						Double.parseDouble(v); 
						isNumber = true; 
					} catch (NumberFormatException nfe) { 
						if(v.matches("\\d{1,2}:\\d{2}(:\\d{2})?")) isNumber = true; 
					}
					if (!isNumber) { 
						looksNumeric = false; 
						break; 
					}
				}
			}
			// A column whose values are all skipped, or that has none, keeps looksNumeric true and
			// gets the range editor.
			isNumericMode[0] = looksNumeric;
			// The numeric branch only clears the bounds; the value list and preview label keep
			// whatever the last categorical column left there, hidden behind the NUM card.
			if (looksNumeric) {
				mainCl.show(dynamicInputPanel, "NUM"); 
				minField.setText(""); 
				maxField.setText("");
			} else {
				mainCl.show(dynamicInputPanel, "CAT"); 
				valueList.setListData(vals.toArray(new String[0])); 
				showScanState.accept(scan, false); 
				// Resets to the first operator and, through opBox's listener, to the matching
				// inner card.
				opBox.setSelectedIndex(0);
			}
		};
		// "Load all values": read the rest of the column on a background thread,
		// then swap the full list in and restore the rows that were selected
		loadAllBtn.addActionListener(e -> {
			String col = (String) colBox.getSelectedItem(); if (col == null) return;
			// The selection is captured now, because setListData in done() replaces the list and
			// clears it.
			List<String> keepSelected = valueList.getSelectedValuesList();
			// Disabling the button stops a second concurrent read; it is re-enabled only on error
			// or by a later capped scan.
			loadAllBtn.setEnabled(false);
			previewLabel.setText("Reading all rows…");
			new SwingWorker<LegsLayerManager.ValueScan, Void>() {
				@Override protected LegsLayerManager.ValueScan doInBackground() { return manager.scanUniqueValues(col, 0); }
				// done() runs on the event thread, so touching the list and labels here is
				// allowed.
				@Override protected void done() {
					// A different column may have been selected while reading;
					// in that case this scan no longer belongs to the dialog.
					if (!col.equals(colBox.getSelectedItem())) return;
					try {
						LegsLayerManager.ValueScan full = get();
						String[] all = full.values().toArray(new String[0]);
						// Example: selected ["bus", "car"] and a full list ["bike", "bus", "car",
						// "walk"] restore indices 1 and 2.
						valueList.setListData(all);
						// Restore previously selected rows that are still present
						List<Integer> restored = new ArrayList<>();
						for (int i = 0; i < all.length; i++) {
							if (keepSelected.contains(all[i])) restored.add(i);
						}
						valueList.setSelectedIndices(restored.stream().mapToInt(Integer::intValue).toArray());
						// Passing true marks this as a full read, so a capped result shows the
						// display-limit text and the button stays hidden.
						showScanState.accept(full, true);
					} catch (Exception ex) {
						// get() wraps a failure from doInBackground in an ExecutionException, and
						// its message is shown here.
						previewLabel.setText("Could not read all rows: " + ex.getMessage());
						loadAllBtn.setEnabled(true);
					}
				}
			}.execute();
		});
		// Registering before setSelectedIndex(0) makes that selection run the first scan and pick
		// the first column's editor.
		colBox.addActionListener(colListener);
		if (colBox.getItemCount() > 0) {
			colBox.setSelectedIndex(0);
		}

		// Add the currently shown draft to the active list; kept as a helper so
		// that "Apply All" can grab an unsubmitted filter from the dynamic inputs
		BooleanSupplier addPendingFilter = () -> {
			String col = (String) colBox.getSelectedItem(); LegsLayerManager.LegFilter filterToAdd = null;
			if (isNumericMode[0]) {
				try {
					double min = Double.NEGATIVE_INFINITY; 
					double max = Double.POSITIVE_INFINITY;
					String minT = minField.getText().trim(); 
					String maxT = maxField.getText().trim();
					// An empty bound stays infinite, and a bound containing ":" is read as a time.
					// Example: min "7:00" and max "" give a RangeFilter from parseTime("7:00") to
					// positive infinity. Any parse exception becomes "Invalid numeric format".
					if (!minT.isEmpty()) min = minT.contains(":") ? MStudioTimeFormatUtils.parseTime(minT) : Double.parseDouble(minT);
					if (!maxT.isEmpty()) max = maxT.contains(":") ? MStudioTimeFormatUtils.parseTime(maxT) : Double.parseDouble(maxT);
					filterToAdd = new LegsLayerManager.RangeFilter(col, min, max);
				} catch (Exception ex) { 
					JOptionPane.showMessageDialog(d, "Invalid numeric format"); 
					return false; 
				}
			} else {
				LegsLayerManager.StringFilterOperation op = (LegsLayerManager.StringFilterOperation) opBox.getSelectedItem();
				if (op == LegsLayerManager.StringFilterOperation.IS_IN || op == LegsLayerManager.StringFilterOperation.IS_NOT_IN) {
					List<String> sel = valueList.getSelectedValuesList();
					if (sel.isEmpty()) { 
						JOptionPane.showMessageDialog(d, "Please select at least one value from the list."); 
						return false; 
					}
					boolean isNegated = (op == LegsLayerManager.StringFilterOperation.IS_NOT_IN);
					// The selected values are copied into a HashSet, and IS_NOT_IN is passed as a
					// negation flag rather than as an operator.
					filterToAdd = new LegsLayerManager.StringFilter(col, new HashSet<>(sel), isNegated);
				} else {
					String txt = patternField.getText().trim(); 
					if (txt.isEmpty()) { 
						JOptionPane.showMessageDialog(d, "Please enter a text pattern."); 
						return false; 
					}
					// Pattern operators pass the trimmed text together with the operator itself.
					filterToAdd = new LegsLayerManager.StringFilter(col, txt, op);
				}
			}
			if (filterToAdd == null) return false;
			listModel.addElement(filterToAdd); 
			// The inputs are cleared after a successful add, so pendingFilterInput sees no draft
			// and apply does not ask about it again.
			valueList.clearSelection(); 
			patternField.setText("");
			minField.setText(""); 
			maxField.setText("");
			return true;
		};
		// The unsubmitted draft, phrased as the filter it would become
		Supplier<String> pendingFilterInput = () -> {
			String col = (String) colBox.getSelectedItem();
			if (col == null) return null;
			if (isNumericMode[0]) {
				String minT = minField.getText().trim();
				String maxT = maxField.getText().trim();
				if (minT.isEmpty() && maxT.isEmpty()) return null;
				return col + " between " + (minT.isEmpty() ? "*" : minT) + " and " + (maxT.isEmpty() ? "*" : maxT);
			}
			LegsLayerManager.StringFilterOperation op = (LegsLayerManager.StringFilterOperation) opBox.getSelectedItem();
			if (op == LegsLayerManager.StringFilterOperation.IS_IN || op == LegsLayerManager.StringFilterOperation.IS_NOT_IN) {
				List<String> sel = valueList.getSelectedValuesList();
				if (sel.isEmpty()) return null;
				return col + " " + op + " " + (sel.size() == 1 ? sel.get(0) : sel.size() + " selected values");
			}
			String txt = patternField.getText().trim();
			return txt.isEmpty() ? null : col + " " + op + " \"" + txt + "\"";
		};
		JButton addBtn = new JButton("Add Filter");
		// The boolean result is ignored here; on failure the message dialog has already informed
		// the user.
		addBtn.addActionListener(e -> addPendingFilter.getAsBoolean());

		addFilterPanel.add(selectionRow, BorderLayout.NORTH); 
		addFilterPanel.add(dynamicInputPanel, BorderLayout.CENTER); 
		addFilterPanel.add(addBtn, BorderLayout.SOUTH);

		// --- 6. Main Container Assembly ---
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
		// The glue takes up spare height, so the panels stay packed at the top of the scroll area.
		mainContentPanel.add(Box.createVerticalGlue());

		JScrollPane mainScrollPane = new JScrollPane(mainContentPanel);
		// A unit increment of 16 pixels makes mouse-wheel scrolling move noticeably.
		mainScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		mainScrollPane.setBorder(null);
		d.add(mainScrollPane, BorderLayout.CENTER);

		// --- 7. Bottom Panel Assembly ---
		JPanel closePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		// "Apply All Changes": filters only count once they are on the list;
		// whatever is still sitting in the dynamic inputs at apply time is offered to be added first
		JButton applyAllBtn = new JButton("Apply All Changes", UIManager.getIcon("FileView.floppyDriveIcon"));
		JButton close = new JButton("Close");

		// Checks for a pending draft, validates grid size and bin size, then runs the
		// configuration in a worker while a modal progress dialog blocks the dialog.
		applyAllBtn.addActionListener(e -> {
			String pending = pendingFilterInput.get();
			if (pending != null) {
				Object[] options = { "Add it, then apply", "Apply without it", "Cancel" };
				int choice = JOptionPane.showOptionDialog(d,
						"The filter \"" + pending + "\" has not been added yet.\nOnly what is in the \"Active Filters\" list is applied.",
						"Filter not added", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
				// Option index 0 ("Add it") equals YES_OPTION and index 1 ("Apply without it")
				// equals NO_OPTION. Cancel (2) and closing the dialog (-1) both reach the return
				// below.
				if (choice == JOptionPane.YES_OPTION) {
					if (!addPendingFilter.getAsBoolean()) return;
				} else if (choice != JOptionPane.NO_OPTION) {
					return;
				}
			}
			
			LegsLayerManager.GridType selectedType = (LegsLayerManager.GridType) typeBox.getSelectedItem();
			double sizeVal;
			// Polygon zoning ignores the disabled field and reuses the last valid size, which is
			// 5000 if nothing valid was ever typed.
			if (selectedType == LegsLayerManager.GridType.POLYGONS_LAYER) {
				sizeVal = lastGridSize[0];
			} else{
				// Parse only here: an invalid/non-positive size must never reach
				// manager.setConfiguration
				sizeVal = parsePositiveSize(sizeField.getText());
				if (!(sizeVal > 0)) {
					JOptionPane.showMessageDialog(d, "Grid size must be a number greater than 0 m.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				lastGridSize[0] = sizeVal;
			}
			
			// Checked after the size so that polygon mode with no loaded shapes stops before any
			// manager setter runs.
			if (selectedType == LegsLayerManager.GridType.POLYGONS_LAYER && !networkPanel.getPolygonManager().hasData()) {
				JOptionPane.showMessageDialog(d, "No polygon data loaded! Please load a .shp file first.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			boolean timeActive = timeLinkCheck.isSelected(); 
			String timeCol = (String) timeColBox.getSelectedItem();
			double binSize; 
			try { 
				// Minutes become seconds, so "15" gives 900. Text that does not parse is rejected
				// even when time linking is off, while a value of 0 or below is rejected only when
				// it is on.
				binSize = Double.parseDouble(binSizeField.getText()) * 60.0; 
				if (timeActive && binSize <= 0) throw new NumberFormatException(); 
			} catch(Exception ex) { 
				JOptionPane.showMessageDialog(d, "Invalid number for Bin Size.", "Error", JOptionPane.ERROR_MESSAGE); 
				return; 
			}

			// Modal progress dialog with a cancel button
			JDialog progressDialog = new JDialog(d, "Applying Configuration", true);			
			JProgressBar progressBar = new JProgressBar(0, 100); 
			progressBar.setStringPainted(true); 
			progressBar.setPreferredSize(new Dimension(300, 18));
			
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
			progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			
			// Autorecalculation is turned off while the setters run and turned back on before the
			// single explicit recalculateAggregation call, which reports progress through publish
			// and polls isCancelled to stop early.
			SwingWorker<Void, Integer> worker = new SwingWorker<>() {
				@Override protected Void doInBackground() throws Exception {
					manager.setAutoRecalculate(false);
					// setup
					String activeLayer = (String) polyLayerBox.getSelectedItem();
					manager.setConfiguration(sizeVal, selectedType, activeLayer);
					manager.setAggregateBothDirections(aggregateCheckBox.isSelected());
					manager.setGroupByColumns(newGroupSelection); 
					manager.setTimeConfiguration(timeCol, binSize, timeActive); 
					manager.setFilterOperator((LegsLayerManager.FilterOperator) filterLogicBox.getSelectedItem());
					// Clearing before re-adding makes the manager's filters exactly the list
					// model's contents, in list order.
					manager.clearFilters();
					for (int i = 0; i < listModel.size(); i++) manager.addFilter(listModel.get(i));
					manager.setAutoRecalculate(true);
					manager.recalculateAggregation(progress -> publish(progress), this::isCancelled);
					return null;
				}
				
				@Override protected void process(List<Integer> chunks) {
					// Only the newest progress value in each batch matters, so earlier chunks are
					// dropped.
					if (!chunks.isEmpty()) progressBar.setValue(chunks.get(chunks.size() - 1));
				}
				
				@Override protected void done() {
					// Disposing first ends the modal loop that started in setVisible, whether the
					// run finished, failed or was cancelled.
					progressDialog.dispose();
					// After a cancel, the animation range, paint cache and value list are left as
					// they are.
					if (isCancelled()) return;
					try { 
						get(); 
						if (timeActive) app.updateAnimationTimeRange(); 
						networkPanel.getPainter().invalidateLegLayersCache(); 
						// Re-running colListener rescans the current column, so the value list
						// reflects the newly applied configuration.
						if (colBox.getActionListeners().length > 0) colBox.getActionListeners()[0].actionPerformed(new ActionEvent(colBox, 0, "")); 
					} catch (Exception ex) { 
						JOptionPane.showMessageDialog(d, "Error applying configuration: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); 
					}
				}
			};
			// cancel(true) also interrupts the worker thread, and isCancelled then returns true
			// for the polling passed to recalculateAggregation.
			cancelBtn.addActionListener(ev -> worker.cancel(true));
			worker.execute();
			
			// The worker starts first. Its done() is queued on the event thread that this handler
			// occupies, so it can only run inside this modal loop and always finds the dialog
			// shown.
			progressDialog.setVisible(true); // Blocks until done/cancelled
		});


		// Close button: closes the dialog without applying anything
		close.addActionListener(e -> d.dispose());

		closePanel.add(applyAllBtn);
		closePanel.add(close);
		d.add(closePanel, BorderLayout.SOUTH);

		// Blocks here until the dialog is disposed, because it is application-modal.
		d.setVisible(true);
	}

	// Grid size from the text field; -1 for anything non-positive or non-numeric
	// (Double.parseDouble alone accepts "NaN" and "-5")
	static double parsePositiveSize(String text) {
		try {
			double v = Double.parseDouble(text.trim());
			return v > 0 ? v : -1;
		} catch (Exception ex) {
			return -1;
		}
	}
}
