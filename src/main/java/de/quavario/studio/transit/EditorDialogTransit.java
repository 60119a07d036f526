/*
 * Edits the public-transport schedules of every transit layer of the network panel in one frame.
 * It builds one LayerTab per layer, each with a lines table and a routes table, a stop-facility
 * table and a route-stop table. The outer frame keeps its tab set matched to the panel's transit
 * layers by calling syncLayerTabs on every data-change callback, shows a bare LayerTab when there
 * is only one layer, and passes each map selection to the tab whose schedule owns the selected
 * stop or line. Every edit records state in the shared UndoRedoManager before it changes the
 * schedule, and marks the frame dirty. Apply moves the remembered undo mark to the present, and
 * Cancel can revert to that mark. Each tab's pin sets (checked ids) drive the map selection, the
 * show-on-map zooms and the hand-off to demand analysis.
 */
package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.pt.PtDeparture;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtRouteStop;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.DialogNewAttribute;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioIdInput;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.UndoRedoManager;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.transit.demand.TransitDemandAnalysisDialog;
import de.quavario.studio.transit.schematic.SchematicViewDialog;
import de.quavario.studio.transit.timeDistanceGraph.TimeDistanceGraphDialog;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;
import org.locationtech.jts.geom.Envelope;

/**
 * The main dialog for editing public transit data.
 */
public class EditorDialogTransit extends JFrame implements QuavaRioGuiApp.DataChangeListener {

	private static final long serialVersionUID = 1L;
	/**
	 * Owner frame. The vehicle-editor and demand-analysis hand-offs go through it only when it is
	 * a QuavaRioGuiApp, and the show-on-map actions bring it to the front afterwards.
	 */
	private final JFrame parentFrame;
	/**
	 * Source of the transit layers, the selection model, the painter and the app reference. The
	 * constructor calls into it unconditionally, so it must be non-null when the frame is built.
	 */
	private final QuavaRioPanel networkPanel;

	// One Lines & Routes / Stop Facilities / Route Stops editor set per
	// public-transport layer. With several layers they are shown as tabs;
	// a single layer's editor set is installed directly.
	private final JTabbedPane layerTabs = new JTabbedPane();
	/**
	 * Live tab list, in the order Layer.inTabOrder returns. In tab mode, index i in this list is
	 * also index i in layerTabs, which selectTabFor relies on when it selects by position.
	 */
	private final List<LayerTab> tabs = new ArrayList<>();
	// The component currently installed in the Center — either layerTabs
	// or a single LayerTab.
	private Component installedCenter;

	/**
	 * Sets the dirty flag directly, without the isExternalRefresh check that the table-model
	 * listeners apply, so explicit edit actions always count. cancelAndRestore reads this flag to
	 * decide whether to ask before closing.
	 */
	public void markUnsavedChange() {
		hasUnsavedChanges = true;
	}
	/**
	 * Looked up through the app reference on each call, so this frame and every layer tab share
	 * one app-wide undo history rather than a history per dialog.
	 */
	UndoRedoManager getURM() {
		return networkPanel.getAppReference().getUndoRedoManager();
	}
	/**
	 * Undo position that a Revert on close returns to. It is taken at construction, moved forward
	 * by applyChanges, and taken again on external data changes while nothing is dirty.
	 */
	Object initialUndoMark;
	/**
	 * Public flag, read and written by the layer tabs through isBulkEditing and setBulkEditing.
	 * Because it lives on the outer frame, a bulk edit started in one tab is seen by all of them.
	 */
	public boolean isBulkEditing = false; 
    /**
     * Dirty flag. It is set by markUnsavedChange, by the table-model listeners outside external
     * refreshes, and after a schedule edit that was saved. Only applyChanges clears it.
     */
    boolean hasUnsavedChanges = false;
	/**
	 * True while onDataChanged refreshes the models and while a sub-tab switch turns the
	 * route-stop model on or off. Table events fired during those refreshes are therefore not
	 * taken as user edits.
	 */
	private boolean isExternalRefresh = false;

	// Column classes of the attribute columns in the stop, line and route tables
	static final Map<String, Class<?>> stopAttributeColumnClasses = new HashMap<>();
    /**
     * These maps are static, so a type chosen for an attribute key applies to that key in every
     * layer and in every instance of this frame. The add-attribute dialogs fall back to String for
     * a known key that has no entry here.
     */
    final static Map<String, Class<?>> lineAttributeColumnClasses = new HashMap<>();
	static final Map<String, Class<?>> routeAttributeColumnClasses = new HashMap<>();

