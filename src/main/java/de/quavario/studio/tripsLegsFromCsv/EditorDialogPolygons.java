/*
 * Shows every polygon layer as one tab holding a sortable, filterable table of its features: a pin
 * column, the ID, then one column per attribute key. Edits from cells, bulk set-value, the field
 * calculator and the action buttons record the touched features in the application's undo manager
 * before changing them and mark the window dirty. Cancel or closing the window can revert to a
 * saved undo mark, while Apply and OK move that mark forward. Pinned rows in all tabs are pushed
 * into the map's selection model, and activating the window pulls the map selection back into the
 * pins. On a data change the window rebuilds its tabs when the layer list changed, and otherwise
 * refreshes each table model in place.
 */
package de.quavario.studio.tripsLegsFromCsv;

import de.quavario.simInfra.MStudioCoord;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.DialogNewAttribute;
import de.quavario.studio.Layer;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.SelectionModel;
import de.quavario.studio.UIUtils;
import de.quavario.studio.UndoRedoManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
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

/**
 * Registered as a data-change listener in the constructor and removed again in dispose, so a
 * closed window stops receiving refresh calls.
 */
public class EditorDialogPolygons extends JFrame implements QuavaRioGuiApp.DataChangeListener {

    private static final long serialVersionUID = 1L;

    // =======================================================================
    //  INSTANCE STATE
    // =======================================================================

    private final QuavaRioPanel networkPanel;
    private final JTabbedPane tabbedPane = new JTabbedPane();

    /**
     * Package-private so the nested table model can read it; while it is true, setValueAt skips
     * its own per-cell undo record because the caller has already recorded all affected features
     * in one step.
     */
    boolean isBulkEditing = false;

    /**
     * Set by editUndo and by several actions directly, and cleared by applyChanges and
     * discardChanges; it decides whether closing asks a question and whether onDataChanged moves
     * the undo mark.
     */
    private boolean hasUnsavedChanges = false;

    /**
     * Undo position that Cancel reverts to; it is an opaque object from the undo manager and is
     * compared by identity in the Create Zones handler.
     */
    private Object initialUndoMark;

