/*
 * Builds a two-tab Swing panel that lists every link and every node of a network with demand
 * figures from an events analysis, scaled up from the population sample to full size. Each tab
 * pairs a sortable table that can be filtered per column with action buttons that send rows to the
 * map view, the network editor, detail dialogs or a comparison table. Checkbox pins live in two id
 * sets on the panel: the inner table models read and write them and rebuild the map's selection
 * from them, and setSelectedLinks/setSelectedNodes replace them from outside and sort pinned rows
 * to the top. A sample-percent spinner sets scaleMultiplier, which every volume cell is multiplied
 * by, and refreshData rebuilds the link table's dynamic total columns and filter row after new
 * event results.
 */
package de.quavario.studio.network.demand;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.diffMapNetwork.EditorDialogNetworkComparisonTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import org.locationtech.jts.geom.Envelope;

public class LinkAnalysisRunPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Map view that holds the selection model and the zoom and highlight calls, and gives access
	 * to the application used to open the network editor; the map and comparison buttons expect it
	 * to be non-null.
	 */
	private final QuavaRioPanel panel;
	private final Network network;
	/**
	 * May be null; then link total cells fall back to link attributes or 0, node totals are 0, the
	 * sample spinner is disabled and the detail and bottleneck actions show a missing-data
	 * message.
	 */
	private final EventsProcessing eventsLayer;

	private JTable table;
	private AnalysisTableModel tableModel;
	private TableRowSorter<AnalysisTableModel> sorter;
	/**
	 * One text field per view column of the link table, filled by rebuildFilterPanel; field i
	 * filters view column i, and syncFilterWidths only lays them out when their count equals the
	 * table's column count.
	 */
	private List<JTextField> columnFilters;
	private JPanel linkFilterPanel;
	/**
	 * Kept as a field so refreshData can attach the same listener to the rebuilt filter fields.
	 */
	private DocumentListener linkListener;

	/**
	 * Ids of pinned links; this set backs the checkbox column, the descending pin sort and the map
	 * selection rebuilt by the link model, and is exposed read-only through getHighlightedLinkIds.
	 * It is package-visible so the inner models can update it directly.
	 */
	final Set<Id<Link>> highPriorityIds = new HashSet<>();

	private JTable nodeTable;
	private NodeFlowTableModel nodeTableModel;
	private TableRowSorter<NodeFlowTableModel> nodeSorter;
	private DialogLinkAnalysisTableDetails.TimeRangeSlider timeSlider;
	private JPanel nodeFilterPanel;
	private List<JTextField> nodeColumnFilters;
	private DocumentListener nodeListener;
	/**
	 * Factor from sample counts to full-population counts, 100 / sample percent; for example a 10
	 * % sample gives 10.0 and a 0.5 % sample gives 200.0. Table cells, the bottleneck ratio and
	 * the detail dialogs read it at the moment they run.
	 */
	private double scaleMultiplier = 10.0;
	private JTabbedPane tabbedPane;
	/**
	 * Node counterpart of highPriorityIds, read and written by NodeFlowTableModel.
	 */
	final Set<Id<Node>> highPriorityNodeIds = new HashSet<>();

	public LinkAnalysisRunPanel(Network network, QuavaRioPanel panel, EventsProcessing eventsLayer) {
		super(new BorderLayout());
		this.panel = panel;
		this.network = network;
		this.eventsLayer = eventsLayer;

		// --- LINK DEMAND ANALYSIS TAB ---
		JPanel linkTab = new JPanel(new BorderLayout(10, 10));

		tableModel = new AnalysisTableModel(this, network, panel);
		table = new JTable(tableModel);
		// Columns keep their own widths instead of being squeezed into the viewport, so the table
		// scrolls horizontally and syncFilterWidths can size each filter field to match its
		// column.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Cell selection is on, but every action reads getSelectedRows, so any selected cell
		// counts for its whole row.
		table.setCellSelectionEnabled(true);

		MStudioTableUtils.applyPinHeaderRenderer(table, AnalysisTableModel.COL_SELECTED, "Pinned");
		MStudioTableUtils.setupColumnFormatMenu(table, AnalysisTableModel.BASE_COLUMN_NAMES.length);

		// Every action converts view rows back through this sorter with convertRowIndexToModel
		// before asking the model for a link, so sorting and filtering never pick the wrong row.
		sorter = new TableRowSorter<>(tableModel);
		table.setRowSorter(sorter);

		MStudioTableUtils.applySelectionRenderers(table);

		// ESC to clear
		MStudioTableUtils.setupSelectionClearOnEscape(table);

		MStudioTableUtils.setupImmediateCheckboxEdit(table);

		linkFilterPanel = new JPanel();
		linkFilterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
		columnFilters = new ArrayList<>();
		// An edit in any filter field recomputes the whole combined filter, not just the edited
		// column.
		linkListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				updateFilters();
			}

			public void removeUpdate(DocumentEvent e) {
				updateFilters();
			}

			public void changedUpdate(DocumentEvent e) {
				updateFilters();
			}
		};
		rebuildFilterPanel(linkFilterPanel, table, tableModel, columnFilters, linkListener);

		JScrollPane linkScrollPane = new JScrollPane(table);
		linkTab.add(linkScrollPane, BorderLayout.CENTER);

		JPanel linkBottomPanel = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);

		JButton btnShowOnMap = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
		btnShowOnMap.addActionListener(e -> showSelectedOnMap());

		// "Select Pinned" Button
		final JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
		MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, table);

		JButton btnDetails = new ButtonUtils().createActionButtonWithIcon("Detailed Volumes/Passengers", "statistics.svg",
				24);
		btnDetails.addActionListener(e -> showDetailedView());

		JButton btnShowTopBottlenecks = new ButtonUtils().createActionButtonWithIcon("Top 10 Bottlenecks",
				"congestion.svg", 24);
		btnShowTopBottlenecks.addActionListener(e -> highlightTopBottlenecks());
		
		JButton btnComparison = new ButtonUtils().createActionButtonWithIcon("Show Network Comparison",
				"diff_map.svg", 24);
		btnComparison.addActionListener(e -> openComparisonTable());
		
		JButton btnShowInEditor = new ButtonUtils().createActionButtonWithIcon("Show in Network Editor",
				"add_multiple_nodes.svg", 24);
		btnShowInEditor.addActionListener(e -> showInNetworkEditor());

		linkBottomPanel.add(btnShowOnMap);
		linkBottomPanel.add(selectPinnedButton);
		linkBottomPanel.add(btnDetails);
		linkBottomPanel.add(btnShowTopBottlenecks);
		linkBottomPanel.add(btnComparison);
		linkBottomPanel.add(btnShowInEditor);
		linkTab.add(linkBottomPanel, BorderLayout.SOUTH);

		// Context Menu (Generalized)
		addRightClickContextMenu(table);

		// --- NODE FLOW ANALYSIS TAB ---
		JPanel nodeTab = new JPanel(new BorderLayout(10, 10));

		// Same setup as the link table but with fixed node columns; since no dynamic columns exist
		// here, the node filter row is only built once.
		nodeTableModel = new NodeFlowTableModel(this, network);
		nodeTable = new JTable(nodeTableModel);
		nodeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		nodeTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		nodeTable.setCellSelectionEnabled(true);

		MStudioTableUtils.applyPinHeaderRenderer(nodeTable, NodeFlowTableModel.COL_SELECTED, "Pinned");
		MStudioTableUtils.setupColumnFormatMenu(nodeTable, NodeFlowTableModel.BASE_COLUMN_NAMES.length);

		nodeSorter = new TableRowSorter<>(nodeTableModel);
		nodeTable.setRowSorter(nodeSorter);

		MStudioTableUtils.applySelectionRenderers(nodeTable);

		MStudioTableUtils.setupSelectionClearOnEscape(nodeTable);
		MStudioTableUtils.setupImmediateCheckboxEdit(nodeTable);

		nodeFilterPanel = new JPanel();
		nodeFilterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
		nodeColumnFilters = new ArrayList<>();
		nodeListener = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				updateNodeFilters();
			}

			public void removeUpdate(DocumentEvent e) {
				updateNodeFilters();
			}

			public void changedUpdate(DocumentEvent e) {
				updateNodeFilters();
			}
		};
		rebuildFilterPanel(nodeFilterPanel, nodeTable, nodeTableModel, nodeColumnFilters, nodeListener);

		JScrollPane nodeScrollPane = new JScrollPane(nodeTable);
		nodeTab.add(nodeScrollPane, BorderLayout.CENTER);

		JPanel nodeBottomPanel = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);

		JButton btnNodeMap = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
		btnNodeMap.addActionListener(e -> showSelectedNodesOnMap());
		
		// "Select Pinned" Button for Node Table
		final JButton selectPinnedButtonNode = MStudioTableUtils.createSelectPinnedButton();
		MStudioTableUtils.bindSelectPinnedButton(selectPinnedButtonNode, nodeTable);

		JButton btnNodeFlows = new ButtonUtils().createActionButtonWithIcon("Show Detailed Node Flows", "node_flows.svg",
				24);
		btnNodeFlows.addActionListener(e -> showDetailedNodeFlows());

		JButton btnShowInNetworkEditor = new ButtonUtils()
	            .createActionButtonWithIcon("Show in Network Editor (Node Table)", "add_multiple_nodes.svg", 24);
	    btnShowInNetworkEditor.addActionListener(e -> showNodesInNetworkEditor());

		nodeBottomPanel.add(btnNodeMap);
		nodeBottomPanel.add(selectPinnedButtonNode);
		nodeBottomPanel.add(btnNodeFlows);
		nodeBottomPanel.add(btnShowInNetworkEditor);

		nodeTab.add(nodeBottomPanel, BorderLayout.SOUTH);

		addRightClickContextMenu(nodeTable);

		// Runs once, the first time this panel becomes showing, then removes itself. JTable places
		// its own header into the enclosing scroll pane when it is added to a displayable
		// hierarchy, so the composite header (table header above the filter row) is installed
		// afterwards on a later event, where it is not replaced.
		addHierarchyListener(new java.awt.event.HierarchyListener() {
			@Override
			public void hierarchyChanged(java.awt.event.HierarchyEvent e) {
				// Only a change of the showing state counts, and only the change to showing; other
				// hierarchy events are ignored.
				if ((e.getChangeFlags() & java.awt.event.HierarchyEvent.SHOWING_CHANGED) == 0)
					return;
				if (!isShowing())
					return;
				SwingUtilities.invokeLater(() -> {
					// --- LINK TABLE HEADER ---
					JPanel linkCompositeHeader = new JPanel(new BorderLayout());
					linkCompositeHeader.add(table.getTableHeader(), BorderLayout.CENTER);
					linkCompositeHeader.add(linkFilterPanel, BorderLayout.SOUTH);
					linkScrollPane.setColumnHeaderView(linkCompositeHeader);
					// First sizing of the filter fields; later column resizes and sorts keep them
					// aligned through the listeners at the end of the constructor.
					syncFilterWidths(table, columnFilters);

					// --- NODE TABLE HEADER ---
					JPanel nodeCompositeHeader = new JPanel(new BorderLayout());
					nodeCompositeHeader.add(nodeTable.getTableHeader(), BorderLayout.CENTER);
					nodeCompositeHeader.add(nodeFilterPanel, BorderLayout.SOUTH);
					nodeScrollPane.setColumnHeaderView(nodeCompositeHeader);
					syncFilterWidths(nodeTable, nodeColumnFilters);
				});
				removeHierarchyListener(this);
			}
		});

		// --- TABBED PANE SETUP ---
		tabbedPane = new JTabbedPane();
		// Tab order matters: switchToNodeTabAndSelect selects index 1 for the node tab.
		tabbedPane.addTab("Link Demand Analysis", linkTab);

		// Activate the Node Flow Analysis Tab
		tabbedPane.addTab("Node Flow Analysis", nodeTab);

		add(tabbedPane, BorderLayout.CENTER);

		// --- BOTTOM PANEL ---
		JPanel mainBotPanel = new JPanel(new BorderLayout());
		JPanel samplePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		samplePanel.add(new JLabel("Population Sample [%]:"));

		// Without an events layer the default multiplier of 10 gives 100 / 10 = 10 %, and the next
		// line turns it back into 10; with a layer, its stored percent wins, e.g. 25 % gives a
		// multiplier of 4.
		double initialPercent = (eventsLayer != null) ? eventsLayer.getSamplePercent() : (100.0 / scaleMultiplier);
		this.scaleMultiplier = 100.0 / initialPercent;

		// The lower bound of 0.0001 keeps the percent above zero, so the division in the change
		// listener always has a positive divisor; the upper bound of 100 gives a multiplier of 1.
		JSpinner sampleSpinner = new JSpinner(
				new SpinnerNumberModel(initialPercent, 0.0001d, 100.0d, 0.1d));
		sampleSpinner.setEditor(new JSpinner.NumberEditor(sampleSpinner, "0.####"));
		sampleSpinner.setEnabled(eventsLayer != null);
		samplePanel.add(sampleSpinner);
		mainBotPanel.add(samplePanel, BorderLayout.WEST);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnClose = new JButton("Close");
		// Closes whatever window hosts the panel; when the panel sits in no window the button does
		// nothing.
		btnClose.addActionListener(e -> {
			Window window = SwingUtilities.getWindowAncestor(this);
			if (window != null)
				window.dispose();
		});
		buttonPanel.add(btnClose);
		mainBotPanel.add(buttonPanel, BorderLayout.EAST);
		add(mainBotPanel, BorderLayout.SOUTH);

		// The multiplier is updated and the percent stored on the events layer before both tables
		// are refreshed, since their volume cells are computed from the multiplier on every read
		// and not cached. Example: entering 2 makes the multiplier 50, so a raw count of 3 shows
		// as 150.
		sampleSpinner.addChangeListener(e -> {
			double percent = (Double) sampleSpinner.getValue();
			this.scaleMultiplier = 100.0 / percent;
			if (eventsLayer != null)
				eventsLayer.setSamplePercent(percent);
			tableModel.fireTableDataChanged();
			nodeTableModel.fireTableDataChanged();
		});

		// Resizing a column changes only the margins, so the node filter fields are re-sized on
		// every margin change to stay under their columns.
		nodeTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnAdded(TableColumnModelEvent e) {
			}

			public void columnRemoved(TableColumnModelEvent e) {
			}

			public void columnMoved(TableColumnModelEvent e) {
			}

			public void columnMarginChanged(ChangeEvent e) {
				syncFilterWidths(nodeTable, nodeColumnFilters);
			}

			public void columnSelectionChanged(ListSelectionEvent e) {
			}
		});
		// After a sort the re-sizing is queued to a later event so it runs once the table has
		// finished handling the sort.
		nodeSorter.addRowSorterListener(e -> {
			if (e.getType() == RowSorterEvent.Type.SORTED)
				SwingUtilities.invokeLater(() -> syncFilterWidths(nodeTable, nodeColumnFilters));
		});

		table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnAdded(TableColumnModelEvent e) {
			}

			public void columnRemoved(TableColumnModelEvent e) {
			}

			public void columnMoved(TableColumnModelEvent e) {
			}

			public void columnMarginChanged(ChangeEvent e) {
				syncFilterWidths(table, columnFilters);
			}

			public void columnSelectionChanged(ListSelectionEvent e) {
			}
		});
		sorter.addRowSorterListener(e -> {
			if (e.getType() == RowSorterEvent.Type.SORTED)
				SwingUtilities.invokeLater(() -> syncFilterWidths(table, columnFilters));
		});
		
	}

	public EventsProcessing getEventsLayer() {
		return this.eventsLayer;
	}

	public Network getNetwork() {
		return this.network;
	}

	/**
	 * Returns a read-only view backed by the live set, so callers see later pin changes but cannot
	 * make them.
	 */
	public Set<Id<Link>> getHighlightedLinkIds() {
		return Collections.unmodifiableSet(highPriorityIds);
	}
	
	public Set<Id<Node>> getHighlightedNodeIds() {
		return Collections.unmodifiableSet(highPriorityNodeIds);
	}

	/**
	 * Index 1 is the node tab, the second one added in the constructor; the given ids replace all
	 * current node pins.
	 */
	public void switchToNodeTabAndSelect(Set<Id<Node>> nodeIds) {
		tabbedPane.setSelectedIndex(1);
		setSelectedNodes(nodeIds);
	}

	/**
	 * Sends the rows the user selected, not the pinned set, and passes null for the link list so
	 * the editor receives nodes only.
	 */
	private void showNodesInNetworkEditor() {
	    int[] rows = nodeTable.getSelectedRows();
	    if (rows.length == 0) {
	        JOptionPane.showMessageDialog(this, "No nodes selected.");
	        return;
	    }
	    List<Node> selectedNodes = new ArrayList<>();
	    for (int r : rows) {
	        int modelRow = nodeTable.convertRowIndexToModel(r);
	        Node n = nodeTableModel.getNodeAt(modelRow);
	        if (n != null) {
	        	selectedNodes.add(n);
	        }
	    }
	    if (panel != null && panel.getAppReference() != null) {
	        panel.getAppReference().showNetworkEditorDialog(selectedNodes, null);
	    } else {
	        JOptionPane.showMessageDialog(this, "Could not locate application window.");
	    }
	}
	
	/**
	 * Links first, then nodes; each call clears its own pin set, so passing null or an empty set
	 * for one kind unpins everything of that kind.
	 */
	public void setSelectedElements(Set<Id<Node>> nodeIds, Set<Id<Link>> linkIds) {
	    setSelectedLinks(linkIds);
	    setSelectedNodes(nodeIds);
	}
	
	/**
	 * Replaces the pinned links. With a non-empty set it also sorts the pin column descending,
	 * which puts checked rows on top because true sorts after false; with null or empty it clears
	 * the pins and leaves the current sort keys in place. The map selection is not changed here.
	 */
	public void setSelectedLinks(Set<Id<Link>> linkIds) {
		highPriorityIds.clear();
		if (linkIds != null && !linkIds.isEmpty()) {
			highPriorityIds.addAll(linkIds);
			sorter.setSortKeys(List.of(new RowSorter.SortKey(AnalysisTableModel.COL_SELECTED, SortOrder.DESCENDING)));
			sorter.sort();
		}
		if (tableModel != null)
			tableModel.fireTableDataChanged();
	}
	
	/**
	 * Same replacement rule as setSelectedLinks, applied to the node pins, node sorter and node
	 * model.
	 */
	public void setSelectedNodes(Set<Id<Node>> nodeIds) {
		highPriorityNodeIds.clear();
		if (nodeIds != null && !nodeIds.isEmpty()) {
			highPriorityNodeIds.addAll(nodeIds);
			nodeSorter.setSortKeys(List.of(new RowSorter.SortKey(NodeFlowTableModel.COL_SELECTED, SortOrder.DESCENDING)));
			nodeSorter.sort();
		}
		if (nodeTableModel != null) {
			nodeTableModel.fireTableDataChanged();
		}
	}

	/**
	 * Builds one filter per non-blank field and joins them with AND, so a row must match every
	 * filled field; when all fields are blank the row filter is removed. A field for which
	 * buildColumnFilter returns null adds no condition.
	 */
	private void updateNodeFilters() {
		List<RowFilter<Object, Object>> filters = new ArrayList<>();
		for (int i = 0; i < nodeColumnFilters.size(); i++) {
			String text = nodeColumnFilters.get(i).getText();
			if (text != null && !text.trim().isEmpty()) {
				// Filter field i sits over view column i, so it is mapped to its model column.
				int modelColumn = nodeTable.convertColumnIndexToModel(i);
				Class<?> columnClass = nodeTableModel.getColumnClass(modelColumn);
				RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, modelColumn, columnClass);
				if (columnFilter != null)
					filters.add(columnFilter);
			}
		}
		nodeSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
	}

	/**
	 * Resolves ids against this panel's network and drops ids it does not contain, so pins from
	 * another network never reach the map; a null network or id set gives an empty list. Order
	 * follows the set's iteration order.
	 */
	public List<Link> linksOfThisNetwork(Set<Id<Link>> ids) {
		List<Link> found = new ArrayList<>();
		if (network == null || ids == null)
			return found;
		for (Id<Link> id : ids) {
			Link link = network.getLinks().get(id);
			if (link != null)
				found.add(link);
		}
		return found;
	}

	public List<Node> nodesOfThisNetwork(Set<Id<Node>> ids) {
		List<Node> found = new ArrayList<>();
		if (network == null || ids == null)
			return found;
		for (Id<Node> id : ids) {
			Node node = network.getNodes().get(id);
			if (node != null)
				found.add(node);
		}
		return found;
	}

	/**
	 * Adds the selected rows to the node pins, never removing any, then rebuilds the map selection
	 * from all pins, while the zoom covers only the rows just selected. With no row selected it
	 * focuses every pinned node found in this network and leaves the map selection unchanged.
	 */
	private void showSelectedNodesOnMap() {
		int[] rows = nodeTable.getSelectedRows();
		List<Node> nodesToFocus = new ArrayList<>();

		if (rows.length > 0) {
			for (int r : rows) {
				int modelRow = nodeTable.convertRowIndexToModel(r);
				Node n = nodeTableModel.getNodeAt(modelRow);
				if (n != null) {
					highPriorityNodeIds.add(n.getId());
					nodesToFocus.add(n);
				}
			}
			panel.getSelectionModel().clearSelection();
			for (Node n : nodesOfThisNetwork(highPriorityNodeIds))
				panel.getSelectionModel().addNodeToSelection(n);
			nodeTableModel.fireTableDataChanged();
		} else {
			nodesToFocus.addAll(nodesOfThisNetwork(highPriorityNodeIds));
		}

		// Nothing to show: no listener notification and no zoom.
		if (nodesToFocus.isEmpty())
			return;

		panel.getSelectionModel().notifyListener();

		Envelope env = new Envelope();
		List<MStudioCoord> highlights = new ArrayList<>();
		for (Node n : nodesToFocus) {
			env.expandToInclude(n.getCoord().getX(), n.getCoord().getY());
			highlights.add(n.getCoord());
		}

		// A single node gives a zero-size envelope, so it is replaced by a box reaching 50 units
		// each way from the node; for a node at (1000, 2000) the box spans x 950 to 1050 and y
		// 1950 to 2050.
		if (!env.isNull()) {
			if (nodesToFocus.size() == 1) {
				Node node = nodesToFocus.get(0);
				env = new Envelope(node.getCoord().getX() - 50, node.getCoord().getX() + 50, node.getCoord().getY() - 50,
						node.getCoord().getY() + 50);
			}
			panel.zoomToMatsimEnvelope(env);
			panel.playPositionHighlight(highlights);
			panel.repaint();

			// The window holding this panel is brought forward; when the panel has no window, the
			// map's window is used instead.
			Window owner = SwingUtilities.getWindowAncestor(LinkAnalysisRunPanel.this);
			if (owner == null)
				owner = SwingUtilities.getWindowAncestor(panel);
			if (owner != null) {
				owner.toFront();
				owner.requestFocus();
			}
		}
	}

	/**
	 * Table model with one row per network node in id-string order, fixed at construction. Column
	 * 0 is the pin checkbox backed by highPriorityNodeIds; columns 2 and 3 total the node's
	 * transition volumes and passengers over the whole time range, scaled by the panel's
	 * multiplier.
	 */
	class NodeFlowTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
		private final LinkAnalysisRunPanel parentDialog;
		private final List<Node> nodes;
		public static final String[] BASE_COLUMN_NAMES = { "", "Node ID", "Total Volume", "Total Passengers" };
		public static final int COL_SELECTED = 0;

		public NodeFlowTableModel(LinkAnalysisRunPanel parentDialog, Network net) {
			this.parentDialog = parentDialog;
			// A copy of the node collection, so nodes added to the network later do not appear
			// until a new model is built.
			this.nodes = new ArrayList<>(net.getNodes().values());
			// Sorting by the id's string form gives lexical order, so for example "10" comes
			// before "9".
			this.nodes.sort(Comparator.comparing(n -> n.getId().toString()));
		}

		@Override
		public boolean isRowChecked(int modelRow) {
			return parentDialog.highPriorityNodeIds.contains(nodes.get(modelRow).getId());
		}

	/**
	 * While true, checkbox changes only update the pin set; the map is synced once when the bulk
	 * change ends.
	 */
	private boolean inBulkSelectionChange = false;

	@Override
	public void beginBulkSelectionChange() {
		inBulkSelectionChange = true;
	}

	@Override
	public void endBulkSelectionChange() {
		inBulkSelectionChange = false;
		// Sync once after bulk
		SwingUtilities.invokeLater(this::syncNodeSelectionToMap);
	}

	/**
	 * Rebuilds the map selection from scratch: it is cleared, then each node of this model whose
	 * id is pinned is added, so pins for ids outside the model are ignored.
	 */
	private void syncNodeSelectionToMap() {
		parentDialog.panel.getSelectionModel().clearSelection();
		for (Node n : nodes) {
			if (parentDialog.highPriorityNodeIds.contains(n.getId())) {
				parentDialog.panel.getSelectionModel().addNodeToSelection(n);
			}
		}
		parentDialog.panel.getSelectionModel().notifyListener();
		parentDialog.panel.repaint();
	}

	/**
	 * Updates the shared pin set and, outside a bulk change, queues a map sync for a later event,
	 * so the sync runs after the table's own edit handling.
	 */
	@Override
	public void setRowChecked(int modelRow, boolean checked) {
		Id<Node> nodeId = nodes.get(modelRow).getId();

		if (checked)
			parentDialog.highPriorityNodeIds.add(nodeId);
		else
			parentDialog.highPriorityNodeIds.remove(nodeId);

		if (!inBulkSelectionChange) {
			SwingUtilities.invokeLater(this::syncNodeSelectionToMap);
		}
	}

	public Node getNodeAt(int r) {
		return nodes.get(r);
	}

	@Override
	public int getRowCount() {
		return nodes.size();
	}

	@Override
	public int getColumnCount() {
		return BASE_COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int c) {
		return BASE_COLUMN_NAMES[c];
	}

	@Override
	public Class<?> getColumnClass(int c) {
		if (c == COL_SELECTED)
			return Boolean.class;
		// Column 1 is the node Id and every other column is an Integer total.
		return (c == 1) ? Id.class : Integer.class;
	}

	/**
	 * Totals are recomputed from the events layer on every call over the time range 0 to
	 * Double.MAX_VALUE, which is why a new multiplier only needs fireTableDataChanged. Example:
	 * transition counts 3 and 2 sum to 5 and with a multiplier of 10 show 50; without analyzed
	 * link volumes the cell is 0.
	 */
	@Override
	public Object getValueAt(int r, int c) {
		if (c == COL_SELECTED)
			return isRowChecked(r);

		Node n = nodes.get(r);
		if (c == 1)
			return n.getId();
		if (c == 2) {
			int sum = 0;
			if (eventsLayer != null && eventsLayer.isLinkVolumesAnalyzed()) {
				// Sum over all modes for this node
				sum = eventsLayer.getNodeTransitionVolumes(n, 0, Double.MAX_VALUE)
						.values().stream().mapToInt(Integer::intValue).sum();
			}
			return (int) Math.round(sum * parentDialog.scaleMultiplier);
		}
		if (c == 3) {
			int sum = 0;
			if (eventsLayer != null && eventsLayer.isLinkVolumesAnalyzed()) {
				// Sum over all modes for this node
				sum = eventsLayer.getNodeTransitionPassengers(n, 0, Double.MAX_VALUE)
						.values().stream().mapToInt(Integer::intValue).sum();
			}
			return (int) Math.round(sum * parentDialog.scaleMultiplier);
		}
		return 0;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == COL_SELECTED;
		}

		/**
		 * An edit toggles the pin through setRowChecked and refreshes just that row; only column 0
		 * is editable, so other columns never get here.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == COL_SELECTED) {
				setRowChecked(rowIndex, (Boolean) aValue);
				fireTableRowsUpdated(rowIndex, rowIndex);
			}
		}
	}

	/**
	 * Requires exactly one selected row and link volume results on the events layer; the dialog
	 * receives the multiplier as it is at this moment.
	 */
	private void showDetailedNodeFlows() {
		int[] rows = nodeTable.getSelectedRows();
		if (rows.length != 1) {
			JOptionPane.showMessageDialog(this, "Please select exactly ONE node to view flow details.",
					"Selection Error", JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		if (eventsLayer != null && eventsLayer.isLinkVolumesAnalyzed()) {
			int modelRow = nodeTable.convertRowIndexToModel(rows[0]);
			Node node = nodeTableModel.getNodeAt(modelRow);
			DialogNodeFlowVisualization flowDialog = new DialogNodeFlowVisualization(
					SwingUtilities.getWindowAncestor(this), node, panel, scaleMultiplier, eventsLayer);
			flowDialog.setVisible(true);
		} else {
			JOptionPane.showMessageDialog(this, "No event volume data found. Please run link volume analysis first.",
					"Missing Data", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Table model with one row per network link in id-string order, five fixed columns and then
	 * one column per dynamic total key. Column 0 is the pin checkbox backed by highPriorityIds;
	 * dynamic columns show scaled totals from the events layer or, failing that, from the link's
	 * numeric attribute of the same name.
	 */
	class AnalysisTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
		private final LinkAnalysisRunPanel parentDialog;
		private List<Link> links;
		private final QuavaRioPanel panel;
		public static final String[] BASE_COLUMN_NAMES = { "", "Link ID", "Length", "Capacity", "Modes" };
		public static final int COL_SELECTED = 0;
		/**
		 * Names of the dynamic columns in display order; its size is added to the five base
		 * columns in getColumnCount.
		 */
		private final List<String> dynamicKeys = new ArrayList<>();

		public AnalysisTableModel(LinkAnalysisRunPanel parentDialog, Network net, QuavaRioPanel panel) {
			this.parentDialog = parentDialog;
			this.panel = panel;
			this.links = new ArrayList<>(net.getLinks().values());
			this.links.sort(Comparator.comparing(l -> l.getId().toString()));
			refreshDynamicColumns();
		}

		@Override
		public boolean isRowChecked(int modelRow) {
			return parentDialog.highPriorityIds.contains(links.get(modelRow).getId());
		}

	private boolean inBulkSelectionChange = false;

	@Override
	public void beginBulkSelectionChange() {
		inBulkSelectionChange = true;
	}

	@Override
	public void endBulkSelectionChange() {
		inBulkSelectionChange = false;
		// Sync once after bulk
		SwingUtilities.invokeLater(this::syncLinkSelectionToMap);
	}

	/**
	 * Like the node version: clears the map selection, re-adds each link of this model whose id is
	 * pinned, then notifies listeners and repaints.
	 */
	private void syncLinkSelectionToMap() {
		panel.getSelectionModel().clearSelection();
		for (Link l : links) {
			if (parentDialog.highPriorityIds.contains(l.getId())) {
				panel.getSelectionModel().addLinkToSelection(l);
			}
		}
		panel.getSelectionModel().notifyListener();
		panel.repaint();
	}

	@Override
	public void setRowChecked(int modelRow, boolean checked) {
		Id<Link> linkId = links.get(modelRow).getId();

		if (checked)
			parentDialog.highPriorityIds.add(linkId);
		else
			parentDialog.highPriorityIds.remove(linkId);

		if (!inBulkSelectionChange) {
			SwingUtilities.invokeLater(this::syncLinkSelectionToMap);
		}
	}

		/**
		 * Collects candidate keys from the events layer and from every link's attributes (which
		 * must contain lowercase "total"), keeps those containing "total" in any case that do not
		 * start with "assign_", and orders them with "volume_total" first, then
		 * "passengers_total", then the rest. Example: {"b_total", "passengers_total",
		 * "volume_total", "assign_total"} becomes volume_total, passengers_total, b_total.
		 */
		public void refreshDynamicColumns() {
			List<String> oldKeys = new ArrayList<>(dynamicKeys);
			dynamicKeys.clear();
			java.util.Set<String> allKeys = new java.util.HashSet<>();

			if (eventsLayer != null) {
				java.util.Set<String> known = eventsLayer.getKnownDynamicLinkAttributesFromEvents();
				if (known != null)
					allKeys.addAll(known);
			}

			for (Link l : links) {
				for (String k : l.getAttributes().getAsMap().keySet()) {
					if (k.contains("total") && !k.startsWith("assign_"))
						allKeys.add(k);
				}
			}

			for (String key : allKeys) {
				if (key.toLowerCase().contains("total") && !key.startsWith("assign_"))
					dynamicKeys.add(key);
			}

			// The two named keys match case-insensitively; all other pairs use case-sensitive
			// compareTo, so uppercase names sort before lowercase ones.
			Collections.sort(dynamicKeys, (a, b) -> {
				if (a.equalsIgnoreCase("volume_total"))
					return -1;
				if (b.equalsIgnoreCase("volume_total"))
					return 1;
				if (a.equalsIgnoreCase("passengers_total"))
					return -1;
				if (b.equalsIgnoreCase("passengers_total"))
					return 1;
				return a.compareTo(b);
			});

			// Only a change in the key list fires a structure change, which makes JTable recreate
			// its columns; otherwise the columns stay and only cell values refresh.
			if (!oldKeys.equals(dynamicKeys))
				fireTableStructureChanged();
			else
				fireTableDataChanged();
		}

		public Link getLinkAt(int r) {
			return links.get(r);
		}

		@Override
		public int getRowCount() {
			return links.size();
		}

		@Override
		public int getColumnCount() {
			return BASE_COLUMN_NAMES.length + dynamicKeys.size();
		}

		@Override
		public String getColumnName(int c) {
			if (c < BASE_COLUMN_NAMES.length)
				return BASE_COLUMN_NAMES[c];
			return dynamicKeys.get(c - BASE_COLUMN_NAMES.length);
		}

		@Override
		public Class<?> getColumnClass(int c) {
			if (c == COL_SELECTED)
				return Boolean.class;
			if (c == 1)
				return Id.class;
			if (c == 2)
				return Double.class;
			if (c == 3)
				return Double.class;
			if (c == 4)
				return String.class;
			return Integer.class;
		}

		/**
		 * For dynamic columns the events layer is asked first for the total over the whole time
		 * range; only when it returns null is the link attribute used, and a missing or
		 * non-numeric attribute shows 0. Example: an event total of 37 at multiplier 10 shows 370;
		 * an attribute of 12.5 at multiplier 4 shows 50.
		 */
		@Override
		public Object getValueAt(int r, int c) {
			if (c == COL_SELECTED)
				return isRowChecked(r);

			Link l = links.get(r);
			if (c == 1)
				return l.getId();
			if (c == 2)
				return l.getLengthMeters();
			if (c == 3)
				return l.getFlowCapacity();
			if (c == 4)
				return String.join(",", l.getAllowedModes());

			String key = dynamicKeys.get(c - BASE_COLUMN_NAMES.length);

			if (eventsLayer != null) {
				Integer val = eventsLayer.getLinkVolumePerBinTypeAndTime(l.getId(), key, Double.MAX_VALUE);
				if (val != null)
					return (int) Math.round(val * parentDialog.scaleMultiplier);
			}

			Object attrObj = l.getAttributes().getAttribute(key);
			if (attrObj instanceof Number) {
				return (int) Math.round(((Number) attrObj).doubleValue() * parentDialog.scaleMultiplier);
			}
			return 0;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == COL_SELECTED;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == COL_SELECTED) {
				setRowChecked(rowIndex, (Boolean) aValue);
				fireTableRowsUpdated(rowIndex, rowIndex);
			}
		}
	}

	/**
	 * Same one-row rule as the node detail action, but the link is looked up before the check for
	 * event data.
	 */
	private void showDetailedView() {
		int[] rows = table.getSelectedRows();
		if (rows.length != 1) {
			JOptionPane.showMessageDialog(this, "Please select exactly ONE link to view details.", "Selection Error",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		int modelRow = table.convertRowIndexToModel(rows[0]);
		Link selectedLink = tableModel.getLinkAt(modelRow);

		if (eventsLayer != null && eventsLayer.isLinkVolumesAnalyzed()) {
			DialogLinkAnalysisTableDetails detailsDialog = new DialogLinkAnalysisTableDetails(
					SwingUtilities.getWindowAncestor(this), selectedLink, panel, scaleMultiplier, eventsLayer);
			detailsDialog.setVisible(true);
		} else {
			JOptionPane.showMessageDialog(this, "No event volume data found. Please run link volume analysis first.",
					"Missing Data", JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Can be called from any thread: off the event dispatch thread it queues itself there and
	 * returns. Only the link filter row is rebuilt; the node columns are fixed, so the node model
	 * just refreshes its values.
	 */
	public void refreshData() {
		if (SwingUtilities.isEventDispatchThread()) {
			// Step 1: Update the data model
			tableModel.refreshDynamicColumns();
			nodeTableModel.fireTableDataChanged();

			// Step 2: Rebuild and re-sync the filters since the column count may have changed
			if (linkFilterPanel != null) {
				rebuildFilterPanel(linkFilterPanel, table, tableModel, columnFilters, linkListener);
				syncFilterWidths(table, columnFilters);
			}
		} else {
			SwingUtilities.invokeLater(this::refreshData);
		}
	}

	/**
	 * Sends the selected links, not the pinned ones, with null for nodes; nothing is pinned or
	 * selected on the map.
	 */
	private void showInNetworkEditor() {
		int[] rows = table.getSelectedRows();
		if (rows.length == 0) {
			JOptionPane.showMessageDialog(this, "No links selected.");
			return;
		}
		List<Link> selectedLinks = new ArrayList<>();
		for (int r : rows) {
			int modelRow = table.convertRowIndexToModel(r);
			Link l = tableModel.getLinkAt(modelRow);
			if (l != null)
				selectedLinks.add(l);
		}
		// Ask parent to open editor directly
		if (panel != null && panel.getAppReference() != null) {
			panel.getAppReference().showNetworkEditorDialog(null, selectedLinks);
		} else {
			// Fallback for safety
			JOptionPane.showMessageDialog(this, "Could not locate application window.");
		}
	}

	/**
	 * Ranks links by volume-to-capacity ratio, using the scaled "volume_total" over the whole time
	 * range, and pins the ten highest. Links with a capacity of 0 or less, or with no or zero
	 * volume, are skipped. Example: a raw volume of 150 at multiplier 10 gives 1500, which over a
	 * capacity of 1000 is a ratio of 1.5.
	 */
	private void highlightTopBottlenecks() {
		if (eventsLayer != null && eventsLayer.isLinkVolumesAnalyzed()) {
			Map<Id<Link>, Double> vcRatios = new HashMap<>();
			for (int i = 0; i < tableModel.getRowCount(); i++) {
				Link link = tableModel.getLinkAt(i);
				double capacity = link.getFlowCapacity();
				if (capacity <= 0)
					continue;
				Integer volume = null;
				if (eventsLayer != null)
					volume = eventsLayer.getLinkVolumePerBinTypeAndTime(link.getId(), "volume_total",
							Double.MAX_VALUE);
				if (volume != null && volume > 0) {
					double scaledVolume = volume * scaleMultiplier;
					vcRatios.put(link.getId(), scaledVolume / capacity);
				}
			}
			if (vcRatios.isEmpty()) {
				JOptionPane.showMessageDialog(this,
						"No congestion found. Volumes are zero or capacities are missing.", "No Bottlenecks",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// The ranking is collected into a set, so table order comes from the pin sort in
			// setSelectedLinks, not from the ratio; fewer than ten links are pinned when fewer
			// have a ratio.
			Set<Id<Link>> worstLinks = vcRatios.entrySet().stream()
					.sorted((e1, e2) -> Double.compare(e2.getValue(), e1.getValue())).limit(10)
					.map(Map.Entry::getKey).collect(Collectors.toSet());
			setSelectedLinks(worstLinks);
			JOptionPane.showMessageDialog(this, "Top " + worstLinks.size()
					+ " bottlenecks found.\nThey are highlighted in yellow and sorted to the top of the table.",
					"Bottlenecks Identified", JOptionPane.INFORMATION_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(this,
					"No event volume data found. Make sure events are loaded with 'Analyze Link Volumes' enabled.",
					"Missing Data", JOptionPane.WARNING_MESSAGE);
		}
	}
	
	// Passes the selected links to the comparison table dialog
	private void openComparisonTable() {
	    // Without comparison data nothing opens. An empty selection is passed on as an empty list,
	    // and the fallback dialog then gets no preset links.
	    if (!panel.getNetworkComparisonManager().hasData()) {
	        JOptionPane.showMessageDialog(this, "No network comparison data available.\nPlease run a comparison first.");
	        return;
	    }

	    // 1. Get selected rows in THIS table
	    int[] rows = table.getSelectedRows();
	    List<Link> selectedLinks = new ArrayList<>();
	    
	    if (rows.length > 0) {
	        for (int r : rows) {
	            int modelRow = table.convertRowIndexToModel(r);
	            Link l = tableModel.getLinkAt(modelRow);
	            if (l != null) selectedLinks.add(l);
	        }
	    }

	    // 2. Open the Dialog
	    Window owner = SwingUtilities.getWindowAncestor(this);
	    if (owner == null)
	        owner = SwingUtilities.getWindowAncestor(panel);

	    // Check if we can pass data to the table
	    if (owner instanceof QuavaRioGuiApp) {
	        // Call the method in QuavaRioGuiApp
	        ((QuavaRioGuiApp) owner).showNetworkComparisonTableDialog(selectedLinks);
	        
	    } else {
	        // --- FALLBACK ---
	        Network diffNet = panel.getNetworkComparisonManager().getComparisonNetwork();
	        EditorDialogNetworkComparisonTable comparisonDialog = new EditorDialogNetworkComparisonTable(owner, diffNet,
	                panel);
	        
	        if (!selectedLinks.isEmpty()) {
	            comparisonDialog.setSelectedLinks(selectedLinks);
	        }
	        
	        comparisonDialog.setVisible(true);
	    }
	}

	// Context menu
	private void addRightClickContextMenu(JTable table) {
		// On a right press, an unselected row under the cursor becomes the only selection, while a
		// press on an already selected row keeps a multi-row selection. The menu appears only when
		// at least one row is selected, and carries the view column under the cursor (-1 outside
		// any column) as the "clickedColumn" client property for the shared menu items.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (!SwingUtilities.isRightMouseButton(e))
					return;

				int row = table.rowAtPoint(e.getPoint());
				if (row >= 0) {
					if (!table.isRowSelected(row)) {
						table.setRowSelectionInterval(row, row);
					}
				}

				if (table.getSelectedRowCount() > 0) {
					JPopupMenu popup = new JPopupMenu();
					popup.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
					MStudioTableUtils.addStandardContextMenuItems(popup, table);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
	}

	/**
	 * Link counterpart of showSelectedNodesOnMap: selected rows are added to the pins, the map
	 * selection is rebuilt from all pins found in this network, and the zoom covers the selected
	 * links, or every pinned link when nothing is selected.
	 */
	private void showSelectedOnMap() {
		int[] rows = table.getSelectedRows();
		List<Link> linksToFocus = new ArrayList<>();
		if (rows.length > 0) {
			for (int r : rows) {
				int modelRow = table.convertRowIndexToModel(r);
				Link l = tableModel.getLinkAt(modelRow);
				if (l != null) {
					highPriorityIds.add(l.getId());
					linksToFocus.add(l);
				}
			}
			panel.getSelectionModel().clearSelection();
			for (Link l : linksOfThisNetwork(highPriorityIds))
				panel.getSelectionModel().addLinkToSelection(l);
			tableModel.fireTableDataChanged();
		} else {
			linksToFocus.addAll(linksOfThisNetwork(highPriorityIds));
		}

		if (linksToFocus.isEmpty())
			return;
		panel.getSelectionModel().notifyListener();

		// The envelope spans both end nodes of each link, so a single link normally already gives
		// a box of some size, unlike the single-node case; the highlights use each link's own
		// coordinate.
		Envelope env = new Envelope();
		List<MStudioCoord> highlights = new ArrayList<>();
		for (Link l : linksToFocus) {
			env.expandToInclude(l.getFromNode().getCoord().getX(), l.getFromNode().getCoord().getY());
			env.expandToInclude(l.getToNode().getCoord().getX(), l.getToNode().getCoord().getY());
			highlights.add(l.getCoord());
		}
		if (!env.isNull()) {
			panel.zoomToMatsimEnvelope(env);
			panel.playPositionHighlight(highlights);
			panel.repaint();
			Window owner = SwingUtilities.getWindowAncestor(LinkAnalysisRunPanel.this);
			if (owner == null)
				owner = SwingUtilities.getWindowAncestor(panel);
			if (owner != null) {
				owner.toFront();
				owner.requestFocus();
			}
		}
	}

	private RowFilter<Object, Object> createNumericFilter(String text, int column) {
		return MStudioTableUtils.createNumericFilter(text, column);
	}

	/**
	 * Same AND-combination as updateNodeFilters, for the link table; since dynamic columns can
	 * come and go, each field is mapped through the current column model on every call.
	 */
	private void updateFilters() {
		List<RowFilter<Object, Object>> filters = new ArrayList<>();
		for (int i = 0; i < columnFilters.size(); i++) {
			String text = columnFilters.get(i).getText();
			if (text != null && !text.trim().isEmpty()) {
				// Filter field i sits over view column i, so it is mapped to its model column.
				int modelColumn = table.convertColumnIndexToModel(i);
				Class<?> columnClass = tableModel.getColumnClass(modelColumn);
				RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, modelColumn, columnClass);
				if (columnFilter != null)
					filters.add(columnFilter);
			}
		}
		sorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
	}

	private void rebuildFilterPanel(JPanel container, JTable table, AbstractTableModel model,
			List<JTextField> filters, DocumentListener listener) {
		MStudioTableUtils.rebuildFilterPanel(container, table, model, filters, listener);
	}

	/**
	 * Fixes each filter field's minimum, preferred and maximum size to its view column's width and
	 * a height of 24, so the filter row lines up under the header. It does nothing while the field
	 * count differs from the column count, such as after a structure change before refreshData
	 * rebuilds the fields. All fields are expected to share one parent, taken from the first
	 * field, which is revalidated once.
	 */
	private void syncFilterWidths(JTable table, List<JTextField> filters) {
		if (table.getColumnCount() != filters.size() || table.getTableHeader() == null)
			return;
		int filterHeight = 24;
		for (int i = 0; i < table.getColumnCount(); i++) {
			int colWidth = table.getColumnModel().getColumn(i).getWidth();
			JTextField filterField = filters.get(i);
			Dimension size = new Dimension(colWidth, filterHeight);
			filterField.setMinimumSize(size);
			filterField.setPreferredSize(size);
			filterField.setMaximumSize(size);
		}
		JPanel parent = (JPanel) filters.get(0).getParent();
		parent.revalidate();
		parent.repaint();
	}

}
