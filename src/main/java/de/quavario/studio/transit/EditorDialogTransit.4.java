package de.quavario.studio.transit;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.DialogNewAttribute;
import de.quavario.studio.MStudioIdInput;
import de.quavario.studio.QuavaRioGuiApp;
import de.quavario.studio.QuavaRioPanel;
import de.quavario.studio.transit.schematic.SchematicViewDialog;
import de.quavario.studio.transit.timeDistanceGraph.TimeDistanceGraphDialog;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.table.TableRowSorter;

public class EditorDialogTransit extends JFrame implements QuavaRioGuiApp.DataChangeListener {

    private final QuavaRioPanel networkPanel;

    public class LayerTab extends JPanel {
        private TransitManager transitManager;
        private Network network;
        private JTable allStopsTable;
        private TableRowSorter<AllStopsTableModel> stopsSorter;
        private JTable linesTable;
        private TransitLinesTableModel linesTableModel;
        private TableRowSorter<TransitLinesTableModel> linesSorter;
        private JTable routesForLineTable;
        private RoutesForLineTableModel routesTableModel;
        private JTabbedPane tabbedPane;

        final Set<Id<PtStopFacility>> checkedStopIds = new HashSet<>();
        final Set<Id<PtLine>> checkedLineIds = new HashSet<>();
        final Set<Id<PtRoute>> checkedRouteIds = new HashSet<>();

