/*
 * Builds a Swing window for editing the vehicle types and vehicles held by one VehiclesManager: a
 * types table on top, and below it a vehicles table narrowed by a type list and by per-column text
 * filters combined with AND. Every edit is applied to the manager at once. Before an edit,
 * recordUndoState marks the window dirty and asks the application's undo manager to snapshot the
 * manager's state. Apply only moves the undo baseline forward. Cancel or closing the window can
 * revert to that baseline through the undo manager. When more than one vehicles layer has data or
 * is explicit, the content sits in tabs, and changing tab rebuilds every table for the chosen
 * layer.
 */
package de.quavario.studio.vehicles;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioVehicleUtils;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.DialogNewAttribute;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioIdInput;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.UIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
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
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * The frame works as the editor window. The constructor captures the undo baseline, so only one
 * editing session per instance is tracked against it.
 */
public class EditorDialogVehicles extends JFrame {
    private static final long serialVersionUID = 1L;

    /**
     * This field is not final, because switching layer tabs swaps it. Every builder and action
     * reads it at call time, so each one works on the layer chosen at that moment.
     */
    private VehiclesManager vehiclesManager;
    /**
     * This may be null. In that case no layer tabs are built, and notifyLayersChanged does
     * nothing.
     */
    private final QuavaRioPanel networkPanel;

    /**
     * Stays null unless installLayerTabs finds at least two layers to show.
     */
    private JTabbedPane layerTabs;
    /**
     * Holds the split pane that is shown now. A Swing component has only one parent, so the tab
     * listener moves this single instance into whichever tab is selected.
     */
    private Component content;

    /**
     * Set to true only while the bulk "Set value" loop writes rows, and reset in a finally block.
     * The getter lets other code see that the loop is running.
     */
    boolean isBulkEditing = false;
    public boolean isBulkEditing() { return this.isBulkEditing; }

