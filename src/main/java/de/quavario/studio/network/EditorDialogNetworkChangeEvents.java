/*
 * Edits the network change events of the scene's networks in a Swing table, with one tab per
 * candidate network layer acting only as a selector above the table. Selecting a tab runs
 * showNetwork, which points the shared fields layer and set at that network's events; the inner
 * table model reads and writes those events through events(), so the table follows the shown set.
 * In-place edits are reported to the undo manager before the events are mutated, additions after
 * they are appended and removals before they are taken out, and the mutation is followed by a
 * model event. The model listener marks the set changed and schedules one map refresh, while the
 * rebuildingTabs flag silences that listener and the tab listener during programmatic updates, and
 * the bulk fields fold several recordings into one undo entry.
 */
package de.quavario.studio.network;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioTimeFormatUtils;
import de.quavario.simInfra.io.NetworkChangeEventsWriter;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkChangeEvent;
import de.quavario.simInfra.network.NetworkChangeEvents;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

/**
 * The table editor for the {@link NetworkChangeEventsSet}s of the scene's networks: one tab per network that has
 * data, change events or is explicit, one row per event with its start time, its links and the capacity, freespeed
 * and lanes changes (type + value) plus any other attribute changes.
 *
 * An event addresses its links by id only; ids that do not exist in the tab's network are counted in the
 * "Unknown Links" column, the event is kept.
 *
 * Every edit is recorded in the UndoRedoManager. Opening the window and Apply take an undo mark; Cancel reverts
 * to that mark. Without an interactive GUI the dialogs stay silent.
 */
public class EditorDialogNetworkChangeEvents extends JFrame {
    private static final long serialVersionUID = 1L;

    /** The "no type" entry of the type columns. */
    static final String NO_TYPE = "";

    /**
     * Source of the network layers, the map selection, the map view and the application reference
     * used by the undo and refresh calls.
     */
    private final QuavaRioPanel panel;
    /**
     * Network layer of the shown tab; null only when rebuildTabs found no candidate layer, and
     * then the add, show and link actions return early.
     */
    private NetworkLayer layer;
    /**
     * Change events set of the shown layer; null disables undo recording and the model listener,
     * and makes events() hand out an empty model.
     */
    private NetworkChangeEventsSet set;
    /**
     * Holds zero-size placeholder panels only; the table itself sits outside the tabs, so tab
     * index i just selects tabNetworks.get(i).
     */
    private final JTabbedPane setTabs = new JTabbedPane();
    /**
     * Kept index-aligned with the tabs of setTabs; both are rebuilt together in rebuildTabs.
     */
    private final java.util.List<NetworkLayer> tabNetworks = new java.util.ArrayList<>();
    /**
     * Set around every programmatic tab selection and table refresh, so the tab listener does not
     * re-enter showNetwork and the model listener does not take a refresh or pin toggle for an
     * edit.
     */
    private boolean rebuildingTabs;
    /** Model changes schedule exactly one map update on the Event Dispatch Thread, however many come in at once. */
    private boolean mapUpdatePending;
    /**
     * Undo mark taken when the window opens and on each Apply; cancelAndRestore reverts to it.
     * Null when no undo manager was reachable at that moment.
     */
    private Object initialUndoMark;
    /**
     * Set by every record call, even when no undo manager exists; cleared by Apply and by the
     * discard path of cancelAndRestore.
     */
    private boolean hasUnsavedChanges = false;
    /** While a bulk edit runs, all recordings go into one undo entry. */
    private boolean bulkEditing = false;
    /**
     * Handle returned by the first recording of a bulk edit; later recordings of the same bulk are
     * added to it. Reset to null at the start and end of each bulk run in this dialog.
     */
    private Object bulkHandle;
    /** The global bulk edit generation the current bulkHandle was registered for; a handle of an older
        generation must not collect new recordings. */
    private int bulkHandleGeneration = -1;

    /**
     * Package-visible so the field calculator and other table tools can reach the model directly.
     */
    final ChangeEventsTableModel tableModel = new ChangeEventsTableModel();
    final JTable table = new JTable(tableModel);
    /**
     * With sorting and filtering, view rows differ from model rows, so every action converts
     * through selectedModelRows or selectModelRow before indexing the event list.
     */
    private final TableRowSorter<ChangeEventsTableModel> sorter = new TableRowSorter<>(tableModel);
    /**
     * One text field per view column, filled by rebuildFilterPanel and read by applyFilters; its
     * widths are kept in step with the columns by the column model listener.
     */
    private final java.util.List<JTextField> columnFilters = new java.util.ArrayList<>();
    /** The events pinned with the checkbox of the leading table column, keyed by identity. */
    final java.util.Set<NetworkChangeEvent> pinned =
            Collections.newSetFromMap(new java.util.IdentityHashMap<NetworkChangeEvent, Boolean>());

