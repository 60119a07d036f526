package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableRowSorter;

import org.locationtech.jts.geom.Envelope;

/**
 * A dialog for viewing and managing trip zones, OD flows, and raw trips.
 * <p>
 * This dialog provides a comprehensive view of the data managed by the
 * {@link #manager}. It features multiple tabs for different data levels
 * (Zones, Flows, Raw Trips), supports filtering and grouping, and allows
 * for synchronization with the main network map view. The dialog does not
 * block interaction with the main window.
 * </p>
 */

public class EditorDialogTrips extends JFrame {
	private static final long serialVersionUID = 1L;

	private final QuavaRioPanel networkPanel;

	/**
	 * The data manager for the CURRENT active zoning set.
	 */
	private TripsLayerManager manager;


	private JTabbedPane tabbedPane;
	private JTabbedPane layerTabs;
	private JPanel centerHolder;
	/** The trips layers offered as front-of-dialog tabs, in fixed order. */
	private final List<TripsLayerManager> tabLayers = new ArrayList<>();

	private TripsDashboardPanel dashboard;

	private JTable zonesTable;
	private ZonesTableModel zonesTableModel;
	private TableRowSorter<ZonesTableModel> zonesSorter;
	private java.util.List<JTextField> zoneColumnFilters;
	private JLabel zonesInfoLabel;

	private JTable flowsTable;
	private FlowsTableModel flowsTableModel;
	private TableRowSorter<FlowsTableModel> flowsSorter;
	private java.util.List<JTextField> flowColumnFilters;
	private JLabel flowsInfoLabel;

	private JTable rawTripsTable;
	private RawTripsTableModel rawTripsTableModel;

	/**
	 * A cached raw-trips model together with the data version and time bin it was built from.
	 */
	private record KeptRawModel(long version, long timeBin, RawTripsTableModel model) {}

	private final Map<TripsLayerManager, KeptRawModel> rawModels = new HashMap<>();

	/**
	 * Returns the cached raw-trips model for the layer, rebuilt when its data
	 * version or time bin has changed.
	 */
	private RawTripsTableModel rawModelFor(TripsLayerManager layer) {
		long version = layer.getDataVersion();
		long timeBin = layer.getTimeBinKey();
		KeptRawModel kept = rawModels.get(layer);
		// The cache is reused only while both the layer's data version and its time bin match; a
		// change to either builds a new model from the currently filtered trips.
		if (kept != null && kept.version() == version && kept.timeBin() == timeBin) return kept.model();
		RawTripsTableModel model = new RawTripsTableModel(layer.getFilteredTrips(), layer.getHeaders());
		rawModels.put(layer, new KeptRawModel(version, timeBin, model));
		return model;
	}

	private TableRowSorter<RawTripsTableModel> rawTripsSorter;
	private java.util.List<JTextField> rawTripsColumnFilters;
	private final JFrame parentFrame;
	private JLabel rawTripsInfoLabel;

	private final Set<TripsLayerManager.TripZone> highlightedZones = new HashSet<>();
	private final Set<TripsLayerManager.TripFlow> highlightedFlows = new HashSet<>();
	private final Set<TripsLayerManager.SimpleTrip> highlightedRawTrips = new HashSet<>();

	/**
	 * Constructs a new EditorDialogTrips that edits the panel's ACTIVE trips layer.
	 *
	 * @param parent       The parent frame for this dialog.
	 * @param networkPanel The main network visualization panel.
	 */
	public EditorDialogTrips(JFrame parent, QuavaRioPanel networkPanel) {
		this(parent, networkPanel, networkPanel.getTripsLayerManager());
	}

