/*
 * Shows a row of text fields above a JTable, one per view column, and filters the table's rows by
 * their contents. The fields are placed absolutely from the column widths and are rebuilt when
 * columns are added or removed, or repositioned when columns move or change width, through a
 * listener on the column model. Every text change rebuilds one AND-combined row filter on the
 * sorter, where field i is read against view column i, converted to its model index.
 */
package de.quavario.studio.transit.demand;

import de.quavario.studio.MStudioTableUtils;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class TableColumnFilterHeader extends JPanel {
	private static final long serialVersionUID = 1L;
	private final JTable table;
	private final TableRowSorter<? extends TableModel> sorter;
	private final List<JTextField> filterFields = new ArrayList<>();

	public TableColumnFilterHeader(JTable table, TableRowSorter<? extends TableModel> sorter) {
		this.table = table;
		this.sorter = sorter;
		setLayout(new GridLayout(1, 0));
		// Builds the fields before the listener is registered, so they exist for the table's
		// current columns.
		rebuildFields();

		// Reagiere auf Änderungen am Spaltenmodell
		TableColumnModel tcm = table.getColumnModel();
		tcm.addColumnModelListener(new TableColumnModelListener() {
			@Override
			public void columnAdded(TableColumnModelEvent e) {
				rebuildFields();
				// The rebuilt fields are empty, so this call removes any row filter.
				updateFilters();
			}

			@Override
			public void columnRemoved(TableColumnModelEvent e) {
				rebuildFields();
				updateFilters();
			}

			@Override
			public void columnMoved(TableColumnModelEvent e) {
				// Moving a column or changing its width repositions the existing fields. The
				// filter texts stay at their view positions, so a move recomputes the row filter;
				// the header also reports moves to the same index while a column is dragged.
				syncLayout();
				if (e.getFromIndex() != e.getToIndex())
					updateFilters();
			}

			@Override
			public void columnMarginChanged(ChangeEvent e) {
				syncLayout();
			}

			@Override
			public void columnSelectionChanged(ListSelectionEvent e) {
			}
		});
	}

	/**
	 * Discards all fields and their texts; also called from syncLayout whenever the field count no
	 * longer equals the column count.
	 */
	private void rebuildFields() {
		removeAll();
		filterFields.clear();
		// absolute positioning to match column widths
		setLayout(null);

		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			JTextField tf = new JTextField();

			tf.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					updateFilters();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					updateFilters();
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					updateFilters();
				}
			});

			filterFields.add(tf);
			add(tf);
		}

		// layout sync
		syncLayout();
	}

	private void syncLayout() {
		TableColumnModel tcm = table.getColumnModel();
		int x = 0;
		int height = 22;
		// rebuildFields calls syncLayout again with matching counts, so this recursion stops after
		// one level.
		if (filterFields.size() != tcm.getColumnCount()) {
			rebuildFields();
			return;
		}
		for (int i = 0; i < tcm.getColumnCount(); i++) {
			TableColumn tc = tcm.getColumn(i);
			int width = tc.getWidth();
			JTextField tf = filterFields.get(i);
			tf.setBounds(x, 0, width, height);
			x += width;
		}
		// The preferred width is the sum of column widths: columns of 80 and 120 give 200 by 22.
		setPreferredSize(new Dimension(x, height));
		revalidate();
		repaint();
	}

	private void updateFilters() {
		List<RowFilter<Object, Object>> filters = new ArrayList<RowFilter<Object, Object>>();
		for (int i = 0; i < table.getColumnModel().getColumnCount(); i++) {
			String text = filterFields.get(i).getText();
			if (text == null || text.trim().isEmpty())
				continue;
			// Converting to the model index keeps the filter on the intended column after columns
			// are reordered.
			int modelIndex = table.convertColumnIndexToModel(i);
			try {
				// Typabhaengiger Filter; bei Regex-Fehler bleibt die Spalte ungefiltert.
				RowFilter<Object, Object> f = MStudioTableUtils.buildColumnFilter(text, modelIndex, table.getModel().getColumnClass(modelIndex));
				if (f != null)
					filters.add(f);
			} catch (PatternSyntaxException ex) {
				// ignore invalid regex
			}
		}

		// With no usable filter text the row filter is removed; otherwise a row must pass every
		// column filter.
		if (filters.isEmpty()) {
			sorter.setRowFilter(null);
		} else {
			sorter.setRowFilter(RowFilter.andFilter(filters));
		}
	}
}
