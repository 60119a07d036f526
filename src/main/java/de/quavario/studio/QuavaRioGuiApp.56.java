/*
 * Opens the right editor when the user asks to edit the current selection in the studio window,
 * and refreshes the view afterwards. The single method reads every selection category from the
 * panel's SelectionModel. It first hands those objects to the undo manager, then tries fixed cases
 * in order: DRT areas, a lone count station, a lone transit line, and finally a generic
 * single-element or batch attribute editor. Dialogs are modal, so each branch reads its results
 * only after setVisible returns. Most paths end by replaying the current selection through
 * onElementsSelected so the sidebar shows the edited values.
 */
package de.quavario.studio;
import com.formdev.flatlaf.extras.FlatSVGIcon;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.countstations.CountMeasurement;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.countstations.Counts;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.PlanActivity;
import de.quavario.simInfra.population.PlanElement;
import de.quavario.simInfra.population.PlanLeg;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.counts.DialogCountAttributes;
import de.quavario.studio.drt.EditorDialogDrtArea;
import de.quavario.studio.xyt.EditorDialogXyTime;
import de.quavario.studio.xyt.XyTimePoint;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Main window that also receives selection callbacks from QuavaRioPanel; openAttributeEditor
 * calls its own onElementsSelected to push the refreshed selection back into the GUI.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {

    /**
     * Source of the SelectionModel, the plan-element lookup by id, the counts layers and the
     * onDataChanged/repaint refresh calls; it must be set before openAttributeEditor runs.
     */
    private QuavaRioPanel networkPanel;
    /**
     * Optional: when null, the editor still opens but no pre-edit state is recorded.
     */
    private UndoRedoManager undoRedoManager;

    // --- Methods for opening editor-dialogs ---

    /**
     * The main dispatcher method for the attribute editor.
     * It records the undo-state and then opens the correct specialized editor dialog
     * for the current selection (e.g., Schedule Editor, XY-Time Editor, or the generic Attribute Editor).
     */
    void openAttributeEditor() {
        // The same model is read before and after each modal dialog, so any selection change a
        // dialog makes (such as clearAndSelect below) shows up in the closing refresh.
        final SelectionModel sm = networkPanel.getSelectionModel();

        // 1. Record the state BEFORE opening ANY editor (critical for Undo/Redo).
        if (undoRedoManager != null) {
            // Collect all selected objects for undo state recording.
            List<Object> allItemsToEdit = new ArrayList<>();
            // Only the categories added here and below reach the undo snapshot; the rest of the
            // selection is used for dispatching but is not recorded.
            allItemsToEdit.addAll(sm.getSelectedNodes());
            allItemsToEdit.addAll(sm.getSelectedLinks());
            allItemsToEdit.addAll(sm.getSelectedStopFacilities());
            allItemsToEdit.addAll(sm.getSelectedTransitRoutes());
            allItemsToEdit.addAll(sm.getSelectedFacilities());
            allItemsToEdit.addAll(sm.getSelectedCounts());
            allItemsToEdit.addAll(sm.getSelectedAnnotations());
            allItemsToEdit.addAll(sm.getSelectedDrtStops());

            // Unlike the unconditional addAll calls above, DRT areas are added only when present.
            if (!sm.getSelectedDrtAreas().isEmpty()) allItemsToEdit.addAll(sm.getSelectedDrtAreas());

            // Plan activities and legs are held in the selection as ids, so each is resolved
            // through planElementOf. Ids that resolve to null are dropped instead of being put
            // into the snapshot.
            if (!sm.getSelectedPlanActivities().isEmpty())
                sm.getSelectedPlanActivities().forEach(id -> {
                    PlanElement element = networkPanel.planElementOf(id);
                    if (element != null) allItemsToEdit.add(element);
                });

            if (!sm.getSelectedPlanLegs().isEmpty())
                sm.getSelectedPlanLegs().forEach(id -> {
                    PlanElement element = networkPanel.planElementOf(id);
                    if (element != null) allItemsToEdit.add(element);
                });

            // Called before any dialog opens, so the recorded state is the one from before the
            // edit even if the dialog changes the objects in place.
            undoRedoManager.recordStateBeforeEdit(allItemsToEdit);
        }

        // --- Dispatcher Logic: Check the selection and open the corresponding dialog ---

        // DRT Area Dialog
        if (!sm.getSelectedDrtAreas().isEmpty()) {
            // DRT areas take priority over every other category: any DRT area in the selection
            // sends the whole edit here, whatever else is selected.
            new EditorDialogDrtArea(this, this.networkPanel).setVisible(true);
            // Re-trigger onElementsSelected to update the GUI sidebar/info panel after the dialog closes.
            onElementsSelected(sm.getSelectedNodes(), sm.getSelectedLinks(), sm.getSelectedStopFacilities(), sm.getSelectedTransitLines(), sm.getSelectedTransitRoutes(), sm.getSelectedVehicleIds(), sm.getSelectedActivitiesFromEvents(), sm.getSelectedTrainIds(), sm.getSelectedFacilities(), sm.getSelectedPersonsFromPopulation(), sm.getSelectedPlanActivities(), sm.getSelectedPlanLegs(), sm.getSelectedPersonsFromEvents(), sm.getSelectedTripZones(), sm.getSelectedTripFlows(), sm.getSelectedPolygons(), sm.getSelectedTrips(), sm.getSelectedLegZones(), sm.getSelectedLegFlows(), sm.getSelectedLegs(), sm.getSelectedCounts(), sm.getSelectedAnnotations(), sm.getSelectedDrtStops());
            // Returns before the generic editor so the DRT area dialog is the only editor opened
            // for this request.
            return;
        }

        // Count Station Attributes Dialog (if only a single count is selected)
        if (sm.getSelectedCounts().size() == 1
                && sm.getSelectedNodes().isEmpty() && sm.getSelectedLinks().isEmpty() && sm.getSelectedStopFacilities().isEmpty()
                && sm.getSelectedPersonsFromPopulation().isEmpty() && sm.getSelectedPlanActivities().isEmpty() && sm.getSelectedPlanLegs().isEmpty()
                && sm.getSelectedTransitRoutes().isEmpty() && sm.getSelectedTransitLines().isEmpty() && sm.getSelectedXyTimePoints().isEmpty()
                && sm.getSelectedPolygons().isEmpty() && sm.getSelectedDrtStops().isEmpty() && sm.getSelectedAnnotations().isEmpty() && sm.getSelectedDrtAreas().isEmpty()) {

            // The guard above ensures exactly one count and no conflicting categories, so taking
            // the first element is the only station.
            CountStation originalCount = sm.getSelectedCounts().iterator().next();

            // The dialog works on its own copy of the data (getRawWorkingData), so nothing reaches
            // the station unless isConfirmed is true.
            DialogCountAttributes dialog = new DialogCountAttributes(this, originalCount, this.networkPanel);
            dialog.setVisible(true);

            // A cancelled dialog skips both the write-back and the refresh but still returns, so
            // the generic editor never opens for a single count.
            if (dialog.isConfirmed()) {
                Id<Link> newLinkId = dialog.getNewLinkId();
                Id<Link> oldLinkId = originalCount.getLinkId();
                String newName = dialog.getNewStationName();

                // Get the correct Counts object for the selected CountStation
                Counts counts = this.networkPanel.getCountsLayerFor(originalCount).getCounts();

                CountStation targetCount;
                // Comparing ids chooses between editing in place and moving the station; when the
                // ids are equal, the station object itself is kept.
                if (newLinkId.equals(oldLinkId)) {
                    // Link ID remains the same. Update the station in-place.
                    targetCount = originalCount;
                    targetCount.setStationName(newName);
                    // Existing measurements are cleared because the loop below rebuilds every
                    // series from the dialog data; without this, old and new series would both
                    // remain.
                    targetCount.getMeasurements().clear();
                } else {
                    // Link ID changed. Remove the old station and create a new one on the new link.
                    counts.removeCount(oldLinkId);
                    // On a link change the old station is removed by its link id and a new one is
                    // created, so the original object's measurements are not carried over. Only
                    // the dialog data written below ends up on the new station.
                    targetCount = counts.createAndAddCount(newLinkId, newName);

                    // The selection is moved to the new object, because the old station no longer
                    // exists in counts; the closing refresh then shows the new one.
                    sm.clearAndSelect(targetCount);
                }

                // Push measurements from DialogCountAttributes Map back to the station
                for (Map.Entry<String, Map<Double, Double>> entry : dialog.getRawWorkingData().entrySet()) {
                    // Empty series are skipped, so a mode/type the user cleared in the dialog gets
                    // no measurement at all instead of an empty one.
                    if (entry.getValue().isEmpty()) continue;

                    // Keys have the form mode|type: "car|volumes" gives mode "car" and type
                    // "volumes", while a key with no separator, such as "bike", gets type
                    // "volumes" by default.
                    String[] parts = entry.getKey().split("\\|");
                    String mode = parts[0];
                    String type = parts.length > 1 ? parts[1] : "volumes";
                    // The interval is looked up per mode and type in the dialog, so each series
                    // keeps its own time resolution.
                    int interval = dialog.getIntervalFor(mode, type);

                    // A fresh measurement is created for each non-empty series and filled with
                    // every time/value pair from the working map, keyed by time.
                    CountMeasurement m = targetCount.createMeasurement(mode, type, interval);
                    for (Map.Entry<Double, Double> tVal : entry.getValue().entrySet()) {
                        m.addValue(tVal.getKey(), tVal.getValue());
                    }
                }

                // Refresh data and refresh selection to update the GUI
                this.networkPanel.onDataChanged();
                onElementsSelected(sm.getSelectedNodes(), sm.getSelectedLinks(), sm.getSelectedStopFacilities(), sm.getSelectedTransitLines(), sm.getSelectedTransitRoutes(), sm.getSelectedVehicleIds(), sm.getSelectedActivitiesFromEvents(), sm.getSelectedTrainIds(), sm.getSelectedFacilities(), sm.getSelectedPersonsFromPopulation(), sm.getSelectedPlanActivities(), sm.getSelectedPlanLegs(), sm.getSelectedPersonsFromEvents(), sm.getSelectedTripZones(), sm.getSelectedTripFlows(), sm.getSelectedPolygons(), sm.getSelectedTrips(), sm.getSelectedLegZones(), sm.getSelectedLegFlows(), sm.getSelectedLegs(), sm.getSelectedCounts(), sm.getSelectedAnnotations(), sm.getSelectedDrtStops());
            }
            return;
        }

        // Transit Schedule Editor Dialog (if only a single transit line, optionally with one of its routes, is selected)
        if (sm.getSelectedTransitLines().size() == 1
                && sm.getSelectedNodes().isEmpty() && sm.getSelectedLinks().isEmpty() && sm.getSelectedStopFacilities().isEmpty()
                && sm.getSelectedPersonsFromPopulation().isEmpty() && sm.getSelectedPlanActivities().isEmpty() && sm.getSelectedPlanLegs().isEmpty()
                && sm.getSelectedXyTimePoints().isEmpty() && sm.getSelectedPolygons().isEmpty()
                && sm.getSelectedDrtStops().isEmpty() && sm.getSelectedAnnotations().isEmpty() && sm.getSelectedDrtAreas().isEmpty()) {

            // Because && binds tighter than ||, this reads: no route selected, or exactly one
            // route that belongs to the selected line. For example, one line plus a route of
            // another line fails the test and falls through to the generic editor, where only the
            // route is edited.
            if (sm.getSelectedTransitRoutes().isEmpty() || sm.getSelectedTransitRoutes().size() == 1
                    && sm.getSelectedTransitLines().iterator().next().getRoutes().containsKey(sm.getSelectedTransitRoutes().iterator().next().getId())) {
                // The closing refresh is repeated here because this branch returns early, before
                // the shared refresh at the end of the method.
                openScheduleEditorDialog();
                onElementsSelected(sm.getSelectedNodes(), sm.getSelectedLinks(), sm.getSelectedStopFacilities(), sm.getSelectedTransitLines(), sm.getSelectedTransitRoutes(), sm.getSelectedVehicleIds(), sm.getSelectedActivitiesFromEvents(), sm.getSelectedTrainIds(), sm.getSelectedFacilities(), sm.getSelectedPersonsFromPopulation(), sm.getSelectedPlanActivities(), sm.getSelectedPlanLegs(), sm.getSelectedPersonsFromEvents(), sm.getSelectedTripZones(), sm.getSelectedTripFlows(), sm.getSelectedPolygons(), sm.getSelectedTrips(), sm.getSelectedLegZones(), sm.getSelectedLegFlows(), sm.getSelectedLegs(), sm.getSelectedCounts(), sm.getSelectedAnnotations(), sm.getSelectedDrtStops());
                return;
            }
        }

        // --- Generic attribute editor for multiple different types or a single non-special element ---

        // 1. Collect all selected elements into a Map, grouped by their type.
        Map<String, Set<?>> selectedItemsByType = new LinkedHashMap<>();
        if (!sm.getSelectedNodes().isEmpty()) selectedItemsByType.put("Nodes", sm.getSelectedNodes());
        if (!sm.getSelectedLinks().isEmpty()) selectedItemsByType.put("Links", sm.getSelectedLinks());
        if (!sm.getSelectedStopFacilities().isEmpty())
            selectedItemsByType.put("Transit Stops", sm.getSelectedStopFacilities());
        if (!sm.getSelectedDrtStops().isEmpty()) selectedItemsByType.put("DRT Stops", sm.getSelectedDrtStops());
        if (!sm.getSelectedTransitRoutes().isEmpty())
            selectedItemsByType.put("Transit Routes", sm.getSelectedTransitRoutes());
        if (!sm.getSelectedFacilities().isEmpty()) selectedItemsByType.put("Facilities", sm.getSelectedFacilities());
        if (!sm.getSelectedCounts().isEmpty()) selectedItemsByType.put("Counts", sm.getSelectedCounts());
        if (!sm.getSelectedXyTimePoints().isEmpty())
            selectedItemsByType.put("XY-Time Points", sm.getSelectedXyTimePoints());
        if (!sm.getSelectedPolygons().isEmpty()) selectedItemsByType.put("Polygons", sm.getSelectedPolygons());
        if (!sm.getSelectedAnnotations().isEmpty())
            selectedItemsByType.put("Annotations", sm.getSelectedAnnotations());
        if (!sm.getSelectedDrtAreas().isEmpty())
            selectedItemsByType.put("DRT Area", sm.getSelectedDrtAreas());

        // Handle Plan Activities (requires resolving the selected IDs to model objects)
        if (!sm.getSelectedPlanActivities().isEmpty()) {
            // Ids that fail to resolve or resolve to another element kind are filtered out, so the
            // set can end up smaller than the id selection or empty; an empty set adds no entry.
            Set<PlanActivity> activities = sm.getSelectedPlanActivities().stream().map(networkPanel::planElementOf).filter(e -> e instanceof PlanActivity).map(a -> (PlanActivity) a).collect(Collectors.toSet());
            if (!activities.isEmpty()) selectedItemsByType.put("Plan Activities", activities);
        }
        // Handle Plan Legs (requires resolving the selected IDs to model objects)
        if (!sm.getSelectedPlanLegs().isEmpty()) {
            Set<PlanLeg> legs = sm.getSelectedPlanLegs().stream().map(networkPanel::planElementOf).filter(e -> e instanceof PlanLeg).map(l -> (PlanLeg) l).collect(Collectors.toSet());
            if (!legs.isEmpty()) selectedItemsByType.put("Plan Legs", legs);
        }


        // The two counts decide the scenario. For example, 3 nodes plus 2 links give a total of 5
        // and 2 types, so the type-choice dialog is shown. If nothing is selected (total 0), no
        // dialog opens and only the closing refresh runs.
        int totalSelectedItems = selectedItemsByType.values().stream().mapToInt(Set::size).sum();
        int distinctTypes = selectedItemsByType.size();

        // SCENARIO 1: Open single attribute dialog (if only one element of one type is selected)
        if (totalSelectedItems == 1 && distinctTypes == 1) {
            // With a total of one item, the map has a single entry holding a single element.
            Set<?> singleElementSet = selectedItemsByType.values().iterator().next();
            Object selectedElement = singleElementSet.iterator().next();

            if (selectedElement instanceof PlanActivity) {
                // The plan dialogs get the element together with its selection id, the first id of
                // the selection, because the selection holds ids, not objects.
                DialogAttribute dialog = new DialogAttribute(this, (PlanActivity) selectedElement, sm.getSelectedPlanActivities().iterator().next());
                dialog.setVisible(true);
                if (dialog.isApplied()) {
                    this.networkPanel.onDataChanged();
                }
            } else if (selectedElement instanceof PlanLeg) {
                DialogAttribute dialog = new DialogAttribute(this, (PlanLeg) selectedElement, sm.getSelectedPlanLegs().iterator().next());
                dialog.setVisible(true);
                if (dialog.isApplied()) {
                    // A changed leg only triggers a repaint here, not onDataChanged as for an
                    // activity; the same holds for routes and annotations below.
                    this.networkPanel.repaint();
                }
            } else if (selectedElement instanceof Node) {
                DialogAttribute dialog = new DialogAttribute(this, (Node) selectedElement, this.networkPanel);
                dialog.setVisible(true);
                if (dialog.isApplied()) this.networkPanel.onDataChanged();
            } else if (selectedElement instanceof Link) {
                DialogAttribute dialog = new DialogAttribute(this, (Link) selectedElement, this.networkPanel);
                dialog.setVisible(true);
                if (dialog.isApplied()) this.networkPanel.onDataChanged();
            } else if (selectedElement instanceof PtStopFacility) {
                // Stops, routes, facilities and annotations get dialogs without the panel
                // reference, unlike nodes and links.
                DialogAttribute dialog = new DialogAttribute(this, (PtStopFacility) selectedElement);
                dialog.setVisible(true);
                if (dialog.isApplied()) this.networkPanel.onDataChanged();
            } else if (selectedElement instanceof PtRoute) {
                DialogAttribute dialog = new DialogAttribute(this, (PtRoute) selectedElement);
                dialog.setVisible(true);
                if (dialog.isApplied()) {
                    this.networkPanel.repaint();
                }
            } else if (selectedElement instanceof Facility) {
                DialogAttribute dialog = new DialogAttribute(this, (Facility) selectedElement);
                dialog.setVisible(true);
                if (dialog.isApplied()) this.networkPanel.onDataChanged();
            } else if (selectedElement instanceof XyTimePoint pt) {
                // A point with two or more measurements opens the profile dialog. A point with one
                // or none goes to the XY-Time editor, which gets a new mutable list holding just
                // this point.
                if (!pt.getMeasurements().isEmpty() && pt.getMeasurements().size() > 1) {
                    EditorDialogXyTime.DialogXyTimePointProfile profileDialog = new EditorDialogXyTime.DialogXyTimePointProfile(this, pt);
                    profileDialog.setVisible(true);
                } else {
                    showXyTimeEditorDialog(new ArrayList<>(List.of(pt)));
                }
            } else if (selectedElement instanceof AnnotationManager.Comment) {
                DialogAttribute dialog = new DialogAttribute(this, (AnnotationManager.Comment) selectedElement);
                dialog.setVisible(true);
                if (dialog.isApplied()) {
                    this.networkPanel.repaint();
                }
            } else if (selectedElement instanceof AnnotationManager.Drawing) {
                DialogAttribute dialog = new DialogAttribute(this, (AnnotationManager.Drawing) selectedElement);
                dialog.setVisible(true);
                if (dialog.isApplied()) {
                    this.networkPanel.repaint();
                }
            }
        }
        // SCENARIO 2: Batch-Edit (more than one element and/or multiple types are selected)
        else if (totalSelectedItems > 1) {
            String typeToEdit;

            // A single type with several items skips the choice dialog and uses that type's key
            // directly.
            if (distinctTypes == 1) {
                // Exactly one type of element is selected, edit it directly.
                typeToEdit = selectedItemsByType.keySet().iterator().next();
            } else {
                // Multiple types selected, show selection dialog to choose which one to edit.
                JDialog selectionDialog = new JDialog(this, "Select Type for Batch Edit", true);
                selectionDialog.setLayout(new BorderLayout(10, 10));

                JPanel mainPanel = new JPanel();
                mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
                mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

                JLabel titleLabel = new JLabel("Multiple element types selected. Which would you like to batch-edit?");
                titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
                mainPanel.add(titleLabel);
                mainPanel.add(Box.createRigidArea(new Dimension(0, 15)));

                // A one-element array lets the button listeners, which may only capture
                // effectively final locals, hand the chosen key back after the dialog closes.
                String[] selectedTypeHolder = {null}; // Holder for the selected type
                // Keys here must match the selectedItemsByType keys exactly; a type with no entry,
                // such as XY-Time Points, gets a button with no icon.
                Map<String, String> iconMap = new HashMap<>();
                // Icon mapping for the buttons
                iconMap.put("Nodes", "add_node.svg");
                iconMap.put("Links", "add_link.svg");
                iconMap.put("Transit Stops", "add_stop.svg");
                iconMap.put("Transit Routes", "add_route.svg");
                iconMap.put("Plan Activities", "add_plan.svg");
                iconMap.put("Plan Legs", "move_activity.svg");
                iconMap.put("Facilities", "add_facility.svg");
                iconMap.put("Counts", "add_count.svg");
                iconMap.put("Annotations", "annotation_comment.svg");
                iconMap.put("DRT Area", "polygon_drt.svg");
                iconMap.put("DRT Stops", "stop_drt.svg");
                iconMap.put("Polygons", "polygons.svg");


                List<String> typeKeys = new ArrayList<>(selectedItemsByType.keySet());
                for (String key : typeKeys) {
                    Set<?> items = selectedItemsByType.get(key);
                    // For example, 3 selected nodes produce the label "Edit 3 Nodes".
                    String buttonText = String.format("Edit %d %s", items.size(), key);
                    String iconName = iconMap.get(key);
                    FlatSVGIcon icon = null;
                    if (iconName != null) {
                        icon = new FlatSVGIcon("logos/" + iconName, 24, 24);
                    }

                    JButton button = new JButton(buttonText, icon);
                    button.setHorizontalAlignment(SwingConstants.LEFT);
                    button.setAlignmentX(Component.CENTER_ALIGNMENT);
                    button.setMaximumSize(new Dimension(300, 40));
                    // Each listener captures its own loop key, stores it and disposes the dialog,
                    // which ends the blocking setVisible call.
                    button.addActionListener(e -> {
                        selectedTypeHolder[0] = key;
                        selectionDialog.dispose();
                    });
                    mainPanel.add(button);
                    mainPanel.add(Box.createRigidArea(new Dimension(0, 5)));
                }

                selectionDialog.add(mainPanel, BorderLayout.CENTER);
                selectionDialog.pack();
                selectionDialog.setLocationRelativeTo(this);
                selectionDialog.setVisible(true); // Blocks execution until dialog is closed
                // Stays null if the window is closed without clicking a button.
                typeToEdit = selectedTypeHolder[0];
            }

            // A cancelled choice returns before the batch editor and before the closing refresh.
            if (typeToEdit == null) {
                return; // User cancelled the type selection dialog
            }

            // DRT areas are edited in their own dialog, not the batch attribute editor, and the
            // method returns without the closing refresh.
            if ("DRT Area".equals(typeToEdit)) {
                new EditorDialogDrtArea(this, this.networkPanel).setVisible(true);
                return;
            } else {
                // Open the batch attribute editor for the selected elements.
                Set<?> itemsToEdit = selectedItemsByType.get(typeToEdit);
                // The batch dialog gets the type key as shown to the user plus that type's set, so
                // the key strings above must be the ones it recognizes.
                DialogBatchAttribute batchDialog = new DialogBatchAttribute(this, typeToEdit, itemsToEdit, this.networkPanel);
                batchDialog.setVisible(true);
                if (batchDialog.isApplied()) {
                    // onDataChanged runs only when the batch dialog reports an applied change.
                    this.networkPanel.onDataChanged();
                }
            }
        }

        // Re-trigger onElementsSelected at the end to update the GUI sidebar/info panel, regardless of dialog outcome.
        onElementsSelected(sm.getSelectedNodes(), sm.getSelectedLinks(), sm.getSelectedStopFacilities(), sm.getSelectedTransitLines(), sm.getSelectedTransitRoutes(), sm.getSelectedVehicleIds(), sm.getSelectedActivitiesFromEvents(), sm.getSelectedTrainIds(), sm.getSelectedFacilities(), sm.getSelectedPersonsFromPopulation(), sm.getSelectedPlanActivities(), sm.getSelectedPlanLegs(), sm.getSelectedPersonsFromEvents(), sm.getSelectedTripZones(), sm.getSelectedTripFlows(), sm.getSelectedPolygons(), sm.getSelectedTrips(), sm.getSelectedLegZones(), sm.getSelectedLegFlows(), sm.getSelectedLegs(), sm.getSelectedCounts(), sm.getSelectedAnnotations(), sm.getSelectedDrtStops());
    }
}
