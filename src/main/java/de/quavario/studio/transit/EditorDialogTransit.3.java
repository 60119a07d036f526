package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.ButtonUtils;
import de.quavario.studio.MStudioTableUtils;
import de.quavario.studio.QuavaRioGuiApp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableRowSorter;

/**
 * Editor window for transit lines and routes. It registers as a DataChangeListener of the main
 * application.
 */
public class EditorDialogTransit extends JFrame implements QuavaRioGuiApp.DataChangeListener {

    /**
     * Panel holding the lines and routes tables of one layer. It also owns the pin sets used by
     * the pin column and by the pin-aware actions.
     */
    public class LayerTab extends JPanel {
        private TransitManager transitManager;
        private JTable allStopsTable;
        private JTable linesTable;
        private TransitLinesTableModel linesTableModel;
        private TableRowSorter<TransitLinesTableModel> linesSorter;
        private List<JTextField> lineColumnFilters;
        private JTable routesForLineTable;
        private RoutesForLineTableModel routesTableModel;
        private JTable routeStopsTable;
        private JButton addRouteBtn;
        private JButton editRouteBtn;
        private JButton showLinesOnMapBtn;
        private JButton showRoutesOnMapBtn;
        private JButton removeRouteBtn;
        private JButton cutLineBtn;
        private JButton duplicateRouteBtn;
        private JButton duplicateLineBtn;
        private JButton removeLineBtn;
        private JButton cleanLinesBtn;
        private JButton showTimeDistanceGraphBtn;
        private JButton cutRouteBtn;
        private JButton cleanRoutesBtn;
        private JButton showSchematicBtnLines;
        private JButton showSchematicBtnRoutes;
        private JButton showTimeDistanceGraphBtnLines;
        private JButton showVehiclesForLinesBtn;
        private JButton showVehiclesForRoutesBtn;
        private JButton showStopsForLinesBtn;
        private JButton showStopsForRoutesBtn;
        private JButton demandBtnLines;
        private JButton demandBtnRoutes;

        /**
         * Pinned rows are kept by id rather than by view index, so pins survive sorting, filtering
         * and table refreshes. Route-stop rows are keyed by a String because they have no single
         * typed id.
         */
        final Set<Id<PtStopFacility>> checkedStopIds = new HashSet<>();
        final Set<Id<PtLine>> checkedLineIds = new HashSet<>();
        final Set<Id<PtRoute>> checkedRouteIds = new HashSet<>();
        final Set<String> checkedRouteStopRowIds = new HashSet<>();

