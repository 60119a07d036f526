package de.quavario.studio.diffMapPersons;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.diffMapPersons.PersonComparisonManager.PersonDiff;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import org.locationtech.jts.geom.Envelope;

/**
 * Window showing per person score differences. Two tabs: "Persons" lists every
 * person with score A, score B and the signed B &minus; A difference (sortable,
 * filterable, pinnable) plus a status, a location count and the mapped location.
 * "Overview" shows the {@link PersonComparisonOverviewPanel}. "Show on Map" zooms
 * to the selection and pulses it there.
 *
 * <p>Building the diffs is the job of {@link PersonComparisonManager}; this dialog
 * only displays the already-computed record list and can be refreshed in place via
 * {@link #refreshFromModel()}.
 */
public class EditorDialogPersonComparison extends JFrame {

	private static final long serialVersionUID = 1L;

	private final QuavaRioPanel panel;
	private final PersonComparisonManager comparison;
	/** Owning app, or {@code null} when the parent is not a {@link QuavaRioGuiApp}. */
	private final QuavaRioGuiApp app;

	private JTable table;
	private PersonComparisonOverviewPanel overviewPanel;
	private PersonsTableModel tableModel;
	private TableRowSorter<PersonsTableModel> sorter;
	private List<JTextField> columnFilters;

	/** Compact description of the sources and the chosen score column (header area). */
	private final JLabel sourcesLabel = new JLabel();

	/** Rows pinned for "Show on Map". */
	private final Set<PersonDiff> pinned = Collections.newSetFromMap(new IdentityHashMap<>());

	public EditorDialogPersonComparison(JFrame parent, QuavaRioPanel panel,
			PersonComparisonManager comparison)
	{
		this(parent, panel, comparison, parent instanceof QuavaRioGuiApp gui ? gui : null);
	}