	/**
	 * Registers for data-change callbacks and captures the undo mark before any tab exists. It
	 * then builds the per-layer editors and brings the given layer's tab to the front, adds the
	 * Cancel, Apply and OK buttons, and routes the window-close button through the unsaved-changes
	 * check.
	 */
	public EditorDialogTransit(JFrame parent, TransitManager transitManager, Network network, QuavaRioPanel networkPanel) {
		super("Transit Schedule Editor");
		this.parentFrame = parent;
		this.networkPanel = networkPanel;
                this.networkPanel.getAppReference().addDataChangeListener(this);
		// Baseline for a later Revert: everything recorded in the undo history after this mark is
		// undone if the user discards changes on close.
		this.initialUndoMark = this.getURM().getUndoMark();
		setSize(1000, 750);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));
		
		// The Lines & Routes / Stop Facilities / Route Stops editor set,
		// once per public-transport layer.
		rebuildLayerTabs();
		// Has an effect only with several layers. With a single layer its LayerTab is shown
		// whatever manager was passed in.
		selectTabFor(transitManager);
		
		// Bottom Buttons
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                JButton cancelButton = new JButton("Cancel");
                // Goes through the dirty check, so Cancel closes at once when nothing changed and
                // asks the user otherwise.
                cancelButton.addActionListener(e -> cancelAndRestore());
                bottomPanel.add(cancelButton);
                
                JButton btnApply = new JButton("Apply");
                // Commits any open cell edits and makes the current undo position the new
                // baseline, but leaves the frame open.
                btnApply.addActionListener(e -> applyChanges());
                bottomPanel.add(btnApply);
		JButton closeButton = new JButton("OK");
		// OK disposes without any prompt. Edits were written into the schedules as they were made,
		// so they stay, and neither the undo mark nor the dirty flag is touched.
		closeButton.addActionListener(e -> dispose());
		bottomPanel.add(closeButton);
		
		add(bottomPanel, BorderLayout.SOUTH);
		// Closing the window does nothing by itself and is routed through cancelAndRestore
		// instead, so a CANCEL answer there can keep the frame open.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) { cancelAndRestore(); }
                });
                UIUtils.addCloseOnWShortcut(this);
                
	}

        /** Rebuild the set of layer tabs from Layer state. */
        private void rebuildLayerTabs() {
                // Creates fresh LayerTab instances, so the replaced tabs' pins, filter texts, sort
                // keys and table selections are all dropped.
                tabs.clear();
                for (TransitManager tm : Layer.inTabOrder(networkPanel.getTransitLayers())) {
                        tabs.add(new LayerTab(tm));
                }
                installLayerTabs();
        }

        /** Install the live tab set into the Center. */
        private void installLayerTabs() {
                if (installedCenter != null) {
                        remove(installedCenter);
                        installedCenter = null;
                }
                // Empties the tab strip before it is refilled. A LayerTab that was shown directly
                // has already been taken out of the Center just above.
                layerTabs.removeAll();
                // One layer: the LayerTab itself fills the Center, with no tab strip. Zero or
                // several layers: the JTabbedPane is installed, and it stays empty when there are
                // no transit layers.
                if (tabs.size() == 1) {
                        installedCenter = tabs.get(0);
                } else {
                        for (LayerTab lt : tabs) {
                                layerTabs.addTab(lt.transitManager.getDisplayName(), lt);
                        }
                        installedCenter = layerTabs;
                }
                if (installedCenter != null) {
                        add(installedCenter, BorderLayout.CENTER);
                }
                // The Center component was swapped, so the layout has to be redone and the frame
                // repainted for the change to appear.
                revalidate();
                repaint();
        }

        /** How many per-layer tabs are currently open. */
        public int getLayerTabCount() { return tabs.size(); }

        /** Bring a layer's editor tab to the front (syncing the tab set to
         *  the live layers first). */
        public void showLayer(TransitManager tm) {
                // Syncing first gives a layer added since the last refresh its own tab before
                // selectTabFor looks for it.
                syncLayerTabs();
                selectTabFor(tm);
        }

        private void selectTabFor(TransitManager tm) {
                // Does nothing in single-tab mode, where there is no strip to select in, and for a
                // null manager.
                if (tm == null || installedCenter != layerTabs) {
                        return;
                }
                // Matches by identity and selects the same index in layerTabs; this holds because
                // installLayerTabs adds the tabs in list order. A manager with no tab leaves the
                // current selection unchanged.
                for (int i = 0; i < tabs.size(); i++) {
                        if (tabs.get(i).transitManager == tm) {
                                layerTabs.setSelectedIndex(i);
                                return;
                        }
                }
        }

        /** Reconcile the tab set with the live layer tab order after a
         *  layer was added/removed/reordered/renamed. */
        private void syncLayerTabs() {
                // Compares the live layer list with the tab list by identity and position.
                // Example: tabs [A, B] against layers [B, A] differ, so the whole set is rebuilt.
                // Tabs [A, B] against layers [A, B] only get their titles refreshed, which is what
                // a rename needs.
                List<TransitManager> current = Layer.inTabOrder(networkPanel.getTransitLayers());
                boolean same = current.size() == tabs.size();
                if (same) {
                        for (int i = 0; i < current.size(); i++) {
                                if (tabs.get(i).transitManager != current.get(i)) {
                                        same = false;
                                        break;
                                }
                        }
                }
                if (!same) {
                        // Remembers which manager was on screen, so the rebuild can return to it.
                        LayerTab visible = currentTab();
                        TransitManager focus = visible != null ? visible.transitManager : null;
                        rebuildLayerTabs();
                        // Keeps the previously visible layer in front when it still exists, and
                        // otherwise shows the panel's edit layer.
                        selectTabFor(current.contains(focus) ? focus : networkPanel.getEditTransitLayer());
                } else if (installedCenter == layerTabs) {
                        for (int i = 0; i < tabs.size(); i++) {
                                String title = tabs.get(i).transitManager.getDisplayName();
                                if (!title.equals(layerTabs.getTitleAt(i))) {
                                        layerTabs.setTitleAt(i, title);
                                }
                        }
                }
        }

        /**
         * Drive each layer tab's pins + highlight from the current map selection,
         * routed by whichever layer owns the schedule. A layer with neither a
         * selected stop nor a selected line gets its pins cleared.
         */
        public void setSelectedElements(List<PtStopFacility> selectedStops,
                        List<PtLine> selectedLines, boolean addToChecked) {
                // Each tab keeps only the stops and lines that its own schedule maps to the very
                // same object. An id that occurs in two layers is therefore matched only by the
                // layer whose object was selected. The first matching tab, in tab order, is
                // brought to the front.
                LayerTab target = null;
                for (LayerTab lt : tabs) {
                        List<PtStopFacility> stops = new ArrayList<>();
                        List<PtLine> lines = new ArrayList<>();
                        if (selectedStops != null) {
                                for (PtStopFacility s : selectedStops) {
                                        // Compares identity, not id equality. A stop with id "x"
                                        // taken from another layer's schedule is a different
                                        // object and is skipped here.
                                        if (lt.transitManager.getTransitSchedule().getFacilities().get(s.getId()) == s) {
                                                stops.add(s);
                                        }
                                }
                        }
                        if (selectedLines != null) {
                                for (PtLine l : selectedLines) {
                                        if (lt.transitManager.getTransitSchedule().getPtLines().get(l.getId()) == l) {
                                                lines.add(l);
                                        }
                                }
                        }
                        if (stops.isEmpty() && lines.isEmpty()) {
                                // Tabs with nothing selected lose all their pins, so each tab's
                                // checkboxes mirror only the current map selection.
                                lt.clearPins();
                        } else {
                                // The addToChecked flag is passed on as the tab's
                                // useHighlightColor. With false, the tab only clears its pins and
                                // switches its sub-tab.
                                lt.setSelectedElements(stops, lines, addToChecked);
                                if (target == null) target = lt;
                        }
                }
                // Only in tab mode is there a strip in which the matching tab can be brought
                // forward.
                if (target != null && installedCenter == layerTabs) {
                        layerTabs.setSelectedComponent(target);
                }
        }

        /**
         * Data-change callback from the app. It resyncs the tab set, then refreshes every tab's
         * network reference, tables and routes list with dirty marking suppressed, because these
         * refreshes come from outside and are not user edits.
         */
        @Override
        public void onDataChanged() {
                isExternalRefresh = true; // Start protection
                try {
                        // While nothing is dirty, the outside change becomes the new baseline, so
                        // a later Revert does not undo it. When the frame is dirty, the earlier
                        // mark is kept, so Revert still goes back to the state before the unsaved
                        // edits.
                        if (!hasUnsavedChanges) {
                                this.initialUndoMark = this.getURM().getUndoMark();
                        }
                        // Syncs before the loop, so a newly added layer's tab is refreshed in the
                        // same pass.
                        syncLayerTabs();
                        for (LayerTab lt : tabs) {
                                // The schedule's network assignment may have changed, so it is
                                // resolved again, with the panel's network as the fallback.
                                lt.refreshNetwork();
                                if (lt.allStopsTableModel != null) {
                                        lt.allStopsTableModel.refresh();
                                }
                                if (lt.linesTableModel != null) {
                                        lt.linesTableModel.refresh();
                                }
                                if (lt.routeStopsTableModel != null) {
                                        lt.routeStopsTableModel.refreshWhenShown();
                                }
                                // Refills the routes table from the single selected line, or
                                // empties it, so routes that were removed or renamed disappear
                                // from it.
                                lt.updateRoutesForSelectedLine();
                        }
                } finally {
                        // Sits in a finally block, so a refresh that throws cannot leave the flag
                        // set; a flag left set would stop later user edits from marking the frame
                        // dirty.
                        isExternalRefresh = false; // Always reset
                }
        }
        /** Rebuild the main map selection from the union of every layer tab's
         *  pins. */
        public void syncSelectionToMap() {
                // Dialog-safe: there can be no network panel or selection model —
                // skip the sync instead of throwing NPE.
                if (networkPanel == null || networkPanel.getSelectionModel() == null) return;
                // Starts from an empty selection and adds every tab's pins. addPinnedToSelection
                // does not notify by itself, so listeners fire once, at the end, for the whole
                // union.
                networkPanel.getSelectionModel().clearSelection();
                for (LayerTab lt : tabs) {
                        lt.addPinnedToSelection();
                }
                networkPanel.getSelectionModel().notifyListener();
                networkPanel.repaint();
        }

        public QuavaRioPanel getNetworkPanel() { return networkPanel; }

        /** The TransitManager whose tab is currently shown (the single tab in single mode). */
        public TransitManager getTransitManager() {
                // Falls back to the panel's edit layer when there are no tabs at all.
                LayerTab lt = currentTab();
                return lt != null ? lt.transitManager : networkPanel.getEditTransitLayer();
        }

        /** True if the currently shown tab has attached demand data. */
        public boolean currentTabHasDemandData() {
                LayerTab lt = currentTab();
                return lt != null && lt.hasDemandData();
        }

        /** "Clean Transfers" against the currently shown tab; {@code [from, to]} counts. */
        public int[] cleanOrphanedTransferTimesOfShownTab() {
                LayerTab lt = currentTab();
                // When a tab exists, its cleanup records undo state and marks the frame dirty even
                // if nothing turns out to be orphaned. With no tab the result is {0, 0} and
                // nothing is touched.
                return lt != null ? lt.cleanOrphanedTransferTimes() : new int[] {0, 0};
        }

        public boolean renameLineOnShownTab(Id<PtLine> oldLineId, Id<PtLine> newLineId) {
                LayerTab lt = currentTab();
                // False both when there is no tab and when the manager refuses the new id.
                return lt != null && lt.renameLine(oldLineId, newLineId);
        }

        /** The shown tab: the focused one when not running in single-layer mode. */
        private LayerTab currentTab() {
                // In tab mode, the selected component. Otherwise the single tab, or null when
                // there are no tabs.
                if (installedCenter == layerTabs) {
                        Component c = layerTabs.getSelectedComponent();
                        if (c instanceof LayerTab) {
                                return (LayerTab) c;
                        }
                }
                // In single-tab mode the only tab is the shown one, whatever was selected before.
                return tabs.isEmpty() ? null : tabs.get(0);
        }

        /**
         * Apply writes nothing to disk. It commits edits still in progress and moves the revert
         * baseline to the present, so changes made up to now can no longer be discarded on close.
         */
        private void applyChanges() {
                // Ensure cellEditors have stopped
                for(LayerTab lt : tabs) {
                        // stopCellEditing pushes text still held in an editor into the model. A
                        // value that was typed but not yet confirmed is thus written before the
                        // baseline moves past it.
                        if (lt.allStopsTable != null && lt.allStopsTable.isEditing()) lt.allStopsTable.getCellEditor().stopCellEditing();
                        if (lt.linesTable != null && lt.linesTable.isEditing()) lt.linesTable.getCellEditor().stopCellEditing();
                        if (lt.routesForLineTable != null && lt.routesForLineTable.isEditing()) lt.routesForLineTable.getCellEditor().stopCellEditing();
                }

                // Clears the flag and takes the new mark together, so the dirty state and the
                // revert baseline describe the same point.
                this.hasUnsavedChanges = false;
                this.initialUndoMark = this.getURM().getUndoMark();
        }

        /**
         * Without unsaved changes the frame just closes. Otherwise the user chooses: CANCEL keeps
         * the editor open, SAVE_AND_CLOSE applies and then closes, and any other answer reverts
         * the undo history to initialUndoMark before closing.
         */
        private void cancelAndRestore() {
                if (!this.hasUnsavedChanges) {
                        this.dispose();
                        return;
                }

                // The answer is one of three CloseDecision values; anything other than CANCEL or
                // SAVE_AND_CLOSE falls into the revert branch below.
                MStudioTableUtils.CloseDecision decision = MStudioTableUtils.confirmUnsavedChanges(this);

                if (decision == MStudioTableUtils.CloseDecision.CANCEL) {
                        return; // Stay in the editor
                } else if (decision == MStudioTableUtils.CloseDecision.SAVE_AND_CLOSE) {
                        applyChanges();
                        this.dispose();
                } else {
                        // REVERT: Snap the schedule back to the last recorded undo mark
                        this.getURM().revertToMark(this.initialUndoMark);
                        // Each closing branch here ends in dispose, which unregisters the
                        // data-change listener.
                        this.dispose();
                }
        }

        @Override
        public void dispose() {
                // Unregistering keeps a closed frame from receiving onDataChanged and from
                // refreshing tables that are no longer shown.
                this.networkPanel.getAppReference().removeDataChangeListener(this);
                super.dispose();
        }

    /**
     * Editor for one transit layer. As an inner class it reads the outer frame's panel, flags and
     * undo manager directly. It wraps one TransitManager in three sub-tabs and keeps its own
     * sorters, filter fields and pin sets. Its actions read the selected view rows, convert them
     * to model rows, record undo state, change the schedule through the manager, then refresh the
     * tables and the network panel.
     */
    public class LayerTab extends JPanel {
                private static final long serialVersionUID = 1L;

                /**
                 * Fixed for the life of the tab. The outer frame matches tabs to layers by
                 * comparing this reference.
                 */
                private TransitManager transitManager;
                /**
                 * The schedule's own network or, when it has none, the panel's network. It is used
                 * for cutting routes, for time-distance graphs and for the schedule editor. Checks
                 * of link references use scheduleNetwork instead, which has no fallback.
                 */
                private Network network;

		// Components for the stops table
		private JTable allStopsTable;
                private AllStopsTableModel allStopsTableModel;
                private TableRowSorter<AllStopsTableModel> stopsSorter;
                /**
                 * One field per view column: field i filters view column i. The list is rebuilt
                 * whenever the column structure changes.
                 */
                private List<JTextField> stopColumnFilters;

		// Components for the transit lines table
		private JTable linesTable;
                private TransitLinesTableModel linesTableModel;
                private TableRowSorter<TransitLinesTableModel> linesSorter;
                private List<JTextField> lineColumnFilters;

		// Components for the routes table
		private JTable routesForLineTable;
                private RoutesForLineTableModel routesTableModel;

		// Components for the route stops table
		private JTable routeStopsTable;
                private RouteStopsTableModel routeStopsTableModel;
                private TableRowSorter<RouteStopsTableModel> routeStopsSorter;
                /**
                 * Same scheme as the stop and line filter lists, for the route-stop table.
                 */
                private List<JTextField> routeStopColumnFilters;

                /**
                 * Sub-tab order is fixed: 0 is Lines & Routes, 1 is Stop Facilities, 2 is Route
                 * Stops. setSelectedElements selects sub-tabs by these indexes.
                 */
                private JTabbedPane tabbedPane;
                /**
                 * Kept as fields so the table selection listeners can enable and disable them as
                 * the selection changes.
                 */
                private JButton addRouteBtn, editRouteBtn, showLinesOnMapBtn, showRoutesOnMapBtn;
                private JButton removeRouteBtn, cutLineBtn;
                private JButton duplicateRouteBtn, duplicateLineBtn, removeLineBtn, cleanLinesBtn;
                private JButton showTimeDistanceGraphBtn, cutRouteBtn, cleanRoutesBtn;
                private JButton showSchematicBtnLines, showSchematicBtnRoutes, showTimeDistanceGraphBtnLines;
                private JButton showVehiclesForLinesBtn, showVehiclesForRoutesBtn;
                private JButton showStopsForLinesBtn, showStopsForRoutesBtn;
                private JButton demandBtnLines, demandBtnRoutes;

                LayerTab(TransitManager transitManager) {
                        this.transitManager = transitManager;
                        // Same resolution as refreshNetwork, which repeats it whenever the data
                        // changes.
                        this.network = transitManager.getNetwork() != null ? transitManager.getNetwork() : networkPanel.getNetwork();

                        setLayout(new BorderLayout(10, 10));

                        // Create Components
                        tabbedPane = new JTabbedPane();
                        // Adding the sub-tabs in this order fixes the indexes that
                        // setSelectedElements uses. Building the panels also creates the table
                        // models that the listeners below attach to, so these calls must come
                        // first.
                        tabbedPane.addTab("Lines & Routes", createLinesAndRoutesPanel());
                        tabbedPane.addTab("Stop Facilities", createAllStopsPanel());
                        JPanel routeStopsPanel = createRouteStopsPanel();
                        tabbedPane.addTab("Route Stops", routeStopsPanel);

                        add(tabbedPane, BorderLayout.CENTER);

                        // The Route Stops model is only active while its tab is shown
                        tabbedPane.addChangeListener(e -> {
                                // The previous value is saved and restored rather than reset to
                                // false. A sub-tab switch that happens during onDataChanged
                                // therefore does not end that method's protection early.
                                boolean wasExternal = isExternalRefresh; // Save current state
                                isExternalRefresh = true; // Suppress dirty marking
                                try {
                                        // Turning the model on or off can fire table events; with
                                        // the flag set, they do not mark the frame dirty.
                                        routeStopsTableModel.setActive(tabbedPane.getSelectedComponent() == routeStopsPanel);
                                } finally {
                                        isExternalRefresh = wasExternal; // Restore original state
                                }
                        });
                        
                        // Any event from these models outside an external refresh counts as a user
                        // edit, whatever its type or row range.
                        allStopsTableModel.addTableModelListener(e -> {
                                if (!isExternalRefresh) hasUnsavedChanges = true;
                        });
                        linesTableModel.addTableModelListener(e -> {
                                if (!isExternalRefresh) hasUnsavedChanges = true;
                        });

                        routeStopsTableModel.addTableModelListener(e -> {
                                if (!isExternalRefresh) hasUnsavedChanges = true;
                        });
                }

                void refreshNetwork() {
			// Resolved again in case a network was assigned to, or removed from, the schedule
			// since the tab was built.
			this.network = transitManager.getNetwork() != null ? transitManager.getNetwork() : networkPanel.getNetwork();
                }

                /**
                 * The network this schedule actually belongs to
                 * {@link TransitManager#getNetwork()}, or {@code null} when it is
                 * not assigned to one. Unlike {@link #network}, this does not
                 * fall back to the network panel's network.
                 */
                private Network scheduleNetwork() {
                        return transitManager.getNetwork();
                }

                /** {@code true} when this schedule is not assigned to a network —
                 *  in which case there is nothing to check its link assignments
                 *  against. */
                public boolean namesNoNetwork() {
                        return scheduleNetwork() == null;
                }

                /** The stops on this schedule whose {@code linkId} is
                 *  {@code null} or does not resolve to a link in this
                 *  schedule's own {@link #scheduleNetwork()}. Empty when there
                 *  is no network to resolve against — see {@link #namesNoNetwork()}. */
                public List<Id<PtStopFacility>> stopsWithInvalidLinkReferences() {
                        // Example: with network links {L1, L2}, a stop on L1 is valid, while a
                        // stop on L9 and a stop with no link id are both listed.
                        List<Id<PtStopFacility>> invalid = new ArrayList<>();
                        Network scheduleNetwork = scheduleNetwork();
                        // Without a network there is nothing to test against, so the list stays
                        // empty rather than naming every stop.
                        if (scheduleNetwork == null) return invalid;
                        for (PtStopFacility stop : transitManager.getTransitSchedule().getFacilities().values()) {
                                // Both a null link id and a link id absent from the network make
                                // the stop invalid.
                                boolean valid = stop.getLinkId() != null
                                        && scheduleNetwork.getLinks().get(stop.getLinkId()) != null;
                                if (!valid) invalid.add(stop.getId());
                        }
                        return invalid;
                }

                /** Shows an explanation and returns {@code true} if this schedule
                 *  has no network to check against — see {@link #namesNoNetwork()}. */
                private boolean refusesWithoutANetwork(String action) {
                        // Callers return at once on true. The message names the refused action, so
                        // the user sees what needs a network.
                        if (!namesNoNetwork()) return false;
                        javax.swing.JOptionPane.showMessageDialog(this,
                                transitManager.getDisplayName() + " is not assigned to a network, so there is\n"
                                + "nothing to check its link references against.\n\n"
                                + action + " needs a network \u2014 assign one in the Network box first.",
                                "No Network Assigned", JOptionPane.INFORMATION_MESSAGE);
                        return true;
                }

                /**
                 * Removes minimum transfer time entries that refer to stop facilities which no longer exist in
                 * the schedule: whole entries whose {@code fromStop} is gone, and inner {@code toStop} entries
                 * whose stop is gone.
                 *
                 * @return a two-element array: {@code [orphaned outer keys removed, orphaned inner entries removed]}.
                 */
                public int[] cleanOrphanedTransferTimes() {
				// recording transfer times BEFORE removing anything
				// allows the whole operation to be undone
				this.getURM().recordAllTransferTimesBeforeEdit(transitManager);
				// Undo state is recorded and the frame marked dirty before anything is checked, so
				// both happen even when no entry is orphaned.
				markUnsavedChange();
                        // Example: facilities {A, B} and transfer times {A: {B, X}, Y: {A}}. Y is
                        // removed as a whole (first count 1) and X is removed from A's inner map
                        // (second count 1), giving {1, 1}.
                        int removedFromEntries = 0;
                        int removedToEntries = 0;

                        Map<Id<PtStopFacility>, PtStopFacility> facilities =
                                transitManager.getTransitSchedule().getFacilities();
                        Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> transferTimes =
                                transitManager.getTransitSchedule().getMinimumTransferTimes();

                        // Snapshot the outer keys first so we never modify the map we're iterating directly.
                        Set<Id<PtStopFacility>> fromIds = new HashSet<>(transferTimes.keySet());
                        for (Id<PtStopFacility> fromId : fromIds) {
                                // A from-stop that no longer exists drops its whole inner map, so
                                // the inner entries of that map are not added to the second count.
                                if (!facilities.containsKey(fromId)) {
                                        transferTimes.remove(fromId);
                                        removedFromEntries++;
                                        continue; // nothing left of this entry to sweep for orphaned inner keys.
                                }

                                // An outer key may map to null; such an entry has nothing to
                                // sweep.
                                Map<Id<PtStopFacility>, Double> toMap = transferTimes.get(fromId);
                                if (toMap == null) continue;
                                // Inner keys are copied for the same reason as the outer ones:
                                // removing from a key set while iterating over it would throw.
                                Set<Id<PtStopFacility>> toIds = new HashSet<>(toMap.keySet());
                                for (Id<PtStopFacility> toId : toIds) {
                                        if (!facilities.containsKey(toId)) {
                                                toMap.remove(toId);
                                                removedToEntries++;
                                        }
                                }
                        }

                        // Counts of outer entries and of inner entries removed, in that order, as
                        // cleanStopsAction reports them.
                        return new int[] {removedFromEntries, removedToEntries};
                }

                void markUnsavedChange() {
                        EditorDialogTransit.this.markUnsavedChange();
                }

                UndoRedoManager getURM() {
                        return EditorDialogTransit.this.getURM();
                }

                boolean isBulkEditing() {
                        return EditorDialogTransit.this.isBulkEditing;
                }

                /**
                 * The flag lives on the outer frame, so setting it here affects every layer tab.
                 */
                void setBulkEditing(boolean bulkEditing) {
                        EditorDialogTransit.this.isBulkEditing = bulkEditing;
                }

                /** Invalidates the map painter's cached stops so edits made here are repainted. */
                void refreshStopsOnMap() {
                        if (networkPanel != null && networkPanel.getPainter() != null) networkPanel.getPainter().invalidateStopCache();
                }

        /**
         * The pin sets hold ids, not objects, so pins survive table refreshes. An id whose object
         * has been removed is skipped wherever a set is read.
         */
        final Set<Id<PtStopFacility>> checkedStopIds = new HashSet<>();
                final Set<Id<PtLine>> checkedLineIds       = new HashSet<>();
                final Set<Id<PtRoute>> checkedRouteIds      = new HashSet<>();
                /**
                 * Each key is a route id and a stop facility id joined by "::". Readers split on
                 * "::", use the first part as the route id and the second as the stop id, and skip
                 * keys with fewer than two parts.
                 */
                final Set<String> checkedRouteStopRowIds = new HashSet<>(); // "routeId::stopId"

                /** Keeps the Show on Map button enabled state in sync with the current table selections and checkbox presence. */
                public void refreshShowOnMapButtonStates() {
                        // Show-on-map stays usable while rows are selected or pins exist, because
                        // those actions use the union of both.
                        if (showLinesOnMapBtn != null && linesTable != null) {
                                showLinesOnMapBtn.setEnabled(linesTable.getSelectedRowCount() > 0 || !checkedLineIds.isEmpty());
                        }
                        if (showRoutesOnMapBtn != null && routesForLineTable != null) {
                                showRoutesOnMapBtn.setEnabled(routesForLineTable.getSelectedRowCount() > 0 || !checkedRouteIds.isEmpty());
                        }
                }

                /** Rebuilds the shared map selection from the pins of all layer tabs —
                 *  see {@link EditorDialogTransit#syncSelectionToMap()}. */
                public void syncSelectionToMap() {
                        EditorDialogTransit.this.syncSelectionToMap();
                }

                /** Adds this tab's pinned map objects (stops, lines, routes and route stops)
                 *  to the shared selection. */
                void addPinnedToSelection() {
                        // Dialog-safe: there can be no network panel or selection
                        // model — skip rather than throw NPE.
                        if (networkPanel == null || networkPanel.getSelectionModel() == null) return;

                        // 1. All transit stops currently pinned on the map in this tab
                        for (Id<PtStopFacility> sId : checkedStopIds) {
                                // A pinned id may no longer resolve after a deletion. Such ids are
                                // skipped here, not removed from the set.
                                PtStopFacility st = transitManager.getTransitSchedule().getFacilities().get(sId);
                                if (st != null) {
                                        networkPanel.getSelectionModel().addStopFacilityToSelection(st);
                                }
                        }

                        // 2. All transit lines / routes currently pinned in this tab
                        // Checked lines: add every route of that line
                        for (Id<PtLine> lId : checkedLineIds) {
                                PtLine line = transitManager.getTransitSchedule().getPtLines().get(lId);
                                if (line != null) {
                                        // A pinned line stands for all of its current routes,
                                        // including routes added after it was pinned.
                                        for (PtRoute r : line.getRoutes().values()) {
                                                networkPanel.getSelectionModel().addTransitRouteToSelection(r, line);
                                        }
                                }
                        }

                        // Checked routes that do NOT belong to a fully-checked line
                        // (avoids adding the same route twice)
                        for (Id<PtRoute> rId : checkedRouteIds) {
                                PtLine line = transitManager.findParentLine(rId);
                                if (line == null || checkedLineIds.contains(line.getId())) {
                                        continue; // parent line shows it
                                }
                                PtRoute r = line.getRoutes().get(rId);
                                if (r != null) {
                                        networkPanel.getSelectionModel().addTransitRouteToSelection(r, line);
                                }
                        }

                        // 3. Checked Route Stops rows
                        // (keys stored as routeId::stopId in checkedRouteStopRowIds):
                        // add the route and the stop
                        for (String rsKey : checkedRouteStopRowIds) {
                                // A key with fewer than two parts cannot name both a route and a
                                // stop, so it is skipped.
                                String[] parts = rsKey.split("::");
                                if (parts.length < 2) continue;
                                Id<PtRoute> rId = Id.createId(parts[0], PtRoute.class);
                                Id<PtStopFacility> sId = Id.createId(parts[1], PtStopFacility.class);
                                // The route is added only if its parent line still holds that id.
                                // The stop is looked up separately, so either may be added without
                                // the other.
                                PtLine ln = transitManager.findParentLine(rId);
                                if (ln != null && ln.getRoutes().containsKey(rId)) {
                                        networkPanel.getSelectionModel().addTransitRouteToSelection(ln.getRoutes().get(rId), ln);
                                }
                                PtStopFacility st = transitManager.getTransitSchedule().getFacilities().get(sId);
                                if (st != null) {
                                        networkPanel.getSelectionModel().addStopFacilityToSelection(st);
                                }
                        }
                }

                /** The TransitManager this tab edits. */
                public TransitManager getTransitManager() {
                        return transitManager;
                }

                /** True if this layer has attached demand data (population demand). */
                public boolean hasDemandData() {
                        // Delegates to the network panel, which answers per transit manager.
                        return networkPanel.hasPublicTransitRunFor(transitManager);
                }


        /**
         * Builds the map selection the demand-analysis dialog starts from, then opens the dialog.
         * sourceTabMode 1 means lines, 2 routes and 3 stops. Selected table rows take priority and
         * are also added to the pins; with no selected rows, the existing pins are used. Lines and
         * routes bring all the stops of their routes along. Example: two selected lines with three
         * routes each add six routes, and every stop on them, to the selection.
         */
        private void openDemandAnalysis(int sourceTabMode) {
            // Check if the data component is available
            if (!hasDemandData()) {
                // Nothing is cleared or selected when this layer has no demand data.
                JOptionPane.showMessageDialog(this, "No public transit demand data available for " + transitManager.getDisplayName() + ". Please run public transit analysis first.", "No Data", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // 1. Clear the current map selection to ensure a clean state.
            networkPanel.getSelectionModel().clearSelection();
            
            // 2. Populate the selection based on the provided sourceTabMode.
            if (sourceTabMode == 1) { // Lines Tab
                // Other pins of this tab are not carried over, because the selection was just
                // cleared.
                int[] lineRows = linesTable.getSelectedRows();
                if (lineRows.length > 0) {
                    // Prioriteit aan expliciete selectie
                    for (int r : lineRows) {
                        int modelRow = linesTable.convertRowIndexToModel(r);
                        PtLine line = linesTableModel.getLineAt(modelRow);
                        if (line != null) {
                            // Selected lines also become pins, so they stay checked after the
                            // dialog opens.
                            checkedLineIds.add(line.getId());
                            for (PtRoute route : line.getRoutes().values()) {
                                networkPanel.getSelectionModel().addTransitRouteToSelection(route, line);
                                for (PtRouteStop rs : route.getPtRouteStops()) {
                                    networkPanel.getSelectionModel().addStopFacilityToSelection(rs.getPtStopFacility());
                                }
                            }
                        }
                    }
                    linesTable.repaint();
                } else {
                    // Without a selection the pins are used instead; stale line ids are skipped.
                    for (Id<PtLine> lId : checkedLineIds) {
                        PtLine line = transitManager.getTransitSchedule().getPtLines().get(lId);
                        if (line != null) {
                            for (PtRoute route : line.getRoutes().values()) {
                                networkPanel.getSelectionModel().addTransitRouteToSelection(route, line);
                                for (PtRouteStop rs : route.getPtRouteStops()) {
                                    networkPanel.getSelectionModel().addStopFacilityToSelection(rs.getPtStopFacility());
                                }
                            }
                        }
                    }
                }
            } else if (sourceTabMode == 2) { // Routes Tab
                // Same pattern for routes: selected rows win, and pins are the fallback.
                int[] routeRows = routesForLineTable.getSelectedRows();
                if (routeRows.length > 0) {
                    for (int r : routeRows) {
                        int modelRow = routesForLineTable.convertRowIndexToModel(r);
                        PtRoute route = routesTableModel.getRouteAt(modelRow);
                        if (route != null) {
                            checkedRouteIds.add(route.getId());
                            // The parent line is needed to add the route to the selection. The
                            // route's stops are added even if the line cannot be found.
                            PtLine line = transitManager.findParentLine(route.getId());
                            if (line != null) {
                                networkPanel.getSelectionModel().addTransitRouteToSelection(route, line);
                            }
                            for (PtRouteStop rs : route.getPtRouteStops()) {
                                networkPanel.getSelectionModel().addStopFacilityToSelection(rs.getPtStopFacility());
                            }
                        }
                    }
                    routesForLineTable.repaint();
                } else {
                    // Only pinned routes whose parent line still holds them are used.
                    for (Id<PtRoute> rId : checkedRouteIds) {
                        PtLine line = transitManager.findParentLine(rId);
                        if (line != null && line.getRoutes().containsKey(rId)) {
                            PtRoute route = line.getRoutes().get(rId);
                            networkPanel.getSelectionModel().addTransitRouteToSelection(route, line);
                            for (PtRouteStop rs : route.getPtRouteStops()) {
                                networkPanel.getSelectionModel().addStopFacilityToSelection(rs.getPtStopFacility());
                            }
                        }
                    }
                }
            } else if (sourceTabMode == 3) { // Stops Tab
                // Stops need no parent lookup: each selected stop is pinned and selected directly.
                int[] stopRows = allStopsTable.getSelectedRows();
                if (stopRows.length > 0) {
                    for (int r : stopRows) {
                        int modelRow = allStopsTable.convertRowIndexToModel(r);
                        PtStopFacility stop = allStopsTableModel.getStopAt(modelRow);
                        if (stop != null) {
                            checkedStopIds.add(stop.getId());
                            networkPanel.getSelectionModel().addStopFacilityToSelection(stop);
                        }
                    }
                    allStopsTable.repaint();
                } else {
                    for (Id<PtStopFacility> sId : checkedStopIds) {
                        PtStopFacility stop = transitManager.getTransitSchedule().getFacilities().get(sId);
                        if (stop != null) {
                            networkPanel.getSelectionModel().addStopFacilityToSelection(stop);
                        }
                    }
                }
            }
            
            // 3. Notify listeners so the map updates.
            networkPanel.getSelectionModel().notifyListener();

            // 4. Open the dialog. It will inherit the context we just built.
            TransitDemandAnalysisDialog dialog = null;
            // The app may reuse or create the dialog itself. Otherwise a new dialog is built here,
            // owned by this frame's parent.
            if (parentFrame instanceof QuavaRioGuiApp) {
                QuavaRioGuiApp app = (QuavaRioGuiApp) parentFrame;
                dialog = app.showTransitDemandAnalysisDialog(transitManager);
            } else {
                dialog = new TransitDemandAnalysisDialog(parentFrame, transitManager, networkPanel);
                dialog.setVisible(true);
            }
            // The app may return no dialog, in which case nothing more is done.
            if (dialog == null) return;
            // The dialog reads the selection built above, which is why that selection was filled
            // and its listeners notified first.
            dialog.updateSelectionFromMap();
            if (sourceTabMode == 3) {
                dialog.switchToStopsTab();
            } else if (sourceTabMode == 1 || sourceTabMode == 2) {
                dialog.switchToRoutesTab();
            }
            final TransitDemandAnalysisDialog finalDialog = dialog;
            // Queued to run after the current event. The editor is raised first and the dialog
            // last, so the dialog ends on top with focus.
            SwingUtilities.invokeLater(() -> {
                EditorDialogTransit.this.toFront();
                finalDialog.toFront();
                finalDialog.requestFocus();
            });
        }

        /**
         * Finds every route that visits any selected stop, and the lines that own them, selects
         * those routes on the map, then pins the lines. Here setSelectedElements is this tab's own
         * method, which takes its route pins from the map selection, so the routes added just
         * before become the pinned routes. Example: selected stop S1, line L1 with R1 (S1, S2) and
         * R2 (S3): only R1 is selected and pinned, and L1 is pinned.
         */
        private void showAttachedLinesAndRoutesAction(ActionEvent e) {
            int[] selectedViewRows = allStopsTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more stops.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            Set<Id<PtStopFacility>> selectedStopIds = new HashSet<>();
            for (int viewRow : selectedViewRows) {
                int modelRow = allStopsTable.convertRowIndexToModel(viewRow);
                selectedStopIds.add(allStopsTableModel.getStopAt(modelRow).getId());
            }

            List<PtLine> relevantLines = new ArrayList<>();
            List<PtRoute> relevantRoutes = new ArrayList<>(); // List of individual routes to select.
            
            // A route matches at its first selected stop; a line matches when any of its routes
            // matches.
            for (PtLine line : transitManager.getTransitSchedule().getPtLines().values()) {
                boolean lineMatches = false;
                for (PtRoute route : line.getRoutes().values()) {
                    boolean routeMatches = false;
                    for (PtRouteStop stop : route.getPtRouteStops()) {
                        if (selectedStopIds.contains(stop.getPtStopFacility().getId())) {
                            routeMatches = true;
                            break;
                        }
                    }
                    if (routeMatches) {
                        relevantRoutes.add(route);
                        lineMatches = true;
                    }
                }
                if (lineMatches) {
                    relevantLines.add(line);
                }
            }

            if (relevantLines.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No lines or routes use the selected stop(s).", "No Matches", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Select the matching routes on the map
            if (networkPanel != null && networkPanel.getSelectionModel() != null) {
                // The earlier map selection is replaced, not extended.
                networkPanel.getSelectionModel().clearSelection();
                for (PtRoute route : relevantRoutes) {
                    networkPanel.getSelectionModel().addTransitRouteToSelection(route, transitManager.findParentLine(route.getId()));
                }
            }
            setSelectedElements(null, relevantLines, true); // useHighlightColor = true
            
        }

        /**
         * Collects the stop facilities of every route of the selected lines into a set, so a stop
         * served by several routes appears once. It then pins them through setSelectedElements,
         * which also sorts the stop table by pin and switches to the Stop Facilities tab.
         */
        private void showStopsForLinesAction(ActionEvent e) {
            int[] selectedViewRows = linesTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more lines.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            Set<PtStopFacility> relevantStops = new HashSet<>();
            for (int viewRow : selectedViewRows) {
                int modelRow = linesTable.convertRowIndexToModel(viewRow);
                PtLine line = linesTableModel.getLineAt(modelRow);
                for (PtRoute route : line.getRoutes().values()) {
                    for (PtRouteStop stop : route.getPtRouteStops()) {
                        relevantStops.add(stop.getPtStopFacility());
                    }
                }
            }

            // Lines whose routes have no stops can leave the set empty; nothing is pinned then.
            if (relevantStops.isEmpty()) {
                JOptionPane.showMessageDialog(this, "The selected line(s) have no stops.", "No Matches", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            
            // Call the central selection method
            setSelectedElements(new ArrayList<>(relevantStops), null, true); // useHighlightColor = true
        }

        /**
         * Same as showStopsForLinesAction, but limited to the selected routes of the current line.
         */
        private void showStopsForRoutesAction(ActionEvent e) {
            int[] selectedViewRows = routesForLineTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more routes.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            Set<PtStopFacility> relevantStops = new HashSet<>();
            for (int viewRow : selectedViewRows) {
                int modelRow = routesForLineTable.convertRowIndexToModel(viewRow);
                PtRoute route = routesTableModel.getRouteAt(modelRow);
                for (PtRouteStop stop : route.getPtRouteStops()) {
                    relevantStops.add(stop.getPtStopFacility());
                }
            }

            if (relevantStops.isEmpty()) {
                JOptionPane.showMessageDialog(this, "The selected route(s) have no stops.", "No Matches", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            setSelectedElements(new ArrayList<>(relevantStops), null, true); // useHighlightColor = true
        }

        // Opens a schematic view of all routes serving the selected stops.
        private void showStopSchematicAction(ActionEvent e) {
            // Every selected stop counts. The first one in view order, after sorting and
            // filtering, is passed to the schematic as the primary stop.
            int[] selectedViewRows = allStopsTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more stops to view.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Gather the IDs of all selected stops for efficient lookup.
            Set<Id<PtStopFacility>> selectedStopIds = new HashSet<>();
            Id<PtStopFacility> primaryStopId = null;
            for (int viewRow : selectedViewRows) {
                int modelRow = allStopsTable.convertRowIndexToModel(viewRow);
                PtStopFacility stop = allStopsTableModel.getStopAt(modelRow);
                selectedStopIds.add(stop.getId());
                if (primaryStopId == null) {
                    primaryStopId = stop.getId(); // Use the first selected stop as the "primary"
                }
            }

            // Find all routes that serve ANY of the selected stops.
            Map<PtRoute, PtLine> relevantRoutesMap = new LinkedHashMap<>();
            for (PtLine line : transitManager.getTransitSchedule().getPtLines().values()) {
                for (PtRoute route : line.getRoutes().values()) {
                    for (PtRouteStop stop : route.getPtRouteStops()) {
                        if (selectedStopIds.contains(stop.getPtStopFacility().getId())) {
                            // A LinkedHashMap keeps the schedule's line and route order, and that
                            // order becomes the order of routesToShow.
                            relevantRoutesMap.put(route, line);
                            break; // Found a match for this route, no need to check other stops on it.
                        }
                    }
                }
            }

            if (relevantRoutesMap.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No routes pass through the selected stop(s).", "No Routes Found", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Prepare the data structures required by the schematic dialog constructor.
            List<PtRoute> routesToShow = new ArrayList<>(relevantRoutesMap.keySet());
            // The schematic dialog takes the route list and a lookup from route id to line as
            // separate arguments.
            Map<Id<PtRoute>, PtLine> routeToLineMap = new HashMap<>();
            relevantRoutesMap.forEach((route, line) -> routeToLineMap.put(route.getId(), line));

            // The colour function reads the line styler on each call, so the schematic follows
            // later style changes.
            SchematicViewDialog dialog = new SchematicViewDialog(
                    EditorDialogTransit.this, // Parent of the new dialog
                    routesToShow,
                    routeToLineMap,
                    primaryStopId, // Pass the primary stop ID
                    styledRouteColour()
            );
            dialog.setVisible(true);
        }

        private RowFilter<Object, Object> createNumericFilter(String textFilter, int columnIndex) {
            return MStudioTableUtils.createNumericFilter(textFilter, columnIndex);
        }

        private double parseTimeToSeconds(String timeStr) {
            return MStudioTableUtils.parseTimeToSeconds(timeStr);
        }

        private RowFilter<Object, Object> createTimeFilter(String textFilter, int columnIndex) {
            return MStudioTableUtils.createTimeFilter(textFilter, columnIndex);
        }

        /**
         * Gives each filter field the width of the column below it. Minimum, preferred and maximum
         * size are set to the same value so the BoxLayout can neither stretch nor shrink the
         * field. Fields are 24 px high.
         */
        private void syncFilterWidths(JTable table, List<JTextField> filters) {
            // The counts differ between a column-structure change and the deferred rebuild of the
            // filter bar. Syncing then would pair fields with the wrong columns, so the method
            // waits for the rebuild.
            if (table == null || table.getColumnModel() == null || filters == null || table.getColumnCount() != filters.size()) {
                return;
            }
            int filterHeight = 24;
            for (int i = 0; i < table.getColumnCount(); i++) {
                int colWidth = table.getColumnModel().getColumn(i).getWidth();
                JTextField filterField = filters.get(i);
                Dimension size = new Dimension(colWidth, filterHeight);
                filterField.setMinimumSize(size);
                filterField.setPreferredSize(size);
                filterField.setMaximumSize(size);
            }
            // All fields share one parent panel, which is laid out again once.
            if (!filters.isEmpty()) {
                JPanel parent = (JPanel) filters.get(0).getParent();
                parent.revalidate();
                parent.repaint();
            }
        }

        /**
         * Gathers the vehicle id of every departure on every route of the selected lines, and
         * opens the vehicle editor limited to them. With no selection the set is empty, and
         * nothing opens unless the parent frame is the app.
         */
        private void showVehiclesForLinesAction(ActionEvent e) {
            Set<Id<Vehicle>> vehicleIds = new HashSet<>();
            int[] selectedLineRows = linesTable.getSelectedRows();
            for (int viewRow : selectedLineRows) {
                int modelRow = linesTable.convertRowIndexToModel(viewRow);
                PtLine line = linesTableModel.getLineAt(modelRow);
                if (line != null) {
                    for (PtRoute route : line.getRoutes().values()) {
                        for (PtDeparture departure : route.getPtDepartures().values()) {
                            vehicleIds.add(departure.getVehicleId());
                        }
                    }
                }
            }
            if (parentFrame instanceof QuavaRioGuiApp) {
                ((QuavaRioGuiApp) parentFrame).showTransitVehiclesEditorDialog(vehicleIds);
            }
        }

        /**
         * Same as showVehiclesForLinesAction, for the selected routes.
         */
        private void showVehiclesForRoutesAction(ActionEvent e) {
            Set<Id<Vehicle>> vehicleIds = new HashSet<>();
            int[] selectedRouteRows = routesForLineTable.getSelectedRows();
            for (int viewRow : selectedRouteRows) {
                int modelRow = routesForLineTable.convertRowIndexToModel(viewRow);
                PtRoute route = routesTableModel.getRouteAt(modelRow);
                if (route != null) {
                    for (PtDeparture departure : route.getPtDepartures().values()) {
                        vehicleIds.add(departure.getVehicleId());
                    }
                }
            }
            if (parentFrame instanceof QuavaRioGuiApp) {
                ((QuavaRioGuiApp) parentFrame).showTransitVehiclesEditorDialog(vehicleIds);
            }
        }

        private void rebuildFilterPanel(JPanel containerPanel, JTable table, AbstractTableModel model, List<JTextField> filters, javax.swing.event.DocumentListener listener) {
            MStudioTableUtils.rebuildFilterPanel(containerPanel, table, model, filters, listener);
        }

        /**
         * Right-click menu shared by the stop, line, route and route-stop tables. It holds the
         * standard items, an optional rename for a single selected row, Paste from the clipboard,
         * and a bulk Set value for the clicked column. Paste and Set value record the affected
         * stops, lines or routes for undo before any value is written.
         */
        private void addRightClickContextMenu(JTable table, String itemNoun, Runnable renameAction) {
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Only the right button opens the menu; other presses pass through untouched.
                    if (!SwingUtilities.isRightMouseButton(e)) return;
                    int[] selectedRows = table.getSelectedRows();
                    // An existing selection is kept even when the click lands on another row. Only
                    // when nothing is selected does the row under the cursor become the selection,
                    // and a click below the last row opens no menu.
                    if (selectedRows.length == 0) {
                        int row = table.rowAtPoint(e.getPoint());
                        if (row < 0) return;
                        table.setRowSelectionInterval(row, row);
                        selectedRows = table.getSelectedRows();
                    }

                    JPopupMenu popupMenu = new JPopupMenu();
                    // Stored on the menu so the standard items can tell which column was clicked.
                    popupMenu.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
                    MStudioTableUtils.addStandardContextMenuItems(popupMenu, table);
                    // Rename is offered only for tables that supply an action, and only when
                    // exactly one row is selected.
                    if (renameAction != null && selectedRows.length == 1) {
                        popupMenu.add(new JSeparator());
                        JMenuItem renameItem = new JMenuItem("Rename " + itemNoun);
                        renameItem.addActionListener(evt -> renameAction.run());
                        popupMenu.add(renameItem);
                    }
                    JMenuItem pasteItem = new JMenuItem("Paste");
                    // The icon is optional; without the resource the item shows only text.
                    URL pasteIconUrl = getClass().getResource("/logos/paste.svg");
                    if (pasteIconUrl != null) {
                        pasteItem.setIcon(new ImageIcon(pasteIconUrl));
                    }
                    // Paste starts at the first selected row and the selected column. Rows are
                    // split on newlines and cells on tabs. Example: "a\tb\nc" pasted at view row
                    // 2, column 3 writes a to (2, 3), b to (2, 4) and c to (3, 3). Cells past the
                    // table's end, or cells that are not editable, are skipped.
                    pasteItem.addActionListener(ae -> {
                        int startRow = table.getSelectedRow();
                        int startCol = table.getSelectedColumn();
                        if (startRow == -1 || startCol == -1) return;
                        try {
                            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                            // getData throws when the clipboard holds no text; the catch below
                            // reports that as a paste error.
                            String data = (String) clipboard.getData(DataFlavor.stringFlavor);
                            String[] rows = data.split("\n");
                            List<Object> affectedElements = new ArrayList<>();
                            for (int i = 0; i < rows.length; i++) {
                                int targetRow = startRow + i;
                                // Only rows that exist are recorded. For models other than the
                                // three listed, such as the route stops, nothing is recorded or
                                // marked here.
                                if (targetRow < table.getRowCount()) {
                                    int modelRow = table.convertRowIndexToModel(targetRow);
                                    if (table.getModel() instanceof AllStopsTableModel) {
                                        affectedElements.add(((AllStopsTableModel) table.getModel()).getStopAt(modelRow));
                                    } else if (table.getModel() instanceof TransitLinesTableModel) {
                                        affectedElements.add(((TransitLinesTableModel) table.getModel()).getLineAt(modelRow));
                                    } else if (table.getModel() instanceof RoutesForLineTableModel) {
                                        affectedElements.add(((RoutesForLineTableModel) table.getModel()).getRouteAt(modelRow));
                                    }
                                }
                            }
                            // The state is recorded before any value is written, so a single undo
                            // restores every pasted cell.
                            if (!affectedElements.isEmpty()) {
                                getURM().recordStateBeforeEdit(affectedElements);
                                markUnsavedChange();
                            }
                            for (int i = 0; i < rows.length; i++) {
                                String[] values = rows[i].split("\t");
                                for (int j = 0; j < values.length; j++) {
                                    int targetRow = startRow + i;
                                    int targetCol = startCol + j;
                                    if (targetRow < table.getRowCount() && targetCol < table.getColumnCount() && table.isCellEditable(targetRow, targetCol)) {
                                        // Written through the table in view coordinates, so the
                                        // table maps both the row and the column to the model.
                                        table.setValueAt(values[j], targetRow, targetCol);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Any failure, including a parse error inside setValueAt, stops the
                            // paste and is reported; cells written before the failure keep their
                            // new values.
                            JOptionPane.showMessageDialog(EditorDialogTransit.this, "Error pasting data: " + ex.getMessage(), "Paste Error", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                    popupMenu.add(pasteItem);
                    int viewRow = table.rowAtPoint(e.getPoint());
                    int viewColumn = table.columnAtPoint(e.getPoint());
                    // Set value is offered only when the clicked cell exists and is editable.
                    if (viewRow >= 0 && viewColumn >= 0) {
                        if (table.isCellEditable(viewRow, viewColumn)) {
                            popupMenu.add(new JSeparator());
                            JMenuItem setValueItem = new JMenuItem("Set value for " + selectedRows.length + " selected " + itemNoun + "(s)...");
                            // The text from the dialog is passed unchanged to the model, which
                            // converts it for the column; Cancel returns null and changes nothing.
                            // The selected rows are read again when the item is chosen, not when
                            // the menu opened.
                            setValueItem.addActionListener(actionEvent -> {
                                String columnName = table.getColumnName(viewColumn);
                                String newValueStr = JOptionPane.showInputDialog(EditorDialogTransit.this, "Enter new value for column '" + columnName + "':", "Bulk Edit", JOptionPane.PLAIN_MESSAGE);
                                if (newValueStr != null) {
                                    AbstractTableModel model = (AbstractTableModel) table.getModel();
                                    List<Object> affectedElements = new ArrayList<>();
                                    for (int selectedViewRow : table.getSelectedRows()) {
                                        int modelRow = table.convertRowIndexToModel(selectedViewRow);
                                        if (model instanceof AllStopsTableModel) affectedElements.add(((AllStopsTableModel) model).getStopAt(modelRow));
                                        else if (model instanceof TransitLinesTableModel) affectedElements.add(((TransitLinesTableModel) model).getLineAt(modelRow));
                                        else if (model instanceof RoutesForLineTableModel) affectedElements.add(((RoutesForLineTableModel) model).getRouteAt(modelRow));
                                    }
                                    // As with Paste, all affected elements are recorded before the
                                    // first write.
                                    if (!affectedElements.isEmpty()) {
                                        getURM().recordStateBeforeEdit(affectedElements);
                                        markUnsavedChange();
                                    }
                                    for (int selectedViewRow : table.getSelectedRows()) {
                                        int modelRow = table.convertRowIndexToModel(selectedViewRow);
                                        // The view column index is converted to the model column,
                                        // so reordered columns still write the clicked attribute.
                                        model.setValueAt(newValueStr, modelRow, table.convertColumnIndexToModel(viewColumn));
                                    }
                                }
                            });
                            popupMenu.add(setValueItem);
                        }
                    }
                    if (popupMenu.getComponentCount() > 0) {
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            });
        }


        /**
         * Builds the lines table and, below it, the routes of the selected line. The lines table
         * has its own sorter and filter bar. Its selection listener enables the buttons and
         * refills the routes table whenever the selection settles.
         */
        private JPanel createLinesAndRoutesPanel() {
            JPanel mainPanel = new JPanel(new BorderLayout());

            // Lines panel
            JPanel linesPanel = new JPanel(new BorderLayout(5, 5));
            linesPanel.setBorder(BorderFactory.createTitledBorder("Transit Lines"));
            linesTableModel = new TransitLinesTableModel(this, transitManager);
            linesTable = new JTable(linesTableModel);
            linesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            linesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            // Cell selection lets Paste and Set value target a column as well as rows.
            linesTable.setCellSelectionEnabled(true);
            MStudioTableUtils.applyPinHeaderRenderer(linesTable, 0, "Pinned");
            MStudioTableUtils.setupColumnFormatMenu(linesTable, TransitLinesTableModel.BASE_COLUMN_NAMES.length);
            
            // An explicit TableRowSorter, so the filter fields and setSelectedElements can set
            // filters and sort keys on it.
            linesSorter = new TableRowSorter<>(linesTableModel);
            linesTable.setRowSorter(linesSorter);
            MStudioTableUtils.applySelectionRenderers(linesTable);
            MStudioTableUtils.setupSelectionClearOnEscape(linesTable);
            MStudioTableUtils.setupImmediateCheckboxEdit(linesTable);
            addRightClickContextMenu(linesTable, "line", this::renameSelectedLine);

            linesTable.getSelectionModel().addListSelectionListener(e -> {
                // Acts once the selection gesture ends, not on every intermediate change.
                if (!e.getValueIsAdjusting()) {
                    int selectedCount = linesTable.getSelectedRowCount();
                    // A route can be added only to exactly one line; the other line actions accept
                    // several lines.
                    addRouteBtn.setEnabled(selectedCount == 1);
                    // Show on map and demand analysis also work from pins alone, with no rows
                    // selected.
                    showLinesOnMapBtn.setEnabled(selectedCount > 0 || (checkedLineIds != null && !checkedLineIds.isEmpty()));
                    cutLineBtn.setEnabled(selectedCount > 0);
                    duplicateLineBtn.setEnabled(selectedCount > 0);
                    showSchematicBtnLines.setEnabled(selectedCount > 0);
                    showTimeDistanceGraphBtnLines.setEnabled(selectedCount > 0);
                    removeLineBtn.setEnabled(selectedCount > 0);
                    showVehiclesForLinesBtn.setEnabled(selectedCount > 0);
                    cleanLinesBtn.setEnabled(selectedCount > 0);
                    showStopsForLinesBtn.setEnabled(selectedCount > 0);
                    demandBtnLines.setEnabled(selectedCount > 0 || (checkedLineIds != null && !checkedLineIds.isEmpty()));

                    // Shows the routes of exactly one selected line; with no line or several lines
                    // selected, the routes table is emptied.
                    if (selectedCount == 1) {
                        updateRoutesForSelectedLine();
                    } else {
                        routesTableModel.setRoutes(new ArrayList<>());
                    }
                }
            });

            // Line filter panel (above header)
            JPanel lineFilterPanel = new JPanel();
            lineFilterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
            lineFilterPanel.setLayout(new BoxLayout(lineFilterPanel, BoxLayout.X_AXIS));
            lineColumnFilters = new ArrayList<>();
            
            DocumentListener lineFilterListener = new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) { updateLinesCombinedFilter(); }
                @Override public void removeUpdate(DocumentEvent e) { updateLinesCombinedFilter(); }
                @Override public void changedUpdate(DocumentEvent e) { updateLinesCombinedFilter(); }
            };
            
            // Creates one filter field per current column and attaches the listener to each.
            rebuildFilterPanel(lineFilterPanel, linesTable, linesTableModel, lineColumnFilters, lineFilterListener);

            // Scroll pane with the filter bar installed above the table
            JScrollPane linesScrollPane = new JScrollPane(linesTable);
            linesScrollPane.setBorder(null);
            // Places the filter bar above the table header, inside the scroll pane.
            MStudioTableUtils.installFilterHeader(linesScrollPane, linesTable, lineFilterPanel, lineColumnFilters);
            linesPanel.add(linesScrollPane, BorderLayout.CENTER);

            // Sync filter widths with column widths
            linesTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
                @Override public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(linesTable, lineColumnFilters); }
                @Override public void columnAdded(TableColumnModelEvent e) {}
                @Override public void columnRemoved(TableColumnModelEvent e) {}
                @Override public void columnMoved(TableColumnModelEvent e) {}
                @Override public void columnSelectionChanged(ListSelectionEvent e) {}
            });
            // After a sort, the widths are synced on a later event, once the table has settled.
            linesSorter.addRowSorterListener(e -> {
                if (e.getType() == RowSorterEvent.Type.SORTED && linesTable.getRowCount() > 0) {
                    SwingUtilities.invokeLater(() -> syncFilterWidths(linesTable, lineColumnFilters));
                }
            });
            linesTableModel.addTableModelListener(e -> {
                // -1 is TableModelEvent.HEADER_ROW, which is fired when the column structure
                // changes, for instance when an attribute column appears. The filter bar is
                // rebuilt later, so the new columns are in place before new fields are made.
                if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == -1) {
                    SwingUtilities.invokeLater(() -> {
                            rebuildFilterPanel(lineFilterPanel, linesTable, linesTableModel, lineColumnFilters, lineFilterListener);
                            syncFilterWidths(linesTable, lineColumnFilters);
                        });
                }
            });

            JPanel lineControls = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
            JButton addLineBtn = new ButtonUtils().createActionButtonWithIcon("Add Transit Line", "add.svg", 24);
            addLineBtn.addActionListener(this::addLineAction);
            
            removeLineBtn = new ButtonUtils().createActionButtonWithIcon("Remove Selected Transit Line(s)", "delete.svg", 24);
            removeLineBtn.addActionListener(this::removeLineAction);
            removeLineBtn.setEnabled(false);
            
            showLinesOnMapBtn = new ButtonUtils().createActionButtonWithIcon("Show Selected or Pinned Transit Line(s) on Map", "show_on_map.svg", 24);
            showLinesOnMapBtn.addActionListener(e -> showLinesOnMap());
            showLinesOnMapBtn.setEnabled(false);

            JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
            MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, linesTable);
            
            cutLineBtn = new ButtonUtils().createActionButtonWithIcon("Cut Selected Transit Line(s)", "cut_selection.svg", 24);
            cutLineBtn.addActionListener(this::cutLineAction);
            cutLineBtn.setEnabled(false);
            
            duplicateLineBtn = new ButtonUtils().createActionButtonWithIcon("Duplicate Selected Transit Line(s)", "copy.svg", 24);
            duplicateLineBtn.addActionListener(this::duplicateLineAction);
            duplicateLineBtn.setEnabled(false);

            showSchematicBtnLines = new ButtonUtils().createActionButtonWithIcon("Show Schematic View", "schematic.svg", 24);
                showSchematicBtnLines.addActionListener(this::showLineSchematicAction);
                showSchematicBtnLines.setEnabled(false);

            cleanLinesBtn = new ButtonUtils().createActionButtonWithIcon("Clean Selected Line(s)...", "clean.svg", 24);
            // One button with two actions: a popup offers removal of routes with invalid stops,
            // and a full check of the network routes.
            cleanLinesBtn.addActionListener(e -> showCleanMenu(cleanLinesBtn, this::cleanLinesAction, this::verifyNetworkRoutesOfSelectedLines));
            cleanLinesBtn.setEnabled(false);

            showTimeDistanceGraphBtnLines = new ButtonUtils().createActionButtonWithIcon("Show Time-Distance Graph", "graph.svg", 24);
            showTimeDistanceGraphBtnLines.addActionListener(this::showLineTimeDistanceGraphAction);
            showTimeDistanceGraphBtnLines.setEnabled(false);

            JButton addLineAttrBtn = new ButtonUtils().createActionButtonWithIcon("Add/Edit Attribute", "add_attribute.png", 24);
            addLineAttrBtn.addActionListener(this::addLineAttributeAction);
            JButton removeLineAttrBtn = new ButtonUtils().createActionButtonWithIcon("Remove Attribute", "remove_attribute.png", 24);
            removeLineAttrBtn.addActionListener(this::removeLineAttributeAction);

            showVehiclesForLinesBtn = new ButtonUtils().createActionButtonWithIcon("Show Vehicles", "vehicle.svg", 24);
            showVehiclesForLinesBtn.addActionListener(this::showVehiclesForLinesAction);
            showVehiclesForLinesBtn.setEnabled(false);

            showStopsForLinesBtn = new ButtonUtils().createActionButtonWithIcon("Show Stops used by the Selected Line(s)", "add_stop.svg", 24);
            showStopsForLinesBtn.addActionListener(this::showStopsForLinesAction);
            
            demandBtnLines = new ButtonUtils().createActionButtonWithIcon("Show Selected or Pinned Line(s) in Transit Demand Analysis", "transit_demand.svg", 24);
            demandBtnLines.addActionListener(e -> openDemandAnalysis(1));
            demandBtnLines.setEnabled(false);
            
            // Disabled until a line is selected, like the other buttons that need a selection.
            showStopsForLinesBtn.setEnabled(false);

            lineControls.add(addLineBtn);
            lineControls.add(duplicateLineBtn);
            lineControls.add(removeLineBtn);
            lineControls.add(addLineAttrBtn);
            lineControls.add(removeLineAttrBtn);
            lineControls.add(MStudioTableUtils.createFieldCalculatorButton(linesTable));
            lineControls.add(showLinesOnMapBtn);
            lineControls.add(selectPinnedButton);
            lineControls.add(demandBtnLines);
            lineControls.add(cutLineBtn);
            lineControls.add(showSchematicBtnLines);
            lineControls.add(showTimeDistanceGraphBtnLines);
            lineControls.add(showVehiclesForLinesBtn);
            lineControls.add(showStopsForLinesBtn);
            lineControls.add(cleanLinesBtn);

            linesPanel.add(lineControls, BorderLayout.SOUTH);

            // Routes panel
            JPanel routesPanel = new JPanel(new BorderLayout(5, 5));
            routesPanel.setBorder(BorderFactory.createTitledBorder("Routes for Selected Line"));
            // No filter bar of its own; setRoutes fills it from the selected line.
            routesTableModel = new RoutesForLineTableModel(this);
            routesForLineTable = new JTable(routesTableModel);
            routesForLineTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            routesForLineTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            routesForLineTable.setCellSelectionEnabled(true);
            MStudioTableUtils.applyPinHeaderRenderer(routesForLineTable, 0, "Pinned");
            // An auto-created sorter is a TableRowSorter, which setSelectedElements relies on when
            // it casts getRowSorter.
            routesForLineTable.setAutoCreateRowSorter(true);
            MStudioTableUtils.setupColumnFormatMenu(routesForLineTable, RoutesForLineTableModel.BASE_COLUMN_NAMES.length);
            MStudioTableUtils.applySelectionRenderers(routesForLineTable);
            MStudioTableUtils.setupSelectionClearOnEscape(routesForLineTable);
            MStudioTableUtils.setupImmediateCheckboxEdit(routesForLineTable);
            // Routes can be renamed from the context menu; the stop and route-stop tables pass no
            // rename action.
            addRightClickContextMenu(routesForLineTable, "route", this::renameSelectedRoute);
            
            // Add double-click listener for editing routes
            routesForLineTable.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // The first click has already selected the row, so the schedule editor opens
                    // for the route that was double-clicked.
                    if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                        int row = routesForLineTable.rowAtPoint(e.getPoint());
                        if (row >= 0) {
                            editRouteScheduleAction(null);
                        }
                    }
                }
            });
            
            routesPanel.add(new JScrollPane(routesForLineTable), BorderLayout.CENTER);
            
            routesForLineTable.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    int selectedCount = routesForLineTable.getSelectedRowCount();
                    // Editing a schedule needs exactly one route; the other route actions accept
                    // several.
                    editRouteBtn.setEnabled(selectedCount == 1);
                    showRoutesOnMapBtn.setEnabled(selectedCount > 0 || (checkedRouteIds != null && !checkedRouteIds.isEmpty()));
                    cutRouteBtn.setEnabled(selectedCount > 0);
                    duplicateRouteBtn.setEnabled(selectedCount > 0);
                    showSchematicBtnRoutes.setEnabled(selectedCount > 0);
                    showTimeDistanceGraphBtn.setEnabled(selectedCount > 0);
                    removeRouteBtn.setEnabled(selectedCount > 0);
                    showVehiclesForRoutesBtn.setEnabled(selectedCount > 0);
                    cleanRoutesBtn.setEnabled(selectedCount > 0);
                    showStopsForRoutesBtn.setEnabled(selectedCount > 0);
                    demandBtnRoutes.setEnabled(selectedCount > 0 || (checkedRouteIds != null && !checkedRouteIds.isEmpty()));
                }
            });

            JPanel routeControls = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
            addRouteBtn = new ButtonUtils().createActionButtonWithIcon("Add Transit Route", "add.svg", 24);
            addRouteBtn.addActionListener(this::addRouteAction);
            addRouteBtn.setEnabled(false);
            
            editRouteBtn = new ButtonUtils().createActionButtonWithIcon("Edit Transit Route", "edit_attributes.svg", 24);
            editRouteBtn.addActionListener(this::editRouteScheduleAction);
            editRouteBtn.setEnabled(false);
            
            removeRouteBtn = new ButtonUtils().createActionButtonWithIcon("Remove Selected Transit Route(s)", "delete.svg", 24);
            removeRouteBtn.addActionListener(this::removeRouteAction);
            removeRouteBtn.setEnabled(false);
            
            showRoutesOnMapBtn = new ButtonUtils().createActionButtonWithIcon("Show Selected or Pinned Transit Route(s) on Map", "show_on_map.svg", 24);
            showRoutesOnMapBtn.addActionListener(e -> showRoutesOnMap());
            showRoutesOnMapBtn.setEnabled(false);

            JButton selectPinnedButtonRoutes = MStudioTableUtils.createSelectPinnedButton();
            MStudioTableUtils.bindSelectPinnedButton(selectPinnedButtonRoutes, routesForLineTable);

            cutRouteBtn = new ButtonUtils().createActionButtonWithIcon("Cut Selected Transit Route(s)", "cut_selection.svg", 24);
            cutRouteBtn.addActionListener(this::cutRouteAction);
            cutRouteBtn.setEnabled(false);
            
            duplicateRouteBtn = new ButtonUtils().createActionButtonWithIcon("Duplicate Selected Transit Route(s)", "copy.svg", 24);
            duplicateRouteBtn.addActionListener(this::duplicateRouteAction);
            duplicateRouteBtn.setEnabled(false);

            showSchematicBtnRoutes = new ButtonUtils().createActionButtonWithIcon("Show Schematic View", "schematic.svg", 24);
            showSchematicBtnRoutes.addActionListener(this::showRouteSchematicAction);
            showSchematicBtnRoutes.setEnabled(false);

            showTimeDistanceGraphBtn = new ButtonUtils().createActionButtonWithIcon("Show Time-Distance Graph", "graph.svg", 24);
            showTimeDistanceGraphBtn.addActionListener(this::showTimeDistanceGraphAction);
            showTimeDistanceGraphBtn.setEnabled(false);

            cleanRoutesBtn = new ButtonUtils().createActionButtonWithIcon("Clean Selected Route(s)...", "clean.svg", 24);
            // The same menu as for lines, bound to the selected routes.
            cleanRoutesBtn.addActionListener(e -> showCleanMenu(cleanRoutesBtn, this::cleanRoutesAction, this::verifyNetworkRoutesOfSelectedRoutes));
            cleanRoutesBtn.setEnabled(false);

            JButton addRouteAttrBtn = new ButtonUtils().createActionButtonWithIcon("Add/Edit Attribute", "add_attribute.png", 24);
            addRouteAttrBtn.addActionListener(this::addRouteAttributeAction);
            JButton removeRouteAttrBtn = new ButtonUtils().createActionButtonWithIcon("Remove Attribute", "remove_attribute.png", 24);
            removeRouteAttrBtn.addActionListener(this::removeRouteAttributeAction);

            showVehiclesForRoutesBtn = new ButtonUtils().createActionButtonWithIcon("Show Vehicles", "vehicle.svg", 24);
            showVehiclesForRoutesBtn.addActionListener(this::showVehiclesForRoutesAction);
            showVehiclesForRoutesBtn.setEnabled(false);

            showStopsForRoutesBtn = new ButtonUtils().createActionButtonWithIcon("Show Stops used by the Selected Transit Route(s)", "add_stop.svg", 24);
            showStopsForRoutesBtn.addActionListener(this::showStopsForRoutesAction);

            demandBtnRoutes = new ButtonUtils().createActionButtonWithIcon("Show Selected or Pinned Transit Route(s) in Transit Demand Analysis", "transit_demand.svg", 24);
            demandBtnRoutes.addActionListener(e -> openDemandAnalysis(2));
            demandBtnRoutes.setEnabled(false);

            showStopsForRoutesBtn.setEnabled(false);

            routeControls.add(addRouteBtn);
            routeControls.add(editRouteBtn);
            routeControls.add(duplicateRouteBtn);
            routeControls.add(removeRouteBtn);
            routeControls.add(addRouteAttrBtn);
            routeControls.add(removeRouteAttrBtn);
            routeControls.add(MStudioTableUtils.createFieldCalculatorButton(routesForLineTable));
            routeControls.add(showRoutesOnMapBtn);
            routeControls.add(selectPinnedButtonRoutes);
            routeControls.add(demandBtnRoutes);
            routeControls.add(cutRouteBtn);
            routeControls.add(showSchematicBtnRoutes);
            routeControls.add(showTimeDistanceGraphBtn);
            routeControls.add(showVehiclesForRoutesBtn);
            routeControls.add(showStopsForRoutesBtn);
            routeControls.add(cleanRoutesBtn);

            routesPanel.add(routeControls, BorderLayout.SOUTH);

            // Lines above and routes below, with extra height shared evenly between them.
            JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, linesPanel, routesPanel);
            splitPane.setResizeWeight(0.5);
            mainPanel.add(splitPane, BorderLayout.CENTER);

            return mainPanel;
        }

        /**
         * Removes all four kinds of pins and repaints the tables so their checkboxes clear.
         */
        void clearPins() {
            // The outer frame calls this for each tab without matches on every map selection, so
            // the common case with no pins returns without repainting.
            if (checkedStopIds.isEmpty() && checkedLineIds.isEmpty() && checkedRouteIds.isEmpty() && checkedRouteStopRowIds.isEmpty()) {
                return;
            }
            checkedStopIds.clear();
            checkedLineIds.clear();
            checkedRouteIds.clear();
            checkedRouteStopRowIds.clear();
            
            if (allStopsTable != null) allStopsTable.repaint();
            if (linesTable != null) linesTable.repaint();
            if (routesForLineTable != null) routesForLineTable.repaint();
            if (routeStopsTable != null) routeStopsTable.repaint();
        }


        /**
         * Replaces this tab's stop, line and route pins with the given elements and switches to
         * the matching sub-tab; route-stop pins are kept. When both lists are null or empty,
         * everything stays as it was.
         */
        public void setSelectedElements(List<PtStopFacility> selectedStops, List<PtLine> selectedLines,
                                        boolean useHighlightColor) {

            // Check if we have anything valid to show.
            boolean stopsWereSelected = selectedStops != null && !selectedStops.isEmpty();
            boolean linesWereSelected = selectedLines != null && !selectedLines.isEmpty();

            if (!stopsWereSelected && !linesWereSelected) {
                return; // Nothing to do
            }

            // clear all checked elements that may be from a previous selection
            checkedStopIds.clear();
            checkedLineIds.clear();
            checkedRouteIds.clear();

            // With false, the pins are only cleared and the sub-tab switched.
            if (useHighlightColor) {
                if (stopsWereSelected) {
                    for (PtStopFacility s : selectedStops) {
                        checkedStopIds.add(s.getId());
                    }
                    // Sorts on column 0, the column with the Pinned header, in descending order,
                    // so the newly pinned rows are grouped at the top.
                    stopsSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
                    stopsSorter.sort();
                    if (allStopsTable != null) allStopsTable.repaint();
                }

                if (linesWereSelected) {
                    for (PtLine l : selectedLines) {
                        checkedLineIds.add(l.getId());
                    }
                    linesSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
                    linesSorter.sort();
                    if (linesTable != null) linesTable.repaint();

                    // __ Routes:
                    if (EditorDialogTransit.this.networkPanel != null && EditorDialogTransit.this.networkPanel.getSelectionModel() != null) {
                        // Route pins come from the routes currently selected on the map. A route
                        // is kept only if this schedule's line holds that very object, so another
                        // layer's route with the same id is not pinned.
                        for (PtRoute r : EditorDialogTransit.this.networkPanel.getSelectionModel().getSelectedTransitRoutes()) {
                            PtLine owner = transitManager.findParentLine(r.getId());
                            if (owner != null && owner.getRoutes().get(r.getId()) == r) {
                                checkedRouteIds.add(r.getId());
                            }
                        }
                        // The routes table is sorted again only when at least one route was
                        // pinned.
                        if (!checkedRouteIds.isEmpty() && routesForLineTable.getRowSorter() != null) {
                            routesForLineTable.getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
                            ((TableRowSorter<?>) routesForLineTable.getRowSorter()).sort();
                        }
                    }
                    if (routesForLineTable != null) routesForLineTable.repaint();
                }
            }
            // lines take precedence; only stops -> stops tab
            if (linesWereSelected) {
                // Lines win when both lists are given, because they are shown in the first
                // sub-tab.
                tabbedPane.setSelectedIndex(0);
            } else if (stopsWereSelected) {
                tabbedPane.setSelectedIndex(1);
            }
        }

        /**
         * Draws every route of every selected line. Lines without routes add nothing, and a
         * message appears only if none of them has any route.
         */
        private void showLineTimeDistanceGraphAction(ActionEvent e) {
            int[] selectedViewRows = linesTable.getSelectedRows();
            if (selectedViewRows.length == 0) { return; } // No selection, do nothing

            List<PtRoute> routesToShow = new ArrayList<>();
            Map<Id<PtRoute>, PtLine> routeToLineMap = new HashMap<>();

            for (int viewRow : selectedViewRows) {
                PtLine line = linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow));
                for (PtRoute route : line.getRoutes().values()) {
                    routesToShow.add(route);
                    routeToLineMap.put(route.getId(), line);
                }
            }

            if (routesToShow.isEmpty()) {
                JOptionPane.showMessageDialog(this, "The selected line(s) have no routes to display.", "No Routes", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Uses the tab's network, which falls back to the panel's network when the schedule
            // has none.
            TimeDistanceGraphDialog dialog = new TimeDistanceGraphDialog(EditorDialogTransit.this, routesToShow, routeToLineMap, network);
            dialog.setVisible(true);
        }

        /**
         * Adds or overwrites an attribute on the selected lines or, after confirmation, on every
         * line of the schedule when none is selected. The typed dialog gets the existing keys and
         * a lookup that returns a known key's stored class (String if none is stored) and null for
         * a new key.
         */
        private void addLineAttributeAction(ActionEvent e) {
            List<String> existingKeys = linesTableModel.getAttributeColumnKeys();
            DialogNewAttribute.Result input = DialogNewAttribute.show(this, "Add/Edit Line Attribute",
                    existingKeys, k -> existingKeys.contains(k) ? lineAttributeColumnClasses.getOrDefault(k, String.class) : null, true);
            if (input == null) return;

            String key = input.name();
            Object value = input.value();

            int[] selectedViewRows = linesTable.getSelectedRows();
            if (selectedViewRows.length > 0) {
                // Handle selected lines
                List<Object> affectedElements = new ArrayList<>();
                for (int viewRow : selectedViewRows) {
                    affectedElements.add(linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow)));
                }
                // The lines are recorded before the type is stored and the value written, so undo
                // restores the previous attribute values.
                getURM().recordStateBeforeEdit(affectedElements);

                // The chosen type is stored under the key for every layer, since the map is
                // static.
                lineAttributeColumnClasses.put(key, input.type().javaClass());
                markUnsavedChange();

                for (int viewRow : selectedViewRows) {
                    PtLine line = linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow));
                    if (line != null) {
                        line.getAttributes().putAttribute(key, value);
                    }
                }
            } else {
                // No selection, apply to all
                int choice = JOptionPane.showConfirmDialog(this, "No lines are selected. Apply this attribute to all lines?", "Confirm Bulk Edit", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Declining the bulk edit changes nothing except the table refresh below.
                if (choice == JOptionPane.YES_OPTION) {
                    getURM().recordStateBeforeEdit(transitManager.getTransitSchedule().getPtLines().values());

                    lineAttributeColumnClasses.put(key, input.type().javaClass());
                    markUnsavedChange();

                    for (PtLine line : transitManager.getTransitSchedule().getPtLines().values()) {
                        line.getAttributes().putAttribute(key, value);
                    }
                }
            }
            // Refreshed in every case, including a declined bulk edit.
            linesTableModel.refresh();
        }

        /**
         * Routes whose parent line cannot be found are left out; if that leaves none, an error is
         * shown instead of the graph.
         */
        private void showTimeDistanceGraphAction(ActionEvent e) {
            int[] selectedViewRows = routesForLineTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more routes to view.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Create lists to hold the data for the new dialog
            List<PtRoute> routesToShow = new ArrayList<>();
            Map<Id<PtRoute>, PtLine> routeToLineMap = new HashMap<>();

            for (int viewRow : selectedViewRows) {
                PtRoute route = routesTableModel.getRouteAt(routesForLineTable.convertRowIndexToModel(viewRow));
                PtLine line = transitManager.findParentLine(route.getId());
                if (line != null) {
                    routesToShow.add(route);
                    routeToLineMap.put(route.getId(), line);
                }
            }

            if (routesToShow.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Could not identify parent lines for the selected routes.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Show the new dialog
            TimeDistanceGraphDialog dialog = new TimeDistanceGraphDialog(EditorDialogTransit.this, routesToShow, routeToLineMap, network);
            dialog.setVisible(true);
        }

        /**
         * Removes one attribute key from the selected lines or, when none is selected, from every
         * line. The keys offered are the lines table's attribute columns.
         */
        private void removeLineAttributeAction(ActionEvent e) {
            List<String> attributeKeys = linesTableModel.getAttributeColumnKeys();
            if (attributeKeys.isEmpty()) {
                JOptionPane.showMessageDialog(this, "There are no custom attributes to remove.", "No Attributes", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            JComboBox<String> keyComboBox = new JComboBox<>(attributeKeys.toArray(new String[0]));
            int result = JOptionPane.showConfirmDialog(this, keyComboBox, "Select Attribute to Remove", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

            if (result == JOptionPane.OK_OPTION) {
                // Record the state of all lines before the edit.
                getURM().recordStateBeforeEdit(transitManager.getTransitSchedule().getPtLines().values());
                // All lines are recorded and the frame marked dirty before the key is read,
                // whether the removal then touches some lines or all of them.
                markUnsavedChange();
                String keyToRemove = (String) keyComboBox.getSelectedItem();
                // A null key returns here, after the undo record and the dirty mark are already in
                // place.
                if (keyToRemove == null) return;

                int[] selectedViewRows = linesTable.getSelectedRows();
                if (selectedViewRows.length > 0) {
                    // Remove from selected lines only
                    for (int viewRow : selectedViewRows) {
                        PtLine line = linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow));
                        if (line != null) {
                            line.getAttributes().removeAttribute(keyToRemove);
                        }
                    }
                } else {
                    // Remove from ALL lines
                    for (PtLine line : transitManager.getTransitSchedule().getPtLines().values()) {
                        line.getAttributes().removeAttribute(keyToRemove);
                    }
                }
                linesTableModel.refresh();
            }
        }

        /**
         * Works like addLineAttributeAction, but the fallback with no selection applies to the
         * routes shown in the routes table, that is, the routes of the single selected line, not
         * every route of the schedule.
         */
        private void addRouteAttributeAction(ActionEvent e) {
            List<String> existingKeys = routesTableModel.getAttributeColumnKeys();
            DialogNewAttribute.Result input = DialogNewAttribute.show(this, "Add/Edit Route Attribute",
                    existingKeys, k -> existingKeys.contains(k) ? routeAttributeColumnClasses.getOrDefault(k, String.class) : null, true);
            if (input == null) return;

            String key = input.name();
            Object value = input.value();

            int[] selectedViewRows = routesForLineTable.getSelectedRows();
            if (selectedViewRows.length > 0) {
                List<Object> affectedElements = new ArrayList<>();
                for (int viewRow : selectedViewRows) {
                    affectedElements.add(routesTableModel.getRouteAt(routesForLineTable.convertRowIndexToModel(viewRow)));
                }
                getURM().recordStateBeforeEdit(affectedElements);

                routeAttributeColumnClasses.put(key, input.type().javaClass());
                markUnsavedChange();
                for (int viewRow : selectedViewRows) {
                    PtRoute route = routesTableModel.getRouteAt(routesForLineTable.convertRowIndexToModel(viewRow));
                    if (route != null) {
                        route.getAttributes().putAttribute(key, value);
                    }
                }
            } else {
                int choice = JOptionPane.showConfirmDialog(this, "No routes selected. Apply this attribute to all routes of the current line?", "Confirm Bulk Edit", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == JOptionPane.YES_OPTION) {
                    // Rows are read in model order, since every row is affected.
                    List<Object> allRoutes = new ArrayList<>();
                    for (int i = 0; i < routesTableModel.getRowCount(); i++) {
                        allRoutes.add(routesTableModel.getRouteAt(i));
                    }
                    getURM().recordStateBeforeEdit(allRoutes);

                    routeAttributeColumnClasses.put(key, input.type().javaClass());
                    markUnsavedChange();
                    for (int i = 0; i < routesTableModel.getRowCount(); i++) {
                        PtRoute route = routesTableModel.getRouteAt(i);
                        if (route != null) {
                            route.getAttributes().putAttribute(key, value);
                        }
                    }
                }
            }
            // Refills the routes table from the selected line, so the new values show.
            updateRoutesForSelectedLine(); // Refresh the routes table
        }

        /**
         * Mirrors removeLineAttributeAction for the routes of the current line. All of those
         * routes are recorded, even when only the selected rows change.
         */
        private void removeRouteAttributeAction(ActionEvent e) {
            List<String> attributeKeys = routesTableModel.getAttributeColumnKeys();
            if (attributeKeys.isEmpty()) {
                JOptionPane.showMessageDialog(this, "There are no custom attributes to remove.", "No Attributes", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            JComboBox<String> keyComboBox = new JComboBox<>(attributeKeys.toArray(new String[0]));
            int result = JOptionPane.showConfirmDialog(this, keyComboBox, "Select Attribute to Remove", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

            if (result == JOptionPane.OK_OPTION) {
                // Record the state of all routes of the current line before the edit.
                List<Object> allRoutes = new ArrayList<>();
                for (int i = 0; i < routesTableModel.getRowCount(); i++) {
                    allRoutes.add(routesTableModel.getRouteAt(i));
                }
                getURM().recordStateBeforeEdit(allRoutes);

                markUnsavedChange();
                String keyToRemove = (String) keyComboBox.getSelectedItem();
                if (keyToRemove == null) return;

                int[] selectedViewRows = routesForLineTable.getSelectedRows();
                if (selectedViewRows.length > 0) {
                    // Remove from selected routes only
                    for (int viewRow : selectedViewRows) {
                        PtRoute route = routesTableModel.getRouteAt(routesForLineTable.convertRowIndexToModel(viewRow));
                        if (route != null) {
                            route.getAttributes().removeAttribute(keyToRemove);
                        }
                    }
                } else {
                    // Remove from ALL routes of the current line
                    for (int i = 0; i < routesTableModel.getRowCount(); i++) {
                        PtRoute route = routesTableModel.getRouteAt(i);
                        if (route != null) {
                            route.getAttributes().removeAttribute(keyToRemove);
                        }
                    }
                }
                updateRoutesForSelectedLine();
            }
        }

        /**
         * Renames the single selected line through renameLine, then selects it again under its new
         * id. Blank input and an unchanged id do nothing.
         */
        private void renameSelectedLine() {
            PtLine selectedLine = getSelectedLine();
            if (selectedLine == null) return;

            String newLineIdStr = MStudioIdInput.askForId(this,
                    "Enter the new ID for the transit line:",
                    "Rename Transit Line",
                    selectedLine.getId().toString());

            if (newLineIdStr != null && !newLineIdStr.trim().isEmpty()) {
                newLineIdStr = newLineIdStr.trim();
                Id<PtLine> oldLineId = selectedLine.getId();

                // Compared after trimming, so " L1 " entered for line L1 counts as unchanged.
                if (newLineIdStr.equals(oldLineId.toString())) return;

                Id<PtLine> newLineId = Id.createId(newLineIdStr, PtLine.class);

                // A false result is reported as a duplicate id.
                if (renameLine(oldLineId, newLineId)) {
                    for (int i = 0; i < linesTableModel.getRowCount(); i++) {
                        if (linesTableModel.getLineAt(i).getId().equals(newLineId)) {
                            // The line is found again by model index and mapped to its view row.
                            // -1 means a filter hides it, and then nothing is selected.
                            int viewRow = linesTable.convertRowIndexToView(i);
                            if(viewRow != -1) linesTable.setRowSelectionInterval(viewRow, viewRow);
                            break;
                        }
                    }
                } else {
                    JOptionPane.showMessageDialog(this, "A transit line with the ID '" + newLineIdStr + "' already exists.", "Rename Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        /**
         * The manager renames first; the undo record and the dirty mark follow only on success, so
         * a refused id leaves the history untouched. After that, the lines table, the panel's data
         * and its line and stop caches are refreshed.
         */
        public boolean renameLine(Id<PtLine> oldLineId, Id<PtLine> newLineId) {
            if (!transitManager.renameTransitLine(oldLineId, newLineId)) {
                return false;
            }

            // Recorded after the rename because the record needs both the old and the new id.
            getURM().recordLineRename(oldLineId, newLineId, transitManager);

            markUnsavedChange();
            linesTableModel.refresh();

            if (networkPanel != null) {
                networkPanel.onDataChanged();
                networkPanel.getPainter().invalidateTransitLineCache();
                networkPanel.getPainter().invalidateStopCache();
                networkPanel.repaint();
            }
            return true;
        }

        /**
         * Renames the selected route of the selected line. Both must be single selections, and the
         * routes table is filled only when exactly one line is selected.
         */
        private void renameSelectedRoute() {
            PtLine parentLine = getSelectedLine();
            PtRoute selectedRoute = getSelectedRoute();

            if (parentLine == null || selectedRoute == null) return;

            String newRouteIdStr = MStudioIdInput.askForId(this,
                    "Enter the new ID for the transit route:",
                    "Rename Transit Route",
                    selectedRoute.getId().toString());

            if (newRouteIdStr != null && !newRouteIdStr.trim().isEmpty()) {
                newRouteIdStr = newRouteIdStr.trim();
                Id<PtRoute> oldRouteId = selectedRoute.getId();

                if (newRouteIdStr.equals(oldRouteId.toString())) return;

                Id<PtRoute> newRouteId = Id.createId(newRouteIdStr, PtRoute.class);

                // A false result is reported as an id already used on this line.
                if (transitManager.renameTransitRoute(parentLine.getId(), oldRouteId, newRouteId)) {
                    getURM().recordRouteRename(parentLine.getId(), oldRouteId, newRouteId, transitManager);
                    markUnsavedChange();
                    hasUnsavedChanges = true;
                    updateRoutesForSelectedLine();
                    if (networkPanel != null) {
                        networkPanel.onDataChanged();
                        networkPanel.getPainter().invalidateTransitLineCache();
                        networkPanel.getPainter().invalidateStopCache();
                        networkPanel.repaint();
                    }

                    // Selects the renamed route again in the refilled routes table, as
                    // renameSelectedLine does for lines.
                    for (int i=0; i < routesTableModel.getRowCount(); i++) {
                        if (routesTableModel.getRouteAt(i).getId().equals(newRouteId)) {
                            int viewRow = routesForLineTable.convertRowIndexToView(i);
                            if(viewRow != -1) routesForLineTable.setRowSelectionInterval(viewRow, viewRow);
                            break;
                        }
                    }
                } else {
                    JOptionPane.showMessageDialog(this, "A transit route with the ID '" + newRouteIdStr + "' already exists for this line.", "Rename Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        /**
         * Shows all routes of the selected lines, with no primary stop.
         */
        private void showLineSchematicAction(ActionEvent e) {
            int[] selectedViewRows = linesTable.getSelectedRows();
            if (selectedViewRows.length == 0) { JOptionPane.showMessageDialog(this, "Please select one or more lines to view.", "No Selection", JOptionPane.INFORMATION_MESSAGE); return; }

            List<PtRoute> routesToShow = new ArrayList<>();
            Map<Id<PtRoute>, PtLine> routeToLineMap = new HashMap<>();
            for (int viewRow : selectedViewRows) {
                PtLine line = linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow));
                for (PtRoute route : line.getRoutes().values()) {
                    routesToShow.add(route);
                    routeToLineMap.put(route.getId(), line);
                }
            }

            if (routesToShow.isEmpty()) {
                JOptionPane.showMessageDialog(this, "The selected line(s) have no routes to display.", "No Routes", JOptionPane.WARNING_MESSAGE);
                return;
            }

            SchematicViewDialog dialog = new SchematicViewDialog(EditorDialogTransit.this, routesToShow, routeToLineMap, null, styledRouteColour());
            dialog.setVisible(true);
        }

        /**
         * Returns a route → color function that defers to the transit manager's LineStyler,
         * looked up on each call so later styling changes are picked up. Returns {@code null}
         * if no transit manager is available.
         */
        private Function<PtRoute, Color> styledRouteColour() {
            // Captured in a local variable so the returned function keeps this tab's manager.
            TransitManager layer = transitManager;
            if (layer == null) {
                return null;
            }
            return route -> layer.getLineStyler().getColor(route, layer.getTransitSchedule(), EditorDialogTransit.this.networkPanel);
        }

        /**
         * Maps every selected route to the single selected line. The routes table is filled only
         * for exactly one selected line, so that line is their parent whenever the table has rows.
         */
        private void showRouteSchematicAction(ActionEvent e) {
            int[] selectedViewRows = routesForLineTable.getSelectedRows();
            if (selectedViewRows.length == 0) { JOptionPane.showMessageDialog(this, "Please select one or more routes to view.", "No Selection", JOptionPane.INFORMATION_MESSAGE); return; }

            PtLine parentLine = getSelectedLine();
            if (parentLine == null && selectedViewRows.length > 0) {
                JOptionPane.showMessageDialog(this, "Could not determine the parent line for the selected routes.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            List<PtRoute> routesToShow = new ArrayList<>();
            Map<Id<PtRoute>, PtLine> routeToLineMap = new HashMap<>();
            for (int viewRow : selectedViewRows) {
                PtRoute route = routesTableModel.getRouteAt(routesForLineTable.convertRowIndexToModel(viewRow));
                routesToShow.add(route);
                // Every route in the map points to the same line.
                routeToLineMap.put(route.getId(), parentLine);
            }

            SchematicViewDialog dialog = new SchematicViewDialog(EditorDialogTransit.this, routesToShow, routeToLineMap, null, styledRouteColour());
            dialog.setVisible(true);
        }


        /**
         * Cuts the routes of the selected lines. It collects their stops and consecutive stop
         * pairs, lets TransitStopRemovalDialog choose stops to remove or segments to interrupt,
         * records the lines for undo, runs TransitRouteCutter, reports the route counts, and
         * refreshes the tables, caches and map selection.
         */
        private void cutLineAction(ActionEvent e) {
            int[] selectedViewRows = linesTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more lines to modify.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // 1. Collect all unique stops from all selected lines
            Set<PtStopFacility> uniqueStops = new LinkedHashSet<>();
            // Both sets keep first-seen order; segments are deduplicated by SegmentWrapper's own
            // equality. Example: a route A, B, C gives stops A, B, C and segments A-B and B-C.
            Set<TransitStopRemovalDialog.SegmentWrapper> uniqueSegments = new LinkedHashSet<>();
            for (int viewRow : selectedViewRows) {
                PtLine line = linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow));
                for (PtRoute route : line.getRoutes().values()) {
                    List<PtRouteStop> stops = route.getPtRouteStops();
                    for (int i = 0; i < stops.size(); i++) {
                        PtStopFacility currentStop = stops.get(i).getPtStopFacility();
                        uniqueStops.add(currentStop);
                        // The last stop of a route starts no segment.
                        if (i < stops.size() - 1) {
                            PtStopFacility nextStop = stops.get(i + 1).getPtStopFacility();
                            uniqueSegments.add(new TransitStopRemovalDialog.SegmentWrapper(currentStop, nextStop));
                        }
                    }
                }
            }

            if (uniqueStops.isEmpty()) {
                JOptionPane.showMessageDialog(this, "The selected line(s) have no stops to modify.", "No Stops", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // 2. Open the advanced dialog
            List<TransitStopRemovalDialog.SegmentWrapper> sortedSegments = new ArrayList<>(uniqueSegments);
            // Segments are listed by display name, not in route order.
            sortedSegments.sort(Comparator.comparing(s -> s.displayName));
            TransitStopRemovalDialog dialog = new TransitStopRemovalDialog(EditorDialogTransit.this, new ArrayList<>(uniqueStops), sortedSegments);
            dialog.setVisible(true);

            // Nothing changes unless the dialog was confirmed.
            if (dialog.isOkPressed()) {
                List<PtLine> selectedLines = new ArrayList<>();
                for (int viewRow : selectedViewRows) {
                    selectedLines.add(linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow)));
                }

                // The lines are recorded before the mode is checked, so an empty stop choice below
                // returns with the record already made and the frame dirty.
                getURM().recordTransitLinesStateBeforeEdit(selectedLines, transitManager);
                markUnsavedChange();

                TransitStopRemovalDialog.CutMode mode = dialog.getSelectedMode();
                // Total before cutting, compared with the total after to report how many routes
                // were added or removed.
                int initialTotalRouteCount = selectedLines.stream().mapToInt(line -> line.getRoutes().size()).sum();
                TransitRouteCutter.CutOutcome outcome = new TransitRouteCutter.CutOutcome();

                if (mode == TransitStopRemovalDialog.CutMode.REMOVE_STOPS) {
                    Set<Id<PtStopFacility>> stopsToRemove = dialog.getSelectedStopIds();
                    // An empty stop choice returns without a message or refresh.
                    if (stopsToRemove.isEmpty()) {
                        return; // User didn't select any stops.
                    }
                    for (PtLine line : selectedLines) {
                        // A copy of the route collection is passed because the cutter changes the
                        // line's routes.
                        outcome.add(TransitRouteCutter.removeStopsFromRoutes(
                            transitManager, network, line, new ArrayList<>(line.getRoutes().values()), stopsToRemove));
                    }
                } else if (mode == TransitStopRemovalDialog.CutMode.INTERRUPT_SERVICE) {
                    List<TransitStopRemovalDialog.SegmentWrapper> segments = dialog.getSelectedSegments();
                    if (segments.isEmpty()) {
                        JOptionPane.showMessageDialog(this, "No service segments were selected for interruption.", "No Selection", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    // Each segment gets a fresh copy of each line's current routes, so routes
                    // created by an earlier segment are cut again by later segments.
                    for (TransitStopRemovalDialog.SegmentWrapper segment : segments) {
                        for (PtLine line : selectedLines) {
                            outcome.add(TransitRouteCutter.interruptRoutesAt(
                                transitManager, network, line, new ArrayList<>(line.getRoutes().values()),
                                segment.from.getId(), segment.to.getId()));
                        }
                    }
                }

                // 3. Report results and refresh UI
                int finalTotalRouteCount = selectedLines.stream().mapToInt(line -> line.getRoutes().size()).sum();
                // The outcome adds up the loop routes skipped, and the unchanged routes, across
                // all cutter calls.
                String summaryMessage = String.format(
                    "Operation completed on %d line(s).\n\n" +
                    "Initial total routes: %d\n" +
                    "Final total routes: %d\n" +
                    "Routes skipped (loops): %d",
                    selectedLines.size(), initialTotalRouteCount,
                    finalTotalRouteCount, outcome.getLoopRoutesSkipped());
                String unchanged = outcome.unchangedReport();
                if (!unchanged.isEmpty()) {
                    summaryMessage += "\n\n" + unchanged;
                }
                JOptionPane.showMessageDialog(this, summaryMessage, "Operation Summary", JOptionPane.INFORMATION_MESSAGE);

                linesTableModel.refresh();
                // The routes table is emptied; the lines may have new or fewer routes now.
                routesTableModel.setRoutes(new ArrayList<>());
                // Rebuilt so findParentLine knows about the routes that the cut created and
                // removed.
                transitManager.rebuildRouteToLineMap();

                if (networkPanel != null) {
                    networkPanel.onDataChanged();
                    networkPanel.getPainter().invalidateTransitLineCache();
                    networkPanel.getPainter().invalidateStopCache();
                    // The map then shows every remaining route of the cut lines, each line looked
                    // up again by id.
                    networkPanel.getSelectionModel().clearSelection();
                    for (PtLine line : selectedLines) {
                        PtLine updatedLine = transitManager.getTransitSchedule().getPtLines().get(line.getId());
                        if (updatedLine != null) {
                            for (PtRoute route : updatedLine.getRoutes().values()) {
                                networkPanel.getSelectionModel().addTransitRouteToSelection(route, updatedLine);
                            }
                        }
                    }
                    networkPanel.repaint();
                }
            }
        }

        /**
         * Duplicates each selected line through the manager. The new line ids are found as the
         * difference between the schedule's line ids before and after, and they are all recorded
         * as one addition for undo.
         */
        private void duplicateLineAction(ActionEvent e) {
            int[] selectedViewRows = linesTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more lines to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
                return;
            }
            List<PtLine> linesToDuplicate = new ArrayList<>();
            for (int viewRow : selectedViewRows) {
                linesToDuplicate.add(linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow)));
            }

            Set<Id<PtLine>> before = new HashSet<>(transitManager.getTransitSchedule().getPtLines().keySet());
            for (PtLine line : linesToDuplicate) {
                transitManager.duplicateTransitLine(line.getId());
            }
            Set<Id<PtLine>> after = new HashSet<>(transitManager.getTransitSchedule().getPtLines().keySet());
            after.removeAll(before);
            // Example: ids {L1, L2} before and {L1, L2, L3} after give [L3] as the added lines.
            getURM().recordTransitLinesAddition(new ArrayList<>(after), transitManager);
            markUnsavedChange();

            linesTableModel.refresh();
            // The message counts the lines requested, not the new ids found.
            JOptionPane.showMessageDialog(this, linesToDuplicate.size() + " line(s) were duplicated.", "Duplication Complete", JOptionPane.INFORMATION_MESSAGE);
        }

        /**
         * Duplicates the selected routes within the single selected line. New route ids are found
         * by the same before-and-after difference, and each is recorded as its own addition.
         */
        private void duplicateRouteAction(ActionEvent e) {
            int[] selectedRouteViewRows = routesForLineTable.getSelectedRows();
            if (selectedRouteViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more routes to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
                return;
            }
            PtLine parentLine = getSelectedLine();
            if (parentLine == null) {
                JOptionPane.showMessageDialog(this, "A parent line must be selected to duplicate routes.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            List<PtRoute> routesToDuplicate = new ArrayList<>();
            for (int viewRow : selectedRouteViewRows) {
                routesToDuplicate.add(routesTableModel.getRouteAt(routesForLineTable.convertRowIndexToModel(viewRow)));
            }

            Set<Id<PtRoute>> before = new HashSet<>(parentLine.getRoutes().keySet());
            for (PtRoute route : routesToDuplicate) {
                transitManager.duplicateTransitRoute(parentLine.getId(), route.getId());
            }
            Set<Id<PtRoute>> after = new HashSet<>(parentLine.getRoutes().keySet());
            after.removeAll(before);
            for (Id<PtRoute> rId : after) {
                getURM().recordTransitRouteAddition(parentLine.getId(), rId, transitManager);
            }
            markUnsavedChange();

            updateRoutesForSelectedLine();
            linesTableModel.refresh();
            JOptionPane.showMessageDialog(this, routesToDuplicate.size() + " route(s) were duplicated within line '" + parentLine.getId() + "'.", "Duplication Complete", JOptionPane.INFORMATION_MESSAGE);
        }

        private void cutRouteAction(ActionEvent e) {
            int[] selectedRouteViewRows = routesForLineTable.getSelectedRows();
            if (selectedRouteViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more routes to modify.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            PtLine parentLine = getSelectedLine();
            // Needs a single selected line as the parent; otherwise it returns without a message.
            if (parentLine == null) return;

            List<PtRoute> selectedRoutes = new ArrayList<>();
            for (int viewRow : selectedRouteViewRows) {
                selectedRoutes.add(routesTableModel.getRouteAt(routesForLineTable.convertRowIndexToModel(viewRow)));
            }

            // 1. Collect all unique stops and segments ONLY from the selected routes
            Set<PtStopFacility> uniqueStops = new LinkedHashSet<>();
            // Only the selected routes supply stops and segments, unlike cutLineAction, which uses
            // whole lines.
            Set<TransitStopRemovalDialog.SegmentWrapper> uniqueSegments = new LinkedHashSet<>();
            for (PtRoute route : selectedRoutes) {
                List<PtRouteStop> stops = route.getPtRouteStops();
                for (int i = 0; i < stops.size(); i++) {
                    PtStopFacility currentStop = stops.get(i).getPtStopFacility();
                    uniqueStops.add(currentStop);
                    if (i < stops.size() - 1) {
                        PtStopFacility nextStop = stops.get(i + 1).getPtStopFacility();
                        uniqueSegments.add(new TransitStopRemovalDialog.SegmentWrapper(currentStop, nextStop));
                    }
                }
            }

            if (uniqueStops.isEmpty()) {
                JOptionPane.showMessageDialog(this, "The selected route(s) have no stops to modify.", "No Stops", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // 2. Open the advanced dialog
            List<TransitStopRemovalDialog.SegmentWrapper> sortedSegments = new ArrayList<>(uniqueSegments);
            sortedSegments.sort(Comparator.comparing(s -> s.displayName));
            TransitStopRemovalDialog dialog = new TransitStopRemovalDialog(EditorDialogTransit.this, new ArrayList<>(uniqueStops), sortedSegments);
            dialog.setVisible(true);

            // 3. If user accepts, perform the action on the selected routes and parent line
            if (dialog.isOkPressed()) {
                // The whole parent line is recorded, because the cutter may add routes to it or
                // remove routes from it.
                getURM().recordTransitLinesStateBeforeEdit(Collections.singletonList(parentLine), transitManager);
                markUnsavedChange();

                TransitStopRemovalDialog.CutMode mode = dialog.getSelectedMode();
                // Counts all routes of the line, selected or not.
                int initialRouteCount = parentLine.getRoutes().size();
                TransitRouteCutter.CutOutcome outcome = new TransitRouteCutter.CutOutcome();

                if (mode == TransitStopRemovalDialog.CutMode.REMOVE_STOPS) {
                    Set<Id<PtStopFacility>> stopsToRemove = dialog.getSelectedStopIds();
                    // An empty choice returns after the undo record and the dirty mark are in
                    // place.
                    if (stopsToRemove.isEmpty()) {
                        return; // User didn't select any stops.
                    }
                    outcome.add(TransitRouteCutter.removeStopsFromRoutes(
                        transitManager, network, parentLine, selectedRoutes, stopsToRemove));
                } else if (mode == TransitStopRemovalDialog.CutMode.INTERRUPT_SERVICE) {
                    List<TransitStopRemovalDialog.SegmentWrapper> segments = dialog.getSelectedSegments();
                    if (segments.isEmpty()) {
                        JOptionPane.showMessageDialog(this, "No service segments were selected for interruption.", "No Selection", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                    // Routes of the line that were not selected never enter the working set.
                    List<PtRoute> workingRoutes = new ArrayList<>(selectedRoutes);
                    for (TransitStopRemovalDialog.SegmentWrapper segment : segments) {
                        // Each segment works on the routes that the earlier segments left or
                        // created from the selected routes; unselected routes are not touched.
                        Set<Id<PtRoute>> idsBefore = new HashSet<>(parentLine.getRoutes().keySet());
                        Set<Id<PtRoute>> workingIds = new HashSet<>();
                        for (PtRoute r : workingRoutes) {
                            workingIds.add(r.getId());
                        }
                        outcome.add(TransitRouteCutter.interruptRoutesAt(
                            transitManager, network, parentLine, workingRoutes,
                            segment.from.getId(), segment.to.getId()));
                        // Example: the line has R1 and R2, and only R1 is selected. If the first
                        // segment splits R1 into new routes R1a and R1b, the next working set is
                        // R1a and R1b, plus R1 if it is still on the line. R2 is left out because
                        // it existed before and was not in the working set.
                        List<PtRoute> nextRoutes = new ArrayList<>();
                        for (PtRoute r : parentLine.getRoutes().values()) {
                            if (!idsBefore.contains(r.getId()) || workingIds.contains(r.getId())) {
                                nextRoutes.add(r);
                            }
                        }
                        workingRoutes = nextRoutes;
                    }
                }

                // 4. Report results and refresh UI
                int finalRouteCount = parentLine.getRoutes().size();
                // The route counts are for the whole line, while the first number is how many
                // routes were selected.
                String summaryMessage = String.format(
                    "Operation completed on %d route(s) from line '%s'.\n\n" +
                    "Initial routes on line: %d\n" +
                    "Final routes on line: %d\n" +
                    "Routes skipped (loops): %d",
                    selectedRoutes.size(), parentLine.getId(),
                    initialRouteCount, finalRouteCount, outcome.getLoopRoutesSkipped());
                String unchanged = outcome.unchangedReport();
                if (!unchanged.isEmpty()) {
                    summaryMessage += "\n\n" + unchanged;
                }
                JOptionPane.showMessageDialog(this, summaryMessage, "Operation Summary", JOptionPane.INFORMATION_MESSAGE);

                linesTableModel.refresh();
                // Unlike cutLineAction, the routes table is refilled, because the same line stays
                // selected.
                updateRoutesForSelectedLine();
                transitManager.rebuildRouteToLineMap();

                if (networkPanel != null) {
                    networkPanel.onDataChanged();
                    networkPanel.getPainter().invalidateTransitLineCache();
                    networkPanel.getPainter().invalidateStopCache();
                    networkPanel.getSelectionModel().clearSelection();
                    PtLine updatedLine = transitManager.getTransitSchedule().getPtLines().get(parentLine.getId());
                    if (updatedLine != null) {
                        for (PtRoute route : updatedLine.getRoutes().values()) {
                            networkPanel.getSelectionModel().addTransitRouteToSelection(route, updatedLine);
                        }
                    }
                    networkPanel.repaint();
                }
            }
        }

        /**
         * Builds the stop-facility table with its filter bar, pin column and buttons, in the same
         * pattern as the lines table.
         */
        private JPanel createAllStopsPanel() {
            JPanel allStopsPanel = new JPanel(new BorderLayout(5, 5));
            allStopsTableModel = new AllStopsTableModel(this, transitManager);
            allStopsTable = new JTable(allStopsTableModel);
            allStopsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            allStopsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            allStopsTable.setCellSelectionEnabled(true);
            MStudioTableUtils.applyPinHeaderRenderer(allStopsTable, 0, "Pinned");
            MStudioTableUtils.applySelectionRenderers(allStopsTable);
            MStudioTableUtils.setupSelectionClearOnEscape(allStopsTable);
            MStudioTableUtils.setupImmediateCheckboxEdit(allStopsTable);
            addRightClickContextMenu(allStopsTable, "stop", null);
            MStudioTableUtils.setupColumnFormatMenu(allStopsTable, AllStopsTableModel.BASE_COLUMN_NAMES.length);

            // An explicit TableRowSorter, so filters and sorting by pin can be applied to it.
            stopsSorter = new TableRowSorter<>(allStopsTableModel);
            allStopsTable.setRowSorter(stopsSorter);

            allStopsPanel.add(new JScrollPane(allStopsTable), BorderLayout.CENTER);

            JPanel columnFilterPanel = new JPanel();
            columnFilterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
            columnFilterPanel.setLayout(new BoxLayout(columnFilterPanel, BoxLayout.X_AXIS));            
            stopColumnFilters = new ArrayList<>();
            
            DocumentListener listener = new DocumentListener() {
                @Override public void insertUpdate(DocumentEvent e) { updateStopsCombinedFilter(); }
                @Override public void removeUpdate(DocumentEvent e) { updateStopsCombinedFilter(); }
                @Override public void changedUpdate(DocumentEvent e) { updateStopsCombinedFilter(); }
            };

            rebuildFilterPanel(columnFilterPanel, allStopsTable, allStopsTableModel, stopColumnFilters, listener);

            JScrollPane scrollPane = new JScrollPane(allStopsTable);
            scrollPane.setBorder(null);
            MStudioTableUtils.installFilterHeader(scrollPane, allStopsTable, columnFilterPanel, stopColumnFilters);
            // This scroll pane, with the filter header installed, takes the Center slot of the
            // panel.
            allStopsPanel.add(scrollPane, BorderLayout.CENTER);
            
            allStopsTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
                @Override public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(allStopsTable, stopColumnFilters); }
                @Override public void columnAdded(TableColumnModelEvent e) {}
                @Override public void columnRemoved(TableColumnModelEvent e) {}
                @Override public void columnMoved(TableColumnModelEvent e) {}
                @Override public void columnSelectionChanged(ListSelectionEvent e) {}
            });
            stopsSorter.addRowSorterListener(e -> {
                if (e.getType() == RowSorterEvent.Type.SORTED && allStopsTable.getRowCount() > 0) {
                    SwingUtilities.invokeLater(() -> syncFilterWidths(allStopsTable, stopColumnFilters));
                }
            });

            allStopsTableModel.addTableModelListener(e -> {
            	// Rebuilds the filter bar after a change to the column structure, as for the lines
            	// table.
            	if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    SwingUtilities.invokeLater(() -> {
                        rebuildFilterPanel(columnFilterPanel, allStopsTable, allStopsTableModel, stopColumnFilters, listener);
                        syncFilterWidths(allStopsTable, stopColumnFilters);
                    });
                }
            });

            // 0 is the value of FlowLayout.LEFT.
            JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(0);
            JButton addStopButton = new ButtonUtils().createActionButtonWithIcon("Add Stop", "add.png", 24);
            addStopButton.addActionListener(this::addStopAction);
            JButton removeStopButton = new ButtonUtils().createActionButtonWithIcon("Remove Selected Stop(s)", "delete.png", 24);
            removeStopButton.addActionListener(this::removeSelectedStopsAction);
            JButton addAttributeButton = new ButtonUtils().createActionButtonWithIcon("Add/Edit Attribute", "add_attribute.png", 24);
            addAttributeButton.addActionListener(this::addStopAttributeAction);
            JButton removeAttributeButton = new ButtonUtils().createActionButtonWithIcon("Remove Attribute", "remove_attribute.png", 24);
            removeAttributeButton.addActionListener(this::removeStopAttributeAction);
            JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.png", 24);
            showOnMapButton.addActionListener(e -> showStopsOnMap());
            JButton selectPinnedButtonStops = MStudioTableUtils.createSelectPinnedButton();
            MStudioTableUtils.bindSelectPinnedButton(selectPinnedButtonStops, allStopsTable);
            JButton showSchematicBtnStops = new ButtonUtils().createActionButtonWithIcon("Show Schematic View", "schematic.png", 24);
            showSchematicBtnStops.addActionListener(this::showStopSchematicAction);
            JButton cleanStopsButton = new ButtonUtils().createActionButtonWithIcon("Clean Stops...", "clean.svg", 24);
            cleanStopsButton.addActionListener(this::cleanStopsAction);
            JButton showTransfersButton = new ButtonUtils().createActionButtonWithIcon("Show Minimum Transfer Times", "transfers.svg", 24);
            showTransfersButton.addActionListener(this::showTransferTimesAction);
            JButton analyzeConnectionsBtn = new ButtonUtils().createActionButtonWithIcon("Analyze Transfer Waiting Times", "matrix.png", 24);
            analyzeConnectionsBtn.addActionListener(this::showConnectionAnalysisAction);
            JButton showAttachedLinesRoutesBtn = new ButtonUtils().createActionButtonWithIcon("Show transit lines and routes attached to the selected stop(s)", "add_route.svg", 24);
            showAttachedLinesRoutesBtn.addActionListener(this::showAttachedLinesAndRoutesAction);
            JButton demandBtnStops = new ButtonUtils().createActionButtonWithIcon("Show in Transit Demand Analysis", "transit_demand.svg", 24);
            demandBtnStops.addActionListener(e -> openDemandAnalysis(3));
            buttonPanel.add(addStopButton);
            buttonPanel.add(removeStopButton);
            buttonPanel.add(addAttributeButton);
            buttonPanel.add(removeAttributeButton);
            buttonPanel.add(MStudioTableUtils.createFieldCalculatorButton(allStopsTable));
            buttonPanel.add(showOnMapButton);
            buttonPanel.add(selectPinnedButtonStops);
            buttonPanel.add(showSchematicBtnStops);
            buttonPanel.add(cleanStopsButton);
            buttonPanel.add(showTransfersButton);
            buttonPanel.add(analyzeConnectionsBtn);
            buttonPanel.add(showAttachedLinesRoutesBtn);
            buttonPanel.add(demandBtnStops);
            allStopsPanel.add(buttonPanel, BorderLayout.SOUTH);
            return allStopsPanel;
        }

		/**
		 * Helper to create and configure the panel for route stops.
		 */
		private JPanel createRouteStopsPanel() {
			JPanel routeStopsPanel = new JPanel(new BorderLayout(5, 5));

			// Initialize model and table
			routeStopsTableModel = new RouteStopsTableModel(this, transitManager, true);
			// The route-stop model is switched on and off by the sub-tab listener in the
			// constructor.
			routeStopsTable = new JTable(routeStopsTableModel);
			routeStopsTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			routeStopsTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			routeStopsTable.setCellSelectionEnabled(true);

			// Apply Utilities
			MStudioTableUtils.applyPinHeaderRenderer(routeStopsTable, 0, "Pinned");
			MStudioTableUtils.applySelectionRenderers(routeStopsTable);
			MStudioTableUtils.setupSelectionClearOnEscape(routeStopsTable);
			MStudioTableUtils.setupImmediateCheckboxEdit(routeStopsTable);
			addRightClickContextMenu(routeStopsTable, "route stop", null); // null = no rename action for stops

			// Apply column format menu using base column count
			MStudioTableUtils.setupColumnFormatMenu(routeStopsTable, RouteStopsTableModel.BASE_COLUMN_NAMES.length);

			// Setup sorter
			routeStopsSorter = new TableRowSorter<>(routeStopsTableModel);
			// An explicit sorter, so updateRouteStopsCombinedFilter can set its row filter.
			routeStopsTable.setRowSorter(routeStopsSorter);

			// Setup column filters
			JPanel columnFilterPanel = new JPanel();
			columnFilterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
			columnFilterPanel.setLayout(new BoxLayout(columnFilterPanel, BoxLayout.X_AXIS));
			routeStopColumnFilters = new ArrayList<>();

			DocumentListener listener = new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					updateRouteStopsCombinedFilter();
				}

				public void removeUpdate(DocumentEvent e) {
					updateRouteStopsCombinedFilter();
				}

				public void changedUpdate(DocumentEvent e) {
					updateRouteStopsCombinedFilter();
				}
			};

			// Filter fields are created per column, to match the table as it is at this moment.
			rebuildFilterPanel(columnFilterPanel, routeStopsTable, routeStopsTableModel, routeStopColumnFilters, listener);

			// Setup scroll pane and header
			JScrollPane scrollPane = new JScrollPane(routeStopsTable);
			scrollPane.setBorder(null);
			MStudioTableUtils.installFilterHeader(scrollPane, routeStopsTable, columnFilterPanel, routeStopColumnFilters);

			routeStopsPanel.add(scrollPane, BorderLayout.CENTER);

			// Keep the filter field widths in sync with the table columns
			routeStopsTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
				@Override
				public void columnMarginChanged(ChangeEvent e) {
					syncFilterWidths(routeStopsTable, routeStopColumnFilters);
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
			});

			routeStopsSorter.addRowSorterListener(e -> {
				if (e.getType() == RowSorterEvent.Type.SORTED && routeStopsTable.getRowCount() > 0) {
					SwingUtilities.invokeLater(() -> syncFilterWidths(routeStopsTable, routeStopColumnFilters));
				}
			});

			// Rebuild the filter fields when the column structure changes
			routeStopsTableModel.addTableModelListener(e -> {
				// Rebuilds the filter fields after column changes, deferred like the other tables.
				if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == TableModelEvent.HEADER_ROW) {
					SwingUtilities.invokeLater(() -> {
						rebuildFilterPanel(columnFilterPanel, routeStopsTable, routeStopsTableModel, routeStopColumnFilters, listener);
						syncFilterWidths(routeStopsTable, routeStopColumnFilters);
					});
				}
			});

			// Setup bottom button panel
			JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);

			// "Show on Map" Button
			JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.png", 24);
			// Pins the selected route stops and zooms to their stops.
			showOnMapButton.addActionListener(e -> {
				showRouteStopsOnMap();
			});
			buttonPanel.add(showOnMapButton);

			JButton selectPinnedButtonRouteStops = MStudioTableUtils.createSelectPinnedButton();
			MStudioTableUtils.bindSelectPinnedButton(selectPinnedButtonRouteStops, routeStopsTable);
			buttonPanel.add(selectPinnedButtonRouteStops);

			JButton showStopsForRouteStopsBtn = new ButtonUtils().createActionButtonWithIcon("Show Transit Stop(s) for selected route stop(s)", "add_stop.svg", 24);
			showStopsForRouteStopsBtn.addActionListener(this::showStopsForRouteStopsAction);
			buttonPanel.add(showStopsForRouteStopsBtn);

			JButton showLinesForRouteStopsBtn = new ButtonUtils().createActionButtonWithIcon("Show Transit Line(s) for selected route stop(s)", "add_route.svg", 24);
			showLinesForRouteStopsBtn.addActionListener(this::showLinesForRouteStopsAction);
			buttonPanel.add(showLinesForRouteStopsBtn);

			JButton showVehiclesForRouteStopsBtn = new ButtonUtils().createActionButtonWithIcon("Show Transit Vehicle(s) for selected route stop(s)", "vehicle.svg", 24);
			showVehiclesForRouteStopsBtn.addActionListener(this::showVehiclesForRouteStopsAction);
			buttonPanel.add(showVehiclesForRouteStopsBtn);

			routeStopsPanel.add(buttonPanel, BorderLayout.SOUTH);

			return routeStopsPanel;
		}

		/**
		 * Rebuilds the whole route-stop row filter from every filter field on each keystroke. Filter
		 * field i sits over view column i, so it is mapped to its model column.
		 */
		private void updateRouteStopsCombinedFilter() {
			// Every active field adds a condition and the conditions are combined with AND.
			// Example: "abc" typed over a time column is not a time expression, so the time filter
			// is null, the numeric branch does not apply to that column, and a literal text match
			// is used.
			List<RowFilter<Object, Object>> filters = new ArrayList<>();
			for (int i = 0; i < routeStopColumnFilters.size(); i++) {
				String text = routeStopColumnFilters.get(i).getText();
				if (text != null && !text.trim().isEmpty()) {
					int c = routeStopsTable.convertColumnIndexToModel(i);

					// 1. Time columns
					if (c == 6 || c == 7 || c == 8 || c == 11 || c == 14 || c == 15) {
						// A time column whose text parses gets a filter on the computed seconds of
						// each cell.
						RowFilter<Object, Object> timeFilter = createRouteStopsTimeFilter(text, c);
						if (timeFilter != null) {
							filters.add(timeFilter);
							continue;
						}
					}

					// 2. Numeric columns
					if (c == 9 || c == 17) {
						// Numeric columns try a numeric filter first; text that is not numeric
						// falls through to the text match below.
						RowFilter<Object, Object> numFilter = createNumericFilter(text, c);
						if (numFilter != null) {
							filters.add(numFilter);
							continue;
						}
					}

					// 3. FALLBACK: case-insensitive literal text match
					filters.add(RowFilter.regexFilter("(?i)" + Pattern.quote(text), c));
				}
			}
			// With no active field the row filter is removed and every row shows.
			routeStopsSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
		}

		// --- TIME PARSING FILTER ---
		private RowFilter<Object, Object> createRouteStopsTimeFilter(String text, int columnIndex) {
			// Text that is not a time expression yields null, so the caller tries other filters.
			MStudioTableUtils.TimeExpression expression = MStudioTableUtils.parseTimeExpression(text);
			if (expression == null) {
				return null;
			}

			return new RowFilter<Object, Object>() {
				@Override
				public boolean include(Entry<? extends Object, ? extends Object> entry) {
					RouteStopsTableModel model = (RouteStopsTableModel) entry.getModel();
					// The entry identifier of a TableRowSorter is the model row index, so the row
					// wrapper is looked up directly by it. A row without a wrapper is excluded.
					RouteStopDepartureWrapper w = model.getWrapperAt((Integer) entry.getIdentifier());

					if (w == null) {
						return false;
					}

					// Extract raw times in seconds (Double)
					double arrOff = (w.routeStop.getArrivalTimeOffset() != null) ? w.routeStop.getArrivalTimeOffset().orElse(Double.NaN) : Double.NaN;
					// Offsets may be null or empty; either becomes NaN, which excludes the row for
					// the columns that need that offset.
					double depOff = (w.routeStop.getDepartureTimeOffset() != null) ? w.routeStop.getDepartureTimeOffset().orElse(Double.NaN) : Double.NaN;
					double routeDep = (w.departure != null) ? w.departure.getDepartureTime() : Double.NaN;

					// NaN marks a cell with no value; such rows never match.
					double cellSec = Double.NaN;

					// Calculate the exact value of this specific cell based on the column
					switch (columnIndex) {
						case 6: // departure + arrival offset
							if (!Double.isNaN(routeDep) && !Double.isNaN(arrOff)) {
								// Example: a route departure of 28800 s plus an arrival offset of
								// 300 s gives 29100 s. Without a departure, the bare offset of 300
								// s is used.
								cellSec = routeDep + arrOff;
							} else if (!Double.isNaN(arrOff)) {
								cellSec = arrOff;
							}
							break;
						case 7: // departure + departure offset
							if (!Double.isNaN(routeDep) && !Double.isNaN(depOff)) {
								cellSec = routeDep + depOff;
							} else if (!Double.isNaN(depOff)) {
								cellSec = depOff;
							}
							break;
						case 8: // Duration (Positive difference)
							if (!Double.isNaN(arrOff) && !Double.isNaN(depOff)) {
								// Example: arrival offset 300 s and departure offset 330 s give 30
								// s. A negative difference leaves the cell without a value.
								double diff = depOff - arrOff;
								if (diff >= 0) {
									cellSec = diff;
								}
							}
							break;
						case 11: // departure only
							if (!Double.isNaN(routeDep)) {
								cellSec = routeDep;
							}
							break;
						case 14: // raw arrival offset
							cellSec = arrOff;
							break;
						case 15: // raw departure offset
							cellSec = depOff;
							break;
					}

					// Rows with no computable value are filtered out, whatever the expression.
					if (Double.isNaN(cellSec)) {
						return false;
					}
					return expression.matches(cellSec);
				}
			};
		}

		private void showStopsForRouteStopsAction(ActionEvent e) {
			int[] selectedViewRows = routeStopsTable.getSelectedRows();
			if (selectedViewRows.length == 0) {
				JOptionPane.showMessageDialog(this, "Please select one or more route stops.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// A set, so a stop used by several selected route stops is pinned once.
			Set<PtStopFacility> relevantStops = new HashSet<>();
			for (int viewRow : selectedViewRows) {
				int modelRow = routeStopsTable.convertRowIndexToModel(viewRow);
				RouteStopDepartureWrapper wrapper = routeStopsTableModel.getWrapperAt(modelRow);
				if (wrapper != null && wrapper.routeStop != null && wrapper.routeStop.getPtStopFacility() != null) {
					relevantStops.add(wrapper.routeStop.getPtStopFacility());
				}
			}

			if (relevantStops.isEmpty()) {
				JOptionPane.showMessageDialog(this, "The selected route stop(s) have no associated stop facilities.", "No Matches", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// 'true' to use the highlight color
			setSelectedElements(new ArrayList<>(relevantStops), null, true);
		}

		private void showLinesForRouteStopsAction(ActionEvent e) {
			int[] selectedViewRows = routeStopsTable.getSelectedRows();
			if (selectedViewRows.length == 0) {
				JOptionPane.showMessageDialog(this, "Please select one or more route stops.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// Lines of the selected rows, taken from each row's wrapper.
			Set<PtLine> relevantLines = new HashSet<>();
			for (int viewRow : selectedViewRows) {
				int modelRow = routeStopsTable.convertRowIndexToModel(viewRow);
				RouteStopDepartureWrapper wrapper = routeStopsTableModel.getWrapperAt(modelRow);
				if (wrapper != null && wrapper.line != null) {
					relevantLines.add(wrapper.line);
				}
			}

			if (relevantLines.isEmpty()) {
				JOptionPane.showMessageDialog(this, "The selected route stop(s) have no associated transit lines.", "No Matches", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// 'true' to use the highlight color
			setSelectedElements(null, new ArrayList<>(relevantLines), true);
		}

		private void showVehiclesForRouteStopsAction(ActionEvent e) {
			Set<Id<Vehicle>> vehicleIds = new HashSet<>();
			int[] selectedViewRows = routeStopsTable.getSelectedRows();

			if (selectedViewRows.length == 0) {
				JOptionPane.showMessageDialog(this, "Please select one or more route stops.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			for (int viewRow : selectedViewRows) {
				int modelRow = routeStopsTable.convertRowIndexToModel(viewRow);
				RouteStopDepartureWrapper wrapper = routeStopsTableModel.getWrapperAt(modelRow);
				// Rows without a departure, or whose departure has no vehicle id, add nothing.
				if (wrapper != null && wrapper.departure != null && wrapper.departure.getVehicleId() != null) {
					vehicleIds.add(wrapper.departure.getVehicleId());
				}
			}

			if (vehicleIds.isEmpty()) {
				JOptionPane.showMessageDialog(this, "The selected route stop(s) have no specific vehicles assigned (they might not have departures yet).", "No Vehicles", JOptionPane.INFORMATION_MESSAGE);
				return;
			}

			// Open the Vehicle Editor Dialog with the vehicle IDs
			if (parentFrame instanceof QuavaRioGuiApp) {
				((QuavaRioGuiApp) parentFrame).showTransitVehiclesEditorDialog(vehicleIds);
			}
		}

		/**
		 * Pins the selected route stops and rebuilds the map selection from every tab's pins. It
		 * then zooms to the stops named by this tab's route-stop pins and plays a highlight on
		 * them.
		 */
		private void showRouteStopsOnMap() {
			// 1. Force sync visual selection into data state
			int[] selectedViewRows = routeStopsTable.getSelectedRows();
			if (selectedViewRows.length > 0) {
				for (int viewRow : selectedViewRows) {
					int modelRow = routeStopsTable.convertRowIndexToModel(viewRow);
					RouteStopDepartureWrapper wrapper = routeStopsTableModel.getWrapperAt(modelRow);
					if (wrapper != null) {
						checkedRouteStopRowIds.add(routeStopsTableModel.getRowKey(wrapper));
					}
				}
				routeStopsTable.repaint();
			}

			// 2. Resolve the relevant Stop Facilities
			List<PtStopFacility> stopsToFocus = new ArrayList<>();
			networkPanel.getSelectionModel().clearSelection();

			// Checked routeStops; the stop facility id is the second part of the row key
			syncSelectionToMap();
			// syncSelectionToMap has just rebuilt the map from every tab's pins. The focus list
			// uses only the route-stop pins, taking the stop id from the second part of each key.
			for (String rsKey : checkedRouteStopRowIds) {
				String[] parts = rsKey.split("::");
				if (parts.length >= 2) {
					Id<PtStopFacility> sId = Id.createId(parts[1], PtStopFacility.class);
					PtStopFacility stop = transitManager.getTransitSchedule().getFacilities().get(sId);
					if (stop != null) {
						stopsToFocus.add(stop);
					}
				}
			}

			// Shown when there are no route-stop pins at all, even if other pins were put on the
			// map.
			if (stopsToFocus.isEmpty()) {
				JOptionPane.showMessageDialog(this, "Please select at least one route stop to show on the map.");
				return;
			}

			// 3. Calculate Envelope and map coordinates
			Envelope envelope = new Envelope();
			List<MStudioCoord> coordsToAnimate = new ArrayList<>();

			// One stop: centre the map on it. Several stops: zoom to their bounding box.
			if (stopsToFocus.size() == 1) {
				networkPanel.centerOnCoord(stopsToFocus.get(0).getCoord());
				coordsToAnimate.add(stopsToFocus.get(0).getCoord());
			} else {
				for (PtStopFacility stop : stopsToFocus) {
					if (stop.getCoord() != null) {
						envelope.expandToInclude(stop.getCoord().getX(), stop.getCoord().getY());
						coordsToAnimate.add(stop.getCoord());
					}
				}
				if (!envelope.isNull()) {
					// Stops that all lie on one point give a box of zero size, so it is widened by
					// 500 map units on each side.
					if (envelope.getWidth() == 0 && envelope.getHeight() == 0) {
						envelope.expandBy(500.0);
					}
					networkPanel.zoomToMatsimEnvelope(envelope);
				}
			}

			// 4. Refresh network map
			networkPanel.getSelectionModel().notifyListener();
			// In the case with several stops, stops without coordinates are left out of the
			// animation.
			networkPanel.playPositionHighlight(coordsToAnimate);
			networkPanel.repaint();

			// 5. Bring main map frame to front
			if (parentFrame != null) {
				// The main map frame is brought forward so the result can be seen.
				parentFrame.toFront();
				parentFrame.requestFocus();
			}
		}

		private void showTransferTimesAction(ActionEvent e) {
			// The transfer-time editor works on one stop at a time.
			if (allStopsTable.getSelectedRowCount() != 1) {
				JOptionPane.showMessageDialog(this, "Please select exactly one stop facility to view its transfer times.", "Selection Required", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			int viewRow = allStopsTable.getSelectedRow();
			int modelRow = allStopsTable.convertRowIndexToModel(viewRow);
			PtStopFacility selectedStop = allStopsTableModel.getStopAt(modelRow);
			if (selectedStop != null) {
				EditorDialogTransferTimes dialog = new EditorDialogTransferTimes(EditorDialogTransit.this, selectedStop, transitManager);
				dialog.setVisible(true);
			}
		}

		private void showConnectionAnalysisAction(ActionEvent e) {
			// Analyses the waiting times of all selected stops together.
			int[] selectedViewRows = allStopsTable.getSelectedRows();
			if (selectedViewRows.length == 0) {
				JOptionPane.showMessageDialog(this, "Please select one or more stop facilities to analyze transfers.", "Selection Required", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			List<PtStopFacility> selectedStops = new ArrayList<>();
			for (int viewRow : selectedViewRows) {
				int modelRow = allStopsTable.convertRowIndexToModel(viewRow);
				PtStopFacility stop = allStopsTableModel.getStopAt(modelRow);
				if (stop != null) {
					selectedStops.add(stop);
				}
			}
			TransferAnalysisDialog dialog = new TransferAnalysisDialog(EditorDialogTransit.this, selectedStops, transitManager);
			dialog.setVisible(true);
		}

		private void updateLinesCombinedFilter() {
			List<RowFilter<Object, Object>> filters = new ArrayList<>();
			// Each non-blank field adds a filter built from its column's class, so numbers, times
			// and text are read differently. A field whose text yields no filter adds no
			// condition.
			for (int i = 0; i < lineColumnFilters.size(); i++) {
				String text = lineColumnFilters.get(i).getText();
				if (text != null && !text.trim().isEmpty()) {
					// Filter field i sits over view column i, so it is mapped to its model column.
					int modelColumn = linesTable.convertColumnIndexToModel(i);
					Class<?> columnClass = linesTableModel.getColumnClass(modelColumn);
					RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, modelColumn, columnClass);
					if (columnFilter != null) {
						filters.add(columnFilter);
					}
				}
			}
			// All active fields are combined with AND; when there are none, the filter is removed.
			linesSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
		}

		private void updateStopsCombinedFilter() {
			List<RowFilter<Object, Object>> filters = new ArrayList<>();
			for (int i = 0; i < stopColumnFilters.size(); i++) {
				String text = stopColumnFilters.get(i).getText();
				if (text != null && !text.trim().isEmpty()) {
					// Filter field i sits over view column i, so it is mapped to its model column.
					int modelColumn = allStopsTable.convertColumnIndexToModel(i);
					Class<?> columnClass = allStopsTableModel.getColumnClass(modelColumn);
					RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, modelColumn, columnClass);
					if (columnFilter != null) {
						filters.add(columnFilter);
					}
				}
			}
			// The same combination rule, for the stop table.
			stopsSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
		}

		/**
		 * Null unless exactly one line row is selected; several selected lines also give null.
		 */
		private PtLine getSelectedLine() {
			if (linesTable.getSelectedRowCount() != 1) {
				return null;
			}
			int selectedViewRow = linesTable.getSelectedRow();
			if (selectedViewRow >= 0) {
				int modelRow = linesTable.convertRowIndexToModel(selectedViewRow);
				return linesTableModel.getLineAt(modelRow);
			}
			return null;
		}

		/**
		 * The same rule, for routes.
		 */
		private PtRoute getSelectedRoute() {
			if (routesForLineTable.getSelectedRowCount() != 1) {
				return null;
			}
			int selectedViewRow = routesForLineTable.getSelectedRow();
			if (selectedViewRow >= 0) {
				int modelRow = routesForLineTable.convertRowIndexToModel(selectedViewRow);
				return routesTableModel.getRouteAt(modelRow);
			}
			return null;
		}

		private void updateRoutesForSelectedLine() {
			PtLine selectedLine = getSelectedLine();
			if (selectedLine != null) {
				// A copy of the route collection is passed, so later changes to the line's map do
				// not show in the table until it is refilled.
				routesTableModel.setRoutes(new ArrayList<>(selectedLine.getRoutes().values()));
			} else {
				routesTableModel.setRoutes(new ArrayList<>());
			}
		}

		private void addLineAction(ActionEvent e) {
			// The suggested id is filled in; blank input or Cancel adds nothing.
			String lineIdStr = MStudioIdInput.askForId(this, "Enter ID for the new Transit Line:", transitManager.suggestNextTransitLineId());
			if (lineIdStr != null && !lineIdStr.trim().isEmpty()) {
				Id<PtLine> lineId = Id.createId(lineIdStr.trim(), PtLine.class);
				// A null result is treated as an id already in use.
				if (transitManager.addTransitLine(lineId) != null) {

					// Recorded after the add succeeds, since only then does the line exist to be
					// undone.
					getURM().recordTransitLinesAddition(Collections.singletonList(lineId), transitManager);

					markUnsavedChange();
					linesTableModel.refresh();
				} else {
					JOptionPane.showMessageDialog(this, "A line with ID '" + lineId + "' already exists.", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}


        /**
         * Removes the selected lines and all their data after confirmation. The lines are recorded
         * for undo before removal.
         */
        private void removeLineAction(ActionEvent e) {
            int[] selectedViewRows = linesTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more lines to remove.", "No Selection", JOptionPane.WARNING_MESSAGE);
                return;
            }
            List<PtLine> linesToDelete = new ArrayList<>();
            for (int viewRow : selectedViewRows) {
                linesToDelete.add(linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow)));
            }
            int choice = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete " + linesToDelete.size() + " line(s) and all their routes?", "Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (choice == JOptionPane.YES_OPTION) {
                getURM().recordDeletion(null, null, null, null, null, linesToDelete, null, null, null, null);
                markUnsavedChange();
                // Each line is removed by id through the manager, which also removes the line's
                // associated data.
                for (PtLine line : linesToDelete) {
                    transitManager.removeTransitLineAndAssociatedData(line.getId());
                }
                linesTableModel.refresh();
                if (networkPanel != null) {
                    // The map selection is cleared because it may still hold routes of the removed
                    // lines.
                    networkPanel.getSelectionModel().clearSelection();
                    networkPanel.onDataChanged();
                    networkPanel.getPainter().invalidateTransitLineCache();
                    networkPanel.getPainter().invalidateStopCache();
                    networkPanel.repaint();
                }
            }
        }

        /**
         * Routes are not created here; the user is told how to draw them in the network panel's
         * interaction modes.
         */
        private void addRouteAction(ActionEvent e) {
            PtLine selectedLine = getSelectedLine();
            if (selectedLine == null) {
                JOptionPane.showMessageDialog(this, "Please select a single line from the table above to add a route to.", "Select Line", JOptionPane.WARNING_MESSAGE);
                return;
            }
            if (networkPanel == null) {
                JOptionPane.showMessageDialog(this, "Route editor panel not available to create a new route path.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Routes are drawn interactively in the network panel; only explain how.
            JOptionPane.showMessageDialog(this, "Change to 'Add Transit Stop' or 'Add Transit Route' interaction mode.\n1. 'Add Transit Stop': Click on existing links to add stops.\n2. 'Add Transit Route': Click on stops and links to define the route path.\n3. Click 'Finalize Route' when done.", "Create New Route", JOptionPane.INFORMATION_MESSAGE);
        }

        /**
         * Removes the selected routes after confirmation. Their parent lines are recorded first,
         * so undo restores the routes.
         */
        private void removeRouteAction(ActionEvent e) {
            int[] selectedViewRows = routesForLineTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more routes to remove.", "No Selection", JOptionPane.WARNING_MESSAGE);
                return;
            }
            List<PtRoute> routesToDelete = new ArrayList<>();
            for (int viewRow : selectedViewRows) {
                routesToDelete.add(routesTableModel.getRouteAt(routesForLineTable.convertRowIndexToModel(viewRow)));
            }
            // Read before the confirmation dialog and the removals, while the row still points at
            // the parent line.
            int selectedLineViewRow = linesTable.getSelectedRow();
            int choice = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete " + routesToDelete.size() + " route(s)?", "Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (choice == JOptionPane.YES_OPTION) {
                Set<PtLine> parentLines = new HashSet<>();
                for (PtRoute route : routesToDelete) {
                    parentLines.add(transitManager.findParentLine(route.getId()));
                }
                getURM().recordTransitLinesStateBeforeEdit(new ArrayList<>(parentLines), transitManager);
                markUnsavedChange();
                boolean success = true;
                for (PtRoute route : routesToDelete) {
                    // Every route is tried; any failure leads to one message afterwards.
                    if (!transitManager.removeTransitRoute(route.getId())) {
                        success = false;
                    }
                }
                if (!success) {
                    JOptionPane.showMessageDialog(this, "Failed to remove one or more routes.", "Error", JOptionPane.ERROR_MESSAGE);
                }
                linesTableModel.refresh();
                if (networkPanel != null) {
                    networkPanel.onDataChanged();
                    networkPanel.getPainter().invalidateTransitLineCache();
                    networkPanel.getPainter().invalidateStopCache();
                    networkPanel.repaint();
                }
                // Restore the line selection lost by the table refresh.
                if (selectedLineViewRow >= 0 && selectedLineViewRow < linesTable.getRowCount()) {
                    linesTable.setRowSelectionInterval(selectedLineViewRow, selectedLineViewRow);
                }
            }
        }

        /**
         * Opens the schedule editor for the single selected route. If the editor reports a saved
         * change, the frame is marked dirty and the lines table refreshed, keeping the line row
         * selected.
         */
        private void editRouteScheduleAction(ActionEvent e) {
            PtRoute selectedRoute = getSelectedRoute();
            if (selectedRoute == null) {
                JOptionPane.showMessageDialog(this, "Please select a single route to edit.", "No Selection", JOptionPane.WARNING_MESSAGE);
                return;
            }
            int selectedLineViewRow = linesTable.getSelectedRow();
            EditorDialogSchedule dialog = new EditorDialogSchedule(EditorDialogTransit.this, selectedRoute, transitManager, network, networkPanel);
            dialog.setVisible(true);
            // Read as soon as setVisible returns.
            if (dialog.wasModifiedAndSaved()) {
                hasUnsavedChanges = true;
                linesTableModel.refresh();
                if (selectedLineViewRow >= 0 && selectedLineViewRow < linesTable.getRowCount()) {
                    linesTable.setRowSelectionInterval(selectedLineViewRow, selectedLineViewRow);
                }
            }
        }

        /**
         * Asks for a node id and a stop id, then places a new stop facility at that node of the
         * schedule's own network. The new stop is recorded for undo and added to the stop spatial
         * index, and the layer controls and the stop table are refreshed.
         */
        private void addStopAction(ActionEvent e) {
            JTextField nodeIdField = new JTextField();
            JTextField stopIdField = new JTextField("");
            MStudioIdInput.restrictToValidId(nodeIdField);
            MStudioIdInput.restrictToValidId(stopIdField);
            // Suggest a stop facility id whenever the node id changes.
            nodeIdField.getDocument().addDocumentListener(new DocumentListener() {
                // Each change to the node id replaces the stop-id field with the manager's
                // suggestion, so the stop id has to be typed after the node id.
                private void update() {
                    String nodeText = nodeIdField.getText().trim();
                    if (!nodeText.isEmpty()) {
                        String suggestion = transitManager.suggestNextStopFacilityId(nodeText);
                        stopIdField.setText(suggestion);
                    } else {
                        stopIdField.setText("");
                    }
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    update();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    update();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    update();
                }
            });
            JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
            panel.add(new JLabel("Node ID to place stop at:"));
            panel.add(nodeIdField);
            panel.add(new JLabel("New Stop Facility ID:"));
            panel.add(stopIdField);
            int result = JOptionPane.showConfirmDialog(this, panel, "Add New Stop Facility", JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
                try {
                    String nodeIdStr = nodeIdField.getText().trim();
                    String stopIdStr = stopIdField.getText().trim();
                    if (nodeIdStr.isEmpty()) {
                        JOptionPane.showMessageDialog(this, "Node ID cannot be empty.", "Input Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    if (stopIdStr.isEmpty()) {
                        // A blank stop id falls back to the suggestion for the node.
                        stopIdStr = transitManager.suggestNextStopFacilityId(nodeIdStr);
                    }
                    // Checked after the form is filled, so the user learns that no network is
                    // assigned only on OK.
                    if (refusesWithoutANetwork("Placing a stop on a node")) {
                        return;
                    }
                    // Looked up in the schedule's own network, not in the panel fallback.
                    Node node = scheduleNetwork().getNodes().get(Id.createIdForNode(nodeIdStr));
                    if (node != null) {
                        // Marked dirty before the add, so a failed add still marks the frame.
                        markUnsavedChange();
                        PtStopFacility newStop = transitManager.addTransitStopFacility(node, stopIdStr, null);
                        if (newStop != null) {
                            getURM().recordTransitStopAddition(newStop, transitManager);
                            // The new stop is inserted as a point envelope, so spatial lookups
                            // find it without rebuilding the index.
                            if (transitManager.getStopSpatialIndex() != null) {
                                MStudioCoord c = newStop.getCoord();
                                Envelope stopEnvelope = new Envelope(c.getX(), c.getX(), c.getY(), c.getY());
                                transitManager.getStopSpatialIndex().insert(stopEnvelope, newStop.getId());
                            }
                            if (networkPanel != null) {
                                if (networkPanel.getAppReference() != null) {
                                    networkPanel.getAppReference().rebuildLayerControls();
                                }
                                networkPanel.repaint();
                            }
                            allStopsTableModel.refresh();
                        } else {
                            JOptionPane.showMessageDialog(this, "Failed to add stop. An existing stop may have the same ID.", "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    } else {
                        JOptionPane.showMessageDialog(this, "Node with ID '" + nodeIdStr + "' not found in the network.", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception ex) {
                    // Any exception from the lookup or the creation is shown as a message instead
                    // of escaping the handler.
                    JOptionPane.showMessageDialog(this, "An error occurred: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        /**
         * Offers three clean-ups. Unused stops and stops with invalid links are confirmed and then
         * deleted through applyStopFacilityDeletion; orphaned transfer times are cleaned at once
         * and then reported.
         */
        private void cleanStopsAction(ActionEvent e) {
            String[] options = {"Remove unused stops", "Remove stops with invalid link", "Clean orphaned transfer times (From & To)"};
            String selectedValue = (String) JOptionPane.showInputDialog(this, "Choose a clean-up action for stop facilities:", "Clean Stop Facilities", JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            if (selectedValue == null) {
                return;
            }
            // Maps the chosen text back to its index in options.
            int choice = -1;
            for (int i = 0; i < options.length; i++) {
                if (options[i].equals(selectedValue)) {
                    choice = i;
                    break;
                }
            }
            Set<Id<PtStopFacility>> stopsToRemove = new HashSet<>();
            String confirmationMessage = "";
            if (choice == 0) {
                // Stops referenced by no route stop of any line are unused.
                Set<Id<PtStopFacility>> usedStopIds = new HashSet<>();
                // A stop is used when any route stop of any line refers to it; every other stop is
                // removed.
                for (PtLine line : transitManager.getTransitSchedule().getPtLines().values()) {
                    for (PtRoute route : line.getRoutes().values()) {
                        for (PtRouteStop stop : route.getPtRouteStops()) {
                            usedStopIds.add(stop.getPtStopFacility().getId());
                        }
                    }
                }
                for (PtStopFacility stop : transitManager.getTransitSchedule().getFacilities().values()) {
                    if (!usedStopIds.contains(stop.getId())) {
                        stopsToRemove.add(stop.getId());
                    }
                }
                confirmationMessage = "This will permanently remove " + stopsToRemove.size() + " stop facilities that are not part of any transit route. Are you sure?";
            } else if (choice == 1) {
                if (refusesWithoutANetwork("Removing stops with invalid link references")) {
                    return;
                }
                stopsToRemove.addAll(stopsWithInvalidLinkReferences());
                confirmationMessage = "This will permanently remove " + stopsToRemove.size() + " stop facilities that reference a non-existent network link. This may affect routes using these stops. Are you sure?";
            } else if (choice == 2) {
                // Runs without a confirmation and returns. The two counts are outer and inner
                // entries.
                int[] removed = cleanOrphanedTransferTimes();
                JOptionPane.showMessageDialog(this, "Clean-up Complete. Removed orphaned transfer times:\n\n- Invalid 'From' Stops removed: " + removed[0] + "\n- Invalid 'To' Stops removed: " + removed[1], "Operation Complete", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (stopsToRemove.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No stops found matching the selected criteria.", "Nothing to Clean", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            int confirmDelete = JOptionPane.showConfirmDialog(this, confirmationMessage, "Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirmDelete == JOptionPane.YES_OPTION) {
                applyStopFacilityDeletion(stopsToRemove);
                JOptionPane.showMessageDialog(this, stopsToRemove.size() + " stops were removed.", "Operation Complete", JOptionPane.INFORMATION_MESSAGE);
            }
        }

        /**
         * Public entry for deleting stop facilities. It records the stops that still exist,
         * removes them from the schedule through the manager, drops their transfer-time rows, and
         * refreshes the tables and the panel. Null or empty input does nothing.
         */
        public void applyStopFacilityDeletion(Set<Id<PtStopFacility>> stopsToRemove) {
            if (stopsToRemove != null && !stopsToRemove.isEmpty()) {
                // Ids with no facility are filtered out of the undo record.
                getURM().recordDeletion(null, null, null, stopsToRemove.stream().map(id -> transitManager.getTransitSchedule().getFacilities().get(id)).filter(Objects::nonNull).collect(Collectors.toList()), null, null, null, null, null, null);
                markUnsavedChange();
                transitManager.removeStopsFromScheduleFast(stopsToRemove);
                // Only outer transfer-time entries keyed by a removed stop are dropped here; inner
                // entries that name it remain until cleanOrphanedTransferTimes runs.
                for (Id<PtStopFacility> stopId : stopsToRemove) {
                    transitManager.getTransitSchedule().getMinimumTransferTimes().remove(stopId);
                }
                allStopsTableModel.refresh();
                linesTableModel.refresh();
                updateRoutesForSelectedLine();
                if (networkPanel != null) {
                    if (networkPanel.getAppReference() != null) {
                        networkPanel.getAppReference().rebuildLayerControls();
                    }
                    // The layer controls are rebuilt and the panel is told the data changed.
                    networkPanel.onDataChanged();
                }
            }
        }

        /**
         * Removes routes of the selected lines that use a stop whose link is not in the schedule's
         * network, after confirmation, recording the affected lines first.
         */
        private void cleanLinesAction(ActionEvent e) {
            int[] selectedViewLines = linesTable.getSelectedRows();
            if (selectedViewLines.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more lines to clean.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (refusesWithoutANetwork("Cleaning routes with missing network links")) return;
            Network scheduleNetwork = scheduleNetwork();
            Map<PtRoute, PtLine> invalidRoutesMap = new HashMap<>();
            for (int viewRow : selectedViewLines) {
                PtLine line = linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow));
                for (PtRoute route : line.getRoutes().values()) {
                    for (PtRouteStop rStop : route.getPtRouteStops()) {
                        PtStopFacility facility = rStop.getPtStopFacility();
                        // A route is invalid as soon as one of its stops has no link id, or a link
                        // id that is not in the network; its remaining stops are not checked.
                        if (facility.getLinkId() == null || scheduleNetwork.getLinks().get(facility.getLinkId()) == null) {
                            invalidRoutesMap.put(route, line);
                            break;
                        }
                    }
                }
            }
            if (invalidRoutesMap.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No routes with invalid stops were found across the selected lines.", "Nothing to Clean", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            int confirm = JOptionPane.showConfirmDialog(this, "Found " + invalidRoutesMap.size() + " route(s) across the selected lines that contain stops with missing network links.\n\nAre you sure you want to remove all of them?", "Confirm Clean Selected Lines", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm == JOptionPane.YES_OPTION) {
                // Lines are deduplicated, since several invalid routes may share one line.
                List<PtLine> affectedLines = new ArrayList<>(new HashSet<>(invalidRoutesMap.values()));
                getURM().recordTransitLinesStateBeforeEdit(affectedLines, transitManager);
                markUnsavedChange();
                for (PtRoute route : invalidRoutesMap.keySet()) {
                    transitManager.removeTransitRoute(route.getId());
                }
                linesTableModel.refresh();
                updateRoutesForSelectedLine();
                if (networkPanel != null) {
                    // The map selection is cleared because it may still hold removed routes.
                    networkPanel.getSelectionModel().clearSelection();
                    networkPanel.getPainter().invalidateTransitLineCache();
                    networkPanel.getPainter().invalidateStopCache();
                    networkPanel.repaint();
                }
                JOptionPane.showMessageDialog(this, invalidRoutesMap.size() + " invalid routes were removed.", "Operation Complete", JOptionPane.INFORMATION_MESSAGE);
            }
        }

        /**
         * Same as cleanLinesAction, limited to the selected routes.
         */
        private void cleanRoutesAction(ActionEvent e) {
            int[] selectedViewRows = routesForLineTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more routes to clean.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (refusesWithoutANetwork("Cleaning routes with missing network links")) return;
            Network scheduleNetwork = scheduleNetwork();
            List<PtRoute> invalidSelectedRoutes = new ArrayList<>();
            for (int viewRow : selectedViewRows) {
                PtRoute route = routesTableModel.getRouteAt(routesForLineTable.convertRowIndexToModel(viewRow));
                for (PtRouteStop rStop : route.getPtRouteStops()) {
                    PtStopFacility facility = rStop.getPtStopFacility();
                    if (facility.getLinkId() == null || scheduleNetwork.getLinks().get(facility.getLinkId()) == null) {
                        invalidSelectedRoutes.add(route);
                        break;
                    }
                }
            }
            if (invalidSelectedRoutes.isEmpty()) {
                JOptionPane.showMessageDialog(this, "None of the selected routes have stops with missing network links.", "Nothing to Clean", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            int confirm = JOptionPane.showConfirmDialog(this, "Found " + invalidSelectedRoutes.size() + " selected route(s) that contain stops with missing network links.\n\nAre you sure you want to remove them?", "Confirm Clean Selected Routes", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm == JOptionPane.YES_OPTION) {
                // Parent lines are gathered in a set so each one is recorded once.
                Set<PtLine> affectedLines = new HashSet<>();
                for (PtRoute route : invalidSelectedRoutes) {
                    affectedLines.add(transitManager.findParentLine(route.getId()));
                }
                getURM().recordTransitLinesStateBeforeEdit(new ArrayList<>(affectedLines), transitManager);
                markUnsavedChange();
                for (PtRoute route : invalidSelectedRoutes) {
                    transitManager.removeTransitRoute(route.getId());
                }
                linesTableModel.refresh();
                updateRoutesForSelectedLine();
                if (networkPanel != null) {
                    networkPanel.getSelectionModel().clearSelection();
                    networkPanel.getPainter().invalidateTransitLineCache();
                    networkPanel.getPainter().invalidateStopCache();
                    networkPanel.repaint();
                }
                JOptionPane.showMessageDialog(this, invalidSelectedRoutes.size() + " invalid routes were removed.", "Operation Complete", JOptionPane.INFORMATION_MESSAGE);
            }
        }

        /**
         * Opens a popup just below the button with two entries, each wired to one of the given
         * actions.
         */
        private void showCleanMenu(JButton button, Consumer<ActionEvent> removeInvalidStopRoutes, Consumer<ActionEvent> verifyNetworkRoutes) {
            JPopupMenu menu = new JPopupMenu();
            JMenuItem invalidStops = new JMenuItem("Remove routes with invalid stops");
            invalidStops.setToolTipText("Deletes routes that have a stop on a link that does not exist in the network.");
            invalidStops.addActionListener(removeInvalidStopRoutes::accept);
            JMenuItem verify = new JMenuItem("Clean/Verify network routes...");
            verify.setToolTipText("Checks that every link of the network route exists and is reachable from the previous one, and that the stops lie on the route; offers to ignore, delete or repair each route.");
            verify.addActionListener(verifyNetworkRoutes::accept);
            menu.add(invalidStops);
            menu.add(verify);
            menu.show(button, 0, button.getHeight());
        }

        /**
         * Verifies every route of every selected line.
         */
        private void verifyNetworkRoutesOfSelectedLines(ActionEvent e) {
            int[] selectedViewLines = linesTable.getSelectedRows();
            if (selectedViewLines.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more lines to verify.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            List<PtRoute> routes = new ArrayList<>();
            for (int viewRow : selectedViewLines) {
                PtLine line = linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow));
                if (line != null) routes.addAll(line.getRoutes().values());
            }
            verifyNetworkRoutes(routes);
        }

        private void verifyNetworkRoutesOfSelectedRoutes(ActionEvent e) {
            int[] selectedViewRows = routesForLineTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more routes to verify.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            List<PtRoute> routes = new ArrayList<>();
            for (int viewRow : selectedViewRows) {
                PtRoute route = routesTableModel.getRouteAt(routesForLineTable.convertRowIndexToModel(viewRow));
                if (route != null) routes.add(route);
            }
            verifyNetworkRoutes(routes);
        }


        /** Manual network-route verification: opens the check dialog for the routes with issues
         *  and registers it with the app. Returns the dialog, or null when no network is assigned
         *  or everything is consistent. */
        public TransitNetworkRouteCheckDialog verifyNetworkRoutes(List<PtRoute> routes) {
            if (refusesWithoutANetwork("Verifying network routes")) {
                return null;
            }
            // Only routes with issues come back, so an empty list means every checked route is
            // consistent.
            List<TransitNetworkRouteCheck.RouteReport> reports = checkNetworkRoutes(routes);
            String networkName = networkNameOfSchedule();
            if (reports.isEmpty()) {
                JOptionPane.showMessageDialog(this, "All " + routes.size() + " checked route(s) are consistent with network '" + networkName + "':\n" +
                        "every link exists, is reachable from the previous one, and all stops lie on the route.",
                        "Network Routes OK",
                        JOptionPane.INFORMATION_MESSAGE);
                return null;
            }
            // The dialog calls back into applyNetworkRouteDecisions to apply the user's decisions,
            // and into showCheckedRouteOnMap to show a route's old or repaired links.
            TransitNetworkRouteCheckDialog dialog = new TransitNetworkRouteCheckDialog(
                    SwingUtilities.getWindowAncestor(this),
                    transitManager.getDisplayName(),
                    networkName,
                    routes.size(),
                    reports,
                    this::applyNetworkRouteDecisions,
                    this::showCheckedRouteOnMap);
            // Registered with the app when one can be reached.
            if (networkPanel != null && networkPanel.getAppReference() != null) {
                networkPanel.getAppReference().setTransitRouteCheckWindow(dialog);
            }
            dialog.setVisible(true);
            return dialog;
        }

        /** Display name of the schedule's network ('' when none assigned). */
        private String networkNameOfSchedule() {
            // Empty when there is no network. Otherwise it is the display name of the panel layer
            // holding the network, or a generic text when no layer holds it.
            Network net = scheduleNetwork();
            if (net == null) {
                return "";
            }
            if (networkPanel != null) {
                NetworkLayer layer = networkPanel.networkLayerHolding(net);
                if (layer != null) {
                    return layer.getDisplayName();
                }
            }
            return "assigned network";
        }

        /** Checks the routes against the schedule's network and returns the reports with issues. */
        public List<TransitNetworkRouteCheck.RouteReport> checkNetworkRoutes(List<PtRoute> routes) {
            List<TransitNetworkRouteCheck.RouteReport> reports = new ArrayList<>();
            Network net = scheduleNetwork();
            if (net == null) {
                return reports;
            }
            for (PtRoute route : routes) {
                // Routes without a parent line cannot be checked, so they are skipped.
                PtLine line = transitManager.findParentLine(route.getId());
                if (line == null) {
                    continue;
                }
                TransitNetworkRouteCheck.RouteReport report = TransitNetworkRouteCheck.check(net, line, route);
                if (report.hasIssues()) {
                    reports.add(report);
                }
            }
            return reports;
        }

        /** Applies the dialog decisions as one undoable edit of all touched lines, then refreshes
         *  all views. Returns {repaired, deleted, stale}. */
        public int[] applyNetworkRouteDecisions(Map<TransitNetworkRouteCheck.RouteReport, TransitNetworkRouteCheckDialog.Decision> decisions) {
            // Validate first, before any edit or snapshot: routes whose line was changed or which
            // were deleted after the dialog was opened are counted as stale and skipped.
            Set<PtLine> affectedLines = new LinkedHashSet<>();
            // Insertion order is kept, so decisions are applied in the order they were given.
            Map<TransitNetworkRouteCheck.RouteReport, TransitNetworkRouteCheckDialog.Decision> valid = new LinkedHashMap<>();
            int skipped = 0;
            for (Map.Entry<TransitNetworkRouteCheck.RouteReport, TransitNetworkRouteCheckDialog.Decision> entry : decisions.entrySet()) {
                TransitNetworkRouteCheck.RouteReport r = entry.getKey();
                // Ignored routes are neither counted nor changed.
                if (entry.getValue() == TransitNetworkRouteCheckDialog.Decision.IGNORE) {
                    continue;
                }
                PtLine line = transitManager.findParentLine(r.getRoute().getId());
                // A route is stale when its line is gone or no longer holds that very route
                // object, for instance after a deletion or a restore of the line's state. Stale
                // routes are counted but not changed.
                if (line == null || line.getRoutes().get(r.getRoute().getId()) != r.getRoute()) {
                    skipped++;
                    continue;
                }
                // A repair requested for a route that cannot be repaired is dropped without being
                // counted.
                if (entry.getValue() == TransitNetworkRouteCheckDialog.Decision.REPAIR && !r.isRepairable()) {
                    continue;
                }
                affectedLines.add(line);
                valid.put(r, entry.getValue());
            }
            // With nothing to do, no undo record is made and only the stale count is returned.
            if (valid.isEmpty()) {
                return new int[] { 0, 0, skipped };
            }
            // one undo snapshot for everything that follows
            getURM().recordTransitLinesStateBeforeEdit(new ArrayList<>(affectedLines), transitManager);
            // One record covers every touched line, so a single undo reverses all the decisions.
            markUnsavedChange();
            int repaired = 0;
            int deleted = 0;
            for (Map.Entry<TransitNetworkRouteCheck.RouteReport, TransitNetworkRouteCheckDialog.Decision> entry : valid.entrySet()) {
                TransitNetworkRouteCheck.RouteReport r = entry.getKey();
                if (entry.getValue() == TransitNetworkRouteCheckDialog.Decision.DELETE) {
                    if (transitManager.removeTransitRoute(r.getRoute().getId())) {
                        deleted++;
                    }
                } else {
                    // Only a non-null result counts as repaired.
                    if (transitManager.replaceNetworkRoute(r.getRoute().getId(), r.getRepairedSequence()) != null) {
                        repaired++;
                    }
                }
            }
            linesTableModel.refresh();
            updateRoutesForSelectedLine();
            if (networkPanel != null) {
                networkPanel.getSelectionModel().clearSelection();
                if (networkPanel.getAppReference() != null) {
                    networkPanel.getAppReference().rebuildLayerControls();
                }
                networkPanel.onDataChanged();
            }
            // Example: IGNORE on R1, DELETE on R2 whose line has since been removed, and a
            // successful REPAIR on R3 give {1, 0, 1}.
            return new int[] { repaired, deleted, skipped };
        }

        /** Map view action: selects the route's links (old or repaired sequence) and its stops on
         *  the network map and zooms to them. */
        private void showCheckedRouteOnMap(TransitNetworkRouteCheck.RouteReport report, boolean repaired) {
            Network net = scheduleNetwork();
            if (net == null || networkPanel == null) {
                return;
            }
            // The old or the repaired link sequence, as the dialog asks.
            List<Id<Link>> sequence = repaired ? report.getRepairedSequence() : report.getOldSequence();
            networkPanel.getSelectionModel().clearSelection();
            Envelope envelope = new Envelope();
            // Links not in the network are skipped. Each link that is shown extends the zoom box
            // by both of its end nodes.
            for (Id<Link> id : sequence) {
                Link link = net.getLinks().get(id);
                if (link == null) {
                    continue;
                }
                networkPanel.getSelectionModel().addLinkToSelection(link);
                envelope.expandToInclude(link.getFromNode().getCoord().getX(), link.getFromNode().getCoord().getY());
                envelope.expandToInclude(link.getToNode().getCoord().getX(), link.getToNode().getCoord().getY());
            }
            // The route's stops are added as well, so the user can see whether they lie on the
            // links.
            for (PtRouteStop stop : report.getRoute().getPtRouteStops()) {
                PtStopFacility f = stop.getPtStopFacility();
                if (f == null) {
                    continue;
                }
                networkPanel.getSelectionModel().addStopFacilityToSelection(f);
                if (f.getCoord() != null) {
                    envelope.expandToInclude(f.getCoord().getX(), f.getCoord().getY());
                }
            }
            if (!envelope.isNull()) {
                networkPanel.zoomToMatsimEnvelope(envelope);
            }
            networkPanel.getSelectionModel().notifyListener();
            networkPanel.repaint();
        }

        /**
         * Deletes the selected stops from every route schedule through applyStopFacilityDeletion,
         * after a confirmation stating that the vehicle paths stay unchanged.
         */
        private void removeSelectedStopsAction(ActionEvent e) {
            int[] selectedViewRows = allStopsTable.getSelectedRows();
            if (selectedViewRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more stops to remove from the table.", "No Selection", JOptionPane.WARNING_MESSAGE);
                return;
            }

            List<Id<PtStopFacility>> stopsToDeleteList = new ArrayList<>();
            for (int viewRow : selectedViewRows) {
                int modelRow = allStopsTable.convertRowIndexToModel(viewRow);
                stopsToDeleteList.add(this.allStopsTableModel.getStopAt(modelRow).getId());
            }

            int choice = JOptionPane.showConfirmDialog(this,
                    "Delete " + stopsToDeleteList.size() + " stop(s)?\n\n" +
                            "This will remove the stops from all route schedules but will NOT change the physical vehicle paths.\n" +
                            "Vehicles will pass through the old stop locations without stopping.",
                    "Confirm Fast Deletion",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);

            if (choice == JOptionPane.YES_OPTION) {
                // A set removes duplicates before the deletion.
                Set<Id<PtStopFacility>> stopsToDeleteSet = new HashSet<>(stopsToDeleteList);
                applyStopFacilityDeletion(stopsToDeleteSet);
                JOptionPane.showMessageDialog(this, stopsToDeleteSet.size() + " stops were removed from schedules.", "Operation Complete", JOptionPane.INFORMATION_MESSAGE);
            }
        }

        /**
         * Adds or overwrites a stop attribute on the selected stops or, after confirmation, on
         * every stop, with the same typed dialog and the same undo recording as for lines.
         */
        private void addStopAttributeAction(ActionEvent e) {
            List<String> existingKeys = this.allStopsTableModel.getAttributeColumnKeys();
            // typed attribute dialog for stops
            DialogNewAttribute.Result input = DialogNewAttribute.show(this, "Add/Edit Stop Attribute",
                    existingKeys, k -> existingKeys.contains(k)
                            ? EditorDialogTransit.stopAttributeColumnClasses.getOrDefault(k, String.class) : null,
                    true);
            if (input == null) {
                return;
            }
            String key = input.name();
            Object value = input.value();

            int[] selectedViewRows = allStopsTable.getSelectedRows();
            if (selectedViewRows.length > 0) {
                // --- LOGIC FOR SELECTED STOPS ---
                List<Object> affectedElements = new ArrayList<>();
                for (int viewRow : selectedViewRows) {
                    affectedElements.add(this.allStopsTableModel.getStopAt(allStopsTable.convertRowIndexToModel(viewRow)));
                }
                getURM().recordStateBeforeEdit(affectedElements);
                stopAttributeColumnClasses.put(key, input.type().javaClass());
                markUnsavedChange();

                for (int viewRow : selectedViewRows) {
                    int modelRow = allStopsTable.convertRowIndexToModel(viewRow);
                    PtStopFacility stop = this.allStopsTableModel.getStopAt(modelRow);
                    if (stop != null) {
                        stop.getAttributes().putAttribute(key, value);
                    }
                }
            } else {
                // --- LOGIC FOR NO SELECTION (BULK OPERATION) ---
                int choice = JOptionPane.showConfirmDialog(this,
                        "No stops are selected. Apply this attribute to all " + transitManager.getTransitSchedule().getFacilities().size() + " stops?",
                        "Confirm Bulk Edit",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE);

                if (choice == JOptionPane.YES_OPTION) {
                    getURM().recordStateBeforeEdit(transitManager.getTransitSchedule().getFacilities().values());
                    stopAttributeColumnClasses.put(key, input.type().javaClass());
                    markUnsavedChange();
                    for (PtStopFacility stop : transitManager.getTransitSchedule().getFacilities().values()) {
                        stop.getAttributes().putAttribute(key, value);
                    }
                }
            }

            // Refresh the table to show the new column and updated values.
            allStopsTableModel.refresh();
            refreshStopsOnMap();
        }

        private void removeStopAttributeAction(ActionEvent e) {
            // --- ACTION REQUIRES A SELECTION ---
            if (allStopsTable.getSelectedRowCount() == 0) {
                JOptionPane.showMessageDialog(this,
                        "Please select one or more stops to remove an attribute from.",
                        "No Selection",
                        JOptionPane.WARNING_MESSAGE);
                return;
            }

            // Unlike the line and route versions, this removal needs a selection and never applies
            // to all stops.
            List<String> attributeKeys = this.allStopsTableModel.getAttributeColumnKeys();
            if (attributeKeys.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        "There are no custom attributes to remove.",
                        "No Attributes",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            JComboBox<String> keyComboBox = new JComboBox<>(attributeKeys.toArray(new String[0]));
            int result = JOptionPane.showConfirmDialog(this, keyComboBox,
                    "Select Attribute to Remove from Selected Stops",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

            if (result == JOptionPane.OK_OPTION) {
                // All stops are recorded, although only the selected ones change.
                getURM().recordStateBeforeEdit(transitManager.getTransitSchedule().getFacilities().values());
                markUnsavedChange();
                
                String keyToRemove = (String) keyComboBox.getSelectedItem();
                if (keyToRemove == null) return;

                int[] selectedViewRows = allStopsTable.getSelectedRows();
                for (int viewRow : selectedViewRows) {
                    int modelRow = allStopsTable.convertRowIndexToModel(viewRow);
                    PtStopFacility stop = this.allStopsTableModel.getStopAt(modelRow);
                    if (stop != null) {
                        // Simply remove the element. If it doesn't exist, this does nothing.
                        stop.getAttributes().removeAttribute(keyToRemove);
                    }
                }
                allStopsTableModel.refresh();
                refreshStopsOnMap();
            }
        }

        /**
         * Pins the selected stops and replaces the map selection with every pinned stop of this
         * tab. It then centres or zooms on those stops and plays a position highlight.
         */
        private void showStopsOnMap() {
            int[] selectedViewRows = this.allStopsTable.getSelectedRows();
            if (selectedViewRows.length > 0) {
                for (int viewRow : selectedViewRows) {
                    int modelRow = allStopsTable.convertRowIndexToModel(viewRow);
                    PtStopFacility stop = allStopsTableModel.getStopAt(modelRow);
                    if (stop != null) checkedStopIds.add(stop.getId());
                }
                allStopsTable.repaint();
            }

            List<PtStopFacility> stopsToFocus = new ArrayList<>();
            // Only this tab's stop pins are put on the map; line, route and route-stop pins are
            // not added.
            networkPanel.getSelectionModel().clearSelection();

            for (Id<PtStopFacility> sId : checkedStopIds) {
                PtStopFacility stop = this.transitManager.getTransitSchedule().getFacilities().get(sId);
                if (stop != null) {
                    stopsToFocus.add(stop);
                    networkPanel.getSelectionModel().addStopFacilityToSelection(stop);
                }
            }

            if (stopsToFocus.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Please select at least one stop to show on the map.");
                return;
            }

            List<MStudioCoord> coordsToAnimate = new ArrayList<>();

            // Same rule as for route stops: centre on a single stop, otherwise zoom to the
            // bounding box.
            if (stopsToFocus.size() == 1) {
                networkPanel.centerOnCoord(stopsToFocus.get(0).getCoord());
                coordsToAnimate.add(stopsToFocus.get(0).getCoord());
            } else {
                Envelope envelope = new Envelope();
                for (PtStopFacility stop : stopsToFocus) {
                    if (stop.getCoord() != null) {
                        envelope.expandToInclude(stop.getCoord().getX(), stop.getCoord().getY());
                        coordsToAnimate.add(stop.getCoord());
                    }
                }
                if (!envelope.isNull()) {
                    // A box of zero size, from stops sharing one point, is widened by 500 map
                    // units on each side.
                    if (envelope.getWidth() == 0 && envelope.getHeight() == 0) {
                        envelope.expandBy(500);
                    }
                    networkPanel.zoomToMatsimEnvelope(envelope);
                }
            }

            networkPanel.getSelectionModel().notifyListener();
            networkPanel.playPositionHighlight(coordsToAnimate);
            networkPanel.repaint();

            if (parentFrame != null) {
                parentFrame.toFront();
                parentFrame.requestFocus();
            }
        }

        /**
         * Pins the selected routes, replaces the map selection with every pinned route of this
         * tab, and zooms to their bounds.
         */
        private void showRoutesOnMap() {
            int[] selectedViewRows = this.routesForLineTable.getSelectedRows();
            if (selectedViewRows.length > 0) {
                for (int viewRow : selectedViewRows) {
                    int modelRow = routesForLineTable.convertRowIndexToModel(viewRow);
                    PtRoute route = routesTableModel.getRouteAt(modelRow);
                    if (route != null) {
                        // ADD the ID when checked.
                        this.checkedRouteIds.add(route.getId());
                    }
                }
                // Repaint the whole table to show the updated full set of checkboxes.
                routesForLineTable.repaint();
            }

            List<PtRoute> routesToFocus = new ArrayList<>();
            networkPanel.getSelectionModel().clearSelection();

            for (Id<PtRoute> rId : this.checkedRouteIds) {
                // A pinned route is shown only while its parent line still holds its id.
                PtLine line = transitManager.findParentLine(rId);
                if (line != null && line.getRoutes().containsKey(rId)) {
                    PtRoute route = line.getRoutes().get(rId);
                    routesToFocus.add(route);
                    networkPanel.getSelectionModel().addTransitRouteToSelection(route, line);
                }
            }

            if (routesToFocus.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Please select at least one route to show on the map.");
                return;
            }

            Envelope envelope = new Envelope();
            List<MStudioCoord> coordsToAnimate = new ArrayList<>();

            for (PtRoute route : routesToFocus) {
                // Bounds come from the painter, in native coordinates, for the schedule's own
                // network. A route without bounds adds nothing to the zoom or to the animation.
                Rectangle2D bounds = networkPanel.getPainter().getRouteNativeBounds(route, transitManager.getNetwork());
                if (bounds != null) {
                    envelope.expandToInclude(bounds.getMinX(), bounds.getMinY());
                    envelope.expandToInclude(bounds.getMaxX(), bounds.getMaxY());

                    // Add all stops from the route to the animation list
                    for (PtRouteStop routeStop : route.getPtRouteStops()) {
                        coordsToAnimate.add(routeStop.getPtStopFacility().getCoord());
                    }
                }
            }

            // When no route had bounds there is no zoom, but the selection is still shown.
            if (!envelope.isNull()) {
                networkPanel.zoomToMatsimEnvelope(envelope);
            }

            networkPanel.getSelectionModel().notifyListener();
            networkPanel.playPositionHighlight(coordsToAnimate);
            networkPanel.repaint();

            if (parentFrame != null) {
                parentFrame.toFront();
                parentFrame.requestFocus();
            }
        }

        /**
         * Pins the selected lines, selects every route of every pinned line, and zooms to the
         * routes' bounds.
         */
        private void showLinesOnMap() {
            // First, add the currently selected table rows to the checked set
            int[] selectedViewRows = this.linesTable.getSelectedRows();
            if (selectedViewRows.length > 0) {
                for (int viewRow : selectedViewRows) {
                    int modelRow = linesTable.convertRowIndexToModel(viewRow);
                    PtLine line = linesTableModel.getLineAt(modelRow);
                    if (line != null) {
                        this.checkedLineIds.add(line.getId());
                    }
                }
                // Repaint to show the updated set of checkboxes immediately.
                linesTable.repaint();
            }

            // Now, build the list of focused objects based on the complete checkedLineIds set.
            List<PtLine> linesToFocus = new ArrayList<>();
            // The map selection is replaced, not extended.
            networkPanel.getSelectionModel().clearSelection();

            for (Id<PtLine> lId : this.checkedLineIds) {
                PtLine line = this.transitManager.getTransitSchedule().getPtLines().get(lId);
                if (line != null) {
                    linesToFocus.add(line);
                    for (PtRoute route : line.getRoutes().values()) {
                        networkPanel.getSelectionModel().addTransitRouteToSelection(route, line);
                    }
                }
            }

            if (linesToFocus.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Please select at least one line to show on the map.");
                return;
            }

            // Zoom and Animate using the full linesToFocus list.
            Envelope envelope = new Envelope();
            List<MStudioCoord> coordsToAnimate = new ArrayList<>();

            for (PtLine line : linesToFocus) {
                for (PtRoute route : line.getRoutes().values()) {
                    // Each route's bounds extend the zoom box, as in showRoutesOnMap. Routes
                    // without bounds add no stops to the animation.
                    Rectangle2D bounds = networkPanel.getPainter().getRouteNativeBounds(route, transitManager.getNetwork());
                    if (bounds != null) {
                        envelope.expandToInclude(bounds.getMinX(), bounds.getMinY());
                        envelope.expandToInclude(bounds.getMaxX(), bounds.getMaxY());

                        for (PtRouteStop routeStop : route.getPtRouteStops()) {
                            coordsToAnimate.add(routeStop.getPtStopFacility().getCoord());
                        }
                    }
                }
            }

            // When none of the routes had bounds the map is not zoomed, though the selection and
            // highlight still run.
            if (!envelope.isNull()) {
                networkPanel.zoomToMatsimEnvelope(envelope);
            }

            networkPanel.getSelectionModel().notifyListener();
            networkPanel.playPositionHighlight(coordsToAnimate);
            networkPanel.repaint();

            if (parentFrame != null) {
                parentFrame.toFront();
                parentFrame.requestFocus();
            }
        }
    }
}