    public EditorDialogPolygons(JFrame parent, QuavaRioPanel networkPanel) {
        super("Polygons Editor");
        this.networkPanel = networkPanel;

        // Registered before the tabs exist; dispose removes it again, and every way of closing the
        // window ends in dispose.
        this.networkPanel.getAppReference().addDataChangeListener(this);

        setSize(800, 600);
        setLocationRelativeTo(parent);
        setLayout(new BorderLayout(10, 10));

        // Taken before any tab or button exists, so no edit made in this window can come before
        // the mark.
        initialUndoMark = networkPanel.getAppReference().getUndoRedoManager().getUndoMark();

        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        add(tabbedPane, BorderLayout.CENTER);

        rebuildTabs();
        buildButtonBar();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                // Each activation re-reads the map selection and replaces the pins in every tab,
                // so polygons selected on the map while this window was in the background show up
                // as pinned rows.
                setSelectedPolygons(networkPanel.getSelectionModel().getSelectedPolygons());
            }
        });

        // The window is not closed automatically, so the close button goes through
        // cancelAndRestore, which can keep it open when the user picks cancel in the confirmation.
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
     * Single entry point for every Polygons Editor edit: marks "dirty" so Cancel
     * offers to undo, and hands back the undo/redo manager to record into.
     */
    UndoRedoManager editUndo() {
        // The flag is set before the manager is handed out, so every undo step recorded through
        // this method makes Cancel offer to revert.
        hasUnsavedChanges = true;
        return networkPanel.getAppReference().getUndoRedoManager();
    }

    /**
     * Accepts all edits made since the dialog opened (or the previous Apply):
     * the safe Cancel target moves up to the current state.
     */
    public void applyChanges() {
        // A cell still being edited is committed first, so its value goes through setValueAt and
        // its undo record before the mark is taken; otherwise that edit would land after the mark
        // and be reverted by a later Cancel.
        JTable active = getActiveTable();
        if (active != null && active.isEditing()) {
            active.getCellEditor().stopCellEditing();
        }
        hasUnsavedChanges = false;
        initialUndoMark = networkPanel.getAppReference().getUndoRedoManager().getUndoMark();
    }

    /**
     * Closes the dialog; with unsaved edits, asks whether to keep them, undo them
     * on the shared stack, or stay open.
     */
    private void cancelAndRestore() {
        // Cancelling rather than stopping the editor throws away typed text that was never
        // committed, which fits closing without keeping changes.
        JTable active = getActiveTable();
        if (active != null && active.isEditing()) {
            active.getCellEditor().cancelCellEditing();
        }

        // With no edits since the mark there is nothing to revert, so the window just closes.
        if (!hasUnsavedChanges) {
            dispose();
            return;
        }

        MStudioTableUtils.CloseDecision decision = MStudioTableUtils.confirmUnsavedChanges(this);
        // CANCEL keeps the window open with all edits and the dirty flag untouched.
        if (decision == MStudioTableUtils.CloseDecision.CANCEL) {
            return;
        }
        if (decision == MStudioTableUtils.CloseDecision.SAVE_AND_CLOSE) {
            applyChanges();
            dispose();
            return;
        }

        // The remaining choice discards: revert to the mark, then close.
        discardChanges();
        dispose();
    }

    /**
     * True if edits were made in this dialog that have not yet been committed with Apply/OK.
     */
    public boolean hasUnsavedChanges() {
        return hasUnsavedChanges;
    }

    /**
     * Discards all edits made since this dialog opened — or since the last committed Apply —
     * by undoing them via the shared undo stack, and resyncs the map.
     */
    public void discardChanges() {
        // Every undo step recorded after initialUndoMark is undone.
        networkPanel.getAppReference().getUndoRedoManager().revertToMark(initialUndoMark);
        hasUnsavedChanges = false;
        // The map selection is cleared, and the polygon cache, the panel's data listeners, the
        // layer controls and the map are refreshed so they all show the reverted state.
        networkPanel.getSelectionModel().clearSelection();
        networkPanel.getPainter().invalidatePolygonCache();
        networkPanel.onDataChanged();
        networkPanel.getAppReference().rebuildLayerControls();
        networkPanel.repaint();
    }

    // =======================================================================
    //  TABS
    // =======================================================================

    private void rebuildTabs() {
        // The selected tab index survives the rebuild only while it is still in range; for
        // example, with tab 2 selected and the layers shrinking from three to two, the pane keeps
        // the first tab, which addTab selects by default.
        int previousIndex = tabbedPane.getSelectedIndex();
        tabbedPane.removeAll();

        // Tab i always belongs to position i of tabOrderedLayers; showLayer, getShownLayer,
        // pinnedIn, setSelectedPolygonsByLayer and onDataChanged rely on that pairing.
        for (PolygonLayerManager.PolygonLayer layer : tabOrderedLayers()) {
            // Each new model is seeded with the current map selection as pins and calls
            // syncMapWithChecked whenever a pin changes.
            PolygonsTableModel model = new PolygonsTableModel(this, layer,
                    networkPanel.getSelectionModel().getSelectedPolygons(), this::syncMapWithChecked);

            JTable t = new JTable(model);
            MStudioTableUtils.applySelectionRenderers(t);
            MStudioTableUtils.setupSelectionClearOnEscape(t);
            MStudioTableUtils.setupImmediateCheckboxEdit(t);
            // With auto-resize off, columns keep their set widths and the scroll pane scrolls
            // horizontally, so the filter fields sized by syncFilterWidths stay aligned with their
            // columns.
            t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            t.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            t.setCellSelectionEnabled(true);
            MStudioTableUtils.applyPinHeaderRenderer(t, PolygonsTableModel.COL_SELECTED, "Pinned");
            // The number of fixed leading columns (pin and ID, two in all) is passed along with
            // the table.
            MStudioTableUtils.setupColumnFormatMenu(t, PolygonsTableModel.BASE_COLUMN_NAMES.length);

            TableRowSorter<PolygonsTableModel> rowSorter = new TableRowSorter<>(model);
            t.setRowSorter(rowSorter);

            addRightClickMenu(t);
            // Sorting the pin column descending puts pinned rows first, because Boolean compares
            // false below true.
            rowSorter.setSortKeys(List.of(new RowSorter.SortKey(PolygonsTableModel.COL_SELECTED, SortOrder.DESCENDING)));
            rowSorter.sort();

            JPanel filterPanel = new JPanel();
            filterPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));

            // The same list object is handed to the document listener, rebuildFilterPanel,
            // installFilterHeader and syncFilterWidths, so they all work on the same set of filter
            // fields.
            List<JTextField> filters = new ArrayList<>();

            // Any text change in any filter field re-runs the whole filter set for this table.
            DocumentListener docListener = new DocumentListener() {
                public void insertUpdate(DocumentEvent e) { updateFilters(t, model, rowSorter, filters); }
                public void removeUpdate(DocumentEvent e) { updateFilters(t, model, rowSorter, filters); }
                public void changedUpdate(DocumentEvent e) { updateFilters(t, model, rowSorter, filters); }
            };

            rebuildFilterPanel(filterPanel, t, model, filters, docListener);

            JScrollPane scrollPane = new JScrollPane(t);
            scrollPane.setBorder(null);
            MStudioTableUtils.installFilterHeader(scrollPane, t, filterPanel, filters);

            // Only width changes matter here: columnMarginChanged fires while a column is resized,
            // and the filter fields follow the new widths.
            t.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
                @Override
                public void columnMarginChanged(ChangeEvent e) { syncFilterWidths(t, filters); }
                @Override
                public void columnAdded(TableColumnModelEvent e) {}
                @Override
                public void columnRemoved(TableColumnModelEvent e) {}
                @Override
                public void columnMoved(TableColumnModelEvent e) {}
                @Override
                public void columnSelectionChanged(ListSelectionEvent e) {}
            });

            // After a sort, the width sync is deferred until the current event handling has
            // finished.
            rowSorter.addRowSorterListener(e -> {
                if (e.getType() == RowSorterEvent.Type.SORTED) {
                    SwingUtilities.invokeLater(() -> syncFilterWidths(t, filters));
                }
            });

            // A HEADER_ROW event means the model fired fireTableStructureChanged (new or removed
            // columns, or a changed column class); the work is deferred so the table has rebuilt
            // its columns before the pin sort is restored, the filter fields are recreated for the
            // new column count and their widths synced.
            model.addTableModelListener(e -> {
                if (e.getFirstRow() == TableModelEvent.HEADER_ROW) {
                    SwingUtilities.invokeLater(() -> {
                        rowSorter.setSortKeys(List.of(new RowSorter.SortKey(PolygonsTableModel.COL_SELECTED, SortOrder.DESCENDING)));
                        rebuildFilterPanel(filterPanel, t, model, filters, docListener);
                        syncFilterWidths(t, filters);
                    });
                }
            });

            // The last argument is true when the polygon manager holds at most one layer.
            tabbedPane.addTab(Layer.rowLabel("Polygons", layer.name,
                    networkPanel.getPolygonManager().getLayers().size() <= 1), scrollPane);
        }

        // Restoring the old index is skipped when the pane was empty before (index -1) or has
        // fewer tabs now.
        if (previousIndex >= 0 && previousIndex < tabbedPane.getTabCount()) {
            tabbedPane.setSelectedIndex(previousIndex);
        }
        tabbedPane.revalidate();
        tabbedPane.repaint();
    }

    /**
     * Selects the tab of the given layer, if it is open in this dialog.
     */
    public void showLayer(PolygonLayerManager.PolygonLayer layer) {
        // The layer's position in tab order is also its tab index; the range check covers a layer
        // that is not found (-1) and a layer list that has grown since the tabs were built.
        int index = tabOrderedLayers().indexOf(layer);
        if (index >= 0 && index < tabbedPane.getTabCount()) {
            tabbedPane.setSelectedIndex(index);
        }
    }

    /**
     * The layer whose tab is currently open. Null when no tab exists (no
     * polygon layers).
     */
    public PolygonLayerManager.PolygonLayer getShownLayer() {
        int index = tabbedPane.getSelectedIndex();
        List<PolygonLayerManager.PolygonLayer> layers = tabOrderedLayers();
        // The index is checked against the layer list rather than the tab count, so a layer list
        // that shrank since the last rebuild yields null instead of an exception.
        return (index >= 0 && index < layers.size()) ? layers.get(index) : null;
    }

    /**
     * The polygons pinned in the given layer's tab.
     */
    public Set<PolygonLayerManager.PolygonFeature> pinnedIn(PolygonLayerManager.PolygonLayer layer) {
        // A layer without a tab gets an empty, immutable set.
        int index = tabOrderedLayers().indexOf(layer);
        if (index < 0 || index >= tabbedPane.getTabCount()) {
            return Set.of();
        }
        JTable t = tableAt(tabbedPane, index);
        // A new HashSet is returned, so callers can change their result without changing the pins.
        return (t == null) ? Set.of()
                : new HashSet<>(((PolygonsTableModel) t.getModel()).checkedFeatures);
    }

    /** The polygon layers in the order their tabs are shown (see {@link Layer#inTabOrder}). */
    private List<PolygonLayerManager.PolygonLayer> tabOrderedLayers() {
        // Layer order is recomputed on every call, so it always reflects the manager's current
        // layers.
        return Layer.inTabOrder(networkPanel.getPolygonManager().getLayers());
    }

    // =======================================================================
    //  BUTTON BAR & ACTIONS
    // =======================================================================

    private void buildButtonBar() {
        JPanel buttonPanel = MStudioTableUtils.createWrapButtonPanel(0);

        JButton addAttributeButton = new ButtonUtils().createActionButtonWithIcon("Add Attribute", "add_attribute.svg", 24);
        addAttributeButton.setToolTipText("Add an attribute column to the selected (or all) polygons of this layer");
        addAttributeButton.addActionListener(e -> addAttributeAction());

        JButton removeAttributeButton = new ButtonUtils().createActionButtonWithIcon("Remove Attribute", "remove_attribute.svg", 24);
        removeAttributeButton.setToolTipText("Remove an attribute column from all polygons of this layer");
        removeAttributeButton.addActionListener(e -> removeAttributeAction());

        JButton createZonesButton = new ButtonUtils().createActionButtonWithIcon("Create Zones", "add_multiple.svg", 24);
        createZonesButton.setToolTipText("Fill this layer with a square or hexagon grid, or with one catchment area per transit stop");
        createZonesButton.addActionListener(e -> {
            // The layer is read when the button is clicked, so the builder works on whichever tab
            // is open at that moment.
            PolygonLayerManager.PolygonLayer layer = getActiveLayer();
            if (layer == null) return;
            // Mark dirty while the builder runs; if it recorded no undo step,
            // restore the previous dirty state.
            boolean wasEdited = hasUnsavedChanges;
            Object markBefore = networkPanel.getAppReference().getUndoRedoManager().getUndoMark();
            hasUnsavedChanges = true;
            networkPanel.getAppReference().showPolygonZoneBuilder(layer, this);
            // Marks are compared by identity: if the builder recorded no undo step, the mark is
            // the same object and the earlier flag comes back, so a clean window that opened the
            // builder and recorded nothing still closes without asking.
            if (networkPanel.getAppReference().getUndoRedoManager().getUndoMark() == markBefore) {
                hasUnsavedChanges = wasEdited;
            }
        });

        JButton joinButton = new ButtonUtils().createActionButtonWithIcon("Join", "join_layers.svg", 24);
        joinButton.setToolTipText("Take over columns of another polygon layer or a CSV table, matched by a key column (e.g. the id)");
        JPopupMenu joinMenu = new JPopupMenu();
        JMenuItem joinLayerItem = new JMenuItem("Join with Polygon Layer…");
        joinLayerItem.addActionListener(e -> joinLayerAction());
        JMenuItem joinCsvItem = new JMenuItem("Join with CSV Table…");
        joinCsvItem.addActionListener(e -> joinCsvAction());
        joinMenu.add(joinLayerItem);
        joinMenu.add(joinCsvItem);
        // The menu opens directly below the button's lower edge.
        joinButton.addActionListener(e -> joinMenu.show(joinButton, 0, joinButton.getHeight()));

        JButton countButton = new ButtonUtils().createActionButtonWithIcon("Count in Zones", "count_in_zones.svg", 24);
        countButton.setToolTipText("Count activities, facilities, stops, departures, network length, nodes or XY-time points in each polygon");
        countButton.addActionListener(e -> countInZonesAction());

        JButton geometryButton = new ButtonUtils().createActionButtonWithIcon("Geometry Columns", "geometry_columns.svg", 24);
        geometryButton.setToolTipText("Add area, perimeter and centroid of each polygon as columns");
        geometryButton.addActionListener(e -> geometryColumnsAction());

        // One button per geoprocessing tool.
        List<JButton> toolButtons = new ArrayList<>();
        // The tools get a supplier for the active layer, read at click time, this window as
        // parent, and a callback that only sets the dirty flag.
        for (PolygonGeoprocessingActions.Tool tool : networkPanel.getAppReference().polygonTools()
                .tools(this::getActiveLayer, this, () -> hasUnsavedChanges = true)) {
            toolButtons.add(PolygonGeoprocessingActions.button(tool));
        }

        JButton deleteSelectedButton = new ButtonUtils().createActionButtonWithIcon("Delete Selected", "delete.svg", 24);
        deleteSelectedButton.setToolTipText("Delete the selected polygons");
        deleteSelectedButton.addActionListener(e -> deleteSelectedAction());
        JButton exportButton = new ButtonUtils().createActionButtonWithIcon("Export Layer", "export_files.svg", 24);
        exportButton.setToolTipText("Write this layer to a GeoPackage or Shapefile");
        exportButton.addActionListener(e -> {
            PolygonLayerManager.PolygonLayer layer = getActiveLayer();
            if (layer != null) networkPanel.getAppReference().exportPolygonLayer(layer);
        });
        JButton showOnMapButton = new ButtonUtils().createActionButtonWithIcon("Show on Map", "show_on_map.svg", 24);
        showOnMapButton.setToolTipText("Zoom to and highlight selected polygons");
        showOnMapButton.addActionListener(e -> showPolygonsOnMap());

        JButton selectPinnedButton = MStudioTableUtils.createSelectPinnedButton();
        // Walks the model rows, maps every pinned row to its view index and adds it to the current
        // selection; -1 means the row is hidden by a filter and is skipped.
        selectPinnedButton.addActionListener(e -> {
            JTable activeTable = getActiveTable();
            if (activeTable == null) return;
            PolygonsTableModel activeModel = (PolygonsTableModel) activeTable.getModel();
            for (int i = 0; i < activeModel.getRowCount(); i++) {
                if (activeModel.isRowChecked(i)) {
                    int viewIndex = activeTable.convertRowIndexToView(i);
                    if (viewIndex != -1) activeTable.addRowSelectionInterval(viewIndex, viewIndex);
                }
            }
        });

        JButton fieldCalculatorButton = new ButtonUtils().createActionButtonWithIcon("Edit values using an operator (field calculator)", "operator.svg", 24);
        fieldCalculatorButton.setFocusable(false);
        fieldCalculatorButton.addActionListener(e -> {
            JTable activeTable = getActiveTable();
            if (activeTable != null) {
                // Opens on the table shown in the current tab; with no tab the button does
                // nothing.
                MStudioTableUtils.showFieldCalculator(activeTable, -1);
            }
        });

        buttonPanel.add(createZonesButton);
        buttonPanel.add(deleteSelectedButton);
        buttonPanel.add(addAttributeButton);
        buttonPanel.add(removeAttributeButton);
        buttonPanel.add(fieldCalculatorButton);
        buttonPanel.add(showOnMapButton);
        buttonPanel.add(selectPinnedButton);
        buttonPanel.add(joinButton);
        buttonPanel.add(countButton);
        buttonPanel.add(geometryButton);

        for (JButton button : toolButtons) {
            buttonPanel.add(button);
        }

        JPanel dialogButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton cancelButton = new JButton("Cancel");
        cancelButton.setToolTipText("Close, offering to undo the changes made here since opening or the last Apply");
        cancelButton.addActionListener(e -> cancelAndRestore());
        JButton applyButton = new JButton("Apply");
        // Apply keeps the window open and only moves the undo mark.
        applyButton.setToolTipText("Keep the changes made so far; Cancel no longer undoes them");
        applyButton.addActionListener(e -> applyChanges());
        JButton okButton = new JButton("OK");
        // OK commits and closes without the unsaved-changes question that Cancel asks.
        okButton.addActionListener(e -> { applyChanges(); dispose(); });
        dialogButtons.add(cancelButton);
        dialogButtons.add(applyButton);
        dialogButtons.add(okButton);

        JPanel bottomContainer = new JPanel(new BorderLayout());
        bottomContainer.add(buttonPanel, BorderLayout.CENTER);
        bottomContainer.add(dialogButtons, BorderLayout.SOUTH);
        add(bottomContainer, BorderLayout.SOUTH);
    }

    @Override
    public void dispose() {
        // Unregistering here covers every way of closing: OK, Cancel and the window's close button
        // all end in dispose.
        networkPanel.getAppReference().removeDataChangeListener(this);
        super.dispose();
    }

    @Override
    public void onDataChanged() {
        // While no edit is pending, the mark follows changes made elsewhere, so a later Cancel
        // reverts only what was done here after that point.
        if (!hasUnsavedChanges) {
            initialUndoMark = networkPanel.getAppReference().getUndoRedoManager().getUndoMark();
        }
        // Rebuild the tabs only when the set or order of layers changed;
        // otherwise refresh each table in place.
        List<PolygonLayerManager.PolygonLayer> layers = tabOrderedLayers();
        // Tabs match only when the counts are equal and each table's layer is the very same object
        // as the layer at that position in tab order.
        boolean sameLayers = tabbedPane.getTabCount() == layers.size();
        if (sameLayers) {
            for (int i = 0; i < tabbedPane.getTabCount(); i++) {
                JTable t = tableAt(tabbedPane, i);
                if (t == null || ((PolygonsTableModel) t.getModel()).getLayer() != layers.get(i)) {
                    sameLayers = false;
                    break;
                }
            }
        }
        // A changed set or order of layers needs new tabs and new models.
        if (!sameLayers) {
            rebuildTabs();
            return;
        }
        // Same layers: each model re-reads its layer's features and columns, keeping sort, filters
        // and selected tab.
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            JTable t = tableAt(tabbedPane, i);
            if (t != null) {
                ((PolygonsTableModel) t.getModel()).refresh();
            }
        }
    }

    private void showPolygonsOnMap() {
        // With rows selected, those rows are pinned and focused; with none, every pinned row of
        // the active tab is focused instead.
        List<PolygonLayerManager.PolygonFeature> featuresToFocus = new ArrayList<>();
        JTable activeTable = getActiveTable();
        if (activeTable == null) return;
        PolygonsTableModel activeModel = (PolygonsTableModel) activeTable.getModel();

        int[] rows = activeTable.getSelectedRows();
        if (rows.length > 0) {
            for (int viewRow : rows) {
                int modelRow = activeTable.convertRowIndexToModel(viewRow);
                PolygonLayerManager.PolygonFeature pf = activeModel.getFeatureAt(modelRow);
                if (pf != null) {
                    // Pin the selected rows
                    activeModel.checkedFeatures.add(pf);
                    featuresToFocus.add(pf);
                }
            }
            // The map selection is rebuilt from the pins first, then the table is told that all
            // rows changed so the pin column redraws.
            syncMapWithChecked(); // Update map selection highlight
            activeModel.fireTableDataChanged();
        } else {
            featuresToFocus.addAll(activeModel.checkedFeatures);
        }

        // Nothing selected and nothing pinned: no zoom and no highlight.
        if (featuresToFocus.isEmpty()) return;

        // A new Envelope starts empty, and expandToInclude grows it to the union of all feature
        // bounding boxes.
        org.locationtech.jts.geom.Envelope envelope = new org.locationtech.jts.geom.Envelope();
        List<MStudioCoord> coordsToAnimate = new ArrayList<>();
        for (PolygonLayerManager.PolygonFeature pf : featuresToFocus) {
            org.locationtech.jts.geom.Envelope env = pf.getGeometry().getEnvelopeInternal();
            envelope.expandToInclude(env);
            // Use centroid points to drive the highlight animation on the map
            org.locationtech.jts.geom.Point centroid = pf.getGeometry().getCentroid();
            coordsToAnimate.add(new MStudioCoord(centroid.getX(), centroid.getY()));
        }

        // The envelope stays null when every geometry is empty; zooming is then skipped.
        if (!envelope.isNull()) {
            networkPanel.zoomToMatsimEnvelope(envelope);
        }

        // Trigger the map highlight
        networkPanel.playPositionHighlight(coordsToAnimate);

        networkPanel.repaint();

        // Without an owner, the window holding the map panel is used, so the map is raised above
        // this editor and the highlight is visible.
        Window owner = getOwner();
        if (owner == null) {
            owner = SwingUtilities.getWindowAncestor(networkPanel);
        }
        if (owner != null) {
            owner.toFront();
            owner.requestFocus();
        }
    }

    /**
     * Converts each selected view row to its model row; the result is empty when no tab exists or
     * no row is selected.
     */
    private List<PolygonLayerManager.PolygonFeature> getSelectedFeaturesFromTable() {
        List<PolygonLayerManager.PolygonFeature> selected = new ArrayList<>();
        JTable activeTable = getActiveTable();
        if (activeTable == null) return selected;

        PolygonsTableModel model = (PolygonsTableModel) activeTable.getModel();
        for (int viewRow : activeTable.getSelectedRows()) {
            PolygonLayerManager.PolygonFeature pf = model.getFeatureAt(activeTable.convertRowIndexToModel(viewRow));
            if (pf != null) selected.add(pf);
        }
        return selected;
    }

    private void addAttributeAction() {
        JTable activeTable = getActiveTable();
        if (activeTable == null) return;
        PolygonsTableModel model = (PolygonsTableModel) activeTable.getModel();

        // The type lookup returns the stored class of an existing key, defaulting to String, and
        // null for a new name.
        List<String> existingKeys = model.getAttributeColumnKeys();
        DialogNewAttribute.Result input = DialogNewAttribute.show(this, "Add Attribute",
                existingKeys, k -> existingKeys.contains(k)
                ? (Class<?>) PolygonsTableModel.polygonAttributeColumnClasses.getOrDefault(k, String.class) : null,
                true);
        if (input == null) return;

        String finalKey = input.name();
        Object value = input.value();

        List<PolygonLayerManager.PolygonFeature> targets = getSelectedFeaturesFromTable();
        // With no rows selected the user may choose the whole layer; the second emptiness check
        // catches a layer with no features.
        if (targets.isEmpty()) {
            int choice = JOptionPane.showConfirmDialog(this,
                    "No selection. Apply to all polygons of this layer?", "Confirm", JOptionPane.YES_NO_OPTION);
            if (choice != JOptionPane.YES_OPTION) return;
            targets = new ArrayList<>(model.getLayer().features);
        }
        if (targets.isEmpty()) return;

        // The targets are recorded before any change, so undo restores their earlier attributes.
        editUndo().recordStateBeforeEdit(targets);
        // The column class is stored in a static map keyed only by the name, so it also applies to
        // a column of that name in every other polygon layer table.
        PolygonsTableModel.polygonAttributeColumnClasses.put(finalKey, input.type().javaClass());
        for (PolygonLayerManager.PolygonFeature pf : targets) pf.getAttributes().put(finalKey, value);
        // The refresh sequence is the same one attributesChanged runs: layer attribute list,
        // modified flag, model, polygon cache, map.
        model.getLayer().refreshAvailableAttributes();
        networkPanel.getPolygonManager().markModified(model.getLayer());
        model.refresh();
        networkPanel.getPainter().invalidatePolygonCache();
        networkPanel.repaint();
    }

    /**
     * Shared attribute actions (join, count in zones) for this dialog's panel.
     */
    private PolygonAttributeActions attributeActions() {
        // A new helper per call; it keeps no state between actions.
        return new PolygonAttributeActions(networkPanel);
    }

    private PolygonsTableModel activeModel() {
        return getActiveTable() == null ? null : (PolygonsTableModel) getActiveTable().getModel();
    }

    private void joinLayerAction() {
        // Each action runs on the active tab's layer and gets two callbacks: one that marks the
        // window dirty and one that refreshes the model.
        PolygonsTableModel model = activeModel();
        if (model == null) return;
        attributeActions().joinWithLayer(model.getLayer(), this,
                () -> hasUnsavedChanges = true, model::refresh);
    }

    private void joinCsvAction() {
        PolygonsTableModel model = activeModel();
        if (model == null) return;
        attributeActions().joinWithCsv(model.getLayer(), this,
                () -> hasUnsavedChanges = true, model::refresh);
    }

    private void countInZonesAction() {
        PolygonsTableModel model = activeModel();
        if (model == null) return;
        attributeActions().countInZones(model.getLayer(), this,
                () -> hasUnsavedChanges = true, model::refresh);
    }

    /**
     * Static access to the shared column-class map, keyed by column name.
     */
    static void setColumnClass(String column, Class<?> type) {
        PolygonsTableModel.polygonAttributeColumnClasses.put(column, type);
    }

    static Class<?> columnClass(String column) {
        return PolygonsTableModel.polygonAttributeColumnClasses.get(column);
    }

    private void geometryColumnsAction() {
        PolygonsTableModel model = getActiveTable() == null ? null
                : (PolygonsTableModel) getActiveTable().getModel();
        if (model == null) return;
        PolygonLayerManager.PolygonLayer target = model.getLayer();
        // A layer without features gets no dialog.
        if (target.features.isEmpty()) return;

        JPanel panel = new JPanel(new GridLayout(0, 1));
        // The LinkedHashMap keeps enum order, so chosen columns are applied in declaration order.
        Map<PolygonGeometryColumns, JCheckBox> boxes = new LinkedHashMap<>();
        for (PolygonGeometryColumns g : PolygonGeometryColumns.values()) {
            JCheckBox box = new JCheckBox(g.label + "  →  " + g.column,
                    g == PolygonGeometryColumns.AREA_KM2);
            boxes.put(g, box);
            panel.add(box);
        }
        // Warn when the map CRS is geographic: measures would come out in degrees.
        String crs = networkPanel.getCoordinateTransformer() == null ? null
                : networkPanel.getCoordinateTransformer().getCurrentMatsimCrsName();
        // A plain substring test on the CRS name; for example "EPSG:4326" contains "4326" and
        // shows the warning.
        if (crs != null && (crs.contains("4326") || crs.contains("WGS84"))) {
            panel.add(new JLabel("<html><font color='#b06000'>The map CRS " + crs
                    + " is in degrees: areas and lengths come out in degrees, not metres.</font></html>"));
        }
        int choice = JOptionPane.showConfirmDialog(this, panel, "Geometry Columns",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (choice != JOptionPane.OK_OPTION) return;

        List<PolygonGeometryColumns> chosen = new ArrayList<>();
        boxes.forEach((g, box) -> { if (box.isSelected()) chosen.add(g); });
        if (chosen.isEmpty()) return;

        // The whole layer is recorded before the columns are computed, so a single undo step
        // removes them all.
        List<PolygonLayerManager.PolygonFeature> all = new ArrayList<>(target.features);
        editUndo().recordStateBeforeEdit(all);
        PolygonGeometryColumns.apply(all, chosen);
        for (PolygonGeometryColumns g : chosen) {
            // The computed columns are typed Double, so they sort and filter as numbers.
            PolygonsTableModel.polygonAttributeColumnClasses.put(g.column, Double.class);
        }
        attributesChanged(model);
    }

    private void attributesChanged(PolygonsTableModel model) {
        model.getLayer().refreshAvailableAttributes();
        networkPanel.getPolygonManager().markModified(model.getLayer());
        model.refresh();
        networkPanel.getPainter().invalidatePolygonCache();
        networkPanel.repaint();
    }

    private void removeAttributeAction() {
        JTable activeTable = getActiveTable();
        if (activeTable == null) return;
        PolygonsTableModel model = (PolygonsTableModel) activeTable.getModel();

        // The keys include empty columns created since the last refresh.
        List<String> keys = model.getAttributeColumnKeys();
        if (keys.isEmpty()) {
            JOptionPane.showMessageDialog(this, "This layer has no attributes.", "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The options are the key strings, so the cast holds; null means the dialog was cancelled.
        String keyToRemove = (String) JOptionPane.showInputDialog(this,
                "Select attribute to remove from all polygons of this layer:", "Remove Attribute",
                JOptionPane.PLAIN_MESSAGE, null, keys.toArray(), keys.get(0));
        if (keyToRemove == null) return;

        // Every feature of the layer is recorded, including those without the key, and the key is
        // then removed from each.
        List<PolygonLayerManager.PolygonFeature> all = new ArrayList<>(model.getLayer().features);
        editUndo().recordStateBeforeEdit(all);
        for (PolygonLayerManager.PolygonFeature pf : all) pf.getAttributes().remove(keyToRemove);

        model.getLayer().refreshAvailableAttributes();
        networkPanel.getPolygonManager().markModified(model.getLayer());
        model.refresh();
        networkPanel.getPainter().invalidatePolygonCache();
        networkPanel.repaint();
    }

    private void deleteSelectedAction() {
        List<PolygonLayerManager.PolygonFeature> toDelete = getSelectedFeaturesFromTable();
        // Deleting needs a row selection; pins alone are not enough.
        if (toDelete.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select rows to delete.", "Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Flag the edit so Cancel offers to undo it.
        hasUnsavedChanges = true;
        // The deletion itself is done by the application with the selected features.
        networkPanel.getAppReference().deleteSelectedPolygons(toDelete, true);
    }

    // =======================================================================
    //  SELECTION SYNC
    // =======================================================================

    private void syncMapWithChecked() {
        // The map selection is rebuilt from the pins of every tab, not only the active one, so
        // pins in other layers stay selected.
        SelectionModel sm = networkPanel.getSelectionModel();
        sm.clearSelection();

        JTabbedPane tp = getTabbedPane();
        if (tp != null) {
            for (int i = 0; i < tp.getTabCount(); i++) {
                JTable t = tableAt(tp, i);
                if (t != null) {
                    PolygonsTableModel m = (PolygonsTableModel) t.getModel();
                    for (PolygonLayerManager.PolygonFeature pf : m.checkedFeatures) {
                        sm.addPolygonToSelection(pf);
                    }
                }
            }
        }
        // Listeners are notified once after all additions rather than once per feature.
        sm.notifyListener();
        networkPanel.repaint();
    }

    public void setSelectedPolygons(Set<PolygonLayerManager.PolygonFeature> selected) {
        JTabbedPane tp = getTabbedPane();
        if (tp == null) return;

        // Membership is checked by reference, not equals, which matches the identity checks in
        // isRowChecked.
        java.util.IdentityHashMap<PolygonLayerManager.PolygonFeature, Boolean> lookup = new java.util.IdentityHashMap<>();
        if (selected != null) {
            for (PolygonLayerManager.PolygonFeature f : selected) lookup.put(f, Boolean.TRUE);
        }

        for (int i = 0; i < tp.getTabCount(); i++) {
            JTable t = tableAt(tp, i);
            if (t != null) {
                PolygonsTableModel m = (PolygonsTableModel) t.getModel();
                // Pins outside the given set are cleared; selected features of other layers are
                // ignored because only this model's own features are tested.
                m.checkedFeatures.clear();
                for (PolygonLayerManager.PolygonFeature f : m.getFeatures()) {
                    if (lookup.containsKey(f)) m.checkedFeatures.add(f);
                }
                // The pin set is changed directly, without the model's selection callback, so
                // nothing is pushed back to the map.
                m.fireTableDataChanged();
                // Re-sorting moves newly pinned rows to the top under the pin-column sort.
                if (t.getRowSorter() != null) ((TableRowSorter) t.getRowSorter()).sort();
            }
        }
    }

    public void setSelectedPolygonsByLayer(Map<PolygonLayerManager.PolygonLayer, List<PolygonLayerManager.PolygonFeature>> grouped, boolean jumpToLast) {
        JTabbedPane tp = getTabbedPane();
        if (tp == null) return;

        List<PolygonLayerManager.PolygonLayer> layers = tabOrderedLayers();

        int jumpTabIndex = -1;
        for (int i = 0; i < tp.getTabCount(); i++) {
            // Tabs beyond the current layer list are left as they are.
            if (i >= layers.size()) break;
            JTable t = tableAt(tp, i);
            if (t != null) {
                PolygonsTableModel m = (PolygonsTableModel) t.getModel();
                List<PolygonLayerManager.PolygonFeature> group = grouped.get(layers.get(i));

                m.checkedFeatures.clear();
                if (group != null && !group.isEmpty()) {
                    // The group's features are added as given, with no check that they belong to
                    // this tab's layer.
                    m.checkedFeatures.addAll(group);
                    // The jump goes to the first tab with a non-empty group, or to the last one
                    // when jumpToLast is set; with groups in tabs 1 and 3 the result is tab 1, or
                    // tab 3 with jumpToLast.
                    if (jumpTabIndex == -1 || jumpToLast) jumpTabIndex = i;
                }

                m.fireTableDataChanged();
                if (t.getRowSorter() != null) ((TableRowSorter) t.getRowSorter()).sort();
            }
        }

        if (jumpTabIndex != -1) tp.setSelectedIndex(jumpTabIndex);
    }

    // =======================================================================
    //  TABLE ACCESSORS & FILTERS
    // =======================================================================

    private JTabbedPane getTabbedPane() { return tabbedPane; }
    /**
     * Each tab component is the JScrollPane made in rebuildTabs with the table as its view; any
     * other component yields null.
     */
    private static JTable tableAt(JTabbedPane tp, int index) {
        Component c = tp.getComponentAt(index);
        if (!(c instanceof JScrollPane)) return null;
        Component view = ((JScrollPane) c).getViewport().getView();
        return (view instanceof JTable) ? (JTable) view : null;
    }

    private JTable getActiveTable() {
        JTabbedPane tp = getTabbedPane();
        // The selected index is -1 when there are no tabs, and then no table is returned.
        if (tp != null && tp.getSelectedIndex() >= 0) {
            return tableAt(tp, tp.getSelectedIndex());
        }
        return null;
    }

    private PolygonLayerManager.PolygonLayer getActiveLayer() {
        JTable t = getActiveTable();
        return t == null ? null : ((PolygonsTableModel) t.getModel()).getLayer();
    }

    private void updateFilters(JTable table, PolygonsTableModel model, TableRowSorter<PolygonsTableModel> sorter, List<JTextField> filtersList) {
        List<RowFilter<Object, Object>> filters = new ArrayList<>();
        for (int i = 0; i < filtersList.size(); i++) {
            String text = filtersList.get(i).getText();
            if (text != null && !text.trim().isEmpty()) {
                // Filter text field i sits over view column i, so it is mapped to its model
                // column. A null filter, for example from text that cannot be parsed, is ignored
                // instead of hiding every row.
                int modelColumn = table.convertColumnIndexToModel(i);
                // buildColumnFilter gets the model column's class for the given text.
                RowFilter<Object, Object> columnFilter = MStudioTableUtils.buildColumnFilter(text, modelColumn, model.getColumnClass(modelColumn));
                if (columnFilter != null) filters.add(columnFilter);
            }
        }
        // Non-blank fields are combined with AND, so a row must match every one of them; when all
        // fields are blank the filter is removed and all rows show.
        sorter.setRowFilter(filters.isEmpty() ? null : RowFilter.andFilter(filters));
    }

    private RowFilter<Object, Object> createNumericFilter(String text, int columnIndex) {
        return MStudioTableUtils.createNumericFilter(text, columnIndex);
    }

    private void rebuildFilterPanel(JPanel containerPanel, JTable table, AbstractTableModel model, List<JTextField> filters, DocumentListener listener) {
        MStudioTableUtils.rebuildFilterPanel(containerPanel, table, model, filters, listener);
    }

    private void syncFilterWidths(JTable table, List<JTextField> filters) {
        if (table == null || table.getColumnModel() == null || filters == null) return;
        // Right after a structure change the field count can differ from the column count; widths
        // are then left alone until the filter panel has been rebuilt.
        if (table.getColumnCount() != filters.size()) return;
        // Minimum, preferred and maximum sizes are all set, so the layout can neither stretch nor
        // squeeze a field away from its column width.
        int filterHeight = 24;
        for (int i = 0; i < table.getColumnCount(); i++) {
            int colWidth = table.getColumnModel().getColumn(i).getWidth();
            JTextField filterField = filters.get(i);
            Dimension size = new Dimension(colWidth, filterHeight);
            filterField.setMinimumSize(size);
            filterField.setPreferredSize(size);
            filterField.setMaximumSize(size);
        }
        // The fields share one parent, so revalidating the first field's parent relays out all of
        // them.
        if (!filters.isEmpty() && filters.get(0).getParent() != null) {
            filters.get(0).getParent().revalidate();
            filters.get(0).getParent().repaint();
        }
    }

    // =======================================================================
    //  CONTEXT MENUS
    // =======================================================================

    private void addRightClickMenu(JTable table) {
        table.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // A right click on an unselected row makes it the only selection; on a selected
                // row the multi-row selection stays, and a click below the last row keeps the
                // current selection.
                if (!SwingUtilities.isRightMouseButton(e)) return;
                int row = table.rowAtPoint(e.getPoint());
                if (row >= 0 && !table.isRowSelected(row)) {
                    table.setRowSelectionInterval(row, row);
                }
                if (table.getSelectedRowCount() > 0) {
                    JPopupMenu popup = new JPopupMenu();
                    int clickedColumn = table.columnAtPoint(e.getPoint());
                    // The clicked view column is stored on the popup under the key
                    // "clickedColumn".
                    popup.putClientProperty("clickedColumn", clickedColumn);
                    MStudioTableUtils.addStandardContextMenuItems(popup, table);

                    // The model marks every cell editable, so this item appears whenever the click
                    // hit a column.
                    if (clickedColumn >= 0 && table.isCellEditable(row, clickedColumn)) {
                        popup.add(new JSeparator());
                        JMenuItem applyValueItem = new JMenuItem("Set value for selected " + table.getSelectedRowCount() + " items...");
                        applyValueItem.addActionListener(ae -> {
                            // The value is entered as text and applied to every selected row.
                            String newValue = JOptionPane.showInputDialog(EditorDialogPolygons.this, "Enter new value for '" + table.getColumnName(clickedColumn) + "':");
                            if (newValue == null) return;

                            int[] selectedViewRows = table.getSelectedRows();
                            // The clicked view column is mapped to its model column once, because
                            // the user may have moved columns.
                            int modelColumn = table.convertColumnIndexToModel(clickedColumn);
                            PolygonsTableModel model = (PolygonsTableModel) table.getModel();

                            List<PolygonLayerManager.PolygonFeature> affected = new ArrayList<>();
                            for (int viewRow : selectedViewRows) {
                                affected.add(model.getFeatureAt(table.convertRowIndexToModel(viewRow)));
                            }
                            // Pin changes are not recorded as undo steps; any other column records
                            // all affected features in one step before the change.
                            if (!affected.isEmpty() && modelColumn != PolygonsTableModel.COL_SELECTED) editUndo().recordStateBeforeEdit(affected);

                            // The flag keeps setValueAt from recording each row again; finally
                            // resets it even if a row throws.
                            isBulkEditing = true;
                            try {
                                for (int viewRow : selectedViewRows) {
                                    // In the pin column, Boolean.valueOf makes only "true", in any
                                    // case, pin a row and any other text unpin it; in other
                                    // columns, blank text removes the attribute.
                                    model.setValueAt(modelColumn == PolygonsTableModel.COL_SELECTED
                                            ? (Object) Boolean.valueOf(newValue.trim()) : newValue,
                                            table.convertRowIndexToModel(viewRow), modelColumn);
                                }
                            } finally {
                                isBulkEditing = false;
                            }
                        });
                        popup.add(applyValueItem);
                    }
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });
    }

    // =======================================================================
    //  TABLE MODEL
    // =======================================================================

    static class PolygonsTableModel extends AbstractTableModel implements MStudioTableUtils.SelectableTableModel, MStudioTableUtils.ColumnFormatModel, MStudioTableUtils.FieldCalculatorModel, MStudioTableUtils.NewAttributeColumnModel {
        private static final long serialVersionUID = 1L;

        private final EditorDialogPolygons parentDialog;
        private final PolygonLayerManager.PolygonLayer layer;
        /**
         * Row index equals the position in this copy, so rows change only when refresh re-reads
         * the layer.
         */
        private List<PolygonLayerManager.PolygonFeature> features;
        /**
         * The sorted union of every feature's attribute keys plus the pending columns.
         */
        private List<String> attributeColumnKeys;

        /**
         * Public and changed directly by the dialog; row lookups scan it by identity.
         */
        public final Set<PolygonLayerManager.PolygonFeature> checkedFeatures = new HashSet<>();
        private final Runnable onSelectionChanged;

        public static final int COL_SELECTED = 0;
        public static final int COL_ID = 1;
        public static final String[] BASE_COLUMN_NAMES = {"", "ID"};
        /**
         * Static, so it is shared by every table model and keyed by column name only; a type set
         * in one layer's table holds for same-named columns in all layers.
         */
        private static final Map<String, Class<?>> polygonAttributeColumnClasses = new HashMap<>();

        // During a bulk pin change, the selection callback runs once at the end
        // instead of once per row.
        private boolean inBulkSelectionChange = false;
        @Override public void beginBulkSelectionChange() { inBulkSelectionChange = true; }
        /**
         * Runs the selection callback once at the end, even when no row changed.
         */
        @Override public void endBulkSelectionChange() {
            inBulkSelectionChange = false;
            if (onSelectionChanged != null) onSelectionChanged.run();
        }

        public PolygonsTableModel(EditorDialogPolygons parentDialog, PolygonLayerManager.PolygonLayer layer,
                                  Set<PolygonLayerManager.PolygonFeature> initialSelection, Runnable onSelectionChanged) {
            this.parentDialog = parentDialog;
            this.layer = layer;
            // Features must be copied before collectAttributeKeys runs, since that reads them.
            this.features = new ArrayList<>(layer.features);
            // The initial selection can hold features of other layers; they match no row here and
            // are dropped by the next refresh.
            this.checkedFeatures.addAll(initialSelection);
            this.onSelectionChanged = onSelectionChanged;
            this.attributeColumnKeys = collectAttributeKeys();
        }

        /**
         * Names of columns created empty that no feature holds yet; although declared after the
         * constructor, the field is initialised before the constructor body runs, so
         * collectAttributeKeys can read it there.
         */
        private final Set<String> pendingColumns = new java.util.HashSet<>();

        private List<String> collectAttributeKeys() {
            // The TreeSet sorts and removes duplicates; for features with keys pop and area plus
            // pending name, the columns are area, name, pop.
            Set<String> keys = new TreeSet<>(pendingColumns);
            for (PolygonLayerManager.PolygonFeature pf : features) keys.addAll(pf.getAttributes().keySet());
            return new ArrayList<>(keys);
        }

        /** Adds an empty column of the given type and returns its model index. */
        @Override public int createAttributeColumn(String name, Class<?> type) {
            polygonAttributeColumnClasses.put(name, type);
            pendingColumns.add(name);
            attributeColumnKeys = collectAttributeKeys();
            fireTableStructureChanged();
            // The model index counts the two base columns; a key at position 1 of the sorted list
            // is column 3.
            return BASE_COLUMN_NAMES.length + attributeColumnKeys.indexOf(name);
        }

        public void refresh() {
            // Pending columns are dropped here, so a created column that still has no values
            // disappears on refresh.
            pendingColumns.clear();
            features = new ArrayList<>(layer.features);
            // Pins on features that are no longer in the layer are dropped.
            checkedFeatures.retainAll(new HashSet<>(features));
            List<String> oldKeys = new ArrayList<>(attributeColumnKeys);
            attributeColumnKeys = collectAttributeKeys();
            // Same key list: only a data-changed event is fired, which keeps column widths, sort
            // and filter fields.
            if (attributeColumnKeys.equals(oldKeys)) {
                // Same columns: only the data changed, the column structure stays.
                fireTableDataChanged();
            } else {
                fireTableStructureChanged();
            }
        }

        public PolygonLayerManager.PolygonLayer getLayer() { return layer; }
        /**
         * Returns a copy, so callers cannot change the model's columns.
         */
        public List<String> getAttributeColumnKeys() { return new ArrayList<>(attributeColumnKeys); }

        @Override public boolean isRowChecked(int modelRow) {
            PolygonLayerManager.PolygonFeature feature = features.get(modelRow);
            // A linear identity scan over all pins, done for each row that is read.
            for (PolygonLayerManager.PolygonFeature f : checkedFeatures) if (f == feature) return true;
            return false;
        }

        @Override public void setRowChecked(int modelRow, boolean checked) {
            PolygonLayerManager.PolygonFeature feature = features.get(modelRow);
            if (checked) checkedFeatures.add(feature);
            else checkedFeatures.removeIf(f -> f == feature);
            // During a bulk change the callback is held back until endBulkSelectionChange.
            if (!inBulkSelectionChange && onSelectionChanged != null) onSelectionChanged.run();
        }

        @Override
        public void beginFieldCalculatorEdit(int[] affectedModelRows) {
            // The bulk flag stops setValueAt from recording each cell again; rows out of range are
            // skipped, and the valid ones are recorded in one undo step.
            parentDialog.isBulkEditing = true;
            List<PolygonLayerManager.PolygonFeature> affected = new ArrayList<>();
            for (int r : affectedModelRows) {
                if (r >= 0 && r < features.size()) affected.add(features.get(r));
            }
            if (!affected.isEmpty()) parentDialog.editUndo().recordStateBeforeEdit(affected);
        }

        @Override
        public void endFieldCalculatorEdit() {
            // Clears the bulk flag and redraws the map polygons with the new values.
            parentDialog.isBulkEditing = false;
            parentDialog.networkPanel.getPainter().invalidatePolygonCache();
            parentDialog.networkPanel.repaint();
        }

        @Override
        public void setColumnClass(int modelColumn, Class<?> clazz) {
            // The pin and ID columns keep their fixed types.
            if (modelColumn < BASE_COLUMN_NAMES.length) return;
            String key = getColumnName(modelColumn);
            List<String> incompatibleIds = new ArrayList<>();
            for (PolygonLayerManager.PolygonFeature pf : features) {
                Object v = pf.getAttributes().get(key);
                // Missing or blank values pass any type.
                if (v == null || v.toString().trim().isEmpty()) continue;
                try {
                    // Only Integer and Double are tested by parsing; any other class, such as
                    // String or Boolean, is always accepted. For example "3.5" fails Integer but
                    // passes Double.
                    if (clazz.equals(Integer.class)) Integer.parseInt(v.toString().trim());
                    else if (clazz.equals(Double.class)) Double.parseDouble(v.toString().trim());
                } catch (NumberFormatException ex) {
                    incompatibleIds.add(pf.getId());
                }
            }
            if (incompatibleIds.isEmpty()) {
                // On success the type is stored and a structure change fired, which lets the
                // dialog rebuild the filter fields for the new type.
                polygonAttributeColumnClasses.put(key, clazz);
                fireTableStructureChanged();
            } else {
                StringBuilder sb = new StringBuilder("<html>");
                sb.append("Cannot change format to '").append(clazz.getSimpleName()).append("'.<br>");
                sb.append("These polygon IDs have incompatible values in column '").append(key).append("':<br>");
                // At most five IDs are listed; with eight conflicts the message shows five and "…
                // and 3 more".
                for (int i = 0; i < Math.min(5, incompatibleIds.size()); i++) sb.append(incompatibleIds.get(i)).append("  ");
                if (incompatibleIds.size() > 5) sb.append("… and ").append(incompatibleIds.size() - 5).append(" more");
                sb.append("</html>");
                JOptionPane.showMessageDialog(parentDialog, sb.toString(), "Format Conversion Error", JOptionPane.ERROR_MESSAGE);
            }
        }

        public PolygonLayerManager.PolygonFeature getFeatureAt(int row) { return features.get(row); }
        public List<PolygonLayerManager.PolygonFeature> getFeatures() { return features; }

        @Override public int getRowCount() { return features.size(); }
        @Override public int getColumnCount() { return BASE_COLUMN_NAMES.length + attributeColumnKeys.size(); }

        @Override
        public String getColumnName(int col) {
            if (col < BASE_COLUMN_NAMES.length) return BASE_COLUMN_NAMES[col];
            return attributeColumnKeys.get(col - BASE_COLUMN_NAMES.length);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // The pin column is computed from the pin set, not stored on the feature.
            if (columnIndex == COL_SELECTED) return isRowChecked(rowIndex);
            PolygonLayerManager.PolygonFeature pf = features.get(rowIndex);
            if (columnIndex == COL_ID) return pf.getId();
            String key = getColumnName(columnIndex);
            Object raw = pf.getAttributes().get(key);
            if (raw == null) return null;
            // Values are converted to the column class on every read; text that does not parse
            // shows as null, for example "abc" in a Double column.
            Class<?> expected = getColumnClass(columnIndex);
            if (expected.equals(String.class)) return raw.toString();
            try {
                if (expected.equals(Double.class)) return Double.parseDouble(raw.toString().trim());
                if (expected.equals(Integer.class)) return Integer.parseInt(raw.toString().trim());
                // Boolean.parseBoolean never throws: any text other than "true", in any case,
                // reads as false.
                if (expected.equals(Boolean.class)) return Boolean.parseBoolean(raw.toString().trim());
            } catch (NumberFormatException e) { return null; }
            // A class without a conversion here gets the stored value unchanged.
            return raw;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == COL_SELECTED) {
                // Pinning changes no data, so it records no undo step and does not mark the layer
                // modified.
                setRowChecked(rowIndex, (Boolean) aValue);
                fireTableRowsUpdated(rowIndex, rowIndex);
                return;
            }

            PolygonLayerManager.PolygonFeature pf = features.get(rowIndex);
            // A single cell edit records its feature unless a bulk edit has already recorded all
            // of them.
            if (!parentDialog.isBulkEditing) parentDialog.editUndo().recordStateBeforeEdit(Collections.singletonList(pf));

            if (columnIndex == COL_ID) {
                String newId = aValue == null ? "" : aValue.toString().trim();
                // A blank ID leaves the feature unchanged, and the layer is not marked modified.
                if (newId.isEmpty()) {
                    return; // IDs are mandatory
                }
                pf.setId(newId);
            } else {
                String key = getColumnName(columnIndex);
                String value = aValue == null ? "" : aValue.toString();
                // Blank text removes the key; any other value is stored as its string, whatever
                // the column class.
                if (value.trim().isEmpty()) pf.getAttributes().remove(key);
                else pf.getAttributes().put(key, value);
                layer.refreshAvailableAttributes();
            }

            parentDialog.networkPanel.getPolygonManager().markModified(layer);
            fireTableCellUpdated(rowIndex, columnIndex);
            parentDialog.networkPanel.getPainter().invalidatePolygonCache();
            parentDialog.networkPanel.repaint();
        }

        /**
         * Every cell is editable, the ID included.
         */
        @Override public boolean isCellEditable(int rowIndex, int columnIndex) { return true; }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            if (columnIndex == COL_SELECTED) return Boolean.class;
            if (columnIndex == COL_ID) return String.class;
            // Attribute columns use the shared class map and default to String when no type is
            // stored.
            return polygonAttributeColumnClasses.getOrDefault(getColumnName(columnIndex), String.class);
        }
    }
}
