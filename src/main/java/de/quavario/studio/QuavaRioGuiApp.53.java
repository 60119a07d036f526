/*
 * Deletes the current map selection in two phases. On the event thread, deleteSelectedElements
 * handles the no-network case, removes selected signals, and asks whether persons who depend on
 * facilities being deleted should be removed too. A SwingWorker then splits the selection into IDs
 * owned by the edit layers and counts of skipped elements, and collects what depends on the
 * deleted nodes, links and stops into a DeletionAnalysisResult. Back on the event thread, done()
 * turns that result into a confirmation text, records everything as one compound undo edit,
 * applies signal side effects and passes the result to performDeletionWithProgressBar.
 */
package de.quavario.studio;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.Node;
import de.quavario.simInfra.population.Facility;
import de.quavario.simInfra.population.Person;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.network.LinkDeletionDependencies;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.PersonRef;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

/**
 * Main window of the studio; it holds the loaded network, the map panel with its selection model,
 * and the undo manager that the deletion flow below reads and updates.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
    private QuavaRioPanel networkPanel;
    private Network network;
    /**
     * The lambda reads infoTextArea each time it runs, so messages that arrive before that area
     * exists are dropped instead of throwing.
     */
    final LoadGate loadGate = new LoadGate(msg -> { if (infoTextArea != null) infoTextArea.append(msg); });
    private UndoRedoManager undoRedoManager;

    /**
     * Must be called on the event thread, since it shows modal dialogs and reads the selection
     * before the worker starts. Every early return happens before the worker exists; once it is
     * started, the actual deletion happens only inside done() after the user confirms.
     */
    void deleteSelectedElements() {
        SelectionModel sm = networkPanel.getSelectionModel();

        // When no network is loaded, only polygon deletion is possible.
        if (network == null) {
            if (!sm.getSelectedPolygons().isEmpty()) {
                // A copy of the selected polygons is passed, so the callee works on a fixed
                // snapshot rather than on the live selection set.
                deleteSelectedPolygons(new ArrayList<>(sm.getSelectedPolygons()), true);
            }
            return;
        }

        // Check if anything is selected, otherwise there is nothing to delete.
        if (!sm.hasSelection()) {
            JOptionPane.showMessageDialog(this, "No elements selected for deletion.", "Deletion Info", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Selected signals are deleted directly in the edit network; stop here if nothing else is left selected.
        int deletedSignals = deleteSelectedSignalsInEditNetwork();
        // Example: if only two signals were selected, deletedSignals is 2 and the selection is now
        // empty, so no analysis or confirmation follows; if other elements remain selected,
        // deletion goes on for them.
        if (deletedSignals > 0 && !sm.hasSelection()) {
            return;
        }

        // Show a dependency analysis dialog.
        JDialog analysisDialog = new JDialog(this, "Analyzing Dependencies", true);
        analysisDialog.setLayout(new BorderLayout(10, 10));
        JLabel analysisLabel = new JLabel("Please wait, checking for dependencies...", SwingConstants.CENTER);
        analysisLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        analysisDialog.add(analysisLabel);
        analysisDialog.pack();
        analysisDialog.setLocationRelativeTo(this);
        // The user cannot close this dialog; only done() disposes it, so it stays up for the whole
        // analysis.
        analysisDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // Find all persons (if any) that depend on the facilities to be deleted and, once confirmed, add them to the selection.
        Map<PopulationManager, List<Person>> dependentPersonsByPopulation = personsDependingOnFacilitiesBeingDeleted(sm);

        // Sums the dependent persons over all populations, e.g. 3 in one population and 2 in
        // another give 5 in the warning text.
        int newlyAffectedCount = 0;
        for (List<Person> persons : dependentPersonsByPopulation.values()) {
            newlyAffectedCount += persons.size();
        }

        if (newlyAffectedCount > 0) {
            String where = dependentPersonsByPopulation.keySet().stream()
                    .map(PopulationManager::getDisplayName).collect(Collectors.joining(", "));
            String msg = "<html><body style='width:300px'>"
                    + "You are deleting facilities used by " + newlyAffectedCount + " person(s) not currently selected, in " + where + ".<br>"
                    + "To prevent broken plans, these persons must also be deleted.<br><br>"
                    + "Do you want to continue?</body></html>";
            Object[] options = {"Continue", "Cancel"};
            int choice = JOptionPane.showOptionDialog(this, msg, "Dependency Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);

            // Index 1 is the "Cancel" button and CLOSED_OPTION means the dialog was dismissed;
            // both stop before any worker is created, so nothing is deleted.
            if (choice == 1 || choice == JOptionPane.CLOSED_OPTION) {
                return;
            }
            // The dependent persons are added to the selection so the rest of the flow sees them
            // as selected; the worker later skips them when building selectedPersonIds, so each is
            // counted once, under dependentPersonsByPopulation.
            dependentPersonsByPopulation.forEach((population, populationPersons) ->
                    populationPersons.forEach(person -> sm.addPersonFromPopulationToSelection(population, person)));
        }


        // Runs the analysis off the event thread; it only reads the selection and layers and fills
        // a result object, while every dialog and every change to the data happens in done().
        SwingWorker<DeletionAnalysisResult, Void> analysisWorker = new SwingWorker<>() {
            @Override
            protected DeletionAnalysisResult doInBackground() throws Exception {
                DeletionAnalysisResult result = new DeletionAnalysisResult();

                NetworkLayer editNetworkLayer = networkPanel.getEditNetworkLayer();

                // Filter the selected network element IDs and populate the result object.
                // Deletion is only allowed in edit mode, so if elements of a network different from the current edit one are selected, they will not be added to the deletion set.
                // To show which network was skipped, the name of the corresponding layer is added to a set.
                for (Node selectedNode : sm.getSelectedNodes()) {
                    // An element whose owner is null is counted as skipped but adds no layer name,
                    // so the skip message may name fewer layers than it counts.
                    NetworkLayer owner = networkPanel.getNetworkLayerForNode(selectedNode);
                    // Owner and edit layer are compared by identity, so an element is kept for
                    // deletion only when it belongs to exactly the layer instance in edit mode.
                    if (owner == editNetworkLayer) {
                        result.selectedNodeIds.add(selectedNode.getId());
                    } else {
                        result.networkElementsSkippedNotInEditMode++;
                        if (owner != null) {
                            result.skippedNetworkLayerNames.add(owner.getName());
                        }
                    }
                }
                for (Link selectedLink : sm.getSelectedLinks()) {
                    NetworkLayer owner = networkPanel.getNetworkLayerForLink(selectedLink);
                    if (owner == editNetworkLayer) {
                        result.selectedLinkIds.add(selectedLink.getId());
                    } else {
                        result.networkElementsSkippedNotInEditMode++;
                        if (owner != null) {
                            result.skippedNetworkLayerNames.add(owner.getName());
                        }
                    }
                }


                TransitManager editTransitLayer = networkPanel.getEditTransitLayer();

                // Filter the selected transit element IDs and populate the result object.
                // Deletion is only allowed in edit mode, so if elements of schedules different from the current edit one are selected, they will not be added to the deletion set.
                // To show which transit layer was skipped, the name of the corresponding layer is added to a set.
                for (PtStopFacility selectedStop : sm.getSelectedStopFacilities()) {
                    TransitManager owner = networkPanel.getTransitLayerForStop(selectedStop);
                    if (owner == editTransitLayer) {
                        result.selectedStopIds.add(selectedStop.getId());
                    } else {
                        result.transitElementsSkippedNotInEditMode++;
                        if (owner != null) {
                            result.skippedTransitLayerNames.add(owner.getName());
                        }
                    }
                }
                for (PtLine selectedLine : sm.getSelectedTransitLines()) {
                    TransitManager owner = networkPanel.getTransitLayerForLine(selectedLine);
                    if (owner == editTransitLayer) {
                        result.selectedLineIds.add(selectedLine.getId());
                    } else {
                        result.transitElementsSkippedNotInEditMode++;
                        if (owner != null) {
                            result.skippedTransitLayerNames.add(owner.getName());
                        }
                    }
                }
                // Routes are never put into a deletion set here. A selected route only counts as
                // skipped when it is outside the edit schedule and its parent line is not selected
                // as well; a route whose line is selected goes with that line.
                for (PtRoute selectedRoute : sm.getSelectedTransitRoutes()) {
                    TransitManager owner = networkPanel.getTransitLayerForRoute(selectedRoute);
                    if (owner != editTransitLayer && !sm.getSelectedTransitLines().contains(networkPanel.findParentLineForRoute(selectedRoute))) {
                        result.transitElementsSkippedNotInEditMode++;
                        if (owner != null) {
                            result.skippedTransitLayerNames.add(owner.getName());
                        }
                    }
                }


                DrtStopsManager editDrtStopsLayer = networkPanel.getEditDrtStopsLayer();

                // DRT stops follow the same rule as network and transit elements, checked against
                // the DRT stops layer in edit mode.
                for (PtStopFacility selectedDrtStop : sm.getSelectedDrtStops()) {
                    DrtStopsManager owner = networkPanel.getDrtStopsLayerFor(selectedDrtStop);
                    if (owner == editDrtStopsLayer) {
                        result.selectedDrtStopIds.add(selectedDrtStop.getId());
                    } else {
                        result.drtStopsSkippedNotInEditMode++;
                        if (owner != null) {
                            result.skippedDrtStopsLayerNames.add(owner.getName());
                        }
                    }
                }

                // Persons are reduced to ID sets per population, so the result holds IDs and the
                // Person objects are looked up again after confirmation.
                dependentPersonsByPopulation.forEach((population, populationPersons) -> {
                    Set<Id<Person>> ids = new HashSet<>();
                    for (Person person : populationPersons) {
                        ids.add(person.getId());
                    }
                    result.dependentPersonsByPopulation.put(population, ids);
                });

                PopulationManager editPopulationLayer = networkPanel.getEditPopulationLayer();

                for (PersonRef selectedPerson : sm.getSelectedPersonsFromPopulation()) {
                    // Persons added to the selection as dependents are already held in
                    // dependentPersonsByPopulation and must not be counted a second time.
                    if (result.isDependent(selectedPerson)) {
                        continue;
                    }
                    // Persons are matched by layer ID, not by layer identity; with no population
                    // in edit mode every selected person is counted as skipped.
                    if (editPopulationLayer != null && editPopulationLayer.getLayerId().equals(selectedPerson.layerId())) {
                        result.selectedPersonIds.add(selectedPerson.personId());
                    } else {
                        result.personsSkippedNotInEditMode++;
                    }
                }

                // No layer name is recorded for skipped facilities, so their skip note in the
                // confirmation text stays generic.
                for (Facility selectedFacility : sm.getSelectedFacilities()) {
                    if (networkPanel.getFacilitiesLayerFor(selectedFacility) == networkPanel.getEditFacilitiesLayer()) {
                        result.selectedFacilityIds.add(selectedFacility.getId());
                    } else {
                        result.facilitiesSkippedNotInEditMode++;
                    }
                }

                // Count stations are stored as objects rather than IDs; the confirmation text maps
                // them to IDs only when listing the implicit ones.
                for (CountStation selectedCount : sm.getSelectedCounts()) {
                    if (networkPanel.getCountsLayerFor(selectedCount) == networkPanel.getEditCountsLayer()) {
                        result.selectedCounts.add(selectedCount);
                    } else {
                        result.countsSkippedNotInEditMode++;
                    }
                }

                // Annotations, DRT areas and polygons are taken from the selection without any
                // edit-layer check.
                result.selectedAnnotations.addAll(sm.getSelectedAnnotations());

                if (!sm.getSelectedDrtAreas().isEmpty()) {
                    result.drtAreasToDelete.addAll(sm.getSelectedDrtAreas());
                }

                if (!sm.getSelectedPolygons().isEmpty()) {
                    result.polygonsToDelete.addAll(sm.getSelectedPolygons());
                }

                // Find all links that depend on the nodes to be deleted and automatically add them to the deletion set.
                for (Id<Node> nodeId : result.selectedNodeIds) {
                    // Nodes are looked up in the network field; an ID with no node there adds no
                    // links.
                    Node node = network.getNodes().get(nodeId);
                    if (node != null) {
                        // Every link touching a deleted node has to go too. A link between two
                        // selected nodes is reached from both ends.
                        node.getIngoingLinks().keySet().forEach(result.implicitlyDeletedLinkIds::add);
                        node.getOutgoingLinks().keySet().forEach(result.implicitlyDeletedLinkIds::add);
                    }
                }


                // Analyze the link dependencies, which are then shown in the final deletion confirmation dialog and used to trigger their deletion.
                Set<Id<Link>> allLinksToBeRemoved = result.getAllLinksToDelete();
                // The analysis covers explicitly selected links and links removed together with
                // their nodes; its findings are used both for the warning text and for the signal
                // changes applied later.
                LinkDeletionDependencies dependencies = LinkDeletionDependencies.analyze(networkPanel, allLinksToBeRemoved);
                result.linkDependencies = dependencies;

                // Each dependency list keeps only items that are not already explicitly selected,
                // so the confirmation text does not list an element both as selected and as
                // implicit.
                for (PtLine line : dependencies.getAffectedLines()) {
                    if (!result.selectedLineIds.contains(line.getId())) {
                        result.affectedLineIds.add(line.getId());
                    }
                }
                for (CountStation count : dependencies.getCounts()) {
                    if (!result.selectedCounts.contains(count)) {
                        result.implicitlyDeletedCounts.add(count);
                    }
                }
                for (PtStopFacility stop : dependencies.getTransitStops()) {
                    if (!result.selectedStopIds.contains(stop.getId())) {
                        result.implicitlyDeletedStopIds.add(stop.getId());
                    }
                }
                for (PtStopFacility stop : dependencies.getDrtStops()) {
                    if (!result.selectedDrtStopIds.contains(stop.getId())) {
                        result.implicitlyDeletedDrtStopIds.add(stop.getId());
                    }
                }
                // These facilities are not deleted; they only lose their link assignment, and that
                // change is recorded in the same undo edit.
                for (Facility facility : dependencies.getFacilities()) {
                    if (!result.selectedFacilityIds.contains(facility.getId())) {
                        result.facilitiesToClearLinkId.add(facility);
                    }
                }

                // Lines of the edit schedule whose routes would all keep fewer than two stops are deleted too.
                Set<Id<PtStopFacility>> allStopsToBeRemoved = result.getAllStopIdsToDelete();
                // The check only runs when stops are being removed and a schedule is loaded in the
                // edit transit layer; stops removed implicitly through their links count here as
                // well.
                if (!allStopsToBeRemoved.isEmpty() && editTransitLayer != null && editTransitLayer.isTransitScheduleLoaded()) {
                    for (PtLine line : editTransitLayer.getTransitSchedule().getPtLines().values()) {
                        if (result.selectedLineIds.contains(line.getId())) {
                            continue;
                        }
                        // A line survives as soon as one route keeps at least two stops. Example:
                        // routes A-B-C and D-E with B and C removed leave 1 and 2 stops, so the
                        // line is kept; with D removed as well both routes keep 1 stop and the
                        // line is deleted. A line with no routes at all never sets the flag to
                        // false and is also added.
                        boolean lineWillBecomeEmpty = true;
                        for (PtRoute route : line.getRoutes().values()) {
                            long remainingStops = route.getPtRouteStops().stream()
                                    .filter(routeStop -> !allStopsToBeRemoved.contains(routeStop.getPtStopFacility().getId()))
                                    .count();
                            if (remainingStops >= 2) {
                                lineWillBecomeEmpty = false;
                                break;
                            }
                        }
                        if (lineWillBecomeEmpty) {
                            result.implicitlyDeletedLineIds.add(line.getId());
                        }
                    }
                }

                return result;
            }

            @Override
            protected void done() {
                // Disposing first ends the blocking modal call in deleteSelectedElements, whatever
                // happens next.
                analysisDialog.dispose();
                DeletionAnalysisResult result;
                try {
                    // get() rethrows any exception from doInBackground wrapped; in that case the
                    // stack trace is printed and nothing is deleted or reported.
                    result = get(); // Get the result from the background thread.
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // With nothing to delete, a message appears only when something was skipped for
                // not being in edit mode; otherwise the call ends silently.
                if (result.isEmpty()) {
                    if (result.networkElementsSkippedNotInEditMode > 0 || result.countsSkippedNotInEditMode > 0
                            || result.personsSkippedNotInEditMode > 0 || result.transitElementsSkippedNotInEditMode > 0
                            || result.drtStopsSkippedNotInEditMode > 0 || result.facilitiesSkippedNotInEditMode > 0) {
                        JOptionPane.showMessageDialog(QuavaRioGuiApp.this,
                                notInEditModeMessage(result), "Nothing Deleted", JOptionPane.INFORMATION_MESSAGE);
                    }
                    return;
                }

                // Lines appear only for non-empty groups, so the text lists just what will
                // actually be removed.
                StringBuilder confirmationMessage = new StringBuilder("Permanently delete the following?\n");
                if (!result.selectedPersonIds.isEmpty())
                    confirmationMessage.append("- ").append(result.selectedPersonIds.size()).append(" person(s) and their plans\n");
                if (result.dependentPersonCount() > 0)
                    confirmationMessage.append("- ").append(result.dependentPersonCount()).append(" person(s) whose activities use the deleted facilities\n");
                if (!result.selectedFacilityIds.isEmpty())
                    confirmationMessage.append("- ").append(result.selectedFacilityIds.size()).append(" facility/facilities\n");
                if (!result.selectedLineIds.isEmpty())
                    confirmationMessage.append("- ").append(result.selectedLineIds.size()).append(" transit line(s)\n");
                if (!result.implicitlyDeletedLineIds.isEmpty())
                    confirmationMessage.append("- ").append(result.implicitlyDeletedLineIds.size()).append(" transit line(s) (implicitly)\n");
                if (!result.selectedStopIds.isEmpty())
                    confirmationMessage.append("- ").append(result.selectedStopIds.size()).append(" transit stop(s)\n");
                if (!result.selectedDrtStopIds.isEmpty())
                    confirmationMessage.append("- ").append(result.selectedDrtStopIds.size()).append(" DRT stop(s)\n");
                if (!result.selectedLinkIds.isEmpty())
                    confirmationMessage.append("- ").append(result.selectedLinkIds.size()).append(" link(s)\n");
                if (!result.selectedNodeIds.isEmpty())
                    confirmationMessage.append("- ").append(result.selectedNodeIds.size()).append(" node(s)\n");
                if (!result.selectedCounts.isEmpty())
                    confirmationMessage.append("- ").append(result.selectedCounts.size()).append(" count station(s)\n");
                if (!result.selectedAnnotations.isEmpty())
                    confirmationMessage.append("- ").append(result.selectedAnnotations.size()).append(" annotation(s)\n");
                if (!result.drtAreasToDelete.isEmpty()) {
                    confirmationMessage.append("- ").append(result.drtAreasToDelete.size()).append(" DRT area(s)\n");
                }
                if (!result.polygonsToDelete.isEmpty()) {
                    confirmationMessage.append("- ").append(result.polygonsToDelete.size()).append(" polygon(s)\n");
                }

                // An absent dependency analysis is treated as having no signals on the links.
                List<String> signalsOnLinks = result.linkDependencies == null ? List.of() : result.linkDependencies.signalNamesOnLinks();
                if (!result.affectedLineIds.isEmpty() || !result.implicitlyDeletedCounts.isEmpty()
                        || !result.implicitlyDeletedStopIds.isEmpty() || !result.implicitlyDeletedDrtStopIds.isEmpty()
                        || !signalsOnLinks.isEmpty()) {
                    // This section appears only when the links take other elements with them;
                    // describeGroup writes one entry per group.
                    confirmationMessage.append("\nWARNING: this also deletes everything that refers to the deleted link(s):\n");
                    LinkDeletionDependencies.describeGroup(confirmationMessage, result.affectedLineIds, "transit line(s) using them");
                    LinkDeletionDependencies.describeGroup(confirmationMessage,
                            result.implicitlyDeletedCounts.stream().map(CountStation::getId).toList(),
                            "count station(s) on them");
                    LinkDeletionDependencies.describeGroup(confirmationMessage, result.implicitlyDeletedStopIds, "transit stop(s) on them");
                    LinkDeletionDependencies.describeGroup(confirmationMessage, result.implicitlyDeletedDrtStopIds, "DRT stop(s) on them");
                    LinkDeletionDependencies.describeGroup(confirmationMessage, signalsOnLinks, "traffic signal(s) on them");
                }

                if (result.linkDependencies != null) {
                    // Signals that stay but lose a direction are described separately from the
                    // signals removed with the links.
                    result.linkDependencies.describeSignalsLosingDirection(confirmationMessage);
                }

                if (!result.facilitiesToClearLinkId.isEmpty()) {
                    confirmationMessage.append("\n")
                            .append(result.facilitiesToClearLinkId.size())
                            .append(" facility/facilities reference these links and will have their link assignment cleared.\n");
                }

                // Skip notes are added even when other elements are deleted, so the user sees what
                // will stay before confirming.
                if (result.personsSkippedNotInEditMode > 0) {
                    confirmationMessage.append("\n").append(result.personsSkippedNotInEditMode)
                            .append(" selected person(s) are kept: they belong to a population that is not in edit mode.\n")
                            .append("Switch that population's pencil icon on to delete them.\n");
                }
                if (result.transitElementsSkippedNotInEditMode > 0) {
                    confirmationMessage.append("\n").append(result.transitElementsSkippedNotInEditMode)
                            .append(" selected transit stop(s)/line(s)/route(s) are kept: they belong to ")
                            .append(namedTransitLayers(result.skippedTransitLayerNames))
                            .append(", which is not in edit mode.\n")
                            .append("Switch that schedule's pencil icon on to delete them.\n");
                }
                if (result.drtStopsSkippedNotInEditMode > 0) {
                    confirmationMessage.append("\n").append(result.drtStopsSkippedNotInEditMode)
                            .append(" selected DRT stop(s) are kept: they belong to ")
                            .append(namedDrtStopsLayers(result.skippedDrtStopsLayerNames))
                            .append(", which is not in edit mode.\n")
                            .append("Switch that layer's pencil icon on to delete them.\n");
                }
                if (result.networkElementsSkippedNotInEditMode > 0) {
                    confirmationMessage.append("\n").append(result.networkElementsSkippedNotInEditMode)
                            .append(" selected node(s)/link(s) are kept: they belong to ")
                            .append(namedNetworkLayers(result.skippedNetworkLayerNames))
                            .append(", which is not in edit mode.\n")
                            .append("Switch that network's pencil icon on to delete them.\n");
                }
                if (result.facilitiesSkippedNotInEditMode > 0) {
                    confirmationMessage.append("\n").append(result.facilitiesSkippedNotInEditMode)
                            .append(" selected facility/facilities are kept: they belong to a facilities layer that is not in edit mode.\n")
                            .append("Switch that layer's pencil icon on to delete them.\n");
                }
                if (result.countsSkippedNotInEditMode > 0) {
                    confirmationMessage.append("\n").append(result.countsSkippedNotInEditMode)
                            .append(" selected count station(s) are kept: they belong to a counts layer that is not in edit mode.\n")
                            .append("Switch that layer's pencil icon on to delete them.\n");
                }

                // Only YES proceeds; NO or closing the dialog leaves all data untouched.
                int choice = JOptionPane.showConfirmDialog(QuavaRioGuiApp.this, confirmationMessage.toString(), "Confirm Deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

                if (choice == JOptionPane.YES_OPTION) {

                    // Undo recording is optional, but the deletion below runs whether or not an
                    // undo manager exists.
                    if (undoRedoManager != null) {
                        Network editNetwork = editNetwork();
                        // IDs are resolved back to objects in the edit network; IDs with no object
                        // there are dropped by the null filter.
                        Set<Node> nodesToDelete = result.selectedNodeIds.stream().map(nodeId -> editNetwork.getNodes().get(nodeId)).filter(Objects::nonNull).collect(Collectors.toSet());
                        Set<Link> linksToDelete = result.getAllLinksToDelete().stream().map(linkId -> editNetwork.getLinks().get(linkId)).filter(Objects::nonNull).collect(Collectors.toSet());
                        // Facilities are resolved through getFacilitiesManager(), and IDs it does
                        // not hold are dropped.
                        Set<Facility> facilitiesToDelete = result.selectedFacilityIds.stream().map(facilityId -> getFacilitiesManager().getFacilities().getFacilities().get(facilityId)).filter(Objects::nonNull).collect(Collectors.toSet());
                        TransitManager editTransitSchedule = networkPanel.getEditTransitLayer();
                        // Explicit and implicit stops are resolved in the edit transit schedule
                        // together.
                        Set<PtStopFacility> stopsToDelete = result.getAllStopIdsToDelete().stream().map(stopId -> editTransitSchedule.getTransitSchedule().getFacilities().get(stopId)).filter(Objects::nonNull).collect(Collectors.toSet());

                        // Selected DRT stops are resolved only in the DRT stops layer in edit
                        // mode.
                        Set<PtStopFacility> drtStopsToDelete = new HashSet<>();
                        DrtStopsManager editDrtStopsLayer = networkPanel.getEditDrtStopsLayer();
                        if (editDrtStopsLayer != null) {
                            for (Id<PtStopFacility> id : result.selectedDrtStopIds) {
                                PtStopFacility stop = editDrtStopsLayer.getDrtSchedule().getFacilities().get(id);
                                if (stop != null) {
                                    drtStopsToDelete.add(stop);
                                }
                            }
                        }
                        // Also add the DRT stops that are deleted along with the links, from any DRT stops layer.
                        for (DrtStopsManager drtStopsLayer : networkPanel.getDrtStopsLayers()) {
                            for (Id<PtStopFacility> id : result.implicitlyDeletedDrtStopIds) {
                                PtStopFacility stop = drtStopsLayer.getDrtSchedule().getFacilities().get(id);
                                if (stop != null) {
                                    drtStopsToDelete.add(stop);
                                }
                            }
                        }

                        // Lines selected, affected by deleted links, or left with too few stops
                        // are resolved in the edit schedule in one pass.
                        Set<PtLine> linesToDelete = result.getAllLinesToDelete().stream().map(lineId -> editTransitSchedule.getTransitSchedule().getPtLines().get(lineId)).filter(Objects::nonNull).collect(Collectors.toSet());

                        // Selected persons are resolved through getPopulationManager(), while
                        // dependent persons are resolved in their own population just below.
                        Set<Person> personsToDelete = result.selectedPersonIds.stream().map(personId -> getPopulationManager().getPopulation().getPersons().get(personId)).filter(Objects::nonNull).collect(Collectors.toSet());
                        result.dependentPersonsByPopulation.forEach((population, ids) -> {
                            for (var personId : ids) {
                                Person person = population.getPopulation().getPersons().get(personId);
                                if (person != null) personsToDelete.add(person);
                            }
                        });

                        // Batch the deletion, the polygon deletion and the signal side effects into a single undo command.
                        undoRedoManager.beginCompoundEdit();
                        // The finally block closes the compound edit even if a recording call
                        // throws, so later edits are never added to an edit left open.
                        try {
                            // All deleted objects and cleared facility links go into one record,
                            // so a single undo restores them together.
                            undoRedoManager.recordDeletion(nodesToDelete, linksToDelete, facilitiesToDelete, stopsToDelete, drtStopsToDelete, linesToDelete, personsToDelete, result.getAllCountsToDelete(), result.selectedAnnotations, result.drtAreasToDelete, result.facilitiesToClearLinkId);
                            undoRedoManager.recordPolygonDeletion(result.polygonsToDelete);
                            if (result.linkDependencies != null) {
                                // Signal changes are recorded inside the same compound edit as the
                                // deletion.
                                result.linkDependencies.recordSignalsForUndo(undoRedoManager);
                            }
                        } finally {
                            undoRedoManager.endCompoundEdit();
                        }
                    }
                    // Apply the signal side effects before the deletion itself is performed.
                    if (result.linkDependencies != null && result.linkDependencies.getSignalLayer() != null) {
                        // The layer is read before the signals are changed, so it is the one
                        // refreshed afterwards.
                        NetworkLayer signalLayer = result.linkDependencies.getSignalLayer();
                        // Signal changes are applied before the deletion runs, as the comment
                        // above states.
                        result.linkDependencies.applyToSignals();
                        // Listeners are notified only when clearing actually removed a selected
                        // signal.
                        if (networkPanel.getSelectionModel().clearSignalSelection()) {
                            networkPanel.getSelectionModel().notifyListener();
                        }
                        onSignalsChanged(signalLayer);
                    }
                    // The result itself is handed on, so the deletion works from the same IDs that
                    // were shown and confirmed.
                    performDeletionWithProgressBar(result);
                }
            }
        };

        // The load gate tracks the worker while it runs.
        loadGate.track(analysisWorker);
        // Must start before the modal dialog is shown, since setVisible below blocks; in the other
        // order the worker would never start and the dialog would never close.
        analysisWorker.execute();
        // Blocks here while events keep being dispatched, so done() runs on the event thread,
        // disposes this dialog and lets the call return.
        analysisDialog.setVisible(true);
    }

}