	/**
	 * Constructs a new EditorDialogTrips that edits a SPECIFIC layer rather than the
	 * panel's active one. This is what makes several trips layers manageable at once:
	 * each layer keeps its own open dialog showing its own data, handle, zoning and
	 * filters, without reconfiguring the shared default.
	 *
	 * @param parent       The parent frame for this dialog.
	 * @param networkPanel The main network visualization panel.
	 * @param layer        The layer this dialog edits and manages.
	 */
	public EditorDialogTrips(JFrame parent, QuavaRioPanel networkPanel, TripsLayerManager layer) {
		super("Trips Viewer");
		this.parentFrame = parent;
		this.networkPanel = networkPanel;
		// A null layer falls back to the panel's active trips layer.
		this.manager = layer != null ? layer : networkPanel.getTripsLayerManager();

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(1200, 800);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));

		tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Trip Zones", createZonesPanel());
		tabbedPane.addTab("Trip Flows (OD)", createFlowsPanel());
		tabbedPane.addTab("Raw Trips (CSV)", createRawTripsPanel());

		dashboard = new TripsDashboardPanel(manager);
		tabbedPane.addTab("Aggregated Statistics", dashboard);

		centerHolder = new JPanel(new BorderLayout());
		centerHolder.add(installLayerTabs(), BorderLayout.CENTER);
		add(centerHolder, BorderLayout.CENTER);

		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(e -> dispose());
		bottomPanel.add(closeButton);
		add(bottomPanel, BorderLayout.SOUTH);

		// This must run after the panels exist, because it writes into the three info labels.
		updateActiveFiltersLabel();

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Clear local highlight references.

				highlightedZones.clear();
				highlightedFlows.clear();
				highlightedRawTrips.clear();

				// The models are refreshed so the pin checkboxes show as cleared.
				if (zonesTableModel != null) zonesTableModel.fireTableDataChanged();
				if (flowsTableModel != null) flowsTableModel.fireTableDataChanged();
				if (rawTripsTableModel != null) rawTripsTableModel.fireTableDataChanged();
			}	});

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				// Deferred so the headers are rebuilt after the window has been laid out and the
				// tables have their scroll panes.
				SwingUtilities.invokeLater(() -> {
					// Force header panels to be re-created to ensure all changes are reflected.
					restoreHeaderPanel(zonesTable, zoneColumnFilters, ev -> updateZonesFilter());
					restoreHeaderPanel(flowsTable, flowColumnFilters, ev -> updateFlowsFilter());
					restoreHeaderPanel(rawTripsTable, rawTripsColumnFilters, ev -> updateRawTripsFilter());

					// Resync widths
					syncFilterWidths(zonesTable, zoneColumnFilters);
					syncFilterWidths(flowsTable, flowColumnFilters);
					syncFilterWidths(rawTripsTable, rawTripsColumnFilters);
				});
			}
		});

		SwingUtilities.invokeLater(() -> {
			syncFilterWidths(zonesTable, zoneColumnFilters);
			syncFilterWidths(flowsTable, flowColumnFilters);
			syncFilterWidths(rawTripsTable, rawTripsColumnFilters);
		});
		de.quavario.studio.UIUtils.addCloseOnWShortcut(this);
	}



	/**
	 * Shows the related legs for all currently selected trips.
	 *
	 */
	private void showLegsForSelectedTrips() {
	    int[] selectedRows = rawTripsTable.getSelectedRows();
	    if (selectedRows.length == 0) return;

	    String[] tripHeaders = manager.getHeaders();
	    int tripIdIndex = getColumnIndex(tripHeaders, "trip_id"); // Using helper method
	    if (tripIdIndex == -1) {
	        JOptionPane.showMessageDialog(this, "Could not find a 'trip_id' column in the loaded trips data.", "Column Not Found", JOptionPane.ERROR_MESSAGE);
	        return;
	    }

	    Set<String> selectedTripIds = new HashSet<>();
	    for (int viewRow : selectedRows) {
			int modelRow = rawTripsTable.convertRowIndexToModel(viewRow);
	        TripsLayerManager.SimpleTrip trip = rawTripsTableModel.getTripAt(modelRow);
	        // Rows whose data is shorter than the trip_id column are skipped instead of throwing.
	        if (trip != null && trip.rawData().length > tripIdIndex) {
	            selectedTripIds.add(trip.rawData()[tripIdIndex]);
	        }
	    }

	    if (selectedTripIds.isEmpty()) return;

	    LegsLayerManager legsManager = networkPanel.getLegsLayerManager();
	    if (legsManager == null || !legsManager.hasData()) {
	        JOptionPane.showMessageDialog(this, "No legs data is loaded.", "Data Not Found", JOptionPane.INFORMATION_MESSAGE);
	        return;
	    }

	    String[] legHeaders = legsManager.getHeaders();
	    int legTripIdIndex = getColumnIndex(legHeaders, "trip_id"); // Using helper method
	    if (legTripIdIndex == -1) {
	        JOptionPane.showMessageDialog(this, "Could not find a 'trip_id' column in the loaded legs data.", "Column Not Found", JOptionPane.ERROR_MESSAGE);
	        return;
	    }

	    List<LegsLayerManager.SimpleLeg> correspondingLegs = new ArrayList<>();
	    for (LegsLayerManager.SimpleLeg leg : legsManager.getRawLegs()) {
	        // Legs are matched by exact string equality of the trip_id field; the header lookup
	        // itself is case-insensitive.
	        if (leg.rawData().length > legTripIdIndex && selectedTripIds.contains(leg.rawData()[legTripIdIndex])) {
	            correspondingLegs.add(leg);
	        }
	    }

	    // The same message is shown both when no legs match and when the parent frame is not the
	    // main app.
	    if (!correspondingLegs.isEmpty() && parentFrame instanceof QuavaRioGuiApp) {
	        ((QuavaRioGuiApp) parentFrame).showLegsEditorDialog(correspondingLegs);
	    } else {
	        JOptionPane.showMessageDialog(this, "No corresponding legs found for the selected trip ID(s).", "Legs Not Found", JOptionPane.INFORMATION_MESSAGE);
	    }
	}
	
	/**
	 * The layer that owns the given data, so selections arriving from the map or
	 * another viewer route to the right tab.
	 */
	private TripsLayerManager sourceLayerOf(Collection<TripsLayerManager.TripZone> zones,
			Collection<TripsLayerManager.TripFlow> flows, Collection<TripsLayerManager.SimpleTrip> trips) {

		// The first element of the first non-null collection decides the layer; an empty
		// collection falls through to the next one, and with nothing found the result is null.
		if (zones != null) for (TripsLayerManager.TripZone z : zones) return networkPanel.getTripsLayerFor(z);
		if (flows != null) for (TripsLayerManager.TripFlow f : flows) return networkPanel.getTripsLayerFor(f);
		if (trips != null) for (TripsLayerManager.SimpleTrip t : trips) return networkPanel.getTripsLayerFor(t);
		return null;

	}

	public void setSelectedTrips(List<TripsLayerManager.TripZone> zones, List<TripsLayerManager.TripFlow> flows) {
	    boolean zonesSelected = (zones != null && !zones.isEmpty());
	    boolean flowsSelected = (flows != null && !flows.isEmpty());

		// A call with nothing to select leaves the current highlights unchanged.
		if (!zonesSelected && !flowsSelected) return;

		// The layer is switched before the highlight sets are filled, because switching rebuilds
		// the table models.
		showLayer(sourceLayerOf(zones, flows, null));

		this.highlightedZones.clear();
		this.highlightedFlows.clear();

		if (zonesSelected) {
			this.highlightedZones.addAll(zones);
			// Sort the table so the highlighted rows are at the top
			zonesSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
			zonesSorter.sort();
			if (zonesTableModel != null) zonesTableModel.fireTableDataChanged();
			tabbedPane.setSelectedIndex(0);
		}

		if (flowsSelected) {
			this.highlightedFlows.addAll(flows);
			flowsSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
			flowsSorter.sort();
			if (flowsTableModel != null) flowsTableModel.fireTableDataChanged();

			// Switch to the flow tab only if no zones were selected
			if (!zonesSelected) tabbedPane.setSelectedIndex(1);
		}

		syncSelectionToMap();
	}

	/**
	 * Selects and highlights specific trips in the "Raw Trips" table.
	 *
	 * @param trips The list of simple trips to highlight.
	 */
	public void setSelectedRawTrips(List<TripsLayerManager.SimpleTrip> trips) {
		// Nothing happens before the table exists or when the list is null or empty.
		if (trips == null || trips.isEmpty() || rawTripsTable == null) return;

		// Show the layer that owns these trips first.

		showLayer(sourceLayerOf(null, null, trips));
		tabbedPane.setSelectedIndex(2);

		this.highlightedRawTrips.clear();
		this.highlightedRawTrips.addAll(trips);

		// Bring highlighted trips to the top of the list
		rawTripsSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
		rawTripsSorter.sort();
		if (rawTripsTableModel != null) rawTripsTableModel.fireTableDataChanged();
		syncSelectionToMap();
	}

	void openConfigDialogAction() {
		if (parentFrame instanceof QuavaRioGuiApp) {
			TripZoneConfigDialog.showDialog((QuavaRioGuiApp) parentFrame, networkPanel, this, zoneConfigTargetLayer());
			// Runs after the config dialog returns, so it assumes showDialog blocks until the
			// dialog is closed.
			reloadFromManager();
		}
	}

	/**
	 * The layer whose zoning this dialog configures: the layer currently shown.
	 */
	public TripsLayerManager zoneConfigTargetLayer() {
		return manager;
	}

	/**
	 * Updates the text of all global filter labels in the dialog tabs.
	 */
	private void updateActiveFiltersLabel() {
		TripsLayerManager m = this.manager;
		StringBuilder sb = new StringBuilder("<html>");
		boolean hasContent = false;
		
		// Grouping Info
		java.util.List<String> groups = m.getGroupByColumns();
		if (!groups.isEmpty()) {
			sb.append("<b>[Grouped by: ").append(String.join("+", groups)).append("]</b> ");
			hasContent = true;
		}
				
		// Time Bin Info
		if (m.isTimeLinked()) {

			sb.append("[Time Linked] ");
			hasContent = true;
		}
				
		// Attribute Filters
		java.util.List<TripsLayerManager.TripFilter> filters = m.getFilters();
		if (!filters.isEmpty()) {
			sb.append("[Filters: ");
			for (int i = 0; i < filters.size(); i++) {
				sb.append(filters.get(i).getDescription());
				if (i < filters.size() - 1) sb.append(", ");
			}
			sb.append("]");
			hasContent = true;
		}
				
		if (!hasContent) {
			sb.append("<i>Showing all loaded data</i>");
		}
		sb.append("</html>");
			
			String infoHtml = sb.toString();
			if (zonesInfoLabel != null) zonesInfoLabel.setText(infoHtml);
			if (flowsInfoLabel != null) flowsInfoLabel.setText(infoHtml);
			if (rawTripsInfoLabel != null) rawTripsInfoLabel.setText(infoHtml);
	}
		
	/**
	 * Creates a standard panel for displaying informational labels.
	 *
	 * @param labelToUse The JLabel to be displayed in the panel.
	 * @return A configured JPanel.
	 */
	private JPanel createFilterInfoPanel(JLabel labelToUse) {
		JPanel infoPanel = new JPanel(new BorderLayout());
		infoPanel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
				BorderFactory.createEmptyBorder(5, 10, 5, 10)));
		infoPanel.add(new JLabel("<html><b>Global Data Settings:</b></html>"), BorderLayout.WEST);
		infoPanel.add(labelToUse, BorderLayout.CENTER);
		return infoPanel;
	}

	/**
	 * Creates the panel for the "Trip Zones" tab.
	 *
	 * @return A JPanel containing the zones table and controls.
	 */
	private JPanel createZonesPanel() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		zonesInfoLabel = new JLabel();
		panel.add(createFilterInfoPanel(zonesInfoLabel), BorderLayout.NORTH);
		
		java.util.List<TripsLayerManager.TripZone> zones = new ArrayList<>(manager.getZones());
		zonesTableModel = new ZonesTableModel(zones, networkPanel);
		zonesTable = new JTable(zonesTableModel);

		//enable horizontal scrolling
		zonesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		zonesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		zonesTable.setCellSelectionEnabled(true);

		// Apply pin icon to first column
		de.quavario.studio.MStudioTableUtils.applyPinHeaderRenderer(zonesTable, 0, "Pinned");
		de.quavario.studio.MStudioTableUtils.setupColumnFormatMenu(zonesTable, ZonesTableModel.BASE_COLUMN_NAMES.length);

		// Context menu
		addRightClickListener(zonesTable);

		// Apply selection rendering
		de.quavario.studio.MStudioTableUtils.applySelectionRenderers(zonesTable);
		de.quavario.studio.MStudioTableUtils.setupSelectionClearOnEscape(zonesTable);

		// Single click toggles Select checkboxes immediately (no double-click needed)
		de.quavario.studio.MStudioTableUtils.setupImmediateCheckboxEdit(zonesTable);

		zonesSorter = new TableRowSorter<>(zonesTableModel);
		zonesTable.setRowSorter(zonesSorter);
		
		zoneColumnFilters = new ArrayList<>();
		JScrollPane scrollPane = new JScrollPane(zonesTable);
		panel.add(scrollPane, BorderLayout.CENTER);
		
		zonesTable.getColumnModel().addColumnModelListener(createColumnSyncListener(zonesTable, zoneColumnFilters));
		SwingUtilities.invokeLater(() -> syncFilterWidths(zonesTable, zoneColumnFilters));
		
		JPanel buttonPanel = de.quavario.studio.MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
		
		JButton configButton = new ButtonUtils().createActionButtonWithIcon("Configure Zoning, Grouping & Filters", "configure.svg", 24);
		configButton.addActionListener(e -> openConfigDialogAction());
		
		JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
		showOnMapButton.addActionListener(e -> showZonesOnMap());
		
		// Select/Pin action applied to manager data
		JButton selectPinnedButton = de.quavario.studio.MStudioTableUtils.createSelectPinnedButton();
		de.quavario.studio.MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, zonesTable);

		JButton showFlowsButton = new ButtonUtils().createActionButtonWithIcon("Show OD flows belonging to this zone", "tripsCSV.svg", 24);
		showFlowsButton.setToolTipText("Highlight flows connected to the selected zone (Single selection only)");
		showFlowsButton.addActionListener(e -> showODFlowsForSelectedZone());
		
		buttonPanel.add(configButton);
		buttonPanel.add(showOnMapButton);
		buttonPanel.add(selectPinnedButton);
		buttonPanel.add(showFlowsButton);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		return panel;
	}

	/**
	 * Creates the panel for the "Trip Flows (OD)" tab, displaying a table of
	 * origin-destination flows.
	 *
	 * @return A JPanel containing the flows table and its control buttons.
	 */
	private JPanel createFlowsPanel() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		flowsInfoLabel = new JLabel();
		panel.add(createFilterInfoPanel(flowsInfoLabel), BorderLayout.NORTH);
		
		java.util.List<TripsLayerManager.TripFlow> flows = new ArrayList<>(manager.getFlows());
		flowsTableModel = new FlowsTableModel(flows, networkPanel); // Pass panel
		flowsTable = new JTable(flowsTableModel);

		//enable horizontal scrolling
		flowsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		flowsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		flowsTable.setCellSelectionEnabled(true);

		// Apply pin icon to first column
		de.quavario.studio.MStudioTableUtils.applyPinHeaderRenderer(flowsTable, 0, "Pinned");
		de.quavario.studio.MStudioTableUtils.setupColumnFormatMenu(flowsTable, FlowsTableModel.BASE_COLUMN_NAMES.length);
		// Context menu
		addRightClickListener(flowsTable);

		// Apply selection rendering
		de.quavario.studio.MStudioTableUtils.applySelectionRenderers(flowsTable);
		de.quavario.studio.MStudioTableUtils.setupSelectionClearOnEscape(flowsTable);

		// Single click toggles Select checkboxes immediately (no double-click needed)
		de.quavario.studio.MStudioTableUtils.setupImmediateCheckboxEdit(flowsTable);

		flowsSorter = new TableRowSorter<>(flowsTableModel);
		flowsTable.setRowSorter(flowsSorter);
		
		flowColumnFilters = new ArrayList<>();
		JScrollPane scrollPane = new JScrollPane(flowsTable);
		panel.add(scrollPane, BorderLayout.CENTER);
		
		flowsTable.getColumnModel().addColumnModelListener(createColumnSyncListener(flowsTable, flowColumnFilters));
		SwingUtilities.invokeLater(() -> syncFilterWidths(flowsTable, flowColumnFilters));

		
		JPanel buttonPanel = de.quavario.studio.MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
		
		JButton configButton = new ButtonUtils().createActionButtonWithIcon("Configure Zoning, Grouping & Filters", "configure.svg", 24);
		configButton.addActionListener(e -> openConfigDialogAction());
		
		JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
		showOnMapButton.addActionListener(e -> showFlowsOnMap());
		
		// Select/Pin action applied to manager data
		JButton selectPinnedButton = de.quavario.studio.MStudioTableUtils.createSelectPinnedButton();
		de.quavario.studio.MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, flowsTable);


		JButton showTripsButton = new ButtonUtils().createActionButtonWithIcon("Show Raw trips belonging to this OD flow", "tripsCSV.svg", 24);
		showTripsButton.setToolTipText("Highlight raw trips matching the selected OD flow (Single selection only)");
		showTripsButton.addActionListener(e -> showRawTripsForSelectedFlow());
		
		buttonPanel.add(configButton);
		buttonPanel.add(showOnMapButton);
		buttonPanel.add(selectPinnedButton);
		buttonPanel.add(showTripsButton);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		return panel;
	}

	/**
	 * Adds a mouse listener to handle right-click events on a table, typically to
	 * show a context menu.
	 * In this class, if the right-clicked row is part of the current selection, the context menu is shown.
	 *
	 * @param table The JTable to add the listener to.
	 */

	private void addRightClickListener(JTable table) {
		table.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent e) {
				if (!SwingUtilities.isRightMouseButton(e)) return;

				// Standard behavior: if right-clicking an unselected row, select it alone
				int rowUnderMouse = table.rowAtPoint(e.getPoint());
				if (rowUnderMouse >= 0 && !table.isRowSelected(rowUnderMouse)) {
					table.setRowSelectionInterval(rowUnderMouse, rowUnderMouse);
				}

				// Always show the context menu if rows are selected
				if (table.getSelectedRows().length == 0) return;

				javax.swing.JPopupMenu popupMenu = new javax.swing.JPopupMenu();
				popupMenu.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
				de.quavario.studio.MStudioTableUtils.addStandardContextMenuItems(popupMenu, table);
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

	/**
	 * Creates the panel for the "Raw Trips (CSV)" tab, which displays the raw trip
	 * data.
	 *
	 * @return A JPanel containing the raw trips table and its control buttons.
	 */
	private JPanel createRawTripsPanel() {
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		// Info label for filters/settings
		rawTripsInfoLabel = new JLabel();
		panel.add(createFilterInfoPanel(rawTripsInfoLabel), BorderLayout.NORTH);

		rawTripsTableModel = rawModelFor(manager);
		rawTripsTable = new JTable(rawTripsTableModel);

		//enable horizontal scrolling
		rawTripsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		rawTripsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		rawTripsTable.setCellSelectionEnabled(true);

		// Apply pin icon to first column
		de.quavario.studio.MStudioTableUtils.applyPinHeaderRenderer(rawTripsTable, 0, "Pinned");
		de.quavario.studio.MStudioTableUtils.setupColumnFormatMenu(rawTripsTable, rawTripsTable.getModel().getColumnCount());
		// Context menu
		addRightClickListener(rawTripsTable);

		// Apply selection rendering
		de.quavario.studio.MStudioTableUtils.applySelectionRenderers(rawTripsTable);
		de.quavario.studio.MStudioTableUtils.setupSelectionClearOnEscape(rawTripsTable);

		// Single click toggles Select checkboxes immediately (no double-click needed)
		de.quavario.studio.MStudioTableUtils.setupImmediateCheckboxEdit(rawTripsTable);

		rawTripsSorter = new TableRowSorter<>(rawTripsTableModel);
		rawTripsTable.setRowSorter(rawTripsSorter);
		
		rawTripsColumnFilters = new ArrayList<>();
		JScrollPane scrollPane = new JScrollPane(rawTripsTable);
		panel.add(scrollPane, BorderLayout.CENTER);
		
		rawTripsTable.getColumnModel().addColumnModelListener(createColumnSyncListener(rawTripsTable, rawTripsColumnFilters));
		SwingUtilities.invokeLater(() -> syncFilterWidths(rawTripsTable, rawTripsColumnFilters));
		
		JPanel buttonPanel = de.quavario.studio.MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
		
		// Configure button
		JButton configButton = new ButtonUtils().createActionButtonWithIcon("Configure Zoning, Grouping & Filters", "configure.svg", 24);
		configButton.addActionListener(e -> openConfigDialogAction());
		buttonPanel.add(configButton);
		
		JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
		showOnMapButton.setToolTipText("Highlight selected trips on map (start/end points)");
		showOnMapButton.addActionListener(e -> showRawTripsOnMap());
		buttonPanel.add(showOnMapButton);
		
		// Select action applied to trips
		JButton selectPinnedButton = de.quavario.studio.MStudioTableUtils.createSelectPinnedButton();
		de.quavario.studio.MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, rawTripsTable);
		buttonPanel.add(selectPinnedButton);
	
		JButton showLegsButton = new ButtonUtils().createActionButtonWithIcon("Show Legs of Selected Trip(s)", "tripsCSV.svg", 24);
		showLegsButton.setToolTipText("Opens the Legs Viewer and highlights all legs belonging to the selected trip(s)");
		showLegsButton.addActionListener(e -> showLegsForSelectedTrips());
		buttonPanel.add(showLegsButton); 
		panel.add(buttonPanel, BorderLayout.SOUTH);
		return panel;

	}

	/**
	 * Finds all OD flows connected to the single selected zone and setsSelectedTrips
	 */
	private void showODFlowsForSelectedZone() {
		int[] selectedRows = zonesTable.getSelectedRows();
		if (selectedRows.length != 1) {
			JOptionPane.showMessageDialog(this, "Please select exactly one zone (Single selection only).", "Selection Error", JOptionPane.WARNING_MESSAGE);
			return;
		}

		int modelRow = zonesTable.convertRowIndexToModel(selectedRows[0]);
		TripsLayerManager.TripZone zone = zonesTableModel.getZoneAt(modelRow);
		String zoneId = zone.id();

		java.util.Collection<TripsLayerManager.TripFlow> allFlows = manager.getFlows();
		java.util.List<TripsLayerManager.TripFlow> matchingFlows = new ArrayList<>();

		for (TripsLayerManager.TripFlow flow : allFlows) {
			if (flow.from().id().equals(zoneId) || flow.to().id().equals(zoneId)) {
				matchingFlows.add(flow);
			}
		}

		if (matchingFlows.isEmpty()) {
			JOptionPane.showMessageDialog(this, "No flows found connected to this zone.");
			return;
		}

		setSelectedTrips(null, matchingFlows);
	}

	/**
	 * Finds all raw trips connected to the single selected flow and setsSelectedRawTrips
	 */
	private void showRawTripsForSelectedFlow() {
		int[] selectedRows = flowsTable.getSelectedRows();
		if (selectedRows.length != 1) {
			JOptionPane.showMessageDialog(this, "Please select exactly one flow (Single selection only).", "Selection Error", JOptionPane.WARNING_MESSAGE);
			return;
		}

		int modelRow = flowsTable.convertRowIndexToModel(selectedRows[0]);
		TripsLayerManager.TripFlow flow = flowsTableModel.getFlowAt(modelRow);

		String fromId = flow.from().id();
		String toId = flow.to().id();

		java.util.List<TripsLayerManager.SimpleTrip> allTrips = manager.getFilteredTrips();
		java.util.List<TripsLayerManager.SimpleTrip> matchingTrips = new ArrayList<>();

		for (TripsLayerManager.SimpleTrip trip : allTrips) {
			boolean matchForward = fromId.equals(trip.startZoneId) && toId.equals(trip.endZoneId);
			boolean matchReverse = flow.bidirectional() && toId.equals(trip.startZoneId) && fromId.equals(trip.endZoneId);

			if (matchForward || matchReverse) {
				matchingTrips.add(trip);
			}
		}

		if (matchingTrips.isEmpty()) {
			JOptionPane.showMessageDialog(this, "No raw trips found for this specific flow.");
			return;
		}

		setSelectedRawTrips(matchingTrips);
	}