        /**
         * Builds a vertical split with the lines table on top and the routes of the selected line
         * below. Each table has its own button bar, and every button that depends on selection
         * starts disabled until its table's selection listener enables it.
         */
        private JPanel createLinesAndRoutesPanel() {
            JPanel mainPanel = new JPanel(new BorderLayout());

            // Lines panel
            JPanel linesPanel = new JPanel(new BorderLayout(5, 5));
            linesPanel.setBorder(BorderFactory.createTitledBorder("Transit Lines"));
            // The model gets this tab as owner, so the table model can read the pin sets held here
            // (checkedLineIds) when it renders or edits rows.
            linesTableModel = new TransitLinesTableModel(this, transitManager);
            linesTable = new JTable(linesTableModel);
            linesTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            linesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            linesTable.setCellSelectionEnabled(true);
            // Column 0 carries the pin checkbox. The column format menu covers only the
            // BASE_COLUMN_NAMES columns.
            MStudioTableUtils.applyPinHeaderRenderer(linesTable, 0, "Pinned");
            MStudioTableUtils.setupColumnFormatMenu(linesTable, TransitLinesTableModel.BASE_COLUMN_NAMES.length);
            
            // The sorter is kept in a field so the text filters and the refresh listener below can
            // reach it. The routes table instead relies on an auto-created sorter.
            linesSorter = new TableRowSorter<>(linesTableModel);
            linesTable.setRowSorter(linesSorter);
            MStudioTableUtils.applySelectionRenderers(linesTable);
            MStudioTableUtils.setupSelectionClearOnEscape(linesTable);
            // Checkbox edits commit at once, so pin changes take effect without an extra click.
            MStudioTableUtils.setupImmediateCheckboxEdit(linesTable);
            addRightClickContextMenu(linesTable, "line", this::renameSelectedLine);

            linesTable.getSelectionModel().addListSelectionListener(e -> {
                // Work is skipped while the selection is still adjusting, for example during a
                // mouse drag, so the route table is not refilled for every intermediate row.
                if (!e.getValueIsAdjusting()) {
                    int selectedCount = linesTable.getSelectedRowCount();
                    addRouteBtn.setEnabled(selectedCount == 1);
                    // Map display and demand analysis also accept pinned lines, so these two stay
                    // enabled when nothing is selected but at least one line is pinned. Every
                    // other action needs a live selection.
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

                    // The routes table follows exactly one selected line. Zero or several selected
                    // lines clear it to an empty list rather than showing routes of some arbitrary
                    // line.
                    if (selectedCount == 1) {
                        updateRoutesForSelectedLine();
                    } else {
                        // A fresh empty list is passed, so the routes model is never handed null.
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
            
            // The filter fields must exist before installFilterHeader below, which receives the
            // same lineColumnFilters list. Every field shares one listener, so any keystroke
            // re-evaluates the combined filter across all columns.
            rebuildFilterPanel(lineFilterPanel, linesTable, linesTableModel, lineColumnFilters, lineFilterListener);

            // Scroll pane with the filter bar installed above the table
            JScrollPane linesScrollPane = new JScrollPane(linesTable);
            linesScrollPane.setBorder(null);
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
            // Widths are re-synced only after a SORTED event on a non-empty table, and only later
            // on the event queue. This lets the table finish relayout first; an empty table has
            // nothing to align.
            linesSorter.addRowSorterListener(e -> {
                if (e.getType() == RowSorterEvent.Type.SORTED && linesTable.getRowCount() > 0) {
                    SwingUtilities.invokeLater(() -> syncFilterWidths(linesTable, lineColumnFilters));
                }
            });
            // A model UPDATE with first row -1 is the form Swing uses for a whole-table refresh.
            // Other events are ignored, so single-cell edits do not rebuild the filter bar.
            linesTableModel.addTableModelListener(e -> {
                if (e.getType() == TableModelEvent.UPDATE && e.getFirstRow() == -1) {
                    // The rebuild and width sync are deferred until after the table has handled
                    // the same event. Running them inside this listener would measure column
                    // widths that have not been updated yet.
                    SwingUtilities.invokeLater(() -> {
                            rebuildFilterPanel(lineFilterPanel, linesTable, linesTableModel, lineColumnFilters, lineFilterListener);
                            syncFilterWidths(linesTable, lineColumnFilters);
                        });
                }
            });

            JPanel lineControls = MStudioTableUtils.createWrapButtonPanel(FlowLayout.LEFT);
            JButton addLineBtn = new ButtonUtils().createActionButtonWithIcon("Add Transit Line", "add.svg", 24);
            // Adding a line does not depend on the selection, so this button, the attribute
            // buttons and the select-pinned button are never disabled here.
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
            // The clean button opens a menu offering two actions, cleaning the selected lines or
            // verifying their network routes.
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
            // The argument selects the source for the analysis: 1 is passed for lines and 2 for
            // routes.
            demandBtnLines.addActionListener(e -> openDemandAnalysis(1));
            demandBtnLines.setEnabled(false);
            
            // This button is disabled after it has been created like the others; it stays off
            // until a line is selected.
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
            routesTableModel = new RoutesForLineTableModel(this);
            routesForLineTable = new JTable(routesTableModel);
            routesForLineTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            routesForLineTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            routesForLineTable.setCellSelectionEnabled(true);
            MStudioTableUtils.applyPinHeaderRenderer(routesForLineTable, 0, "Pinned");
            // The routes table is sorted, so the selection listener works with view rows, while
            // editRouteScheduleAction reads the selection itself.
            routesForLineTable.setAutoCreateRowSorter(true);
            MStudioTableUtils.setupColumnFormatMenu(routesForLineTable, RoutesForLineTableModel.BASE_COLUMN_NAMES.length);
            MStudioTableUtils.applySelectionRenderers(routesForLineTable);
            MStudioTableUtils.setupSelectionClearOnEscape(routesForLineTable);
            MStudioTableUtils.setupImmediateCheckboxEdit(routesForLineTable);
            addRightClickContextMenu(routesForLineTable, "route", this::renameSelectedRoute);
            
            // Add double-click listener for editing routes
            routesForLineTable.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A left double-click on an actual row opens the route editor for the current
                    // selection. Clicks below the last row, where rowAtPoint returns -1, are
                    // ignored.
                    if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                        int row = routesForLineTable.rowAtPoint(e.getPoint());
                        if (row >= 0) {
                            // The action is called with a null event, so it has to rely on the
                            // table selection and not on the event.
                            editRouteScheduleAction(null);
                        }
                    }
                }
            });
            
            routesPanel.add(new JScrollPane(routesForLineTable), BorderLayout.CENTER);
            
            routesForLineTable.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    int selectedCount = routesForLineTable.getSelectedRowCount();
                    // Editing works on a single route. The other actions accept several routes,
                    // and map display and demand analysis also accept pinned routes when nothing
                    // is selected.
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
            // Adding a route needs exactly one selected line. This starts disabled and is enabled
            // only by the lines selection listener.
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

            JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, linesPanel, routesPanel);
            // The two tables share spare height equally when the window is resized.
            splitPane.setResizeWeight(0.5);
            mainPanel.add(splitPane, BorderLayout.CENTER);

            return mainPanel;
        }

        /**
         * Clears every pin set, then repaints each table that has already been built, so pin
         * checkboxes show as cleared at once. When nothing is pinned it returns early and skips
         * the repaints.
         */
        void clearPins() {
            if (checkedStopIds.isEmpty() && checkedLineIds.isEmpty() && checkedRouteIds.isEmpty() && checkedRouteStopRowIds.isEmpty()) {
                return;
            }
            checkedStopIds.clear();
            checkedLineIds.clear();
            checkedRouteIds.clear();
            checkedRouteStopRowIds.clear();
            
            // These tables may not exist yet, so each one is null-checked before it is repainted.
            if (allStopsTable != null) allStopsTable.repaint();
            if (linesTable != null) linesTable.repaint();
            if (routesForLineTable != null) routesForLineTable.repaint();
            if (routeStopsTable != null) routeStopsTable.repaint();
        }
    }

}