    /**
     * Builds the layout and all listeners first, takes the initial undo mark, and only then shows
     * the given layer, so the first table fill happens with every listener and editor in place.
     */
    public EditorDialogNetworkChangeEvents(JFrame parent, QuavaRioPanel panel, NetworkLayer networkLayer) {
        super("Network Change Events");
        this.panel = panel;
        setLayout(new BorderLayout(5, 5));

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(setTabs, BorderLayout.NORTH);
        // Only user tab changes reach showNetwork; rebuildTabs and showNetwork select tabs
        // themselves under rebuildingTabs and are skipped here.
        setTabs.addChangeListener(event -> {
            if (rebuildingTabs) {
                return;
            }
            int index = setTabs.getSelectedIndex();
            if (index >= 0 && index < tabNetworks.size()) {
                showNetwork(tabNetworks.get(index));
            }
        });
        add(topPanel, BorderLayout.NORTH);

        // Any model event while a set is shown counts as a change to that set. The
        // mapUpdatePending flag coalesces a burst, for example fifty row updates from one bulk
        // edit, into a single map refresh.
        tableModel.addTableModelListener(event -> {
            if (set == null || rebuildingTabs) {
                return;
            }
            set.markChanged();
            if (mapUpdatePending) {
                return;
            }
            mapUpdatePending = true;
            // The flag is cleared inside the runnable before the refresh, so model events after
            // that point schedule a new update instead of being lost.
            SwingUtilities.invokeLater(() -> {
                mapUpdatePending = false;
                de.quavario.studio.QuavaRioGuiApp app = panel.getAppReference();
                if (app != null) {
                    app.onNetworkChangeEventsChanged();
                }
            });
        });
        // Cell selection with multiple intervals lets the bulk actions work on any set of selected
        // rows; only the rows of the selected cells are used.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setCellSelectionEnabled(true);
        // With auto resize off the preferred widths from setColumnWidths hold and the scroll pane
        // scrolls horizontally instead of squeezing the twelve columns.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setRowSorter(sorter);
        // Runs while view and model columns still coincide, since installTypeEditors looks columns
        // up by model index in the column model.
        installTypeEditors();
        MStudioTableUtils.applyPinHeaderRenderer(table, ChangeEventsTableModel.COL_PINNED, "Pinned");
        MStudioTableUtils.applySelectionRenderers(table);
        MStudioTableUtils.setupSelectionClearOnEscape(table);
        MStudioTableUtils.setupImmediateCheckboxEdit(table);
        MStudioTableUtils.setupColumnFormatMenu(table, ChangeEventsTableModel.COLUMN_COUNT);
        MStudioTableUtils.setupCtrlFSearch(table);
        installContextMenu();
        setColumnWidths();

        JPanel filterPanel = new JPanel();
        filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
        // Every insert, removal or change in any filter field rebuilds the complete row filter
        // from all fields.
        DocumentListener filterListener = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                applyFilters();
            }
            public void removeUpdate(DocumentEvent e) {
                applyFilters();
            }
            public void changedUpdate(DocumentEvent e) {
                applyFilters();
            }
        };
        MStudioTableUtils.rebuildFilterPanel(filterPanel, table, tableModel, columnFilters, filterListener);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setBorder(null);
        MStudioTableUtils.installFilterHeader(scrollPane, table, filterPanel, columnFilters);
        // Only margin changes matter here: resizing a column must move the filter fields above it
        // so they stay over their columns.
        table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            public void columnMarginChanged(ChangeEvent e) {
                MStudioTableUtils.syncFilterWidths(table, columnFilters);
            }
            public void columnAdded(TableColumnModelEvent e) {}
            public void columnRemoved(TableColumnModelEvent e) {}
            public void columnMoved(TableColumnModelEvent e) {}
            public void columnSelectionChanged(ListSelectionEvent e) {}
        });
        add(scrollPane, BorderLayout.CENTER);

        JPanel buttons = MStudioTableUtils.createWrapButtonPanel(0);
        ButtonUtils bu = new ButtonUtils();
        JButton addButton = bu.createActionButtonWithIcon("Add Change Event (for the links selected on the map, if any)", "add.svg", 24);
        addButton.addActionListener(e -> addEvent());
        JButton duplicateButton = bu.createActionButtonWithIcon("Duplicate Selected Event(s)", "copy.svg", 24);
        duplicateButton.addActionListener(e -> duplicateSelected());
        JButton removeButton = bu.createActionButtonWithIcon("Remove Selected Event(s)", "delete.svg", 24);
        removeButton.addActionListener(e -> removeSelected());
        JButton takeLinksButton = bu.createActionButtonWithIcon("Set Links of Selected Event(s) to the Links Selected on the Map",
                "network_change_events.svg", 24);
        takeLinksButton.addActionListener(e -> takeLinksFromMap());
        JButton showButton = bu.createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
        showButton.addActionListener(e -> showOnMap());
        JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
        MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, table);
        JButton linksTableButton = bu.createActionButtonWithIcon(
                "Show Links in Network Table", "add_multiple_nodes.svg", 24);
        linksTableButton.addActionListener(e -> showLinksInNetworkTable());
        buttons.add(addButton);
        buttons.add(duplicateButton);
        buttons.add(removeButton);
        buttons.add(takeLinksButton);
        buttons.add(MStudioTableUtils.createFieldCalculatorButton(table));
        buttons.add(showButton);
        buttons.add(selectPinnedButton);
        buttons.add(linksTableButton);
        JPanel south = new JPanel(new BorderLayout());
        south.add(buttons, BorderLayout.CENTER);
        south.add(createOkApplyCancelPanel(), BorderLayout.SOUTH);
        add(south, BorderLayout.SOUTH);
        // Closing the window is routed through cancelAndRestore, which may keep the window open
        // when the user chooses to stay.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelAndRestore();
            }
        });
        UIUtils.addCloseOnWShortcut(this);
        // Taken after the UI is built and before any edit, so a Cancel without Apply reverts
        // exactly the edits made in this window.
        initialUndoMark = undoManager() != null ? undoManager().getUndoMark() : null;
        setSize(new Dimension(1150, 520));
        setLocationRelativeTo(parent);
        showLayer(networkLayer);
    }

    public NetworkLayer getLayer() {
        return layer;
    }

    public JTable getTable() {
        return table;
    }

    public java.util.List<NetworkLayer> getTabNetworks() {
        // Returns a read-only view, so callers see later rebuilds of the tab list without being
        // able to change it.
        return java.util.Collections.unmodifiableList(tabNetworks);
    }

    public NetworkChangeEventsSet getSet() {
        return set;
    }

    /** Rebuilds the tabs and shows the given network layer, or the first tab if it has none. */
    public void showLayer(NetworkLayer target) {
        rebuildTabs(target);
    }

    /** Switches the table to the current change events set of a network; the pins are dropped when the set
        differs from the one shown before. */
    private void showNetwork(NetworkLayer network) {
        // Sets are compared by reference; showing the same set again, for example after a scenario
        // change, keeps the pins.
        NetworkChangeEventsSet target = network.getChangeEvents();
        boolean changed = set != target;
        layer = network;
        set = target;
        if (changed) {
            pinned.clear();
        }
        int index = tabNetworks.indexOf(network);
        // The tab is selected under rebuildingTabs so the change listener does not call
        // showNetwork a second time.
        if (index >= 0 && setTabs.getSelectedIndex() != index) {
            rebuildingTabs = true;
            setTabs.setSelectedIndex(index);
            rebuildingTabs = false;
        }
        // The refresh is fired under the flag so that switching networks neither marks the new set
        // changed nor schedules a map update.
        rebuildingTabs = true;
        try {
            tableModel.fireTableDataChanged();
        } finally {
            rebuildingTabs = false;
        }
        updateInfo();
    }

    /**
     * Rebuilds the tabs and keeps showing the current layer if it is still a candidate; otherwise
     * the first tab is shown, or nothing when no candidate remains.
     */
    public void onScenarioChanged() {
        rebuildTabs(layer);
    }

    /** Builds one tab per candidate network, with the path of its change events file as tooltip. The tabs are
        only visible when there is more than one network. */
    private void rebuildTabs(NetworkLayer preferredNetwork) {
        // The candidate layers are put into the shared tab order of Layer before the tabs are
        // built.
        java.util.List<NetworkLayer> networks = Layer.inTabOrder(candidateLayers(panel));
        tabNetworks.clear();
        tabNetworks.addAll(networks);
        rebuildingTabs = true;
        try {
            setTabs.removeAll();
            for (int i = 0; i < tabNetworks.size(); i++) {
                JPanel placeholder = new JPanel();
                // A zero preferred size keeps the tab strip from reserving content height for the
                // empty placeholders.
                placeholder.setPreferredSize(new Dimension(0, 0));
                setTabs.addTab("Network " + tabNetworks.get(i).getName(), placeholder);
                File f = tabNetworks.get(i).getChangeEvents().getFile();
                // A set without a file gets a null tooltip, which removes the tooltip of that tab.
                setTabs.setToolTipTextAt(i, f != null ? f.getAbsolutePath() : null);
            }
        } finally {
            rebuildingTabs = false;
        }
        // With a single network the tab strip is hidden; the title from updateInfo still names the
        // network.
        setTabs.setVisible(tabNetworks.size() > 1);
        // For example a preferred layer that is no longer a candidate gives -1 and falls back to
        // tab 0; with no tabs the index stays -1 and the empty path below runs.
        int index = preferredNetwork != null ? tabNetworks.indexOf(preferredNetwork) : -1;
        if (index < 0 && !tabNetworks.isEmpty()) {
            index = 0;
        }
        // No candidate network: layer and set are cleared and the table is refreshed silently, so
        // it shows zero rows through the empty model of events().
        if (index < 0) {
            layer = null;
            set = null;
            rebuildingTabs = true;
            try {
                tableModel.fireTableDataChanged();
            } finally {
                rebuildingTabs = false;
            }
            updateInfo();
            return;
        }
        // The tab is selected first under the flag, so showNetwork finds it already selected and
        // only switches the table.
        rebuildingTabs = true;
        setTabs.setSelectedIndex(index);
        rebuildingTabs = false;
        showNetwork(tabNetworks.get(index));
    }

    /** The network layers that get a tab: those with data, with network change events, or explicit ones. */
    public static java.util.List<NetworkLayer> candidateLayers(QuavaRioPanel panel) {
        java.util.List<NetworkLayer> result = new java.util.ArrayList<>();
        for (NetworkLayer l : panel.getNetworkLayerObjects()) {
            if (l.hasData() || l.hasNetworkChangeEvents() || l.isExplicit()) {
                result.add(l);
            }
        }
        return result;
    }

    /** Shows the current network and the name of its change events file in the window title. */
    private void updateInfo() {
        // Falls back to the plain title when nothing is shown; a set without a file shows only the
        // network name.
        if (layer == null || set == null) {
            setTitle("Network Change Events");
            return;
        }
        File file = set.getFile();
        setTitle("Network Change Events — Network (" + layer.getName() + ")"
                + (file != null ? " — " + file.getName() : ""));
    }

    /**
     * OK applies and then disposes, Apply applies and keeps the window open, and Cancel goes
     * through cancelAndRestore like closing the window.
     */
    private JPanel createOkApplyCancelPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> cancelAndRestore());
        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(e -> applyChanges());
        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> {
            applyChanges();
            dispose();
        });
        panel.add(cancelButton);
        panel.add(applyButton);
        panel.add(okButton);
        return panel;
    }

    /**
     * Looked up again on each call through the application reference; null when the panel has no
     * application, in which case recording and reverting are skipped.
     */
    private de.quavario.studio.UndoRedoManager undoManager() {
        de.quavario.studio.QuavaRioGuiApp app = panel.getAppReference();
        return app != null ? app.getUndoRedoManager() : null;
    }

    /** Records the given events before an in-place edit. Inside a bulk edit only the first recording registers an
        undo entry, later ones are added to it, so that Ctrl+Z takes a whole batch back at once. */
    void recordChanged(Collection<NetworkChangeEvent> events) {
        hasUnsavedChanges = true;
        de.quavario.studio.UndoRedoManager undo = undoManager();
        if (undo == null || set == null) {
            return;
        }
        boolean inBulk = bulkEditing || de.quavario.studio.MStudioTableUtils.isGlobalBulkEdit;
        if (inBulk && bulkHandle != null
                && (bulkEditing || bulkHandleGeneration == MStudioTableUtils.bulkEditGeneration)) {
            for (NetworkChangeEvent e : events) {
                undo.addChangeEventBeforeEdit(bulkHandle, e);
            }
            return;
        }
        Object handle = undo.recordChangeEventsBeforeEdit(set, events);
        if (inBulk) {
            bulkHandle = handle;
            bulkHandleGeneration = MStudioTableUtils.bulkEditGeneration;
        }
    }

    /**
     * Called after the events were appended to the set.
     */
    private void recordAdded(java.util.List<NetworkChangeEvent> added) {
        hasUnsavedChanges = true;
        if (undoManager() != null && set != null) {
            undoManager().recordChangeEventsAdded(set, added);
        }
    }

    /**
     * Called before the removal, while the removed events are still in the list.
     */
    private void recordRemoved(java.util.List<NetworkChangeEvent> removed) {
        hasUnsavedChanges = true;
        if (undoManager() != null && set != null) {
            undoManager().recordChangeEventsRemoved(set, removed);
        }
    }

    public void applyChanges() {
        // Stopping the editor commits its pending value through setValueAt, so that edit is
        // recorded before the new mark is taken.
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        hasUnsavedChanges = false;
        // The current state becomes the point a later Cancel reverts to.
        if (undoManager() != null) {
            initialUndoMark = undoManager().getUndoMark();
        }
    }

    /** Closes the window; with unsaved changes the user may keep them, discard them (revert to the undo mark) or
        stay in the window. Without an interactive GUI the changes are discarded. */
    public void cancelAndRestore() {
        // The pending editor value is dropped, not committed, since the edits are about to be kept
        // or discarded as a whole.
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
        if (!hasUnsavedChanges) {
            dispose();
            return;
        }
        // Without an interactive GUI no dialog is shown and the changes are discarded.
        de.quavario.studio.MStudioTableUtils.CloseDecision decision = de.quavario.studio.QuavaRioGuiApp.isInteractive()
                ? de.quavario.studio.MStudioTableUtils.confirmUnsavedChanges(this)
                : de.quavario.studio.MStudioTableUtils.CloseDecision.DISCARD;
        if (decision == de.quavario.studio.MStudioTableUtils.CloseDecision.CANCEL) {
            return;
        }
        if (decision == de.quavario.studio.MStudioTableUtils.CloseDecision.SAVE_AND_CLOSE) {
            applyChanges();
            dispose();
            return;
        }
        // Reverting to the mark undoes every edit since the window was opened or Apply was last
        // pressed, across all tabs, since the undo manager records per set.
        hasUnsavedChanges = false;
        if (undoManager() != null) {
            undoManager().revertToMark(initialUndoMark);
        }
        dispose();
    }

    public boolean hasUnsavedChanges() {
        return hasUnsavedChanges;
    }

    /** The events of the current set, or a fresh, empty model when no set is shown. */
    private NetworkChangeEvents events() {
        // The fresh model is never stored, so anything added to it is lost; it only lets the table
        // report zero rows when no set is shown.
        return set != null ? set.getEvents() : new NetworkChangeEvents();
    }

    private Network network() {
        return layer != null ? layer.getNetwork() : null;
    }

    /** Adds a change event. If links are selected on the map, the event is initialised with them — the most common
        way to build an event: select the construction site, add the change event, done. */
    public void addEvent() {
        // Without a shown layer there is no set to add to, so the action does nothing.
        if (layer == null) {
            return;
        }
        // A new event starts at time 0.0 and gets the map-selected links of this network, sorted;
        // with no map selection it starts with no links.
        NetworkChangeEvent event = new NetworkChangeEvent(0.0);
        event.getLinkIds().addAll(selectedMapLinkIds());
        events().getEvents().add(event);
        recordAdded(java.util.List.of(event));
        // The event was appended, so its model row is the last index; selectModelRow converts it
        // to the view and selects nothing if a filter hides it.
        int modelRow = events().size() - 1;
        tableModel.fireTableRowsInserted(modelRow, modelRow);
        selectModelRow(modelRow);
    }

    /**
     * Each selected event is copied and the copies are appended at the end in ascending model
     * order; the originals and their pins stay as they are, and the copies start unpinned.
     */
    void duplicateSelected() {
        int[] rows = selectedModelRows();
        if (rows.length == 0) {
            return;
        }
        java.util.List<NetworkChangeEvent> copies = new java.util.ArrayList<>();
        for (int r : rows) {
            NetworkChangeEvent copy = events().getEvents().get(r).copy();
            copies.add(copy);
        }
        events().getEvents().addAll(copies);
        recordAdded(copies);
        tableModel.fireTableDataChanged();
    }

    /**
     * After the optional confirmation, removes the selected events and drops their pins; the whole
     * removal is one undo entry.
     */
    public void removeSelected() {
        int[] rows = selectedModelRows();
        if (rows.length == 0) {
            return;
        }
        if (de.quavario.studio.QuavaRioGuiApp.isInteractive()) {
            int c = JOptionPane.showConfirmDialog(this, "Remove " + rows.length + " change event(s)?",
                    "Remove Change Events", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (c != JOptionPane.OK_OPTION) {
                return;
            }
        }
        java.util.List<NetworkChangeEvent> list = events().getEvents();
        java.util.List<NetworkChangeEvent> removed = new java.util.ArrayList<>();
        for (int r : rows) {
            removed.add(list.get(r));
        }
        recordRemoved(removed);
        // The rows are sorted ascending, so removing from the last index down keeps the earlier
        // indexes valid: rows 2 and 5 remove index 5 first, then index 2, whereas the other order
        // would shift the second event to index 4.
        for (int i = rows.length - 1; i >= 0; i--) {
            pinned.remove(list.remove(rows[i]));
        }
        tableModel.fireTableDataChanged();
    }

    /** The links of the selected events are replaced by the links selected on the map at this moment. */
    void takeLinksFromMap() {
        // Nothing is changed unless both an event and at least one map link of this network are
        // selected; otherwise an interactive GUI explains which selection is missing.
        int[] rows = selectedModelRows();
        java.util.List<String> ids = selectedMapLinkIds();
        if (rows.length == 0 || ids.isEmpty()) {
            if (de.quavario.studio.QuavaRioGuiApp.isInteractive()) {
                JOptionPane.showMessageDialog(this, rows.length == 0
                                ? "Select one or more events in the table first."
                                : "Select one or more links of Network (" + layer.getName() + ") on the map first.",
                        "Set Links", JOptionPane.INFORMATION_MESSAGE);
            }
            return;
        }
        // All selected events are recorded together before their links are replaced.
        java.util.List<NetworkChangeEvent> touched = new java.util.ArrayList<>();
        for (int r : rows) {
            touched.add(events().getEvents().get(r));
        }
        recordChanged(touched);
        // Every selected event gets its own copy of the same sorted id list, added into its
        // existing link list.
        for (int r : rows) {
            java.util.List<String> links = events().getEvents().get(r).getLinkIds();
            links.clear();
            links.addAll(ids);
            tableModel.fireTableRowsUpdated(r, r);
        }
    }

    /** The links selected on the map, restricted to the network of the dialog — an event can only address links of
        the selected network. */
    List<String> selectedMapLinkIds() {
        // Returns an empty list when no network is shown.
        Network net = network();
        List<String> ids = new ArrayList<>();
        if (net == null) {
            return ids;
        }
        for (Link l : panel.getSelectionModel().getSelectedLinks()) {
            // The reference check keeps only link objects of this network; a link of another
            // network with the same id is not the stored object and is left out.
            if (net.getLinks().get(l.getId()) == l) {
                ids.add(l.getId().toString());
            }
        }
        // Sorting gives the ids a stable order independent of the order of the map selection.
        Collections.sort(ids);
        return ids;
    }

    /** Pins the selected events and moves the map on to their links. */
    void showOnMap() {
        Network net = network();
        if (net == null) {
            return;
        }
        java.util.List<NetworkChangeEvent> focus = new java.util.ArrayList<>();
        for (int r : selectedModelRows()) {
            NetworkChangeEvent e = events().getEvents().get(r);
            pinned.add(e);
            focus.add(e);
        }
        // With nothing selected the previous pins become the focus; with no pins either, only the
        // repaint of the pin column happens.
        if (focus.isEmpty()) {
            focus.addAll(pinned);
        }
        table.repaint();
        if (focus.isEmpty()) {
            return;
        }
        // The map selection becomes exactly the links of all pinned events.
        panel.getSelectionModel().clearSelection();
        for (NetworkChangeEvent e : pinned) {
            for (String id : e.getLinkIds()) {
                // Ids without a link in this network are skipped when selecting.
                Link l = net.getLinks().get(Id.createIdForLink(id));
                if (l != null) {
                    panel.getSelectionModel().addLinkToSelection(l);
                }
            }
        }
        // The JTS envelope starts empty and grows around the from and to nodes of each existing
        // focus link; links that do not exist are counted in missing.
        org.locationtech.jts.geom.Envelope env = new org.locationtech.jts.geom.Envelope();
        int missing = 0;
        java.util.List<de.quavario.simInfra.MStudioCoord> highlight = new java.util.ArrayList<>();
        for (NetworkChangeEvent e : focus) {
            for (String id : e.getLinkIds()) {
                Link l = net.getLinks().get(Id.createIdForLink(id));
                if (l == null) {
                    missing++;
                    continue;
                }
                env.expandToInclude(l.getFromNode().getCoord().getX(), l.getFromNode().getCoord().getY());
                env.expandToInclude(l.getToNode().getCoord().getX(), l.getToNode().getCoord().getY());
                highlight.add(l.getCoord());
            }
        }
        if (!env.isNull()) {
            // Example: a 2000 by 800 envelope gets a margin of max(50, 200) = 200 on each side; a
            // single short link of 100 gets the minimum of 50.
            double margin = Math.max(50.0, Math.max(env.getWidth(), env.getHeight()) * 0.1);
            env.expandBy(margin);
            panel.zoomToMatsimEnvelope(env);
            // Marks the positions of the focused events' links.
            panel.playPositionHighlight(highlight);
        } else if (missing > 0 && de.quavario.studio.QuavaRioGuiApp.isInteractive()) {
            JOptionPane.showMessageDialog(this,
                    "None of the links of the chosen event(s) exist in Network (" + layer.getName() + ").",
                    "Show on Map", JOptionPane.INFORMATION_MESSAGE);
        }
        panel.repaint();
        // Brings the window holding the map to the front so the zoom is visible behind the dialog.
        Object owner = javax.swing.SwingUtilities.getWindowAncestor(panel);
        if (owner instanceof java.awt.Window w) {
            w.toFront();
            w.requestFocus();
        }
    }

    /** "Show Links in Network Table": opens the network editor dialog with the existing links of the chosen
        events (the selected ones, or else the pinned ones). Needs the network of the current tab. */
    public void showLinksInNetworkTable() {
        // The chosen events are the selected ones in model order, or else the pinned ones, and all
        // of them become pinned.
        Network net = network();
        if (net == null) {
            return;
        }
        java.util.List<NetworkChangeEvent> chosen = new java.util.ArrayList<>();
        for (int r : selectedModelRows()) {
            chosen.add(tableModel.eventAt(r));
        }
        if (chosen.isEmpty()) {
            chosen.addAll(pinned);
        }
        if (chosen.isEmpty()) {
            info("Select one or more events first.");
            return;
        }
        // The chosen events become pinned.
        pinned.addAll(chosen);
        table.repaint();
        // The linked set drops links shared by several events and keeps the order in which they
        // first appear; unknown ids are skipped.
        java.util.Set<Link> links = new java.util.LinkedHashSet<>();
        for (NetworkChangeEvent e : chosen) {
            for (String id : e.getLinkIds()) {
                Link l = net.getLinks().get(Id.createIdForLink(id));
                if (l != null) {
                    links.add(l);
                }
            }
        }
        if (links.isEmpty()) {
            info("None of the links of the chosen event(s) exist in Network (" + layer.getName() + ").");
            return;
        }
        // The links are passed as the second list; the first list is handed over empty.
        panel.getAppReference().showNetworkEditorDialog(
                new java.util.ArrayList<>(), new java.util.ArrayList<>(links));
    }

    /** Pins exactly the events that refer to one of the given link ids and sorts them to the top. If no event
        refers to them, nothing changes. Returns how many events were pinned. */
    public int pinEventsOfLinks(java.util.Collection<String> linkIds) {
        // The count comes first so that the current pins are left alone when no event matches;
        // only a match replaces them.
        java.util.Set<String> wanted = new java.util.HashSet<>(linkIds);
        if (set == null || countEventsOf(set, wanted) == 0) {
            return 0;
        }
        pinned.clear();
        int found = 0;
        for (NetworkChangeEvent e : events().getEvents()) {
            if (refersTo(e, wanted)) {
                pinned.add(e);
                found++;
            }
        }
        // Pinned rows first, descending on the checkbox column.
        table.clearSelection();
        // Descending on the Boolean pin column puts true before false, so the pinned events come
        // first; this sort key stays in place afterwards.
        sorter.setSortKeys(java.util.List.of(new javax.swing.RowSorter.SortKey(
                ChangeEventsTableModel.COL_PINNED, javax.swing.SortOrder.DESCENDING)));
        sorter.sort();
        // Scrolls to the first view row, which is a pinned event unless the filter hides all of
        // them.
        if (table.getRowCount() > 0) {
            table.scrollRectToVisible(table.getCellRect(0, 0, true));
        }
        table.repaint();
        return found;
    }

    /**
     * Counts the events of the set that address any of the ids, using refersTo.
     */
    private static int countEventsOf(NetworkChangeEventsSet s, java.util.Set<String> linkIds) {
        int n = 0;
        for (NetworkChangeEvent e : s.getEvents().getEvents()) {
            if (refersTo(e, linkIds)) {
                n++;
            }
        }
        return n;
    }

    /** Does the event address any of the given link ids — the test of pinEventsOfLinks. */
    private static boolean refersTo(NetworkChangeEvent e, java.util.Set<String> linkIds) {
        for (String id : e.getLinkIds()) {
            if (linkIds.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like warn, stays silent without an interactive GUI.
     */
    private void info(String message) {
        if (de.quavario.studio.QuavaRioGuiApp.isInteractive()) {
            JOptionPane.showMessageDialog(this, message, "Network Change Events", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Converts the selected view rows to model rows and sorts them ascending; removeSelected
     * relies on that order and duplicateSelected copies in it.
     */
    private int[] selectedModelRows() {
        int[] view = table.getSelectedRows();
        int[] model = new int[view.length];
        for (int i = 0; i < view.length; i++) {
            model[i] = table.convertRowIndexToModel(view[i]);
        }
        java.util.Arrays.sort(model);
        return model;
    }

    /**
     * A row hidden by the filter has no view index, and then nothing is selected or scrolled.
     */
    private void selectModelRow(int modelRow) {
        int view = table.convertRowIndexToView(modelRow);
        if (view < 0) {
            return;
        }
        table.setRowSelectionInterval(view, view);
        // All columns are selected as well, since the table uses cell selection and a row alone
        // would show no selected cells.
        table.setColumnSelectionInterval(0, table.getColumnCount() - 1);
        table.scrollRectToVisible(table.getCellRect(view, 0, true));
    }

    // --- filters ---

    /** Combines the non-empty column filter fields; each is turned into a row filter by MStudioTableUtils. */
    private void applyFilters() {
        java.util.List<javax.swing.RowFilter<Object, Object>> filters = new java.util.ArrayList<>();
        for (int i = 0; i < columnFilters.size(); i++) {
            String text = columnFilters.get(i).getText();
            if (text == null || text.trim().isEmpty()) {
                continue;
            }
            // Filter field i sits over view column i, so it is mapped to its model column.
            int modelColumn = table.convertColumnIndexToModel(i);
            javax.swing.RowFilter<Object, Object> f = MStudioTableUtils
                    .buildColumnFilter(text, modelColumn, tableModel.getColumnClass(modelColumn));
            if (f != null) {
                filters.add(f);
            }
        }
        sorter.setRowFilter(filters.isEmpty() ? null : javax.swing.RowFilter.andFilter(filters));
    }

    // --- column editors ---

    private void installTypeEditors() {
        // The combo offers the empty no-type entry first, then the xml names of the three change
        // types.
        String[] types = {NO_TYPE,
                NetworkChangeEvent.ChangeType.ABSOLUTE.xmlName(),
                NetworkChangeEvent.ChangeType.FACTOR.xmlName(),
                NetworkChangeEvent.ChangeType.OFFSET.xmlName()};
        // Column lookups use model indexes, which match the view indexes only because this runs
        // before any column can be moved.
        for (int col : new int[] {ChangeEventsTableModel.COL_CAP_TYPE,
                ChangeEventsTableModel.COL_SPEED_TYPE, ChangeEventsTableModel.COL_LANES_TYPE}) {
            table.getColumnModel().getColumn(col).setCellEditor(
                    new javax.swing.DefaultCellEditor(new JComboBox<>(types)));
        }
    }

    private void setColumnWidths() {
        // Widths are indexed by model column and applied to the columns in their order at
        // construction time; the loop stops at whichever of the two counts is smaller.
        int[] widths = new int[ChangeEventsTableModel.COLUMN_COUNT];
        widths[ChangeEventsTableModel.COL_PINNED] = 30;
        widths[ChangeEventsTableModel.COL_NR] = 40;
        widths[ChangeEventsTableModel.COL_START] = 80;
        widths[ChangeEventsTableModel.COL_LINKS] = 220;
        widths[ChangeEventsTableModel.COL_UNKNOWN] = 70;
        widths[ChangeEventsTableModel.COL_CAP_TYPE] = widths[ChangeEventsTableModel.COL_SPEED_TYPE]
                = widths[ChangeEventsTableModel.COL_LANES_TYPE] = 95;
        widths[ChangeEventsTableModel.COL_CAP_VALUE] = widths[ChangeEventsTableModel.COL_SPEED_VALUE]
                = widths[ChangeEventsTableModel.COL_LANES_VALUE] = 90;
        widths[ChangeEventsTableModel.COL_ATTRIBUTES] = 220;
        for (int i = 0; i < widths.length && i < table.getColumnCount(); i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(widths[i]);
        }
    }

    // --- context menu ---

    private void installContextMenu() {
        // The popup is checked on both press and release because the popup trigger comes on
        // different mouse events depending on the platform.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                maybeShow(e);
            }
            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShow(e);
            }
            private void maybeShow(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                int viewRow = table.rowAtPoint(e.getPoint());
                int viewColumn = table.columnAtPoint(e.getPoint());
                // A right click on an unselected cell makes it the only selection, so the actions
                // apply to the clicked row; a click inside the selection keeps the multiple
                // selection.
                if (viewRow >= 0 && viewColumn >= 0 && !table.isCellSelected(viewRow, viewColumn)) {
                    table.changeSelection(viewRow, viewColumn, false, false);
                }
                JPopupMenu menu = new JPopupMenu();
                // The menu items may need the clicked column.
                menu.putClientProperty("clickedColumn", viewColumn);
                MStudioTableUtils.addStandardContextMenuItems(menu, table);
                menu.addSeparator();
                MStudioTableUtils.addPasteMenuItem(menu, table);
                // The set-value item appears only over an editable cell other than the pin column,
                // since pins are not edited as values.
                if (viewRow >= 0 && viewColumn >= 0 && table.isCellEditable(viewRow, viewColumn)
                        && table.convertColumnIndexToModel(viewColumn) != ChangeEventsTableModel.COL_PINNED) {
                    menu.addSeparator();
                    int n = table.getSelectedRowCount();
                    JMenuItem setValue = new JMenuItem("Set value for " + n + " selected event" + (n == 1 ? "" : "s") + "...");
                    setValue.addActionListener(ev -> askAndSetValue(viewColumn));
                    menu.add(setValue);
                }
                menu.addSeparator();
                JMenuItem show = new JMenuItem("Show on Map");
                show.addActionListener(ev -> showOnMap());
                menu.add(show);
                JMenuItem links = new JMenuItem("Show Links in Network Table");
                links.addActionListener(ev -> showLinksInNetworkTable());
                menu.add(links);
                menu.show(table, e.getX(), e.getY());
            }
        });
    }

    /**
     * A cancelled dialog returns null and does nothing; an empty answer is passed on and can clear
     * a value column.
     */
    private void askAndSetValue(int viewColumn) {
        int modelColumn = table.convertColumnIndexToModel(viewColumn);
        String value = JOptionPane.showInputDialog(this,
                "New value of '" + tableModel.getColumnName(modelColumn) + "' for "
                        + table.getSelectedRowCount() + " event(s):", "Set Value", JOptionPane.PLAIN_MESSAGE);
        if (value != null) {
            setValueForSelected(modelColumn, value);
        }
    }

    /** Sets one value for all selected events as one undo entry. The value is checked first; the start time
        accepts "HH:MM:SS" and seconds. */
    public void setValueForSelected(int modelColumn, String value) {
        int[] rows = selectedModelRows();
        if (rows.length == 0 || modelColumn == ChangeEventsTableModel.COL_PINNED) {
            return;
        }
        String text = value.trim();
        switch (modelColumn) {
            case ChangeEventsTableModel.COL_START -> {
                try {
                    MStudioTimeFormatUtils.parseTime(text);
                } catch (RuntimeException e) {
                    warn("\"" + text + "\" is not a time. Use HH:MM:SS or seconds.");
                    return;
                }
            }
            case ChangeEventsTableModel.COL_CAP_VALUE, ChangeEventsTableModel.COL_SPEED_VALUE,
                    ChangeEventsTableModel.COL_LANES_VALUE -> {
                // An empty numeric value passes, and withValue then removes that change.
                if (!text.isEmpty()) {
                    try {
                        Double.parseDouble(text);
                    } catch (NumberFormatException e) {
                        warn("\"" + text + "\" is not a number.");
                        return;
                    }
                }
            }
            case ChangeEventsTableModel.COL_ATTRIBUTES -> {
                try {
                    parseAttributes(text);
                } catch (IllegalArgumentException e) {
                    warn(e.getMessage());
                    return;
                }
            }
            case ChangeEventsTableModel.COL_CAP_TYPE, ChangeEventsTableModel.COL_SPEED_TYPE,
                    ChangeEventsTableModel.COL_LANES_TYPE -> {
                // An empty type is allowed: it gives a change without type in withType.
                if (!text.isEmpty() && NetworkChangeEvent.ChangeType.fromXml(text) == null) {
                    warn("Unknown type \"" + text + "\" (absolute, scaleFactor or offset).");
                    return;
                }
            }
            default -> {}
        }
        java.util.List<NetworkChangeEvent> touched = new java.util.ArrayList<>();
        for (int r : rows) {
            touched.add(tableModel.eventAt(r));
        }
        // The finally block ends the bulk even when an edit throws, so later edits get their own
        // undo entries.
        bulkEditing = true;
        bulkHandle = null;
        try {
            recordChanged(touched);
            for (int r : rows) {
                tableModel.setValueAt(value, r, modelColumn);
            }
        } finally {
            bulkEditing = false;
            bulkHandle = null;
        }
        // A full refresh redraws every row, since the touched rows can be scattered across the
        // view.
        tableModel.fireTableDataChanged();
    }

    // --- model ---

    /** The links of an event that do not exist in the loaded network (network may be null → every link counts as unknown). */
    static int unknownLinks(NetworkChangeEvent e, Network network) {
        // Every id counts when no network is shown; otherwise each id is looked up in the network
        // and the misses are counted.
        if (network == null) {
            return e.getLinkIds().size();
        }
        int n = 0;
        for (String id : e.getLinkIds()) {
            if (network.getLinks().get(Id.createIdForLink(id)) == null) {
                n++;
            }
        }
        return n;
    }

    // --- parsing of the values the cell editors hand over ---

    /** The link ids of the links column: free text separated by comma, semicolon or whitespace. Ids of links that
        do not exist are kept and counted in the "Unknown Links" column. Duplicates collapse. */
    static java.util.List<String> parseLinkIds(String text) {
        java.util.Set<String> ids = new java.util.LinkedHashSet<>();
        if (text != null) {
            for (String part : text.split("[,;\\s]+")) {
                if (!part.isEmpty()) {
                    ids.add(part);
                }
            }
        }
        return new java.util.ArrayList<>(ids);
    }

    /** "name=type:value; name2=value2" — attributes other than capacity, freespeed and lanes, which have their own
        columns. The type part is left out when the change has no type. */
    static String formatAttributes(java.util.List<NetworkChangeEvent.AttributeChange> changes) {
        StringBuilder sb = new StringBuilder();
        for (NetworkChangeEvent.AttributeChange a : changes) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(a.getName()).append('=');
            if (a.getChange().getType() != null) {
                sb.append(a.getChange().getType().xmlName()).append(':');
            }
            sb.append(NetworkChangeEventsWriter.formatValue(a.getChange().getValue()));
        }
        return sb.toString();
    }

    /** The inverse of {@link #formatAttributes}. */
    static java.util.List<NetworkChangeEvent.AttributeChange> parseAttributes(String text) {
        java.util.List<NetworkChangeEvent.AttributeChange> result = new java.util.ArrayList<>();
        if (text == null || text.isBlank()) {
            return result;
        }
        for (String part : text.split(";")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            int eq = p.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("\"" + p + "\" is not of the form name=type:value or name=value.");
            }
            String name = p.substring(0, eq).trim();
            String rest = p.substring(eq + 1).trim();
            NetworkChangeEvent.ChangeType type = null;
            int colon = rest.indexOf(':');
            if (colon >= 0) {
                String typeText = rest.substring(0, colon).trim();
                type = NetworkChangeEvent.ChangeType.fromXml(typeText);
                if (type == null && !typeText.isEmpty()) {
                    throw new IllegalArgumentException("Unknown type \"" + typeText + "\" (absolute, scaleFactor or offset).");
                }
                rest = rest.substring(colon + 1).trim();
            }
            try {
                result.add(new NetworkChangeEvent.AttributeChange(name,
                        new NetworkChangeEvent.ChangeValue(type, Double.parseDouble(rest))));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("\"" + rest + "\" is not a number (attribute " + name + ").");
            }
        }
        return result;
    }

    private void warn(String message) {
        if (de.quavario.studio.QuavaRioGuiApp.isInteractive()) {
            JOptionPane.showMessageDialog(this, message, "Network Change Events", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Inner class so it reads the dialog's current set through events() and follows tab switches;
     * it also supplies the pin checkbox and the field calculator hooks.
     */
    final class ChangeEventsTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel, MStudioTableUtils.FieldCalculatorModel {
        private static final long serialVersionUID = 1L;

        /**
         * Model column indexes, in the same order as the names array; COLUMN_COUNT equals its
         * twelve entries.
         */
        static final int COL_PINNED = 0;
        static final int COL_NR = 1;
        static final int COL_START = 2;
        static final int COL_LINKS = 3;
        static final int COL_UNKNOWN = 4;
        static final int COL_CAP_TYPE = 5;
        static final int COL_CAP_VALUE = 6;
        static final int COL_SPEED_TYPE = 7;
        static final int COL_SPEED_VALUE = 8;
        static final int COL_LANES_TYPE = 9;
        static final int COL_LANES_VALUE = 10;
        static final int COL_ATTRIBUTES = 11;
        static final int COLUMN_COUNT = 12;

        /** A field calculation becomes one entry on the undo stack. */
        @Override
        public void beginFieldCalculatorEdit(int[] affectedModelRows) {
            bulkEditing = true;
            bulkHandle = null;
            java.util.List<NetworkChangeEvent> touched = new java.util.ArrayList<>();
            for (int r : affectedModelRows) {
                touched.add(eventAt(r));
            }
            recordChanged(touched);
        }

        @Override
        public void endFieldCalculatorEdit() {
            bulkEditing = false;
            bulkHandle = null;
        }

        private final String[] names = {"", "#", "Start Time", "Links", "Unknown Links",
                "Capacity Type", "Capacity", "Freespeed Type", "Freespeed", "Lanes Type", "Lanes", "Other Attributes"};

        /**
         * A model row is the index in the set's event list, so row order is the list order.
         */
        NetworkChangeEvent eventAt(int modelRow) {
            return events().getEvents().get(modelRow);
        }

        @Override
        public int getRowCount() {
            return events().size();
        }

        @Override
        public int getColumnCount() {
            return names.length;
        }

        @Override
        public String getColumnName(int column) {
            return names[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return switch (column) {
                case COL_PINNED -> Boolean.class;
                case COL_NR, COL_UNKNOWN -> Integer.class;
                case COL_CAP_VALUE, COL_SPEED_VALUE, COL_LANES_VALUE -> Double.class;
                default -> String.class;
            };
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // The number and the unknown-link count are derived from the list position and the
            // network, so they cannot be typed.
            return column != COL_NR && column != COL_UNKNOWN;
        }

        // --- pinning: the leading checkbox column ---

        @Override
        public boolean isRowChecked(int modelRow) {
            return pinned.contains(eventAt(modelRow));
        }

        @Override
        public void setRowChecked(int modelRow, boolean checked) {
            if (checked) {
                pinned.add(eventAt(modelRow));
            } else {
                pinned.remove(eventAt(modelRow));
            }
        }

        @Override
        public Object getValueAt(int row, int column) {
            NetworkChangeEvent e = eventAt(row);
            return switch (column) {
                case COL_PINNED -> isRowChecked(row);
                case COL_NR -> row + 1;
                case COL_START -> MStudioTimeFormatUtils.writeTime(e.getStartTime());
                case COL_LINKS -> String.join(", ", e.getLinkIds());
                case COL_UNKNOWN -> unknownLinks(e, network());
                case COL_CAP_TYPE -> typeOf(e.getFlowCapacityChange());
                case COL_CAP_VALUE -> valueOf(e.getFlowCapacityChange());
                case COL_SPEED_TYPE -> typeOf(e.getFreespeedChange());
                case COL_SPEED_VALUE -> valueOf(e.getFreespeedChange());
                case COL_LANES_TYPE -> typeOf(e.getLanesChange());
                case COL_LANES_VALUE -> valueOf(e.getLanesChange());
                case COL_ATTRIBUTES -> formatAttributes(e.getAttributeChanges());
                default -> null;
            };
        }

        private String typeOf(NetworkChangeEvent.ChangeValue change) {
            // Both an absent change and a change without type show as NO_TYPE, the empty combo
            // entry.
            return change == null || change.getType() == null ? NO_TYPE : change.getType().xmlName();
        }

        private Double valueOf(NetworkChangeEvent.ChangeValue change) {
            // Null means the event has no such change, and the cell stays empty.
            return change == null ? null : change.getValue();
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            NetworkChangeEvent e = eventAt(row);
            if (column == COL_PINNED) {
                setRowChecked(row, Boolean.TRUE.equals(value));
                // Pinning is not an edit: the model listener skips it while rebuildingTabs is set.
                rebuildingTabs = true;
                try {
                    fireTableRowsUpdated(row, row);
                } finally {
                    rebuildingTabs = false;
                }
                return;
            }
            // Edits that leave the cell's value unchanged are skipped and record nothing.
            if (MStudioTableUtils.isUnchangedEdit(this, value, row, column)) {
                return;
            }
            // The trimmed text feeds the parsing; null stays null and counts like an empty text.
            String text = value == null ? null : value.toString().trim();
            // Values that are rejected are checked before anything is recorded.
            if (column == COL_START) {
                if (text == null || text.isEmpty()) {
                    warn("A change event needs a start time.");
                    return;
                }
                try {
                    MStudioTimeFormatUtils.parseTime(text);
                } catch (NumberFormatException ex) {
                    warn("\"" + text + "\" is not a time. Use HH:MM:SS or seconds.");
                    return;
                }
            } else if (column == COL_ATTRIBUTES) {
                try {
                    parseAttributes(text);
                } catch (IllegalArgumentException ex) {
                    warn(ex.getMessage());
                    return;
                }
            } else if ((column == COL_CAP_TYPE || column == COL_SPEED_TYPE || column == COL_LANES_TYPE)
                    && text != null && !text.isEmpty() && NetworkChangeEvent.ChangeType.fromXml(text) == null) {
                warn("Unknown type \"" + text + "\" (absolute, scaleFactor or offset).");
                return;
            }
            // Recording before the mutation lets the undo manager keep the old state of the event.
            recordChanged(java.util.List.of(e));
            switch (column) {
                case COL_START -> {
                    if (text == null || text.isEmpty()) {
                        warn("A change event needs a start time.");
                        return;
                    }
                    try {
                        e.setStartTime(MStudioTimeFormatUtils.parseTime(text));
                    } catch (NumberFormatException ex) {
                        warn("\"" + text + "\" is not a time. Use HH:MM:SS or seconds.");
                        return;
                    }
                }
                case COL_LINKS -> {
                    // The links are replaced as a whole; unknown ids are kept and show up in the
                    // "Unknown Links" column.
                    e.getLinkIds().clear();
                    e.getLinkIds().addAll(parseLinkIds(text));
                }
                // Setting a type on a column without a value keeps the event without that change,
                // since withType returns null for an absent change.
                case COL_CAP_TYPE -> e.setFlowCapacityChange(withType(e.getFlowCapacityChange(), text));
                // The raw value is passed on, as the editor of a Double column may hand over a
                // number instead of text.
                case COL_CAP_VALUE -> e.setFlowCapacityChange(withValue(e.getFlowCapacityChange(), value));
                case COL_SPEED_TYPE -> e.setFreespeedChange(withType(e.getFreespeedChange(), text));
                case COL_SPEED_VALUE -> e.setFreespeedChange(withValue(e.getFreespeedChange(), value));
                case COL_LANES_TYPE -> e.setLanesChange(withType(e.getLanesChange(), text));
                case COL_LANES_VALUE -> e.setLanesChange(withValue(e.getLanesChange(), value));
                case COL_ATTRIBUTES -> {
                    try {
                        java.util.List<NetworkChangeEvent.AttributeChange> parsed = parseAttributes(text);
                        e.getAttributeChanges().clear();
                        e.getAttributeChanges().addAll(parsed);
                    } catch (IllegalArgumentException ex) {
                        warn(ex.getMessage());
                        return;
                    }
                }
                // Reached only for the number and unknown-link columns, which are not editable, so
                // nothing is fired.
                default -> {
                    return;
                }
            }
            fireTableRowsUpdated(row, row);
        }
    }

    /** Sets the change type and keeps the stored value; without a change there is nothing to set. */
    static NetworkChangeEvent.ChangeValue withType(NetworkChangeEvent.ChangeValue current, String typeText) {
        // Builds a new change value with the parsed type and the old value; the current one is not
        // modified.
        if (current == null) {
            return null;
        }
        NetworkChangeEvent.ChangeType type = NetworkChangeEvent.ChangeType.fromXml(typeText);
        return new NetworkChangeEvent.ChangeValue(type, current.getValue());
    }

    /** Sets the change value, keeps the stored type — an empty value removes the change, an unparsable one keeps
        the current change, a new one defaults to an absolute change. */
    static NetworkChangeEvent.ChangeValue withValue(NetworkChangeEvent.ChangeValue current, Object value) {
        // Examples: no change and "2.5" give an absolute 2.5; a change with type t and the Number
        // 3 give type t with 3.0; "" or null give null, which removes the change; "abc" returns
        // the current change unchanged.
        Double v = null;
        if (value instanceof Number n) {
            v = n.doubleValue();
        } else if (value != null && !value.toString().isBlank()) {
            try {
                v = Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                return current;
            }
        }
        if (v == null) {
            return null;
        }
        NetworkChangeEvent.ChangeType type = current != null ? current.getType() : NetworkChangeEvent.ChangeType.ABSOLUTE;
        return new NetworkChangeEvent.ChangeValue(type, v);
    }
}