        /**
         * Highlights the given stops and lines, and the routes selected in the network panel, by
         * marking their ids as checked and sorting them to the top. It then switches to the
         * matching tab. Null and empty lists count as "nothing selected".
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

            if (useHighlightColor) {
                if (stopsWereSelected) {
                    for (PtStopFacility s : selectedStops) {
                        checkedStopIds.add(s.getId());
                    }
                    // Sort column 0 descending so that checked stops float to the top. This relies
                    // on column 0 reflecting membership in checkedStopIds.
                    stopsSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
                    stopsSorter.sort();
                    if (allStopsTable != null) allStopsTable.repaint();
                }

                if (linesWereSelected) {
                    for (PtLine l : selectedLines) {
                        checkedLineIds.add(l.getId());
                    }
                    // Same scheme as for stops: column 0 descending brings the checked lines to
                    // the top of the table.
                    linesSorter.setSortKeys(List.of(new RowSorter.SortKey(0, SortOrder.DESCENDING)));
                    linesSorter.sort();
                    if (linesTable != null) linesTable.repaint();

                    // __ Routes:
                    if (EditorDialogTransit.this.networkPanel != null && EditorDialogTransit.this.networkPanel.getSelectionModel() != null) {
                        for (PtRoute r : EditorDialogTransit.this.networkPanel.getSelectionModel().getSelectedTransitRoutes()) {
                            PtLine owner = transitManager.findParentLine(r.getId());
                            // Selected routes are kept only when the line found for their id still
                            // holds this very route object. A route that was renamed, removed or
                            // replaced stays out of the checked set.
                            if (owner != null && owner.getRoutes().get(r.getId()) == r) {
                                checkedRouteIds.add(r.getId());
                            }
                        }
                        // The routes table is re-sorted only when at least one route was checked
                        // and the table has a sorter. The cast below assumes that sorter is a
                        // TableRowSorter.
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
                tabbedPane.setSelectedIndex(0);
            } else if (stopsWereSelected) {
                tabbedPane.setSelectedIndex(1);
            }
        }

        private void showLineTimeDistanceGraphAction(ActionEvent e) {
            int[] selectedViewRows = linesTable.getSelectedRows();
            if (selectedViewRows.length == 0) { return; } // No selection, do nothing

            List<PtRoute> routesToShow = new ArrayList<>();
            Map<Id<PtRoute>, PtLine> routeToLineMap = new HashMap<>();

            for (int viewRow : selectedViewRows) {
                // View rows must be converted to model rows because the table may be sorted.
                // Reading the model with a view index would return the wrong line.
                PtLine line = linesTableModel.getLineAt(linesTable.convertRowIndexToModel(viewRow));
                for (PtRoute route : line.getRoutes().values()) {
                    routesToShow.add(route);
                    // Route ids are used as map keys. If two selected lines share a route id, the
                    // later line overwrites the earlier one in this map, while both routes stay in
                    // the list.
                    routeToLineMap.put(route.getId(), line);
                }
            }

            if (routesToShow.isEmpty()) {
                JOptionPane.showMessageDialog(this, "The selected line(s) have no routes to display.", "No Routes", JOptionPane.WARNING_MESSAGE);
                return;
            }

            TimeDistanceGraphDialog dialog = new TimeDistanceGraphDialog(EditorDialogTransit.this, routesToShow, routeToLineMap, network);
            dialog.setVisible(true);
        }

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
                // The undo snapshot is taken before the column class is registered and before any
                // attribute is written, so undo restores the values from before the edit.
                getURM().recordStateBeforeEdit(affectedElements);

                // Column classes live in a static map shared by all editor instances. A key added
                // here changes the column type everywhere.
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
                if (choice == JOptionPane.YES_OPTION) {
                    // Bulk path: every line in the schedule is snapshotted for undo, not just the
                    // visible rows.
                    getURM().recordStateBeforeEdit(transitManager.getTransitSchedule().getPtLines().values());

                    lineAttributeColumnClasses.put(key, input.type().javaClass());
                    markUnsavedChange();

                    for (PtLine line : transitManager.getTransitSchedule().getPtLines().values()) {
                        line.getAttributes().putAttribute(key, value);
                    }
                }
            }
            // Refresh runs even when the user declined the bulk edit. It is harmless then, because
            // nothing changed.
            linesTableModel.refresh();
        }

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
                // Routes whose parent line cannot be resolved are skipped silently. Only an
                // entirely empty result is reported.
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
                markUnsavedChange();
                String keyToRemove = (String) keyComboBox.getSelectedItem();
                // A null selection returns after the snapshot was recorded and the change was
                // flagged unsaved, but before anything was removed.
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
                    List<Object> allRoutes = new ArrayList<>();
                    // "All routes" means the rows currently held by the routes table model, which
                    // shows the routes of the selected line, not the whole schedule.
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
            // Rebuilding the routes table picks up newly added attribute columns and values.
            updateRoutesForSelectedLine(); // Refresh the routes table
        }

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
                // All routes of the current line are recorded, whichever subset is edited later.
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

        private void renameSelectedLine() {
            PtLine selectedLine = getSelectedLine();
            if (selectedLine == null) return;

            String newLineIdStr = MStudioIdInput.askForId(this,
                    "Enter the new ID for the transit line:",
                    "Rename Transit Line",
                    selectedLine.getId().toString());

            // Whitespace-only or cancelled input leaves the line unchanged. An id equal to the
            // current one after trimming is also a no-op.
            if (newLineIdStr != null && !newLineIdStr.trim().isEmpty()) {
                newLineIdStr = newLineIdStr.trim();
                Id<PtLine> oldLineId = selectedLine.getId();

                if (newLineIdStr.equals(oldLineId.toString())) return;

                Id<PtLine> newLineId = Id.createId(newLineIdStr, PtLine.class);

                // After a successful rename, the loop reselects the renamed line. Its model row
                // may have moved after the refresh, so it is searched by id and mapped to a view
                // row. -1 means the row is filtered out of view.
                if (renameLine(oldLineId, newLineId)) {
                    for (int i = 0; i < linesTableModel.getRowCount(); i++) {
                        if (linesTableModel.getLineAt(i).getId().equals(newLineId)) {
                            int viewRow = linesTable.convertRowIndexToView(i);
                            if(viewRow != -1) linesTable.setRowSelectionInterval(viewRow, viewRow);
                            break;
                        }
                    }
                } else {
                    // renameLine returns false only when the manager rejects the rename. This
                    // message assumes the cause is an id that is already taken.
                    JOptionPane.showMessageDialog(this, "A transit line with the ID '" + newLineIdStr + "' already exists.", "Rename Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        /**
         * Renames a line in the manager, then records undo, flags the change, refreshes the table
         * and invalidates the network painter's line and stop caches. Nothing is recorded if the
         * manager refuses.
         */
        public boolean renameLine(Id<PtLine> oldLineId, Id<PtLine> newLineId) {
            if (!transitManager.renameTransitLine(oldLineId, newLineId)) {
                return false;
            }

            // Undo is recorded only after the rename succeeded, so a rejected rename leaves no
            // undo entry.
            getURM().recordLineRename(oldLineId, newLineId, transitManager);

            markUnsavedChange();
            linesTableModel.refresh();

            if (networkPanel != null) {
                networkPanel.onDataChanged();
                // Both caches are invalidated because cached drawing may be keyed by line id.
                networkPanel.getPainter().invalidateTransitLineCache();
                networkPanel.getPainter().invalidateStopCache();
                networkPanel.repaint();
            }
            return true;
        }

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