    /**
     * Builds both panels. Each panel reassigns this window's table, model, sorter and list fields,
     * so a second call replaces all of them with components bound to the current vehiclesManager.
     * A resize weight of 0.5 gives half of any extra height to each panel.
     */
    private Component buildContent() {
        JPanel vehicleTypesOuterPanel = createVehicleTypesPanel();
        JPanel vehiclesOuterPanel = createVehiclesPanel();
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, vehicleTypesOuterPanel, vehiclesOuterPanel);
        splitPane.setResizeWeight(0.5);
        return splitPane;
    }

    /**
     * Returns the bare content unless networkPanel exists and at least two layers, in tab order,
     * either have data or are explicit. For example, with layers A (data), B (empty, not explicit)
     * and C (explicit), only the tabs A and C are created.
     */
    private Component installLayerTabs() {
        if (networkPanel == null) {
            return content;
        }
        List<VehiclesManager> layers = Layer.inTabOrder(networkPanel.getVehiclesLayers());
        List<VehiclesManager> withData = new ArrayList<>();
        for (VehiclesManager candidate : layers) {
            if (candidate.hasData() || candidate.isExplicit()) {
                withData.add(candidate);
            }
        }
        if (withData.size() <= 1) {
            return content;
        }
        // Each tab starts with an empty placeholder panel. Only the selected tab ever holds the
        // real content.
        layerTabs = new JTabbedPane();
        for (VehiclesManager candidate : withData) {
            layerTabs.addTab(candidate.getDisplayName(), new JPanel());
        }
        // indexOf returns -1 when the current manager is not among the shown layers, and Math.max
        // turns that into tab 0.
        int start = Math.max(0, withData.indexOf(vehiclesManager));
        layerTabs.setSelectedIndex(start);
        layerTabs.setComponentAt(start, content);
        // The listener is added after the first setSelectedIndex, so the initial selection does
        // not trigger a rebuild.
        layerTabs.addChangeListener(e -> {
            int index = layerTabs.getSelectedIndex();
            // Guards against a selection of -1 (for example when no tab is selected) and against
            // an index past the list of layers.
            if (index < 0 || index >= withData.size()) {
                return;
            }
            VehiclesManager chosen = withData.get(index);
            // Swaps a placeholder back into any other tab that still holds content, so the same
            // component is not left registered in two tabs.
            for (int i = 0; i < layerTabs.getTabCount(); i++) {
                if (i != index && layerTabs.getComponentAt(i) == content) {
                    layerTabs.setComponentAt(i, new JPanel());
                }
            }
            // Content is rebuilt only when a different layer is chosen. Choosing the same tab
            // again just puts the existing content back in place.
            if (chosen != vehiclesManager) {
                vehiclesManager = chosen;
                content = buildContent();
                populateVehicleTypeListForFilter();
                // Index 0 always exists, because populateVehicleTypeListForFilter adds "All Types"
                // first. Selecting it fires the new list's listener, which loads the new layer's
                // vehicles.
                vehicleTypeListForVehicles.setSelectedIndex(0);
            }
            layerTabs.setComponentAt(index, content);
            layerTabs.revalidate();
            layerTabs.repaint();
        });
        return layerTabs;
    }

    /**
     * Set by recordUndoState and cleared by applyChanges. cancelAndRestore asks about saving only
     * while this is true.
     */
    private boolean hasUnsavedChanges = false;

    // Top Panel (Vehicle Types)
    private JTable vehicleTypesTable;
    /**
     * The undo baseline is captured, and a revert performed, only when this is a QuavaRioGuiApp.
     */
    private final JFrame parentFrame;
    private GeneralVehicleTypesTableModel vehicleTypesTableModel;
    private TableRowSorter<GeneralVehicleTypesTableModel> vehicleTypesSorter;
    /**
     * Holds one text field per view column of the types table. rebuildFilterPanel fills it again
     * whenever the columns change.
     */
    private List<JTextField> vehicleTypesColumnFilters = new ArrayList<>();

    // Bottom Panel (Vehicles)
    private JList<VehicleTypeWrapperForList> vehicleTypeListForVehicles;
    /**
     * The first element is always a wrapper with a null type, which stands for "All Types" and
     * applies no type filter.
     */
    private DefaultListModel<VehicleTypeWrapperForList> vehicleTypeListModel;
    private JTable vehiclesTable;
    private GeneralVehiclesTableModel vehiclesTableModel;
    private TableRowSorter<GeneralVehiclesTableModel> vehiclesSorter;
    private List<JTextField> vehiclesColumnFilters = new ArrayList<>();

    protected Set<Id<VehicleType>> highlightedVehicleTypeIds = new HashSet<>();
    protected Set<Id<Vehicle>> highlightedVehicleIds = new HashSet<>();

    /**
     * List entry for the "Filter by Type" list. equals compares the wrapped types with
     * Objects.equals, so two wrappers of the same type match, for example in setSelectedValue. A
     * null type hashes to 0.
     */
    private static class VehicleTypeWrapperForList {
        VehicleType type;
        public VehicleTypeWrapperForList(VehicleType type) { this.type = type; }
        @Override
        public String toString() { return (type != null) ? type.getId().toString() : "All Types"; }
        @Override
        public boolean equals(Object obj) {
            return (this == obj) || (obj instanceof VehicleTypeWrapperForList && Objects.equals(type, ((VehicleTypeWrapperForList) obj).type));
        }
        @Override
        public int hashCode() {
            return (type != null) ? type.getId().hashCode() : 0;
        }
    }

    /**
     * The value held in model column 2 of the vehicles table and in the items of its combo-box
     * editor. filterVehiclesTable casts that column to this class. A null type renders as an empty
     * string.
     */
    public static class GeneralVehicleTypeWrapper {
        public VehicleType type;
        public GeneralVehicleTypeWrapper(VehicleType type) {
            this.type = type;
        }
        @Override
        public String toString() {
            return (type != null) ? type.getId().toString() : "";
        }
    }

    /**
     * The steps run in order. Both panels are built, which creates the tables and the type list.
     * The layer tabs are installed. Only after that is the undo baseline read, and the filter list
     * filled, which loads the vehicles table.
     */
    public EditorDialogVehicles(JFrame parent, QuavaRioPanel networkPanel, VehiclesManager manager, String dialogTitlePrefix) {
        super("Edit " + dialogTitlePrefix + " Vehicles and Types");
        this.vehiclesManager = manager;
        this.networkPanel = networkPanel;
        this.parentFrame = parent;
        setSize(1200, 800);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        // content must exist before installLayerTabs runs, because that method places it either
        // alone or inside the selected tab.
        content = buildContent();
        add(installLayerTabs(), BorderLayout.CENTER);
        if (parentFrame instanceof QuavaRioGuiApp) {
            QuavaRioGuiApp app = (QuavaRioGuiApp) parentFrame;
            if (app.getUndoRedoManager() != null) {
                // This mark is the state that Cancel reverts to. applyChanges moves it forward
                // later.
                this.initialUndoMark = app.getUndoRedoManager().getUndoMark();
            }
        }

        JPanel bottomButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> cancelAndRestore());
        bottomButtonPanel.add(cancelButton);

        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(e -> applyChanges());
        bottomButtonPanel.add(applyButton);

        JButton okButton = new JButton("OK");
        // OK applies first, so the dirty flag is cleared and the mark is moved, then closes
        // without prompting.
        okButton.addActionListener(e -> {
            applyChanges();
            dispose();
        });
        bottomButtonPanel.add(okButton);

        add(bottomButtonPanel, BorderLayout.SOUTH);

        // The vehicles model is created empty. Selecting "All Types" fires the list listener,
        // which runs filterVehiclesTable and fills the table for the first time.
        populateVehicleTypeListForFilter();
        if (vehicleTypeListModel.getSize() > 0) {
            vehicleTypeListForVehicles.setSelectedIndex(0);
        } else {
            filterVehiclesTable();
        }

        // DO_NOTHING_ON_CLOSE sends a window close through cancelAndRestore. That method can keep
        // the window open when the user chooses Cancel in the unsaved-changes prompt.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancelAndRestore();
            }
        });
        UIUtils.addCloseOnWShortcut(this);
    }

    /**
     * Marks the dialog dirty and snapshots the manager's vehicles state before an edit. Only the
     * first QuavaRioGuiApp window found is used. Callers invoke this before they know
     * whether the edit will happen, so a cancelled prompt still leaves the dialog marked dirty.
     */
    public void recordUndoState() {
        // The flag is set before the undo manager is checked. Without an undo manager the window
        // is still marked dirty, but there is nothing to revert to.
        hasUnsavedChanges = true;

        for (Window win : Window.getWindows()) {
            if (!(win instanceof QuavaRioGuiApp app)) continue;
            if (app.getUndoRedoManager() != null) {
                app.getUndoRedoManager().recordGeneralVehiclesStateBeforeEdit(vehiclesManager);
            }
            // The loop stops after the first QuavaRioGuiApp, even when that window has no undo
            // manager.
            break;
        }
    }

    /**
     * Called after the manager's state has been restored. Any open cell editor is stopped before
     * the models are rebuilt. The types model, the filter list, the vehicle rows and the type
     * combo are all refreshed, because types may have been added, removed or renamed.
     */
    public void refreshAfterUndo() {
        if (vehicleTypesTable != null && vehicleTypesTable.isEditing()) {
            vehicleTypesTable.getCellEditor().stopCellEditing();
        }
        if (vehiclesTable != null && vehiclesTable.isEditing()) {
            vehiclesTable.getCellEditor().stopCellEditing();
        }

        if (vehicleTypesTableModel != null) {
            vehicleTypesTableModel.refreshModel();
        }
        // Clearing the list model also removes its selection. After an undo no type is selected,
        // so the explicit filterVehiclesTable call below shows vehicles of all types.
        populateVehicleTypeListForFilter();
        filterVehiclesTable();
        setupVehicleTableEditors();
    }

    /**
     * Edits already live in the manager, so Apply writes nothing new. It commits any open cell
     * editor, clears the dirty flag, and moves the baseline forward, so a later Cancel reverts
     * only back to this point.
     */
    private void applyChanges() {
        if (vehicleTypesTable != null && vehicleTypesTable.isEditing()) {
            vehicleTypesTable.getCellEditor().stopCellEditing();
        }
        if (vehiclesTable != null && vehiclesTable.isEditing()) {
            vehiclesTable.getCellEditor().stopCellEditing();
        }

        this.hasUnsavedChanges = false;
        if (parentFrame instanceof QuavaRioGuiApp) {
            QuavaRioGuiApp app = (QuavaRioGuiApp) parentFrame;
            if (app.getUndoRedoManager() != null) {
                this.initialUndoMark = app.getUndoRedoManager().getUndoMark();
            }
        }
    }

    /**
     * With no recorded edits the window simply closes. Otherwise the user chooses between staying
     * open, applying and closing, or the remaining choice, which reverts to the baseline and
     * closes.
     */
    private void cancelAndRestore() {
        if (!hasUnsavedChanges) {
            dispose();
            return;
        }

        MStudioTableUtils.CloseDecision decision = MStudioTableUtils.confirmUnsavedChanges(this);

        if (decision == MStudioTableUtils.CloseDecision.CANCEL) {
            return;
        }

        if (decision == MStudioTableUtils.CloseDecision.SAVE_AND_CLOSE) {
            applyChanges();
            dispose();
            return;
        }

        // This is the discard path. The revert happens only when both an undo manager and a
        // baseline mark exist; otherwise the edits stay in the manager and the window just closes.
        if (parentFrame instanceof QuavaRioGuiApp) {
            QuavaRioGuiApp app = (QuavaRioGuiApp) parentFrame;
            if (app.getUndoRedoManager() != null && this.initialUndoMark != null) {
                app.getUndoRedoManager().revertToMark(this.initialUndoMark);
            }
        }
        dispose();
    }

    /**
     * Opaque mark from the undo manager. It stays null when the parent frame is not a
     * QuavaRioGuiApp or has no undo manager, and in that case no revert is performed.
     */
    private Object initialUndoMark;

    /**
     * The model receives a copy of the types collection. Column 0 is the pin column, and the model
     * reports how many fixed columns precede the custom attribute columns. The right-click context
     * menu is attached to this table.
     */
    private JPanel createVehicleTypesPanel() {
        JPanel panel = new JPanel(new BorderLayout(5,5));
        vehicleTypesTableModel = new GeneralVehicleTypesTableModel(this, new ArrayList<>(vehiclesManager.getVehicleTypes().values()), vehiclesManager);
        vehicleTypesTable = new JTable(vehicleTypesTableModel);
        vehicleTypesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        vehicleTypesTable.setCellSelectionEnabled(true);
        vehicleTypesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setupTableContextMenu(vehicleTypesTable, "types", true);
        MStudioTableUtils.applyPinHeaderRenderer(vehicleTypesTable, 0, "Pinned");
        MStudioTableUtils.applySelectionRenderers(vehicleTypesTable);
        MStudioTableUtils.setupSelectionClearOnEscape(vehicleTypesTable);
        MStudioTableUtils.setupImmediateCheckboxEdit(vehicleTypesTable);
        MStudioTableUtils.setupColumnFormatMenu(vehicleTypesTable, vehicleTypesTableModel.getFixedColumnCount());
        vehicleTypesSorter = new TableRowSorter<>(vehicleTypesTableModel);
        vehicleTypesTable.setRowSorter(vehicleTypesSorter);

        JPanel filterPanel = new JPanel();
        filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
        DocumentListener listener = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { updateVehicleTypesFilter(); }
            @Override public void removeUpdate(DocumentEvent e) { updateVehicleTypesFilter(); }
            @Override public void changedUpdate(DocumentEvent e) { updateVehicleTypesFilter(); }
        };
        // The filter fields must exist before installFilterHeader places the filter panel under
        // the table header.
        rebuildFilterPanel(filterPanel, vehicleTypesTable, vehicleTypesTableModel, vehicleTypesColumnFilters, listener);

        JScrollPane scrollPane = new JScrollPane(vehicleTypesTable);
        scrollPane.setBorder(null);
        MStudioTableUtils.installFilterHeader(scrollPane, vehicleTypesTable, filterPanel, vehicleTypesColumnFilters);
        panel.add(scrollPane, BorderLayout.CENTER);

        // Only a margin change (a column being resized) matters here. It resizes each filter field
        // to match its column.
        vehicleTypesTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(vehicleTypesTable, vehicleTypesColumnFilters); }
            @Override public void columnAdded(TableColumnModelEvent e) {}
            @Override public void columnRemoved(TableColumnModelEvent e) {}
            @Override public void columnMoved(TableColumnModelEvent e) {}
            @Override public void columnSelectionChanged(ListSelectionEvent e) {}
        });
        // Width syncing is deferred with invokeLater until the table has finished handling the
        // sort.
        vehicleTypesSorter.addRowSorterListener(e -> {
            if (e.getType() == RowSorterEvent.Type.SORTED) {
                SwingUtilities.invokeLater(() -> syncFilterWidths(vehicleTypesTable, vehicleTypesColumnFilters));
            }
        });
        // A HEADER_ROW event signals a structure change, such as an attribute column being added
        // or removed. The filter fields are rebuilt and the header view is replaced, so the field
        // count matches the new column count again.
        vehicleTypesTableModel.addTableModelListener(e -> {
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                SwingUtilities.invokeLater(() -> {
                    rebuildFilterPanel(filterPanel, vehicleTypesTable, vehicleTypesTableModel, vehicleTypesColumnFilters, listener);
                    // Rebuild the composite header so the new filter fields are shown
                    JPanel compositeHeader = new JPanel(new BorderLayout());
                    compositeHeader.add(vehicleTypesTable.getTableHeader(), BorderLayout.CENTER);
                    compositeHeader.add(filterPanel, BorderLayout.SOUTH);
                    scrollPane.setColumnHeaderView(compositeHeader);
                    // This runs after the rebuild, so the column count and the filter count are
                    // equal and syncFilterWidths does not return early.
                    syncFilterWidths(vehicleTypesTable, vehicleTypesColumnFilters);
                });
            }
        });

        JPanel typeControls = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
        JButton addTypeButton = new ButtonUtils().createActionButtonWithIcon("Add Vehicle Type", "add.svg", 24);
        addTypeButton.addActionListener(this::addVehicleTypeAction);
        JButton removeTypeButton = new ButtonUtils().createActionButtonWithIcon("Remove Selected Type(s)", "delete.svg", 24);
        removeTypeButton.addActionListener(this::removeVehicleTypeAction);
        JButton duplicateTypeButton = new ButtonUtils().createActionButtonWithIcon("Duplicate Selected Type(s)", "copy.svg", 24);
        duplicateTypeButton.addActionListener(this::duplicateVehicleTypeAction);
        JButton addAttributeButton = new ButtonUtils().createActionButtonWithIcon("Add/Edit Attribute", "add_attribute.svg", 24);
        addAttributeButton.addActionListener(this::addAttributeColumnAction);
        JButton removeAttributeButton = new ButtonUtils().createActionButtonWithIcon("Remove Attribute", "remove_attribute.svg", 24);
        removeAttributeButton.addActionListener(this::removeAttributeColumnAction);
        JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
        MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, vehicleTypesTable);

        typeControls.add(addTypeButton);
        typeControls.add(duplicateTypeButton);
        typeControls.add(removeTypeButton);
        typeControls.add(addAttributeButton);
        typeControls.add(removeAttributeButton);
        typeControls.add(MStudioTableUtils.createFieldCalculatorButton(vehicleTypesTable));
        typeControls.add(selectPinnedButton);
        panel.add(typeControls, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * The vehicles model starts empty and is filled only by filterVehiclesTable. The format menu
     * treats the model's base columns as fixed.
     */
    private JPanel createVehiclesPanel() {
        JPanel panel = new JPanel(new BorderLayout(5,5));
        JPanel vehiclesTablePanel = new JPanel(new BorderLayout(5,5));
        vehiclesTableModel = new GeneralVehiclesTableModel(this, new ArrayList<>(), vehiclesManager);
        vehiclesTable = new JTable(vehiclesTableModel);
        vehiclesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        vehiclesTable.setCellSelectionEnabled(true);
        MStudioTableUtils.setupColumnFormatMenu(vehiclesTable, GeneralVehiclesTableModel.BASE_COLUMN_NAMES.length);
        MStudioTableUtils.applyPinHeaderRenderer(vehiclesTable, 0, "Pinned");
        MStudioTableUtils.applySelectionRenderers(vehiclesTable);
        MStudioTableUtils.setupSelectionClearOnEscape(vehiclesTable);
        MStudioTableUtils.setupImmediateCheckboxEdit(vehiclesTable);
        vehiclesSorter = new TableRowSorter<>(vehiclesTableModel);
        vehiclesTable.setRowSorter(vehiclesSorter);

        JPanel filterPanel = new JPanel();
        filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
        DocumentListener listener = new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { filterVehiclesTable(); }
            @Override public void removeUpdate(DocumentEvent e) { filterVehiclesTable(); }
            @Override public void changedUpdate(DocumentEvent e) { filterVehiclesTable(); }
        };
        rebuildFilterPanel(filterPanel, vehiclesTable, vehiclesTableModel, vehiclesColumnFilters, listener);

        JScrollPane scrollPane = new JScrollPane(vehiclesTable);
        scrollPane.setBorder(null);
        MStudioTableUtils.installFilterHeader(scrollPane, vehiclesTable, filterPanel, vehiclesColumnFilters);
        vehiclesTablePanel.add(scrollPane, BorderLayout.CENTER);

        // This must run after the table exists, because it installs the combo-box editor on column
        // 2.
        setupVehicleTableEditors();

        vehiclesTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
            @Override
            public void columnMarginChanged(ChangeEvent e) {
                syncFilterWidths(vehiclesTable, vehiclesColumnFilters);
            }
            @Override public void columnAdded(TableColumnModelEvent e) {}
            @Override public void columnRemoved(TableColumnModelEvent e) {}
            @Override public void columnMoved(TableColumnModelEvent e) {}
            @Override public void columnSelectionChanged(ListSelectionEvent e) {}
        });

        vehiclesSorter.addRowSorterListener(e -> {
            if (e.getType() == RowSorterEvent.Type.SORTED) {
                SwingUtilities.invokeLater(() -> syncFilterWidths(vehiclesTable, vehiclesColumnFilters));
            }
        });

        // On a structure change this table only re-syncs filter widths. The filter fields are not
        // rebuilt here.
        vehiclesTableModel.addTableModelListener(e -> {
            if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                SwingUtilities.invokeLater(() -> {
                    syncFilterWidths(vehiclesTable, vehiclesColumnFilters);
                });
            }
        });

        // The list model is created inside this panel. populateVehicleTypeListForFilter can
        // therefore run only after buildContent.
        vehicleTypeListModel = new DefaultListModel<>();
        vehicleTypeListForVehicles = new JList<>(vehicleTypeListModel);
        vehicleTypeListForVehicles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane typeListScrollPane = new JScrollPane(vehicleTypeListForVehicles);
        // Width 200 with height 0 gives the list a fixed width in the WEST slot, while
        // BorderLayout stretches its height.
        typeListScrollPane.setPreferredSize(new Dimension(200, 0));
        typeListScrollPane.setBorder(BorderFactory.createTitledBorder("Filter by Type"));
        // Adjusting events are ignored, so one click triggers one refilter rather than one per
        // intermediate selection state.
        vehicleTypeListForVehicles.addListSelectionListener(e -> { if (!e.getValueIsAdjusting()) filterVehiclesTable(); });

        panel.add(typeListScrollPane, BorderLayout.WEST);
        panel.add(vehiclesTablePanel, BorderLayout.CENTER);

        JPanel vehicleControls = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
        JButton addVehicleButton = new ButtonUtils().createActionButtonWithIcon("Add Vehicle", "add.svg", 24);
        addVehicleButton.addActionListener(this::addVehicleAction);
        JButton removeVehicleButton = new ButtonUtils().createActionButtonWithIcon("Remove Selected Vehicle(s)", "delete.svg", 24);
        removeVehicleButton.addActionListener(this::removeVehicleAction);
        JButton duplicateVehicleButton = new ButtonUtils().createActionButtonWithIcon("Duplicate Selected Vehicle(s)", "copy.svg", 24);
        duplicateVehicleButton.addActionListener(this::duplicateVehicleAction);
        JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
        MStudioTableUtils.bindSelectPinnedButton(selectPinnedButton, vehiclesTable);

        vehicleControls.add(addVehicleButton);
        vehicleControls.add(duplicateVehicleButton);
        vehicleControls.add(removeVehicleButton);
        vehicleControls.add(selectPinnedButton);
        vehiclesTablePanel.add(vehicleControls, BorderLayout.SOUTH);

        return panel;
    }

    /**
     * Builds one filter per non-blank text field and combines them with AND. With no active
     * fields, the row filter is cleared (set to null). Filter field i sits over view column i, so
     * it is mapped to its model column.
     */
    private void updateVehicleTypesFilter() {
        List<RowFilter<Object, Object>> filters = new ArrayList<>();
        TableModel model = vehicleTypesTable.getModel();

        for (int i = 0; i < vehicleTypesColumnFilters.size(); i++) {
            String text = vehicleTypesColumnFilters.get(i).getText();
            if (text != null && !text.trim().isEmpty()) {
                int modelColumn = vehicleTypesTable.convertColumnIndexToModel(i);
                Class<?> columnClass = model.getColumnClass(modelColumn);
                // buildColumnFilter may return null for some inputs. Such fields are skipped, so
                // they narrow nothing.
                RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, modelColumn, columnClass);
                if (columnFilter != null) filters.add(columnFilter);
            }
        }
        vehicleTypesSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
    }

    /**
     * This method also serves as the refresh path for vehicles. On every call it reloads the
     * complete vehicle list from the manager, then applies an optional type filter AND'ed with the
     * column text filters. For example, with type "bus" selected and "12" typed in one column, a
     * row is shown only if its type id is bus and it passes that column's filter.
     */
    private void filterVehiclesTable() {
        List<RowFilter<Object, Object>> filters = new ArrayList<>();
        VehicleTypeWrapperForList selectedTypeWrapper = vehicleTypeListForVehicles.getSelectedValue();

        if (selectedTypeWrapper != null && selectedTypeWrapper.type != null) {
            final Id<VehicleType> typeIdToMatch = selectedTypeWrapper.type.getId();
            filters.add(new RowFilter<>() {
                @Override
                public boolean include(Entry<?, ?> entry) {
                    // RowFilter entries are indexed by model column, so 2 is the type column
                    // regardless of any column reordering.
                    GeneralVehicleTypeWrapper wrapper = (GeneralVehicleTypeWrapper) entry.getValue(2);
                    return wrapper != null && wrapper.type != null && wrapper.type.getId().equals(typeIdToMatch);
                }
            });
        }

        // The rows are replaced before the filter is set, so the filter is evaluated against the
        // current vehicles.
        vehiclesTableModel.setVehicles(new ArrayList<>(vehiclesManager.getVehicles().getVehicles().values()));

        for (int i = 0; i < vehiclesColumnFilters.size(); i++) {
            String text = vehiclesColumnFilters.get(i).getText();
            if (text != null && !text.trim().isEmpty()) {
                // Filter field i sits over view column i, so it is mapped to its model column.
                int modelColumn = vehiclesTable.convertColumnIndexToModel(i);
                Class<?> columnClass = vehiclesTableModel.getColumnClass(modelColumn);
                RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, modelColumn, columnClass);
                if (columnFilter != null) filters.add(columnFilter);
            }
        }
        vehiclesSorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
    }

    @SuppressWarnings("unused")
    private RowFilter<Object, Object> createNumericFilter(String text, int columnIndex) {
        return MStudioTableUtils.createNumericFilter(text, columnIndex);
    }

    private void rebuildFilterPanel(JPanel containerPanel, JTable table, AbstractTableModel model, List<JTextField> filters, DocumentListener listener) {
        MStudioTableUtils.rebuildFilterPanel(containerPanel, table, model, filters, listener);
    }

    /**
     * Returns early while the column count and the filter count differ, for example between an
     * attribute change and the filter rebuild. Each field's minimum, preferred and maximum sizes
     * are set to the column width × 24, so a 120-pixel column gets a 120×24 field that the layout
     * cannot stretch.
     */
    private void syncFilterWidths(JTable table, List<JTextField> filters) {
        if (table == null || table.getColumnModel() == null || filters == null || table.getColumnCount() != filters.size()) {
            return;
        }

        final int filterHeight = 24;

        for (int i = 0; i < table.getColumnCount(); i++) {
            TableColumn column = table.getColumnModel().getColumn(i);
            int colWidth = column.getWidth();
            JTextField filterField = filters.get(i);
            Dimension size = new Dimension(colWidth, filterHeight);
            filterField.setMinimumSize(size);
            filterField.setPreferredSize(size);
            filterField.setMaximumSize(size);
        }

        if (!filters.isEmpty()) {
            // The parent of the first field is cast to JPanel, and the whole row is laid out and
            // repainted once.
            JPanel parent = (JPanel) filters.get(0).getParent();
            parent.revalidate();
            parent.repaint();
        }
    }

    /**
     * Model column 1 holds the type id. On success the type table, the filter list, the vehicle
     * rows (which show the type id) and the type combo are all refreshed. On failure the manager
     * returned false, and the message suggests the id is already taken.
     */
    private void renameSelectedVehicleType() {
        recordUndoState();
        int viewRow = vehicleTypesTable.getSelectedRow();
        if (viewRow == -1) return;

        int modelRow = vehicleTypesTable.convertRowIndexToModel(viewRow);
        @SuppressWarnings("unchecked")
        Id<VehicleType> oldId = (Id<VehicleType>) vehicleTypesTableModel.getValueAt(modelRow, 1);

        String newIdStr = MStudioIdInput.askForId(this, "Enter new ID for vehicle type:", oldId.toString());
        // Renaming is skipped on cancel, on blank input, or when the trimmed input equals the old
        // id. For example, " bus " against "bus" counts as unchanged.
        if (newIdStr == null || newIdStr.trim().isEmpty() || newIdStr.trim().equals(oldId.toString())) {
            return;
        }

        Id<VehicleType> newId = Id.createId(newIdStr.trim(), VehicleType.class);
        if (vehiclesManager.renameVehicleType(oldId, newId)) {
            refreshVehicleTypesUI();
            populateVehicleTypeListForFilter();
            filterVehiclesTable();
            setupVehicleTableEditors();
        } else {
            JOptionPane.showMessageDialog(this, "Failed to rename vehicle type. The new ID '" + newIdStr + "' might already exist.", "Rename Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Renaming a vehicle changes nothing else shown in the window, so only the vehicles table is
     * reloaded.
     */
    private void renameSelectedVehicle() {
        recordUndoState();
        int viewRow = vehiclesTable.getSelectedRow();
        if (viewRow == -1) return;

        int modelRow = vehiclesTable.convertRowIndexToModel(viewRow);
        @SuppressWarnings("unchecked")
        Id<Vehicle> oldId = (Id<Vehicle>) vehiclesTableModel.getValueAt(modelRow, 1);

        String newIdStr = MStudioIdInput.askForId(this, "Enter new ID for vehicle:", oldId.toString());
        if (newIdStr == null || newIdStr.trim().isEmpty() || newIdStr.trim().equals(oldId.toString())) {
            return;
        }

        Id<Vehicle> newId = Id.createIdForVehicle(newIdStr.trim());
        // The manager decides whether the rename succeeds; false leads to the error message below.
        if (vehiclesManager.renameVehicle(oldId, newId)) {
            filterVehiclesTable();
        } else {
            JOptionPane.showMessageDialog(this, "Failed to rename vehicle. The new ID '" + newIdStr + "' might already exist.", "Rename Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * On a right click, the clicked row is selected only if it is not already selected, so an
     * existing multi-row selection survives. Rename is offered only for exactly one selected row.
     * Bulk "Set value" is offered only when more than one row is selected and the clicked cell is
     * editable.
     */
    private void setupTableContextMenu(JTable table, String itemNoun, boolean isTypesTable) {
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (!SwingUtilities.isRightMouseButton(e)) return;

                int viewRow = table.rowAtPoint(e.getPoint());
                int viewColumn = table.columnAtPoint(e.getPoint());

                if (viewRow >= 0 && !table.isRowSelected(viewRow)) {
                    table.setRowSelectionInterval(viewRow, viewRow);
                }

                JPopupMenu popupMenu = new JPopupMenu();
                // The clicked view column is stored on the popup under "clickedColumn" before the
                // standard items are added.
                popupMenu.putClientProperty("clickedColumn", table.columnAtPoint(e.getPoint()));
                MStudioTableUtils.addStandardContextMenuItems(popupMenu, table);

                if (table.getSelectedRowCount() > 0) {
                    popupMenu.add(new JSeparator());
                }

                if (table.getSelectedRowCount() == 1) {
                    JMenuItem renameItem = new JMenuItem("Rename " + (isTypesTable ? "Type" : "Vehicle"));
                    renameItem.addActionListener(evt -> {
                        if (isTypesTable) {
                            renameSelectedVehicleType();
                        } else {
                            renameSelectedVehicle();
                        }
                    });
                    popupMenu.add(renameItem);
                }

                // Example: three rows are selected and the right click lands on an editable cell,
                // so the bulk item appears. With one row selected, only Rename is offered.
                if (viewRow >= 0 && viewColumn >= 0 && table.isCellEditable(viewRow, viewColumn) && table.getSelectedRowCount() > 1) {
                    JMenuItem setValueItem = new JMenuItem("Set value for selected " + itemNoun + "...");
                    setValueItem.addActionListener(_e -> {
                        String columnName = table.getColumnName(viewColumn);
                        Object newValue = null;

                        // When the column edits through a combo box, its items are copied into a
                        // fresh combo for the dialog. Cancelling that dialog sets nothing.
                        if (table.getCellEditor(viewRow, viewColumn) instanceof DefaultCellEditor) {
                            var editorComp = ((DefaultCellEditor) table.getCellEditor(viewRow, viewColumn)).getComponent();
                            if (editorComp instanceof javax.swing.JComboBox<?> source) {
                                javax.swing.JComboBox<Object> dialogCombo = new javax.swing.JComboBox<>();
                                for (int i = 0; i < source.getItemCount(); i++) {
                                    dialogCombo.addItem(source.getItemAt(i));
                                }
                                int result = JOptionPane.showConfirmDialog(EditorDialogVehicles.this, dialogCombo, "Select new " + columnName, JOptionPane.OK_CANCEL_OPTION, -1);
                                if (result != JOptionPane.OK_OPTION) return;
                                newValue = dialogCombo.getSelectedItem();
                            }
                        }
                        if (newValue == null) {
                            String input = JOptionPane.showInputDialog(EditorDialogVehicles.this, "Enter new value for '" + columnName + "':", "Bulk Edit", JOptionPane.PLAIN_MESSAGE);
                            if (input != null) newValue = input;
                        }

                        // The snapshot is taken only once a value has been chosen. Each selected
                        // view row is mapped to its model row, and the value is written through
                        // the model.
                        if (newValue != null) {
                            recordUndoState();
                            isBulkEditing = true;
                            try {
                                int modelColumn = table.convertColumnIndexToModel(viewColumn);
                                for (int selectedViewRow : table.getSelectedRows()) {
                                    int modelRow = table.convertRowIndexToModel(selectedViewRow);
                                    table.getModel().setValueAt(newValue, modelRow, modelColumn);
                                }
                                // After all edits, refresh the entire table at once.
                                if (table.getModel() instanceof GeneralVehicleTypesTableModel) {
                                    ((GeneralVehicleTypesTableModel) table.getModel()).refreshModel();
                                }
                            } finally {
                                isBulkEditing = false;
                            }
                        }
                    });
                    popupMenu.add(setValueItem);
                }

                if (popupMenu.getComponentCount() > 0) {
                    popupMenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }

    private void refreshVehicleTypesUI() {
        if (vehicleTypesTable.isEditing()) vehicleTypesTable.getCellEditor().stopCellEditing();
        vehicleTypesTableModel.refreshModel();
    }

    /**
     * "All Types" always comes first. The types follow, sorted by the string form of their ids, so
     * "type10" sorts before "type2".
     */
    private void populateVehicleTypeListForFilter() {
        vehicleTypeListModel.clear();
        vehicleTypeListModel.addElement(new VehicleTypeWrapperForList(null));
        vehiclesManager.getVehicleTypes().values().stream().sorted(Comparator.comparing(vt -> vt.getId().toString())).forEach(vt -> vehicleTypeListModel.addElement(new VehicleTypeWrapperForList(vt)));
    }

    /**
     * A new combo box is built on each call, so the editor lists exactly the current types, in the
     * same order as the filter list. With no types it holds one null-type wrapper, which renders
     * empty. Index 2 here is a view column.
     */
    private void setupVehicleTableEditors() {
        TableColumn typeColumn = vehiclesTable.getColumnModel().getColumn(2);
        JComboBox<GeneralVehicleTypeWrapper> editorComboBox = new JComboBox<>();
        vehiclesManager.getVehicleTypes().values().stream().sorted(Comparator.comparing(vt -> vt.getId().toString())).forEach(vt -> editorComboBox.addItem(new GeneralVehicleTypeWrapper(vt)));
        if (editorComboBox.getItemCount() == 0) editorComboBox.addItem(new GeneralVehicleTypeWrapper(null));
        typeColumn.setCellEditor(new DefaultCellEditor(editorComboBox));
    }

    /**
     * Does nothing without a network panel or an app reference. Otherwise it asks the app to
     * refresh its data-layers panel.
     */
    private void notifyLayersChanged() {
        if (networkPanel == null) return;
        QuavaRioGuiApp app = networkPanel.getAppReference();
        if (app != null) app.refreshDataLayersPanel();
    }

    /**
     * Default values fill the form. Parsing failures are reported as a format error before any
     * type is added.
     */
    private void addVehicleTypeAction(ActionEvent e) {
        // The window is marked dirty even if the user then cancels the form.
        recordUndoState();
        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
        JTextField idField = new JTextField(vehiclesManager.suggestNextVehicleTypeId("type"));
        MStudioIdInput.restrictToValidId(idField);
        JTextField modeField = new JTextField("car");
        JTextField seatsField = new JTextField("5");
        JTextField standingField = new JTextField("0");
        JTextField lengthField = new JTextField("5.0");
        JTextField maxVelocityField = new JTextField("33.0");
        JTextField accessTimeField = new JTextField("1.0");
        JTextField egressTimeField = new JTextField("1.0");
        JTextField pceField = new JTextField("1.0");
        panel.add(new JLabel("Type ID:")); panel.add(idField);
        panel.add(new JLabel("Network Mode:")); panel.add(modeField);
        panel.add(new JLabel("Seats:")); panel.add(seatsField);
        panel.add(new JLabel("Standing Room:")); panel.add(standingField);
        panel.add(new JLabel("Length (m):")); panel.add(lengthField);
        panel.add(new JLabel("Max Velocity (m/s):")); panel.add(maxVelocityField);
        panel.add(new JLabel("Access Time (s):")); panel.add(accessTimeField);
        panel.add(new JLabel("Egress Time (s):")); panel.add(egressTimeField);
        panel.add(new JLabel("Passenger Car Equiv. (PCE):")); panel.add(pceField);
        int result = JOptionPane.showConfirmDialog(this, panel, "Add Vehicle Type", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result == JOptionPane.OK_OPTION) {
            try {
                Id<VehicleType> typeId = Id.createId(idField.getText().trim(), VehicleType.class);
                if (typeId.toString().isEmpty()) {
                    JOptionPane.showMessageDialog(this, "Type ID cannot be empty.", "Input Error", JOptionPane.ERROR_MESSAGE); return; }
                String networkMode = modeField.getText().trim();
                if (networkMode.isEmpty()) {
                    JOptionPane.showMessageDialog(this, "Network Mode cannot be empty.", "Input Error", JOptionPane.ERROR_MESSAGE); return; }
                // All numbers are parsed before addVehicleType is called. Input such as "5.5" for
                // seats throws NumberFormatException, and nothing is created.
                int seats = Integer.parseInt(seatsField.getText().trim());
                int standing = Integer.parseInt(standingField.getText().trim());
                double length = Double.parseDouble(lengthField.getText().trim());
                double maxVelocity = Double.parseDouble(maxVelocityField.getText().trim());
                double accessTime = Double.parseDouble(accessTimeField.getText().trim());
                double egressTime = Double.parseDouble(egressTimeField.getText().trim());
                double pce = Double.parseDouble(pceField.getText().trim());
                VehicleType newType = vehiclesManager.addVehicleType(typeId);
                // The layers panel is notified before the null check, so it also refreshes when
                // adding fails.
                notifyLayersChanged();
                if (newType == null) {
                    JOptionPane.showMessageDialog(this, "Failed to add vehicle type (it might already exist).", "Error", JOptionPane.ERROR_MESSAGE); return; }
                newType.setNetworkMode(networkMode);
                newType.getVehicleCapacity().setSeats(seats);
                newType.getVehicleCapacity().setStandingRoom(standing);
                newType.setLength(length);
                newType.setMaxVelocity(maxVelocity);
                MStudioVehicleUtils.setAccessTime(newType, accessTime);
                MStudioVehicleUtils.setEgressTime(newType, egressTime);
                newType.setPCE(pce);
                refreshVehicleTypesUI();
                populateVehicleTypeListForFilter();
                setupVehicleTableEditors();
                // Selecting the new type in the filter list refilters the vehicles table to that
                // type and scrolls the list to it.
                for(int i = 0; i < vehicleTypeListModel.getSize(); i++) {
                    if (vehicleTypeListModel.getElementAt(i).type != null && vehicleTypeListModel.getElementAt(i).type.getId().equals(newType.getId())) {
                        vehicleTypeListForVehicles.setSelectedValue(vehicleTypeListModel.getElementAt(i), true);
                        break; } }
            } catch (NumberFormatException nfe) {
                JOptionPane.showMessageDialog(this, "Invalid number format for one of the properties.", "Input Error", JOptionPane.ERROR_MESSAGE);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this, "Error adding vehicle type: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
        }
    }

    /**
     * Types that any vehicle references are reported and kept. The rest are removed after
     * confirmation. For example, selecting "bus" (in use) and "tram" (unused) first lists bus as
     * blocked, then asks "Delete vehicle type 'tram'?".
     */
    private void removeVehicleTypeAction(ActionEvent e) {
        int[] selectedRowsInView = vehicleTypesTable.getSelectedRows();
        if (selectedRowsInView.length == 0) {
            JOptionPane.showMessageDialog(this, "Please select at least one vehicle type to remove.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return; }
        List<Id<VehicleType>> typesToRemove = new ArrayList<>();
        List<Id<VehicleType>> typesInUse = new ArrayList<>();
        for (int viewRow : selectedRowsInView) {
            int modelRow = vehicleTypesTable.convertRowIndexToModel(viewRow);
            @SuppressWarnings("unchecked")
            Id<VehicleType> typeId = (Id<VehicleType>) vehicleTypesTableModel.getValueAt(modelRow, 1);
            boolean inUse = false;
            // All vehicles are scanned for each selected type, so the cost grows with selected
            // types × vehicles.
            for (Vehicle v : vehiclesManager.getVehicles().getVehicles().values()) {
                if (v.getVehicleType() != null && v.getVehicleType().getId().equals(typeId)) {
                    inUse = true;
                    break; }}
            if (inUse) typesInUse.add(typeId); else typesToRemove.add(typeId); }
        if (!typesInUse.isEmpty()) {
            StringBuilder sb = new StringBuilder("<html>The following vehicle type(s) are in use and cannot be removed:<br><ul>");
            for (Id<VehicleType> typeId : typesInUse) { sb.append("<li>").append(typeId).append("</li>"); }
            sb.append("</ul></html>");
            JOptionPane.showMessageDialog(this, sb.toString(), "Removal Blocked", JOptionPane.WARNING_MESSAGE); }
        if (!typesToRemove.isEmpty()) {
            String confirmationMessage = typesToRemove.size() == 1 ? "Delete vehicle type '" + typesToRemove.get(0) + "'?" : "Delete " + typesToRemove.size() + " selected vehicle type(s)?";
            int option = JOptionPane.showConfirmDialog(this, confirmationMessage, "Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (option == JOptionPane.YES_OPTION) {
                // The snapshot is taken only after YES, so a declined deletion leaves the dirty
                // flag unchanged.
                recordUndoState();
                for (Id<VehicleType> typeId : typesToRemove) { vehiclesManager.removeVehicleType(typeId); }
                refreshVehicleTypesUI();
                populateVehicleTypeListForFilter();
                filterVehiclesTable();
                setupVehicleTableEditors();
                notifyLayersChanged(); }}
    }

    /**
     * Rejects a name the types model already has. Otherwise the column is added with the Java
     * class of the chosen attribute type.
     */
    private void addAttributeColumnAction(ActionEvent e) {
        recordUndoState();

        DialogNewAttribute.Result input = DialogNewAttribute.show(
            this, "Add Attribute Column", List.of(), k -> null, false);
        if (input != null) {
            if (vehicleTypesTableModel.hasColumn(input.name())) {
                JOptionPane.showMessageDialog(this,
                    "A column with this name already exists.", "Duplicate Column", JOptionPane.ERROR_MESSAGE);
                return;
            }
            vehicleTypesTableModel.addAttributeColumn(input.name(), input.type().javaClass());
        }
    }

    /**
     * Only custom attribute columns can be chosen. Removal needs both the choice dialog and a
     * second YES.
     */
    private void removeAttributeColumnAction(ActionEvent e) {
        List<String> dynamicColumns = vehicleTypesTableModel.getDynamicAttributeColumns();
        if (dynamicColumns.isEmpty()) {
            JOptionPane.showMessageDialog(this, "There are no custom attribute columns to remove.", "No Attributes", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        JComboBox<String> columnChooser = new JComboBox<>(dynamicColumns.toArray(new String[0]));
        int result = JOptionPane.showConfirmDialog(this, columnChooser, "Select Attribute to Remove", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (result == JOptionPane.OK_OPTION) {
            String selectedAttribute = (String) columnChooser.getSelectedItem();
            if (selectedAttribute != null) {
                int confirmDelete = JOptionPane.showConfirmDialog(this,
                    "Are you sure you want to remove the attribute column '" + selectedAttribute + "'?\nThis will delete the attribute from all vehicle types.",
                    "Confirm Removal",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
                if (confirmDelete == JOptionPane.YES_OPTION) {
                    recordUndoState();
                    vehicleTypesTableModel.removeAttributeColumn(selectedAttribute);
                }
            }
        }
    }

    /**
     * A specific type must be selected in the filter list; "All Types" carries a null type and is
     * rejected. The suggested id is derived from the type's id string.
     */
    private void addVehicleAction(ActionEvent e) {
        recordUndoState();
        VehicleTypeWrapperForList selectedTypeWrapper = vehicleTypeListForVehicles.getSelectedValue();
        if (selectedTypeWrapper != null && selectedTypeWrapper.type != null) {
            VehicleType selectedType = selectedTypeWrapper.type;
            String vehicleIdStr = MStudioIdInput.askForId(this,
                "Enter ID for new vehicle of type '" + selectedType.getId() + "':",
                vehiclesManager.suggestNextVehicleId(selectedType.getId().toString()));
            if (vehicleIdStr != null && !vehicleIdStr.trim().isEmpty()) {
                if (!createVehicle(vehicleIdStr.trim(), selectedType.getId())) {
                    JOptionPane.showMessageDialog(this, "Failed to add vehicle (it might already exist).", "Error", JOptionPane.ERROR_MESSAGE); }}
        } else {
            JOptionPane.showMessageDialog(this, "Please select a Vehicle Type from the list on the left before adding a vehicle.", "Select Type", JOptionPane.WARNING_MESSAGE); }
    }

    /**
     * Returns false when the manager's addVehicle returns null. On success it reloads the vehicles
     * table and refreshes the layers panel.
     */
    public boolean createVehicle(String vehicleId, Id<VehicleType> typeId) {
        if (vehiclesManager.addVehicle(Id.createIdForVehicle(vehicleId), typeId) == null) {
            return false; }
        filterVehiclesTable();
        notifyLayersChanged();
        return true;
    }

    /**
     * All selected view rows are converted to ids before any duplication starts. The reported
     * count is the number of selected rows.
     */
    private void duplicateVehicleTypeAction(ActionEvent e) {
        recordUndoState();
        int[] selectedRowsInView = vehicleTypesTable.getSelectedRows();
        if (selectedRowsInView.length == 0) {
            JOptionPane.showMessageDialog(this, "Please select at least one vehicle type to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return; }
        List<Id<VehicleType>> typesToDuplicate = new ArrayList<>();
        for (int viewRow : selectedRowsInView) {
            int modelRow = vehicleTypesTable.convertRowIndexToModel(viewRow);
            @SuppressWarnings("unchecked")
            Id<VehicleType> typeId = (Id<VehicleType>) vehicleTypesTableModel.getValueAt(modelRow, 1);
            typesToDuplicate.add(typeId); }
        // The vehicles table is not refreshed here. Only the types and the type choices change.
        for (Id<VehicleType> typeId : typesToDuplicate) { vehiclesManager.duplicateVehicleType(typeId); }
        refreshVehicleTypesUI();
        populateVehicleTypeListForFilter();
        setupVehicleTableEditors();
        JOptionPane.showMessageDialog(this, typesToDuplicate.size() + " vehicle type(s) duplicated.", "Duplication Complete", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Ids are collected from the selected rows first, then each vehicle is duplicated, and the
     * table is reloaded once.
     */
    private void duplicateVehicleAction(ActionEvent e) {
        recordUndoState();
        int[] selectedRowsInView = vehiclesTable.getSelectedRows();
        if (selectedRowsInView.length == 0) {
            JOptionPane.showMessageDialog(this, "Please select at least one vehicle to duplicate.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return; }
        List<Id<Vehicle>> vehiclesToDuplicate = new ArrayList<>();
        for (int viewRow : selectedRowsInView) {
            int modelRow = vehiclesTable.convertRowIndexToModel(viewRow);
            @SuppressWarnings("unchecked")
            Id<Vehicle> vehicleId = (Id<Vehicle>) vehiclesTableModel.getValueAt(modelRow, 1);
            vehiclesToDuplicate.add(vehicleId); }
        for (Id<Vehicle> vehicleId : vehiclesToDuplicate) { vehiclesManager.duplicateVehicle(vehicleId); }
        filterVehiclesTable();
        JOptionPane.showMessageDialog(this, vehiclesToDuplicate.size() + " vehicle(s) duplicated.", "Duplication Complete", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Any open editor is stopped before the rows are read. After confirmation, the worker collects
     * the selected vehicle ids and removes them in one manager call, while a modal dialog with an
     * indeterminate progress bar is shown.
     */
    private void removeVehicleAction(ActionEvent e) {
        if (vehiclesTable.isEditing()) vehiclesTable.getCellEditor().stopCellEditing();
        final int[] selectedRowsInView = vehiclesTable.getSelectedRows();
        if (selectedRowsInView.length == 0) {
            JOptionPane.showMessageDialog(this, "Please select at least one vehicle to remove.", "No Selection", JOptionPane.WARNING_MESSAGE);
            return; }
        String confirmationMessage = "Delete " + selectedRowsInView.length + " selected vehicle(s)?";
        if (JOptionPane.showConfirmDialog(this, confirmationMessage, "Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
            return; }
        recordUndoState();

        final JDialog waitDialog = new JDialog(this, "Deleting Vehicles", true);
        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        progressBar.setPreferredSize(new Dimension(300, 20));
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        panel.add(new JLabel("Processing deletion, please wait..."), BorderLayout.NORTH);
        panel.add(progressBar, BorderLayout.CENTER);
        waitDialog.add(panel);
        waitDialog.pack();
        waitDialog.setLocationRelativeTo(this);
        waitDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        waitDialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        SwingWorker<Set<Id<Vehicle>>, Void> worker = new SwingWorker<>() {
            @Override
            protected Set<Id<Vehicle>> doInBackground() throws Exception {
                Set<Id<Vehicle>> vehiclesToRemove = new HashSet<>();
                for (int viewRow : selectedRowsInView) {
                    int modelRow = vehiclesTable.convertRowIndexToModel(viewRow);
                    // Rows whose model index falls outside the model are skipped.
                    if (modelRow >= 0 && modelRow < vehiclesTableModel.getRowCount()) {
                        @SuppressWarnings("unchecked")
                        Id<Vehicle> vehicleId = (Id<Vehicle>) vehiclesTableModel.getValueAt(modelRow, 1);
                        vehiclesToRemove.add(vehicleId); }
                }
                return vehiclesManager.removeVehicles(vehiclesToRemove);
            }

            @Override
            protected void done() {
                // done() runs on the event thread. It closes the wait dialog first, then get()
                // rethrows any failure from doInBackground, wrapped in an ExecutionException,
                // which the catch below reports.
                waitDialog.dispose();
                try {
                    get(); // This will throw an exception if doInBackground failed
                    filterVehiclesTable();
                    notifyLayersChanged();
                    JOptionPane.showMessageDialog(EditorDialogVehicles.this, selectedRowsInView.length + " vehicles were successfully deleted.", "Deletion Complete", JOptionPane.INFORMATION_MESSAGE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(EditorDialogVehicles.this, "An error occurred during deletion: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        worker.execute();
        // A modal setVisible blocks here while the event thread keeps handling events, so done()
        // can still run and dispose the dialog.
        waitDialog.setVisible(true); // This call blocks until dispose() is called
    }
}
