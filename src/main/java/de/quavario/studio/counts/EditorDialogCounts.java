/*
 * Edits and analyses the count stations of every counts layer the panel holds, in one window with
 * one LayerTab per layer. The constructor registers as a data-change listener, takes an undo mark
 * and builds the tabs; tab headers appear only when there are two or more layers. Each LayerTab
 * shows a filterable table of its stations and a scatter plot of scaled simulated volume against
 * counted values for an hour range chosen on a TimeRangeSlider. Edits go through the application's
 * undo/redo manager, and table-model events outside external refreshes mark the window as having
 * unsaved changes. Closing with unsaved changes asks the user, and discarding reverts the undo
 * manager to the stored mark.
 */
package de.quavario.studio.counts;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.countstations.CountMeasurement;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.countstations.Counts;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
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
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import org.locationtech.jts.geom.Envelope;

/**
 * The window stays registered as a data-change listener until dispose(); the OK button and every
 * completed path of cancelAndRestore() end in dispose(), which removes the registration.
 */
public class EditorDialogCounts extends JFrame implements QuavaRioGuiApp.DataChangeListener {
	/**
	 * Brought to the front and focused after "Show on Map", so the map view becomes visible again.
	 */
	private JFrame parentFrame;

	private static final long serialVersionUID = 1L;
	private final QuavaRioPanel panel;
	private final JTabbedPane layerTabs = new JTabbedPane();
	private final List<LayerTab> tabs = new ArrayList<>();
	/**
	 * Holds what sits in BorderLayout.CENTER: the single LayerTab in single-layer mode, otherwise
	 * layerTabs. activeTab() and selectTabFor() compare it with layerTabs to tell which mode is
	 * active.
	 */
	private Component installedCenter;
	
	/**
	 * The undo mark that a "discard" in cancelAndRestore() reverts to. It is moved forward by
	 * Apply and by external data changes while no local edits are pending.
	 */
	private Object initialUndoMark;
	/**
	 * Set by the table-model listener of each LayerTab and cleared only by applyChanges(); it
	 * decides whether closing needs a confirmation.
	 */
	private boolean hasUnsavedChanges = false;
	/**
	 * True only while onDataChanged() runs, so table-model events fired by that refresh are not
	 * counted as user edits.
	 */
	private boolean isExternalRefresh = false;
	
