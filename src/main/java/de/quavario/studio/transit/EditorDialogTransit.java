package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.UndoRedoManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.table.TableRowSorter;

public class EditorDialogTransit extends JFrame implements QuavaRioGuiApp.DataChangeListener {

	private static final long serialVersionUID = 1L;
	private final JFrame parentFrame;
	private final QuavaRioPanel networkPanel;

	// One Lines & Routes / Stop Facilities / Route Stops editor set per
	// public-transport layer. With several layers they are shown as tabs;
	// a single layer's editor set is installed directly.
	private final JTabbedPane layerTabs = new JTabbedPane();
	private final List<LayerTab> tabs = new ArrayList<>();
	// The component currently installed in the Center — either layerTabs
	// or a single LayerTab.
	private Component installedCenter;

	public void markUnsavedChange() {
		hasUnsavedChanges = true;
	}
	UndoRedoManager getURM() {
		return networkPanel.getAppReference().getUndoRedoManager();
	}
	Object initialUndoMark;
	public boolean isBulkEditing = false; 
	boolean hasUnsavedChanges = false;
	private boolean isExternalRefresh = false;
	
	// Column classes of the attribute columns in the stop, line and route tables
	static final Map<String, Class<?>> stopAttributeColumnClasses = new HashMap<>();
	static final Map<String, Class<?>> lineAttributeColumnClasses = new HashMap<>();
	static final Map<String, Class<?>> routeAttributeColumnClasses = new HashMap<>();
	