// Helper to find the index of a column name (case-insensitive)
	private int getColumnIndex(String[] headers, String columnName) {
		// Returns -1 for null headers or no match; the first header equal to the name, ignoring
		// case, wins.
		if (headers == null) return -1;
		for (int i = 0; i < headers.length; i++) {
			if (columnName.equalsIgnoreCase(headers[i])) return i;
		}
		return -1;
	}

	/**
	 * Installs a layer tab strip above the dialog when the panel owns more
	 * than one trips layer. With a single layer, no strip is installed.
	 */
	private Component installLayerTabs() {
		layerTabs = null;
		tabLayers.clear();
		tabLayers.addAll(tabCandidates());
		// With zero or one candidate layer there is no tab strip and the content pane is returned
		// directly. With zero candidates the current manager stays.
		if (tabLayers.size() <= 1) {
			if (!tabLayers.isEmpty()) setShownLayer(tabLayers.get(0));
			return tabbedPane;
		}
		JTabbedPane tabs = new JTabbedPane();
		layerTabs = tabs;
		for (TripsLayerManager candidate : tabLayers) {
			layerTabs.addTab(candidate.getDisplayName(), new JPanel());
		}
		// If the current manager is not a candidate, the first tab is used.
		int shown = Math.max(0, tabLayers.indexOf(manager));
		layerTabs.setSelectedIndex(shown);
		// A single tabbedPane instance is shared by all layer tabs; it can have only one parent,
		// so it lives under the selected tab and the others hold empty placeholders.
		layerTabs.setComponentAt(shown, tabbedPane);
		setShownLayer(tabLayers.get(shown));
		layerTabs.addChangeListener(e -> {
			// A pane replaced by a later rebuild no longer drives the window.
			if (tabs != layerTabs) return;
			int i = layerTabs.getSelectedIndex();
			if (i < 0 || i >= tabLayers.size()) return;
			// Park the content in the current tab and move it under the selected
			// layer's tab, then refill from that layer.
			for (int t = 0; t < layerTabs.getTabCount(); t++) {
				// The shared content is first detached from any other tab so that it ends up under
				// only one parent.
				if (t != i && layerTabs.getComponentAt(t) == tabbedPane) {
					layerTabs.setComponentAt(t, new JPanel());
				}
			}
			layerTabs.setComponentAt(i, tabbedPane);
			setShownLayer(tabLayers.get(i));
		});
		return layerTabs;
	}

	/**
	 * The layers offered as tabs, in tab order: those that have data or were
	 * created explicitly.
	 */
	private List<TripsLayerManager> tabCandidates() {
		List<TripsLayerManager> candidates = new ArrayList<>();
		for (TripsLayerManager candidate : de.quavario.studio.Layer.inTabOrder(
				networkPanel.getTripsLayers())) {
			if (candidate.hasData() || candidate.isExplicit()) candidates.add(candidate);
		}
		return candidates;
	}

	/**
	 * Switches this dialog to another trips layer and refills it from the new
	 * layer.
	 */
	private void setShownLayer(TripsLayerManager layer) {
		// Ignoring the already-shown layer keeps the listener and showLayer from refilling twice.
		if (layer == null || layer == this.manager) return;
		this.manager = layer;
		if (dashboard != null) dashboard.setManager(this.manager);
		showChosenLayer();
	}

	/**
	 * Shows the given layer in this dialog: select its tab when tabs are shown,
	 * refill directly otherwise.
	 */
	public void showLayer(TripsLayerManager layer) {
		if (layer == null || layer == this.manager) return;
		// Tabs are rebuilt when the layer is unknown, so a layer that gained data after
		// construction still gets a tab.
		if (!tabLayers.contains(layer)) ensureLayerTabs(); // a layer gained data since construction
		int i = tabLayers.indexOf(layer);
		if (i < 0) return; // layers that are not candidates have no tab
		if (layerTabs != null) {
			layerTabs.setSelectedIndex(i); // fires the change listener for the swap
			setShownLayer(layer); // no-op when already shown
		} else {
			setShownLayer(layer);
		}
	}

	/**
	 * Rebuilds the layer tab strip when the candidates changed since the
	 * dialog was built (a layer gained data somewhere).
	 */
	private void ensureLayerTabs() {
		// Comparing against a fresh candidate list leaves the strip untouched when nothing
		// changed.
		if (tabLayers.equals(tabCandidates())) return;
		centerHolder.removeAll();
		centerHolder.add(installLayerTabs(), BorderLayout.CENTER);
		centerHolder.revalidate();
		centerHolder.repaint();
	}

	/**
	 * Refills the whole dialog from the newly shown layer.
	 */
	private void showChosenLayer() {
		reloadTablesFromShownLayer();
		updateActiveFiltersLabel();
		if (dashboard != null) dashboard.refresh();
		repaint();
	}

	/**
	 * Swaps the three tables to models over the current layer and restores
	 * their filter headers and widths.
	 */
	private void reloadTablesFromShownLayer() {
		java.util.List<TripsLayerManager.TripZone> zones = new ArrayList<>(manager.getZones());
		zonesTableModel = new ZonesTableModel(zones, networkPanel);
		zonesTable.setModel(zonesTableModel);
		zonesSorter.setModel(zonesTableModel);
		restoreHeaderPanel(zonesTable, zoneColumnFilters, e -> updateZonesFilter());

		java.util.List<TripsLayerManager.TripFlow> flows = new ArrayList<>(manager.getFlows());
		flowsTableModel = new FlowsTableModel(flows, networkPanel);
		flowsTable.setModel(flowsTableModel);
		flowsSorter.setModel(flowsTableModel);
		restoreHeaderPanel(flowsTable, flowColumnFilters, e -> updateFlowsFilter());

		rawTripsTableModel = rawModelFor(manager);
		rawTripsTable.setModel(rawTripsTableModel);
		rawTripsSorter.setModel(rawTripsTableModel);
		restoreHeaderPanel(rawTripsTable, rawTripsColumnFilters, e -> updateRawTripsFilter());

		SwingUtilities.invokeLater(() -> {
			syncFilterWidths(zonesTable, zoneColumnFilters);
			syncFilterWidths(flowsTable, flowColumnFilters);
			syncFilterWidths(rawTripsTable, rawTripsColumnFilters);
		});
	}

	/**
	 * Refreshes all data in the viewer from the manager.
	 * <p>
	 * This method is run in a background thread with a progress dialog to keep
	 * the UI responsive during potentially long computations.
	 * </p>
	 */
	private void refreshData() {
		JDialog progressDialog = new JDialog(this, "Processing Trips", true);
		progressDialog.setSize(300, 100);
		progressDialog.setLocationRelativeTo(this);
		progressDialog.setLayout(new BorderLayout());
		
		JProgressBar progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		progressDialog.add(progressBar, BorderLayout.CENTER);
		
		JButton cancelBtn = new JButton("Cancel");
		progressDialog.add(cancelBtn, BorderLayout.SOUTH);
		
		SwingWorker<Void, Integer> worker = new SwingWorker<Void, Integer>() {
			@Override
			protected Void doInBackground() throws Exception {
				// Progress values are published from the worker thread and applied on the event
				// thread; cancelling interrupts the worker, and isCancelled lets the aggregation
				// stop.
				manager.recalculateAggregation(progress -> publish(progress), this::isCancelled);
				return null;
			}

			@Override
			protected void process(java.util.List<Integer> chunks) {
				if (!chunks.isEmpty()) {
					int val = chunks.get(chunks.size() - 1);
					progressBar.setValue(val);
					progressBar.setString(val + "%");
				}
			}

			@Override
			protected void done() {
				progressDialog.dispose();
				// On cancel the dialog closes without reloading; errors from the background work
				// come out of get() and are reported.
				if (isCancelled()) return;
				try {
					get();
					reloadFromManager();
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(EditorDialogTrips.this, "Error processing data: " + e.getMessage());
				}
			}
		};
		
		cancelBtn.addActionListener(e -> worker.cancel(true));
		worker.execute();
		// The progress dialog is modal, so this blocks until done() disposes it. The worker starts
		// before it so done() can close it.
		progressDialog.setVisible(true);
	}

	
	/**
	 * Reloads the table models from the manager's filtered/grouped data and
	 * rebuilds their filter panels.
	 */
	void reloadFromManager() {
		// Models are rebuilt rather than updated, so the header filter fields are recreated each
		// time.
		networkPanel.repaint();
		updateActiveFiltersLabel();		

		java.util.List<TripsLayerManager.TripZone> zones = new ArrayList<>(manager.getZones());
		zonesTableModel = new ZonesTableModel(zones, networkPanel);
		zonesTable.setModel(zonesTableModel);
		zonesSorter.setModel(zonesTableModel);
		restoreHeaderPanel(zonesTable, zoneColumnFilters, e -> updateZonesFilter());

		java.util.List<TripsLayerManager.TripFlow> flows = new ArrayList<>(manager.getFlows());
		flowsTableModel = new FlowsTableModel(flows, networkPanel);
		flowsTable.setModel(flowsTableModel);
		flowsSorter.setModel(flowsTableModel);
		restoreHeaderPanel(flowsTable, flowColumnFilters, e -> updateFlowsFilter());

		rawTripsTableModel = rawModelFor(manager);
		rawTripsTable.setModel(rawTripsTableModel);
		rawTripsSorter.setModel(rawTripsTableModel);
		restoreHeaderPanel(rawTripsTable, rawTripsColumnFilters, e -> updateRawTripsFilter());

		// Final UI Sync
		SwingUtilities.invokeLater(() -> {
			if (dashboard != null) dashboard.refresh();
			syncFilterWidths(zonesTable, zoneColumnFilters);
			zonesTable.getTableHeader().repaint();
			if (!highlightedZones.isEmpty()) {
				zonesSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
				zonesSorter.sort();
			}

			syncFilterWidths(flowsTable, flowColumnFilters);
			flowsTable.getTableHeader().repaint();
			if (!highlightedFlows.isEmpty()) {
				flowsSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
				flowsSorter.sort();
			}

			syncFilterWidths(rawTripsTable, rawTripsColumnFilters);
			rawTripsTable.getTableHeader().repaint();
			if (!highlightedRawTrips.isEmpty()) {
				rawTripsSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
				rawTripsSorter.sort();
			}
		});
	}

	/**
	 * Restores and updates the filter panel in the column header of a table.
	 *
	 * @param table        The table whose header should be updated.
	 * @param filters      The list to populate with the new filter text fields.
	 * @param updateAction An action to perform when a filter's text changes.
	 */
	private void restoreHeaderPanel(JTable table, java.util.List<JTextField> filters, 
			java.util.function.Consumer<DocumentEvent> updateAction) {
		// The header can only be replaced once the table sits in a viewport inside a scroll pane;
		// before that this does nothing.
		if (table.getParent() == null || table.getParent().getParent() == null) return;
		JScrollPane scrollPane = (JScrollPane) table.getParent().getParent();
		
		// Container for the filters only
		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.X_AXIS));
		filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY)); // Border between rows
		
		javax.swing.event.DocumentListener listener = new javax.swing.event.DocumentListener() {
			public void insertUpdate(DocumentEvent e) { updateAction.accept(e); }
			public void removeUpdate(DocumentEvent e) { updateAction.accept(e); }
			public void changedUpdate(DocumentEvent e) { updateAction.accept(e); }
		};
		
		rebuildFilterPanel(filterPanel, table, (AbstractTableModel)table.getModel(), filters, listener);
				
		// The total wrapper that we will give to the Header
		JPanel fixedTopPanel = new JPanel(new BorderLayout());
		JTableHeader header = table.getTableHeader();
		if (header != null) {
			fixedTopPanel.add(header, BorderLayout.NORTH);
		}
		fixedTopPanel.add(filterPanel, BorderLayout.SOUTH);
		
		// This is the key: the entire fixedTopPanel goes to the ColumnHeaderView
		// It will NOT scroll with the table.
		scrollPane.setColumnHeaderView(fixedTopPanel);
		
		// Force the UI to recognize the new composite header
		fixedTopPanel.revalidate();
		fixedTopPanel.repaint();
	}
	
	
	/**
	 * Dynamically adds a text filter field for each column in the model.
	 *
	 * @param containerPanel The panel to which fields will be added.
	 * @param table          The table whose columns are being filtered.
	 * @param model          The table model providing column count and names for
	 *                       tooltips.
	 * @param targetList     The list to which the new JTextField will be added for
	 *                       later reference.
	 * @param listener       The DocumentListener that triggers filtering when text
	 *                       is typed.
	 */
	private void rebuildFilterPanel(JPanel containerPanel, JTable table, AbstractTableModel model, 
			java.util.List<JTextField> targetList, javax.swing.event.DocumentListener listener) {
		// Delegates to the shared table utility
		de.quavario.studio.MStudioTableUtils.rebuildFilterPanel(
				containerPanel, table, model, targetList, listener
		);
	}

	/**
	 * Synchronizes the widths of the filter text fields with the corresponding
	 * table columns.
	 *
	 * @param table   The table whose column widths are the source of truth.
	 * @param filters The list of filter text fields to resize.
	 */
	private void syncFilterWidths(JTable table, java.util.List<JTextField> filters) {
		// Widths are synced only when there is one field per column; during a model swap the
		// counts can differ, and then nothing is resized.
		if (table.getColumnCount() != filters.size()) return;
		
		for (int i = 0; i < table.getColumnCount(); i++) {
			javax.swing.table.TableColumn column = table.getColumnModel().getColumn(i);
			// Columns that have not been laid out yet (width 0) use their preferred width, but at
			// least 100 pixels.
			int colWidth = column.getWidth() > 0 ? column.getWidth() : Math.max(column.getPreferredWidth(), 100);
			JTextField filterField = filters.get(i);
			Dimension size = new Dimension(colWidth, 24);
			filterField.setPreferredSize(size);
			filterField.setMinimumSize(size);
			filterField.setMaximumSize(size);
		}
		if (!filters.isEmpty() && filters.get(0).getParent() != null) {
			filters.get(0).getParent().revalidate();
			filters.get(0).getParent().repaint();
		}
	}

	/**
	 * Creates a TableColumnModelListener to synchronize filter field widths when
	 * table columns are resized.
	 *
	 * @param table   The table to listen to.
	 * @param filters The list of filter text fields to resize.
	 * @return A configured TableColumnModelListener.
	 */
	private javax.swing.event.TableColumnModelListener createColumnSyncListener(JTable table, java.util.List<JTextField> filters) {
		return new javax.swing.event.TableColumnModelListener() {
			public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(table, filters); }
			public void columnSelectionChanged(javax.swing.event.ListSelectionEvent e) {}
			public void columnAdded(javax.swing.event.TableColumnModelEvent e) {}
			public void columnRemoved(javax.swing.event.TableColumnModelEvent e) {}
			public void columnMoved(javax.swing.event.TableColumnModelEvent e) {}
		};
	}

	/**
	 * Displays the selected trip zones on the map, or all trip zones highlighted
	 * in the table if none are selected.
	 * Selected rows are checked in the table.
	 */
	private void showZonesOnMap() {
		int[] selectedViewRows = zonesTable.getSelectedRows();

		// Target list for camera zooming
		java.util.List<TripsLayerManager.TripZone> itemsToFocus = new ArrayList<>();

		if (selectedViewRows.length > 0) {
			// Check the selected rows
			for (int viewRow : selectedViewRows) {
				int modelRow = zonesTable.convertRowIndexToModel(viewRow);
				TripsLayerManager.TripZone zone = zonesTableModel.getZoneAt(modelRow);
				if (zone != null) {
					highlightedZones.add(zone);
					itemsToFocus.add(zone);
				}
			}
			// A full data change repaints the pin checkboxes for the newly highlighted rows.
			zonesTableModel.fireTableDataChanged();
			syncSelectionToMap(); // Updates the map selection
		} else {
			// If nothing selected, zoom to currently highlighted items
			itemsToFocus.addAll(highlightedZones);
		}

		if (itemsToFocus.isEmpty()) return;

		// Zones contribute their whole shape bounds to the zoom envelope, while flows and trips
		// contribute only their end points.
		Envelope envelope = new Envelope();
		java.util.List<MStudioCoord> coords = new ArrayList<>();
		for (TripsLayerManager.TripZone zone : itemsToFocus) {
			coords.add(zone.center());
			java.awt.geom.Rectangle2D bounds = zone.shape().getBounds2D();
			envelope.expandToInclude(bounds.getMinX(), bounds.getMinY());
			envelope.expandToInclude(bounds.getMaxX(), bounds.getMaxY());
		}

		// Perform Zoom
		if (!envelope.isNull()) {
			networkPanel.zoomToMatsimEnvelope(envelope);
		}
		networkPanel.playPositionHighlight(coords);
		if (parentFrame != null) {
			// Bringing the main window forward is queued so that it runs after the current event
			// finishes.
			SwingUtilities.invokeLater(() -> {
				parentFrame.toFront();
				networkPanel.requestFocusInWindow();
			});
		}
	}

	/**
	 * Displays the selected trip flows on the map, or all trip flows highlighted in
	 * the table if no flows are selected.
	 * Selected rows are checked in the table.
	 */
	private void showFlowsOnMap() {
		int[] selectedViewRows = flowsTable.getSelectedRows();
		java.util.List<TripsLayerManager.TripFlow> itemsToFocus = new ArrayList<>();

		if (selectedViewRows.length > 0) {
			// Check the selected rows
			for (int viewRow : selectedViewRows) {
				int modelRow = flowsTable.convertRowIndexToModel(viewRow);
				TripsLayerManager.TripFlow flow = flowsTableModel.getFlowAt(modelRow);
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

		if (itemsToFocus.isEmpty()) return;

		Envelope envelope = new Envelope();
		java.util.List<MStudioCoord> coords = new ArrayList<>();
		for (TripsLayerManager.TripFlow flow : itemsToFocus) {
			coords.add(flow.from().center());
			coords.add(flow.to().center());
			envelope.expandToInclude(flow.from().center().getX(), flow.from().center().getY());
			envelope.expandToInclude(flow.to().center().getX(), flow.to().center().getY());
		}

		// Perform Zoom
		if (!envelope.isNull()) {
			networkPanel.zoomToMatsimEnvelope(envelope);
		}
			networkPanel.playPositionHighlight(coords);
			if (parentFrame != null) {
				SwingUtilities.invokeLater(() -> {
					parentFrame.toFront();
					networkPanel.requestFocusInWindow();
				});
			}
	}

	/**
	 * Displays the selected raw trips on the map, or all highlighted raw trips
	 * if none are selected. Selected rows are checked in the table and synced
	 * to the map selection.
	 */
	private void showRawTripsOnMap() {
		int[] selectedViewRows = rawTripsTable.getSelectedRows();
		java.util.List<TripsLayerManager.SimpleTrip> itemsToFocus = new ArrayList<>();

		if (selectedViewRows.length > 0) {
			// Check the selected rows
			for (int viewRow : selectedViewRows) {
				int modelRow = rawTripsTable.convertRowIndexToModel(viewRow);
				TripsLayerManager.SimpleTrip trip = rawTripsTableModel.getTripAt(modelRow);
				if (trip != null) {
					highlightedRawTrips.add(trip);
					itemsToFocus.add(trip);
				}
			}
			rawTripsTableModel.fireTableDataChanged();
			syncSelectionToMap();
		} else {
			itemsToFocus.addAll(highlightedRawTrips);
		}

		if (itemsToFocus.isEmpty()) return;

		Envelope envelope = new Envelope();
		java.util.List<MStudioCoord> coords = new ArrayList<>();
		for (TripsLayerManager.SimpleTrip trip : itemsToFocus) {
			coords.add(trip.start());
			coords.add(trip.end());
			envelope.expandToInclude(trip.start().getX(), trip.start().getY());
			envelope.expandToInclude(trip.end().getX(), trip.end().getY());
		}

		// Perform Zoom
		if (!envelope.isNull()) {
			networkPanel.zoomToMatsimEnvelope(envelope);
		}
			networkPanel.playPositionHighlight(coords);
			if (parentFrame != null) {
				SwingUtilities.invokeLater(() -> {
					parentFrame.toFront();
					networkPanel.requestFocusInWindow();
				});
			}
	}

	/**
	 * Updates the central selection model with the currently highlighted trip
	 * items, ensuring that selections from this dialog are synchronized with the map.
	 */
	private void syncSelectionToMap() {
		// The map selection is rebuilt from scratch out of all three highlight sets, so the union
		// of zones, flows and trips checked here replaces whatever was selected before.
		networkPanel.getSelectionModel().clearSelection();
		for (TripsLayerManager.TripZone z : highlightedZones) networkPanel.getSelectionModel().addTripZoneToSelection(z);
		for (TripsLayerManager.TripFlow f : highlightedFlows) networkPanel.getSelectionModel().addTripFlowToSelection(f);
		for (TripsLayerManager.SimpleTrip t : highlightedRawTrips) networkPanel.getSelectionModel().addTripToSelection(t);
		networkPanel.getSelectionModel().notifyListener();
		networkPanel.repaint();
	}

	/**
	 * Applies the current per-column filters to the Zones table.
	 */
	private void updateZonesFilter() {
		updateFilter(zonesTable, zonesSorter, zonesTableModel, zoneColumnFilters);
	}

	/**
	 * Applies the current per-column filters to the Flows table.
	 */
	private void updateFlowsFilter() {
		updateFilter(flowsTable, flowsSorter, flowsTableModel, flowColumnFilters);
	}

	/**
	 * Applies the current per-column filters to the Raw Trips table.
	 */
	private void updateRawTripsFilter() {
		updateFilter(rawTripsTable, rawTripsSorter, rawTripsTableModel, rawTripsColumnFilters);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void updateFilter(JTable table, TableRowSorter<?> sorter, AbstractTableModel model, java.util.List<JTextField> filters) {
		java.util.List<RowFilter<Object, Object>> rf = new ArrayList<>();

		for (int i = 0; i < filters.size(); i++) {
			String text = filters.get(i).getText();
			// Blank or whitespace-only filter fields add no condition for their column.
			if (text == null || text.trim().isEmpty()) continue;

			// Filter field i sits over view column i, so it filters the model column shown there.
			int c = table.convertColumnIndexToModel(i);
			// The raw trip ID column accepts a numeric comparison or a substring match.
			if (model.getColumnClass(c) == RawTripSortWrapper.class) {
				rf.add(createIdColumnFilter(text, c));
				continue;
			}

			RowFilter<Object, Object> f =
					de.quavario.studio.MStudioTableUtils.buildColumnFilter(text, c, model.getColumnClass(c));
			if (f != null) rf.add(f);
		}

		((TableRowSorter) sorter).setRowFilter(rf.isEmpty() ? null : RowFilter.andFilter(rf));
	}

	private RowFilter<Object, Object> createContainsFilter(String text, int columnIndex) {
		final String needle = text.trim().toLowerCase();
		return new RowFilter<Object, Object>() {
			@Override
			public boolean include(RowFilter.Entry<?, ?> entry) {
				return getFilterText(entry.getValue(columnIndex)).toLowerCase().contains(needle);
			}
		};
	}

	private RowFilter<Object, Object> createIdColumnFilter(String text, int columnIndex) {
		RowFilter<Object, Object> comparisonFilter = createComparisonFilter(text, columnIndex);
		if (comparisonFilter != null) return comparisonFilter;
		return createContainsFilter(text, columnIndex);
	}

	/**
	 * Handles ">=", "<=", ">", "<" and "min-max". The two-character operators are tested first,
	 * otherwise ">=5" would be read as ">" followed by "=5" and fail to parse. Returns null when
	 * the text is none of these.
	 */
	private RowFilter<Object, Object> createComparisonFilter(String text, int columnIndex) {
		text = text.trim();

		try {
			if (text.startsWith(">=")) {
				final double bound = Double.parseDouble(text.substring(2).trim());
				return new RowFilter<Object, Object>() {
					@Override
					public boolean include(RowFilter.Entry<?, ?> entry) {
						Object val = getRawValue(entry.getValue(columnIndex));
						// Cells that are not Numbers, such as empty cells or non-numeric IDs,
						// never pass a numeric comparison.
						return val instanceof Number && ((Number) val).doubleValue() >= bound;
					}
				};
			} else if (text.startsWith("<=")) {
				final double bound = Double.parseDouble(text.substring(2).trim());
				return new RowFilter<Object, Object>() {
					@Override
					public boolean include(RowFilter.Entry<?, ?> entry) {
						Object val = getRawValue(entry.getValue(columnIndex));
						return val instanceof Number && ((Number) val).doubleValue() <= bound;
					}
				};
			} else if (text.startsWith(">")) {
				final double bound = Double.parseDouble(text.substring(1).trim());
				return new RowFilter<Object, Object>() {
					@Override
					public boolean include(RowFilter.Entry<?, ?> entry) {
						Object val = getRawValue(entry.getValue(columnIndex));
						return val instanceof Number && ((Number) val).doubleValue() > bound;
					}
				};
			} else if (text.startsWith("<")) {
				final double bound = Double.parseDouble(text.substring(1).trim());
				return new RowFilter<Object, Object>() {
					@Override
					public boolean include(RowFilter.Entry<?, ?> entry) {
						Object val = getRawValue(entry.getValue(columnIndex));
						return val instanceof Number && ((Number) val).doubleValue() < bound;
					}
				};
			}

			// The search for '-' starts at index 1 so a leading minus sign is read as a negative
			// number rather than as a range separator, e.g. "-5" is not a range.
			int dashIndex = text.indexOf("-", 1);
			if (dashIndex > 0) {
				try {
					final double min = Double.parseDouble(text.substring(0, dashIndex).trim());
					final double max = Double.parseDouble(text.substring(dashIndex + 1).trim());
					// A reversed range such as "10-2" builds no filter and falls through to null,
					// leaving the caller to use its fallback.
					if (min <= max) {
						return new RowFilter<Object, Object>() {
							@Override
							public boolean include(RowFilter.Entry<?, ?> entry) {
								Object val = getRawValue(entry.getValue(columnIndex));
								return val instanceof Number && ((Number) val).doubleValue() >= min && ((Number) val).doubleValue() <= max;
							}
						};
					}
				} catch (NumberFormatException ignore) {
					// Not a valid numeric range, fall through
				}
			}
		} catch (NumberFormatException ignore) {
			// Not a valid single comparison value, fall through
		}

		return null;
	}

	private RowFilter<Object, Object> createNumericFilter(String text, int columnIndex) {
		RowFilter<Object, Object> comparisonFilter = createComparisonFilter(text, columnIndex);
		if (comparisonFilter != null) return comparisonFilter;

		final String query = text.trim();
		try {
			final double exactValue = Double.parseDouble(query);
			return new RowFilter<Object, Object>() {
				@Override
				public boolean include(RowFilter.Entry<?, ?> entry) {
					Object cell = entry.getValue(columnIndex);
					Object val = getRawValue(cell);
					if (val instanceof Number) {
						// Numeric cells must equal the parsed value exactly; non-numeric cells
						// fall back to a case-insensitive whole-text match.
						return ((Number) val).doubleValue() == exactValue;
					}
					return getFilterText(cell).trim().equalsIgnoreCase(query);
				}
			};
		} catch (NumberFormatException ignore) {
			// Fallback to pure string containment search
			return createContainsFilter(query, columnIndex);
		}
	}

	private Object getRawValue(Object value) {
		if (value instanceof RawTripSortWrapper) {
			return ((RawTripSortWrapper) value).getDisplayValue();
		}
		return value;
	}

	private String getFilterText(Object value) {
		if (value == null) return "";
		return value.toString();
	}

	/**
	 * Table model for the "Raw Trips" tab.
	 */
	class RawTripsTableModel extends AbstractTableModel implements de.quavario.studio.MStudioTableUtils.SelectableTableModel {
		private final java.util.List<TripsLayerManager.SimpleTrip> trips;
		private final String[] columnNames;

		private final Class<?>[] columnClasses; // inferred from the data
		private boolean inBulkSelectionChange = false;

		@Override
		public void beginBulkSelectionChange() {
			inBulkSelectionChange = true;
		}

		@Override

		public void endBulkSelectionChange() {
			inBulkSelectionChange = false;
			javax.swing.SwingUtilities.invokeLater(() -> syncSelectionToMap());
		}
		
		public RawTripsTableModel(java.util.List<TripsLayerManager.SimpleTrip> trips, String[] headers) {
			this.trips = trips;
			// With no headers the table still shows one data column, named "Data".
			this.columnNames = (headers != null && headers.length > 0) ? headers : new String[]{"Data"};

			// index 0 = pin flag column, index 1 = first CSV column (ID), indices 2..N = remaining CSV columns
			this.columnClasses = new Class[columnNames.length + 1];
			this.columnClasses[0] = Boolean.class; // pin flag
			this.columnClasses[1] = RawTripSortWrapper.class; // Trip ID sort wrapper

			for (int col = 2; col < columnClasses.length; col++) {
				columnClasses[col] = inferColumnClass(trips, col - 1);
			}
		}

		/**
		 * Peeks at the string values of a CSV column to detect the most accurate
		 * type (Boolean, Long, Double), falling back to String.
		 */
		private Class<?> inferColumnClass(java.util.List<TripsLayerManager.SimpleTrip> trips, int dataIndex) {
			boolean allLong = true;
			boolean allDouble = true;
			boolean allBoolean = true;
			boolean sawValue = false;
			int rowsChecked = 0;

			// Blank and missing values are skipped, and they never count toward the 1000-row
			// sample.
			for (TripsLayerManager.SimpleTrip trip : trips) {
				String[] data = trip.rawData();
				if (dataIndex >= data.length) continue;
				String val = data[dataIndex];

				if (val == null) continue;
				val = val.trim(); // Safe padding trim
				if (val.isEmpty()) continue;
				sawValue = true;
				rowsChecked++;

				if (allLong) {
					try { Long.parseLong(val); } catch (NumberFormatException e) { allLong = false; }
				}
				if (allDouble) {
					try { Double.parseDouble(val); } catch (NumberFormatException e) { allDouble = false; }
				}
				if (allBoolean && !val.equalsIgnoreCase("true") && !val.equalsIgnoreCase("false")) {
					allBoolean = false;
				}

				// Early exit if all are strings OR if we verified the first 1000 rows
				if (!allLong && !allDouble && !allBoolean) break;
				// Only the first 1000 non-blank values are examined, so a column whose later rows
				// break the pattern keeps the inferred type, and those cells read back as null in
				// getValueAt.
				if (rowsChecked >= 1000) break; // Performance safeguard for large files
			}

			// A column with no non-blank values falls back to String.
			if (!sawValue) return String.class;
			// Boolean is checked first, since "true"/"false" fail both numeric parses; Long is
			// checked before Double because every value that parses as a long also parses as a
			// double.
			if (allBoolean) return Boolean.class;
			if (allLong) return Long.class;
			if (allDouble) return Double.class;
			return String.class;
		}

		@Override
		public boolean isRowChecked(int modelRow) {
			return highlightedRawTrips.contains(trips.get(modelRow));
		}

		@Override
		public void setRowChecked(int modelRow, boolean checked) {
			TripsLayerManager.SimpleTrip t = trips.get(modelRow);
			if (checked) highlightedRawTrips.add(t); else highlightedRawTrips.remove(t);
			// During a bulk change the map sync is left to endBulkSelectionChange, so toggling
			// many rows triggers a single selection rebuild.
			if (!inBulkSelectionChange) {
				// Stagger map syncing to let Swing finish input event dispatch
				javax.swing.SwingUtilities.invokeLater(() -> syncSelectionToMap());
			}
		}

		public TripsLayerManager.SimpleTrip getTripAt(int row) { return trips.get(row); }

		@Override
		public int getRowCount() {
			return trips.size();
		}

		@Override
		public int getColumnCount() {
			return columnNames.length + 1; // +1 for the checkbox column
		}

		@Override
		public String getColumnName(int col) {
			if (col == 0) return ""; // checkbox column
			return columnNames[col - 1]; // shifted by the checkbox column
		}

		@Override
		public Class<?> getColumnClass(int col) {
			return columnClasses[col]; // Logic now in constructor
		}
		
		@Override
		public Object getValueAt(int row, int col) {
			if (col == 0) return isRowChecked(row);

			TripsLayerManager.SimpleTrip t = trips.get(row);
			String[] data = t.rawData();

			// Get string value
			String strVal = (col - 1 < data.length) ? data[col - 1] : "";

			// 1. Handle Trip ID (Col 1)
			if (col == 1) {
				// The ID column always returns a wrapper, even when blank, so the sorter compares
				// it with RawTripSortWrapper.compareTo.
				return new RawTripSortWrapper(t, strVal); // Sort wrapper for the ID column
			}

			// 2. Handle null/empty
			if (strVal == null || strVal.trim().isEmpty()) return null;

			// 3. Parse Actual types based on our schema decisions
			Class<?> expectedClass = columnClasses[col];
			try {
				if (expectedClass == Long.class) return Long.parseLong(strVal.trim());
				if (expectedClass == Double.class) return Double.parseDouble(strVal.trim());
				if (expectedClass == Boolean.class) return Boolean.parseBoolean(strVal.trim());
			} catch (Exception e) {
				// Values that fail to parse as the inferred type show as empty cells rather than
				// raising an error during rendering.
				return null; // Failsafe fallback if formatting varies
			}

			// 4. Default back to raw String
			return strVal;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == 0; // Only the highlight checkbox is editable
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == 0) {
				setRowChecked(rowIndex, (Boolean)aValue);
				fireTableRowsUpdated(rowIndex, rowIndex);
			}
		}
	}
	/**
	 * Helper class to ensure ID sorts numerically by wrapping the value
	 */
	private static class RawTripSortWrapper implements Comparable<RawTripSortWrapper> {
		private final TripsLayerManager.SimpleTrip trip;
		private final String text;
		private final Double numeric; // null if the text is not a number

		public RawTripSortWrapper(TripsLayerManager.SimpleTrip trip, String text) {
			this.trip = trip;
			this.text = (text != null) ? text : "";
			Double parsed = null;
			String trimmed = this.text.trim(); // Safe padding purge
			if (!trimmed.isEmpty()) {
				try { parsed = Double.valueOf(trimmed); } catch (NumberFormatException ignore) {}
			}
			this.numeric = parsed;
		}

		public TripsLayerManager.SimpleTrip getTrip() {
			return trip;
		}

		/**
		 * Returns the parsed Double for numeric IDs so comparison filters see a Number; text IDs
		 * come back as the original string, which makes every numeric comparison reject them.
		 */
		public Object getDisplayValue() {
			// If it was a valid number, return the Double so the filter cast works
			return (numeric != null) ? numeric : text;
		}

		@Override
		public String toString() {
			return text;
		}

		@Override
		public int compareTo(RawTripSortWrapper o) {
			// Numeric IDs order before non-numeric ones; numbers compare by value so "10" follows
			// "9" (9.0 < 10.0), and the rest compare case-insensitively by text.
			if (this.numeric != null && o.numeric != null) return Double.compare(this.numeric, o.numeric);
			if (this.numeric != null) return -1;
			if (o.numeric != null) return 1;
			return this.text.compareToIgnoreCase(o.text);
		}
	}

	/**
	 * Table model for the "Trip Zones" tab.
	 */
	class ZonesTableModel extends AbstractTableModel implements de.quavario.studio.MStudioTableUtils.SelectableTableModel {
		private java.util.List<TripsLayerManager.TripZone> zones;
		private final QuavaRioPanel panel;

		private final java.util.List<String> sortedGroupKeys;
	    private final java.util.List<String> columnNames;
		public static final String[] BASE_COLUMN_NAMES = { "", "ID", "X", "Y", "Total In", "Total Out" };
		private boolean inBulkSelectionChange = false;

		@Override
		public void beginBulkSelectionChange() {
			inBulkSelectionChange = true;
		}

		@Override

		public void endBulkSelectionChange() {
			inBulkSelectionChange = false;
			javax.swing.SwingUtilities.invokeLater(() -> syncSelectionToMap());
		}
		
		public ZonesTableModel(java.util.List<TripsLayerManager.TripZone> zones, QuavaRioPanel panel) {
			this.zones = zones;
			this.panel = panel;

			// Get keys from the MANAGER, which knows the grouping logic
			Set<String> activeKeys = manager.getActiveGroupKeys();
			this.sortedGroupKeys = new java.util.ArrayList<>(activeKeys);
			java.util.Collections.sort(sortedGroupKeys);
			// "all" has no per-group column, so keep key indices aligned with the columns
			sortedGroupKeys.remove("all");
			
			this.columnNames = new java.util.ArrayList<>();
			columnNames.add("ID");
			columnNames.add("X");
			columnNames.add("Y");
			columnNames.add("Total In");
			columnNames.add("Total Out");

			if (!sortedGroupKeys.isEmpty() && !(sortedGroupKeys.size() == 1 && sortedGroupKeys.contains("all"))) {
				for (String key : sortedGroupKeys) {
                    if (key.equals("all")) continue; // Skip the top summary

					columnNames.add("In (" + key + ")");
					columnNames.add("Out (" + key + ")");
				}
			}
		}

		@Override
		public boolean isRowChecked(int modelRow) {
			return highlightedZones.contains(zones.get(modelRow));
		}

		@Override
		public void setRowChecked(int modelRow, boolean checked) {
			TripsLayerManager.TripZone z = zones.get(modelRow);
			if (checked) highlightedZones.add(z); else highlightedZones.remove(z);
			if (!inBulkSelectionChange) {
				javax.swing.SwingUtilities.invokeLater(() -> syncSelectionToMap());
			}
		}

		public void setZones(java.util.List<TripsLayerManager.TripZone> z) {
			this.zones = z;
			fireTableDataChanged();
		}

		public TripsLayerManager.TripZone getZoneAt(int row) {
			return zones.get(row);
		}


		@Override
		public int getRowCount() {
			return zones.size();
		}

		@Override
		public int getColumnCount() {
			return columnNames.size() + 1;
		}

		@Override
		public String getColumnName(int col) {
			if (col == 0) return "";
			return columnNames.get(col - 1);
		}

		@Override
		public Class<?> getColumnClass(int col) {
			if (col == 0) return Boolean.class; // highlight checkbox
			if (col == 1) return String.class; // zoneID
			if (col == 2 || col == 3) return Double.class; // X & Y
			return Integer.class; // All counts
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex == 0) return isRowChecked(rowIndex);  // Reads highlight status for the column
			TripsLayerManager.TripZone z = zones.get(rowIndex);

			if (columnIndex == 1) return z.id(); // zone ID
			if (columnIndex == 2) return z.center().getX(); // X
			if (columnIndex == 3) return z.center().getY(); // Y
			// The totals use getActiveCount, while the per-group cells read the raw map entries
			// directly.
			if (columnIndex == 4) return manager.getActiveCount(z.incoming()); // total in
			if (columnIndex == 5) return manager.getActiveCount(z.outgoing()); // total out

			// Group columns come in pairs after the six fixed columns. For example, column 9 gives
			// dynamicIndex 3, so key 1 and "Out".
			int dynamicIndex = columnIndex - 6;
			int keyIndex = dynamicIndex / 2;
			boolean isIncoming = (dynamicIndex % 2 == 0);

			if (keyIndex < sortedGroupKeys.size()) {
				String key = sortedGroupKeys.get(keyIndex);
				return isIncoming ? z.incoming().getOrDefault(key, 0) : z.outgoing().getOrDefault(key, 0) ;
			}
			return null;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
				return columnIndex == 0; // Only the highlight checkbox is editable
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == 0) {
				setRowChecked(rowIndex, (Boolean) aValue);
				fireTableRowsUpdated(rowIndex, rowIndex);
			}		}
	}

	/**
	 * Table model for the "Trip Flows (OD)" tab.
	 */
	class FlowsTableModel extends AbstractTableModel implements de.quavario.studio.MStudioTableUtils.SelectableTableModel {
		private java.util.List<TripsLayerManager.TripFlow> flows;
		private final QuavaRioPanel panel;
		private final java.util.List<String> sortedGroupKeys; // <--- Stored Groups
		private final java.util.List<String> columnNames;
		public static final String[] BASE_COLUMN_NAMES = { "", "From Zone", "To Zone", "Total Count" };
		private boolean inBulkSelectionChange = false;

		@Override
		public void beginBulkSelectionChange() {
			inBulkSelectionChange = true;
		}

		@Override

		public void endBulkSelectionChange() {
			inBulkSelectionChange = false;
			javax.swing.SwingUtilities.invokeLater(() -> syncSelectionToMap());
		}
		
		public FlowsTableModel(java.util.List<TripsLayerManager.TripFlow> flows, QuavaRioPanel panel) {
			this.flows = flows;
			this.panel = panel;

			// Get keys from Manager to match the active data
			Set<String> activeKeys = manager.getActiveGroupKeys();
			this.sortedGroupKeys = new java.util.ArrayList<>(activeKeys);
			java.util.Collections.sort(sortedGroupKeys);
			// "all" has no per-group column, so keep key indices aligned with the columns
			sortedGroupKeys.remove("all");
			
            this.columnNames = new java.util.ArrayList<>();
            columnNames.add("From Zone");
            columnNames.add("To Zone");
            columnNames.add("Total Count");

			if (!sortedGroupKeys.isEmpty() && !(sortedGroupKeys.size() == 1 && sortedGroupKeys.contains("all"))) {
				for (String key : sortedGroupKeys) {
                    if (key.equals("all")) continue; // Skip the top summary

                    columnNames.add("Count (" + key + ")");
				}
			}
		}

		@Override
		public boolean isRowChecked(int modelRow) {
			return highlightedFlows.contains(flows.get(modelRow));
		}

		@Override
		public void setRowChecked(int modelRow, boolean checked) {
			TripsLayerManager.TripFlow f = flows.get(modelRow);
			if (checked) highlightedFlows.add(f); else highlightedFlows.remove(f);
			if (!inBulkSelectionChange) {
				javax.swing.SwingUtilities.invokeLater(() -> syncSelectionToMap());
			}
		}

		public void setFlows(java.util.List<TripsLayerManager.TripFlow> f) {
			this.flows = f;
			fireTableDataChanged();
		}

		public TripsLayerManager.TripFlow getFlowAt(int row) {
			return flows.get(row);
		}


		@Override
		public int getRowCount() {
			return flows.size();
		}

		@Override
		public int getColumnCount() {
			return columnNames.size() + 1;
		}

		@Override
		public String getColumnName(int col) {
			if (col == 0) return "";
			return columnNames.get(col - 1);
		}

		@Override
		public Class<?> getColumnClass(int col) {
			if (col == 0) return Boolean.class; // highlight checkbox
			if (col == 1) return FlowSortWrapper.class; // Use wrapper for smart sort
			if (col == 2) return String.class; // Target Zone ID
			return Integer.class; // Counts
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex == 0) return isRowChecked(rowIndex);  // Reads highlight status for the column
			TripsLayerManager.TripFlow f = flows.get(rowIndex);

			if (columnIndex == 1) return new FlowSortWrapper(f);// (Origin)
			if (columnIndex == 2) return f.to().id();  // Target Zone (Destination)
			if (columnIndex == 3) return manager.getActiveCount(f.counts()); // Total respecting filters

			// Per-group counts start at column 4, one column per sorted key.
			int keyIndex = columnIndex - 4;
			if (keyIndex < sortedGroupKeys.size()) {
				String key = sortedGroupKeys.get(keyIndex);
				return f.counts().getOrDefault(key, 0);
			}
			return null;
		}
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == 0; // Only the highlight checkbox is editable
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == 0) {
				setRowChecked(rowIndex, (Boolean)aValue);
				fireTableRowsUpdated(rowIndex, rowIndex);
			}		}
	}
	/**
	 * Helper class to ensure the From column sorts alphabetically by wrapping the value
	 */
	private static class FlowSortWrapper implements Comparable<FlowSortWrapper> {
		private final TripsLayerManager.TripFlow flow;

		public FlowSortWrapper(TripsLayerManager.TripFlow flow) {
			this.flow = flow;
		}

		public TripsLayerManager.TripFlow getFlow() {
			return flow;
		}

		@Override
		public String toString() {
			return flow.from().id();
		}

		@Override
		public int compareTo(FlowSortWrapper o) {
			// Default Alphabetical Sort by From Zone ID
			return this.toString().compareTo(o.toString());
		}
	}
}
