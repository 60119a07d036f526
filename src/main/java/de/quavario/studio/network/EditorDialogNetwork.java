/*
 * Provides a table editor for the nodes and links of the network layers the map panel reports,
 * with one LayerTab per layer and, inside each, a Nodes table and a Links table whose models read
 * and write the live Network objects directly. Every edit is recorded on the application's
 * UndoRedoManager: the frame keeps an undo mark from when it opened, Apply and OK move that mark
 * forward, and Cancel with discard reverts the stacks back to it. Pins are kept per tab as id sets
 * and copied into the map panel's SelectionModel so the map can highlight them. Changes made
 * elsewhere arrive through onDataChanged, which re-syncs the tab set and refreshes each table
 * model without counting as an unsaved edit of this frame. Long deletions and the network cleaning
 * run in SwingWorkers behind modal progress dialogs, and the table models are refreshed when the
 * worker finishes.
 */
package de.quavario.studio.network;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioCoord;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.network.TurnRestrictionsRegistry;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.DialogNewAttribute;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioIdInput;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.UndoRedoManager;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.transit.TransitManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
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
 * The frame registers itself as a DataChangeListener in the constructor and unregisters in
 * dispose, so the application can push outside changes into the open tables for as long as the
 * frame lives.
 */
public class EditorDialogNetwork extends JFrame implements QuavaRioGuiApp.DataChangeListener {
    private static final long serialVersionUID = 1L;
    /**
     * Owner window for the node viewer dialogs; it is also brought to the front after a "Show on
     * Map" zoom so the user sees the map.
     */
    private JFrame parentFrame;
    private QuavaRioPanel networkPanel;

    /**
     * One tab per visible network layer (a single network shows no tab
     * strip). Each tab owns its own Nodes/Links sub-tabs (and the per-tab
     * column filters) so a pin made on one network and its map highlight
     * stay on that network.
     */
    private final JTabbedPane layerTabs = new JTabbedPane();
    /**
     * Kept in the same order as the tab indices of layerTabs while the strip is shown;
     * selectTabFor and syncLayerTabs index both with the same i and rely on that order.
     */
    private final List<LayerTab> tabs = new ArrayList<>();
    /** Component currently occupying the center area (a {@link LayerTab}
     *  alone, or the {@code layerTabs} strip). */
    private Component installedCenter;

    /**
     * Column type per attribute name, shared by all editor instances and all layer tabs because
     * the maps are static; an attribute key therefore has one column class across all networks
     * once it has been set or guessed.
     */
    private static final Map<String, Class<?>> nodeAttributeColumnClasses = new HashMap<>();
    private static final Map<String, Class<?>> linkAttributeColumnClasses = new HashMap<>();
    
    /**
     * Undo position that Cancel with "discard" reverts to; anything recorded after it belongs to
     * this frame's edits.
     */
    private Object initialUndoMark;
    
    /**
     * Set by edits and by model events outside an external refresh, and cleared only by
     * applyChanges; cancelAndRestore reads it to decide whether to ask before closing.
     */
    private boolean hasUnsavedChanges = false;

    /**
     * True between beginFieldCalculatorEdit and endFieldCalculatorEdit, when the affected rows
     * were already recorded once, so setValueAt must not record one undo step per cell.
     */
    private boolean isBulkEditing = false;

    /** Marks the dialog as having unsaved changes without firing a table event. */
    private void markUnsavedChange() {
        hasUnsavedChanges = true;
    }
    
    /**
     * The manager is looked up through the panel's application reference on each call rather than
     * cached in a field.
     */
    private UndoRedoManager getURM() {
        return networkPanel.getAppReference().getUndoRedoManager();
    }
    
    /**
     * True only while onDataChanged refreshes the models, so the table model listeners registered
     * in the LayerTab constructor do not mistake that refresh for a user edit.
     */
    private boolean isExternalRefresh = false;

    /**
     * The order matters: the listener is registered and the undo mark captured before any tab
     * exists, so nothing the tabs do while being built can land before the mark.
     */
    public EditorDialogNetwork(JFrame parent, Network initialNetwork, QuavaRioPanel networkPanel) {
        super("Network Editor");
        this.parentFrame = parent;
        this.networkPanel = networkPanel;
        this.networkPanel.getAppReference().addDataChangeListener(this);
        // Everything already on the undo stack at this moment survives a later discard, because
        // revertToMark only goes back to here.
        this.initialUndoMark = getURM().getUndoMark();
        setSize(1200, 800);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        // Tabs must be built and installed before selectTabFor, which only acts once
        // installedCenter is the tab strip.
        rebuildLayerTabs();
        selectTabFor(initialNetwork);

        // Bottom control panel
        JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> cancelAndRestore());
        controlPanel.add(cancelButton);
        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(e -> applyChanges());
        controlPanel.add(applyButton);
        JButton okButton = new JButton("OK");
        // The edits are already in the network when OK is pressed; applyChanges only commits a
        // pending cell edit and moves the undo mark, so dispose afterwards keeps the changes.
        okButton.addActionListener(e -> { applyChanges(); dispose(); });
        controlPanel.add(okButton);
        add(controlPanel, BorderLayout.SOUTH);

