/*
 * Shows every link of a given network as a table row, with a pinned checkbox, the link id, a
 * status read from the "compare_presence" attribute and one column per kept attribute key found in
 * a sample of the links. The pinned state lives in highlightedLinkIds, which the frame and its
 * inner model share. Checking boxes, pressing Show on Map and calling setSelectedLinks all write
 * that set, and the panel's map selection is rebuilt from it. A row of text fields under the
 * header filters rows through the sorter. Buttons and a right-click menu pass the selected rows,
 * mapped from view to model indices first, to the map, the network editor or the link demand
 * analysis.
 */
package de.quavario.studio.diffMapEtc;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.network.demand.DialogLinkAnalysisTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import org.locationtech.jts.geom.Envelope;

public class EditorDialogNetworkComparisonTable extends JFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * Host panel whose network, selection model and map view the actions read and change.
	 */
	private final QuavaRioPanel panel;
	private JTable linksTable;
	private ComparisonLinksTableModel linksTableModel;
	/**
	 * The sorter does both sorting and filtering, so every view row index must go through
	 * convertRowIndexToModel before getLinkAt.
	 */
	private TableRowSorter<ComparisonLinksTableModel> linksSorter;

	/**
	 * One text field per view column, field i sitting over view column i; the list is refilled
	 * whenever the table structure changes.
	 */
	private List<JTextField> linkColumnFilters;

	// Ids of the links checked (pinned) in this table
	private Set<Id<Link>> highlightedLinkIds = new HashSet<>();

	/**
	 * The network given here supplies the rows, and it need not be the panel's own network; parent
	 * only positions the frame.
	 */
	public EditorDialogNetworkComparisonTable(Window parent, Network network, QuavaRioPanel panel) {
		super("Network Comparison Table");
		this.panel = panel;
		setSize(1200, 700);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));

		linksTableModel = new ComparisonLinksTableModel(network);
		linksTable = new JTable(linksTableModel);
		// Columns keep their own widths and scroll sideways, and the filter fields copy those
		// widths.
		linksTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		linksTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		linksTable.setCellSelectionEnabled(true);

		MStudioTableUtils.applyPinHeaderRenderer(linksTable, ComparisonLinksTableModel.COL_SELECTED, "Pinned");

		linksSorter = new TableRowSorter<>(linksTableModel);
		linksTable.setRowSorter(linksSorter);
		MStudioTableUtils.applySelectionRenderers(linksTable);
		// The format menu is told how many fixed columns come first, here 3.
		MStudioTableUtils.setupColumnFormatMenu(linksTable, ComparisonLinksTableModel.BASE_COLUMN_NAMES.length);
		MStudioTableUtils.setupSelectionClearOnEscape(linksTable);
		MStudioTableUtils.setupImmediateCheckboxEdit(linksTable);

		JPanel filterPanel = new JPanel();
		filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));

		linkColumnFilters = new ArrayList<>();

		// Any edit in any filter field recomputes the whole filter set.
		javax.swing.event.DocumentListener listener = new javax.swing.event.DocumentListener() {
			public void insertUpdate(javax.swing.event.DocumentEvent e) {
				updateFilters();
			}
			public void removeUpdate(javax.swing.event.DocumentEvent e) {
				updateFilters();
			}
			public void changedUpdate(javax.swing.event.DocumentEvent e) {
				updateFilters();
			}
		};

		rebuildFilterPanel(filterPanel, linksTable, linksTableModel, linkColumnFilters, listener);

		JScrollPane scrollPane = new JScrollPane(linksTable);
		add(scrollPane, BorderLayout.CENTER);

		// Runs once on first show, placing the header and the filter row together as the scroll
		// pane's column header so they scroll sideways as one.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				SwingUtilities.invokeLater(() -> {
					JPanel compositeHeader = new JPanel(new BorderLayout());
					compositeHeader.add(linksTable.getTableHeader(), BorderLayout.CENTER);
					compositeHeader.add(filterPanel, BorderLayout.SOUTH);
					scrollPane.setColumnHeaderView(compositeHeader);
					syncFilterWidths(linksTable, linkColumnFilters);
				});
				removeComponentListener(this);
			}
		});

		// An update event on HEADER_ROW means the columns changed; the rebuild is deferred until
		// the table has recreated its columns from the new structure.
		linksTableModel.addTableModelListener(e -> {
			if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == TableModelEvent.HEADER_ROW) {
				SwingUtilities.invokeLater(() -> {
					rebuildFilterPanel(filterPanel, linksTable, linksTableModel, linkColumnFilters, listener);
					syncFilterWidths(linksTable, linkColumnFilters);
				});
			}
		});

		linksTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			// Only width changes resync the filter fields here.
			public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(linksTable, linkColumnFilters); }
			public void columnAdded(TableColumnModelEvent e) { }
			public void columnRemoved(TableColumnModelEvent e) { }
			public void columnMoved(TableColumnModelEvent e) { }
			public void columnSelectionChanged(ListSelectionEvent e) { }
		});

		// After each sort the filter widths are resynced on a later event cycle.
		linksSorter.addRowSorterListener(e -> {
			if (e.getType() == RowSorterEvent.Type.SORTED) {
				SwingUtilities.invokeLater(() -> syncFilterWidths(linksTable, linkColumnFilters));
			}
		});

		// --- Bottom Buttons ---
		JPanel bottomPanel	= MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
		
		JButton btnShowOnMap = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
		btnShowOnMap.addActionListener(e -> showSelectedOnMap());

		JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
		MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, linksTable);

		JButton btnLinkAnalysis = new ButtonUtils().createActionButtonWithIcon("Link Demand Analysis", "sum_map.svg", 24);
		btnLinkAnalysis.addActionListener(e -> openLinkAnalysis());

		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(e -> dispose());

		JButton btnShowInEditor = new ButtonUtils().createActionButtonWithIcon("Show in Network Editor", "add_multiple_nodes.svg", 24);
		btnShowInEditor.addActionListener(e -> showInNetworkEditor());

		bottomPanel.add(btnShowOnMap);
		bottomPanel.add(selectPinnedButton);
		bottomPanel.add(btnLinkAnalysis);
		bottomPanel.add(btnShowInEditor);

		JPanel rightBot = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		rightBot.add(btnClose);

		JPanel botContainer = new JPanel(new BorderLayout());
		botContainer.add(bottomPanel, BorderLayout.WEST);
		botContainer.add(rightBot, BorderLayout.EAST);

		add(botContainer, BorderLayout.SOUTH);

		addRightClickMenu(linksTable);
		UIUtils.addCloseOnWShortcut(this);
	}

	/**
	 * Table rows come from the comparison network, so each selected link is swapped for the link
	 * with the same id in the panel's main network. Links missing there are dropped without
	 * notice; only when none remain is a message shown.
	 */
	private void showInNetworkEditor() {
		int[] rows = linksTable.getSelectedRows();
		if (rows.length == 0) {
			JOptionPane.showMessageDialog(this, "No links selected.");
			return;
		}

		List<Link> selectedLinks = new ArrayList<>();
		Network mainNetwork = panel.getNetwork();
		if (mainNetwork == null) {
			JOptionPane.showMessageDialog(this, "No active network loaded.");
			return;
		}

		for (int r : rows) {
			int modelRow = linksTable.convertRowIndexToModel(r);
			Link compLink = linksTableModel.getLinkAt(modelRow);
			if (compLink != null) {
				Link mainLink = mainNetwork.getLinks().get(compLink.getId());
				if (mainLink != null) {
					selectedLinks.add(mainLink);
				}
			}
		}

		if (selectedLinks.isEmpty()) {
			JOptionPane.showMessageDialog(this, "The selected links were not found in the main network.");
			return;
		}

		if (panel != null && panel.getAppReference() != null) {
			panel.getAppReference().showNetworkEditorDialog(null, selectedLinks);
		} else {
			JOptionPane.showMessageDialog(this, "Could not locate application window.");
		}
	}

	/**
	 * Replaces the pinned set with the given links and, if there are any, sorts pinned rows first;
	 * Boolean sorts false before true, so DESCENDING puts true on top. Null or empty input just
	 * clears all pins and keeps the current sort. The map selection is not touched here.
	 */
	public void setSelectedLinks(Collection<Link> selectedLinks) {
		highlightedLinkIds.clear();
		if (selectedLinks != null && !selectedLinks.isEmpty()) {
			for (Link l : selectedLinks) {
				highlightedLinkIds.add(l.getId());
			}
			linksSorter.setSortKeys(List.of(
					new RowSorter.SortKey(ComparisonLinksTableModel.COL_SELECTED, SortOrder.DESCENDING)
					));
			linksSorter.sort();
		}
		if (linksTableModel != null) {
			// Redraws the checkbox column for every row, since any pin may have changed.
			linksTableModel.fireTableDataChanged();
		}
	}
	
	/**
	 * Collects the ids of the selected rows, which may be none, and opens the link demand analysis
	 * on the panel's network. The main application is asked to open its own dialog when it owns
	 * this window; otherwise a new dialog is built here.
	 */
	private void openLinkAnalysis() {
	    int[] rows = linksTable.getSelectedRows();
	    
	    Set<Id<Link>> selectedIds = new HashSet<>();
	    for (int r : rows) {
	        int modelRow = linksTable.convertRowIndexToModel(r);
	        Link l = linksTableModel.getLinkAt(modelRow);
	        if (l != null) selectedIds.add(l.getId());
	    }
	    
	    if (panel.getNetwork() == null) {
	        JOptionPane.showMessageDialog(this, "No active network loaded to analyze.");
	        return;
	    }
	    
	    Window owner = this.getOwner();
	    if (owner == null) {
	        // Without an owner, the window holding the panel is used instead.
	        owner = SwingUtilities.getWindowAncestor(panel);
	    }
	    
	    if (owner instanceof QuavaRioGuiApp app) {
	        app.showLinkAnalysisTableDialog(selectedIds);
	    } else {
	        // Fallback when the owner is not the main application window
	        DialogLinkAnalysisTable analysisDialog = new DialogLinkAnalysisTable(owner, panel.getNetwork(), panel);
	        // An empty set is not passed on, so the new dialog keeps its own default selection.
	        if (!selectedIds.isEmpty()) {
	            analysisDialog.setSelectedLinks(selectedIds);
	        }
	        analysisDialog.setVisible(true);
	    }
	}

	/**
	 * A right-click on an unselected row replaces the selection with that row, while a right-click
	 * inside an existing multi-row selection keeps it. Clicking below the rows with nothing
	 * selected shows no menu.
	 */
	private void addRightClickMenu(JTable table) {
	    table.addMouseListener(new MouseAdapter() {
	        @Override
	        public void mousePressed(MouseEvent e) {
	            if (!SwingUtilities.isRightMouseButton(e)) return;
	            int rowUnderMouse = table.rowAtPoint(e.getPoint());
	            if (rowUnderMouse >= 0 && !table.isRowSelected(rowUnderMouse)) {
	                table.setRowSelectionInterval(rowUnderMouse, rowUnderMouse);
	            }

	            if (table.getSelectedRowCount() == 0) return;

	            JPopupMenu popupMenu = new JPopupMenu();
	            // Stores the view column under the pointer, -1 if none, for the menu items to
	            // read.
	            popupMenu.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));

	            MStudioTableUtils.addStandardContextMenuItems(popupMenu, table);

	            popupMenu.addSeparator();
	            JMenuItem analysisItem = new JMenuItem("Show Link Demand Analysis");
	            analysisItem.addActionListener(actionEvent -> openLinkAnalysis());
	            popupMenu.add(analysisItem);

	            popupMenu.show(e.getComponent(), e.getX(), e.getY());
	        }
	    });
	}

	/**
	 * With rows selected, those links are added to the pins (never removed), the map selection is
	 * rebuilt from all pins, and the map zooms to the selected links only. With nothing selected,
	 * it zooms to the pinned links and leaves the map selection as it is. Example: pins {A}, rows
	 * B and C selected, gives pins {A, B, C} and all three selected on the map, but the zoom
	 * covers only B and C.
	 */
	private void showSelectedOnMap() {
		int[] rows = linksTable.getSelectedRows();
		List<Link> linksToFocus = new ArrayList<>();

		if (rows.length > 0) {
			// 1. Add the selected rows to the tracked Ids
			for (int r : rows) {
				int modelRow = linksTable.convertRowIndexToModel(r);
				Link l = linksTableModel.getLinkAt(modelRow);
				if (l != null) {
					highlightedLinkIds.add(l.getId());
					linksToFocus.add(l);
				}
			}

			// 2. Rebuild the map selection from the tracked Ids
			panel.getSelectionModel().clearSelection();

			// Walks model rows, not view rows, so pinned links hidden by a filter still reach the
			// map.
			for (int i = 0; i < linksTableModel.getRowCount(); i++) {
				Link l = linksTableModel.getLinkAt(i);
				if (highlightedLinkIds.contains(l.getId())) {
					panel.getSelectionModel().addLinkToSelection(l);
				}
			}

			// Refresh the checkbox column
			linksTableModel.fireTableDataChanged();
		} else {
			// No rows selected: focus on the links that are already checked
			for (int i = 0; i < linksTableModel.getRowCount(); i++) {
				Link l = linksTableModel.getLinkAt(i);
				if (highlightedLinkIds.contains(l.getId())) {
					linksToFocus.add(l);
				}
			}
		}

		if (linksToFocus.isEmpty()) return;

		// Notify the map of the selection change
		panel.getSelectionModel().notifyListener();

		// The box grows by both end nodes of each link, while the flash marks each link's own
		// coordinate.
		Envelope env = new Envelope();
		List<MStudioCoord> highlights = new ArrayList<>();

		for (Link l : linksToFocus) {
			env.expandToInclude(l.getFromNode().getCoord().getX(), l.getFromNode().getCoord().getY());
			env.expandToInclude(l.getToNode().getCoord().getX(), l.getToNode().getCoord().getY());
			highlights.add(l.getCoord());
		}

		// Skips zooming if no point was added to the envelope.
		if (!env.isNull()) {
			panel.zoomToMatsimEnvelope(env);
			panel.playPositionHighlight(highlights);
			panel.repaint();

			// Brings the main window forward so the user sees the zoomed map.
			Window mainWindow = SwingUtilities.getWindowAncestor(panel);
			if (mainWindow != null) {
				mainWindow.toFront();
				mainWindow.requestFocus();
			}
		}
	}

	/**
	 * Turns filter text into a numeric row filter: "a-b" is an inclusive range, and ">=x", "<=x",
	 * ">x" and "<x" are comparisons; anything else must equal x. Two-character operators are
	 * tested before one-character ones, so ">=5" is not read as ">" followed by "=5". Cells that
	 * are not Numbers fail every comparison. Text that does not parse gives null, which
	 * updateFilters skips, so a half-typed entry hides no rows.
	 */
	private RowFilter<Object, Object> createNumericFilter(String text, int columnIndex) {
		text = text.trim();
		try {
			// Example: "10-20" gives min 10 and max 20, and both ends are kept. A leading minus,
			// as in "-5", splits into "" and "5", so parsing fails and null comes back; "<-5"
			// reaches the "<" branch and parses.
			if (text.contains("-") && !text.startsWith(">") && !text.startsWith("<")) {
				String[] parts = text.split("-", 2);
				if (parts.length == 2) {
					double min = Double.parseDouble(parts[0].trim());
					double max = Double.parseDouble(parts[1].trim());
					return new RowFilter<Object, Object>() {
						@Override
						public boolean include(RowFilter.Entry<?, ?> entry) {
							Object value = entry.getValue(columnIndex);
							if (value instanceof Number) {
								double num = ((Number) value).doubleValue();
								return num >= min && num <= max;
							}
							return false;
						}
					};
				}
			}
			if (text.startsWith(">=")) {
				double val = Double.parseDouble(text.substring(2).trim());
				return new RowFilter<Object, Object>() {
					@Override
					public boolean include(RowFilter.Entry<?, ?> entry) {
						Object value = entry.getValue(columnIndex);
						return value instanceof Number && ((Number) value).doubleValue() >= val;
					}
				};
			} else if (text.startsWith("<=")) {
				double val = Double.parseDouble(text.substring(2).trim());
				return new RowFilter<Object, Object>() {
					@Override
					public boolean include(RowFilter.Entry<?, ?> entry) {
						Object value = entry.getValue(columnIndex);
						return value instanceof Number && ((Number) value).doubleValue() <= val;
					}
				};
			} else if (text.startsWith(">")) {
				double val = Double.parseDouble(text.substring(1).trim());
				return new RowFilter<Object, Object>() {
					@Override
					public boolean include(RowFilter.Entry<?, ?> entry) {
						Object value = entry.getValue(columnIndex);
						return value instanceof Number && ((Number) value).doubleValue() > val;
					}
				};
			} else if (text.startsWith("<")) {
				double val = Double.parseDouble(text.substring(1).trim());
				return new RowFilter<Object, Object>() {
					@Override
					public boolean include(RowFilter.Entry<?, ?> entry) {
						Object value = entry.getValue(columnIndex);
						return value instanceof Number && ((Number) value).doubleValue() < val;
					}
				};
			} else {
				double val = Double.parseDouble(text);
				// Plain text such as "3" keeps only rows whose value equals 3.0.
				return RowFilter.numberFilter(RowFilter.ComparisonType.EQUAL, val, columnIndex);
			}
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Builds one filter per non-blank field and joins them with AND. When all fields are blank the
	 * filter is set to null, which shows all rows.
	 */
	private void updateFilters() {
		List<RowFilter<Object, Object>> filters = new ArrayList<>();
		for (int i = 0; i < linkColumnFilters.size(); i++) {
			String text = linkColumnFilters.get(i).getText();
			if (text != null && !text.trim().isEmpty()) {
				// Filter field i sits over view column i, so it filters the model column shown there.
				int modelCol = linksTable.convertColumnIndexToModel(i);
				Class<?> columnClass = linksTableModel.getColumnClass(modelCol);
				// Attribute columns holding numbers report Double, so they get the numeric syntax;
				// all other columns use text matching.
				if (Number.class.isAssignableFrom(columnClass)) {
					RowFilter<Object, Object> nFilter = createNumericFilter(text, modelCol);
					if (nFilter != null) filters.add(nFilter);
				} else {
					// Pattern.quote makes the typed text literal and (?i) ignores case, so "Ab"
					// finds "xaby" as a substring of the cell's text.
					filters.add(RowFilter.regexFilter("(?i)" + Pattern.quote(text), modelCol));
				}
			}
		}
		linksSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
	}

	private void rebuildFilterPanel(JPanel container, JTable table, AbstractTableModel model, List<JTextField> filters, javax.swing.event.DocumentListener listener) {
		MStudioTableUtils.rebuildFilterPanel(container, table, model, filters, listener);
	}

	/**
	 * Copies each column's current width onto its filter field, with a fixed height of 24. If the
	 * number of fields differs from the number of columns, as between a structure change and the
	 * rebuild, it returns early.
	 */
	private void syncFilterWidths(JTable table, List<JTextField> filters) {
		if (table.getColumnCount() != filters.size() || table.getTableHeader() == null) return;
		int filterHeight = 24;
		for (int i = 0; i < table.getColumnCount(); i++) {
			int colWidth = table.getColumnModel().getColumn(i).getWidth();
			JTextField f = filters.get(i);
			Dimension size = new Dimension(colWidth, filterHeight);
			f.setMinimumSize(size);
			f.setPreferredSize(size);
			f.setMaximumSize(size);
		}
		JPanel parent = (JPanel) filters.get(0).getParent();
		parent.revalidate();
		parent.repaint();
	}


	// --- TABLE MODELS ---

	class ComparisonLinksTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
		private final List<Link> links;
		public static final int COL_SELECTED = 0;
		public static final String[] BASE_COLUMN_NAMES = {"", "Link ID", "Status"};
		private final List<String> attrKeys;
		/**
		 * Maps each attribute key to the class reported for its column; numeric values of any type
		 * are reported as Double.
		 */
		private final Map<String, Class<?>> columnClassCache = new HashMap<>();

		public ComparisonLinksTableModel(Network net) {
			this.links = new ArrayList<>(net.getLinks().values());

			Set<String> allUniqueKeys = new HashSet<>();
			// Only the first 500 links are sampled, so a key seen only on later links gets no
			// column.
			int sampleLimit = Math.min(links.size(), 500);
			for (int i = 0; i < sampleLimit; i++) {
				Map<String, Object> attrs = links.get(i).getAttributes().getAsMap();
				if (attrs.isEmpty()) continue;
				for (Map.Entry<String, Object> entry : attrs.entrySet()) {
					String key = entry.getKey();
					Object val = entry.getValue();
					boolean isNewKey = allUniqueKeys.add(key);
					// The first non-null value seen for a key sets its class, and later values
					// never overwrite it. Example: "speed" null on link 1 and 13.9 on link 2 gives
					// Double.
					if (val != null && (isNewKey || !columnClassCache.containsKey(key))) {
						columnClassCache.put(key, (val instanceof Number) ? Double.class : val.getClass());
					}
				}
			}

			// TreeSet gives the attribute columns a stable sorted order.
			Set<String> filteredKeys = new TreeSet<>();
			for (String key : allUniqueKeys) {
				String lowerKey = key.toLowerCase();
				// Keys starting with "ts_" or "timeseries_" are dropped. Keys with "_hour" or
				// "_15min" are kept only if they also contain "rel_diff": "flow_hour_8" is
				// dropped, but "rel_diff_hour_8" is kept.
				if (lowerKey.startsWith("ts_") || lowerKey.startsWith("timeseries_")) continue;
				if (lowerKey.contains("_hour") || lowerKey.contains("_15min")) {
					if (!lowerKey.contains("rel_diff")) continue;
				}
				filteredKeys.add(key);
				// Keys whose sampled values were all null fall back to String.
				columnClassCache.putIfAbsent(key, String.class);
			}
			this.attrKeys = new ArrayList<>(filteredKeys);
		}

		// The checked state comes from the tracked link Ids
		@Override
		public boolean isRowChecked(int modelRow) {
			// The checkbox shows membership in the shared pinned set, not a per-row flag.
			return highlightedLinkIds.contains(links.get(modelRow).getId());
		}

		/**
		 * While true, single checkbox changes skip their own map sync, and the end call does one
		 * sync for the whole batch.
		 */
		private boolean inBulkSelectionChange = false;

		@Override
		public void beginBulkSelectionChange() {
			inBulkSelectionChange = true;
		}

		@Override
		public void endBulkSelectionChange() {
			inBulkSelectionChange = false;
			SwingUtilities.invokeLater(this::syncSelectionToMap);
		}

		/**
		 * Clears the map selection and selects every pinned link from the full row list, then
		 * notifies listeners and repaints the panel.
		 */
		private void syncSelectionToMap() {
			panel.getSelectionModel().clearSelection();
			for (Link l : links) {
				if (highlightedLinkIds.contains(l.getId())) {
					panel.getSelectionModel().addLinkToSelection(l);
				}
			}
			panel.getSelectionModel().notifyListener();
			panel.repaint();
		}

		@Override
		public void setRowChecked(int modelRow, boolean checked) {
			Id<Link> linkId = links.get(modelRow).getId();
			if (checked) {
				highlightedLinkIds.add(linkId);
			} else {
				highlightedLinkIds.remove(linkId);
			}
			// Outside a bulk change each toggle schedules its own map sync.
			if (!inBulkSelectionChange) {
				SwingUtilities.invokeLater(this::syncSelectionToMap);
			}
		}

		public Link getLinkAt(int r) { return links.get(r); }

		@Override public int getRowCount() { return links.size(); }
		@Override public int getColumnCount() { return BASE_COLUMN_NAMES.length + attrKeys.size(); }

		@Override
		public String getColumnName(int c) {
			if (c < BASE_COLUMN_NAMES.length) return BASE_COLUMN_NAMES[c];
			return attrKeys.get(c - BASE_COLUMN_NAMES.length);
		}

		@Override
		public Class<?> getColumnClass(int c) {
			if (c == COL_SELECTED) return Boolean.class;
			// Fixed columns: 0 is the pinned checkbox, 1 the link id, 2 the status text.
			if (c == 1) return Id.class;
			if (c == 2) return String.class;
			String key = attrKeys.get(c - BASE_COLUMN_NAMES.length);
			return columnClassCache.get(key);
		}

		@Override
		public Object getValueAt(int r, int c) {
			if (c == COL_SELECTED) return isRowChecked(r);
			Link l = links.get(r);
			if (c == 1) return l.getId();
			// The status is the link's "compare_presence" attribute, which may be null if absent.
			if (c == 2) return l.getAttributes().getAttribute("compare_presence");
			String key = attrKeys.get(c - BASE_COLUMN_NAMES.length);
			// A link lacking this key shows whatever getAttribute returns for a missing key.
			return l.getAttributes().getAttribute(key);
		}

		/**
		 * Only the pinned checkbox can be edited; all other cells are read-only.
		 */
		@Override public boolean isCellEditable(int rowIndex, int columnIndex) { return columnIndex == COL_SELECTED; }

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == COL_SELECTED) {
				// Updates the shared pin set, then redraws just this row.
				setRowChecked(rowIndex, (Boolean) aValue);
				fireTableRowsUpdated(rowIndex, rowIndex);
			}
		}
	}
}
