/*
 * Shows the DRT data loaded for each mode in a window with one outer tab per mode. Each mode tab
 * holds a dashboard plus checkbox tables of zones, OD flows and raw CSV legs. Each ModePanel keeps
 * three highlight sets that back the checkbox column of its tables. Checking rows, the Show on Map
 * buttons and the drill-down buttons push those sets into the map's SelectionModel through
 * syncSelectionToMap, while the outer dialog's syncFromMapSelection and setSelected methods carry
 * map picks back into the sets. Text fields above each table's columns become RowFilters on that
 * table's sorter, and the tables are rebuilt from the layer manager whenever its grouping or
 * filters change.
 */
package de.quavario.studio.drtFromCsv;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.SelectionModel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager.DrtFlow;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager.DrtLeg;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager.DrtLegFilter;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager.DrtZone;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

/**
 * Frame holding one ModePanel per registry mode, keyed by layer id; the outer methods route
 * selection and refresh calls to the right panel.
 */
public class EditorDialogDrt extends JFrame {
	private static final long serialVersionUID = 1L;

	private final QuavaRioPanel networkPanel;
	private final JFrame parentFrame;
	/**
	 * Source of the loaded modes and of the active layer id, which both this dialog and its panels
	 * write when the user changes tab or pushes a selection.
	 */
	private final DrtDataRegistry registry;

	// Outer tab strip: one tab per loaded DRT mode (registry order).
	private final JTabbedPane modeTabs;
	/**
	 * Insertion order equals tab order, so a layer id's position in keySet() is its tab index;
	 * selectLayer and rebuildModeTabs depend on that.
	 */
	private final Map<String, ModePanel> modePanels = new LinkedHashMap<>();

	// Set while syncSelectionToMap writes the SelectionModel, so that
	// syncFromMapSelection does not re-enter.
	private boolean pushingSelectionToMap = false;