        // Closing by the window decoration is routed to cancelAndRestore, which may ask the user
        // and revert; with the default close operation the frame would vanish without that prompt.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent e) { cancelAndRestore(); } });
        UIUtils.addCloseOnWShortcut(this);
    }

    /** (Re)creates one tab per visible network layer, preserving no
     *  per-table selection. A single network shows no tab strip. */
    private void rebuildLayerTabs() {
        // Dropping the old LayerTab objects also drops their pins, filter texts and sub-tab
        // selection; only syncLayerTabs avoids this by skipping the rebuild when nothing changed.
        tabs.clear();
        for (NetworkLayer nl : Layer.inTabOrder(networkPanel.getNetworkLayerObjects())) {
            tabs.add(new LayerTab(nl));
        }
        installLayerTabs();
    }

    /**
     * Swaps the component in the center area: the old one is removed first so BorderLayout never
     * holds two center components.
     */
    private void installLayerTabs() {
        if (installedCenter != null) {
            remove(installedCenter);
            installedCenter = null;
        }
        layerTabs.removeAll();
        // With exactly one tab the LayerTab itself fills the center and no strip is shown; with
        // zero or several tabs the strip is installed, which is empty for zero tabs.
        if (tabs.size() == 1) {
            installedCenter = tabs.get(0);
        } else {
            for (LayerTab tab : tabs) {
                layerTabs.addTab(tab.networkLayer.getDisplayName(), tab);
            }
            installedCenter = layerTabs;
        }
        if (installedCenter != null) {
            add(installedCenter, BorderLayout.CENTER);
        }
        // A component was removed and added after the frame was laid out, so revalidate is needed
        // to lay it out again and repaint to draw it.
        revalidate();
        repaint();
    }

    /**
     * Switches the editor to {@code networkLayer}'s tab and to the Nodes
     * (first tab) or Links (second tab) sub-tab.
     */
    public void showLayer(NetworkLayer networkLayer, boolean showNodesTab) {
        if (networkLayer == null) {
            return;
        }
        // Syncing first means a layer added since the last refresh already has a tab when the loop
        // looks for it.
        syncLayerTabs();
        for (LayerTab tab : tabs) {
            if (tab.networkLayer == networkLayer) {
                // In single-tab mode the LayerTab is not inside layerTabs, so selecting it there
                // would fail; only the sub-tab is switched then.
                if (installedCenter == layerTabs) {
                    layerTabs.setSelectedComponent(tab);
                }
                // Index 0 is Nodes and index 1 is Links, matching the order in which the LayerTab
                // constructor adds them.
                tab.tabbedPane.setSelectedIndex(showNodesTab ? 0 : 1);
                return;
            }
        }
    }

    /**
     * The network layer the currently selected tab belongs to, or
     * {@code null} while the editor shows nothing.
     */
    public NetworkLayer getShownLayer() {
        LayerTab tab = activeTab();
        return tab != null ? tab.networkLayer : null;
    }

    /**
     * The ids of pinned links of {@code networkLayer}'s table in this
     * editor (empty if the layer has no tab).
     */
    public Set<Id<Link>> pinnedLinkIdsIn(NetworkLayer networkLayer) {
        for (LayerTab tab : tabs) {
            if (tab.networkLayer == networkLayer) {
                // A copy is returned, so callers cannot change the pins of the tab through the
                // returned set.
                return new HashSet<>(tab.highlightedLinkIds);
            }
        }
        // Set.of() is immutable, so a caller that tries to add to the result for an unknown layer
        // gets an UnsupportedOperationException.
        return Set.of();
    }

    /** The links table of the currently shown layer tab. */
    public JTable getLinksTable() {
        LayerTab tab = activeTab();
        return tab != null ? tab.linksTable : null;
    }

    /** Shows the network change events of the currently shown layer's
     *  selected (or, failing that, pinned) links. */
    public void showChangeEventsOfSelectedLinks() {
        LayerTab tab = activeTab();
        if (tab != null) {
            tab.showChangeEventsOfSelectedLinks();
        }
    }

    /** Whether the currently shown layer tab is on its Nodes sub-tab. */
    public boolean isShowingNodes() {
        LayerTab tab = activeTab();
        return tab != null && tab.tabbedPane.getSelectedIndex() == 0;
    }

    /** Selects the tab of {@code initial} when several tabs are shown;
     *  otherwise the first tab stays selected. */
    private void selectTabFor(Network initial) {
        // With a single tab there is nothing to select, and with no initial network the first tab
        // stays in front.
        if (initial == null || installedCenter != layerTabs) {
            return;
        }
        for (int i = 0; i < tabs.size(); i++) {
            // Networks are compared by identity, so a different Network object with the same
            // content does not match.
            if (tabs.get(i).network == initial) {
                layerTabs.setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Keeps the tab set in sync with the visible network layers when it
     * changed. When the network set is unchanged only the tab titles are
     * refreshed, so existing tabs keep their per-table filters, highlight
     * state and sub-tab selection.
     */
    private void syncLayerTabs() {
        List<NetworkLayer> current = Layer.inTabOrder(networkPanel.getNetworkLayerObjects());
        // The tab set counts as unchanged only if the size matches and, position by position, both
        // the layer object and its current network are the same objects as when the tab was built.
        boolean unchanged = current.size() == tabs.size();
        if (unchanged) {
            for (int i = 0; i < current.size(); i++) {
                LayerTab tab = tabs.get(i);
                // A layer whose network object was replaced since its tab was built counts as a
                // change, because the tab still holds the old network in its final field.
                if (tab.networkLayer != current.get(i) || tab.network != current.get(i).getNetwork()) {
                    unchanged = false;
                    break;
                }
            }
        }
        if (!unchanged) {
            // A rebuild creates fresh tabs, so all pins, column filters and sub-tab selections are
            // lost; the early return skips the title refresh since new tabs already carry current
            // titles.
            rebuildLayerTabs();
            return;
        }
        // Titles are only kept in the strip; in single-tab mode no title is shown, so nothing
        // needs updating.
        if (installedCenter == layerTabs) {
            for (int i = 0; i < tabs.size(); i++) {
                layerTabs.setTitleAt(i, tabs.get(i).networkLayer.getDisplayName());
            }
        }
    }

    /** The layer tab currently in front (the first tab when alone). */
    private LayerTab activeTab() {
        if (tabs.isEmpty()) {
            return null;
        }
        // The instanceof check guards against an empty strip, where getSelectedComponent returns
        // null.
        if (installedCenter == layerTabs && layerTabs.getSelectedComponent() instanceof LayerTab) {
            return (LayerTab) layerTabs.getSelectedComponent();
        }
        // Single-tab mode, or a strip without a LayerTab selected, falls back to the first tab.
        return tabs.get(0);
    }
    
    /** 
     * Adds the currently pinned (checked in the "Pinned" column) elements 
     * to the main map's SelectionModel and triggers a repaint to show the color. 
     */
    public void showPinnedElementsOnMap() {
        // Without a panel or selection model there is nowhere to show pins, so the call does
        // nothing.
        if (networkPanel == null || networkPanel.getSelectionModel() == null) return;
        
        // Clearing first and then adding the pins of all tabs makes the map selection equal to the
        // union of all tabs' pins, dropping any selection made elsewhere.
        networkPanel.getSelectionModel().clearSelection();
        
        for (LayerTab tab : tabs) {
            tab.addPinnedToSelection();
        }
        
        // Listeners are notified once after all tabs have added their pins, not once per element.
        networkPanel.getSelectionModel().notifyListener();
        // Force repaint of the map to apply the highlight colors
        networkPanel.repaint(); 
    }

    /**
     * Switches the visible layer tab to its links table and selects the
     * pinned rows there.
     */
    public void selectPinnedLinkRows() {
        LayerTab tab = activeTab();
        if (tab != null) {
            tab.selectPinnedLinkRows();
        }
    }

    public void setSelectedElements(List<Node> selectedNodes, List<Link> selectedLinks, boolean isSelectionToPin) {
        // Distributes a map selection over the tabs: each tab receives only the nodes and links
        // that belong to its own network, and then one matching tab is brought to the front.
        LayerTab firstTarget = null;
        LayerTab editTarget = null;
        // The layer currently being edited on the map is preferred as the tab to show when several
        // tabs match.
        NetworkLayer edit = networkPanel != null ? networkPanel.getEditNetworkLayer() : null;
        for (LayerTab tab : tabs) {
            List<Node> nodes = new ArrayList<>();
            List<Link> links = new ArrayList<>();
            if (selectedNodes != null) {
                for (Node n : selectedNodes) {
                    // The element must be the very object stored under its id in this tab's
                    // network, so a node of another network that merely shares the id is not
                    // taken.
                    if (tab.network.getNodes().get(n.getId()) == n) {
                        nodes.add(n);
                    }
                }
            }
            if (selectedLinks != null) {
                for (Link l : selectedLinks) {
                    if (tab.network.getLinks().get(l.getId()) == l) {
                        links.add(l);
                    }
                }
            }
            // A tab with no matching element is skipped entirely, so its existing pins stay
            // untouched.
            if (nodes.isEmpty() && links.isEmpty()) {
                continue;
            }
            tab.setSelectedElements(nodes, links, isSelectionToPin);
            if (firstTarget == null) {
                firstTarget = tab;
            }
            if (editTarget == null && tab.networkLayer == edit) {
                editTarget = tab;
            }
        }
        // Land on the edit layer's tab if it matched; otherwise on the
        // first matching one.
        LayerTab target = editTarget != null ? editTarget : firstTarget;
        if (target != null && installedCenter == layerTabs) {
            layerTabs.setSelectedComponent(target);
        }
    }

    @Override
    public void onDataChanged() {
        // Set before any refresh so the table model listeners ignore the events these refreshes
        // fire.
        isExternalRefresh = true;
        try {
            // With no pending edits of this frame the mark moves forward, so a later discard does
            // not undo changes that came from outside; with pending edits the old mark is kept so
            // the frame's own work stays revertible.
            if (!hasUnsavedChanges) {
                this.initialUndoMark = getURM().getUndoMark();
            }
            // Tabs are synced before the refresh so that refresh reaches tabs of newly added
            // layers and skips tabs of layers that are gone.
            syncLayerTabs();
            for (LayerTab tab : tabs) {
                // Null checks allow for a tab whose model was not created; both models are built
                // in the LayerTab constructor.
                if (tab.nodesTableModel != null) tab.nodesTableModel.refresh();
                if (tab.linksTableModel != null) tab.linksTableModel.refresh();
            }
        } finally {
            // The finally block resets the flag even if a refresh throws, otherwise all later user
            // edits would be ignored by the unsaved-change listeners.
            isExternalRefresh = false;
        }
    }

    /**
     * Stopping an active cell editor pushes its pending text into the model (and onto the undo
     * stack) before the new mark is taken, so that edit counts as applied rather than discardable.
     */
    private void applyChanges() {
        for (LayerTab tab : tabs) {
            if (tab.nodesTable != null && tab.nodesTable.isEditing()) tab.nodesTable.getCellEditor().stopCellEditing();
            if (tab.linksTable != null && tab.linksTable.isEditing()) tab.linksTable.getCellEditor().stopCellEditing();
        }
        this.hasUnsavedChanges = false;
        // After this, a discard on Cancel reverts only edits made after this Apply.
        this.initialUndoMark = getURM().getUndoMark();
    }

    /**
     * Without unsaved changes the frame closes at once; otherwise the user chooses between keeping
     * the frame open, applying, or discarding.
     */
    private void cancelAndRestore() {
        if (!hasUnsavedChanges) {
            dispose();
            return;
        }
        // CANCEL keeps the frame open and changes nothing.
        MStudioTableUtils.CloseDecision decision = MStudioTableUtils.confirmUnsavedChanges(this);
        if (decision == MStudioTableUtils.CloseDecision.CANCEL) {
            return;
        }
        if (decision == MStudioTableUtils.CloseDecision.SAVE_AND_CLOSE) {
            applyChanges();
            dispose();
            return;
        }
        // DISCARD: undo only what this dialog did, leaving earlier work on the stacks.
        getURM().revertToMark(initialUndoMark);
        dispose();
    }

    /**
     * Every close path (OK, Cancel, the window close button through cancelAndRestore) ends here,
     * so this is where the pins are cleared and the listener is removed.
     */
    @Override
    public void dispose() {
        // Clear the pin state of all tabs
        for (LayerTab tab : tabs) {
            // Clears the pin id sets and repaints the tables; the map panel's selection model is
            // not touched here.
            tab.resetNodeHighlightState();
            tab.resetLinkHighlightState();
        }
        // Removing the listener stops the application from calling onDataChanged on a disposed
        // frame.
        networkPanel.getAppReference().removeDataChangeListener(this);
        super.dispose();
    }

    /**
     * The Nodes/Links sub-tabs for one network layer, with their own
     * tables, filters, and highlight (pin) state.
     */
    private class LayerTab extends JPanel {
        private static final long serialVersionUID = 1L;

        /**
         * The layer object identifies the tab in showLayer, pinnedLinkIdsIn and
         * setSelectedElements, all of which compare it by identity.
         */
        private final NetworkLayer networkLayer;
        /**
         * Captured once; syncLayerTabs compares it with the layer's current network to notice when
         * the layer got a new network and the tab must be rebuilt.
         */
        private final Network network;

        /**
         * The node and link table fields are set by createNodesPanel and createLinksPanel during
         * construction and are not replaced afterwards.
         */
        private JTable nodesTable;
        private NodesTableModel nodesTableModel;
        private TableRowSorter<NodesTableModel> nodesSorter;
        private List<JTextField> nodeColumnFilters;

        private JTable linksTable;
        private LinksTableModel linksTableModel;
        private TableRowSorter<LinksTableModel> linksSorter;
        private List<JTextField> linkColumnFilters;

        /**
         * Index 0 holds the Nodes panel and index 1 the Links panel.
         */
        private JTabbedPane tabbedPane;

        /**
         * Pin state, kept by id rather than row so it survives table refreshes and re-sorting; the
         * models' checkbox column reads and writes these sets.
         */
        private Set<Id<Node>> highlightedNodeIds = new HashSet<>();
        private Set<Id<Link>> highlightedLinkIds = new HashSet<>();

        /**
         * The panels must be created before the listeners below because createNodesPanel and
         * createLinksPanel are what assign nodesTableModel and linksTableModel.
         */
        LayerTab(NetworkLayer networkLayer) {
            super(new BorderLayout());
            this.networkLayer = networkLayer;
            this.network = networkLayer.getNetwork();

            tabbedPane = new JTabbedPane();
            // The models already ran their first refresh inside their constructors, so the
            // listeners added below never see that initial load as an edit.
            tabbedPane.addTab("Nodes", createNodesPanel());
            tabbedPane.addTab("Links", createLinksPanel());
            // Any model event fired outside onDataChanged counts as an unsaved change, including
            // the refreshes that the editor's own actions trigger and the row update fired when a
            // pin checkbox is toggled.
            nodesTableModel.addTableModelListener(e -> {
                if (!isExternalRefresh) {
                    hasUnsavedChanges = true;
                }
            });

            linksTableModel.addTableModelListener(e -> {
                if (!isExternalRefresh) {
                    hasUnsavedChanges = true;
                }
            });
            add(tabbedPane, BorderLayout.CENTER);
        }

        /**
         * Replaces the map selection with this tab's pins only; pins of other tabs leave the map
         * selection until showPinnedElementsOnMap adds all tabs again.
         */
        private void syncSelectionToMap() {
            if (networkPanel == null || networkPanel.getSelectionModel() == null) return;
            
            networkPanel.getSelectionModel().clearSelection();
            addPinnedToSelection();
            networkPanel.getSelectionModel().notifyListener();
            networkPanel.repaint();
        }

        /**
         * Pinned ids whose element no longer exists in the network, for example after a deletion,
         * are skipped rather than added as null.
         */
        private void addPinnedToSelection() {
            if (networkPanel == null || networkPanel.getSelectionModel() == null) return;
            
            for (Id<Node> nId : highlightedNodeIds) {
                Node n = network.getNodes().get(nId);
                if (n != null) networkPanel.getSelectionModel().addNodeToSelection(n);
            }
            for (Id<Link> lId : highlightedLinkIds) {
                Link l = network.getLinks().get(lId);
                if (l != null) networkPanel.getSelectionModel().addLinkToSelection(l);
            }
        }
        
        /**
         * Switches to the Links sub-tab and selects all rows where the
         * "Pinned" checkbox is true (from the ID column to the last column).
         */
        public void selectPinnedLinkRows() {
            // The tables exist once the constructor has run; the check only guards a call during
            // construction.
            if (linksTable == null || tabbedPane == null) return;
            
            // Index 1 is the Links sub-tab, so the user sees the rows being selected.
            tabbedPane.setSelectedIndex(1);

            linksTable.clearSelection();
            
            // The last view column is the right edge of the selection; with fewer than two columns
            // there is no range from column 1, so nothing is selected.
            int pinnedViewCol = linksTable.getColumnCount() - 1;
            if (pinnedViewCol < 1) return;
                        
            // The pin state is per model row, so each view row is converted before asking, which
            // keeps the selection right under sorting and filtering.
            for (int i = 0; i < linksTable.getRowCount(); i++) {
                int modelRow = linksTable.convertRowIndexToModel(i);
                if (linksTableModel.isRowChecked(modelRow)) {
                    linksTable.addRowSelectionInterval(i, i);
                    // Each pinned row adds the same column range from 1 to the last column, so the
                    // selection covers those cells of every pinned row and leaves column 0 out of
                    // the range.
                    linksTable.addColumnSelectionInterval(1, pinnedViewCol);
                }
            }
        }
        
        /**
         * Also used by dispose and by setSelectedElements, which clear pins before adding new
         * ones.
         */
        private void resetNodeHighlightState() {
            highlightedNodeIds.clear();
            if (nodesTable != null) nodesTable.repaint();
        }
        
        private void resetLinkHighlightState() {
            highlightedLinkIds.clear();
            if (linksTable != null) linksTable.repaint();
        }
        
        /**
         * Does nothing when both lists are empty or null, so an empty map selection leaves
         * existing pins alone.
         */
        public void setSelectedElements(List<Node> selectedNodes, List<Link> selectedLinks, boolean isSelectionToPin) {
            boolean nodesFocused = selectedNodes != null && !selectedNodes.isEmpty();
            boolean linksFocused = selectedLinks != null && !selectedLinks.isEmpty();
            if (!nodesFocused && !linksFocused) return;

            // Both pin sets are cleared even if only nodes or only links were given, so pins of
            // the other kind do not linger from an earlier selection.
            resetNodeHighlightState();
            resetLinkHighlightState();

            // Without isSelectionToPin the pins are cleared and only the sub-tab switch below
            // happens.
            if (isSelectionToPin) {
                if (nodesFocused) {
                    highlightedNodeIds.addAll(selectedNodes.stream().map(Node::getId).collect(Collectors.toSet()));
                    // The pin column has class Boolean, which is Comparable with false before
                    // true, so a descending sort puts the pinned rows first.
                    nodesSorter.setSortKeys(java.util.List.of(new RowSorter.SortKey(NodesTableModel.COL_SELECTED, SortOrder.DESCENDING)));
                    // Setting sort keys already sorts; the explicit sort makes the order current
                    // before the repaint below.
                    nodesSorter.sort();
                }
                if (linksFocused) {
                    highlightedLinkIds.addAll(selectedLinks.stream().map(Link::getId).collect(Collectors.toSet()));
                    linksSorter.setSortKeys(java.util.List.of(new RowSorter.SortKey(LinksTableModel.COL_SELECTED, SortOrder.DESCENDING)));
                    linksSorter.sort();
                }
            }

            if (nodesTable != null) nodesTable.repaint();
            if (linksTable != null) linksTable.repaint();
            
            // The sub-tab changes only when exactly one kind was given; with both nodes and links
            // the current sub-tab stays.
            if (nodesFocused && !linksFocused) {
                tabbedPane.setSelectedIndex(0);
            } else if (!nodesFocused && linksFocused) {
                tabbedPane.setSelectedIndex(1);
            }
        }

        /**
         * Makes each filter field exactly as wide as the view column above which it sits, at a
         * fixed height of 24 pixels; it does nothing while the number of fields and columns
         * differs, for example between a structure change and the filter panel rebuild.
         */
        private void syncFilterWidths(JTable table, List<JTextField> filters) {
            if (table.getColumnCount() != filters.size() || table.getTableHeader() == null) return;

            int h = 24;
            for (int i = 0; i < table.getColumnCount(); i++) {
                int w = table.getColumnModel().getColumn(i).getWidth();
                JTextField filter = filters.get(i);
                // Minimum, preferred and maximum size are all set to the same value so the layout
                // cannot stretch or shrink a field away from its column width.
                Dimension d = new Dimension(w, h);
                filter.setMinimumSize(d);
                filter.setPreferredSize(d);
                filter.setMaximumSize(d);
            }
            // Assumes all filter fields sit in one JPanel, the filter panel built by
            // rebuildFilterPanel, and lays that panel out again with the new widths.
            JPanel filterPanel = (JPanel) filters.get(0).getParent();
            filterPanel.revalidate();
            filterPanel.repaint();
        }

        /**
         * Copies the selected cells as tab-separated text with one line per selected row, the
         * usual format for pasting into a spreadsheet; null values become empty text.
         */
        public static void copyTableSelectionToClipboard(JTable table) {
            int[] rows = table.getSelectedRows();
            int[] cols = table.getSelectedColumns();
            if (rows.length == 0 || cols.length == 0) return;

            StringBuilder sb = new StringBuilder();
            for (int row : rows) {
                for (int col : cols) {
                    Object value = table.getValueAt(row, col);
                    sb.append(value == null ? "" : value.toString());
                    // No tab follows the last selected column; for selected columns 1 and 3 a row
                    // gives "a\tb" followed by a newline.
                    if (col < cols[cols.length - 1]) sb.append("\t");
                }
                sb.append("\n");
            }
            StringSelection clip = new StringSelection(sb.toString());
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The same StringSelection serves as content and as clipboard owner.
            clipboard.setContents(clip, clip);
        }

        /**
         * Thin delegate so code in this tab can call the shared numeric filter builder without the
         * package prefix.
         */
        private RowFilter<Object, Object> createNumericFilter(String filterText, int columnIndex) {
            return de.quavario.studio.MStudioTableUtils.createNumericFilter(filterText, columnIndex);
        }
        /**
         * Builds the Nodes sub-tab: the table with its sorter, the per-column filter fields above
         * it, the listeners that keep the filters in step with the columns, and the action buttons
         * below.
         */
        private JPanel createNodesPanel() {
            JPanel panel = new JPanel(new BorderLayout(5, 5));
            nodesTableModel = new NodesTableModel(network, networkPanel);
            nodesTable = new JTable(nodesTableModel);
            // Auto-resize is off, so columns keep their own widths and the table scrolls
            // horizontally; the filter fields copy those widths.
            nodesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            nodesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            // Cell selection lets the user select rectangles of cells, which copy and paste work
            // on.
            nodesTable.setCellSelectionEnabled(true);
            de.quavario.studio.MStudioTableUtils.applyPinHeaderRenderer(nodesTable, NodesTableModel.COL_SELECTED, "Pinned");
            addRightClickApplyToSelectedListener(nodesTable);
            // The sorter is what the column filters and the pin-first sort in setSelectedElements
            // act on.
            nodesSorter = new TableRowSorter<>(nodesTableModel);
            nodesTable.setRowSorter(nodesSorter);

            de.quavario.studio.MStudioTableUtils.applySelectionRenderers(nodesTable);
            
            // Add Escape binding to clear all selections and checks
            de.quavario.studio.MStudioTableUtils.setupSelectionClearOnEscape(nodesTable);

            // Allow editing checkboxes with one click
            de.quavario.studio.MStudioTableUtils.setupImmediateCheckboxEdit(nodesTable);

            JPanel filterPanel = new JPanel();
            filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
            nodeColumnFilters = new ArrayList<>();
            
            DocumentListener filterListener = new DocumentListener() {
                public void insertUpdate(DocumentEvent e) { updateNodesFilter(); }
                public void removeUpdate(DocumentEvent e) { updateNodesFilter(); }
                public void changedUpdate(DocumentEvent e) { updateNodesFilter(); }
            };
            
            // Builds one filter field per current column; the same listener instance is passed
            // again on every rebuild so new fields trigger updateNodesFilter too.
            rebuildFilterPanel(filterPanel, nodesTable, nodesTableModel, nodeColumnFilters, filterListener);

            JScrollPane scrollPane = new JScrollPane(nodesTable);
            de.quavario.studio.MStudioTableUtils.installFilterHeader(scrollPane, nodesTable, filterPanel, nodeColumnFilters);

            panel.add(scrollPane, BorderLayout.CENTER);

            // Rebuild the filter panel when the column structure changes
            nodesTableModel.addTableModelListener(e -> {
                // Models notify listeners in reverse order of registration, so this listener runs
                // before the JTable has rebuilt its columns for a HEADER_ROW event; invokeLater
                // defers the filter rebuild until the new columns exist.
                if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    SwingUtilities.invokeLater(() -> {
                        rebuildFilterPanel(filterPanel, nodesTable, nodesTableModel, nodeColumnFilters, filterListener);
                        syncFilterWidths(nodesTable, nodeColumnFilters);
                    });
                }
            });
            
            // Keep filter widths in line with the column widths
            nodesTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
                public void columnAdded(TableColumnModelEvent e) {}
                public void columnRemoved(TableColumnModelEvent e) {}
                public void columnMoved(TableColumnModelEvent e) {}
                // A margin change is fired while the user drags a column edge, so the filter
                // fields follow the new width during the drag.
                public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(nodesTable, nodeColumnFilters); }
                public void columnSelectionChanged(ListSelectionEvent e) {}
            });
            
            // Listen for sorting changes
            nodesSorter.addRowSorterListener(e -> {
                // After a sort the column widths are read again later on the event thread so the
                // fields match any column layout the sort caused.
                if (e.getType() == RowSorterEvent.Type.SORTED) SwingUtilities.invokeLater(() -> syncFilterWidths(nodesTable, nodeColumnFilters));
            });

            JPanel buttonPanel = de.quavario.studio.MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
            // Each action button gets its own ButtonUtils instance; the text is the button's label
            // or tooltip and the icon file names refer to bundled resources.
            JButton addNodeButton = new ButtonUtils().createActionButtonWithIcon("Add Node", "add.svg", 24);
            addNodeButton.addActionListener(e -> addNodeAction());
            JButton removeNodeButton = new ButtonUtils().createActionButtonWithIcon("Remove Selected Node(s)", "delete.svg", 24);
            removeNodeButton.addActionListener(e -> removeSelectedNodesAction());
            JButton addAttributeButton = new ButtonUtils().createActionButtonWithIcon("Add/Edit Attribute (optional: set value for selected rows)", "add_attribute.svg", 24);
            addAttributeButton.addActionListener(e -> addNodeAttributeAction());
            JButton removeAttributeButton = new ButtonUtils().createActionButtonWithIcon("Remove Attriubte", "remove_attribute.svg", 24);
            removeAttributeButton.addActionListener(e -> removeNodeAttributeAction());
            JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
            showOnMapButton.addActionListener(e -> showNodesOnMap());
            JButton selectPinnedButtonNodes = de.quavario.studio.MStudioTableUtils.createSelectPinnedButton();
            // The select-pinned button is wired to this table only; the pin sets are per tab.
            de.quavario.studio.MStudioTableUtils.bindSelectPinnedButton(selectPinnedButtonNodes, nodesTable);
            JButton removeUnusedNodesButton = new ButtonUtils().createActionButtonWithIcon("Remove nodes without links", "clean.svg", 24);
            removeUnusedNodesButton.addActionListener(e -> removeUnusedNodesAction());
            JButton nodeViewButton = new ButtonUtils().createActionButtonWithIcon("Open Detailed Node Viewer", "node_view.svg", 24);
            nodeViewButton.addActionListener(e -> showNodeViewAction());
            JButton btnShowInNodeFlow = new ButtonUtils().createActionButtonWithIcon("Show in Node Demand Flow Table", "node_flows.svg", 24);
            btnShowInNodeFlow.addActionListener(e -> showSelectedInNodeFlowTable());

            buttonPanel.add(addNodeButton);
            buttonPanel.add(removeNodeButton);
            buttonPanel.add(addAttributeButton);
            buttonPanel.add(removeAttributeButton);
            // The field calculator works on this table's model, which implements
            // FieldCalculatorModel so undo is recorded once for all affected rows.
            buttonPanel.add(de.quavario.studio.MStudioTableUtils.createFieldCalculatorButton(nodesTable));
            buttonPanel.add(showOnMapButton); 
            buttonPanel.add(selectPinnedButtonNodes);
            buttonPanel.add(removeUnusedNodesButton);
            buttonPanel.add(nodeViewButton);
            buttonPanel.add(btnShowInNodeFlow);
            panel.add(buttonPanel, BorderLayout.SOUTH);

            de.quavario.studio.MStudioTableUtils.setupColumnFormatMenu(nodesTable, NodesTableModel.BASE_COLUMN_NAMES.length);
            return panel;
        }

        /**
         * Sends the selected nodes of this layer's network to the node analysis table of the
         * application.
         */
        private void showSelectedInNodeFlowTable() {
            int[] selectedRows = nodesTable.getSelectedRows();
            if (selectedRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select at least one node.");
                return;
            }

            // Volumes only exist when this layer's events were analysed —
            // check before opening and give a clear hint instead of a
            // table that is empty for no obvious reason.
            if (!hasAnalysedRun()) {
                JOptionPane.showMessageDialog(this,
                        "No volume data found for " + networkLayer.getDisplayName()
                        + ". Make sure events are loaded with 'Analyze Link Volumes' enabled.",
                        "Missing Data", JOptionPane.WARNING_MESSAGE);
                return;
            }

            // A set keeps each node once even if the selection holds several cells of the same
            // row.
            Set<Id<Node>> selectedNodeIds = new HashSet<>();
            for (int row : selectedRows) {
                int modelRow = nodesTable.convertRowIndexToModel(row);
                // View rows are converted to model rows because the table may be sorted or
                // filtered.
                selectedNodeIds.add(nodesTableModel.getNodeAt(modelRow).getId());
            }

            if (networkPanel != null && networkPanel.getAppReference() != null) {
                networkPanel.getAppReference().showNodeAnalysisTableDialog(selectedNodeIds, network);
            } else {
                JOptionPane.showMessageDialog(this, "Could not locate application window.");
            }
        }

        /** True if an analysed event set belongs to this layer's network or to no network. */
        private boolean hasAnalysedRun() {
            // The first event set that has link volumes analysed and is bound to this network or
            // to none decides the result; events bound to another network are skipped.
            for (EventsProcessing ev : networkPanel.getEventsLayers()) {
                if (!ev.isLinkVolumesAnalyzed()) continue;
                Network bound = networkPanel.networkFor(ev);
                if (bound != null && bound != network) continue;
                return true;
            }
            return false;
        }

        /**
         * Same flow as the node flow table, for links: a selection is required, then an analysed
         * run, then the selected ids go to the link analysis table.
         */
        private void showSelectedInVolumeTable() {
            int[] selectedRows = linksTable.getSelectedRows();
            if (selectedRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select at least one link.");
                return;
            }

            // Volumes only exist when this layer's events were analysed —
            // check before opening and give a clear hint instead of a
            // table that is empty for no obvious reason.
            if (!hasAnalysedRun()) {
                JOptionPane.showMessageDialog(this,
                        "No volume data found for " + networkLayer.getDisplayName()
                        + ". Make sure events are loaded with 'Analyze Link Volumes' enabled.",
                        "Missing Data", JOptionPane.WARNING_MESSAGE);
                return;
            }

            Set<Id<Link>> selectedLinkIds = new HashSet<>();
            for (int row : selectedRows) {
                int modelRow = linksTable.convertRowIndexToModel(row);
                selectedLinkIds.add(linksTableModel.getLinkAt(modelRow).getId());
            }

            if (networkPanel != null && networkPanel.getAppReference() != null) {
                networkPanel.getAppReference().showLinkAnalysisTableDialog(selectedLinkIds, network);
            } else {
                JOptionPane.showMessageDialog(this, "Could not locate application window.");
            }
        }

        /** Shows the network change events of this layer's selected links. */
        void showChangeEventsOfSelectedLinks() {
            // LinkedHashSet keeps the ids in selection order and drops duplicate rows from
            // multi-cell selections.
            Set<String> linkIds = new LinkedHashSet<>();
            for (int selRow : linksTable.getSelectedRows()) {
                Link link = linksTableModel.getLinkAt(linksTable.convertRowIndexToModel(selRow));
                if (link != null) linkIds.add(link.getId().toString());
            }
            // Only when no row is selected are the pinned links used instead.
            if (linkIds.isEmpty()) {
                for (Id<Link> id : highlightedLinkIds) linkIds.add(id.toString());
            }
            if (linkIds.isEmpty()) {
                JOptionPane.showMessageDialog(EditorDialogNetwork.this,
                        "Select one or more links first.",
                        "Show Network Change Events", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // The ids are passed as strings together with this tab's layer, so the events shown
            // belong to this layer.
            networkPanel.getAppReference().showChangeEventsOfLinks(networkLayer, linkIds);
        }

        /**
         * Passes the selected Link objects themselves, not their ids, to the network comparison
         * table.
         */
        private void showSelectedInDiffTable() {
            int[] selectedRows = linksTable.getSelectedRows();
            if (selectedRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select at least one link.");
                return;
            }

            // The comparison data is checked before rows are collected, so nothing is built when
            // there is nothing to compare.
            if (!networkPanel.getNetworkComparisonManager().hasData()) {
                JOptionPane.showMessageDialog(this, "No network comparison data available.\nPlease run a comparison first.");
                return;
            }

            List<Link> selectedLinks = new ArrayList<>();
            for (int row : selectedRows) {
                int modelRow = linksTable.convertRowIndexToModel(row);
                selectedLinks.add(linksTableModel.getLinkAt(modelRow));
            }

            if (networkPanel != null && networkPanel.getAppReference() != null) {
                networkPanel.getAppReference().showNetworkComparisonTableDialog(selectedLinks);
            } else {
                JOptionPane.showMessageDialog(this, "Could not locate application window.");
            }
        }

        /**
         * Exactly one row must be selected because the viewer shows a single node.
         */
        private void showNodeViewAction() {
            if (nodesTable.getSelectedRowCount() != 1) {
                JOptionPane.showMessageDialog(this, "Please select exactly one node.", "Selection Required", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            int selectedRow = nodesTable.getSelectedRow();
            int modelRow = nodesTable.convertRowIndexToModel(selectedRow);
            Node selectedNode = nodesTableModel.getNodeAt(modelRow);

            // isApplied is read as soon as setVisible returns; when it reports true the editor
            // treats the viewer's work as an edit of this frame.
            DialogNodeView nodeViewDialog = new DialogNodeView(parentFrame, selectedNode, networkPanel);
            nodeViewDialog.setVisible(true);

            if(nodeViewDialog.isApplied()) {
                markUnsavedChange();
                // The links table is refreshed, because the changes made in the node viewer may
                // concern links rather than the node row itself.
                linksTableModel.refresh();
                networkPanel.onDataChanged();
            }
        }

        /**
         * Opens the node viewer on the selected link's to-node, the node the link ends at.
         */
        private void showLinksToNodeViewAction() {
            if (linksTable.getSelectedRowCount() != 1) {
                JOptionPane.showMessageDialog(this, "Please select exactly one link.", "Selection Required", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            int selectedRow = linksTable.getSelectedRow();
            int modelRow = linksTable.convertRowIndexToModel(selectedRow);
            Link selectedLink = linksTableModel.getLinkAt(modelRow);

            DialogNodeView nodeViewDialog = new DialogNodeView(parentFrame, selectedLink.getToNode(), networkPanel);
            nodeViewDialog.setVisible(true);

            if(nodeViewDialog.isApplied()) {
                markUnsavedChange();
                linksTableModel.refresh();
                networkPanel.onDataChanged();
            }
        }

        /**
         * A node counts as unused only when both its ingoing and outgoing link maps are empty; the
         * ids are collected first so the network is not changed while being streamed.
         */
        private void removeUnusedNodesAction() {
            List<Id<Node>> unusedNodeIds = network.getNodes().values().stream()
                    .filter(n -> n.getIngoingLinks().isEmpty() && n.getOutgoingLinks().isEmpty())
                    .map(Node::getId)
                    .collect(Collectors.toList());

            if (unusedNodeIds.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No nodes without links were found.", "Info", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            int confirm = JOptionPane.showConfirmDialog(this,
                    "Permanently delete " + unusedNodeIds.size() + " node(s) that are not connected to any links?",
                    "Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

            if (confirm == JOptionPane.YES_OPTION) {
                // The Node objects are collected before deletion, because afterwards the ids no
                // longer resolve in the network.
                List<Node> nodesToDelete = unusedNodeIds.stream()
                        .map(network.getNodes()::get)
                        .collect(Collectors.toList());

                // 1. Record for undo
                getURM().recordDeletion(nodesToDelete, null, null, null, null, null, null, null, null, null);
                
                // 2. Delete the nodes
                unusedNodeIds.forEach(network::removeNode);

                // The undo record above holds only the nodes; the slots for links, lines and the
                // other kinds are passed as null because nodes without links touch nothing else.
                markUnsavedChange();
                nodesTableModel.refresh();
                networkPanel.getSelectionModel().clearSelection();
                networkPanel.repaint();
                // Layer controls are rebuilt because the node count of the layer changed.
                networkPanel.getAppReference().rebuildLayerControls();
            }
        }

        /**
         * Adds a context menu on right click with the shared standard items, a Paste item, and,
         * over an editable cell, a bulk "set value" item for all selected rows.
         */
        private void addRightClickApplyToSelectedListener(JTable table) {
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (!SwingUtilities.isRightMouseButton(e)) return;

                    final int rightClickedRow = table.rowAtPoint(e.getPoint());
                    // Right-clicking an unselected row selects only that row; right-clicking
                    // inside the selection keeps the whole multi-row selection as the target.
                    if (rightClickedRow >= 0 && !table.isRowSelected(rightClickedRow)) {
                        table.setRowSelectionInterval(rightClickedRow, rightClickedRow);
                    }

                    final int[] finalSelectedRows = table.getSelectedRows();
                    // A right click below the last row on an empty selection shows no menu.
                    if (finalSelectedRows.length == 0) return;

                    JPopupMenu popupMenu = new JPopupMenu();
                    
                    int colAtPoint = table.columnAtPoint(e.getPoint());
                    // The clicked view column is stored on the menu as the client property
                    // "clickedColumn" for the shared menu items.
                    popupMenu.putClientProperty("clickedColumn", colAtPoint);
                    
                    de.quavario.studio.MStudioTableUtils.addStandardContextMenuItems(popupMenu, table);
                    
                    JMenuItem pasteItem = new JMenuItem("Paste");
                    pasteItem.addActionListener(ae -> {
                        // getSelectedRow and getSelectedColumn return the lowest selected indices,
                        // so the paste starts at the top-left cell of the selection.
                        int startRow = table.getSelectedRow();
                        int startCol = table.getSelectedColumn();
                        if (startRow == -1 || startCol == -1) {
                            return;
                        }
                        
                        try {
                            Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
                            String data = (String) cb.getData(DataFlavor.stringFlavor);
                            // Rows are separated by newlines and cells by tabs; for clipboard text
                            // "a\tb\nc" pasted at view cell (2,3), "a" goes to (2,3), "b" to (2,4)
                            // and "c" to (3,3).
                            String[] lines = data.split("\n");
                            
                            // The elements of all target rows that exist are recorded once before
                            // the paste, so a single undo step restores the whole pasted block.
                            List<Object> affectedElements = new ArrayList<>();
                            for (int i = 0; i < lines.length; i++) {
                                int targetRow = startRow + i;
                                // Lines that would fall below the last view row are dropped, both
                                // here and in the paste loop.
                                if (targetRow < table.getRowCount()) {
                                    int mRow = table.convertRowIndexToModel(targetRow);
                                    if (table.getModel() instanceof NodesTableModel) {
                                        affectedElements.add(((NodesTableModel) table.getModel()).getNodeAt(mRow));
                                    } else if (table.getModel() instanceof LinksTableModel) {
                                        affectedElements.add(((LinksTableModel) table.getModel()).getLinkAt(mRow));
                                    }
                                }
                            }
                            
                            if (!affectedElements.isEmpty()) {
                                getURM().recordStateBeforeEdit(affectedElements);
                                markUnsavedChange();
                            }
                            
                            try {
                                de.quavario.studio.MStudioTableUtils.executeBulkEdit(table, () -> {
                                    for (int i = 0; i < lines.length; i++) {
                                        String[] values = lines[i].split("\t");
                                        for (int j = 0; j < values.length; j++) {
                                            int targetRow = startRow + i;
                                            int targetCol = startCol + j;
                                            // Cells outside the table and cells that are not
                                            // editable, such as the id columns, are skipped
                                            // silently.
                                            if (targetRow < table.getRowCount() && targetCol < table.getColumnCount()) {
                                                if (table.isCellEditable(targetRow, targetCol)) {
                                                      // Model column 0 is the pin column, so its text is
                                                      // turned into a Boolean: "true" in any case pins the
                                                      // row, anything else unpins it.
                                                      Object pasteValue = table.convertColumnIndexToModel(targetCol) == 0 ? (Object) Boolean.valueOf(values[j].trim()) : values[j];
                                                      table.setValueAt(pasteValue, targetRow, targetCol);
                                                }
                                            }
                                        }
                                    }
                                });
                                // The link cache of the painter is invalidated and the panel
                                // notified so the map redraws pasted link values.
                                if (networkPanel != null) { networkPanel.getPainter().invalidateLinkCache(); networkPanel.onDataChanged(); }
                            } catch (Exception ex) { throw ex; }
                        } catch (Exception ex) {
                            // A clipboard without text, or any failure during the paste, is
                            // reported in a dialog instead of reaching the event thread.
                            JOptionPane.showMessageDialog(EditorDialogNetwork.this, "Error pasting data: " + ex.getMessage(), "Paste Error", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                    popupMenu.add(pasteItem);

                    // The "set value" item only appears when the clicked cell is editable, so it
                    // is never offered on the id columns.
                    int currentColAtPoint = table.columnAtPoint(e.getPoint());
                    if (currentColAtPoint >= 0 && table.isCellEditable(table.rowAtPoint(e.getPoint()), currentColAtPoint)) {
                        popupMenu.add(new JSeparator());

                        // The item text names the count, e.g. "Set value for selected 3
                        // link(s)...".
                        String itemType = (table.getModel() instanceof NodesTableModel) ? "node" : "link";
                        String menuText = String.format("Set value for selected %d %s(s)...", finalSelectedRows.length, itemType);

                        JMenuItem setValueItem = new JMenuItem(menuText);
                        setValueItem.addActionListener(ae -> {
                            String columnName = table.getColumnName(currentColAtPoint);
                            String inputText = JOptionPane.showInputDialog(EditorDialogNetwork.this,
                                String.format("Enter new value for column '%s' for %d items:", columnName, finalSelectedRows.length),
                                "Bulk Attribute Edit", JOptionPane.PLAIN_MESSAGE);

                            // A null result means the input dialog was cancelled; an empty string
                            // is still applied.
                            if (inputText == null) return;

                            AbstractTableModel model = (AbstractTableModel) table.getModel();
                            int modelCol = table.convertColumnIndexToModel(currentColAtPoint);
                            // The entered text is parsed once against the model column's class, so
                            // one bad number aborts the whole bulk edit before anything is
                            // recorded.
                            Class<?> colClass = model.getColumnClass(modelCol);

                            Object finalValue;
                            try {
                                if (colClass.equals(Boolean.class)) {
                                    // Boolean.parseBoolean never fails: "TRUE" gives true and any
                                    // other text gives false.
                                    finalValue = Boolean.parseBoolean(inputText);
                                } else if (colClass.equals(Double.class)) {
                                    finalValue = Double.parseDouble(inputText);
                                } else if (colClass.equals(Integer.class)) {
                                    finalValue = Integer.parseInt(inputText);
                                } else {
                                    finalValue = inputText;
                                }
                            } catch (NumberFormatException ex) {
                                JOptionPane.showMessageDialog(EditorDialogNetwork.this, "Invalid number format for this column.", "Error", JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                            
                            // All target rows are recorded before any is changed, so one undo step
                            // restores the whole bulk edit.
                            List<Object> affectedElements = new ArrayList<>();
                            for (int viewRow : finalSelectedRows) {
                                int modelRow = table.convertRowIndexToModel(viewRow);
                                if (model instanceof NodesTableModel) {
                                    affectedElements.add(((NodesTableModel) model).getNodeAt(modelRow));
                                } else if (model instanceof LinksTableModel) {
                                    affectedElements.add(((LinksTableModel) model).getLinkAt(modelRow));
                                }
                            }
                            if (!affectedElements.isEmpty()) {
                                getURM().recordStateBeforeEdit(affectedElements);
                                markUnsavedChange();
                            }
                            
                            // Rows are changed directly through the Node and Link setters, not
                            // through setValueAt, which avoids one undo record per cell on top of
                            // the one above.
                            for (int viewRow : finalSelectedRows) {
                                int modelRow = table.convertRowIndexToModel(viewRow);
                                try {
                                    if (model instanceof NodesTableModel) {
                                        NodesTableModel nodesModel = (NodesTableModel) model;
                                        Node node = nodesModel.getNodeAt(modelRow);
                                        // A coordinate column replaces the whole coordinate,
                                        // keeping the other two axes; finalValue is a Double here
                                        // because the coordinate columns have class Double.
                                        if (modelCol == NodesTableModel.COL_X) {
                                            node.setCoord(new MStudioCoord((Double)finalValue, node.getCoord().getY(), node.getCoord().getZ()));
                                        } else if (modelCol == NodesTableModel.COL_Y) {
                                            node.setCoord(new MStudioCoord(node.getCoord().getX(), (Double)finalValue, node.getCoord().getZ()));
                                        } else if (modelCol == NodesTableModel.COL_Z) {
                                            node.setCoord(new MStudioCoord(node.getCoord().getX(), node.getCoord().getY(), (Double)finalValue));
                                        } else if (modelCol == NodesTableModel.COL_SELECTED) {
                                            nodesModel.setRowChecked(modelRow, (Boolean) finalValue);
                                        } else {
                                            // Any other node column is an attribute column and is
                                            // written under its column name.
                                            node.getAttributes().putAttribute(nodesModel.getColumnName(modelCol), finalValue);
                                        }
                                    } else if (model instanceof LinksTableModel) {
                                        LinksTableModel linksModel = (LinksTableModel) model;
                                        Link link = linksModel.getLinkAt(modelRow);
                                        switch(modelCol) {
                                            case LinksTableModel.COL_SELECTED: linksModel.setRowChecked(modelRow, (Boolean) finalValue); break;
                                            case LinksTableModel.COL_LENGTH: link.setLengthMeters((Double) finalValue); break;
                                            case LinksTableModel.COL_FREESPEED: link.setFreespeed((Double) finalValue); break;
                                            case LinksTableModel.COL_CAPACITY: link.setFlowCapacity((Double) finalValue); break;
                                            case LinksTableModel.COL_LANES: link.setNumberOfLanes((Double) finalValue); break;
                                            // Modes are taken from the raw input text split on
                                            // commas; "car,bike" gives {"car", "bike"}, with no
                                            // trimming of spaces.
                                            case LinksTableModel.COL_MODES: link.setAllowedModes(new HashSet<>(List.of(inputText.split(",")))); break;
                                            default:
                                                // Base columns without their own case, such as id,
                                                // from and to, fall through here and are left
                                                // untouched.
                                                if (modelCol >= LinksTableModel.BASE_COLUMN_NAMES.length) {
                                                    String attributeKey = linksModel.getColumnName(modelCol);
                                                    link.getAttributes().putAttribute(attributeKey, finalValue);
                                                }
                                                break;
                                        }
                                    }
                                } catch (Exception ex) {
                                    // A row whose cast or setter throws is skipped with a note on
                                    // standard error, and the other rows are still changed.
                                    System.err.println("Skipping row " + modelRow + " due to invalid format for value: " + inputText);
                                }
                            }
                            // One data-changed event after all rows updates the table once; the
                            // painter cache is invalidated so the map shows changed link values.
                            model.fireTableDataChanged();
                            networkPanel.getPainter().invalidateLinkCache();
                        });
                        popupMenu.add(setValueItem);
                    }
                    
                    if (popupMenu.getComponentCount() > 0) {
                        popupMenu.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            });
        }
        /**
         * Thin delegate to the shared filter panel builder, used by both sub-tabs on creation and
         * on column structure changes.
         */
        private void rebuildFilterPanel(JPanel filterPanel, JTable table, AbstractTableModel model, List<JTextField> filterList, DocumentListener listener) {
            de.quavario.studio.MStudioTableUtils.rebuildFilterPanel(filterPanel, table, model, filterList, listener);
        }

        /**
         * Builds the Links sub-tab with the same table, sorter, filter and listener setup as the
         * Nodes sub-tab, plus the link-specific action buttons.
         */
        private JPanel createLinksPanel() {
            JPanel panel = new JPanel(new BorderLayout(5, 5));
            linksTableModel = new LinksTableModel(network, networkPanel);
            linksTable = new JTable(linksTableModel);
            linksTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            linksTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            linksTable.setCellSelectionEnabled(true);
            de.quavario.studio.MStudioTableUtils.applyPinHeaderRenderer(linksTable, LinksTableModel.COL_SELECTED, "Pinned");
            addRightClickApplyToSelectedListener(linksTable);
            linksSorter = new TableRowSorter<>(linksTableModel);
            linksTable.setRowSorter(linksSorter);

            de.quavario.studio.MStudioTableUtils.applySelectionRenderers(linksTable);
            
            // Add Escape binding to clear all selections and checks
            de.quavario.studio.MStudioTableUtils.setupSelectionClearOnEscape(linksTable);

            // Allow editing checkboxes with one click
            de.quavario.studio.MStudioTableUtils.setupImmediateCheckboxEdit(linksTable);

            JPanel filterPanel = new JPanel();
            filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
            linkColumnFilters = new ArrayList<>();

            DocumentListener filterListener = new DocumentListener() {
                public void insertUpdate(DocumentEvent e) { updateLinksFilter(); }
                public void removeUpdate(DocumentEvent e) { updateLinksFilter(); }
                public void changedUpdate(DocumentEvent e) { updateLinksFilter(); }
            };
            
            rebuildFilterPanel(filterPanel, linksTable, linksTableModel, linkColumnFilters, filterListener);

            JScrollPane scrollPane = new JScrollPane(linksTable);
            de.quavario.studio.MStudioTableUtils.installFilterHeader(scrollPane, linksTable, filterPanel, linkColumnFilters);

            panel.add(scrollPane, BorderLayout.CENTER);

            // Rebuild the filter panel when the column structure changes
            linksTableModel.addTableModelListener(e -> {
                // As on the Nodes tab, the rebuild is deferred because this listener runs before
                // the JTable has recreated its columns for the HEADER_ROW event.
                if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    SwingUtilities.invokeLater(() -> {
                        rebuildFilterPanel(filterPanel, linksTable, linksTableModel, linkColumnFilters, filterListener);
                        syncFilterWidths(linksTable, linkColumnFilters);
                    });
                }
            });

            // Keep filter widths in line with the column widths
            linksTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
                public void columnAdded(TableColumnModelEvent e) {}
                public void columnRemoved(TableColumnModelEvent e) {}
                public void columnMoved(TableColumnModelEvent e) {}
                // Keeps the filter fields under the link columns while a column edge is dragged.
                public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(linksTable, linkColumnFilters); }
                public void columnSelectionChanged(ListSelectionEvent e) {}
            });

            // Listen for sorting changes
            linksSorter.addRowSorterListener(e -> {
                // After sorting, the filter widths are read again once the column layout has
                // settled.
                if (e.getType() == RowSorterEvent.Type.SORTED) SwingUtilities.invokeLater(() -> syncFilterWidths(linksTable, linkColumnFilters));
            });

            JPanel buttonPanel = de.quavario.studio.MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
            JButton addLinkButton = new ButtonUtils().createActionButtonWithIcon("Add Link", "add.svg", 24);
            addLinkButton.addActionListener(e -> addLinkAction());
            JButton removeLinkButton = new ButtonUtils().createActionButtonWithIcon("Remove Selected Link(s)", "delete.svg", 24);
            removeLinkButton.addActionListener(e -> removeSelectedLinksAction());
            JButton addAttributeButton = new ButtonUtils().createActionButtonWithIcon("Add/Edit Attribute", "add_attribute.svg", 24); 
            addAttributeButton.addActionListener(e -> addLinkAttributeAction());  
            JButton removeAttributeButton = new ButtonUtils().createActionButtonWithIcon("Remove Attribute", "remove_attribute.svg", 24); 
            removeAttributeButton.addActionListener(e -> removeLinkAttributeAction());  
            JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
            showOnMapButton.addActionListener(e -> showLinksOnMap());
            JButton selectPinnedButtonLinks = de.quavario.studio.MStudioTableUtils.createSelectPinnedButton();
            de.quavario.studio.MStudioTableUtils.bindSelectPinnedButton(selectPinnedButtonLinks, linksTable);
            JButton addInverseLinkButton = new ButtonUtils().createActionButtonWithIcon("Add/Show Inverse Link", "add_inverse_link.svg", 24);
            addInverseLinkButton.addActionListener(e -> addOrShowInverseLinksAction());
            JButton cleanNetworkButton = new ButtonUtils().createActionButtonWithIcon("Clean Network", "clean.svg", 24);
            cleanNetworkButton.addActionListener(e -> cleanNetworkAction());
            JButton nodeViewButton = new ButtonUtils().createActionButtonWithIcon("Open Detailed Node Viewer", "node_view.svg", 24);
            // This button opens the node viewer on the selected link's to-node rather than on a
            // node row.
            nodeViewButton.addActionListener(e -> showLinksToNodeViewAction());
            JButton setEuclideanLengthButton = new ButtonUtils().createActionButtonWithIcon("Set length based on euclidean distance", "ruler.svg", 24);
            setEuclideanLengthButton.addActionListener(e -> setLinkLengthToEuclideanAction());
            JButton btnShowInVolume = new ButtonUtils().createActionButtonWithIcon("Show in Link Volume Table", "sum_map.svg", 24);
            btnShowInVolume.addActionListener(e -> showSelectedInVolumeTable());
            
            JButton btnShowInDiff = new ButtonUtils().createActionButtonWithIcon("Show in Link Difference Table", "diff_map.svg", 24);
            btnShowInDiff.addActionListener(e -> showSelectedInDiffTable());

            JButton btnShowChangeEvents = new ButtonUtils().createActionButtonWithIcon(
                    "Show Network Change Events of the Selected Link(s)",
                    "network_change_events.svg", 24);
            // Uses the same handler as the frame's public method, so selected links are preferred
            // and pinned links are the fallback.
            btnShowChangeEvents.addActionListener(e -> showChangeEventsOfSelectedLinks());

            buttonPanel.add(addLinkButton);
            buttonPanel.add(removeLinkButton);
            buttonPanel.add(addAttributeButton);
            buttonPanel.add(removeAttributeButton);
            buttonPanel.add(de.quavario.studio.MStudioTableUtils.createFieldCalculatorButton(linksTable));
            buttonPanel.add(showOnMapButton); 
            buttonPanel.add(selectPinnedButtonLinks);
            buttonPanel.add(addInverseLinkButton);
            buttonPanel.add(cleanNetworkButton);
            buttonPanel.add(nodeViewButton);
            buttonPanel.add(setEuclideanLengthButton);
            buttonPanel.add(btnShowInVolume);
            buttonPanel.add(btnShowInDiff);
            buttonPanel.add(btnShowChangeEvents);
            panel.add(buttonPanel, BorderLayout.SOUTH);

            // The number of fixed link columns is passed along with the table.
            de.quavario.studio.MStudioTableUtils.setupColumnFormatMenu(linksTable, LinksTableModel.BASE_COLUMN_NAMES.length);
            return panel;
        }

        /**
         * For each selected link either finds an existing reverse link or creates one, then pins
         * all of them in this tab.
         */
        private void addOrShowInverseLinksAction() {
            int[] selectedRows = linksTable.getSelectedRows();
            if (selectedRows.length == 0) {
                JOptionPane.showMessageDialog(this, "Please select one or more links first.", "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            List<Link> selectedOriginalLinks = new ArrayList<>();
            for (int viewRow : selectedRows) {
                int modelRow = linksTable.convertRowIndexToModel(viewRow);
                // The Link objects are collected up front, so the rows stay valid even though
                // adding links below refreshes the model.
                selectedOriginalLinks.add(linksTableModel.getLinkAt(modelRow));
            }

            List<Id<Link>> existingInverses = new ArrayList<>();
            List<Link> linksToCreate = new ArrayList<>();
            for (Link originalLink : selectedOriginalLinks) {
                Node from = originalLink.getFromNode();
                Node to = originalLink.getToNode();

                Link existingInverse = null;
                // The reverse link is searched among the to-node's outgoing links for one ending
                // at the from-node; the first one found is taken.
                for (Link potentialInverse : to.getOutgoingLinks().values()) {
                    if (potentialInverse.getToNode().equals(from)) {
                        existingInverse = potentialInverse;
                        break;
                    }
                }

                if (existingInverse != null) {
                    existingInverses.add(existingInverse.getId());
                } else {
                    linksToCreate.add(originalLink);
                }
            }

            // The user is only asked when something will be created; if all inverses already exist
            // they are simply pinned.
            if (!linksToCreate.isEmpty()) {
                String message = String.format(
                    "%d inverse link(s) already exist and will be selected.\n" +
                    "%d new inverse link(s) will be created.\n\n" +
                    "Do you want to proceed?",
                    existingInverses.size(), linksToCreate.size()
                );
                int confirmation = JOptionPane.showConfirmDialog(this, message, "Confirm Inverse Link Creation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (confirmation != JOptionPane.YES_OPTION) return;
            }

            List<Id<Link>> createdIds = new ArrayList<>();
            for (Link original : linksToCreate) {
                Node from = original.getFromNode(), to = original.getToNode();
                // The new id is the largest number found in any link id, plus one: digits are
                // extracted per id, so ids "12", "a7" and "link_20" give 12, 7 and 20 and the new
                // id is "21". It is computed again for each new link, so a second link in the same
                // run gets "22".
                long maxId = network.getLinks().keySet().stream().map(id -> id.toString().replaceAll("[^0-9]", "")).filter(s -> !s.isEmpty()).mapToLong(s -> { try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0; } }).max().orElse(0);
                Id<Link> newId = Id.createIdForLink(String.valueOf(maxId + 1));
                // The new link runs from the original's to-node back to its from-node.
                Link newLink = new Link(newId, to, from);
                newLink.setLengthMeters(original.getLengthMeters());
                newLink.setFreespeed(original.getFreespeed());
                newLink.setFlowCapacity(original.getFlowCapacity());
                newLink.setNumberOfLanes(original.getNumberOfLanes());
                newLink.setAllowedModes(new HashSet<>(original.getAllowedModes()));
                // Attributes whose lower-case name is one of the standard link keys are not
                // copied, since those values were already set through the setters above.
                Set<String> standardAttrs = Set.of("from", "to", "length", "freespeed", "capacity", "permlanes", "modes");
                original.getAttributes().getAsMap().forEach((key, value) -> { if (!standardAttrs.contains(key.toLowerCase())) { newLink.getAttributes().putAttribute(key, value); } });
                network.addLink(newLink);
                createdIds.add(newId);
            }

            if (!createdIds.isEmpty()) {
                // All created links are recorded as one addition, after they were added to the
                // network.
                getURM().recordNetworkAddition(null, createdIds, networkLayer.getLayerId());
                markUnsavedChange();
                linksTableModel.refresh();
                networkPanel.onDataChanged();
            }

            List<Id<Link>> allLinksToSelect = new ArrayList<>(existingInverses);
            allLinksToSelect.addAll(createdIds);
            // Ids that no longer resolve to a link are dropped before pinning.
            List<Link> linksToHighlight = allLinksToSelect.stream()
                    .map(network.getLinks()::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // Pins the existing and new inverses, which clears this tab's earlier pins and sorts
            // the pinned rows to the top of the links table.
            setSelectedElements(null, linksToHighlight, true);
            
            // The result dialog is shown only when something was created; pinning existing
            // inverses needs no message.
            if (!createdIds.isEmpty()) {
                 JOptionPane.showMessageDialog(this, "Found/Selected: " + existingInverses.size() + " inverse link(s).\nCreated: " + createdIds.size() + " new inverse link(s).", "Inverse Link Result", JOptionPane.INFORMATION_MESSAGE);
            }
        }
        
        /**
         * Setzt die Linklaenge aller selektierten Links auf den euklidischen Abstand
         * (from-Node-Koordinaten bis to-Node-Koordinaten) multipliziert mit einem
         * vom Benutzer abgefragten Skalierungsfaktor (Default 1.0).
         */
        private void setLinkLengthToEuclideanAction() {
            int[] selectedRows = linksTable.getSelectedRows();
            if (selectedRows.length == 0) {
                JOptionPane.showMessageDialog(this,
                        "Please select one or more links first.",
                        "No Selection", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            String inputFactor = JOptionPane.showInputDialog(this,
                    "<html>Set link length = euclidean distance (from-node &rarr; to-node) &times; scale factor.<br>"
                    + "Enter scale factor (e.g. 1.0 for exact distance, 1.2 for +20%):</html>",
                    "1.0");
            // A null result means the input dialog was cancelled.
            if (inputFactor == null) return; // cancelled

            double factor;
            try {
                // A comma decimal separator is accepted: "1,2" is read as 1.2, and surrounding
                // blanks are trimmed.
                factor = Double.parseDouble(inputFactor.trim().replace(",", "."));
            } catch (NumberFormatException nfe) {
                JOptionPane.showMessageDialog(this,
                        "Invalid scale factor: '" + inputFactor + "'",
                        "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Sammle selektierte Links (Modell-Indizes)
            List<Link> affectedLinks = new ArrayList<>();
            for (int viewRow : selectedRows) {
                int modelRow = linksTable.convertRowIndexToModel(viewRow);
                affectedLinks.add(linksTableModel.getLinkAt(modelRow));
            }

            // The selected links are recorded before any length changes, so one undo step restores
            // all of them.
            getURM().recordStateBeforeEdit(affectedLinks);
            markUnsavedChange();

            for (Link link : affectedLinks) {
                MStudioCoord fromCoord = link.getFromNode().getCoord();
                MStudioCoord toCoord = link.getToNode().getCoord();
                double euclidean = MStudioNetworkUtils.getEuclideanDistance(fromCoord, toCoord);
                // Example: endpoints 300 units apart with factor 1.2 give a length of 360.
                link.setLengthMeters(euclidean * factor);
            }

            linksTableModel.refresh();
            // The painter caches link drawing data, so the cache is invalidated before the repaint
            // shows the new lengths.
            networkPanel.getPainter().invalidateLinkCache();
            networkPanel.repaint();
            JOptionPane.showMessageDialog(this,
                    "Updated length of " + affectedLinks.size() + " link(s):\n"
                            + "euclidean distance \u00d7 " + factor + ".",
                    "Done", JOptionPane.INFORMATION_MESSAGE);
        }

        /**
         * Lets the user choose modes, then runs the network cleaner in the background and records
         * the changed modes and the deleted nodes, links and transit lines for undo afterwards.
         */
        private void cleanNetworkAction() {
            Set<String> allModes = new HashSet<>();
            for (Link link : network.getLinks().values()) {
                allModes.addAll(link.getAllowedModes());
            }
            // "pt" is left out of the suggestion; links with modes car, bike and pt suggest
            // "bike,car", sorted alphabetically.
            if (allModes.contains("pt")) {
                allModes.remove("pt");
            }
            String suggestedModes = allModes.stream().sorted().collect(Collectors.joining(","));

            Object input = JOptionPane.showInputDialog(
                    this,
                    "<html>Enter comma-separated modes to clean (e.g., car,walk,bike).<br>" +
                    "The cleaner will ensure the sub-network for these modes is strongly connected,<br>" +
                    "removing links (or modes from links) that are not part of the largest component.<br>" +
                    "Please note: 'pt' should typically not be part of the modes to clean because the<br>" +
                    "transit network does not need to be strictly connected.</html>",
                    "Clean Network",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    null,
                    suggestedModes
            );

            // A null input means the dialog was cancelled; blank text also ends the action without
            // a message.
            if (input == null) return;
            String modesString = input.toString();

            if (modesString == null || modesString.trim().isEmpty()) return;
            
            // Modes are trimmed and empty parts dropped, so " car, ,walk" becomes {car, walk}.
            Set<String> modesToClean = Arrays.stream(modesString.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toSet());

            if (modesToClean.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No modes provided for cleaning.", "Info", JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // 1. Snapshot vor der Bereinigung: Modes fuer Undo-Snapshot + Pre-Sets fuer Diff
            //    (Knoten, Links und Linien, die durch die Bereinigung wegfallen, werden
            //    nach der Bereinigung per Differenz ermittelt).
            Map<Id<Link>, Set<String>> originalModes = new HashMap<>();
            // Copies of each link's modes are taken before cleaning so that the modes can be
            // compared afterwards and the changed ones restored by undo.
            for (Link link : network.getLinks().values()) {
                originalModes.put(link.getId(), new HashSet<>(link.getAllowedModes()));
            }
            // Copies of the node, link and line collections are taken before cleaning; what is
            // missing from them afterwards is what the cleaning removed.
            Set<Node> beforeNodes = new HashSet<>(network.getNodes().values());
            Set<Link> beforeLinks = new HashSet<>(network.getLinks().values());
            TransitManager tmCl = networkPanel.transitLayerForNetwork(network);
            // Without a loaded schedule for this network no lines are tracked and the line set
            // stays empty.
            Set<PtLine> beforeLines = (tmCl != null && tmCl.isTransitScheduleLoaded())
                    ? new HashSet<>(tmCl.getTransitSchedule().getPtLines().values()) : new HashSet<>();

            // 2. Modales Fortschrittsdialog vorbereiten
            final JDialog progressDialog = new JDialog(EditorDialogNetwork.this, "Cleaning Network", true);
            // The progress bar is indeterminate because the cleaner reports no progress.
            JProgressBar progressBar = new JProgressBar();
            progressBar.setIndeterminate(true);
            progressBar.setStringPainted(false);
            
            JPanel panel = new JPanel(new BorderLayout(10, 10));
            panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
            panel.add(new JLabel("Calculating largest connected components..."), BorderLayout.NORTH);
            panel.add(progressBar, BorderLayout.CENTER);
            
            progressDialog.setContentPane(panel);
            progressDialog.pack();
            progressDialog.setSize(400, progressDialog.getHeight());
            progressDialog.setLocationRelativeTo(this);
            // The dialog cannot be closed by the user; only done() closes it.
            progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            // 3. Worker vorbereiten
            SwingWorker<MStudioNetworkUtils.CleaningStats, Void> worker = new SwingWorker<>() {
                // Filled in doInBackground and read in done(); SwingWorker makes the background
                // results visible to done() on the event thread.
                private List<Node> deletedNodes;
                private List<Link> deletedLinks;
                private List<PtLine> deletedLines;
                private Map<Id<Link>, Set<String>> modifiedOriginalModes;

                @Override
                protected MStudioNetworkUtils.CleaningStats doInBackground() throws Exception {
                    // Schwere Berechnung im Hintergrund
                    MStudioNetworkUtils.CleaningStats stats = MStudioNetworkUtils.cleanNetwork(network, modesToClean);

                    // Entfernte Knoten, Links und Linien per Differenz (vor/nach)
                    beforeNodes.removeAll(network.getNodes().values());
                    // Removing everything still present from the before-sets leaves exactly what
                    // the cleaning removed; before {A, B, C} and after {A, C} leave {B}. Nodes,
                    // links and lines are all found this way.
                    beforeLinks.removeAll(network.getLinks().values());
                    if (tmCl != null && tmCl.isTransitScheduleLoaded()) {
                        beforeLines.removeAll(tmCl.getTransitSchedule().getPtLines().values());
                    }
                    deletedNodes = new ArrayList<>(beforeNodes);
                    deletedLinks = new ArrayList<>(beforeLinks);
                    deletedLines = new ArrayList<>(beforeLines);

                    // Only surviving links whose modes differ from the snapshot are kept, with
                    // their original modes, so undo restores just those.
                    modifiedOriginalModes = new HashMap<>();
                    for (Link link : network.getLinks().values()) {
                        Set<String> orig = originalModes.get(link.getId());
                        if (orig != null && !orig.equals(link.getAllowedModes())) {
                            modifiedOriginalModes.put(link.getId(), orig);
                        }
                    }
                    return stats;
                }

                @Override
                protected void done() {
                    // Dialog sofort schliessen
                    progressDialog.dispose();
                    try {
                        // get() rethrows a failure from doInBackground wrapped in an exception,
                        // which the catch below reports.
                        MStudioNetworkUtils.CleaningStats stats = get();
                        
                        // Undo Registrierung
                        if (!modifiedOriginalModes.isEmpty()) {
                            // The mode changes and the deletions are recorded as separate steps;
                            // an empty mode map records nothing.
                            getURM().recordLinkModes(modifiedOriginalModes, networkLayer.getLayerId());
                        }
                        // Deleted items are recorded against this layer and the schedule that
                        // owned the lines.
                        recordCleaningDeletion(deletedNodes, deletedLinks, deletedLines, tmCl);

                        markUnsavedChange();
                        
                        String message = String.format(
                            "Network cleaning complete.\n\n%s",
                            stats != null ? stats.toString() : "Done."
                        );
                        JOptionPane.showMessageDialog(EditorDialogNetwork.this, message, "Cleaning Result", JOptionPane.INFORMATION_MESSAGE);
                        
                        // Both tables are refreshed since cleaning can remove nodes as well as
                        // links.
                        nodesTableModel.refresh();
                        linksTableModel.refresh();
                        networkPanel.onDataChanged();
                        networkPanel.getSelectionModel().clearSelection();
                        networkPanel.getAppReference().rebuildLayerControls();
                    } catch (Exception e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(EditorDialogNetwork.this, "Error during network cleaning: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            };

            // The worker is started before the dialog is shown; the modal setVisible runs a nested
            // event loop in which done() can run and close the dialog.
            worker.execute();
            progressDialog.setVisible(true); // Blockiert hier bis der Worker done() aufruft
        }

        /** Records the cascade of a cleaning run on {@code lineOwner}'s schedule. */
        void recordCleaningDeletion(List<Node> deletedNodes, List<Link> deletedLinks,
                List<PtLine> deletedLines, TransitManager lineOwner) {
            // Nothing deleted: record nothing.
            boolean empty = (deletedNodes == null || deletedNodes.isEmpty())
                    && (deletedLinks == null || deletedLinks.isEmpty())
                    && (deletedLines == null || deletedLines.isEmpty());
            // A run that removed nothing leaves no empty step on the undo stack.
            if (empty) {
                return;
            }
            // Nodes, links and lines are recorded in one call together with the layer id and the
            // schedule owner, so undo can put the lines back into that schedule.
            getURM().recordNetworkDeletion(deletedNodes, deletedLinks, deletedLines,
                    networkLayer.getLayerId(), lineOwner);
        }

        /**
         * Rebuilds the node row filter from all non-blank filter fields and combines them with
         * AND, so a row must pass every active field.
         */
        private void updateNodesFilter() {
            List<RowFilter<Object, Object>> filters = new ArrayList<>();
            for (int i = 0; i < nodeColumnFilters.size(); i++) {
                String text = nodeColumnFilters.get(i).getText();
                // Blank fields add no condition.
                if (text == null || text.trim().isEmpty()) continue;

                // Filter field i sits over view column i, so it is mapped to its model column.
                int modelColumn = nodesTable.convertColumnIndexToModel(i);
                Class<?> columnType = nodesTableModel.getColumnClass(modelColumn);
                
                RowFilter<Object, Object> filter = de.quavario.studio.MStudioTableUtils.buildColumnFilter(text, modelColumn, columnType);
                // A field whose text the shared builder turns into no filter is skipped instead of
                // hiding all rows.
                if (filter != null) {
                    filters.add(filter);
                }
            }
            // With no active field the filter is removed, so all rows show again.
            nodesSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
        }

        /**
         * Same as the node filter, for the link table: all non-blank fields are combined with AND.
         */
        private void updateLinksFilter() {
            List<RowFilter<Object, Object>> filters = new ArrayList<>();
            for (int i = 0; i < linkColumnFilters.size(); i++) {
                String text = linkColumnFilters.get(i).getText();
                if (text == null || text.trim().isEmpty()) continue;

                // Filter field i sits over view column i, so it is mapped to its model column.
                int modelColumn = linksTable.convertColumnIndexToModel(i);
                Class<?> columnType = linksTableModel.getColumnClass(modelColumn);
                
                RowFilter<Object, Object> filter = de.quavario.studio.MStudioTableUtils.buildColumnFilter(text, modelColumn, columnType);
                if (filter != null) {
                    filters.add(filter);
                }
            }
            // A null row filter shows all links.
            linksSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
        }

        /**
         * Asks for an id and coordinates, rejects an id already in use, then records the addition
         * and adds the node to the network and, when present, to the layer's spatial index.
         */
        private void addNodeAction() {
            // The proposed id is the node count plus one, e.g. "42" for 41 nodes; if that id is
            // already taken the check below rejects it.
            String defaultId = String.valueOf(network.getNodes().size() + 1).toString();
            JTextField idField = new JTextField(defaultId);
            JTextField xField = new JTextField("0.0"), yField = new JTextField("0.0"), zField = new JTextField("0.0");
            // The field only accepts characters valid for an id.
            MStudioIdInput.restrictToValidId(idField); 
            JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
            panel.add(new JLabel("Node ID:")); panel.add(idField);
            panel.add(new JLabel("X Coordinate:")); panel.add(xField);
            panel.add(new JLabel("Y Coordinate:")); panel.add(yField);
            panel.add(new JLabel("Z Coordinate:")); panel.add(zField);

            int result = JOptionPane.showConfirmDialog(this, panel, "Add New Node", JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
                try {
                    Id<Node> newNodeId = Id.createIdForNode(idField.getText().trim());
                    // Duplicate ids are refused, so an existing node is never replaced.
                    if (network.getNodes().containsKey(newNodeId)) {
                        JOptionPane.showMessageDialog(this, "Node with ID '" + newNodeId + "' already exists.", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    // Non-numeric coordinates make parseDouble throw, which the catch below turns
                    // into an "Invalid input" message; nothing has been recorded or added at that
                    // point.
                    MStudioCoord newCoord = new MStudioCoord(Double.parseDouble(xField.getText()), Double.parseDouble(yField.getText()), Double.parseDouble(zField.getText()));
                    Node newNode = MStudioNetworkUtils.createNode(newNodeId, newCoord);

                    // The addition is recorded before the node is added to the network.
                    getURM().recordNetworkAddition(java.util.Collections.singleton(newNodeId), null, networkLayer.getLayerId());

                    network.addNode(newNode);
                    markUnsavedChange();
                    // The spatial index gets a point envelope at the new node, so the map can find
                    // it by location.
                    if(networkLayer.getNodeSpatialIndex() != null) {
                        Envelope env = new Envelope(newCoord.getX(), newCoord.getX(), newCoord.getY(), newCoord.getY());
                        networkLayer.getNodeSpatialIndex().insert(env, newNode.getId());
                    }
                    nodesTableModel.refresh();
                    networkPanel.repaint();
                    // Layer controls are rebuilt because the node count changed.
                    networkPanel.getAppReference().rebuildLayerControls();
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this, "Invalid input: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        /**
         * Collects the selected node ids, analyses in the background which links and transit lines
         * go with them, asks for confirmation, then deletes with a progress bar.
         */
        private void removeSelectedNodesAction() {
            final int[] selectedRows = nodesTable.getSelectedRows();
            if (selectedRows.length == 0) return;

            final List<Id<Node>> nodeIdsToDelete = new ArrayList<>();
            for (int row : selectedRows) {
                // JTable.getValueAt takes view indices and converts them, so this reads the id of
                // each selected view row; it relies on view column 1 still being the Node ID
                // column.
                nodeIdsToDelete.add((Id<Node>) nodesTable.getValueAt(row, 1)); // "Node ID" column
            }

            // A modal "please wait" dialog blocks the frame while the dependency analysis runs.
            final JDialog analysisDialog = new JDialog(EditorDialogNetwork.this, "Analyzing Dependencies", true);
            analysisDialog.setLayout(new BorderLayout(10, 10));
            JLabel analysisLabel = new JLabel("Please wait, checking for affected links and transit lines...", SwingConstants.CENTER);
            analysisLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
            analysisDialog.add(analysisLabel);
            analysisDialog.pack();
            analysisDialog.setLocationRelativeTo(this);
            analysisDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            SwingWorker<Void, Void> analysisWorker = new SwingWorker<>() {
                private List<Node> nodesToDeleteList;
                private List<Link> linksToDeleteList;
                private Set<PtLine> affectedLines;

                @Override
                protected Void doInBackground() throws Exception {
                    // Ids that no longer resolve are dropped.
                    nodesToDeleteList = nodeIdsToDelete.stream()
                            .map(network.getNodes()::get)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());

                    // A set keeps a link that joins two deleted nodes only once.
                    Set<Link> connectedLinksSet = new HashSet<>();
                    for (Node node : nodesToDeleteList) {
                        connectedLinksSet.addAll(node.getIngoingLinks().values());
                        connectedLinksSet.addAll(node.getOutgoingLinks().values());
                    }
                    linksToDeleteList = new ArrayList<>(connectedLinksSet);

                    affectedLines = new HashSet<>();
                    Set<Id<Link>> linksToDeleteIds = connectedLinksSet.stream().map(Link::getId).collect(Collectors.toSet());
                    TransitManager tm = networkPanel.transitLayerForNetwork(network);
                    // A transit layer bound to another network is ignored, so only lines of this
                    // network count as affected.
                    if (tm != null && networkPanel.networkFor(tm) != network) tm = null;

                    if (tm != null && tm.isTransitScheduleLoaded()) {
                        for (PtLine line : tm.getTransitSchedule().getPtLines().values()) {
                            for (PtRoute route : line.getRoutes().values()) {
                                if (route.getNetworkRoute() != null) {
                                    // A route touches the deletion if its start link, its end link
                                    // or any of its inner links is among the deleted links.
                                    boolean touchesDeletedLink = linksToDeleteIds.contains(route.getNetworkRoute().getStartLinkId()) ||
                                                                 linksToDeleteIds.contains(route.getNetworkRoute().getEndLinkId()) ||
                                                                 !Collections.disjoint(route.getNetworkRoute().getLinkIds(), linksToDeleteIds);
                                    if (touchesDeletedLink) {
                                        affectedLines.add(line);
                                        // One touching route is enough to mark the line, so the
                                        // remaining routes are not checked.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void done() {
                    // The wait dialog is closed before any message or confirmation is shown.
                    analysisDialog.dispose();
                    try {
                        get();
                    } catch (Exception e) {
                        e.printStackTrace();
                        JOptionPane.showMessageDialog(EditorDialogNetwork.this, "An error occurred during dependency analysis: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    // The question names the count of nodes and, when present, the links that go
                    // with them.
                    StringBuilder confirmationMessage = new StringBuilder("Delete ").append(nodesToDeleteList.size()).append(" node(s)?");
                    if (!linksToDeleteList.isEmpty()) {
                        confirmationMessage.append("\nThis will also implicitly delete ").append(linksToDeleteList.size()).append(" connected link(s).");
                    }
                    if (!affectedLines.isEmpty()) {
                        confirmationMessage.append("\n\nWARNING: This will also delete ").append(affectedLines.size()).append(" transit line(s) that use these links:\n");
                        // At most five line ids are listed; with 8 affected lines five are shown
                        // followed by "... and 3 more."
                        affectedLines.stream().limit(5).forEach(line -> confirmationMessage.append("- ").append(line.getId()).append("\n"));
                        if (affectedLines.size() > 5) confirmationMessage.append("... and ").append(affectedLines.size() - 5).append(" more.\n");
                    }

                    int confirm = JOptionPane.showConfirmDialog(EditorDialogNetwork.this, confirmationMessage.toString(), "Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    // Only a yes starts the deletion; any other answer leaves the network
                    // unchanged.
                    if (confirm == JOptionPane.YES_OPTION) performNodeDeletionWithProgressBar(nodesToDeleteList, linksToDeleteList, affectedLines);
                }
            };
            analysisWorker.execute();
            analysisDialog.setVisible(true);
        }
       
        /**
         * Records the deletion for undo and marks the change, then removes the lines and nodes in
         * a worker while a progress dialog is shown.
         */
        private void performNodeDeletionWithProgressBar(List<Node> nodesToDeleteList, List<Link> linksToDeleteList, Set<PtLine> affectedLines) {
            // Nodes, links and affected lines are recorded in one step before anything is removed,
            // so undo can restore all three.
            getURM().recordDeletion(nodesToDeleteList, linksToDeleteList, null, null, null, affectedLines, null, null, null, null);
            markUnsavedChange();

            final JDialog progressDialog = new JDialog(EditorDialogNetwork.this, "Deletion in Progress", true);
            final JProgressBar progressBar = new JProgressBar(0, 100);
            progressBar.setStringPainted(true);
            progressDialog.setLayout(new BorderLayout(10, 10));
            ((JPanel) progressDialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            progressDialog.add(new JLabel("Deleting nodes, connected links, and transit lines..."), BorderLayout.NORTH);
            progressDialog.add(progressBar, BorderLayout.CENTER);
            progressDialog.pack();
            progressDialog.setSize(400, progressDialog.getHeight());
            progressDialog.setLocationRelativeTo(this);
            progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            SwingWorker<Void, Integer> deletionWorker = new SwingWorker<>() {
                @Override
                protected Void doInBackground() throws Exception {
                    TransitManager tm = networkPanel.transitLayerForNetwork(network);
                    // The lines are only removed from a transit layer bound to this same network.
                    if (tm != null && networkPanel.networkFor(tm) == network) {
                        for (PtLine linePojo : affectedLines) {
                            tm.removeTransitLineAndAssociatedData(linePojo.getId());
                        }
                    }
                    
                    int totalNodes = nodesToDeleteList.size();
                    int nodesProcessed = 0;
                    for (Node node : nodesToDeleteList) { 
                        network.removeNode(node.getId()); 
                        nodesProcessed++;
                        // The percentage is rounded from the processed count; after 3 of 7 nodes
                        // it is round(42.86) = 43.
                        publish((int) Math.round((double) nodesProcessed / totalNodes * 100.0));
                    }
                    return null;
                }

                @Override
                protected void process(List<Integer> chunks) {
                    // Several published values may arrive in one batch; only the latest matters
                    // for the bar.
                    progressBar.setValue(chunks.get(chunks.size() - 1));
                }

                @Override
                protected void done() {
                    progressDialog.dispose();
                    // An error is reported, but the tables and map are refreshed anyway to show
                    // whatever was already removed.
                    try { get(); } catch (Exception e) { e.printStackTrace(); JOptionPane.showMessageDialog(EditorDialogNetwork.this, "An error occurred during deletion: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
                    nodesTableModel.refresh();
                    linksTableModel.refresh(); 
                    networkPanel.onDataChanged();
                    networkPanel.getSelectionModel().clearSelection();
                    networkPanel.getAppReference().rebuildLayerControls();
                }
            };
            deletionWorker.execute();
            progressDialog.setVisible(true);
        }

        /**
         * Lets the user add or edit a node attribute, then applies it to the selected rows, or to
         * all nodes after a confirmation when no row is selected.
         */
        private void addNodeAttributeAction() {
            DialogNewAttribute.Result input = DialogNewAttribute.show(this, "Add/Edit Node Attribute", nodesTableModel.getAttributeColumnKeys(), this::existingNodeAttributeType, true);
            if (input == null) return;

            int[] selectedRows = nodesTable.getSelectedRows();
            // The affected nodes are recorded before the attribute is written, so one undo step
            // covers the whole batch.
            if (selectedRows.length > 0) {
                List<Node> affectedNodes = new ArrayList<>();
                for (int viewRow : selectedRows) {
                    affectedNodes.add(nodesTableModel.getNodeAt(nodesTable.convertRowIndexToModel(viewRow)));
                }
                getURM().recordStateBeforeEdit(affectedNodes);
                markUnsavedChange();
                for (Node node : affectedNodes) applyNodeAttribute(node, input);
            } else {
                // Without a selection the user must confirm; a "no" leaves the network unchanged
                // but the table is still refreshed below.
                int choice = JOptionPane.showConfirmDialog(this, "No nodes are selected. Apply this attribute to all " + network.getNodes().size() + " nodes?", "Confirm Bulk Edit", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == JOptionPane.YES_OPTION) {
                    getURM().recordStateBeforeEdit(network.getNodes().values());
                    markUnsavedChange();
                    for (Node node : network.getNodes().values()) applyNodeAttribute(node, input);
                }
            }
            nodesTableModel.refresh();
            networkPanel.repaint();
        }

        /**
         * Reports the type of a key the dialog already knows: Double for the coordinate names, the
         * stored or String type for an existing attribute column, and null for any other name.
         */
        private Class<?> existingNodeAttributeType(String key) {
            if (Set.of("x", "y", "z").contains(key.toLowerCase())) return Double.class;
            if (!nodesTableModel.getAttributeColumnKeys().contains(key)) return null;
            return nodeAttributeColumnClasses.getOrDefault(key, String.class);
        }

        /**
         * Coordinate names replace one coordinate axis; every other name is stored as an attribute
         * with the typed value from the dialog.
         */
        private void applyNodeAttribute(Node node, DialogNewAttribute.Result input) {
            String baseName = input.name();
            String valueText = input.valueText();
            try {
                switch (baseName.toLowerCase()) {
                    // The names are matched in lower case, so "X" also sets the x coordinate.
                    case "x": node.setCoord(new MStudioCoord(Double.parseDouble(valueText), node.getCoord().getY(), node.getCoord().getZ())); break;
                    case "y": node.setCoord(new MStudioCoord(node.getCoord().getX(), Double.parseDouble(valueText), node.getCoord().getZ())); break;
                    case "z": node.setCoord(new MStudioCoord(node.getCoord().getX(), node.getCoord().getY(), Double.parseDouble(valueText))); break;
                    default:
                        // The chosen type is stored for the column, so the table shows the
                        // attribute with that class from the next refresh on.
                        nodeAttributeColumnClasses.put(baseName, input.type().javaClass());
                        node.getAttributes().putAttribute(baseName, input.value());
                        break;
                }
            } catch (NumberFormatException e) {
                // A node with an unparsable coordinate is skipped with a note on standard error;
                // the other nodes are still updated.
                System.err.println("Could not apply attribute '" + baseName + "' to node " + node.getId() + ": Invalid number format for value '" + valueText + "'");
            }
        }

        /**
         * Removes one chosen custom attribute from all nodes of this network after recording them
         * all for undo.
         */
        private void removeNodeAttributeAction() {
            List<String> customKeys = nodesTableModel.getAttributeColumnKeys();
            if (customKeys.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No custom attributes to remove.", "Info", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            JComboBox<String> attributeBox = new JComboBox<>(customKeys.toArray(new String[0]));
            int result = JOptionPane.showConfirmDialog(this, attributeBox, "Select Attribute to Remove", JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
                // All nodes are recorded, since the attribute may be on any of them.
                getURM().recordStateBeforeEdit(network.getNodes().values());
                markUnsavedChange();
                String selectedAttr = (String) attributeBox.getSelectedItem();
                network.getNodes().values().forEach(n -> n.getAttributes().removeAttribute(selectedAttr));
                nodesTableModel.refresh();
            }
        }

        /**
         * With a selection, adds the selected nodes to the pins and shows them; without one, shows
         * the pins already set. Then zooms the map to them and plays a position highlight.
         */
        private void showNodesOnMap() {
            int[] selectedRows = nodesTable.getSelectedRows();
            List<Node> nodesToFocus = new ArrayList<>();

            if (selectedRows.length > 0) {
                for (int viewRow : selectedRows) {
                    int modelRow = nodesTable.convertRowIndexToModel(viewRow);
                    Node node = nodesTableModel.getNodeAt(modelRow);
                    if (node != null) {
                        // Selected nodes are added to the pins without clearing earlier pins.
                        highlightedNodeIds.add(node.getId());
                        nodesToFocus.add(node);
                    }
                }
                syncSelectionToMap();
                nodesTable.repaint();
            } else {
                for (Id<Node> id : highlightedNodeIds) {
                    Node node = network.getNodes().get(id);
                    if (node != null) nodesToFocus.add(node);
                }
            }

            if (nodesToFocus.isEmpty()) return;

            Envelope boundingBox = new Envelope();
            List<MStudioCoord> coords = new ArrayList<>();
            
            for(Node n : nodesToFocus) {
                boundingBox.expandToInclude(n.getCoord().getX(), n.getCoord().getY());
                coords.add(n.getCoord());
            }

            // A single node gives a box of zero size, so a 100 by 100 box around it is used
            // instead; several nodes use their bounding box.
            if (nodesToFocus.size() == 1) {
                Node selected = nodesToFocus.get(0);
                Envelope singleNodeBox = new Envelope(
                        selected.getCoord().getX() - 50, selected.getCoord().getX() + 50,
                        selected.getCoord().getY() - 50, selected.getCoord().getY() + 50);
                networkPanel.zoomToMatsimEnvelope(singleNodeBox);
            } else if (!boundingBox.isNull()) {
                networkPanel.zoomToMatsimEnvelope(boundingBox);
            }

            // The highlight plays at each node's coordinate.
            networkPanel.playPositionHighlight(coords);
            networkPanel.repaint();
            // The main window is brought to the front so the zoomed map becomes visible over this
            // frame.
            if (parentFrame != null) { parentFrame.toFront(); parentFrame.requestFocus(); }
        }
        
        /**
         * Asks for a link id and its end nodes, adds a link with all numeric values at zero when
         * both nodes exist, and records the addition for undo.
         */
        private void addLinkAction() {
            // The proposed id is the link count plus one, e.g. "101" for 100 links.
            JTextField linkIdField = new JTextField(String.valueOf(network.getLinks().size() + 1).toString());
            JTextField fromNodeField = new JTextField();
            JTextField toNodeField = new JTextField();
            MStudioIdInput.restrictToValidId(linkIdField);
            MStudioIdInput.restrictToValidId(fromNodeField);
            MStudioIdInput.restrictToValidId(toNodeField);
            JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
            panel.add(new JLabel("Link ID:")); panel.add(linkIdField);
            panel.add(new JLabel("From Node ID:")); panel.add(fromNodeField);
            panel.add(new JLabel("To Node ID:")); panel.add(toNodeField);
            int result = JOptionPane.showConfirmDialog(this, panel, "Add New Link", JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
                try {
                    Id<Link> newLinkId = Id.createIdForLink(linkIdField.getText().trim());
                    Id<Node> fromNodeId = Id.createIdForNode(fromNodeField.getText().trim());
                    Id<Node> toNodeId = Id.createIdForNode(toNodeField.getText().trim());
                    Node fromNode = network.getNodes().get(fromNodeId);
                    Node toNode = network.getNodes().get(toNodeId);
                    // Both end nodes must already exist in this tab's network; otherwise an error
                    // is shown and nothing is added.
                    if (fromNode != null && toNode != null) {
                        // Length, freespeed, capacity and lanes start at 0.0 and can be edited in
                        // the table afterwards.
                        Link newLink = MStudioNetworkUtils.createLink(newLinkId, fromNode, toNode, network, 0.0, 0.0, 0.0, 0.0);

                        // The addition is recorded before the link is added to the network.
                        getURM().recordNetworkAddition(null, java.util.Collections.singleton(newLinkId), networkLayer.getLayerId());

                        network.addLink(newLink);
                        markUnsavedChange();
                        if(networkLayer.getLinkSpatialIndex() != null) {
                            // The JTS Envelope constructor takes x1, x2, y1, y2 and orders each
                            // pair itself, so the box spans both end nodes whatever their
                            // direction.
                            Envelope env = new Envelope(fromNode.getCoord().getX(), toNode.getCoord().getX(), fromNode.getCoord().getY(), toNode.getCoord().getY());
                            networkLayer.getLinkSpatialIndex().insert(env, newLink.getId());
                        }
                        linksTableModel.refresh();
                        networkPanel.getPainter().invalidateLinkCache();
                        networkPanel.repaint();
                        // Layer controls are rebuilt because the link count changed.
                        networkPanel.getAppReference().rebuildLayerControls();
                    } else {
                        JOptionPane.showMessageDialog(this, "From or To Node does not exist.", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this, "Invalid input: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        /**
         * Analyses in the background what depends on the selected links, shows that in the
         * confirmation text, and deletes them after a yes.
         */
        private void removeSelectedLinksAction() {
            final int[] selectedRows = linksTable.getSelectedRows();
            if (selectedRows.length == 0) return;

            final JDialog analysisDialog = new JDialog(EditorDialogNetwork.this, "Analyzing Dependencies", true);
            analysisDialog.setLayout(new BorderLayout(10, 10));
            JLabel analysisLabel = new JLabel("Please wait, checking for affected transit lines...", SwingConstants.CENTER);
            analysisLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
            analysisDialog.add(analysisLabel);
            analysisDialog.pack();
            analysisDialog.setLocationRelativeTo(this);
            analysisDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            SwingWorker<Void, Void> analysisWorker = new SwingWorker<>() {
                private Set<Id<Link>> linkIdsToDelete;
                private LinkDeletionDependencies dependencies;

                @Override
                protected Void doInBackground() throws Exception {
                    linkIdsToDelete = new HashSet<>(selectedRows.length);
                    for (int row : selectedRows) {
                        // The ids are read from view column 1 of each selected view row; this
                        // relies on the Link ID column staying in that view position.
                        linkIdsToDelete.add((Id<Link>) linksTable.getValueAt(row, 1)); // "Link ID" column
                    }
                    // The dependency object collected here is the one used for both the
                    // confirmation message and the deletion.
                    dependencies = LinkDeletionDependencies.analyze(networkPanel, linkIdsToDelete, network);
                    return null;
                }

                @Override
                protected void done() {
                    analysisDialog.dispose();
                    try { get(); } catch (Exception e) { e.printStackTrace(); JOptionPane.showMessageDialog(EditorDialogNetwork.this, "An error occurred during dependency analysis: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); return;}

                    // The count shown is the number of distinct ids collected.
                    StringBuilder msg = new StringBuilder("Permanently delete ").append(linkIdsToDelete.size()).append(" link(s)?\n");
                    dependencies.describe(msg);
                    int confirm = JOptionPane.showConfirmDialog(EditorDialogNetwork.this, msg.toString(), "Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    // Only a yes starts the deletion.
                    if (confirm == JOptionPane.YES_OPTION) performDeletionWithProgressBar(linkIdsToDelete, dependencies);
                }
            };
            analysisWorker.execute();
            analysisDialog.setVisible(true);
        }

        /**
         * Records everything in one compound undo step, updates the signals, and then removes
         * transit data, stops, counts, facility links and finally the links in a worker with a
         * progress bar.
         */
        private void performDeletionWithProgressBar(Set<Id<Link>> linkIdsToDelete, LinkDeletionDependencies dependencies) {
            // Ids that no longer resolve are dropped from the undo record.
            List<Link> linksToDeleteList = linkIdsToDelete.stream()
                    .map(network.getLinks()::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // Compound Edit to group Transit and Network deletions
            getURM().beginCompoundEdit("Delete " + UndoRedoManager.count(linksToDeleteList.size(), "link", "links"));
            // The finally block closes the compound edit even if recording fails, so later edits
            // are not merged into it.
            try {
                getURM().recordDeletion(null, linksToDeleteList, null,
                        dependencies.getTransitStops(), dependencies.getDrtStops(),
                        dependencies.getAffectedLines(), null, dependencies.getCounts(),
                        null, null, dependencies.getFacilities());
                // Record the signals in their pre-deletion state into the
                // same compound step.
                dependencies.recordSignalsForUndo(getURM());
            } finally {
                getURM().endCompoundEdit();
            }
            // The change is marked once, after all undo records are in place.
            markUnsavedChange();

            // Apply and announce the freed signal groups before the links deletion.
            if (dependencies.getSignalLayer() != null) {
                // The signal layer is read before the signals are changed, and the listeners are
                // told about that same layer afterwards.
                NetworkLayer signalLayer = dependencies.getSignalLayer();
                dependencies.applyToSignals();
                // A freed group must not stay selected behind an empty
                // signal table.
                if (networkPanel.getSelectionModel().clearSignalSelection()) {
                    // Listeners are only notified when clearing actually removed a signal
                    // selection.
                    networkPanel.getSelectionModel().notifyListener();
                }
                if (networkPanel.getAppReference() != null) {
                    networkPanel.getAppReference().onSignalsChanged(signalLayer);
                }
            }

            final JDialog progressDialog = new JDialog(EditorDialogNetwork.this, "Deletion in Progress", true);
            final JProgressBar progressBar = new JProgressBar(0, 100);
            progressBar.setStringPainted(true);
            progressDialog.setLayout(new BorderLayout(10, 10));
            ((JPanel) progressDialog.getContentPane()).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            progressDialog.add(new JLabel("Deleting links and associated transit lines..."), BorderLayout.NORTH);
            progressDialog.add(progressBar, BorderLayout.CENTER);
            progressDialog.pack();
            progressDialog.setSize(400, progressDialog.getHeight());
            progressDialog.setLocationRelativeTo(this);
            progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            SwingWorker<Void, Integer> deletionWorker = new SwingWorker<>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // The schedule comes from the dependency analysis, not from a fresh lookup, so
                    // lines and stops are removed from the schedule the analysis examined.
                    TransitManager tm = dependencies.getSchedule();
                    if (tm != null) {
                        for (PtLine linePojo : dependencies.getAffectedLines()) tm.removeTransitLineAndAssociatedData(linePojo.getId());
                        // Stop removal is skipped when no stop depends on the deleted links.
                        if (!dependencies.getTransitStops().isEmpty()){
                            tm.removeStopsFromScheduleFast(dependencies.getTransitStops().stream().map(PtStopFacility::getId).collect(Collectors.toSet()));
                        }
                    }
                    // Remove the affected DRT stops from every DRT stop layer
                    for (DrtStopsManager drtStopsLayer : networkPanel.getDrtStopsLayers()) {
                        // The affected stops are removed from each DRT stop layer of the panel.
                        drtStopsLayer.removeStops(dependencies.getDrtStops());
                    }
                    // Remove the count stations on the deleted links.
                    for (CountStation count : dependencies.getCounts()) {
                        CountsManager owner = networkPanel.getCountsLayerFor(count);
                        // A count station without an owning counts layer is left alone.
                        if (owner != null) owner.removeCountStation(count);
                    }
                    // Detach facilities from the deleted links.
                    for (Facility f : dependencies.getFacilities()) {
                        // Facilities keep existing; both their link id and their "linkId"
                        // attribute are cleared so nothing refers to a removed link.
                        f.setLinkId(null);
                        f.getAttributes().removeAttribute("linkId");
                    }
                    int total = linkIdsToDelete.size();
                    int processed = 0;
                    for (Id<Link> linkId : linkIdsToDelete) {
                        network.removeLink(linkId);
                        processed++;
                        // After 1 of 4 links the bar shows 25, after 3 of 4 it shows 75.
                        publish((int) Math.round((double) processed / total * 100.0));
                    }
                    return null;
                }
                @Override
                protected void process(List<Integer> chunks) {
                    progressBar.setValue(chunks.get(chunks.size() - 1));
                }

                @Override
                protected void done() {
                    progressDialog.dispose();
                    // Errors are reported, yet the table and map are still refreshed to match what
                    // was removed.
                    try { get(); } catch (Exception e) { e.printStackTrace(); JOptionPane.showMessageDialog(EditorDialogNetwork.this, "An error occurred during deletion: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
                    linksTableModel.refresh();
                    networkPanel.onDataChanged();
                    networkPanel.getSelectionModel().clearSelection();
                }
            };
            deletionWorker.execute();
            progressDialog.setVisible(true);
        }

        /**
         * Works like the node attribute action; the built-in link fields are offered by name next
         * to the custom attribute keys.
         */
        private void addLinkAttributeAction() {
            // The built-in names are listed first and the custom attribute columns follow in their
            // sorted order.
            List<String> dialogKeys = new ArrayList<>(List.of("Length", "Freespeed", "Capacity", "Lanes", "Modes"));
            dialogKeys.addAll(linksTableModel.getAttributeColumnKeys());
            DialogNewAttribute.Result input = DialogNewAttribute.show(this, "Add/Edit Link Attribute", dialogKeys, this::existingLinkAttributeType, true);
            if (input == null) return;            

            int[] selectedRows = linksTable.getSelectedRows();
            if (selectedRows.length > 0) {
                List<Link> affectedLinks = new ArrayList<>();
                for (int viewRow : selectedRows) {
                    affectedLinks.add(linksTableModel.getLinkAt(linksTable.convertRowIndexToModel(viewRow)));
                }
                getURM().recordStateBeforeEdit(affectedLinks);
                markUnsavedChange();
                for (Link link : affectedLinks) applyLinkAttribute(link, input);
            } else {
                int choice = JOptionPane.showConfirmDialog(this, "No links are selected. Apply this attribute to all " + network.getLinks().size() + " links?", "Confirm Bulk Edit", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (choice == JOptionPane.YES_OPTION) {
                    getURM().recordStateBeforeEdit(network.getLinks().values());
                    markUnsavedChange();
                    for (Link link : network.getLinks().values()) applyLinkAttribute(link, input);
                }
            }

            linksTableModel.refresh();
            networkPanel.getPainter().invalidateLinkCache();
            networkPanel.repaint();
        }

        /**
         * Built-in names map to fixed types, with "permlanes" accepted as another name for lanes;
         * custom keys that are not existing columns give null.
         */
        private Class<?> existingLinkAttributeType(String baseName) {
            switch (baseName.toLowerCase()) {
                case "length": case "freespeed": case "capacity": case "lanes": case "permlanes": return Double.class;
                case "modes": return String.class;
                default:
                    if (!linksTableModel.getAttributeColumnKeys().contains(baseName)) return null;
                    return linkAttributeColumnClasses.getOrDefault(baseName, String.class);
            }
        }

        /**
         * Built-in names call the matching setter with the parsed number; any other name is stored
         * as a typed attribute and its column type remembered.
         */
        private void applyLinkAttribute(Link link, DialogNewAttribute.Result input) {
            String baseName = input.name();
            String valueText = input.valueText();
            try {
                switch (baseName.toLowerCase()) {
                    case "length": link.setLengthMeters(Double.parseDouble(valueText)); break;
                    case "freespeed": link.setFreespeed(Double.parseDouble(valueText)); break;
                    case "capacity": link.setFlowCapacity(Double.parseDouble(valueText)); break;
                    case "lanes": case "permlanes": link.setNumberOfLanes(Double.parseDouble(valueText)); break;
                    case "modes":
                        // The text is split on commas without trimming, so "car,bike" gives
                        // {"car", "bike"}.
                        Set<String> modes = new HashSet<>(List.of(valueText.split(",")));
                        link.setAllowedModes(modes);
                        break;
                    default:
                        linkAttributeColumnClasses.put(baseName, input.type().javaClass());
                        link.getAttributes().putAttribute(baseName, input.value());
                        break;
                }
            } catch (NumberFormatException e) {
                // A link with a bad number is skipped with a note on standard error; the other
                // links are still changed.
                System.err.println("Could not apply attribute '" + baseName + "' to link " + link.getId() + ": Invalid number format for value '" + valueText + "'");
            }
        }

        /**
         * Removes one chosen custom attribute from all links of this network after recording them
         * all for undo.
         */
        private void removeLinkAttributeAction() {
            List<String> customKeys = linksTableModel.getAttributeColumnKeys();
            if (customKeys.isEmpty()) {
                JOptionPane.showMessageDialog(this, "No custom attributes to remove.", "Info", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            JComboBox<String> attributeBox = new JComboBox<>(customKeys.toArray(new String[0]));
            int result = JOptionPane.showConfirmDialog(this, attributeBox, "Select Attribute to Remove", JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
                getURM().recordStateBeforeEdit(network.getLinks().values());
                markUnsavedChange();
                String selectedAttr = (String) attributeBox.getSelectedItem();
                network.getLinks().values().forEach(l -> l.getAttributes().removeAttribute(selectedAttr));
                linksTableModel.refresh();
            }
        }

        /**
         * Same as showNodesOnMap for links: selected links join the pins, or existing pins are
         * shown when nothing is selected, then the map zooms and highlights them.
         */
        private void showLinksOnMap() {
            int[] selectedRows = linksTable.getSelectedRows();
            List<Link> linksToFocus = new ArrayList<>();

            if (selectedRows.length > 0) {
                for (int viewRow : selectedRows) {
                    int modelRow = linksTable.convertRowIndexToModel(viewRow);
                    Link link = linksTableModel.getLinkAt(modelRow);
                    if (link != null) {
                        highlightedLinkIds.add(link.getId());
                        linksToFocus.add(link);
                    }
                }
                syncSelectionToMap();
                linksTable.repaint();
            } else {
                for (Id<Link> id : highlightedLinkIds) {
                    Link link = network.getLinks().get(id);
                    if (link != null) linksToFocus.add(link);
                }
            }

            if (linksToFocus.isEmpty()) return;

            Envelope boundingBox = new Envelope();
            List<MStudioCoord> coords = new ArrayList<>();

            for(Link l : linksToFocus) {
                boundingBox.expandToInclude(l.getFromNode().getCoord().getX(), l.getFromNode().getCoord().getY());
                boundingBox.expandToInclude(l.getToNode().getCoord().getX(), l.getToNode().getCoord().getY());
                // The highlight plays at the link's own coordinate, while the zoom box uses both
                // end nodes.
                coords.add(l.getCoord());
            }       

            // Unlike the single-node case no padding is added; the box spans the link's end nodes.
            if (!boundingBox.isNull()) networkPanel.zoomToMatsimEnvelope(boundingBox);
            networkPanel.playPositionHighlight(coords);
            networkPanel.repaint();
            if (parentFrame != null) { parentFrame.toFront(); parentFrame.requestFocus(); }
        }

        /**
         * Table model over the nodes of one network: a pin column, id, three coordinates, then one
         * column per attribute key found on any node, in sorted order. It reads the pin state from
         * the enclosing tab and records undo before each write.
         */
        class NodesTableModel extends AbstractTableModel implements de.quavario.studio.MStudioTableUtils.SelectableTableModel, de.quavario.studio.MStudioTableUtils.ColumnFormatModel, de.quavario.studio.MStudioTableUtils.FieldCalculatorModel, de.quavario.studio.MStudioTableUtils.NewAttributeColumnModel {
            private static final long serialVersionUID = 1L;
            /**
             * Pre-registers a column for an attribute that has never been
             * written yet, so it exists before its first value is entered.
             */
            @Override
            public int createAttributeColumn(String name, Class<?> type) {
                // The type is stored first so the new column gets it at once; the name is added to
                // pendingColumns only for this one refresh, so the column exists even though no
                // node has the attribute yet.
                nodeAttributeColumnClasses.put(name, type);
                pendingColumns.add(name);
                refresh();
                pendingColumns.remove(name);
                // findColumn looks the column up by name and returns -1 if it is not found; a
                // column with no value written yet disappears again on a later refresh.
                return findColumn(name);
            }

            /**
             * Rows sorted by the text of the node id, so "10" comes before "9"; rebuilt by each
             * refresh.
             */
            private List<Node> nodes;
            private Network network;
            /**
             * Column 0 has an empty name; its header is drawn by the pin header renderer.
             */
            private static final String[] BASE_COLUMN_NAMES = {"", "Node ID", "Coord X", "Coord Y", "Coord Z"};
            public static final int COL_SELECTED = 0, COL_ID = 1, COL_X = 2, COL_Y = 3, COL_Z = 4;
            private List<String> attributeColumnKeys;
            /**
             * Names kept as columns even while no node has them; normally empty except inside
             * createAttributeColumn.
             */
            private final Set<String> pendingColumns = new java.util.TreeSet<>();
            /**
             * Attribute keys that share a name with the coordinate columns are hidden from the
             * attribute columns.
             */
            private final Set<String> standardAttributes = Set.of("x", "y", "z");
            private QuavaRioPanel networkPanel;
            /**
             * While true, pin changes do not sync the map per row; endBulkSelectionChange does one
             * sync at the end.
             */
            private boolean inBulkSelectionChange = false;

            /**
             * Called by the shared table helpers around a change of many pins, so the map is
             * updated once instead of once per row.
             */
            @Override
            public void beginBulkSelectionChange() { this.inBulkSelectionChange = true; }

            @Override
            public void endBulkSelectionChange() { 
                this.inBulkSelectionChange = false; 
                // One deferred sync replaces all the per-row syncs that were suppressed.
                SwingUtilities.invokeLater(() -> syncSelectionToMap()); 
            }

            @Override
            public void beginFieldCalculatorEdit(int[] affectedModelRows) {
                // The frame-wide flag tells setValueAt not to record each cell again, since the
                // affected rows are recorded once here.
                EditorDialogNetwork.this.isBulkEditing = true;
                List<Node> affectedNodes = new ArrayList<>();
                for (int row : affectedModelRows) affectedNodes.add(nodes.get(row));
                // The model rows given are used directly, so the caller must pass model indices,
                // not view indices.
                if (!affectedNodes.isEmpty()) getURM().recordStateBeforeEdit(affectedNodes);
            }

            /**
             * Resets the flag so later single-cell edits record undo again.
             */
            @Override
            public void endFieldCalculatorEdit() { EditorDialogNetwork.this.isBulkEditing = false; }

            public NodesTableModel(Network network, QuavaRioPanel networkPanel) {
                this.network = network;
                this.networkPanel = networkPanel;
                this.attributeColumnKeys = new ArrayList<>();
                // The first refresh fills the row list and the attribute columns before the table
                // is built on this model.
                refresh();
            }

            /**
             * The checkbox reflects membership of the node id in the tab's pin set.
             */
            @Override
            public boolean isRowChecked(int modelRow) { return highlightedNodeIds.contains(nodes.get(modelRow).getId()); }

            @Override
            public void setRowChecked(int modelRow, boolean checked) {
                // Pinning changes the tab's id set; the map sync is deferred to the event queue so
                // it runs after the current edit finishes.
                Id<Node> id = nodes.get(modelRow).getId();
                if (checked) highlightedNodeIds.add(id); else highlightedNodeIds.remove(id);
                if (!inBulkSelectionChange) SwingUtilities.invokeLater(() -> syncSelectionToMap());
            }

            @Override
            public void setColumnClass(int columnIndex, Class<?> newClass) {
                // The fixed columns have fixed types and cannot be reformatted.
                if (columnIndex < BASE_COLUMN_NAMES.length) return;
                String columnKey = getColumnName(columnIndex);
                
                // Validation step: Check for incompatible values before committing to change the type
                List<Id<Node>> incompatibleNodes = new ArrayList<>();
                // All values are checked before anything changes, so a single value that does not
                // parse blocks the whole conversion; blank values are ignored.
                for (Node node : nodes) {
                    Object value = node.getAttributes().getAttribute(columnKey);
                    if (value == null || value.toString().trim().isEmpty()) continue;
                    try {
                        // Boolean and String accept any text, so only Integer and Double can fail
                        // here; e.g. "3.5" fails for Integer and passes for Double.
                        if (newClass.equals(Integer.class)) Integer.parseInt(value.toString());
                        else if (newClass.equals(Double.class)) Double.parseDouble(value.toString());
                        else if (newClass.equals(Boolean.class)) { /* Any string can be a boolean-ish (true/false) */ }
                        // String class is always compatible
                    } catch (NumberFormatException e) {
                        incompatibleNodes.add(node.getId());
                    }
                }

                // If all values are compatible, proceed with the conversion.
                if (incompatibleNodes.isEmpty()) {
                    // All nodes are recorded before conversion, so one undo step restores the old
                    // values.
                    getURM().recordStateBeforeEdit(network.getNodes().values());
                    markUnsavedChange();
                    // Store the new class preference.
                    nodeAttributeColumnClasses.put(columnKey, newClass);

                    // Each non-blank value is parsed into the new class; blank values are removed
                    // instead of converted.
                    for (Node node : network.getNodes().values()) {
                        Object oldValue = node.getAttributes().getAttribute(columnKey);
                        if (oldValue == null) continue;

                        String valueStr = oldValue.toString().trim();
                        if (valueStr.isEmpty()) {
                            node.getAttributes().removeAttribute(columnKey);
                            continue;
                        }

                        try {
                            Object newValue = null;
                            if (newClass.equals(Integer.class)) newValue = Integer.parseInt(valueStr);
                            else if (newClass.equals(Double.class)) newValue = Double.parseDouble(valueStr);
                            else if (newClass.equals(Boolean.class)) newValue = Boolean.parseBoolean(valueStr);
                            else newValue = valueStr; // String class

                            // A value that is already equal after parsing is not written again.
                            if (newValue != null && !newValue.equals(oldValue)) {
                                node.getAttributes().putAttribute(columnKey, newValue);
                            }
                        } catch (NumberFormatException ex) {
                            System.err.println("Skipping conversion for node " + node.getId() + " due to format error.");
                        }
                    }
                    
                    // A structure change makes the table rebuild its columns, so the new class
                    // takes effect for renderers and editors.
                    fireTableStructureChanged();
                } else {
                    // Show a popup explaining which nodes have incompatible values.
                    StringBuilder sb = new StringBuilder();
                    sb.append("<html>Cannot change format to '").append(newClass.getSimpleName()).append("'.<br>");
                    sb.append("The following nodes have incompatible string values in this column:<br><ul>");
                    // At most five ids are listed; with seven incompatible nodes five are listed
                    // and "...and 2 more." follows.
                    for(int i = 0; i < Math.min(5, incompatibleNodes.size()); i++) {
                        sb.append("<li>").append(incompatibleNodes.get(i)).append("</li>");
                    }
                    if(incompatibleNodes.size() > 5) {
                        sb.append("<li>...and ").append(incompatibleNodes.size()-5).append(" more.</li>");
                    }
                    sb.append("</ul></html>");
                    // A null parent centers the message on the screen rather than over the frame.
                    JOptionPane.showMessageDialog(null, sb.toString(), "Format Conversion Error", JOptionPane.ERROR_MESSAGE);
                }
            }
            
            /**
             * Reloads the rows from the network, recomputes the attribute columns, guesses a type
             * for new columns, and always fires a HEADER_ROW event, which makes the JTable rebuild
             * its columns.
             */
            public void refresh() {
                // Sorting by id text gives a stable row order across refreshes.
                this.nodes = network.getNodes().values().stream().sorted(Comparator.comparing(n -> n.getId().toString())).collect(Collectors.toList());
                
                Set<String> allKeys = new TreeSet<>();
                for (Node node : nodes) allKeys.addAll(node.getAttributes().getAsMap().keySet());
                // The sorted TreeSet fixes the attribute column order alphabetically.
                allKeys.removeAll(standardAttributes);
                // Internal scratch attributes are not shown as columns.
                allKeys.removeIf(k -> k.startsWith("ts_A_") || k.startsWith("ts_B_")
                        || (k.startsWith("assign_transition_") && !k.equals("assign_transition_total")));
                // Pending names join after the hidden-key filter, so they are shown even if they
                // would otherwise be hidden.
                allKeys.addAll(pendingColumns);
                this.attributeColumnKeys = new ArrayList<>(allKeys);
                
                // A type once stored in the static map is kept across refreshes and across tabs.
                for (String key : this.attributeColumnKeys) {
                    if (!nodeAttributeColumnClasses.containsKey(key)) {
                        // Default to String, but try to guess from the first available element
                        Class<?> guessedClass = String.class;
                        // The type is guessed from the first node in id order that has the key: an
                        // Integer value makes the column Integer, a Double makes it Double, a
                        // Boolean makes it Boolean, anything else String.
                        for (Node node : nodes) {
                            Object val = node.getAttributes().getAttribute(key);
                            if (val != null) {
                                if (val instanceof Integer) guessedClass = Integer.class;
                                else if (val instanceof Double) guessedClass = Double.class;
                                else if (val instanceof Boolean) guessedClass = Boolean.class;
                                else guessedClass = String.class;
                                break;
                            }
                        }
                        nodeAttributeColumnClasses.put(key, guessedClass);
                    }
                }
                
                // The HEADER_ROW event also tells the filter listener in createNodesPanel to
                // rebuild the filter fields for the new column set.
                fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
            }

            /**
             * A copy is returned, so callers cannot change the model's column list.
             */
            public List<String> getAttributeColumnKeys() { return new ArrayList<>(attributeColumnKeys); }
            public Node getNodeAt(int row) { return this.nodes.get(row); }
            @Override public int getRowCount() { return nodes.size(); }
            /**
             * Example: with attributes "lanes" and "type" there are 5 fixed columns plus 2, so 7
             * columns.
             */
            @Override public int getColumnCount() { return BASE_COLUMN_NAMES.length + attributeColumnKeys.size(); }
            @Override public String getColumnName(int col) {
                if (col < BASE_COLUMN_NAMES.length) return BASE_COLUMN_NAMES[col];
                return attributeColumnKeys.get(col - BASE_COLUMN_NAMES.length);
            }

            /**
             * Fixed columns come straight from the node; attribute values are returned as the
             * column class, converted from text when needed.
             */
            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                Node node = nodes.get(rowIndex);

                if (columnIndex < BASE_COLUMN_NAMES.length) {
                    switch (columnIndex) {
                        case COL_SELECTED: return isRowChecked(rowIndex);
                        case COL_ID: return node.getId();
                        case COL_X: return node.getCoord().getX();
                        case COL_Y: return node.getCoord().getY();
                        case COL_Z: return node.getCoord().getZ();
                    }
                }

                // Columns past the fixed ones are looked up as attributes by their column name.
                String attributeName = getColumnName(columnIndex);
                Object value = node.getAttributes().getAttribute(attributeName);
                if (value == null) {
                    return null;
                }

                // The column class decides how a stored value is presented.
                Class<?> expectedClass = getColumnClass(columnIndex);

                // String columns show the text form of any stored value.
                if (expectedClass.equals(String.class)) {
                    return value.toString();
                }

                // A value that already has the column class is returned unchanged.
                if (expectedClass.isInstance(value)) {
                    return value;
                }

                // Otherwise the text is parsed; a Double column shows "3.5" stored as text as 3.5,
                // and a text that does not parse, such as "abc", gives null, which leaves the cell
                // blank.
                try {
                    if (expectedClass.equals(Double.class)) {
                        return Double.parseDouble(value.toString());
                    } else if (expectedClass.equals(Integer.class)) {
                        return Integer.parseInt(value.toString());
                    } else if (expectedClass.equals(Boolean.class)) {
                        return Boolean.parseBoolean(value.toString());
                    }
                } catch (NumberFormatException e) {
                    // Parsing failed (e.g., 'abc' to Integer). Return a 'null' value so the cell is blank.
                    return null;
                }

                // Reached only for a column class other than the ones handled above; the stored
                // value is returned as is.
                return value;
            }

            /**
             * The pin column is Boolean so it renders as a checkbox, and the coordinate columns
             * are Double so they sort numerically.
             */
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                switch (columnIndex) {
                    case COL_SELECTED: return Boolean.class; // Checkbox column gets Boolean type
                    case COL_ID: return Id.class;
                    case COL_X: case COL_Y: case COL_Z: return Double.class;
                    default:
                        String attributeName = getColumnName(columnIndex);
                        return nodeAttributeColumnClasses.getOrDefault(attributeName, String.class);
                }
            }

            /**
             * Only the id column is read-only; the pin, coordinate and all attribute columns can
             * be edited.
             */
            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return columnIndex == COL_SELECTED || columnIndex >= COL_X;
            }

            /**
             * Pin edits only change the pin set; other edits are compared as text, recorded for
             * undo, and written to the node with the type of the column.
             */
            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                // The row update event makes the checkbox redraw at once.
                if (columnIndex == COL_SELECTED) {
                    setRowChecked(rowIndex, (Boolean) aValue);
                    fireTableRowsUpdated(rowIndex, rowIndex);
                    return;
                }

                // Skip no-op writes so they register no undo step.
                Object oldValue = getValueAt(rowIndex, columnIndex);
                // Old and new values are compared as text, so writing 2.0 over 2.0 is skipped,
                // while "2" over 2.0 counts as a change.
                String oldText = oldValue == null ? "" : oldValue.toString();
                String newText = aValue == null ? "" : aValue.toString();
                if (oldText.equals(newText)) {
                    return;
                }

                Node node = nodes.get(rowIndex);
                if (node == null) return;
                
                // During a field calculator run the rows were already recorded, so no extra undo
                // step is added per cell.
                if (!EditorDialogNetwork.this.isBulkEditing) {
                    getURM().recordStateBeforeEdit(Collections.singleton(node));
                }
                markUnsavedChange();
                try {
                    if (columnIndex == COL_X) {
                        node.setCoord(new MStudioCoord(Double.parseDouble(aValue.toString()), node.getCoord().getY(), node.getCoord().getZ()));
                        // A moved node changes the map, so the panel is told directly rather than
                        // only through the table.
                        networkPanel.onDataChanged();
                    } else if (columnIndex == COL_Y) {
                        node.setCoord(new MStudioCoord(node.getCoord().getX(), Double.parseDouble(aValue.toString()), node.getCoord().getZ()));
                        networkPanel.onDataChanged();
                    } else if (columnIndex == COL_Z) {
                        node.setCoord(new MStudioCoord(node.getCoord().getX(), node.getCoord().getY(), Double.parseDouble(aValue.toString())));
                        networkPanel.onDataChanged();
                    } else if (columnIndex >= BASE_COLUMN_NAMES.length) {
                        String attributeName = getColumnName(columnIndex);
                        String strValue = aValue.toString();
                        
                        // An empty or blank value removes the attribute rather than storing an
                        // empty string.
                        if (strValue.trim().isEmpty()) {
                            node.getAttributes().removeAttribute(attributeName);
                        } else {
                            // Text is converted to the column's stored type; a Boolean from the
                            // checkbox editor is kept as it is.
                            Class<?> targetClass = nodeAttributeColumnClasses.getOrDefault(attributeName, String.class);
                            Object objectToPut;
                            if (targetClass.equals(Integer.class)) objectToPut = Integer.parseInt(strValue);
                            else if (targetClass.equals(Double.class)) objectToPut = Double.parseDouble(strValue);
                            else if (targetClass.equals(Boolean.class)) objectToPut = (aValue instanceof Boolean) ? aValue : Boolean.parseBoolean(strValue);
                            else objectToPut = strValue;
                            node.getAttributes().putAttribute(attributeName, objectToPut);
                        }
                    }
                    // The cell update event also reaches the frame's listener and marks the change
                    // as unsaved.
                    fireTableCellUpdated(rowIndex, columnIndex);
                } catch (NumberFormatException e) {
                    // A parse failure happens after the undo record, so the undo stack holds a
                    // step for a value that did not change.
                    JOptionPane.showMessageDialog(null, "Invalid number format for the column type.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        /**
         * Table model over the links of one network: a pin column, id, from and to node ids, the
         * four numeric link fields, modes, then sorted attribute columns. It reads the pin state
         * from the enclosing tab and records undo before each write.
         */
        class LinksTableModel extends AbstractTableModel implements de.quavario.studio.MStudioTableUtils.SelectableTableModel, de.quavario.studio.MStudioTableUtils.ColumnFormatModel, de.quavario.studio.MStudioTableUtils.FieldCalculatorModel, de.quavario.studio.MStudioTableUtils.NewAttributeColumnModel {
            /**
             * Pre-registers a column for an attribute that has never been
             * written yet, so it exists before its first value is entered.
             */
            @Override
            public int createAttributeColumn(String name, Class<?> type) {
                // The type is stored first and the name kept pending just for one refresh, so the
                // new column appears before any link has the attribute.
                linkAttributeColumnClasses.put(name, type);
                pendingColumns.add(name);
                refresh();
                pendingColumns.remove(name);
                return findColumn(name);
            }

            /**
             * Rows sorted by the text of the link id and rebuilt on each refresh.
             */
            private List<Link> links;
            private Network network;
            /**
             * Modes are shown as one comma-joined text column.
             */
            private static final String[] BASE_COLUMN_NAMES = {"", "Link ID", "From Node", "To Node", "Length", "Freespeed", "Capacity", "Lanes", "Modes"};
            public static final int COL_SELECTED = 0, COL_ID = 1, COL_FROM = 2, COL_TO = 3, COL_LENGTH = 4, COL_FREESPEED = 5, COL_CAPACITY = 6, COL_LANES = 7, COL_MODES = 8;
            private List<String> attributeColumnKeys;
            private final Set<String> pendingColumns = new java.util.TreeSet<>();
            /**
             * Attribute keys that duplicate the built-in link fields are hidden from the attribute
             * columns.
             */
            private final Set<String> standardAttributes = Set.of("from", "to", "length", "freespeed", "capacity", "permlanes", "modes");
            private QuavaRioPanel networkPanel;
            /**
             * While true, per-row pin changes do not sync the map; the end of the bulk change does
             * one sync.
             */
            private boolean inBulkSelectionChange = false;

            @Override
            public void beginBulkSelectionChange() { this.inBulkSelectionChange = true; }

            /**
             * One deferred map sync replaces the suppressed per-row syncs.
             */
            @Override
            public void endBulkSelectionChange() { 
                this.inBulkSelectionChange = false; 
                SwingUtilities.invokeLater(() -> syncSelectionToMap()); 
            }

            /**
             * Records all affected links once and sets the frame-wide flag so setValueAt does not
             * record each cell again.
             */
            @Override
            public void beginFieldCalculatorEdit(int[] affectedModelRows) {
                EditorDialogNetwork.this.isBulkEditing = true;
                List<Link> affectedLinks = new ArrayList<>();
                for (int row : affectedModelRows) affectedLinks.add(links.get(row));
                if (!affectedLinks.isEmpty()) getURM().recordStateBeforeEdit(affectedLinks);
            }

            @Override
            public void endFieldCalculatorEdit() { EditorDialogNetwork.this.isBulkEditing = false; }

            public LinksTableModel(Network network, QuavaRioPanel networkPanel) {
                this.network = network;
                this.networkPanel = networkPanel;
                this.attributeColumnKeys = new ArrayList<>();
                refresh();
            }

            /**
             * The checkbox shows whether the link id is in the tab's pin set.
             */
            @Override
            public boolean isRowChecked(int modelRow) { return highlightedLinkIds.contains(links.get(modelRow).getId()); }

            @Override
            public void setRowChecked(int modelRow, boolean checked) {
                // The pin set is changed at once; the map sync is deferred to the event queue
                // unless a bulk change is running.
                Id<Link> id = links.get(modelRow).getId();
                if (checked) highlightedLinkIds.add(id); else highlightedLinkIds.remove(id);
                if (!inBulkSelectionChange) SwingUtilities.invokeLater(() -> syncSelectionToMap());
            }
            
            /**
             * Same all-or-nothing conversion as for nodes: every non-blank value must parse into
             * the new class, otherwise nothing changes and the offending link ids are listed.
             */
            @Override
            public void setColumnClass(int columnIndex, Class<?> newClass) {
                // The fixed link columns keep their types.
                if (columnIndex < BASE_COLUMN_NAMES.length) return;
                String columnKey = getColumnName(columnIndex);
                
                // Validation step: Check for incompatible values before committing to change the type
                List<Id<Link>> incompatibleLinks = new ArrayList<>();
                for (Link link : links) {
                    Object value = link.getAttributes().getAttribute(columnKey);
                    if (value == null || value.toString().trim().isEmpty()) continue;
                    try {
                        if (newClass.equals(Integer.class)) Integer.parseInt(value.toString());
                        else if (newClass.equals(Double.class)) Double.parseDouble(value.toString());
                        else if (newClass.equals(Boolean.class)) { /* Any string can be a boolean-ish (true/false) */ }
                        // String class is always compatible
                    } catch (NumberFormatException e) {
                        incompatibleLinks.add(link.getId());
                    }
                }

                // If all values are compatible, proceed with the conversion.
                if (incompatibleLinks.isEmpty()) {
                    // All links are recorded before conversion so one undo step restores the old
                    // values.
                    getURM().recordStateBeforeEdit(network.getLinks().values());
                    markUnsavedChange();
                    // Store the new class preference.
                    linkAttributeColumnClasses.put(columnKey, newClass);

                    for (Link link : network.getLinks().values()) {
                        Object oldValue = link.getAttributes().getAttribute(columnKey);
                        if (oldValue == null) continue;

                        String valueStr = oldValue.toString().trim();
                        if (valueStr.isEmpty()) {
                            link.getAttributes().removeAttribute(columnKey);
                            continue;
                        }

                        try {
                            Object newValue = null;
                            if (newClass.equals(Integer.class)) newValue = Integer.parseInt(valueStr);
                            else if (newClass.equals(Double.class)) newValue = Double.parseDouble(valueStr);
                            else if (newClass.equals(Boolean.class)) newValue = Boolean.parseBoolean(valueStr);
                            else newValue = valueStr; // String class

                            if (newValue != null && !newValue.equals(oldValue)) {
                                link.getAttributes().putAttribute(columnKey, newValue);
                            }
                        } catch (NumberFormatException ex) {
                            System.err.println("Skipping conversion for link " + link.getId() + " due to format error.");
                        }
                    }
                    
                    // The structure change rebuilds the table columns with the new class.
                    fireTableStructureChanged();
                } else {
                    // Show a popup explaining which links have incompatible values.
                    StringBuilder sb = new StringBuilder();
                    sb.append("<html>Cannot change format to '").append(newClass.getSimpleName()).append("'.<br>");
                    sb.append("The following links have incompatible string values in this column:<br><ul>");
                    for(int i = 0; i < Math.min(5, incompatibleLinks.size()); i++) {
                        sb.append("<li>").append(incompatibleLinks.get(i)).append("</li>");
                    }
                    if(incompatibleLinks.size() > 5) {
                        sb.append("<li>...and ").append(incompatibleLinks.size()-5).append(" more.</li>");
                    }
                    sb.append("</ul></html>");
                    JOptionPane.showMessageDialog(null, sb.toString(), "Format Conversion Error", JOptionPane.ERROR_MESSAGE);
                }
            }

            public Link getLinkAt(int row) { return this.links.get(row); }

            /**
             * Reloads the rows and attribute columns; unlike the node model it fires a structure
             * change only when the set of attribute columns changed.
             */
            public void refresh() {
                this.links = network.getLinks().values().stream().sorted(Comparator.comparing(l -> l.getId().toString())).collect(Collectors.toList());
                
                // The old key list is kept to compare with the new one at the end.
                List<String> oldKeys = this.attributeColumnKeys;
                Set<String> allKeys = new TreeSet<>();
                for (Link link : links) allKeys.addAll(link.getAttributes().getAsMap().keySet());
                allKeys.removeAll(standardAttributes);
                // Internal scratch attributes are not shown as columns.
                allKeys.removeIf(k -> k.startsWith("ts_A_") || k.startsWith("ts_B_")
                        || (k.startsWith("assign_volume_") && !k.contains("total")));
                // Pending column names join after the hidden-key filter, so they are always shown.
                allKeys.addAll(pendingColumns);
                this.attributeColumnKeys = new ArrayList<>(allKeys);
                
                // A type already stored for a key, whether chosen or guessed before, is kept.
                for (String key : this.attributeColumnKeys) {
                    if (!linkAttributeColumnClasses.containsKey(key)) {
                        // Default to String, but try to guess from the first available element
                        Class<?> guessedClass = String.class;
                        // The type is guessed from the first link in id order that has the key, as
                        // in the node model.
                        for (Link link : links) {
                            Object val = link.getAttributes().getAttribute(key);
                            if (val != null) {
                                if (val instanceof Integer) guessedClass = Integer.class;
                                else if (val instanceof Double) guessedClass = Double.class;
                                else if (val instanceof Boolean) guessedClass = Boolean.class;
                                else guessedClass = String.class;
                                break;
                            }
                        }
                        linkAttributeColumnClasses.put(key, guessedClass);
                    }
                }
                
                // Same keys in the same order give a plain data change, so the JTable keeps its
                // column widths and order; otherwise a HEADER_ROW event makes it rebuild the
                // columns and the filter panel.
                if (attributeColumnKeys.equals(oldKeys)) fireTableDataChanged(); else fireTableChanged(new TableModelEvent(this, TableModelEvent.HEADER_ROW));
            }
            
            /**
             * A copy is returned, so callers cannot change the model's column list.
             */
            public List<String> getAttributeColumnKeys() { return new ArrayList<>(attributeColumnKeys); }
            @Override public int getRowCount() { return links.size(); }
            /**
             * With no attributes the table has the 9 fixed columns.
             */
            @Override public int getColumnCount() { return BASE_COLUMN_NAMES.length + attributeColumnKeys.size(); }
            @Override public String getColumnName(int col) {
                if (col < BASE_COLUMN_NAMES.length) return BASE_COLUMN_NAMES[col];
                return attributeColumnKeys.get(col - BASE_COLUMN_NAMES.length);
            }

            /**
             * Fixed columns come from the link's fields; attribute columns are converted to the
             * column class the same way as in the node model.
             */
            @Override
            public Object getValueAt(int rowIndex, int columnIndex) {
                Link link = links.get(rowIndex);
                switch (columnIndex) {
                    case COL_SELECTED: return isRowChecked(rowIndex);
                    case COL_ID: return link.getId();
                    case COL_FROM: return link.getFromNode().getId();
                    case COL_TO: return link.getToNode().getId();
                    case COL_LENGTH: return link.getLengthMeters();
                    case COL_FREESPEED: return link.getFreespeed();
                    case COL_CAPACITY: return link.getFlowCapacity();
                    case COL_LANES: return link.getNumberOfLanes();
                    // The join order follows the iteration order of the link's mode set.
                    case COL_MODES: return String.join(",", link.getAllowedModes());
                    default:
                        String attributeName = getColumnName(columnIndex);
                        Object value = link.getAttributes().getAttribute(attributeName);
                        if (value == null) return null;

                        // String columns show any value as text; a value that already has the
                        // column class is returned as is.
                        Class<?> expectedClass = getColumnClass(columnIndex);
                        if (expectedClass.equals(String.class)) return value.toString();
                        if (expectedClass.isInstance(value)) return value;

                        // A text value is parsed into the column class; text that does not parse
                        // leaves the cell blank.
                        try {
                            if (expectedClass.equals(Double.class)) return Double.parseDouble(value.toString());
                            if (expectedClass.equals(Integer.class)) return Integer.parseInt(value.toString());
                            if (expectedClass.equals(Boolean.class)) return Boolean.parseBoolean(value.toString());
                        } catch (NumberFormatException e) {
                            return null;
                        }
                        return value;
                }
            }

            /**
             * The class follows the column ranges: 0 is Boolean, 1 to 3 are Id, 4 to 7 are Double,
             * 8 is String, and attribute columns use their stored type.
             */
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                if (columnIndex == COL_SELECTED) return Boolean.class; // Checkbox column gets Boolean type
                // The ranges depend on the order of the column constants; adding a fixed column
                // means adjusting these comparisons.
                if (columnIndex <= COL_TO) return Id.class;
                if (columnIndex <= COL_LANES) return Double.class;
                if (columnIndex == COL_MODES) return String.class;
                String key = getColumnName(columnIndex);
                return linkAttributeColumnClasses.getOrDefault(key, String.class);
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                // Make checkbox column editable, and all from Length onwards
                return columnIndex == COL_SELECTED || columnIndex > COL_TO;
            }

            /**
             * Pin edits only change the pin set; other edits are compared as text, recorded for
             * undo, written through the link's setters or attributes, and then the map's link
             * cache is invalidated.
             */
            @Override
            public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
                if (columnIndex == COL_SELECTED) {
                    // The row update event makes the checkbox redraw at once.
                    setRowChecked(rowIndex, (Boolean) aValue);
                    fireTableRowsUpdated(rowIndex, rowIndex); // Required to update the checkbox display
                    return;
                }

                // Skip no-op writes so they register no undo step.
                Object oldValue = getValueAt(rowIndex, columnIndex);
                // Old and new values are compared as text; re-entering "car,bike" over the same
                // modes in the same order is skipped.
                String oldText = oldValue == null ? "" : oldValue.toString();
                String newText = aValue == null ? "" : aValue.toString();
                if (oldText.equals(newText)) {
                    return;
                }

                Link link = links.get(rowIndex);
                if (link == null) return;

                // During a field calculator run the links were already recorded once, so no extra
                // undo step is added per cell.
                if (!EditorDialogNetwork.this.isBulkEditing) {
                    getURM().recordStateBeforeEdit(Collections.singleton(link));
                }
                markUnsavedChange();

                try {
                    switch (columnIndex) {
                        case COL_LENGTH: link.setLengthMeters(Double.parseDouble(aValue.toString())); break;
                        case COL_FREESPEED: link.setFreespeed(Double.parseDouble(aValue.toString())); break;
                        case COL_CAPACITY: link.setFlowCapacity(Double.parseDouble(aValue.toString())); break;
                        case COL_LANES: link.setNumberOfLanes(Double.parseDouble(aValue.toString())); break;
                        // The text is split on commas without trimming, so "car, bike" gives
                        // {"car", " bike"}.
                        case COL_MODES: link.setAllowedModes(new HashSet<>(List.of(aValue.toString().split(",")))); break;
                        default:
                            if (columnIndex >= BASE_COLUMN_NAMES.length) {
                                String attributeName = getColumnName(columnIndex);
                                String strValue = aValue.toString();
                                // A blank value removes the attribute instead of storing empty
                                // text.
                                if (strValue.trim().isEmpty()) {
                                    link.getAttributes().removeAttribute(attributeName);
                                } else if ("disallowedNextLinks".equals(attributeName)) {
                                    // Turn restrictions are edited as JSON text and validated.
                                    try {
                                        // The JSON text is parsed into the turn restriction
                                        // object; an IllegalArgumentException from parsing shows
                                        // the expected format and keeps the old value.
                                        link.getAttributes().putAttribute(attributeName,
                                                TurnRestrictionsRegistry.fromJson(strValue));
                                    } catch (IllegalArgumentException ex) {
                                        JOptionPane.showMessageDialog(EditorDialogNetwork.this,
                                                "<html>Invalid turn restrictions value for link <b>"
                                                + link.getId() + "</b>.<br>" + ex.getMessage()
                                                + "<br><br>Expected format: {\"car\":[[\"link1\",\"link2\"],[\"link5\"]]}"
                                                + "<br>The previous value was kept.</html>",
                                                "Invalid Turn Restrictions", JOptionPane.ERROR_MESSAGE);
                                        // Returning here skips the cell update event and the map
                                        // refresh, since nothing was written.
                                        return;
                                    }
                                } else {
                                    // Other attribute text is converted to the column's stored
                                    // type; a Boolean from the checkbox editor is kept as is.
                                    Class<?> targetClass = linkAttributeColumnClasses.getOrDefault(attributeName, String.class);
                                    Object objectToPut;
                                    if (targetClass.equals(Integer.class)) objectToPut = Integer.parseInt(strValue);
                                    else if (targetClass.equals(Double.class)) objectToPut = Double.parseDouble(strValue);
                                    else if (targetClass.equals(Boolean.class)) objectToPut = (aValue instanceof Boolean) ? aValue : Boolean.parseBoolean(strValue);
                                    else objectToPut = strValue;
                                    link.getAttributes().putAttribute(attributeName, objectToPut);
                                }
                            }
                            break;
                    }
                    // After the write the cell is redrawn, and the painter's link cache is
                    // invalidated so the map draws the new value.
                    fireTableCellUpdated(rowIndex, columnIndex);
                    if (networkPanel != null) {
                        networkPanel.getPainter().invalidateLinkCache();
                        networkPanel.repaint();
                    }
                } catch (NumberFormatException e) {
                    // A failed parse shows a message centered on the screen, because the parent is
                    // null.
                    JOptionPane.showMessageDialog(null, "Invalid number format for the column type.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

}