	public EditorDialogPersonComparison(JFrame parent, QuavaRioPanel panel,
			PersonComparisonManager comparison, QuavaRioGuiApp app)
	{
		super("Person Score Differences");
		this.panel = panel;
		this.comparison = comparison;
		this.app = app;

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setSize(1050, 720);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));

		JPanel infoPanel = new JPanel(new BorderLayout());
		infoPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
				BorderFactory.createEmptyBorder(5, 10, 5, 10)));
		infoPanel.add(sourcesLabel, BorderLayout.CENTER);
		add(infoPanel, BorderLayout.NORTH);

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Persons", createTablePanel());
		overviewPanel = new PersonComparisonOverviewPanel(comparison, () ->
		{
			if (app != null)
			{
				app.onPersonComparisonSettingsChanged();
			}
		});
		tabs.addTab("Overview", overviewPanel);
		add(tabs, BorderLayout.CENTER);

		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(e -> dispose());
		bottomPanel.add(closeButton);
		add(bottomPanel, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				// Pins do not survive closing. Clearing them before dispose means a later "Show on
				// Map" with no selection finds nothing pinned.
				pinned.clear();
				tableModel.fireTableDataChanged();
			}
		});
		UIUtils.addCloseOnWShortcut(this);
		
		// initial content and one deferred resize pass (viewport widths only
		// exist once the frame is laid out)
		refreshFromModel();
		// Column widths only exist after the first layout pass, so the filter fields are sized
		// once more on the next event cycle. Sizing them here directly would use zero widths.
		SwingUtilities.invokeLater(() -> MStudioTableUtils.syncFilterWidths(table, columnFilters));
	}

	/**
	 * Re-reads the person records from the manager, clears the pins and refreshes
	 * the header label and the statistics.
	 */
	public void refreshFromModel()
	{
		// Pins are cleared before the rows are swapped; otherwise pins to records that are no
		// longer shown would still feed "Show on Map".
		pinned.clear();
		// A copy of the manager's list, so later changes in the manager reach the table only
		// through another refresh.
		tableModel.setRows(new ArrayList<>(comparison.getPersons()));
		updateSourcesLabel();
		refreshStatistics();
	}

	/**
	 * Refreshes the overview panel from the current comparison.
	 */
	public void refreshStatistics()
	{
		if (overviewPanel != null)
		{
			overviewPanel.refresh();
		}
	}

	private void updateSourcesLabel()
	{
		// Built as HTML, so every text inserted here goes through escape.
		StringBuilder sb = new StringBuilder("<html><b>B &minus; A</b> &nbsp; ");
		sb.append("A: ").append(escape(comparison.getLabelA()));
		sb.append(" &nbsp;&nbsp; B: ").append(escape(comparison.getLabelB()));
		if (comparison.getUsedScoreColumn() != null)
		{
			sb.append(" &nbsp;&nbsp; column: <b>").append(escape(comparison.getUsedScoreColumn())).append("</b>");
		}
		String mismatch = comparison.getSourceMismatch();
		if (mismatch != null)
		{
			sb.append("<br><font color='#B45F00'><b>Careful:</b> ")
					.append(escape(mismatch)).append("</font>");
		}
		sb.append("</html>");
		sourcesLabel.setText(sb.toString());
	}

	/** Minimal HTML escaping for the texts shown in the header label. */
	private static String escape(String text)
	{
		// A null label or column contributes nothing to the header.
		if (text == null)
		{
			return "";
		}
		// "&" is replaced first; doing it later would turn the "&" of the entities just inserted
		// into "&amp;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private JPanel createTablePanel()
	{
		// The sorter, the filter fields and the column format menu are built from this model, so
		// it must exist before any of them.
		tableModel = new PersonsTableModel(new ArrayList<>(comparison.getPersons()));
		table = new JTable(tableModel);
		sorter = new TableRowSorter<>(tableModel);
		table.setRowSorter(sorter);
		columnFilters = new ArrayList<>();

		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setCellSelectionEnabled(true);
		MStudioTableUtils.applyPinHeaderRenderer(table, 0, "Pinned");
		MStudioTableUtils.applySelectionRenderers(table);
		MStudioTableUtils.setupSelectionClearOnEscape(table);
		MStudioTableUtils.setupImmediateCheckboxEdit(table);
		MStudioTableUtils.setupCtrlFSearch(table);
		MStudioTableUtils.setupColumnFormatMenu(table, tableModel.getColumnCount());
		addRightClickMenu(table);

		JPanel container = new JPanel(new BorderLayout(5, 5));
		JScrollPane scrollPane = new JScrollPane(table);
		container.add(scrollPane, BorderLayout.CENTER);

		// Filter panel lives INSIDE the scroll pane's column header (shared
		// implementation: MStudioTableUtils.installFilterHeader).
		JPanel filterPanel = new JPanel();
		filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));

		DocumentListener listener = new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				updateFilters();
			}
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				updateFilters();
			}
			@Override
			public void changedUpdate(DocumentEvent e)
			{
				updateFilters();
			}
		};
		MStudioTableUtils.rebuildFilterPanel(filterPanel, table, tableModel, columnFilters, listener);
		MStudioTableUtils.installFilterHeader(scrollPane, table, filterPanel, columnFilters);
		
		table.getColumnModel().addColumnModelListener(new TableColumnModelListener()
		{
			public void columnMarginChanged(ChangeEvent e)
			{
				MStudioTableUtils.syncFilterWidths(table, columnFilters);
			}
			public void columnAdded(TableColumnModelEvent e)
			{
			}
			public void columnRemoved(TableColumnModelEvent e)
			{
			}
			public void columnMoved(TableColumnModelEvent e)
			{
			}
			public void columnSelectionChanged(ListSelectionEvent e)
			{
			}
		});

		JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(0);

		JButton showOnMap = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
		showOnMap.setToolTipText("Zooms to the mapped location of the selected persons and pulses a marker there");
		showOnMap.addActionListener(e -> showSelectedOnMap());

		JButton selectPinned = MStudioTableUtils.createSelectPinnedButton();
		MStudioTableUtils.bindSelectPinnedButton(selectPinned, table);

		JButton biggestWinners = new ButtonUtils()
				.createActionButtonWithIcon("Sort by biggest winners", "showWinners.svg", 24);
		biggestWinners.addActionListener(e -> sortByDiff(SortOrder.DESCENDING));
		JButton biggestLosers = new ButtonUtils()
				.createActionButtonWithIcon("Sort by biggest losers", "showLosers.svg", 24);
		biggestLosers.addActionListener(e -> sortByDiff(SortOrder.ASCENDING));

		buttonPanel.add(showOnMap);
		buttonPanel.add(selectPinned);
		buttonPanel.add(biggestWinners);
		buttonPanel.add(biggestLosers);
		container.add(buttonPanel, BorderLayout.SOUTH);

		return container;
	}

	/** Sorts by Diff (B&minus;A) in the given direction and puts the top row in view. */
	private void sortByDiff(SortOrder order)
	{
		sorter.setSortKeys(List.of(new RowSorter.SortKey(PersonsTableModel.COLUMN_DIFF, order)));
		// Sorts straight away so that the view order is final when the top row is selected below.
		sorter.sort();
		// Ascending order puts rows without a diff first, so the top row is the first one with a diff.
		int top = 0;
		for (int i = 0; i < table.getRowCount(); i++)
		{
			if (tableModel.getValueAt(table.convertRowIndexToModel(i), PersonsTableModel.COLUMN_DIFF) != null)
			{
				top = i;
				break;
			}
		}
		// With no rows left, for example when every row is filtered out, setting the selection
		// interval would throw.
		if (table.getRowCount() > 0)
		{
			table.setRowSelectionInterval(top, top);
			table.scrollRectToVisible(table.getCellRect(top, 0, true));
		}
	}

	private void addRightClickMenu(JTable table)
	{
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				if (!SwingUtilities.isRightMouseButton(e))
				{
					return;
				}
				int rowUnderMouse = table.rowAtPoint(e.getPoint());
				// A right click on an unselected row selects it alone, while a click inside an
				// existing selection keeps the selection. The menu only opens if something is
				// selected.
				if (rowUnderMouse >= 0 && !table.isRowSelected(rowUnderMouse))
				{
					table.setRowSelectionInterval(rowUnderMouse, rowUnderMouse);
				}
				if (table.getSelectedRowCount() == 0)
				{
					return;
				}
				JPopupMenu popupMenu = new JPopupMenu();
				// Passes the clicked column on to the standard menu items.
				popupMenu.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
				MStudioTableUtils.addStandardContextMenuItems(popupMenu, table);
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

	private void updateFilters()
	{
		List<RowFilter<Object, Object>> active = new ArrayList<>();
		for (int i = 0; i < columnFilters.size(); i++)
		{
			String text = columnFilters.get(i).getText();
			if (text == null || text.trim().isEmpty())
			{
				continue;
			}
			// The column class (Boolean, String or Double) decides how the text is turned into a
			// filter; a null result drops that column from filtering. Filter field i sits over
			// view column i, so it filters the model column shown there.
			int modelColumn = table.convertColumnIndexToModel(i);
			RowFilter<Object, Object> columnFilter =
					MStudioTableUtils.buildColumnFilter(text, modelColumn, tableModel.getColumnClass(modelColumn));
			if (columnFilter != null)
			{
				active.add(columnFilter);
			}
		}
		// A null filter shows all rows. Blank fields and filter texts that yield no filter are
		// skipped, and the rest are combined with AND.
		sorter.setRowFilter(active.isEmpty() ? null : RowFilter.andFilter(active));
	}

	/**
	 * Pulses a highlight at the mapped location of the selected persons and
	 * zooms the map to it; without a selection, all pinned persons are shown.
	 * If none of them has a mapped location, a message is shown instead.
	 */
	private void showSelectedOnMap()
	{
		List<PersonDiff> toFocus = new ArrayList<>();
		int[] rows = table.getSelectedRows();
		if (rows.length > 0)
		{
			// selected rows are pinned as well
			for (int r : rows)
			{
				// Selected view rows are converted to model rows because sorting or filtering
				// reorders the view.
				PersonDiff row = tableModel.rowAt(table.convertRowIndexToModel(r));
				if (row != null)
				{
					pinned.add(row);
					toFocus.add(row);
				}
			}
			// Repaints the pin column after the selected rows were pinned.
			tableModel.fireTableDataChanged();
		}
		else
		{
			// With nothing selected, the focus falls back to the pinned records in set iteration
			// order.
			toFocus.addAll(pinned);
		}

		List<MStudioCoord> highlights = new ArrayList<>();
		Envelope env = new Envelope();
		for (PersonDiff row : toFocus)
		{
			// Persons with no location under the current mapping are skipped. If every one is
			// skipped, a message is shown and the map is left untouched.
			if (row.coord() == null)
			{
				continue;
			}
			env.expandToInclude(row.coord().getX(), row.coord().getY());
			highlights.add(row.coord());
		}
		if (highlights.isEmpty())
		{
			JOptionPane.showMessageDialog(this,
					"None of the selected persons has a location under the current mapping.\n"
							+ "Change \"Map persons by\" in the comparison window and calculate again.",
					"Nothing to show", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Pads the envelope on every side by at least 250 map units, or by a quarter of its width
		// if larger. A single point gives a 500 by 500 box; a 4000 wide spread gains 1000 on each
		// side.
		env.expandBy(Math.max(250.0, env.getWidth() * 0.25));

		panel.zoomToMatsimEnvelope(env);
		panel.playPositionHighlight(highlights);
		panel.repaint();

		// drawing only happens on the map panel, so get the main window back in front
		Window mainWindow = SwingUtilities.getWindowAncestor(panel);
		if (mainWindow != null)
		{
			mainWindow.toFront();
			mainWindow.requestFocus();
		}
	}

	private class PersonsTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel
	{
		private static final long serialVersionUID = 1L;

		/** Model index of the "Diff (B&minus;A)" column for "Sort by biggest winners/losers". */
		static final int COLUMN_DIFF = 4;

		/** "" checkbox = pin for map, then person, score A/B, diff, |diff|, rel. diff, status, locations, x, y. */
		private static final String[] COLUMNS =
				{ "", "Person", "Score A", "Score B", "Diff (B\u2212A)", "|Diff|",
						"Rel. Diff", "Status", "Locations", "X", "Y" };

		private List<PersonDiff> rows;

		PersonsTableModel(List<PersonDiff> rows)
		{
			this.rows = rows;
		}

		/** Swaps in a recalculated record list (see {@link #refreshFromModel()}). */
		void setRows(List<PersonDiff> rows)
		{
			this.rows = rows;
			fireTableDataChanged();
		}

		PersonDiff rowAt(int modelRow)
		{
			// Gives null outside the range instead of throwing; callers skip null.
			return modelRow >= 0 && modelRow < rows.size() ? rows.get(modelRow) : null;
		}

		@Override
		public int getRowCount()
		{
			return rows.size();
		}

		@Override
		public int getColumnCount()
		{
			return COLUMNS.length;
		}

		@Override
		public String getColumnName(int c)
		{
			return COLUMNS[c];
		}

		@Override
		public Class<?> getColumnClass(int c)
		{
			switch (c)
			{
			case 0:
				return Boolean.class;		// pin checkbox
			case 1:
			case 7:
				return String.class;		// person id, status
			default:
				// Locations and x/y are Doubles too; getValueAt widens the location count to
				// match.
				return Double.class;		// scores, diffs, locations and x/y
			}
		}

		@Override
		public Object getValueAt(int r, int c)
		{
			PersonDiff row = rows.get(r);
			switch (c)
			{
			case 0:
				// The pin state lives in the dialog's pin set, not in the record.
				return pinned.contains(row);
			case 1:
				return row.personId();
			case 2:
				return orNull(row.scoreA());
			case 3:
				return orNull(row.scoreB());
			case COLUMN_DIFF:
				return orNull(row.diff());
			case 5:
				return orNull(row.absDiff());
			case 6:
				return orNull(row.relDiff());
			case 7:
				// Status is the toString of presence, so filtering on it matches that text.
				return row.presence().toString();
			case 8:
				return (double) row.locationCount();
			case 9:
				return row.coord() == null ? null : row.coord().getX();
			default:
				return row.coord() == null ? null : row.coord().getY();
			}
		}

		/** NaN values (missing value) render as an empty cell under the Double column class. */
		private Double orNull(double value)
		{
			// A missing value is reported as NaN and shown as null, which leaves the cell empty
			// and keeps it out of numeric comparisons.
			return Double.isNaN(value) ? null : value;
		}

		@Override
		public boolean isCellEditable(int r, int c)
		{
			return c == 0;	// only the pin checkbox
		}

		@Override
		public void setValueAt(Object value, int r, int c)
		{
			if (c != 0)
			{
				return;
			}
			setRowChecked(r, Boolean.TRUE.equals(value));
			// Fires an update for this row only, not a full data change, so the selection is kept.
			fireTableRowsUpdated(r, r);	// repaint only (selection retention)
		}

		@Override
		public boolean isRowChecked(int modelRow)
		{
			// Takes a model index; an index out of range throws, unlike rowAt.
			return pinned.contains(rows.get(modelRow));
		}

		@Override
		public void setRowChecked(int modelRow, boolean checked)
		{
			PersonDiff row = rows.get(modelRow);
			if (checked)
			{
				pinned.add(row);
			}
			else
			{
				pinned.remove(row);
			}
		}
	}
	
	// ##############################################################################
	// ############################ Accessor methods ################################
	// ##############################################################################
	// Model indices (not view indices) so sorting/filtering cannot change the
	// meaning of a probe.

	/** All rows of the persons tab (model order, unaffected by sorting/filtering). */
	public int rowCount()
	{
		return tableModel.getRowCount();
	}

	/** Raw value of a cell (0: pin checkbox, 1: person id, 2/3: scores, 4: diff, 5: |diff|, 6: rel. diff, 7: status, 8: locations, 9/10: x y). */
	public Object valueAt(int modelRow, int column)
	{
		return tableModel.getValueAt(modelRow, column);
	}

	/** The pinned rows ("Show on Map" subset). */
	public Set<PersonDiff> pinnedRows()
	{
		// Returns a HashSet copy, so callers cannot change the pins. Unlike the pin set itself,
		// the copy goes by equals, so records that compare equal collapse into one element.
		return new HashSet<>(pinned);
	}
}