	/**
	 * The listener is registered and the undo mark taken before any tab is built, so the mark
	 * reflects the state the user saw when the window opened.
	 */
	public EditorDialogCounts(JFrame parent, QuavaRioPanel panel) {
		super("Counts Editor & Analysis");
		this.parentFrame = parent;
		this.panel = panel;
		
		this.panel.getAppReference().addDataChangeListener(this);
		// Reverting to this mark on discard undoes every step recorded through the undo manager
		// after this point.
		this.initialUndoMark = this.panel.getAppReference().getUndoRedoManager().getUndoMark();
		
		setSize(1100, 800); 
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));

		// Builds the tabs and installs the center component; the button row below goes into SOUTH
		// and does not interfere with it.
		rebuildLayerTabs();

		// --- BOTTOM BUTTONS ---
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> cancelAndRestore());
		buttonPanel.add(cancelButton);
		
		JButton applyButton = new JButton("Apply");
		applyButton.addActionListener(e -> applyChanges());
		buttonPanel.add(applyButton);
		
		JButton closeBtn = new JButton("OK");
		closeBtn.addActionListener(e -> dispose());
		buttonPanel.add(closeBtn);
		
		add(buttonPanel, BorderLayout.SOUTH);
		
		// Catch normal clicks on the "X" button
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancelAndRestore();
			}
		});
		UIUtils.addCloseOnWShortcut(this);
	}

	/**
	 * The tab currently in view: the single tab in single-layer mode, otherwise
	 * the selected tab.
	 */
	private LayerTab activeTab() {
		// Returns null only when there are no counts layers at all.
		if (tabs.isEmpty()) {
			return null;
		} else if (installedCenter != layerTabs || !(layerTabs.getSelectedComponent() instanceof LayerTab)) {
			return tabs.get(0);
		} else {
			return (LayerTab) layerTabs.getSelectedComponent();
		}
	}

	/** Rebuild the per-layer tabs from scratch (layers added/removed). */
	private void rebuildLayerTabs() {
		// Old LayerTab objects are discarded, so their filters, pins, sample-size fields and plot
		// zoom are lost; this runs only on structural layer changes.
		tabs.clear();
		for (CountsManager countsLayer : Layer.inTabOrder(panel.getCountsLayers())) {
			// Replace a non-positive scale factor with the default of 10.0
			if (countsLayer.getSimulationScaleFactor() <= 0) {
				// This writes the default into the layer itself, so the layer keeps 10.0 after the
				// window closes.
				countsLayer.setSimulationScaleFactor(10.0);
			}
			tabs.add(new LayerTab(countsLayer));
		}
		installLayerTabs();
	}
	
	/**
	 * (Re-)install the center component: a single layer shows its tab full-size
	 * without tab headers; several layers show one tab per counts layer.
	 */
	private void installLayerTabs() {
		// The previous center component has to be removed first; BorderLayout keeps only one
		// component per region, and the old one would otherwise stay as a child of the frame.
		if (installedCenter != null) {
			remove(installedCenter);
			installedCenter = null;
		}
		// Cleared in both modes so a tab from an earlier multi-layer state does not linger inside
		// the tabbed pane.
		layerTabs.removeAll();
		// With exactly one layer its tab is shown directly; with zero layers the else branch
		// installs an empty tabbed pane.
		if (tabs.size() == 1) {
			installedCenter = tabs.get(0);
		} else {
			for (LayerTab tab : tabs) {
				layerTabs.addTab(tab.layer.getDisplayName(), tab);
			}
			installedCenter = layerTabs;
		}
		if (installedCenter != null) {
			add(installedCenter, BorderLayout.CENTER);
		}
		// Needed because components are swapped on a possibly visible frame; without revalidate
		// the new center would not be laid out.
		revalidate();
		repaint();
	}

	/** Number of per-layer tabs (counts layers as of the last sync). */
	public int getLayerTabCount() {
		return tabs.size();
	}

	/** Bring the given counts layer's tab into view (single layer = the open editor). */
	public void showLayer(CountsManager countsLayer) {
		// Syncing first ensures a layer created since the last data change already has a tab to
		// select.
		syncLayerTabs();
		selectTabFor(countsLayer);
	}

	private void selectTabFor(CountsManager countsLayer) {
		// Only the multi-tab mode has anything to select; in single-layer mode the one tab is
		// already in view.
		if (countsLayer != null && installedCenter == layerTabs) {
			for (int i = 0; i < tabs.size(); i++) {
				if (tabs.get(i).layer == countsLayer) {
					layerTabs.setSelectedIndex(i);
					return;
				}
			}
		}
	}

	/**
	 * Align the tabs with the panel's current counts layers (renames in place,
	 * full rebuild only on structural changes). Called from showLayer() and from
	 * onDataChanged().
	 */
	private void syncLayerTabs() {
		// The layers are compared by identity and position: for example old tabs [A, B] and
		// current [B, A] count as a structural change and trigger a full rebuild, while [A, B]
		// against [A, B] only refreshes titles.
		List<CountsManager> current = Layer.inTabOrder(panel.getCountsLayers());
		boolean unchanged = current.size() == tabs.size();
		if (unchanged) {
			for (int i = 0; i < current.size(); i++) {
				if (tabs.get(i).layer != current.get(i)) {
					unchanged = false;
					break;
				}
			}
		}
		if (!unchanged) {
			// The layer in view is captured before the rebuild, because rebuildLayerTabs()
			// replaces all tabs and resets the selection.
			LayerTab selected = activeTab();
			CountsManager selectedLayer = (selected != null) ? selected.layer : null;
			rebuildLayerTabs();
			// Keeps the previously viewed layer in view if it still exists; otherwise the panel's
			// edit counts layer is selected.
			selectTabFor(current.contains(selectedLayer) ? selectedLayer : panel.getEditCountsLayer());
		} else if (installedCenter == layerTabs) {
			for (int i = 0; i < tabs.size(); i++) {
				String name = tabs.get(i).layer.getDisplayName();
				// Titles are only set when they differ, which avoids needless repaints of the tab
				// strip.
				if (!name.equals(layerTabs.getTitleAt(i))) {
					layerTabs.setTitleAt(i, name);
				}
			}
		}
	}

	/**
	 * The loaded {@link Link} for a count station, in the network bound to the
	 * owning counts layer. Returns null when there is no panel, count or
	 * bound network.
	 */
	static Link linkForCount(QuavaRioPanel panel, CountsManager layer, CountStation count) {
		// Shared by the scatter plot click path and showOnMapAction(); returns null also when the
		// station's link id is absent from the bound network.
		if (panel == null || count == null) {
			return null;
		}
		// The network is chosen per counts layer, so the same link id can resolve in one layer and
		// not in another.
		Network network = panel.networkFor(layer);
		return (network != null) ? network.getLinks().get(count.getLinkId()) : null;
	}

	/**
	 * True if {@code linkId} exists in the network bound to the owning counts
	 * layer (wrong-network guard for adding stations).
	 */
	static boolean linkExistsInBoundNetwork(QuavaRioPanel panel, CountsManager layer, de.quavario.simInfra.Id<Link> linkId) {
		// Used before adding a station so it cannot refer to a link that is absent from the
		// network bound to this layer.
		if (panel == null || linkId == null) {
			return false;
		}
		Network network = panel.networkFor(layer);
		return network != null && network.getLinks().get(linkId) != null;
	}
	
	/**
	 * Stops any open cell edit in every tab first, so a half-finished checkbox edit is committed
	 * before the mark is moved. Nothing is written out here; Apply only clears the unsaved flag
	 * and moves the revert point to the current undo mark.
	 */
	private void applyChanges() {
		for (LayerTab tab : tabs) {
		    if (tab.table.isEditing()) {
		        tab.table.getCellEditor().stopCellEditing();
		    }
		}
		this.hasUnsavedChanges = false;
		this.initialUndoMark = panel.getAppReference().getUndoRedoManager().getUndoMark();
	}
	
	@Override
	public void dispose() {
		// Unregistering before super.dispose() stops later data changes from calling back into a
		// disposed window.
		panel.getAppReference().removeDataChangeListener(this);
		super.dispose();
	}
	
	/**
	 * Handles Cancel and the window close button. Without pending edits it simply closes;
	 * otherwise the user chooses between keeping the window open, applying and closing, or
	 * discarding.
	 */
	private void cancelAndRestore() {
		// No unsaved changes: just close.
		if (!this.hasUnsavedChanges) {
			dispose();
			return;
		}
		// CANCEL keeps the window open, SAVE_AND_CLOSE behaves like Apply followed by OK, and any
		// other decision falls through to the discard path below.
		MStudioTableUtils.CloseDecision decision = MStudioTableUtils.confirmUnsavedChanges(this);
		if (decision == MStudioTableUtils.CloseDecision.CANCEL) {
			return;
		}
		if (decision == MStudioTableUtils.CloseDecision.SAVE_AND_CLOSE) {
			applyChanges();
			dispose();
			return;
		}
		// Discard: the undo manager is rolled back to the mark, the panel selection is cleared
		// because it may point at objects the rollback removed, and the panel and layer controls
		// are refreshed to show the restored data.
		panel.getAppReference().getUndoRedoManager().revertToMark(this.initialUndoMark);
		panel.getSelectionModel().clearSelection();
		panel.onDataChanged();
		panel.getAppReference().rebuildLayerControls(); 
		panel.repaint();
		dispose();
	}
	
	/**
	 * Convenience overload that pins the given stations with highlighting.
	 */
	public void setSelectedCounts(List<CountStation> selectedCounts) {
		setSelectedCounts(selectedCounts, true);
	}

	/**
	 * Dispatches a selection to every tab. Only stations that are the very object stored under
	 * their link id in a tab's counts go to that tab: if layers A and B both have a station on
	 * link "L1", A's station is matched only in A's tab.
	 */
	public void setSelectedCounts(List<CountStation> selectedCounts, boolean useHighlightColor) {
		// Selection is keyed by the model object: only each station's own tab
		// gets highlighted/pinned. An empty selection never forces a tab switch.
		LayerTab firstMatch = null;
		for (LayerTab tab : tabs) {
			List<CountStation> own = new ArrayList<>();
			if (selectedCounts != null) {
				for (CountStation c : selectedCounts) {
					if (tab.counts.getCounts().get(c.getLinkId()) == c) {
						own.add(c);
					}
				}
			}
			// Every tab is called, including those with an empty list, so pins in tabs without a
			// match are cleared.
			tab.setSelectedCounts(own, useHighlightColor);
			if (firstMatch == null && !own.isEmpty()) {
				firstMatch = tab;
			}
		}
		// The first tab with a match is brought into view only when several tabs exist; with an
		// empty selection no tab switch happens.
		if (firstMatch != null && tabs.size() > 1) {
			layerTabs.setSelectedIndex(tabs.indexOf(firstMatch));
		}
	}

	@Override
	public void onDataChanged() {
	    // Each refresh below fires table-model events that would otherwise set hasUnsavedChanges.
	    isExternalRefresh = true; // Table refreshes here don't count as unsaved edits
	    try {
	        // While no local edits are pending, the revert point follows external changes, so a
	        // later discard does not undo work done outside this window.
	        if (!this.hasUnsavedChanges) {
	            this.initialUndoMark = panel.getAppReference().getUndoRedoManager().getUndoMark();
	        }
	        // Tabs are synced before refreshing, so the loop below refreshes the current set of
	        // tabs.
	        syncLayerTabs();
	        for (LayerTab tab : tabs) {
	            if (tab.tableModel != null) {
	            	tab.tableModel.refresh();
	            }
	        }
	    } finally {
	        // Reset in finally so an exception during the refresh does not leave later user edits
	        // unrecorded.
	        isExternalRefresh = false;
	    }
	}
	
	/**
	 * Holds the table and the scatter plot for one counts layer; all actions in it read and write
	 * that layer's counts only.
	 */
	private class LayerTab extends JPanel {
		private static final long serialVersionUID = 1L;

		/** The layer this tab edits; bulk actions always target this layer only. */
		private final CountsManager layer;

	/**
	 * Taken from the layer once at construction; the tab keeps working on this Counts object for
	 * its whole life.
	 */
	private final Counts counts;
	
	private final JTabbedPane innerTabs = new JTabbedPane();
	
	// Components
	private JTable table;
	/**
	 * Created in createTablePanel(); the constructor's listener and several actions depend on it
	 * being set by then.
	 */
	private CountsTableModel tableModel;
	private TableRowSorter<CountsTableModel> sorter;
	private List<JTextField> countColumnFilters;
	/**
	 * Link ids of pinned stations. The table model reads and writes this set for its checkbox
	 * column, showOnMapAction() adds to it and setSelectedCounts() replaces it.
	 */
	private Set<Id<Link>> highlightedCountLinkIds = new HashSet<>();
	
	// Analysis Components
	private ScatterPlotPanel scatterPlot;
	private TimeRangeSlider timeRangeSlider;
	private JLabel timeRangeLabel;
	private JComboBox<String> modeFilterCombo;
	/**
	 * Both sample-size fields show the same percentage and are kept in step by
	 * createSampleSizeField().
	 */
	private JTextField sampleSizeFieldTable;
    /**
     * Counterpart of sampleSizeFieldTable on the scatter-plot tab.
     */
    private JTextField sampleSizeFieldChart;
	private JComboBox<String> typeFilterCombo;

	/**
	 * The table panel must be created before the listener is attached below, since that is where
	 * tableModel is assigned.
	 */
	LayerTab(CountsManager layer) {
		super(new BorderLayout());
		this.layer = layer;
		this.counts = layer.getCounts();
		
		innerTabs.addTab("Table List", createTablePanel());
		innerTabs.addTab("XY Scatter Plot (Sim vs Count)", createAnalysisPanel());
		
		add(innerTabs, BorderLayout.CENTER);
		
		// Any model event counts as an edit unless it comes from an external refresh, including
		// pin toggles, sample-size changes and refreshes after add, remove or edit.
		tableModel.addTableModelListener(e -> {
	        if (!isExternalRefresh) {
	            hasUnsavedChanges = true;
	        }
	    });
	}
	

	// --- FILTER HANDLING ---
	
	private void updateCountsFilter() {
		List<RowFilter<Object, Object>> filters = new ArrayList<>();
		// The filter list is created inside createTablePanel(), so document events arriving before
		// that are ignored.
		if (countColumnFilters == null)
			return;

		for (int i = 0; i < countColumnFilters.size(); i++) {
			String text = countColumnFilters.get(i).getText();
			// Empty or blank fields add no condition for their column.
			if (text == null || text.trim().isEmpty())
				continue;

			// Filter field i sits over view column i, so it is mapped to its model column.
			int modelColumn = table.convertColumnIndexToModel(i);
			Class<?> columnClass = tableModel.getColumnClass(modelColumn);

		// A null result from the shared builder adds no condition, so that field does not narrow
		// the rows.
		RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, modelColumn, columnClass);
			if (columnFilter != null) {
				filters.add(columnFilter);
			}
		}

		// A row must pass every non-empty column filter; with no filters the sorter's filter is
		// removed and all rows show.
		sorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
	}

	private RowFilter<Object, Object> createNumericFilter(String text, int columnIndex) {
		return MStudioTableUtils.createNumericFilter(text, columnIndex);
	}

	/**
	 * Delegates to the shared utility; the filters list it fills is the one updateCountsFilter()
	 * and syncFilterWidths() index by view column.
	 */
	private void rebuildFilterPanel(JPanel containerPanel, JTable table, AbstractTableModel model, List<JTextField> filters, DocumentListener listener) {
		MStudioTableUtils.rebuildFilterPanel(containerPanel, table, model, filters, listener);
	}

	/**
	 * Keeps each filter field exactly as wide as the table column below it, so field i stays
	 * aligned with view column i.
	 */
	private void syncFilterWidths(JTable table, List<JTextField> filters) {
		if (table == null || table.getColumnModel() == null || filters == null)
			return;
		// Skipped when column and field counts differ, for example after the model added a
		// mode/type column and before the filter row was rebuilt.
		if (table.getColumnCount() != filters.size())
			return;

		int filterHeight = 24;

		// Size every filter field to its column's width
		for (int i = 0; i < table.getColumnCount(); i++) {
			// Minimum, preferred and maximum are all set because layout managers use different
			// ones; fixing all three pins the width to the column.
			int colWidth = table.getColumnModel().getColumn(i).getWidth();
			JTextField filterField = filters.get(i);

			Dimension size = new Dimension(colWidth, filterHeight);
			filterField.setMinimumSize(size);
			filterField.setPreferredSize(size);
			filterField.setMaximumSize(size);
		}

		// Re-layout the filter row
		if (!filters.isEmpty()) {
			// Assumes the filter fields sit inside a JPanel; all fields share that parent, so one
			// revalidate re-lays the whole row.
			JPanel parent = (JPanel) filters.get(0).getParent();
			parent.revalidate();
			parent.repaint();
		}
	}

	// --- TABS ---

	private JPanel createTablePanel() {
		// Builds the table tab: header fields at the top, the filterable station table in the
		// center and the action buttons at the bottom.
		JPanel p = new JPanel(new BorderLayout(5, 5));
		
		// 1. Header Panel (Global Data Source & Sample Percentage)
		JPanel topPanel = new JPanel(new MStudioTableUtils.WrapLayout(FlowLayout.LEFT, 15, 5));
		
		// Data Source
		JPanel sourcePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		sourcePanel.add(new JLabel("Global Data Source (optional):"));
		// An absent source shows as an empty field.
		JTextField sourceField = new JTextField(counts.getSource() != null ? counts.getSource() : "", 15);
		sourceField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Committed only when the field loses focus and stored trimmed; this code does not
				// pass the change through the undo manager.
				counts.setSource(sourceField.getText().trim());
			}
		});
		sourcePanel.add(sourceField);
		topPanel.add(sourcePanel);
		
		// Sample Size Percentage
		JPanel samplePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		samplePanel.add(new JLabel("Sample Size (%):"));
		// The percentage shown here is derived from the layer's scale factor.
		sampleSizeFieldTable = createSampleSizeField();
		samplePanel.add(sampleSizeFieldTable);
		topPanel.add(samplePanel);
		
		p.add(topPanel, BorderLayout.NORTH);


		// The model receives this tab so it can read the tab's pin set and layer.
		tableModel = new CountsTableModel(this, counts, panel);
		table = new JTable(tableModel);
		// With AUTO_RESIZE_OFF columns keep their own widths and the table scrolls horizontally,
		// which the fixed-width filter row relies on.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table.setCellSelectionEnabled(true);
		
		// Column 0 is the pin checkbox column; its header is labelled "Pinned".
		MStudioTableUtils.applyPinHeaderRenderer(table, CountsTableModel.COL_SELECTED, "Pinned");
		// Only the base columns are passed by count, so the dynamic mode/type columns follow after
		// them.
		MStudioTableUtils.setupColumnFormatMenu(table, CountsTableModel.BASE_COLUMN_NAMES.length);
		// The sorter must exist before updateCountsFilter() or setSelectedCounts() run, both of
		// which call it.
		sorter = new TableRowSorter<>(tableModel);
		table.setRowSorter(sorter);
		
		MStudioTableUtils.applySelectionRenderers(table);
		MStudioTableUtils.setupSelectionClearOnEscape(table); 
		MStudioTableUtils.setupImmediateCheckboxEdit(table);
		addRightClickContextMenu(table);
		
		// Setup Filter Panel
		JPanel filterPanel = new JPanel();
		filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY));

		countColumnFilters = new ArrayList<>();

		// Filter Listeners
		DocumentListener listener = new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateCountsFilter();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateCountsFilter();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateCountsFilter();
			}
		};

		rebuildFilterPanel(filterPanel, table, tableModel, countColumnFilters, listener);

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBorder(null);

		// The filter panel is installed above the table inside the scroll pane, so it scrolls
		// horizontally with the columns.
		MStudioTableUtils.installFilterHeader(scrollPane, table, filterPanel, countColumnFilters);
		p.add(scrollPane, BorderLayout.CENTER);

		// Add listeners to sync filters when columns resize or sort changes
		table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnMarginChanged(ChangeEvent e) {
				syncFilterWidths(table, countColumnFilters);
			}

			public void columnAdded(TableColumnModelEvent e) {
			}

			public void columnRemoved(TableColumnModelEvent e) {
			}

			public void columnMoved(TableColumnModelEvent e) {
			}

			public void columnSelectionChanged(ListSelectionEvent e) {
			}
		});

		sorter.addRowSorterListener(e -> {
			if (e.getType() == RowSorterEvent.Type.SORTED) {
				// Deferred to the event queue so the table has finished reacting to the sort
				// before widths are read.
				SwingUtilities.invokeLater(() -> syncFilterWidths(table, countColumnFilters));
			}
		});

		JPanel btnPanel = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);

		JButton addBtn = new ButtonUtils().createActionButtonWithIcon("Add Station", "add.svg", 24);
		addBtn.addActionListener(e -> addCountAction());

		JButton removeBtn = new ButtonUtils().createActionButtonWithIcon("Remove Station(s)", "delete.svg", 24);
		removeBtn.addActionListener(e -> removeCountAction());

		JButton editBtn = new ButtonUtils().createActionButtonWithIcon("View/Edit Count Values", "statistics.svg", 24);
		editBtn.addActionListener(e -> editCountAction());

		JButton showBtn = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
		showBtn.addActionListener(e -> showOnMapAction());

		// The shared button is bound to this table so it can select the pinned rows.
		JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
		MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, table);

		btnPanel.add(addBtn);
		btnPanel.add(removeBtn);
		btnPanel.add(editBtn);
		btnPanel.add(showBtn);
		btnPanel.add(selectPinnedButton);

		p.add(btnPanel, BorderLayout.SOUTH);

		return p;
	}
	
	/**
	 * Adds one station on a link of the bound network. Empty input, an unknown link and a link
	 * that already has a station are rejected with a message and change nothing.
	 */
	private void addCountAction() {
		JTextField linkIdField = new JTextField();
		JTextField stationNameField = new JTextField("New Station");

		// Labels and seconds are parallel arrays: index 2 maps "1 Hour" to 3600 seconds.
		String[] binLabels = { "15 Minutes", "30 Minutes", "1 Hour", "2 Hours", "3 Hours", "4 Hours", "24 Hours" };
		int[] binSeconds = { 900, 1800, 3600, 7200, 10800, 14400, 86400 };
		JComboBox<String> binCombo = new JComboBox<>(binLabels);
		binCombo.setSelectedIndex(2); // Default: 1 Hour

		// This local panel shadows the outer field panel, which is why the code below writes
		// EditorDialogCounts.this.panel.
		JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
		panel.add(new JLabel("Link ID:"));
		panel.add(linkIdField);
		panel.add(new JLabel("Station Name:"));
		panel.add(stationNameField);
		panel.add(new JLabel("Time Resolution:"));
		panel.add(binCombo);

		int result = JOptionPane.showConfirmDialog(this, panel, "Add New Count Station", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			String linkIdStr = linkIdField.getText().trim();
			// The text is trimmed first, so input made only of spaces counts as empty.
			if (linkIdStr.isEmpty()) {
				JOptionPane.showMessageDialog(this, "Link ID cannot be empty.", "Input Error", JOptionPane.ERROR_MESSAGE);
				return;
			}

			try {
				// Any exception thrown in this block, not only from creating the id, ends in the
				// same "Invalid Link ID format" message.
				Id<Link> linkId = Id.createIdForLink(linkIdStr);

				// Validation: Does this Link exist?
				if (!linkExistsInBoundNetwork(EditorDialogCounts.this.panel, layer, linkId)) {
					JOptionPane.showMessageDialog(this, "Link with ID '" + linkId + "' does not exist in the network.",
							"Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// Validation: Is station already on this link?
				if (counts.getCounts().containsKey(linkId)) {
					JOptionPane.showMessageDialog(this, "A count station for Link ID '" + linkId + "' already exists.",
							"Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// Create the station
				String stationName = stationNameField.getText().trim();
				CountStation newStation = counts.createAndAddCount(linkId, stationName);

				// Initialize the measurement data structure
				int selectedInterval = binSeconds[binCombo.getSelectedIndex()];
				// The new station starts with one empty "car"/"volumes" measurement at the chosen
				// bin size, e.g. 3600 seconds for "1 Hour".
				newStation.createMeasurement("car", "volumes", selectedInterval);

		        // Recorded after the station exists, so undo can remove the station stored under
		        // this link id in this layer.
		        EditorDialogCounts.this.panel.getAppReference().getUndoRedoManager()
		                .recordCountAddition(linkId, layer);
		        
				// The local model is refreshed first, then the panel and layer controls are told
				// about the new station.
				tableModel.refresh();
				EditorDialogCounts.this.panel.onDataChanged();
				EditorDialogCounts.this.panel.getAppReference().rebuildLayerControls();

			} catch (Exception ex) {
				JOptionPane.showMessageDialog(this, "Invalid Link ID format.", "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Deletes all selected rows after a confirmation and records the deletion for undo.
	 */
	private void removeCountAction() {
	    int[] selectedViewRows = table.getSelectedRows();
	    if (selectedViewRows.length == 0) {
	        JOptionPane.showMessageDialog(this, "Please select at least one count station to remove.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
	        return;
	    }
	    
	    int choice = JOptionPane.showConfirmDialog(this, "Permanently delete " + selectedViewRows.length + " count station(s)?", "Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
	    
	    if (choice == JOptionPane.YES_OPTION) {
	        // Link ids are collected before anything is removed, so view-to-model row conversion
	        // still sees the unchanged model.
	        List<Id<Link>> idsToDelete = new ArrayList<>();
	        for (int viewRow : selectedViewRows) {
	            int modelRow = table.convertRowIndexToModel(viewRow);
	            idsToDelete.add(tableModel.getCountAt(modelRow).getLinkId());
	        }
	        
	        List<CountStation> countsToDelete = new ArrayList<>();
	        for (Id<Link> linkId : idsToDelete) {
	            countsToDelete.add(counts.getCounts().get(linkId));
	        }
	        
	        // Only the count-stations argument is filled; the stations are passed while they are
	        // still stored in the counts so undo can restore them.
	        panel.getAppReference().getUndoRedoManager()
	        .recordDeletion(null, null, null, null, null, null, null, countsToDelete, null, null);
	        
	        for (Id<Link> linkId : idsToDelete) {
	            counts.removeCount(linkId);
	        }
	        
	        tableModel.refresh();
	        // The panel selection is cleared because it may still reference the removed stations.
	        panel.getSelectionModel().clearSelection();
	        panel.onDataChanged();
	        panel.getAppReference().rebuildLayerControls();
	    }
	}
	
	private void addRightClickContextMenu(JTable table) {
	    table.addMouseListener(new MouseAdapter() {
	        @Override
	        public void mousePressed(MouseEvent e) {
	            // Only right-clicks open the menu; other buttons go to the table's normal
	            // handling.
	            if (!SwingUtilities.isRightMouseButton(e)) return;
	            
	            int row = table.rowAtPoint(e.getPoint());
	            // A right-click on an unselected row selects just that row; a click inside an
	            // existing multi-row selection keeps it, so the menu acts on all selected rows.
	            if (row >= 0 && !table.isRowSelected(row)) {
	                table.setRowSelectionInterval(row, row);
	            }
	            
	            if (table.getSelectedRowCount() > 0) {
	                JPopupMenu popup = new JPopupMenu();
	                // The column under the cursor is stored on the popup for the shared menu items
	                // to read.
	                popup.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
					MStudioTableUtils.addStandardContextMenuItems(popup, table);
	                popup.show(e.getComponent(), e.getX(), e.getY());
	            }
	        }
	    });
	}

	/**
	 * Builds the scatter-plot tab: filters for time, mode, type and sample size above a zoomable
	 * plot.
	 */
	private JPanel createAnalysisPanel() {
	    JPanel p = new JPanel(new BorderLayout());
	    
	    // --- CONTROLS PANEL ---
	    JPanel controls = MStudioTableUtils.createWrapButtonPanel(java.awt.FlowLayout.LEFT);
	    
	    // 1. Time Range Slider
	    controls.add(new JLabel("Time:"));
	    timeRangeSlider = new TimeRangeSlider();
	    timeRangeSlider.setPreferredSize(new Dimension(250, 45));
	    // Moving either thumb updates the label and recomputes the plot.
	    timeRangeSlider.addChangeListener(e -> {
	        updateTimeLabel();
	        updateScatterPlot();
	    });
	    controls.add(timeRangeSlider);
	    // Matches the slider's initial range of 0 to 24 hours.
	    timeRangeLabel = new JLabel("00:00 - 24:00");
	    timeRangeLabel.setFont(new Font("Monospaced", Font.PLAIN, 12));
	    timeRangeLabel.setPreferredSize(new Dimension(100, 30));
	    controls.add(timeRangeLabel);
	    
	    controls.add(Box.createHorizontalStrut(15));

	    // 2. Mode Filter
	    controls.add(new JLabel("Mode:"));
	    List<String> modes = new ArrayList<>();
	    modes.add("All");
	    // "All" comes first; the other entries are the modes known to the layer when the tab is
	    // built.
	    if (layer != null) modes.addAll(layer.getKnownModes());
	    
	    modeFilterCombo = new JComboBox<>(modes.toArray(new String[0]));
	    modeFilterCombo.addActionListener(e -> updateScatterPlot());
	    controls.add(modeFilterCombo);

	    // 3. Data Type Filter
	    controls.add(new JLabel("Type:"));
	    // Types are collected once from the measurements present at build time; a HashSet gives no
	    // fixed order, and types added later appear only after the tabs are rebuilt.
	    Set<String> types = new HashSet<>();
	    types.add("All");
	    for (CountStation c : counts.getCounts().values()) {
	        for (CountMeasurement m : c.getMeasurements().values()) {
	            types.add(m.getType());
	        }
	    }
	    typeFilterCombo = new JComboBox<>(types.toArray(new String[0]));
	    typeFilterCombo.addActionListener(e -> updateScatterPlot());
	    controls.add(typeFilterCombo);

	    // 4. Sample Size Percentage field for Analysis
	    controls.add(new JLabel("Sample (%):"));
	    sampleSizeFieldChart = createSampleSizeField();
	    controls.add(sampleSizeFieldChart);
	    
	    // 5. Reset Zoom
	    JButton resetViewBtn = new JButton("Reset Zoom");
	    // The null check guards against a click before the plot is created further down.
	    resetViewBtn.addActionListener(e -> {
	        if (scatterPlot != null) scatterPlot.resetView();
	    });
	    controls.add(resetViewBtn);

	    p.add(controls, BorderLayout.NORTH);
	    
	    // --- PLOT ---
	    scatterPlot = new ScatterPlotPanel(layer);
	    p.add(scatterPlot, BorderLayout.CENTER);
	    
	    // Deferred to the event queue so the first plot is computed after this panel has been
	    // returned and added to the tab.
	    SwingUtilities.invokeLater(this::updateScatterPlot);
	    return p;
	}
	
	/**
	 * Formats whole hours: low 6 and high 18 show "06:00 - 18:00".
	 */
	private void updateTimeLabel() {
	    int low = timeRangeSlider.getLowValue();
	    int high = timeRangeSlider.getHighValue();
	    timeRangeLabel.setText(String.format("%02d:00 - %02d:00", low, high));
	}
	
	/**
	 * Creates a sample-size field; the layer stores a scale factor and the field shows percent =
	 * 100 / factor, so factor 10 shows "10.0" and factor 4 shows "25.0".
	 */
	private JTextField createSampleSizeField() {
	    // Get scale factor from the specific layer and convert to Percentage
	    double currentFactor = layer.getSimulationScaleFactor();
	    
	    // Fall back to a factor of 10 for non-positive values
	    if (currentFactor <= 0) currentFactor = 10.0;
	    
	    // Convert Factor back to Percentage for display: Percentage = 100 / Factor
	    double currentPercent = 100.0 / currentFactor;
	    
	    // The comma is replaced because String.format follows the default locale, which may print
	    // "10,0".
	    JTextField field = new JTextField(String.format("%.1f", currentPercent).replace(",", "."), 4);
	    
	    // Shared action listener to update the layer's factor when percentage input is changed
	    java.awt.event.ActionListener updateAction = e -> {
	        try {
	            String txt = field.getText().replace(",", ".");
	            double val = Double.parseDouble(txt);
	            if (val > 0) {
	                // Convert Percentage to Factor for memory
	                double newFactor = 100.0 / val;
	                layer.setSimulationScaleFactor(newFactor);
	                
	                // Sync the text of the other sample size field
	                if (field == sampleSizeFieldTable && sampleSizeFieldChart != null) {
	                    sampleSizeFieldChart.setText(txt);
	                } else if (field == sampleSizeFieldChart && sampleSizeFieldTable != null) {
	                    sampleSizeFieldTable.setText(txt);
	                }
	                
	                // Update UI elements based on the new scale
	                if (tableModel != null) tableModel.fireTableDataChanged();
	                if (scatterPlot != null) updateScatterPlot();
	            }
	        } catch (Exception ex) {
	            // Silently ignore parsing typos during active editing
	        }
	    };
	    
	    field.addActionListener(updateAction);
	    
	    // Commit changes automatically when focus is lost
	    field.addFocusListener(new FocusAdapter() {
	        @Override
	        public void focusLost(FocusEvent e) {
	            // The action ignores its event, so null is passed when focus is lost.
	            updateAction.actionPerformed(null);
	        }
	    });
	    
	    return field;
	}
	
	/**
	 * Builds one point per station: y is the sum of counted values inside the hour range, x is the
	 * scaled simulated volume for the same hours. Stations with nothing on either axis are left
	 * out.
	 */
	private void updateScatterPlot() {
	    int startH = timeRangeSlider.getLowValue();
	    int endH = timeRangeSlider.getHighValue();
	    String mode = (String) modeFilterCombo.getSelectedItem();
	    String type = (String) typeFilterCombo.getSelectedItem(); 
	    
	    boolean allModes = "All".equals(mode);
	    boolean allTypes = "All".equals(type);
	    
	    double scaleFactor = layer.getSimulationScaleFactor();
	    
	    List<ScatterPoint> points = new ArrayList<>();
	    double maxVal = 0;
	    
	    for (CountStation c : counts.getCounts().values()) {
	        double countVal = 0;
	        double simVal = 0;
	        
	        for (CountMeasurement m : c.getMeasurements().values()) {
	            // A measurement must match both the mode and the type filter, with "All" matching
	            // everything.
	            boolean modeMatch = allModes || m.getNetworkMode().equals(mode);
	            boolean typeMatch = allTypes || m.getType().equals(type);
	            
	            if (modeMatch && typeMatch) {
	                for (Map.Entry<Double, Double> entry : m.getValues().entrySet()) {
	                    // Keys are seconds since midnight; 27000 s is 7.5 h, which falls in the
	                    // range 7 to 8 because the range includes the start hour and excludes the
	                    // end hour.
	                    double h = entry.getKey() / 3600.0;
	                    if (h >= startH && h < endH) {
	                        countVal += entry.getValue(); 
	                    }
	                }
	            }
	        }

	        // The event analysis bound to this layer; without it, or without link volumes
	        // analysed, x stays 0.
	        EventsProcessing scatterRun = panel.runForBoundLayer(layer);
	        if (scatterRun != null && scatterRun.isLinkVolumesAnalyzed()) {
				// Simulated values are taken only when all types or "volumes" are selected; for
				// other types only the counted axis is filled.
				if (allTypes || "volumes".equals(type)) {
					for (int h = startH; h < endH; h++) {
						// Each hour is queried one second after its start: h = 7 gives t = 25201
						// s, inside hour 7.
						double t = h * 3600.0 + 1.0; 
						Integer val = scatterRun.getLinkVolumePerBinTypeAndTime(c.getLinkId(), "volume_hour", t);
						if (val != null) simVal += val;
					}
					// The sum is scaled once after the loop: 120 simulated vehicles with factor 10
					// plot at x = 1200.
					simVal *= scaleFactor; 
				}
			}
	        
	        // maxVal is the largest value on either axis and sets the plot's initial extent and
	        // diagonal.
	        if (countVal > 0 || simVal > 0) {
	            points.add(new ScatterPoint(simVal, countVal, c));
	            maxVal = Math.max(maxVal, Math.max(simVal, countVal));
	        }
	    }
	    
	    // setData resets the view, so any zoom or pan is lost on each filter change.
	    scatterPlot.setData(points, maxVal);
	}
	
	// --- DIALOG LOGIC ---
	
	private void editCountAction() {
	    int viewRow = table.getSelectedRow();
	    if (viewRow < 0) return;
	    
	    CountStation originalCount = tableModel.getCountAt(table.convertRowIndexToModel(viewRow));
	    
	    // The dialog's result is read once setVisible returns.
	    DialogCountAttributes dlg = new DialogCountAttributes(EditorDialogCounts.this, originalCount, panel, layer);
	    dlg.setVisible(true);
	    
	    if (dlg.isConfirmed()) {
	    
	        Id<Link> newLinkId = dlg.getNewLinkId();
	        Id<Link> oldLinkId = originalCount.getLinkId();
	        String newName = dlg.getNewStationName();
	        CountStation targetCount;
	        
	        // Same link: the old state is recorded for undo, the name set and all measurements
	        // cleared so they can be rebuilt from the dialog's working data below.
	        if (newLinkId.equals(oldLinkId)) {
	            panel.getAppReference().getUndoRedoManager().recordStateBeforeEdit(Collections.singletonList(originalCount));
	            targetCount = originalCount;
	            targetCount.setStationName(newName);
	            targetCount.getMeasurements().clear(); 
	        } else {
	            // New link: the move is recorded, the station removed from its old link and a new
	            // one created on the new link; the dialog's attributes are copied onto it below.
	            panel.getAppReference().getUndoRedoManager().recordCountMove(originalCount, newLinkId);
	            counts.removeCount(oldLinkId);
	            targetCount = counts.createAndAddCount(newLinkId, newName);
	        }

	        
	        for (Map.Entry<String, Map<Double, Double>> entry : dlg.getRawWorkingData().entrySet()) {
	            String key = entry.getKey();
	            // Keys have the form "mode|type": "car|volumes" gives mode car and type volumes,
	            // while a key without a bar, such as "bike", gets type "volumes".
	            String[] parts = key.split("\\|");
	            String mode = parts[0];
	            String type = (parts.length > 1) ? parts[1] : "volumes";
	            
	            // The bin size comes from the dialog per mode and type, so each rebuilt
	            // measurement keeps the resolution chosen there.
	            int interval = dlg.getIntervalFor(mode, type);
	            CountMeasurement m = targetCount.createMeasurement(mode, type, interval);
	            
	            for (Map.Entry<Double, Double> tVal : entry.getValue().entrySet()) {
	                m.addValue(tVal.getKey(), tVal.getValue());
	            }
	        }
	        
	        // Station id, reference type, description and coordinates are copied in both branches,
	        // which completes the new station in the move case.
	        targetCount.setId(dlg.getRawId());
	        targetCount.setRefType(dlg.getRawRefType());
	        targetCount.setDescription(dlg.getRawDescription());
	        targetCount.setX(dlg.getRawX());
	        targetCount.setY(dlg.getRawY());
	        
	        // The table, the scatter plot and then the panel are refreshed so all views show the
	        // edited station.
	        tableModel.refresh();
	        updateScatterPlot();
	        panel.onDataChanged();
	    }
	}
	
	/**
	 * With rows selected, pins them and mirrors all pins into the panel selection; with no
	 * selection, uses all pinned stations. It then selects their links, zooms the map to them and
	 * plays a highlight animation.
	 */
	private void showOnMapAction() {
		int[] selectedViewRows = table.getSelectedRows();
		List<CountStation> countsToFocus = new ArrayList<>();
		int missingLinks = 0;

		// CASE 1: SELECTION EXISTS (Table -> Map)
		if (selectedViewRows.length > 0) {
			// Pin the selected rows
			for (int viewRow : selectedViewRows) {
				int modelRow = table.convertRowIndexToModel(viewRow);
				CountStation c = tableModel.getCountAt(modelRow);
				if (c != null) {
					// Pins are added here and never removed, so repeated use accumulates pins
					// until setSelectedCounts() replaces them.
					highlightedCountLinkIds.add(c.getLinkId());
					countsToFocus.add(c);
				}
			}

			// Sync to QuavaRioPanel
			panel.getSelectionModel().clearSelection();
			for (Id<Link> linkId : highlightedCountLinkIds) {
				CountStation c = counts.getCounts().get(linkId);
				if (c != null)
					panel.getSelectionModel().addCountToSelection(c);
			}

			table.repaint();
		} else {
			// CASE 2: NO SELECTION -> Focus on ALL checked
			for (Id<Link> linkId : highlightedCountLinkIds) {
				// Pins whose station no longer exists in the counts are skipped.
				CountStation c = counts.getCounts().get(linkId);
				if (c != null)
					countsToFocus.add(c);
			}
		}

		// Nothing selected and nothing pinned: no zoom, message or animation.
		if (countsToFocus.isEmpty())
			return;

		// Calculate Map Zoom
		Envelope env = new Envelope();
		boolean foundAny = false;

		// For Animation
		List<MStudioCoord> coordsToAnimate = new ArrayList<>();

		for (CountStation c : countsToFocus) {

			// Links are resolved in the network bound to this layer; stations whose link is absent
			// there are counted as missing.
			Link l = linkForCount(panel, layer, c);

			if (l != null) {
				// 1. Add to Map Selection
				panel.getSelectionModel().addLinkToSelection(l);

				// 2. Calculate Bounds
				env.expandToInclude(l.getCoord().getX(), l.getCoord().getY());

				// 3. Add to Animation List
				coordsToAnimate.add(l.getCoord());

				foundAny = true;
			} else {
				missingLinks++;
			}
		}

		if (foundAny && !env.isNull()) {
			// One station: a 100 by 100 box in map units centered on its link coordinate, which is
			// the envelope's only point.
			if (countsToFocus.size() == 1) {
				// Zoom in specifically for a single link
				double cx = env.getMinX();
				double cy = env.getMinY();
				env = new Envelope(cx - 50, cx + 50, cy - 50, cy + 50);
			} else {
				// Zoom out to show all selected links with padding
				double w = env.getWidth();
				double h = env.getHeight();
				env.expandBy(w * 0.1, h * 0.1);
			}
			panel.zoomToMatsimEnvelope(env);
		} else if (missingLinks > 0) {
			JOptionPane.showMessageDialog(this, "Could not find " + missingLinks
					+ " selected Link ID(s) in the loaded Network.\nEnsure the Network file matches your Counts file.");
		}

		// --- 4. Trigger Animation ---
		panel.playPositionHighlight(coordsToAnimate);
		// ----------------------------

		panel.repaint();
		
		if (parentFrame != null) {
			parentFrame.toFront();
			parentFrame.requestFocus();
		}
	}
	
	
	/**
	 * Replaces the pin set. With highlighting and a non-empty list the stations are pinned and
	 * pinned rows sorted to the top (true before false); otherwise the pins are just cleared.
	 */
	public void setSelectedCounts(List<CountStation> selectedCounts, boolean useHighlightColor) {
		highlightedCountLinkIds.clear();
		if (selectedCounts != null && !selectedCounts.isEmpty() && useHighlightColor) {
			highlightedCountLinkIds.addAll(selectedCounts.stream().map(CountStation::getLinkId).collect(Collectors.toSet()));
			sorter.setSortKeys(List.of(new RowSorter.SortKey(CountsTableModel.COL_SELECTED, SortOrder.DESCENDING)));
			sorter.sort();
		}
		if(table != null) table.repaint();
		
		// Brings the table tab into view so the pinned rows are visible.
		innerTabs.setSelectedIndex(0);
	}
	}
	
	// --- HELPER CLASSES ---
	private static class ScatterPoint {
		double x, y;
		CountStation count;
		public ScatterPoint(double x, double y, CountStation c) { this.x=x; this.y=y; this.count=c; }
	}

	/**
	 * Draws the scatter plot inside fixed pixel margins; the visible data window is minX..maxX by
	 * minY..maxY, which panning and zooming change and resetView() restores.
	 */
	private class ScatterPlotPanel extends JPanel {
		
		private final CountsManager layer;

		private List<ScatterPoint> points = new ArrayList<>();
		/**
		 * Largest value over both axes from the last setData; it sets the reset extent and the end
		 * of the diagonal.
		 */
		private double globalMax = 100;
		
        /**
         * Visible data window in data units, shared by the mapping functions, ticks and hit
         * testing.
         */
        private double minX = 0, maxX = 100;
        private double minY = 0, maxY = 100;
        
        /**
         * Pixel margins around the plot area, leaving room for tick labels and axis titles.
         */
        private final int MARGIN_LEFT = 80;
        private final int MARGIN_BOTTOM = 60;
        private final int MARGIN_TOP = 20;
        private final int MARGIN_RIGHT = 30;
        
        /**
         * The point under the mouse, drawn enlarged in red with a tooltip.
         */
        private ScatterPoint hoveredPoint = null;
        private Point lastMousePos = null;
        
		public ScatterPlotPanel(CountsManager layer) {
			this.layer = layer;
            setToolTipText("Drag to pan, Scroll to zoom, Click point to details.");
            
            MouseAdapter ma = new MouseAdapter() {
                // Set only by a press inside the plot area; dragging then pans the view.
                private Point dragStart;
                
                @Override
                public void mousePressed(MouseEvent e) {
                    if (isInsidePlot(e.getX(), e.getY())) {
                        dragStart = e.getPoint();
                    }
                }
                
                @Override
                public void mouseDragged(MouseEvent e) {
                    if (dragStart != null) {
                        // Converts a pixel drag into a data shift: with a 600 px plot showing a
                        // range of 1000, a 60 px drag to the right gives shiftX = -100, so the
                        // content follows the mouse. Y is not negated because screen y grows
                        // downward while data y grows upward.
                        int dx = e.getX() - dragStart.x;
                        int dy = e.getY() - dragStart.y;
                        double plotW = getPlotWidth();
                        double plotH = getPlotHeight();
                        double rangeX = maxX - minX;
                        double rangeY = maxY - minY;
                        
                        double shiftX = -(dx / plotW) * rangeX;
                        double shiftY = (dy / plotH) * rangeY;
                        
                        minX += shiftX; maxX += shiftX;
                        minY += shiftY; maxY += shiftY;
                        
                        dragStart = e.getPoint();
                        repaint();
                    }
                }
                
                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    if (!isInsidePlot(e.getX(), e.getY())) return;
                    double rot = e.getPreciseWheelRotation();
                    // Each wheel step scales the ranges by 1.05: scrolling down widens the view by
                    // 5%, scrolling up narrows it to about 95%.
                    double zoomFactor = Math.pow(1.05, rot);
                    
                    double mx = e.getX();
                    double my = e.getY();
                    double plotW = getPlotWidth();
                    double plotH = getPlotHeight();
                    // Fraction of the plot at the cursor, measured from the left and from the
                    // bottom.
                    double pctX = (mx - MARGIN_LEFT) / plotW;
                    double pctY = (getHeight() - MARGIN_BOTTOM - my) / plotH;
                    
                    double dataX = minX + pctX * (maxX - minX);
                    double dataY = minY + pctY * (maxY - minY);
                    
                    double newRangeX = (maxX - minX) * zoomFactor;
                    double newRangeY = (maxY - minY) * zoomFactor;
                    
                    // The data point under the cursor stays fixed: at pctX = 0.5 over range 0..100
                    // with factor 1.05, the new range 105 becomes -2.5..102.5 around x = 50.
                    minX = dataX - pctX * newRangeX;
                    maxX = dataX + (1.0 - pctX) * newRangeX;
                    minY = dataY - pctY * newRangeY;
                    maxY = dataY + (1.0 - pctY) * newRangeY;
                    
                    repaint();
                }
                
                @Override
                public void mouseMoved(MouseEvent e) {
                    // The position is kept for placing the tooltip during the next paint.
                    lastMousePos = e.getPoint();
                    handleHover(e.getPoint());
                }
                
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (isInsidePlot(e.getX(), e.getY())) {
                        handleClick(e.getPoint());
                    }
                }
            };
            
            addMouseListener(ma);
            addMouseMotionListener(ma);
            addMouseWheelListener(ma);
		}
		
        private boolean isInsidePlot(int x, int y) {
            return x >= MARGIN_LEFT && x <= getWidth() - MARGIN_RIGHT && 
                   y >= MARGIN_TOP && y <= getHeight() - MARGIN_BOTTOM;
        }
        
        private double getPlotWidth() { return getWidth() - MARGIN_LEFT - MARGIN_RIGHT; }
        private double getPlotHeight() { return getHeight() - MARGIN_BOTTOM - MARGIN_TOP; }
        
		/**
		 * Shows 0..globalMax on both axes with 5% extra above and 2% below: globalMax 1000 gives
		 * -20..1050. A globalMax of 0 uses 10, giving -0.2..10.5.
		 */
		public void resetView() {
		    minX = 0; maxX = (globalMax > 0) ? globalMax : 10;
		    minY = 0; maxY = (globalMax > 0) ? globalMax : 10;
		    double range = maxX;
		    maxX += range * 0.05; maxY += range * 0.05;
		    minX -= range * 0.02; minY -= range * 0.02;
		    repaint();
		}

		/**
		 * Replaces the points and resets the view to fit them.
		 */
		public void setData(List<ScatterPoint> points, double max) {
			this.points = points;
			this.globalMax = max;
			resetView(); 
		}
		
        /**
         * Linear data-to-pixel mapping: with minX 0, maxX 1000 and a 600 px plot, x = 500 lands at
         * 80 + 300 = 380.
         */
        private double toScreenX(double valX) {
            return MARGIN_LEFT + ((valX - minX) / (maxX - minX)) * getPlotWidth();
        }
        
        /**
         * Y is flipped so larger values are drawn higher, measured up from the bottom margin.
         */
        private double toScreenY(double valY) {
            return getHeight() - MARGIN_BOTTOM - ((valY - minY) / (maxY - minY)) * getPlotHeight();
        }
        
        /**
         * Returns the visible point nearest the mouse within 10 px, or null; points outside the
         * current window are ignored, matching what is drawn.
         */
        private ScatterPoint findClosest(Point pClick) {
            if (points.isEmpty()) return null;
            ScatterPoint best = null;
            double minDst = 10.0; 
            
            for (ScatterPoint sp : points) {
                if (sp.x < minX || sp.x > maxX || sp.y < minY || sp.y > maxY) continue;
                double px = toScreenX(sp.x);
                double py = toScreenY(sp.y);
                double dst = Math.hypot(pClick.x - px, pClick.y - py);
                if (dst < minDst) {
                    minDst = dst;
                    best = sp;
                }
            }
            return best;
        }

		private void handleHover(Point p) {
			ScatterPoint closest = findClosest(p);
			// Repaints only when the hovered point changes, so mouse moves over empty space do not
			// repaint.
			if (closest != hoveredPoint) {
				hoveredPoint = closest;
				repaint();
			}
		}
		
		/**
		 * Opens the station's attribute dialog and selects the second tab of the first tabbed pane
		 * found directly in the dialog's content pane.
		 */
		private void handleClick(Point pClick) {
			ScatterPoint best = findClosest(pClick);
			if (best != null) {
				DialogCountAttributes dlg = new DialogCountAttributes(EditorDialogCounts.this, best.count, panel, layer);
				 java.awt.Container content = dlg.getContentPane();
		            for (Component c : content.getComponents()) {
		                if (c instanceof javax.swing.JTabbedPane) {
		                    ((javax.swing.JTabbedPane)c).setSelectedIndex(1); 
		                    break;
		                }
		            }
				dlg.setVisible(true);
			}
		}
		
		/**
		 * Draws axes, ticks and titles first, then the diagonal and points clipped to the plot
		 * area, and the tooltip last and unclipped so it can extend into the margins.
		 */
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
            int w = getWidth(); int h = getHeight();
            g2.setColor(Color.BLACK);
            g2.setStroke(new BasicStroke(2));
            g2.draw(new Line2D.Double(MARGIN_LEFT, h - MARGIN_BOTTOM, w - MARGIN_RIGHT, h - MARGIN_BOTTOM));
            g2.draw(new Line2D.Double(MARGIN_LEFT, MARGIN_TOP, MARGIN_LEFT, h - MARGIN_BOTTOM));
            g2.setColor(Color.DARK_GRAY);
            g2.setFont(new Font("SansSerif", Font.PLAIN, 12));
            
            drawXTicks(g2, h);
            drawYTicks(g2, w);
            g2.drawString("Simulated (Scaled)", w / 2 - 40, h - 15);
            AffineTransform oldTr = g2.getTransform();
            // Rotating by -90 degrees turns the drawing axes, so x = -h/2 - 20 places the vertical
            // "Counts" label near the middle of the left margin.
            g2.rotate(-Math.PI / 2);
            g2.drawString("Counts", -h / 2 - 20, 20);
            g2.setTransform(oldTr);
            Shape originalClip = g2.getClip();
			// Clipping keeps panned or zoomed points and the diagonal from being drawn over the
			// axes and labels.
			g2.setClip(MARGIN_LEFT, MARGIN_TOP, (int)getPlotWidth(), (int)getPlotHeight());
            g2.setColor(Color.LIGHT_GRAY);
            g2.setStroke(new BasicStroke(1)); 
            // The line y = x from 0 to globalMax: stations on it have simulated values equal to
            // their counts.
            double diagX1 = toScreenX(0); double diagY1 = toScreenY(0);
            double diagX2 = toScreenX(globalMax); double diagY2 = toScreenY(globalMax);
            g2.draw(new Line2D.Double(diagX1, diagY1, diagX2, diagY2));
            
            // Hovered points are drawn with diameter 12, others with diameter 6 in a
            // half-transparent blue.
            double r = 6;
            for (ScatterPoint sp : points) {
                if (sp.x < minX || sp.x > maxX || sp.y < minY || sp.y > maxY) continue;
                double px = toScreenX(sp.x);
                double py = toScreenY(sp.y);
                
                if (sp == hoveredPoint) {
                    g2.setColor(Color.RED);
                    g2.fill(new Ellipse2D.Double(px - r, py - r, r * 2, r * 2));
                } else {
                    g2.setColor(new Color(0, 100, 200, 150));
                    g2.fill(new Ellipse2D.Double(px - r / 2, py - r / 2, r, r));
                }
            }
            g2.setClip(originalClip);
            if (hoveredPoint != null && lastMousePos != null) {
                drawTooltip(g2);
            }
		}
		private void drawXTicks(Graphics2D g2, int h) {
		    double range = maxX - minX;
		    double step = calculateStep(range);
		    // The first tick is the smallest multiple of step at or above minX: minX -20 with step
		    // 200 starts at 0.
		    double start = Math.ceil(minX / step) * step;
		    DecimalFormat df = new DecimalFormat("#.##");
		    for (double v = start; v <= maxX; v += step) {
		        double px = toScreenX(v);
		        // Ticks mapped outside the plot's horizontal extent are skipped.
		        if (px < MARGIN_LEFT || px > getWidth() - MARGIN_RIGHT) continue;
		        g2.setColor(Color.LIGHT_GRAY);
		        g2.draw(new Line2D.Double(px, MARGIN_TOP, px, h - MARGIN_BOTTOM));
		        g2.setColor(Color.BLACK);
		        g2.draw(new Line2D.Double(px, h - MARGIN_BOTTOM, px, h - MARGIN_BOTTOM + 5));
		        g2.drawString(df.format(v), (float)px - 10, h - MARGIN_BOTTOM + 20);
		    }
		}
		private void drawYTicks(Graphics2D g2, int w) {
		    double range = maxY - minY;
		    double step = calculateStep(range);
		    double start = Math.ceil(minY / step) * step;
		    DecimalFormat df = new DecimalFormat("#.##");
		    for (double v = start; v <= maxY; v += step) {
		        double py = toScreenY(v);
		        if (py < MARGIN_TOP || py > getHeight() - MARGIN_BOTTOM) continue;
		        g2.setColor(Color.LIGHT_GRAY);
		        g2.draw(new Line2D.Double(MARGIN_LEFT, py, w - MARGIN_RIGHT, py));
		        g2.setColor(Color.BLACK);
		        g2.draw(new Line2D.Double(MARGIN_LEFT - 5, py, MARGIN_LEFT, py));
		        String txt = df.format(v);
		        // Labels are right-aligned 8 px left of the axis by measuring their width.
		        int txtW = g2.getFontMetrics().stringWidth(txt);
		        g2.drawString(txt, MARGIN_LEFT - 8 - txtW, (float)py + 5);
		    }
		}
		/**
		 * Picks a tick step of 1, 2, 5 or 10 times a power of ten for about five ticks: range 1070
		 * gives rough step 214, magnitude 100, normalized 2.14, so step 200.
		 */
		private double calculateStep(double range) {
		    if (range <= 0) return 1.0;
		    double roughStep = range / 5.0;
		    double mag = Math.pow(10, Math.floor(Math.log10(roughStep)));
		    double norm = roughStep / mag;
		    double step;
		    if (norm < 1.5) step = 1 * mag;
		    else if (norm < 3.5) step = 2 * mag;
		    else if (norm < 7.5) step = 5 * mag;
		    else step = 10 * mag;
		    return step;
		}
		/**
		 * Box width fits the widest of the three lines; the box sits 15 px right of and below the
		 * cursor and flips to the left or above when it would pass the panel's edge.
		 */
		private void drawTooltip(Graphics2D g2) {
		    String idTxt = "ID: " + hoveredPoint.count.getLinkId();
		    String nameTxt = hoveredPoint.count.getStationName();
		    String valTxt = String.format("Sim: %.0f | Count: %.0f", hoveredPoint.x, hoveredPoint.y);
		    FontMetrics fm = g2.getFontMetrics();
		    int maxW = Math.max(fm.stringWidth(idTxt), Math.max(fm.stringWidth(nameTxt), fm.stringWidth(valTxt)));
		    int boxW = maxW + 20;
		    int boxH = 60;
		    int mx = lastMousePos.x + 15;
		    int my = lastMousePos.y + 15;
		    if (mx + boxW > getWidth()) mx = lastMousePos.x - boxW - 10;
		    if (my + boxH > getHeight()) my = lastMousePos.y - boxH - 10;
		    g2.setColor(new Color(255, 255, 220, 240));
		    g2.fillRoundRect(mx, my, boxW, boxH, 10, 10);
		    g2.setColor(Color.BLACK);
		    g2.drawRoundRect(mx, my, boxW, boxH, 10, 10);
		    g2.drawString(idTxt, mx + 10, my + 18);
		    g2.drawString(nameTxt, mx + 10, my + 34);
		    g2.drawString(valTxt, mx + 10, my + 50);
		}
	}
	
	/**
	 * A two-thumb slider over whole hours 0 to 24; the track runs from 20 px to 20 px before the
	 * right edge.
	 */
	private static class TimeRangeSlider extends JComponent {
		
		private int min = 0; 
		private int max = 24;
		private int low = 0; 
		private int high = 24;
		private final int THUMB_SIZE = 14;
		
		public TimeRangeSlider() {
		    MouseAdapter ma = new MouseAdapter() {
		        // Which thumb is being dragged: 0 none, 1 low, 2 high.
		        private int dragged = 0; 
		        @Override
		        public void mousePressed(MouseEvent e) {
		            int w = getWidth();
		            int trackStart = 20;
		            int trackW = w - 40;
		            // Thumb pixel positions: at width 290 the track is 250 px, so low 6 sits at 20
		            // + 62 = 82.
		            int lowPx = trackStart + (int)(((double)(low - min) / (max - min)) * trackW);
		            int highPx = trackStart + (int)(((double)(high - min) / (max - min)) * trackW);
		            // A press within 14 px of a thumb grabs it; the low thumb is tested first, so
		            // it wins when both are in reach.
		            if (Math.abs(e.getX() - lowPx) < THUMB_SIZE) dragged = 1;
		            else if (Math.abs(e.getX() - highPx) < THUMB_SIZE) dragged = 2;
		        }
		        @Override
		        public void mouseReleased(MouseEvent e) { dragged = 0; }
		        @Override
		        public void mouseDragged(MouseEvent e) {
		            if (dragged == 0) return;
		            int w = getWidth();
		            int trackStart = 20;
		            int trackW = w - 40;
		            // Converts the mouse x back to an hour, rounded and clamped to 0..24.
		            double val = ((double)(e.getX() - trackStart) / trackW) * (max - min) + min;
		            int intVal = (int) Math.max(min, Math.min(max, Math.round(val)));
		            if (dragged == 1) {
		                // Low stays strictly below high and high strictly above low, so the range
		                // is at least one hour.
		                if (intVal < high) low = intVal;
		            } else {
		                if (intVal > low) high = intVal;
		            }
		            repaint();
		            // Old and new values differ, so a property-change event is fired on every drag
		            // step, including steps that did not move a thumb.
		            firePropertyChange("range", 0, 1);
		        }
		    };
		    addMouseListener(ma);
		    addMouseMotionListener(ma);
		}
		
		/**
		 * Adapts the "range" property-change events to ChangeListener callbacks.
		 */
		public void addChangeListener(ChangeListener l) {
            addPropertyChangeListener("range", evt -> l.stateChanged(new ChangeEvent(this)));
		}
		public int getLowValue() { return low; }
		public int getHighValue() { return high; }
		/**
		 * These setters repaint but fire no change event and do not keep low below high.
		 */
		public void setLowValue(int v) { low = v; repaint(); }
		public void setHighValue(int v) { high = v; repaint(); }
		
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int w = getWidth();
			int h = getHeight();
			int trackY = h / 2 - 5;
			int trackStart = 20;
			int trackW = w - 40;
			g2.setColor(Color.LIGHT_GRAY);
			g2.fillRoundRect(trackStart, trackY - 2, trackW, 4, 2, 2);
			int lowPx = trackStart + (int)(((double)(low - min) / (max - min)) * trackW);
			int highPx = trackStart + (int)(((double)(high - min) / (max - min)) * trackW);
			g2.setColor(new Color(50, 150, 250));
			g2.fillRoundRect(lowPx, trackY - 2, highPx - lowPx, 4, 2, 2);
			g2.setColor(Color.GRAY);
			g2.setFont(new Font("SansSerif", Font.PLAIN, 10));
			// Ticks and labels every 6 hours, from 00:00 to 24:00.
			for (int i = 0; i <= 24; i += 6) {
				int px = trackStart + (int)(((double)(i - min) / (max - min)) * trackW);
				g2.drawLine(px, trackY + 5, px, trackY + 10);
				String label = String.format("%02d:00", i);
				int lw = g2.getFontMetrics().stringWidth(label);
				g2.drawString(label, px - lw / 2, trackY + 22);
			}
			drawThumb(g2, lowPx, trackY, low);
			drawThumb(g2, highPx, trackY, high);
		}
		private void drawThumb(Graphics2D g2, int x, int y, int val) {
			g2.setColor(Color.WHITE);
			g2.fillOval(x - THUMB_SIZE / 2, y - THUMB_SIZE / 2, THUMB_SIZE, THUMB_SIZE);
			g2.setColor(Color.DARK_GRAY);
            g2.drawOval(x - THUMB_SIZE / 2, y - THUMB_SIZE / 2, THUMB_SIZE, THUMB_SIZE);
		}
	}	
	
	/**
	 * Table model for one LayerTab: rows are the layer's stations sorted by link id text, columns
	 * are nine fixed ones followed by one column per mode/type pair found in the measurements.
	 */
	static class CountsTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel {
		private final LayerTab parentTab;
		private final Counts counts; 
		private final QuavaRioPanel panel;
		/**
		 * Snapshot taken by refresh(); it does not follow changes to the counts until refresh()
		 * runs again.
		 */
		private List<CountStation> countList;

		public static final String[] BASE_COLUMN_NAMES = { "", "Link ID", "Station ID", "Station Name", "Ref Type",
				"Description", "X", "Y", "Total Sim. Volume" };
		/**
		 * One [mode, type] pair per dynamic column, in column order after the base columns.
		 */
		private final List<String[]> dynamicColumnKeys = new ArrayList<>();

		public static final int COL_SELECTED = 0;
		/**
		 * Column indexes 2 to 8 are used as literals in the methods below.
		 */
		public static final int COL_ID = 1;

		public CountsTableModel(LayerTab parentTab, Counts counts, QuavaRioPanel panel) {
			this.parentTab = parentTab;
			this.counts = counts;
			this.panel = panel;
			refresh();
		}

		@Override
		public boolean isRowChecked(int modelRow) {
			// A row is checked when its link id is in the owning tab's pin set.
			return parentTab.highlightedCountLinkIds.contains(countList.get(modelRow).getLinkId());
		}

		@Override
		public void setRowChecked(int modelRow, boolean checked) {
			Id<Link> linkId = countList.get(modelRow).getLinkId();
			if (checked) {
				parentTab.highlightedCountLinkIds.add(linkId);
			} else {
				parentTab.highlightedCountLinkIds.remove(linkId);
			}
			
			// Mirror the pinned stations into the panel's selection
			javax.swing.SwingUtilities.invokeLater(() -> {
				panel.getSelectionModel().clearSelection();
				for (CountStation c : countList) {
					if (parentTab.highlightedCountLinkIds.contains(c.getLinkId())) {
						panel.getSelectionModel().addCountToSelection(c);
					}
				}
				panel.repaint();
			});
		}

		/**
		 * Re-reads the stations and rebuilds the dynamic columns. Sorting is by link id text, so
		 * "10" comes before "9".
		 */
		public void refresh() {
			this.countList = new ArrayList<>(counts.getCounts().values());
			this.countList.sort(Comparator.comparing(c -> c.getLinkId().toString()));

			Set<String> uniqueKeys = new java.util.HashSet<>();
			dynamicColumnKeys.clear();

			for (CountStation c : countList) {
				for (CountMeasurement m : c.getMeasurements().values()) {
					// The text key removes duplicate mode/type pairs across stations.
					String key = m.getNetworkMode() + " (" + m.getType() + ")";
					if (uniqueKeys.add(key)) {
						dynamicColumnKeys.add(new String[] { m.getNetworkMode(), m.getType() });
					}
				}
			}
			// Dynamic columns are ordered by "mode type".
			dynamicColumnKeys.sort(Comparator.comparing(arr -> arr[0] + " " + arr[1]));

			// The structure event lets the table pick up added or removed mode/type columns.
			fireTableStructureChanged();
			fireTableDataChanged();
		}

		public CountStation getCountAt(int row) {
			return countList.get(row);
		}

		@Override
		public int getRowCount() {
			return countList.size();
		}

		@Override
		public int getColumnCount() {
			return BASE_COLUMN_NAMES.length + dynamicColumnKeys.size();
		}

		@Override
		public String getColumnName(int col) {
			if (col < BASE_COLUMN_NAMES.length)
				return BASE_COLUMN_NAMES[col];
			String[] key = dynamicColumnKeys.get(col - BASE_COLUMN_NAMES.length);
			return key[0] + " [" + key[1] + "]";
		}

		@Override
		public Class<?> getColumnClass(int col) {
			// Column classes drive sorting and filtering: Boolean for the pin, Id for link id,
			// String for columns 2 to 5 and Double for X, Y, total volume and the dynamic sums.
			if (col == COL_SELECTED)
				return Boolean.class;
			if (col == COL_ID)
				return Id.class;
			if (col >= 2 && col <= 5)
				return String.class;
			return Double.class;
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the pin checkbox can be edited in the table; other attributes change through
			// the station dialog.
			return columnIndex == COL_SELECTED;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == COL_SELECTED) {
				// The row-updated event repaints the checkbox and also reaches the tab's listener,
				// which marks unsaved changes.
				setRowChecked(rowIndex, (Boolean) aValue);
				fireTableRowsUpdated(rowIndex, rowIndex);
			}
		}

		@Override
		public Object getValueAt(int row, int col) {
			CountStation c = countList.get(row);

			if (col == COL_SELECTED)
				return isRowChecked(row);
			if (col == COL_ID)
				return c.getLinkId();
			if (col == 2)
				return c.getId();
			if (col == 3)
				return c.getStationName();
			if (col == 4)
				return c.getRefType();
			if (col == 5)
				return c.getDescription();
			if (col == 6)
				return c.getX();
			if (col == 7)
				return c.getY();

			// --- SPECIAL COLUMN: Total Sim. Volume from EVENTS ---
			if (col == 8) {
				double sVal = 0.0;

				// Take the scaled daily volume from the event analysis, if available
				double scale = parentTab.layer.getSimulationScaleFactor();
				EventsProcessing simRun = panel.runForBoundLayer(parentTab.layer);
				if (simRun != null && simRun.isLinkVolumesAnalyzed()) {
					Integer v = simRun.getTotalDailyLinkVolume(c.getLinkId());
					if (v != null) {
						sVal = v * scale;
					}
				}

				return sVal;
			}
			// ----------------------------------------------------

			// Dynamic mode/type columns: sum of all measured values
			int dynIndex = col - BASE_COLUMN_NAMES.length;
			String[] key = dynamicColumnKeys.get(dynIndex);
			String targetMode = key[0];
			String targetType = key[1];

			double sum = 0;
			for (CountMeasurement m : c.getMeasurements().values()) {
				if (m.getNetworkMode().equals(targetMode) && m.getType().equals(targetType)) {
					sum += m.getValues().values().stream().mapToDouble(Double::doubleValue).sum();
				}
			}
			return sum;
		}
	}
	
}