                // Route ids only need to be unique within their parent line. The rename is scoped
                // to the selected line.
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

                    // The route table was rebuilt above, so the renamed route is found again by
                    // its new id before it is selected.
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

            // The third argument is passed as null. Colours come from the line styler through
            // styledRouteColour().
            SchematicViewDialog dialog = new SchematicViewDialog(EditorDialogTransit.this, routesToShow, routeToLineMap, null, styledRouteColour());
            dialog.setVisible(true);
        }
        
        /**
         * Returns a route → color function that defers to the transit manager's LineStyler,
         * looked up on each call so later styling changes are picked up. Returns {@code null}
         * if no transit manager is available.
         */
        private Function<PtRoute, Color> styledRouteColour() {
            TransitManager layer = transitManager;
            if (layer == null) {
                return null;
            }
            // The transit manager is captured in a local variable, so later reassignment of the
            // field does not affect an open dialog. The styler and schedule are still read at
            // every call.
            return route -> layer.getLineStyler().getColor(route, layer.getTransitSchedule(), EditorDialogTransit.this.networkPanel);
        }

        private void showRouteSchematicAction(ActionEvent e) {
            int[] selectedViewRows = routesForLineTable.getSelectedRows();
            if (selectedViewRows.length == 0) { JOptionPane.showMessageDialog(this, "Please select one or more routes to view.", "No Selection", JOptionPane.INFORMATION_MESSAGE); return; }

            PtLine parentLine = getSelectedLine();
            // The routes table lists the routes of the selected line, so every route shown is
            // mapped to that single line. With no selected line, the routes cannot be attributed.
            if (parentLine == null && selectedViewRows.length > 0) {
                JOptionPane.showMessageDialog(this, "Could not determine the parent line for the selected routes.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }

            List<PtRoute> routesToShow = new ArrayList<>();
            Map<Id<PtRoute>, PtLine> routeToLineMap = new HashMap<>();
            for (int viewRow : selectedViewRows) {
                PtRoute route = routesTableModel.getRouteAt(routesForLineTable.convertRowIndexToModel(viewRow));
                routesToShow.add(route);
                routeToLineMap.put(route.getId(), parentLine);
            }

            SchematicViewDialog dialog = new SchematicViewDialog(EditorDialogTransit.this, routesToShow, routeToLineMap, null, styledRouteColour());
            dialog.setVisible(true);
        }
    }
    
    /**
     * Set by renameSelectedRoute in addition to markUnsavedChange().
     */
    boolean hasUnsavedChanges = false;
    /**
     * Static, keyed by attribute name: records the value class chosen when a line attribute was
     * last added or edited. It is shared by every editor instance and is not cleared here.
     */
    final static Map<String, Class<?>> lineAttributeColumnClasses = new HashMap<>();
    final static Map<String, Class<?>> routeAttributeColumnClasses = new HashMap<>();
}