	public EditorDialogTransit(JFrame parent, TransitManager transitManager, Network network, QuavaRioPanel networkPanel) {
		super("Transit Schedule Editor");
		this.parentFrame = parent;
		this.networkPanel = networkPanel;
                // The dialog registers as a listener here and unregisters in dispose. Every path
                // that closes the dialog goes through dispose.
                this.networkPanel.getAppReference().addDataChangeListener(this);
		// The undo mark captured at open time is what Cancel with revert rolls back to. Apply and
		// outside refreshes move it forward.
		this.initialUndoMark = this.getURM().getUndoMark();
		setSize(1000, 750);
		setLocationRelativeTo(parent);
		setLayout(new BorderLayout(10, 10));
		
		// The Lines & Routes / Stop Facilities / Route Stops editor set,
		// once per public-transport layer.
		rebuildLayerTabs();
		// This must come after rebuildLayerTabs, because selection depends on installedCenter
		// already being the tab pane.
		selectTabFor(transitManager);
		
		// Bottom Buttons
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
                JButton cancelButton = new JButton("Cancel");
                cancelButton.addActionListener(e -> cancelAndRestore());
                bottomPanel.add(cancelButton);
                
                JButton btnApply = new JButton("Apply");
                btnApply.addActionListener(e -> applyChanges());
                bottomPanel.add(btnApply);
		JButton closeButton = new JButton("OK");
		// OK closes without the confirmation prompt or reverting. Any edits stay applied.
		closeButton.addActionListener(e -> dispose());
		bottomPanel.add(closeButton);
		
		add(bottomPanel, BorderLayout.SOUTH);
		// Closing the window goes through cancelAndRestore, so the window close button behaves
		// like Cancel and can prompt about unsaved changes.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) { cancelAndRestore(); }
                });
                UIUtils.addCloseOnWShortcut(this);
                
	}
        
        /** Rebuild the set of layer tabs from Layer state. */
        private void rebuildLayerTabs() {
                tabs.clear();
                // Every LayerTab is recreated, so per-tab state such as pins, filters and table
                // selections does not survive a rebuild.
                for (TransitManager tm : Layer.inTabOrder(networkPanel.getTransitLayers())) {
                        tabs.add(new LayerTab(tm));
                }
                installLayerTabs();
        }

        /** Install the live tab set into the Center. */
        private void installLayerTabs() {
                // The old Center component is removed first. This matters when switching between
                // single-layer mode (a bare LayerTab) and the tab pane, so BorderLayout never
                // holds a stale component.
                if (installedCenter != null) {
                        remove(installedCenter);
                        installedCenter = null;
                }
                layerTabs.removeAll();
                // Exactly one layer is placed directly without a tab strip. Zero or several layers
                // use the tab pane, which is empty when there are no layers.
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
                revalidate();
                repaint();
        }

        /** How many per-layer tabs are currently open. */
        public int getLayerTabCount() { return tabs.size(); }

        /** Bring a layer's editor tab to the front (syncing the tab set to
         *  the live layers first). */
        public void showLayer(TransitManager tm) {
                syncLayerTabs();
                selectTabFor(tm);
        }

        private void selectTabFor(TransitManager tm) {
                // Selecting a tab only makes sense when the tab pane is installed. In single-layer
                // mode the one LayerTab sits directly in the Center and there is nothing to
                // select.
                if (tm == null || installedCenter != layerTabs) {
                        return;
                }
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
                List<TransitManager> current = Layer.inTabOrder(networkPanel.getTransitLayers());
                // The comparison is by identity and in order. It only counts as the same tab set
                // if the same TransitManager objects appear in the same tab order.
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
                        // The focused layer is captured before the rebuild, because rebuilding
                        // recreates every LayerTab and resets the tab selection.
                        LayerTab visible = currentTab();
                        TransitManager focus = visible != null ? visible.transitManager : null;
                        rebuildLayerTabs();
                        // If the previously shown layer still exists it stays in front. Otherwise
                        // the panel's edit layer is shown.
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
                LayerTab target = null;
                for (LayerTab lt : tabs) {
                        List<PtStopFacility> stops = new ArrayList<>();
                        List<PtLine> lines = new ArrayList<>();
                        if (selectedStops != null) {
                                for (PtStopFacility s : selectedStops) {
                                        // Membership is tested by identity against this layer's
                                        // own facility map, not by id alone. A stop from another
                                        // layer that happens to share an id is therefore routed
                                        // only to the layer that owns that exact object.
                                        if (lt.transitManager.getTransitSchedule().getFacilities().get(s.getId()) == s) {
                                                stops.add(s);
                                        }
                                }
                        }
                        if (selectedLines != null) {
                                for (PtLine l : selectedLines) {
                                        // Lines use the same identity test as stops, so equal line
                                        // ids in two layers never cross over.
                                        if (lt.transitManager.getTransitSchedule().getPtLines().get(l.getId()) == l) {
                                                lines.add(l);
                                        }
                                }
                        }
                        // A layer with nothing selected has its pins cleared rather than left
                        // alone. The map selection therefore replaces earlier pins in every tab,
                        // not just in the tabs that matched.
                        if (stops.isEmpty() && lines.isEmpty()) {
                                lt.clearPins();
                        } else {
                                lt.setSelectedElements(stops, lines, addToChecked);
                                if (target == null) target = lt;
                        }
                }
                // Pins are updated for every tab first, then the first tab that received any
                // selected element is brought to the front. With a single layer no tab pane is
                // installed, so nothing is switched.
                if (target != null && installedCenter == layerTabs) {
                        layerTabs.setSelectedComponent(target);
                }
        }

        @Override
        public void onDataChanged() {
                // While this flag is set, the table-model listeners do not mark the dialog dirty.
                // Refreshes caused by outside data changes therefore never count as user edits.
                // The finally block resets the flag even if a refresh throws.
                isExternalRefresh = true; // Start protection
                try {
                        // With no pending edits, the revert point moves forward to the current
                        // undo mark. Cancel then only undoes edits made in this dialog after the
                        // outside change, not the outside change itself.
                        if (!hasUnsavedChanges) {
                                this.initialUndoMark = this.getURM().getUndoMark();
                        }
                        // Tabs are reconciled before the per-tab refresh, so newly added layers
                        // are refreshed too and removed layers are not touched.
                        syncLayerTabs();
                        for (LayerTab lt : tabs) {
                                lt.refreshNetwork();
                                if (lt.allStopsTableModel != null) {
                                        lt.allStopsTableModel.refresh();
                                }
                                if (lt.linesTableModel != null) {
                                        lt.linesTableModel.refresh();
                                }
                                if (lt.routeStopsTableModel != null) {
                                        // The Route Stops model refreshes only when its tab is
                                        // shown. Hidden tabs defer that work until they become
                                        // visible.
                                        lt.routeStopsTableModel.refreshWhenShown();
                                }
                                lt.updateRoutesForSelectedLine();
                        }
                } finally {
                        isExternalRefresh = false; // Always reset
                }
        }
        /** Rebuild the main map selection from the union of every layer tab's
         *  pins. */
        public void syncSelectionToMap() {
                // Dialog-safe: there can be no network panel or selection model —
                // skip the sync instead of throwing NPE.
                if (networkPanel == null || networkPanel.getSelectionModel() == null) return;
                // The selection is cleared and rebuilt from all tabs' pins, so pins removed in any
                // tab also disappear from the map. Listeners are notified once, after every tab
                // has added its pins.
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
                LayerTab lt = currentTab();
                // With no tabs at all, this falls back to the panel's edit layer rather than
                // returning null.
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
                // With no tab, zero counts are reported and nothing is cleaned.
                return lt != null ? lt.cleanOrphanedTransferTimes() : new int[] {0, 0};
        }

        public boolean renameLineOnShownTab(Id<PtLine> oldLineId, Id<PtLine> newLineId) {
                LayerTab lt = currentTab();
                return lt != null && lt.renameLine(oldLineId, newLineId);
        }

        /** The shown tab: the focused one when not running in single-layer mode. */
        private LayerTab currentTab() {
                if (installedCenter == layerTabs) {
                        Component c = layerTabs.getSelectedComponent();
                        if (c instanceof LayerTab) {
                                return (LayerTab) c;
                        }
                }
                // When the tab pane is not installed, this falls back to the first tab, which is
                // the only one in single-layer mode. It returns null only when there are no
                // layers.
                return tabs.isEmpty() ? null : tabs.get(0);
        }

        private void applyChanges() {
                // Ensure cellEditors have stopped
                for(LayerTab lt : tabs) {
                        if (lt.allStopsTable != null && lt.allStopsTable.isEditing()) lt.allStopsTable.getCellEditor().stopCellEditing();
                        if (lt.linesTable != null && lt.linesTable.isEditing()) lt.linesTable.getCellEditor().stopCellEditing();
                        if (lt.routesForLineTable != null && lt.routesForLineTable.isEditing()) lt.routesForLineTable.getCellEditor().stopCellEditing();
                }

                // Apply does not write anything itself, because edits go to the schedule as they
                // happen. It only clears the dirty flag and moves the revert point to the current
                // undo mark.
                this.hasUnsavedChanges = false;
                this.initialUndoMark = this.getURM().getUndoMark();
        }
	
        private void cancelAndRestore() {
                // With no unsaved edits the dialog closes straight away, without a prompt.
                if (!this.hasUnsavedChanges) {
                        this.dispose();
                        return;
                }

                MStudioTableUtils.CloseDecision decision = MStudioTableUtils.confirmUnsavedChanges(this);

                if (decision == MStudioTableUtils.CloseDecision.CANCEL) {
                        return; // Stay in the editor
                } else if (decision == MStudioTableUtils.CloseDecision.SAVE_AND_CLOSE) {
                        applyChanges();
                        this.dispose();
                } else {
                        // REVERT: Snap the schedule back to the last recorded undo mark
                        this.getURM().revertToMark(this.initialUndoMark);
                        this.dispose();
                }
        }

        @Override
        public void dispose() {
                // The listener is removed so a closed dialog stops receiving data-change
                // callbacks.
                this.networkPanel.getAppReference().removeDataChangeListener(this);
                super.dispose();
        }

        /**
         * One layer's full editor set — the Lines &amp; Routes, Stop
         * Facilities and Route Stops tabs.
         */
        public class LayerTab extends JPanel {
                private static final long serialVersionUID = 1L;

                private TransitManager transitManager;
                private Network network;

                private JTable allStopsTable;
                private AllStopsTableModel allStopsTableModel;
                private TableRowSorter<AllStopsTableModel> stopsSorter;
                private List<JTextField> stopColumnFilters;

                private JTable linesTable;
                private TransitLinesTableModel linesTableModel;
                private TableRowSorter<TransitLinesTableModel> linesSorter;
                private List<JTextField> lineColumnFilters;

                private JTable routesForLineTable;
                private RoutesForLineTableModel routesTableModel;

                private JTable routeStopsTable;
                private RouteStopsTableModel routeStopsTableModel;
                private TableRowSorter<RouteStopsTableModel> routeStopsSorter;
                private List<JTextField> routeStopColumnFilters;

                private JTabbedPane tabbedPane;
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
                        // If the schedule has no network of its own, the tab falls back to the
                        // panel's network. Validation code uses scheduleNetwork() instead, which
                        // has no fallback.
                        this.network = transitManager.getNetwork() != null ? transitManager.getNetwork() : networkPanel.getNetwork();

                        setLayout(new BorderLayout(10, 10));

                        // Create Components
                        tabbedPane = new JTabbedPane();
                        tabbedPane.addTab("Lines & Routes", createLinesAndRoutesPanel());
                        tabbedPane.addTab("Stop Facilities", createAllStopsPanel());
                        JPanel routeStopsPanel = createRouteStopsPanel();
                        tabbedPane.addTab("Route Stops", routeStopsPanel);

                        add(tabbedPane, BorderLayout.CENTER);

                        // The Route Stops model is only active while its tab is shown
                        tabbedPane.addChangeListener(e -> {
                                // The previous flag value is saved and restored instead of being
                                // cleared. A tab switch that happens during onDataChanged
                                // therefore does not end that refresh's protection early.
                                boolean wasExternal = isExternalRefresh; // Save current state
                                isExternalRefresh = true; // Suppress dirty marking
                                try {
                                        // Activating or deactivating the model can fire table
                                        // events; these are not user edits.
                                        routeStopsTableModel.setActive(tabbedPane.getSelectedComponent() == routeStopsPanel);
                                } finally {
                                        isExternalRefresh = wasExternal; // Restore original state
                                }
                        });
                        
                        // Any table event that is not part of an external refresh marks the dialog
                        // dirty. This is what makes Cancel offer the revert prompt.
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
                        List<Id<PtStopFacility>> invalid = new ArrayList<>();
                        Network scheduleNetwork = scheduleNetwork();
                        // With no network there is nothing to check against, so the result is
                        // empty rather than every stop being reported as invalid.
                        if (scheduleNetwork == null) return invalid;
                        for (PtStopFacility stop : transitManager.getTransitSchedule().getFacilities().values()) {
                                // A stop is invalid if it has a null link id or a link id that is
                                // missing from the schedule's own network.
                                boolean valid = stop.getLinkId() != null
                                        && scheduleNetwork.getLinks().get(stop.getLinkId()) != null;
                                if (!valid) invalid.add(stop.getId());
                        }
                        return invalid;
                }

                /** Shows an explanation and returns {@code true} if this schedule
                 *  has no network to check against — see {@link #namesNoNetwork()}. */
                private boolean refusesWithoutANetwork(String action) {
                        // This returns false without any UI when a network exists. The message is
                        // shown only in the refusal case.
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
				// The dialog is marked dirty even if nothing ends up being removed. The undo
				// record has already been pushed at that point.
				markUnsavedChange();
                        int removedFromEntries = 0;
                        int removedToEntries = 0;

                        Map<Id<PtStopFacility>, PtStopFacility> facilities =
                                transitManager.getTransitSchedule().getFacilities();
                        Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> transferTimes =
                                transitManager.getTransitSchedule().getMinimumTransferTimes();

                        // Snapshot the outer keys first so we never modify the map we're iterating directly.
                        Set<Id<PtStopFacility>> fromIds = new HashSet<>(transferTimes.keySet());
                        for (Id<PtStopFacility> fromId : fromIds) {
                                // When the from-stop is gone, its whole inner map goes with it.
                                // Those inner entries are counted only as one outer removal, not
                                // as inner removals.
                                if (!facilities.containsKey(fromId)) {
                                        transferTimes.remove(fromId);
                                        removedFromEntries++;
                                        continue; // nothing left of this entry to sweep for orphaned inner keys.
                                }

                                Map<Id<PtStopFacility>, Double> toMap = transferTimes.get(fromId);
                                // A key mapped to null is skipped and left in place.
                                if (toMap == null) continue;
                                Set<Id<PtStopFacility>> toIds = new HashSet<>(toMap.keySet());
                                for (Id<PtStopFacility> toId : toIds) {
                                        if (!facilities.containsKey(toId)) {
                                                toMap.remove(toId);
                                                removedToEntries++;
                                        }
                                }
                        }

                        // For example, if one missing from-stop and two missing to-stops under a
                        // surviving from-stop are removed, the result is {1, 2}.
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

                void setBulkEditing(boolean bulkEditing) {
                        EditorDialogTransit.this.isBulkEditing = bulkEditing;
                }

                /** Invalidates the map painter's cached stops so edits made here are repainted. */
                void refreshStopsOnMap() {
                        if (networkPanel != null && networkPanel.getPainter() != null) networkPanel.getPainter().invalidateStopCache();
                }

                /**
                 * The sets of checked (pinned) objects of this tab, used to rebuild the map selection.
                 */
                final Set<Id<PtStopFacility>> checkedStopIds = new HashSet<>();
                final Set<Id<PtLine>> checkedLineIds       = new HashSet<>();
                final Set<Id<PtRoute>> checkedRouteIds      = new HashSet<>();
                /**
                 * Route-stop pins are keyed as the route id and the stop id joined with "::".
                 * Route ids containing "::" would split incorrectly when read back.
                 */
                final Set<String> checkedRouteStopRowIds = new HashSet<>(); // "routeId::stopId"

                /** Keeps the Show on Map button enabled state in sync with the current table selections and checkbox presence. */
                public void refreshShowOnMapButtonStates() {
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
                                // Pins whose objects have since been deleted resolve to null and
                                // are skipped rather than removed from the pin set.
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
                                        // A checked line adds every one of its routes, including
                                        // routes that have no individual pin.
                                        for (PtRoute r : line.getRoutes().values()) {
                                                networkPanel.getSelectionModel().addTransitRouteToSelection(r, line);
                                        }
                                }
                        }

                        // Checked routes that do NOT belong to a fully-checked line
                        // (avoids adding the same route twice)
                        for (Id<PtRoute> rId : checkedRouteIds) {
                                PtLine line = transitManager.findParentLine(rId);
                                // Routes whose parent line is pinned are skipped because they were
                                // already added above. Routes with no parent line in this schedule
                                // are dropped.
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
                                String[] parts = rsKey.split("::");
                                // Keys without the separator are ignored. Any text after a second
                                // "::" is dropped, because only the first two parts are read.
                                if (parts.length < 2) continue;
                                Id<PtRoute> rId = Id.createId(parts[0], PtRoute.class);
                                Id<PtStopFacility> sId = Id.createId(parts[1], PtStopFacility.class);
                                PtLine ln = transitManager.findParentLine(rId);
                                // The route and the stop are added independently. If either has
                                // been deleted, the other is still selected.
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
                        return networkPanel.hasPublicTransitRunFor(transitManager);
                }

        }
}