	public EditorDialogDrt(JFrame parent, QuavaRioPanel networkPanel) {
		super("DRT Viewer");
		this.parentFrame = parent;
		this.networkPanel = networkPanel;
		this.registry = networkPanel.getDrtDataRegistry();

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setSize(1280, 860);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));

		modeTabs = new JTabbedPane();
		// The tabs are built before the change listener below is attached, so filling the strip
		// during construction does not write an active layer id into the registry.
		rebuildModeTabs();
		add(modeTabs, BorderLayout.CENTER);

		// Keeps the registry's active layer in step with the tab the user picks; the placeholder
		// tab shown when no modes exist yields null here and changes nothing.
		modeTabs.addChangeListener(e -> {
			ModePanel current = selectedModePanel();
			if (current != null) {
				registry.setActiveLayerId(current.mode.getLayerId());
			}
		});

		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(e -> this.dispose());
		bottomPanel.add(closeButton);
		add(bottomPanel, BorderLayout.SOUTH);

		// Closing through the window frame unchecks every row in every mode, so the checkbox
		// columns repaint empty.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				for (ModePanel p : modePanels.values()) {
					p.clearHighlights();
				}
			}
		});

		// The filter rows are built only once the frame is shown and laid out, because
		// restoreHeaderPanel needs each table to already sit inside its scroll pane.
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				SwingUtilities.invokeLater(() -> {
					for (ModePanel p : modePanels.values()) {
						p.restoreAllHeaderPanels();
					}
				});
			}
		});

		// Deferred to a later event so the columns have real widths when the filter fields are
		// sized to them.
		SwingUtilities.invokeLater(() -> {
			for (ModePanel p : modePanels.values()) {
				p.syncAllFilterWidths();
			}
		});

		UIUtils.addCloseOnWShortcut(this);
	}

	/** Rebuilds the outer tab strip from the registry, preserving the active layer. */
	public final void rebuildModeTabs() {
		// Read before removeAll so the previously active mode can be reselected once the tabs are
		// recreated.
		String active = registry.getActiveLayerId();
		modeTabs.removeAll();
		modePanels.clear();

		for (DrtDataRegistry.DrtMode mode : registry.getModes()) {
			ModePanel panel = new ModePanel(mode);
			modePanels.put(mode.getLayerId(), panel);
			modeTabs.addTab(mode.getName(), panel);
		}

		// With no modes a plain label tab is shown; it is not a ModePanel, so selectedModePanel
		// returns null and the selection methods do nothing for it.
		if (modePanels.isEmpty()) {
			JLabel empty = new JLabel(
					"No DRT legs loaded. Use File \u25B8 Import \u25B8 Load DRT Legs CSV\u2026", SwingConstants.CENTER);
			modeTabs.addTab("DRT", empty);
			return;
		}

		if (active != null && modePanels.containsKey(active)) {
			// Converts the layer id to its tab index through the map's key order, which matches
			// the order addTab was called in.
			modeTabs.setSelectedIndex(new ArrayList<>(modePanels.keySet()).indexOf(active));
		}
	}

	/** Re-derives every per-mode tab from its manager. */
	public void refreshAll() {
		// Each panel rebuilds its three table models and dashboard from its own manager.
		for (ModePanel p : modePanels.values()) {
			p.reloadFromManager();
		}
	}

	/** Selects the tab for the given layer id, rebuilding the tabs if it is missing. */
	public void selectLayer(String layerId) {
		// A missing id triggers one rebuild; if the id is still absent afterwards, indexOf returns
		// -1 and the current tab stays selected.
		if (!modePanels.containsKey(layerId)) {
			rebuildModeTabs();
		}
		List<String> ids = new ArrayList<>(modePanels.keySet());
		int idx = ids.indexOf(layerId);
		if (idx >= 0) {
			modeTabs.setSelectedIndex(idx);
		}
	}

	/**
	 * Pulls the current map selection into the active tab's lists, unless the
	 * selection is currently being pushed from this dialog.
	 */
	public void syncFromMapSelection() {
		if (pushingSelectionToMap) {
			return;
		}
		ModePanel p = selectedModePanel();
		if (p != null) {
			p.syncFromMapSelection();
		}
	}

	/**
	 * The map selection may span every loaded mode, so each item is routed to the
	 * tab of its owning mode, and the first touched tab is selected.
	 */
	public void setSelectedZonesAndFlows(Collection<DrtZone> zones, Collection<DrtFlow> flows) {
		// Each zone and flow is matched to a panel by identity of its owning manager, so an item
		// belongs to exactly the panel whose manager created it. Panels that receive nothing keep
		// their current highlights.
		ensureTabsForAllModes();
		String firstTouched = null;
		for (Map.Entry<String, ModePanel> e : modePanels.entrySet()) {
			ModePanel p = e.getValue();
			List<DrtZone> myZones = new ArrayList<>();
			if (zones != null) {
				for (DrtZone z : zones) {
					if (z.owner() == p.manager) {
						myZones.add(z);
					}
				}
			}
			List<DrtFlow> myFlows = new ArrayList<>();
			if (flows != null) {
				for (DrtFlow f : flows) {
					// A flow is routed by the owner of its from zone.
					if (f.from().owner() == p.manager) {
						myFlows.add(f);
					}
				}
			}
			// Only the first panel that received items, in tab order, is brought to the front
			// afterwards.
			if (!myZones.isEmpty() || !myFlows.isEmpty()) {
				p.applyZoneAndFlowSelection(myZones, myFlows);
				if (firstTouched == null) {
					firstTouched = e.getKey();
				}
			}
		}
		if (firstTouched != null) {
			selectLayer(firstTouched);
		}
	}

	/** Same as {@link #setSelectedZonesAndFlows} for raw leg picks. */
	public void setSelectedRawLegs(Collection<DrtLeg> legs) {
		// Unlike setSelectedZonesAndFlows, a null or empty pick returns before the tabs are
		// checked or rebuilt.
		if (legs == null || legs.isEmpty()) {
			return;
		}
		ensureTabsForAllModes();
		String firstTouched = null;
		for (Map.Entry<String, ModePanel> e : modePanels.entrySet()) {
			ModePanel p = e.getValue();
			List<DrtLeg> mine = new ArrayList<>();
			for (DrtLeg l : legs) {
				if (l.owner() == p.manager) {
					mine.add(l);
				}
			}
			if (mine.isEmpty()) {
				continue;
			}
			p.applyRawLegSelection(mine);
			if (firstTouched == null) {
				firstTouched = e.getKey();
			}
		}
		if (firstTouched != null) {
			selectLayer(firstTouched);
		}
	}

	private void ensureTabsForAllModes() {
		// Compares only the number of panels with the number of modes; a rebuild recreates all
		// panels and drops their highlight sets.
		if (modePanels.size() != registry.getModes().size()) {
			rebuildModeTabs();
		}
	}

	private ModePanel selectedModePanel() {
		// Returns null while the placeholder label tab is selected.
		Component c = modeTabs.getSelectedComponent();
		return (c instanceof ModePanel) ? (ModePanel) c : null;
	}

	/**
	 * One mode's full editor: the dashboard plus the Zones/Flows/Raw Legs tabs
	 * with their sorter, filter and selection state.
	 */
	private class ModePanel extends JPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * Index 0 of the inner tabs is the dashboard, so the three tables sit at 1, 2 and 3 in the
		 * order the constructor adds them.
		 */
		private static final int TAB_ZONES = 1;
		private static final int TAB_FLOWS = 2;
		private static final int TAB_RAW_LEGS = 3;

		private final DrtDataRegistry.DrtMode mode;
		/**
		 * The layer manager supplies zones, flows, filtered legs, headers, group keys and counts;
		 * every table model reads from it.
		 */
		private final DrtLegsLayerManager manager;
		private final JTabbedPane innerTabs;

		private JTable zonesTable;
		private ZonesTableModel zonesTableModel;
		private TableRowSorter<ZonesTableModel> zonesSorter;
		private List<JTextField> zoneColumnFilters;
		private JLabel zonesInfoLabel;

		private JTable flowsTable;
		private FlowsTableModel flowsTableModel;
		private TableRowSorter<FlowsTableModel> flowsSorter;
		private List<JTextField> flowColumnFilters;
		private JLabel flowsInfoLabel;

		private JTable rawLegsTable;
		private RawLegsTableModel rawLegsTableModel;
		private TableRowSorter<RawLegsTableModel> rawLegsSorter;
		private List<JTextField> rawLegsColumnFilters;
		private JLabel rawLegsInfoLabel;

		private DrtDashboardPanel dashboard;

		/**
		 * The checked state of each table lives here rather than in the models. Models are
		 * replaced on every reload while these sets persist, and syncSelectionToMap copies all
		 * three sets into the map selection.
		 */
		private final java.util.Set<DrtZone> highlightedZones = new java.util.HashSet<>();
		private final java.util.Set<DrtFlow> highlightedFlows = new java.util.HashSet<>();
		private final java.util.Set<DrtLeg> highlightedRawLegs = new java.util.HashSet<>();

		/**
		 * The three create methods assign the info labels, tables, sorters and filter lists;
		 * updateActiveFiltersLabel runs last so all three labels get text.
		 */
		ModePanel(DrtDataRegistry.DrtMode mode) {
			this.mode = mode;
			this.manager = mode.getLegs();
			setLayout(new BorderLayout());

			innerTabs = new JTabbedPane();
			dashboard = new DrtDashboardPanel(mode);
			innerTabs.addTab("Aggregated Statistics", dashboard);
			innerTabs.addTab("DRT Zones", createZonesPanel());
			innerTabs.addTab("DRT OD Flows", createFlowsPanel());
			innerTabs.addTab("Raw DRT Legs (CSV)", createRawLegsPanel());
			add(innerTabs, BorderLayout.CENTER);

			updateActiveFiltersLabel();
		}

		/**
		 * The tables are told their data changed so the checkbox column repaints unchecked.
		 */
		void clearHighlights() {
			highlightedZones.clear();
			highlightedFlows.clear();
			highlightedRawLegs.clear();
			if (zonesTableModel != null)
				zonesTableModel.fireTableDataChanged();
			if (flowsTableModel != null)
				flowsTableModel.fireTableDataChanged();
			if (rawLegsTableModel != null)
				rawLegsTableModel.fireTableDataChanged();
		}

		/**
		 * Rebuilds the header plus filter row of all three tables, then resizes the fields to the
		 * columns.
		 */
		void restoreAllHeaderPanels() {
			restoreHeaderPanel(rawLegsTable, rawLegsColumnFilters, e -> updateRawLegsFilter());
			restoreHeaderPanel(flowsTable, flowColumnFilters, e -> updateFlowsFilter());
			restoreHeaderPanel(zonesTable, zoneColumnFilters, e -> updateZonesFilter());
			syncAllFilterWidths();
		}

		void syncAllFilterWidths() {
			syncFilterWidths(zonesTable, zoneColumnFilters);
			syncFilterWidths(flowsTable, flowColumnFilters);
			syncFilterWidths(rawLegsTable, rawLegsColumnFilters);
		}

		// ==========================================
		// PANEL CREATION
		// ==========================================

		private JPanel createZonesPanel() {
			// Builds the zones tab: an info strip on top, the checkbox table in the centre and
			// action buttons below.
			JPanel panel = new JPanel(new BorderLayout(5, 5));
			zonesInfoLabel = new JLabel();
			panel.add(createFilterInfoPanel(zonesInfoLabel), BorderLayout.NORTH);

			List<DrtZone> zones = new ArrayList<>(manager.getZones());
			zonesTableModel = new ZonesTableModel(zones);
			zonesTable = new JTable(zonesTableModel);
			// Auto-resize is off so columns keep their own widths and scroll horizontally; the
			// filter fields are sized from those widths.
			zonesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			zonesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			zonesTable.setCellSelectionEnabled(true);

			// Column 0 is the checkbox column that every model reports as Boolean and backs with
			// the highlight sets.
			MStudioTableUtils.applyPinHeaderRenderer(zonesTable, 0, "Pinned");
			MStudioTableUtils.setupColumnFormatMenu(zonesTable, ZonesTableModel.BASE_COLUMN_NAMES.length);
			addRightClickListener(zonesTable);
			MStudioTableUtils.applySelectionRenderers(zonesTable);

			MStudioTableUtils.setupSelectionClearOnEscape(zonesTable);
			MStudioTableUtils.setupImmediateCheckboxEdit(zonesTable);

			zonesSorter = new TableRowSorter<>(zonesTableModel);
			zonesTable.setRowSorter(zonesSorter);
			// Starts empty and is handed to restoreHeaderPanel later; until its size matches the
			// column count, syncFilterWidths leaves it alone.
			zoneColumnFilters = new ArrayList<>();
			panel.add(new JScrollPane(zonesTable), BorderLayout.CENTER);

			// Resizing a column re-sizes the matching filter field.
			zonesTable.getColumnModel().addColumnModelListener(createColumnSyncListener(zonesTable, zoneColumnFilters));
			SwingUtilities.invokeLater(() -> syncFilterWidths(zonesTable, zoneColumnFilters));

			JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);

			JButton configButton = new ButtonUtils().createActionButtonWithIcon(
					"Configure Zoning, Grouping & Filters", "configure.svg", 24);
			configButton.addActionListener(e -> openConfigDialogAction());
			JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg",
					24);
			showOnMapButton.addActionListener(e -> showZonesOnMap());
			JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
			MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, zonesTable);
			JButton showFlowsButton = new ButtonUtils().createActionButtonWithIcon(
					"Show OD flows belonging to this zone", "tripsCSV.svg", 24);
			showFlowsButton.setToolTipText("Highlight flows connected to the selected zone (single selection only)");
			// Requires exactly one selected zone; see showODFlowsForSelectedZone.
			showFlowsButton.addActionListener(e -> showODFlowsForSelectedZone());

			buttonPanel.add(configButton);
			buttonPanel.add(showOnMapButton);
			buttonPanel.add(selectPinnedButton);
			buttonPanel.add(showFlowsButton);

			panel.add(buttonPanel, BorderLayout.SOUTH);
			return panel;
		}

		private JPanel createFlowsPanel() {
			JPanel panel = new JPanel(new BorderLayout(5, 5));
			flowsInfoLabel = new JLabel();
			panel.add(createFilterInfoPanel(flowsInfoLabel), BorderLayout.NORTH);

			// Copied into a new list so the model holds its own snapshot of the manager's flows.
			List<DrtFlow> flows = new ArrayList<>(manager.getFlows());
			flowsTableModel = new FlowsTableModel(flows);
			flowsTable = new JTable(flowsTableModel);
			flowsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			flowsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			flowsTable.setCellSelectionEnabled(true);

			MStudioTableUtils.applyPinHeaderRenderer(flowsTable, 0, "Pinned");
			MStudioTableUtils.setupColumnFormatMenu(flowsTable, FlowsTableModel.BASE_COLUMN_NAMES.length);
			addRightClickListener(flowsTable);
			MStudioTableUtils.applySelectionRenderers(flowsTable);

			MStudioTableUtils.setupSelectionClearOnEscape(flowsTable);
			MStudioTableUtils.setupImmediateCheckboxEdit(flowsTable);

			flowsSorter = new TableRowSorter<>(flowsTableModel);
			flowsTable.setRowSorter(flowsSorter);
			flowColumnFilters = new ArrayList<>();
			panel.add(new JScrollPane(flowsTable), BorderLayout.CENTER);

			flowsTable.getColumnModel().addColumnModelListener(createColumnSyncListener(flowsTable, flowColumnFilters));
			SwingUtilities.invokeLater(() -> syncFilterWidths(flowsTable, flowColumnFilters));

			JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);

			JButton configButton = new ButtonUtils().createActionButtonWithIcon(
					"Configure Zoning, Grouping & Filters", "configure.svg", 24);
			configButton.addActionListener(e -> openConfigDialogAction());
			JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg",
					24);
			showOnMapButton.addActionListener(e -> showFlowsOnMap());
			JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
			MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, flowsTable);
			JButton showLegsButton = new ButtonUtils().createActionButtonWithIcon(
					"Show raw legs belonging to this OD flow", "tripsCSV.svg", 24);
			showLegsButton.setToolTipText("Highlight raw legs matching the selected OD flow (single selection only)");
			showLegsButton.addActionListener(e -> showRawLegsForSelectedFlow());

			buttonPanel.add(configButton);
			buttonPanel.add(showOnMapButton);
			buttonPanel.add(selectPinnedButton);
			buttonPanel.add(showLegsButton);

			panel.add(buttonPanel, BorderLayout.SOUTH);
			return panel;
		}

		private JPanel createRawLegsPanel() {
			JPanel panel = new JPanel(new BorderLayout(5, 5));
			rawLegsInfoLabel = new JLabel();
			panel.add(createFilterInfoPanel(rawLegsInfoLabel), BorderLayout.NORTH);

			// Uses the manager's filtered legs, the same list showRawLegsForSelectedFlow searches,
			// so drill-down results are rows of this table.
			List<DrtLeg> rawLegs = manager.getFilteredLegs();
			String[] headers = manager.getHeaders();
			rawLegsTableModel = new RawLegsTableModel(rawLegs, headers);

			rawLegsTable = new JTable(rawLegsTableModel);
			rawLegsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			rawLegsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			rawLegsTable.setCellSelectionEnabled(true);

			MStudioTableUtils.applyPinHeaderRenderer(rawLegsTable, 0, "Pinned");
			// The raw table's columns come from the CSV headers, so the base column count is taken
			// from the model instead of a fixed array.
			MStudioTableUtils.setupColumnFormatMenu(rawLegsTable, rawLegsTable.getModel().getColumnCount());
			addRightClickListener(rawLegsTable);
			MStudioTableUtils.applySelectionRenderers(rawLegsTable);

			MStudioTableUtils.setupSelectionClearOnEscape(rawLegsTable);
			MStudioTableUtils.setupImmediateCheckboxEdit(rawLegsTable);

			rawLegsSorter = new TableRowSorter<>(rawLegsTableModel);
			rawLegsTable.setRowSorter(rawLegsSorter);
			rawLegsColumnFilters = new ArrayList<>();

			panel.add(new JScrollPane(rawLegsTable), BorderLayout.CENTER);

			rawLegsTable.getColumnModel()
					.addColumnModelListener(createColumnSyncListener(rawLegsTable, rawLegsColumnFilters));
			SwingUtilities.invokeLater(() -> syncFilterWidths(rawLegsTable, rawLegsColumnFilters));

			JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
			JButton configButton = new ButtonUtils().createActionButtonWithIcon(
					"Configure Zoning, Grouping & Filters", "configure.svg", 24);
			configButton.addActionListener(e -> openConfigDialogAction());
			buttonPanel.add(configButton);

			JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg",
					24);
			showOnMapButton.setToolTipText("Highlight selected DRT legs on the map (origin/destination)");
			showOnMapButton.addActionListener(e -> showRawLegsOnMap());
			buttonPanel.add(showOnMapButton);

			JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
			MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, rawLegsTable);
			buttonPanel.add(selectPinnedButton);

			panel.add(buttonPanel, BorderLayout.SOUTH);

			return panel;
		}

		/**
		 * Shared top strip: a fixed bold caption on the left and the per-table label, filled by
		 * updateActiveFiltersLabel, in the centre.
		 */
		private JPanel createFilterInfoPanel(JLabel labelToUse) {
			JPanel infoPanel = new JPanel(new BorderLayout());
			infoPanel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY), BorderFactory.createEmptyBorder(5, 10, 5, 10)));
			infoPanel.add(new JLabel("<html><b>Mode data settings:</b></html>"), BorderLayout.WEST);
			infoPanel.add(labelToUse, BorderLayout.CENTER);
			return infoPanel;
		}

		/**
		 * Builds one HTML summary of the manager's grouping, time linking and filters. For
		 * example, groups [mode, purpose], time linking on and no filters give "[Grouped by:
		 * mode+purpose] [Time Linked]". Empty settings yield the italic "showing all" text.
		 */
		private void updateActiveFiltersLabel() {
			StringBuilder sb = new StringBuilder("<html>");
			boolean hasContent = false;
			List<String> groups = manager.getGroupByColumns();
			if (!groups.isEmpty()) {
				sb.append("<b>[Grouped by: ").append(String.join("+", groups)).append("]</b> ");
				hasContent = true;
			}
			if (manager.isTimeLinked()) {
				sb.append("[Time Linked] ");
				hasContent = true;
			}
			List<DrtLegFilter> filters = manager.getFilters();
			if (!filters.isEmpty()) {
				sb.append("[Filters: ");
				for (int i = 0; i < filters.size(); i++) {
					sb.append(filters.get(i).getDescription());
					if (i < filters.size() - 1) {
						sb.append(", ");
					}
				}
				sb.append("]");
				hasContent = true;
			}
			if (!hasContent) {
				sb.append("<i>Showing all loaded data</i>");
			}
			sb.append("</html>");

			String infoHtml = sb.toString();
			// The same text goes to all three tables' labels, since they show one manager's
			// settings.
			if (zonesInfoLabel != null) {
				zonesInfoLabel.setText(infoHtml);
			}
			if (flowsInfoLabel != null) {
				flowsInfoLabel.setText(infoHtml);
			}
			if (rawLegsInfoLabel != null) {
				rawLegsInfoLabel.setText(infoHtml);
			}
		}

		/**
		 * The config dialog needs the main app frame, so nothing happens under any other parent.
		 * The tables are reloaded as soon as showDialog returns.
		 */
		private void openConfigDialogAction() {
			if (parentFrame instanceof QuavaRioGuiApp) {
				DrtZoneConfigDialog.showDialog((QuavaRioGuiApp) parentFrame, networkPanel, EditorDialogDrt.this, manager);
				reloadFromManager();
			}
		}

		/**
		 * New models are built instead of refreshing the old ones because the number of group
		 * columns depends on the manager's active group keys. Table and sorter both get the new
		 * model, and the filter row is rebuilt to match the new columns.
		 */
		void reloadFromManager() {
			updateActiveFiltersLabel();

			List<DrtZone> zones = new ArrayList<>(manager.getZones());
			zonesTableModel = new ZonesTableModel(zones);
			zonesTable.setModel(zonesTableModel);
			zonesSorter.setModel(zonesTableModel);
			restoreHeaderPanel(zonesTable, zoneColumnFilters, e -> updateZonesFilter());

			List<DrtFlow> flows = new ArrayList<>(manager.getFlows());
			flowsTableModel = new FlowsTableModel(flows);
			flowsTable.setModel(flowsTableModel);
			flowsSorter.setModel(flowsTableModel);
			restoreHeaderPanel(flowsTable, flowColumnFilters, e -> updateFlowsFilter());

			List<DrtLeg> rawLegs = manager.getFilteredLegs();
			rawLegsTableModel = new RawLegsTableModel(rawLegs, manager.getHeaders());
			rawLegsTable.setModel(rawLegsTableModel);
			rawLegsSorter.setModel(rawLegsTableModel);
			restoreHeaderPanel(rawLegsTable, rawLegsColumnFilters, e -> updateRawLegsFilter());

			if (dashboard != null) {
				dashboard.refresh();
			}
			// Deferred so the new columns are laid out before the filter fields copy their widths.
			SwingUtilities.invokeLater(this::syncAllFilterWidths);
		}

		/**
		 * Finds every flow of the manager that starts or ends at the one selected zone, replaces
		 * the flow highlights with them, switches to the flows tab and mirrors the result on the
		 * map.
		 */
		private void showODFlowsForSelectedZone() {
			int[] selectedRows = zonesTable.getSelectedRows();
			if (selectedRows.length != 1) {
				JOptionPane.showMessageDialog(EditorDialogDrt.this,
						"Please select exactly one zone (single selection only).", "Selection Error", JOptionPane.WARNING_MESSAGE);
				return;
			}

			// Selected rows are view indices and must be mapped through the sorter before indexing
			// the model's list.
			int modelRow = zonesTable.convertRowIndexToModel(selectedRows[0]);
			String zoneId = zonesTableModel.getZoneAt(modelRow).id();

			List<DrtFlow> matchingFlows = new ArrayList<>();
			for (DrtFlow flow : manager.getFlows()) {
				if (flow.from().id().equals(zoneId) || flow.to().id().equals(zoneId)) {
					matchingFlows.add(flow);
				}
			}

			if (matchingFlows.isEmpty()) {
				JOptionPane.showMessageDialog(EditorDialogDrt.this, "No flows found connected to this zone.");
				return;
			}

			highlightedFlows.clear();
			highlightedFlows.addAll(matchingFlows);
			innerTabs.setSelectedIndex(TAB_FLOWS);
			revealHighlighted(flowsTable, flowsSorter, flowsTableModel, matchingFlows.size(), "flows");
			syncSelectionToMap();
		}

		/**
		 * Collects the filtered legs whose start and end zone ids match the one selected flow,
		 * replaces the leg highlights, switches to the raw legs tab and pushes the selection to
		 * the map.
		 */
		private void showRawLegsForSelectedFlow() {
			int[] selectedRows = flowsTable.getSelectedRows();
			if (selectedRows.length != 1) {
				JOptionPane.showMessageDialog(EditorDialogDrt.this,
						"Please select exactly one flow (single selection only).", "Selection Error", JOptionPane.WARNING_MESSAGE);
				return;
			}

			int modelRow = flowsTable.convertRowIndexToModel(selectedRows[0]);
			DrtFlow flow = flowsTableModel.getFlowAt(modelRow);
			String fromId = flow.from().id();
			String toId = flow.to().id();

			List<DrtLeg> matchingLegs = new ArrayList<>();
			for (DrtLeg leg : manager.getFilteredLegs()) {
				// The flow's ids are on the left of equals, so legs with a null zone id simply do
				// not match.
				boolean matchForward = fromId.equals(leg.startZoneId) && toId.equals(leg.endZoneId);
				// Legs in the opposite direction count only for a bidirectional flow; for a
				// one-way flow from A to B, a leg from B to A is skipped.
				boolean matchReverse = flow.bidirectional() && toId.equals(leg.startZoneId) && fromId.equals(leg.endZoneId);
				if (matchForward || matchReverse) {
					matchingLegs.add(leg);
				}
			}

			if (matchingLegs.isEmpty()) {
				JOptionPane.showMessageDialog(EditorDialogDrt.this, "No raw DRT legs found for this specific flow.");
				return;
			}

			highlightedRawLegs.clear();
			highlightedRawLegs.addAll(matchingLegs);
			innerTabs.setSelectedIndex(TAB_RAW_LEGS);
			revealHighlighted(rawLegsTable, rawLegsSorter, rawLegsTableModel, matchingLegs.size(), "legs");
			syncSelectionToMap();
		}

		/**
		 * Shows freshly checked rows. Sorting column 0 descending puts TRUE above FALSE, so
		 * checked rows come first, and the scan then finds the first checked row still visible
		 * after the column filters.
		 */
		private void revealHighlighted(JTable table, TableRowSorter<?> sorter, AbstractTableModel model, int expected,
				String what) {
			model.fireTableDataChanged();
			sorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
			sorter.sort();

			int firstVisible = -1;
			for (int viewRow = 0; viewRow < table.getRowCount(); viewRow++) {
				int modelRow = table.convertRowIndexToModel(viewRow);
				// Reads column 0 of the model row, which is the checked state from the highlight
				// sets.
				if (Boolean.TRUE.equals(model.getValueAt(modelRow, 0))) {
					if (firstVisible < 0) {
						firstVisible = viewRow;
					}
				}
			}
			if (firstVisible >= 0) {
				table.setRowSelectionInterval(firstVisible, firstVisible);
				table.scrollRectToVisible(table.getCellRect(firstVisible, 0, true));
			} else if (expected > 0) {
				JOptionPane.showMessageDialog(EditorDialogDrt.this,
						expected + " matching " + what + " were pinned, but a column filter in this table is hiding them.\n"
								+ "Clear the header filters to see them.",
						"Hidden by a Filter", JOptionPane.INFORMATION_MESSAGE);
			}
		}

		/**
		 * Turns on a hidden map layer kind only when it has something to show; returns true when
		 * it changed visibility, so the caller knows layer controls need a rebuild.
		 */
		private boolean reveal(DrtDataRegistry.DrtLayerKind kind, boolean needed) {
			if (needed && !mode.isVisible(kind)) {
				mode.setVisible(kind, true);
				return true;
			}
			return false;
		}

		/**
		 * Pushes the three highlight sets of this mode into the map's selection. Layers with
		 * highlights are made visible first; the selection is then cleared and refilled, and the
		 * DRT layer cache is invalidated so the painter redraws with the new selection.
		 */
		private void syncSelectionToMap() {
			registry.setActiveLayerId(mode.getLayerId());
			boolean revealed = false;
			revealed |= reveal(DrtDataRegistry.DrtLayerKind.ZONES, !highlightedZones.isEmpty());
			revealed |= reveal(DrtDataRegistry.DrtLayerKind.FLOWS, !highlightedFlows.isEmpty());
			revealed |= reveal(DrtDataRegistry.DrtLayerKind.LEGS, !highlightedRawLegs.isEmpty());
			// Layer controls are rebuilt only when a layer's visibility actually changed, and only
			// under the main app frame.
			if (revealed && parentFrame instanceof QuavaRioGuiApp) {
				((QuavaRioGuiApp) parentFrame).rebuildLayerControls();
			}

			// The try/finally resets the flag even if a selection call throws, otherwise later map
			// picks would be ignored for good.
			pushingSelectionToMap = true;
			try {
				networkPanel.getSelectionModel().clearSelection();
				for (DrtZone z : highlightedZones) {
					networkPanel.getSelectionModel().addDrtZoneToSelection(z);
				}
				for (DrtFlow f : highlightedFlows) {
					networkPanel.getSelectionModel().addDrtFlowToSelection(f);
				}
				for (DrtLeg l : highlightedRawLegs) {
					networkPanel.getSelectionModel().addDrtLegToSelection(l);
				}
				networkPanel.getSelectionModel().notifyListener();
			} finally {
				pushingSelectionToMap = false;
			}

			// Runs after the flag is reset; the repaint picks up the new selection through the
			// invalidated cache.
			networkPanel.getPainter().invalidateDrtLayersCache();
			networkPanel.repaint();
		}

		/**
		 * An empty list leaves that kind's highlights untouched rather than clearing them. The
		 * sorter is re-sorted with checked rows first before the data change is fired.
		 */
		void applyZoneAndFlowSelection(List<DrtZone> zones, List<DrtFlow> flows) {
			if (!zones.isEmpty()) {
				highlightedZones.clear();
				highlightedZones.addAll(zones);
				zonesSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
				zonesSorter.sort();
				zonesTableModel.fireTableDataChanged();
			}
			if (!flows.isEmpty()) {
				highlightedFlows.clear();
				highlightedFlows.addAll(flows);
				flowsSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
				flowsSorter.sort();
				flowsTableModel.fireTableDataChanged();
			}
			// The zones tab wins when both lists have items; if only flows came in, the flows tab
			// is shown.
			innerTabs.setSelectedIndex(!zones.isEmpty() ? TAB_ZONES : TAB_FLOWS);
		}

		/**
		 * Same pattern for legs: replace the set, sort checked rows to the top, repaint, show the
		 * raw legs tab.
		 */
		void applyRawLegSelection(List<DrtLeg> legs) {
			if (legs.isEmpty()) {
				return;
			}
			highlightedRawLegs.clear();
			highlightedRawLegs.addAll(legs);
			rawLegsSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
			rawLegsSorter.sort();
			rawLegsTableModel.fireTableDataChanged();
			innerTabs.setSelectedIndex(TAB_RAW_LEGS);
		}

		/**
		 * Replaces all three highlight sets with the full map selection and repaints the checkbox
		 * columns; the null checks cover a call before the tables exist.
		 */
		void syncFromMapSelection() {
			SelectionModel selection = networkPanel.getSelectionModel();
			highlightedZones.clear();
			highlightedZones.addAll(selection.getSelectedDrtZones());
			highlightedFlows.clear();
			highlightedFlows.addAll(selection.getSelectedDrtFlows());
			highlightedRawLegs.clear();
			highlightedRawLegs.addAll(selection.getSelectedDrtLegs());

			if (zonesTableModel != null) {
				zonesTableModel.fireTableDataChanged();
			}
			if (flowsTableModel != null) {
				flowsTableModel.fireTableDataChanged();
			}
			if (rawLegsTableModel != null) {
				rawLegsTableModel.fireTableDataChanged();
			}
		}

		/**
		 * Selected rows are added to the existing zone highlights, not swapped for them, before
		 * the map is updated. With no row selected, the current highlights are focused instead.
		 */
		private void showZonesOnMap() {
			int[] selectedViewRows = zonesTable.getSelectedRows();
			List<DrtZone> itemsToFocus = new ArrayList<>();
			if (selectedViewRows.length > 0) {
				for (int viewRow : selectedViewRows) {
					int modelRow = zonesTable.convertRowIndexToModel(viewRow);
					DrtZone zone = zonesTableModel.getZoneAt(modelRow);
					if (zone != null) {
						highlightedZones.add(zone);
						itemsToFocus.add(zone);
					}
				}
				zonesTableModel.fireTableDataChanged();
				syncSelectionToMap();
			} else {
				// Nothing selected: re-focus on what is already checked, without touching the map
				// selection.
				itemsToFocus.addAll(highlightedZones);
			}
			if (itemsToFocus.isEmpty()) {
				return;
			}
			// The envelope spans the bounding boxes of all zone shapes, while coords holds the
			// zone centres for the position highlight.
			org.locationtech.jts.geom.Envelope envelope = new org.locationtech.jts.geom.Envelope();
			List<MStudioCoord> coords = new ArrayList<>();
			for (DrtZone zone : itemsToFocus) {
				coords.add(zone.center());
				java.awt.geom.Rectangle2D bounds = zone.shape().getBounds2D();
				envelope.expandToInclude(bounds.getMinX(), bounds.getMinY());
				envelope.expandToInclude(bounds.getMaxX(), bounds.getMaxY());
			}
			focusMap(envelope, coords);
		}

		/**
		 * Same rules as showZonesOnMap, but the envelope and highlight points are the two zone
		 * centres of each flow.
		 */
		private void showFlowsOnMap() {
			int[] selectedViewRows = flowsTable.getSelectedRows();
			List<DrtFlow> itemsToFocus = new ArrayList<>();
			if (selectedViewRows.length > 0) {
				for (int viewRow : selectedViewRows) {
					int modelRow = flowsTable.convertRowIndexToModel(viewRow);
					DrtFlow flow = flowsTableModel.getFlowAt(modelRow);
					if (flow != null) {
						highlightedFlows.add(flow);
						itemsToFocus.add(flow);
					}
				}
				flowsTableModel.fireTableDataChanged();
				syncSelectionToMap();
			} else {
				itemsToFocus.addAll(highlightedFlows);
			}
			if (itemsToFocus.isEmpty()) {
				return;
			}
			org.locationtech.jts.geom.Envelope envelope = new org.locationtech.jts.geom.Envelope();
			List<MStudioCoord> coords = new ArrayList<>();
			for (DrtFlow flow : itemsToFocus) {
				coords.add(flow.from().center());
				coords.add(flow.to().center());
				envelope.expandToInclude(flow.from().center().getX(), flow.from().center().getY());
				envelope.expandToInclude(flow.to().center().getX(), flow.to().center().getY());
			}
			focusMap(envelope, coords);
		}

		/**
		 * Same rules again; each leg contributes its start and end coordinates.
		 */
		private void showRawLegsOnMap() {
			int[] selectedViewRows = rawLegsTable.getSelectedRows();
			List<DrtLeg> itemsToFocus = new ArrayList<>();
			if (selectedViewRows.length > 0) {
				for (int viewRow : selectedViewRows) {
					int modelRow = rawLegsTable.convertRowIndexToModel(viewRow);
					DrtLeg leg = rawLegsTableModel.getLegAt(modelRow);
					if (leg != null) {
						highlightedRawLegs.add(leg);
						itemsToFocus.add(leg);
					}
				}
				rawLegsTableModel.fireTableDataChanged();
				syncSelectionToMap();
			} else {
				itemsToFocus.addAll(highlightedRawLegs);
			}
			if (itemsToFocus.isEmpty()) {
				return;
			}
			org.locationtech.jts.geom.Envelope envelope = new org.locationtech.jts.geom.Envelope();
			List<MStudioCoord> coords = new ArrayList<>();
			for (DrtLeg leg : itemsToFocus) {
				coords.add(leg.start());
				coords.add(leg.end());
				envelope.expandToInclude(leg.start().getX(), leg.start().getY());
				envelope.expandToInclude(leg.end().getX(), leg.end().getY());
			}
			focusMap(envelope, coords);
		}

		/**
		 * An envelope that was never expanded reports isNull and would give no area to zoom to, so
		 * zooming is skipped and only the highlight plays.
		 */
		private void focusMap(org.locationtech.jts.geom.Envelope envelope, List<MStudioCoord> coords) {
			if (!envelope.isNull()) {
				networkPanel.zoomToMatsimEnvelope(envelope);
			}
			networkPanel.playPositionHighlight(coords);
			if (parentFrame != null) {
				// Deferred so the main window and map take focus after this event finishes.
				SwingUtilities.invokeLater(() -> {
					parentFrame.toFront();
					networkPanel.requestFocusInWindow();
				});
			}
		}

		/**
		 * A right click on an unselected row selects just that row; a right click on an already
		 * selected row keeps a multi-row selection. Clicks outside any row with nothing selected
		 * show no menu.
		 */
		private void addRightClickListener(JTable table) {
			table.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (!SwingUtilities.isRightMouseButton(e)) {
						return;
					}
					int rowUnderMouse = table.rowAtPoint(e.getPoint());
					if (rowUnderMouse >= 0 && !table.isRowSelected(rowUnderMouse)) {
						table.setRowSelectionInterval(rowUnderMouse, rowUnderMouse);
					}
					if (table.getSelectedRows().length == 0) {
						return;
					}
					JPopupMenu popupMenu = new JPopupMenu();
					// The column under the pointer is stored on the menu so the standard menu
					// items can act on it.
					popupMenu.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
					MStudioTableUtils.addStandardContextMenuItems(popupMenu, table);
					popupMenu.show(e.getComponent(), e.getX(), e.getY());
				}
			});
		}

		/**
		 * Replaces the scroll pane's column header view with a panel stacking the real table
		 * header above a row of filter fields. Every edit in any field calls updateAction. Tables
		 * not yet inside a viewport and scroll pane are skipped, which is why the frame's
		 * componentShown handler calls this again.
		 */
		private void restoreHeaderPanel(JTable table, List<JTextField> filters,
				Consumer<DocumentEvent> updateAction) {
			if (table == null || table.getParent() == null || table.getParent().getParent() == null) {
				return;
			}
			// A JTable in a JScrollPane has the viewport as parent and the scroll pane as
			// grandparent.
			JScrollPane scrollPane = (JScrollPane) table.getParent().getParent();

			JPanel filterPanel = new JPanel();
			filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS));
			filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));

			DocumentListener listener = new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent e) {
					updateAction.accept(e);
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					updateAction.accept(e);
				}

				@Override
				public void changedUpdate(DocumentEvent e) {
					updateAction.accept(e);
				}
			};

			// The filters list is passed in here; syncFilterWidths and updateFilter read the
			// fields from it afterwards.
			MStudioTableUtils.rebuildFilterPanel(filterPanel, table, (AbstractTableModel) table.getModel(), filters,
					listener);

			JPanel fixedTopPanel = new JPanel(new BorderLayout());
			JTableHeader header = table.getTableHeader();
			if (header != null) {
				fixedTopPanel.add(header, BorderLayout.NORTH);
			}
			fixedTopPanel.add(filterPanel, BorderLayout.SOUTH);

			// As the column header view, the filter row scrolls horizontally together with the
			// table columns.
			scrollPane.setColumnHeaderView(fixedTopPanel);
			fixedTopPanel.revalidate();
			fixedTopPanel.repaint();
		}

		/**
		 * Gives each filter field exactly its column's width and a height of 24. It is skipped
		 * until the field count equals the column count, which also covers the moment after a
		 * model swap.
		 */
		private void syncFilterWidths(JTable table, List<JTextField> filters) {
			if (table == null || filters == null) {
				return;
			}
			if (table.getColumnCount() != filters.size()) {
				return;
			}
			for (int i = 0; i < table.getColumnCount(); i++) {
				TableColumn column = table.getColumnModel().getColumn(i);
				// Before layout a column width can be 0, so the preferred width is used with a
				// floor of 100: a preferred width of 75 gives a field 100 wide.
				int colWidth = column.getWidth() > 0 ? column.getWidth()
						: Math.max(column.getPreferredWidth(), 100);
				JTextField filterField = filters.get(i);
				Dimension size = new Dimension(colWidth, 24);
				// Preferred, minimum and maximum are all set because the filter row uses a
				// BoxLayout, which otherwise stretches or shrinks the fields.
				filterField.setPreferredSize(size);
				filterField.setMinimumSize(size);
				filterField.setMaximumSize(size);
			}
			// The parent of the first field is the filter row, laid out again so the new sizes
			// show.
			if (!filters.isEmpty() && filters.get(0).getParent() != null) {
				filters.get(0).getParent().revalidate();
				filters.get(0).getParent().repaint();
			}
		}

		/**
		 * Only margin changes, which a column resize fires, re-sync the widths; the other events
		 * are ignored.
		 */
		private TableColumnModelListener createColumnSyncListener(JTable table, List<JTextField> filters) {
			return new TableColumnModelListener() {
				@Override
				public void columnMarginChanged(ChangeEvent e) {
					syncFilterWidths(table, filters);
				}

				@Override
				public void columnAdded(TableColumnModelEvent e) {
				}

				@Override
				public void columnRemoved(TableColumnModelEvent e) {
				}

				@Override
				public void columnMoved(TableColumnModelEvent e) {
				}

				@Override
				public void columnSelectionChanged(ListSelectionEvent e) {
				}
			};
		}

		// ==========================================
		// FILTER LOGIC
		// ==========================================

		private void updateZonesFilter() {
			updateFilter(zonesTable, zonesSorter, zonesTableModel, zoneColumnFilters);
		}

		private void updateFlowsFilter() {
			updateFilter(flowsTable, flowsSorter, flowsTableModel, flowColumnFilters);
		}

		private void updateRawLegsFilter() {
			updateFilter(rawLegsTable, rawLegsSorter, rawLegsTableModel, rawLegsColumnFilters);
		}

		/**
		 * Builds one {@link RowFilter} per non-empty column filter (type-aware via
		 * {@link MStudioTableUtils#buildColumnFilter}, or comparison/contains for
		 * {@link RawLegSortWrapper} columns) and ANDs them.
		 */
		private void updateFilter(JTable table, TableRowSorter<?> sorter, AbstractTableModel model, List<JTextField> filters) {
			// Guards calls made before the panel has built its table.
			if (sorter == null || model == null || filters == null) {
				return;
			}

			List<RowFilter<Object, Object>> rf = new ArrayList<>();
			for (int i = 0; i < filters.size(); i++) {
				String text = filters.get(i).getText();
				if (text == null || text.trim().isEmpty()) {
					continue;
				}

				// Filter field i sits over view column i, so it filters the model column shown there.
				int c = table.convertColumnIndexToModel(i);
				if (model.getColumnClass(c) == RawLegSortWrapper.class) {
					rf.add(createIdColumnFilter(text, c));
				} else {
					RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, c,
							model.getColumnClass(c));
					if (columnFilter != null) {
						rf.add(columnFilter);
					}
				}
			}

			// With no text in any field the row filter is removed, so all rows show.
			sorter.setRowFilter(rf.isEmpty() ? null : RowFilter.andFilter(rf));
		}

		/**
		 * Case-insensitive substring match on the cell's toString, with null cells matching only
		 * an empty needle.
		 */
		private RowFilter<Object, Object> createContainsFilter(String text, int columnIndex) {
			final String needle = text.trim().toLowerCase();
			return new RowFilter<Object, Object>() {
				@Override
				public boolean include(RowFilter.Entry<?, ?> entry) {
					return getFilterText(entry.getValue(columnIndex)).toLowerCase().contains(needle);
				}
			};
		}

		/**
		 * Uses the comparison syntax if the text is one, otherwise a case-insensitive
		 * "contains" match.
		 */
		private RowFilter<Object, Object> createIdColumnFilter(String text, int columnIndex) {
			RowFilter<Object, Object> comparison = createComparisonFilter(text, columnIndex);
			return comparison != null ? comparison : createContainsFilter(text, columnIndex);
		}

		/** Parses {@code >}/{@code >=}/{@code <}/{@code <=}/{@code a-b} syntax; null if the text isn't one. */
		private RowFilter<Object, Object> createComparisonFilter(String text, int columnIndex) {
			// The two-character prefixes are tested before the one-character ones: checking ">"
			// first would cut ">=5" to "=5", which fails to parse and makes the whole text count
			// as no comparison.
			text = text.trim();
			try {
				if (text.startsWith(">=")) {
					// For ">= 12.5" the bound is 12.5; cells whose unwrapped value is not a Number
					// are excluded.
					double bound = Double.parseDouble(text.substring(2).trim());
					return new RowFilter<Object, Object>() {
						@Override
						public boolean include(RowFilter.Entry<?, ?> entry) {
							Object v = getRawValue(entry.getValue(columnIndex));
							return v instanceof Number && ((Number) v).doubleValue() >= bound;
						}
					};
				}
				if (text.startsWith("<=")) {
					double bound = Double.parseDouble(text.substring(2).trim());
					return new RowFilter<Object, Object>() {
						@Override
						public boolean include(RowFilter.Entry<?, ?> entry) {
							Object v = getRawValue(entry.getValue(columnIndex));
							return v instanceof Number && ((Number) v).doubleValue() <= bound;
						}
					};
				}
				if (text.startsWith(">")) {
					double bound = Double.parseDouble(text.substring(1).trim());
					return new RowFilter<Object, Object>() {
						@Override
						public boolean include(RowFilter.Entry<?, ?> entry) {
							Object v = getRawValue(entry.getValue(columnIndex));
							return v instanceof Number && ((Number) v).doubleValue() > bound;
						}
					};
				}
				if (text.startsWith("<")) {
					double bound = Double.parseDouble(text.substring(1).trim());
					return new RowFilter<Object, Object>() {
						@Override
						public boolean include(RowFilter.Entry<?, ?> entry) {
							Object v = getRawValue(entry.getValue(columnIndex));
							return v instanceof Number && ((Number) v).doubleValue() < bound;
						}
					};
				}

				// The search for a dash starts at index 1 so a leading minus is not read as a
				// range. "10-20" keeps values from 10 to 20 inclusive, and "-5-3" splits at index
				// 2 into -5 and 3.
				int dashIndex = text.indexOf("-", 1);
				if (dashIndex > 0) {
					try {
						double min = Double.parseDouble(text.substring(0, dashIndex).trim());
						double max = Double.parseDouble(text.substring(dashIndex + 1).trim());
						// A reversed range such as "20-10" produces no filter and falls through to
						// null, so the caller uses a contains match instead.
						if (min <= max) {
							return new RowFilter<Object, Object>() {
								@Override
								public boolean include(RowFilter.Entry<?, ?> entry) {
									Object v = getRawValue(entry.getValue(columnIndex));
									return v instanceof Number && ((Number) v).doubleValue() >= min
											&& ((Number) v).doubleValue() <= max;
								}
							};
						}
					} catch (NumberFormatException exception) {
						// Not a valid range.
					}
				}
			} catch (NumberFormatException exception) {
				// An unparsable bound after a comparison prefix, as in ">abc", also means the text
				// is not a comparison.
				return null;
			}
			return null;
		}

		/** Comparison syntax, else an exact numeric match, else a "contains" match. */
		private RowFilter<Object, Object> createNumericFilter(String text, int columnIndex) {
			RowFilter<Object, Object> comparison = createComparisonFilter(text, columnIndex);
			if (comparison != null) {
				return comparison;
			}

			final String query = text.trim();
			try {
				final double exactValue = Double.parseDouble(query);
				return new RowFilter<Object, Object>() {
					@Override
					public boolean include(RowFilter.Entry<?, ?> entry) {
						Object cell = entry.getValue(columnIndex);
						Object v = getRawValue(cell);
						if (v instanceof Number) {
							return ((Number) v).doubleValue() == exactValue;
						}
						return getFilterText(cell).trim().equalsIgnoreCase(query);
					}
				};
			} catch (NumberFormatException exception) {
				return createContainsFilter(query, columnIndex);
			}
		}

		/**
		 * Unwraps a RawLegSortWrapper to its parsed Double, or to its text when it is not numeric,
		 * so numeric filters see numbers.
		 */
		private Object getRawValue(Object value) {
			if (value instanceof RawLegSortWrapper) {
				return ((RawLegSortWrapper) value).getDisplayValue();
			}
			return value;
		}

		private String getFilterText(Object value) {
			return value == null ? "" : value.toString();
		}

		// ==========================================
		// TABLE MODELS
		// ==========================================

		class RawLegsTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
			private static final long serialVersionUID = 1L;
			/**
			 * Model column 0 is the checkbox, and model column c for c of 1 or more shows
			 * rawData[c - 1]; the first data column is wrapped in RawLegSortWrapper for sorting.
			 */
			private final List<DrtLeg> legs;
			private final String[] columnNames;
			private final Class<?>[] columnClasses;
			/**
			 * While set, individual checkbox changes skip the map push, and endBulkSelectionChange
			 * sends a single push for the whole batch.
			 */
			private boolean inBulkSelectionChange = false;

			@Override
			public void beginBulkSelectionChange() {
				this.inBulkSelectionChange = true;
			}

			/**
			 * The push is deferred to a later event so it runs after the batch's repaint work.
			 */
			@Override
			public void endBulkSelectionChange() {
				this.inBulkSelectionChange = false;
				SwingUtilities.invokeLater(ModePanel.this::syncSelectionToMap);
			}

			/**
			 * Column types are fixed at construction from the data: column 0 is Boolean, column 1
			 * the sort wrapper, and the rest are inferred from the legs' values.
			 */
			RawLegsTableModel(List<DrtLeg> legs, String[] headers) {
				this.legs = legs;
				// Without headers the table still gets one data column, named "Data".
				this.columnNames = (headers != null && headers.length > 0) ? headers : new String[] { "Data" };
				this.columnClasses = new Class[this.columnNames.length + 1];
				this.columnClasses[0] = Boolean.class;
				this.columnClasses[1] = RawLegSortWrapper.class;
				for (int col = 2; col < this.columnClasses.length; col++) {
					this.columnClasses[col] = inferColumnClass(legs, col - 1);
				}
			}

			/**
			 * Picks the narrowest type every non-blank value fits, in the order Boolean, Long,
			 * Double, String. Values "1" and "2.5" give Double, "1" and "true" give String, and a
			 * column of only blanks or missing fields gives String. Long is preferred over Double
			 * because every long also parses as a double.
			 */
			private Class<?> inferColumnClass(List<DrtLeg> legs, int dataIndex) {
				boolean allLong = true;
				boolean allDouble = true;
				boolean allBoolean = true;
				boolean sawValue = false;
				for (DrtLeg leg : legs) {
					String[] data = leg.rawData();
					if (dataIndex >= data.length) {
						continue;
					}
					String val = data[dataIndex];
					if (val == null) {
						continue;
					}
					val = val.trim();
					if (val.isEmpty()) {
						continue;
					}
					sawValue = true;
					if (allLong) {
						try {
							Long.parseLong(val);
						} catch (NumberFormatException e) {
							allLong = false;
						}
					}
					if (allDouble) {
						try {
							Double.parseDouble(val);
						} catch (NumberFormatException e) {
							allDouble = false;
						}
					}
					if (allBoolean) {
						if (!val.equalsIgnoreCase("true") && !val.equalsIgnoreCase("false")) {
							allBoolean = false;
						}
					}
					// Once no type can still match, the remaining legs cannot change the result.
					if (!allLong && !allDouble && !allBoolean) {
						break;
					}
				}
				if (!sawValue) {
					return String.class;
				}
				if (allBoolean) {
					return Boolean.class;
				}
				if (allLong) {
					return Long.class;
				}
				if (allDouble) {
					return Double.class;
				}
				return String.class;
			}

			@Override
			public boolean isRowChecked(int modelRow) {
				return highlightedRawLegs.contains(legs.get(modelRow));
			}

			/**
			 * Changes the shared highlight set, then schedules a map push unless a bulk change is
			 * running.
			 */
			@Override
			public void setRowChecked(int modelRow, boolean checked) {
				DrtLeg l = legs.get(modelRow);
				if (checked) {
					highlightedRawLegs.add(l);
				} else {
					highlightedRawLegs.remove(l);
				}
				if (!inBulkSelectionChange) {
					SwingUtilities.invokeLater(ModePanel.this::syncSelectionToMap);
				}
			}

			DrtLeg getLegAt(int row) {
				return legs.get(row);
			}

			public int getRowCount() {
				return legs.size();
			}

			public int getColumnCount() {
				return columnNames.length + 1;
			}

			public String getColumnName(int col) {
				if (col == 0) {
					return "";
				}
				return columnNames[col - 1];
			}

			@Override
			public Class<?> getColumnClass(int col) {
				return columnClasses[col];
			}

			/**
			 * Parses the stored strings on every call according to the inferred column type. A
			 * missing trailing field reads as "", and for data columns after the first, blank or
			 * unparsable text becomes null.
			 */
			public Object getValueAt(int row, int col) {
				if (col == 0) {
					return isRowChecked(row);
				}
				DrtLeg l = legs.get(row);
				String[] data = l.rawData();
				String strVal = (col - 1 < data.length) ? data[col - 1] : "";

				// The first data column is wrapped even when empty, so it always sorts through the
				// wrapper's rules.
				if (col == 1) {
					return new RawLegSortWrapper(l, strVal);
				}

				if (strVal == null || strVal.trim().isEmpty()) {
					return null;
				}

				Class<?> expectedClass = columnClasses[col];
				try {
					if (expectedClass == Long.class) {
						return Long.parseLong(strVal.trim());
					}
					if (expectedClass == Double.class) {
						return Double.parseDouble(strVal.trim());
					}
					if (expectedClass == Boolean.class) {
						return Boolean.parseBoolean(strVal.trim());
					}
				} catch (Exception e) {
					return null;
				}
				return strVal;
			}

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return columnIndex == 0;
			}

			/**
			 * Only the checkbox column is editable; the row is repainted after the highlight set
			 * changes.
			 */
			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				if (columnIndex == 0) {
					setRowChecked(rowIndex, (Boolean) aValue);
					fireTableRowsUpdated(rowIndex, rowIndex);
				}
			}
		}

		/**
		 * Columns: 0 checkbox, 1 ID, 2 and 3 the centre X and Y, 4 and 5 the active in/out totals,
		 * then an In and an Out column for each active group key other than "all", in sorted
		 * order.
		 */
		class ZonesTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
			private static final long serialVersionUID = 1L;
			static final String[] BASE_COLUMN_NAMES = { "", "ID", "X", "Y", "Total In", "Total Out" };

			private final List<DrtZone> zones;
			private final List<String> sortedGroupKeys;
			private final List<String> columnNames;
			private boolean inBulkSelectionChange = false;

			@Override
			public void beginBulkSelectionChange() {
				this.inBulkSelectionChange = true;
			}

			@Override
			public void endBulkSelectionChange() {
				this.inBulkSelectionChange = false;
				SwingUtilities.invokeLater(ModePanel.this::syncSelectionToMap);
			}

			ZonesTableModel(List<DrtZone> zones) {
				this.zones = zones;

				// Keys are sorted so the dynamic columns keep a stable order between rebuilds.
				Set<String> activeKeys = manager.getActiveGroupKeys();
				this.sortedGroupKeys = new ArrayList<>(activeKeys);
				Collections.sort(this.sortedGroupKeys);

				this.columnNames = new ArrayList<>();
				columnNames.add("ID");
				columnNames.add("X");
				columnNames.add("Y");
				columnNames.add("Total In");
				columnNames.add("Total Out");

				// When "all" is the only key, no per-group columns are added, because the totals
				// already show its counts.
				if (!sortedGroupKeys.isEmpty() && !(sortedGroupKeys.size() == 1 && sortedGroupKeys.contains("all"))) {
					for (String key : sortedGroupKeys) {
						if (key.equals("all")) {
							continue;
						}
						columnNames.add("In (" + key + ")");
						columnNames.add("Out (" + key + ")");
					}
				}
				sortedGroupKeys.remove("all");
			}

			@Override
			public boolean isRowChecked(int modelRow) {
				return highlightedZones.contains(zones.get(modelRow));
			}

			@Override
			public void setRowChecked(int modelRow, boolean checked) {
				DrtZone z = zones.get(modelRow);
				if (checked) {
					highlightedZones.add(z);
				} else {
					highlightedZones.remove(z);
				}
				if (!inBulkSelectionChange) {
					SwingUtilities.invokeLater(ModePanel.this::syncSelectionToMap);
				}
			}

			DrtZone getZoneAt(int row) {
				return zones.get(row);
			}

			public int getRowCount() {
				return zones.size();
			}

			public int getColumnCount() {
				return columnNames.size() + 1;
			}

			public String getColumnName(int col) {
				if (col == 0) {
					return "";
				}
				return columnNames.get(col - 1);
			}

			/**
			 * Every column from 4 on, including the per-group columns, is reported as Integer.
			 */
			public Class<?> getColumnClass(int col) {
				if (col == 0) {
					return Boolean.class;
				}
				if (col == 1) {
					return String.class;
				}
				if (col == 2 || col == 3) {
					return Double.class;
				}
				return Integer.class;
			}

			public Object getValueAt(int rowIndex, int columnIndex) {
				if (columnIndex == 0) {
					return isRowChecked(rowIndex);
				}
				DrtZone z = zones.get(rowIndex);
				if (columnIndex == 1) {
					return z.id();
				}
				if (columnIndex == 2) {
					return z.center().getX();
				}
				if (columnIndex == 3) {
					return z.center().getY();
				}
				if (columnIndex == 4) {
					return manager.getActiveCount(z.incoming());
				}
				if (columnIndex == 5) {
					return manager.getActiveCount(z.outgoing());
				}

				// With keys [a, all, b] the columns after Total Out are In (a), Out (a), In (b),
				// Out (b), and sortedGroupKeys is [a, b]. Column 8 gives dynamic index 2, key
				// index 1 and an even remainder, so it returns incoming count b. A key with no
				// entry reads as 0.
				int dynamicIndex = columnIndex - 6;
				int keyIndex = dynamicIndex / 2;
				boolean isIncoming = (dynamicIndex % 2 == 0);

				// keyIndex counts over sortedGroupKeys, from which "all" was removed because it
				// has no column, so each index matches its column's header.
				if (keyIndex < sortedGroupKeys.size()) {
					String key = sortedGroupKeys.get(keyIndex);
					return isIncoming ? z.incoming().getOrDefault(key, 0) : z.outgoing().getOrDefault(key, 0);
				}
				return null;
			}

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return columnIndex == 0;
			}

			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				if (columnIndex == 0) {
					setRowChecked(rowIndex, (Boolean) aValue);
					fireTableRowsUpdated(rowIndex, rowIndex);
				}
			}
		}

		/**
		 * Columns: 0 checkbox, 1 from zone (via FlowSortWrapper), 2 to zone id, 3 active total,
		 * then one count column per active group key other than "all", in sorted order.
		 */
		class FlowsTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
			private static final long serialVersionUID = 1L;
			static final String[] BASE_COLUMN_NAMES = { "", "From Zone", "To Zone", "Total Count" };

			private final List<DrtFlow> flows;
			private final List<String> sortedGroupKeys;
			private final List<String> columnNames;
			private boolean inBulkSelectionChange = false;

			@Override
			public void beginBulkSelectionChange() {
				this.inBulkSelectionChange = true;
			}

			@Override
			public void endBulkSelectionChange() {
				this.inBulkSelectionChange = false;
				SwingUtilities.invokeLater(ModePanel.this::syncSelectionToMap);
			}

			FlowsTableModel(List<DrtFlow> flows) {
				this.flows = flows;

				Set<String> activeKeys = manager.getActiveGroupKeys();
				this.sortedGroupKeys = new ArrayList<>(activeKeys);
				Collections.sort(this.sortedGroupKeys);

				this.columnNames = new ArrayList<>();
				columnNames.add("From Zone");
				columnNames.add("To Zone");
				columnNames.add("Total Count");

				if (!sortedGroupKeys.isEmpty() && !(sortedGroupKeys.size() == 1 && sortedGroupKeys.contains("all"))) {
					for (String key : sortedGroupKeys) {
						if (key.equals("all")) {
							continue;
						}
						columnNames.add("Count (" + key + ")");
					}
				}
				sortedGroupKeys.remove("all");
			}

			@Override
			public boolean isRowChecked(int modelRow) {
				return highlightedFlows.contains(flows.get(modelRow));
			}

			@Override
			public void setRowChecked(int modelRow, boolean checked) {
				DrtFlow f = flows.get(modelRow);
				if (checked) {
					highlightedFlows.add(f);
				} else {
					highlightedFlows.remove(f);
				}
				if (!inBulkSelectionChange) {
					SwingUtilities.invokeLater(ModePanel.this::syncSelectionToMap);
				}
			}

			DrtFlow getFlowAt(int row) {
				return flows.get(row);
			}

			public int getRowCount() {
				return flows.size();
			}

			public int getColumnCount() {
				return columnNames.size() + 1;
			}

			public String getColumnName(int col) {
				if (col == 0) {
					return "";
				}
				return columnNames.get(col - 1);
			}

			public Class<?> getColumnClass(int col) {
				if (col == 0) {
					return Boolean.class;
				}
				if (col == 1) {
					return FlowSortWrapper.class;
				}
				if (col == 2) {
					return String.class;
				}
				return Integer.class;
			}

			public Object getValueAt(int rowIndex, int columnIndex) {
				if (columnIndex == 0) {
					return isRowChecked(rowIndex);
				}
				DrtFlow f = flows.get(rowIndex);
				if (columnIndex == 1) {
					return new FlowSortWrapper(f);
				}
				if (columnIndex == 2) {
					return f.to().id();
				}
				if (columnIndex == 3) {
					return manager.getActiveCount(f.counts());
				}

				// With keys [a, b], column 4 reads key a and column 5 key b; a missing key reads
				// as 0.
				int keyIndex = columnIndex - 4;
				if (keyIndex < sortedGroupKeys.size()) {
					return f.counts().getOrDefault(sortedGroupKeys.get(keyIndex), 0);
				}
				return null;
			}

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return columnIndex == 0;
			}

			@Override
			public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
				if (columnIndex == 0) {
					setRowChecked(rowIndex, (Boolean) aValue);
					fireTableRowsUpdated(rowIndex, rowIndex);
				}
			}
		}
	}

	/**
	 * Comparable wrapper for the first Raw Legs data column: numeric values sort
	 * first (numerically), text values after them (case-insensitively).
	 */
	private static class RawLegSortWrapper implements Comparable<RawLegSortWrapper> {
		/**
		 * The raw text is kept for display and for text comparison; numeric is null when the
		 * trimmed text does not parse as a double.
		 */
		private final String text;
		private final Double numeric;

		RawLegSortWrapper(DrtLeg leg, String text) {
			this.text = text == null ? "" : text;
			Double parsed = null;
			String trimmed = this.text.trim();
			if (!trimmed.isEmpty()) {
				try {
					parsed = Double.valueOf(trimmed);
				} catch (NumberFormatException exception) {
					// Leave null for textual cells.
				}
			}
			this.numeric = parsed;
		}

		Object getDisplayValue() {
			return numeric != null ? numeric : text;
		}

		@Override
		public String toString() {
			return text;
		}

		/**
		 * Numbers sort before text, numbers by value and text ignoring case, so "10", "9" and
		 * "abc" sort as 9, 10, abc.
		 */
		@Override
		public int compareTo(RawLegSortWrapper o) {
			if (numeric != null && o.numeric != null) {
				return Double.compare(numeric, o.numeric);
			}
			if (numeric != null) {
				return -1;
			}
			if (o.numeric != null) {
				return 1;
			}
			return text.compareToIgnoreCase(o.text);
		}
	}

	/**
	 * Shows and sorts a flow by its from zone id, compared as plain case-sensitive strings.
	 */
	private static class FlowSortWrapper implements Comparable<FlowSortWrapper> {
		private final DrtFlow flow;

		FlowSortWrapper(DrtFlow flow) {
			this.flow = flow;
		}

		@Override
		public String toString() {
			return flow.from().id();
		}

		@Override
		public int compareTo(FlowSortWrapper o) {
			return toString().compareTo(o.toString());
		}
	}
}
