/*
 * Backs the main window's "show selection in table" action and its bulk export entry points. The
 * selection action reads every selected element type from the map panel's selection model and
 * builds a list of editor labels that fit that selection. It then opens the only match directly,
 * or asks the user to pick one in a modal dialog. Finally it switches on the chosen label to open
 * the matching editor or viewer, passing copies of the selected sets. The export methods pick a
 * target directory, either the working directory or one chosen in a file chooser, and all funnel
 * into the four-argument exportAllFilesTo.
 */
package de.quavario.studio;

import com.formdev.flatlaf.extras.FlatSVGIcon;
import de.quavario.analysis.EventsProcessing;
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
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.drtFromCsv.DrtLegsLayerManager;
import de.quavario.studio.drtFromCsv.EditorDialogDrt;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.transit.demand.TransitDemandAnalysisDialog;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogLegs;
import de.quavario.studio.tripsLegsFromCsv.EditorDialogTrips;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.EditorDialogFlowComparison;
import de.quavario.studio.tripsLegsFromCsv.diffZonesFlows.FlowComparisonManager;
import de.quavario.studio.xyt.XyTimePoint;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Acts as the map panel's selection listener and keeps references to the trips, legs,
 * flow-comparison and DRT dialogs. After the matching show call, the code checks each reference
 * for null before pushing the current selection into that dialog.
 */
public class QuavaRioGuiApp extends JFrame implements QuavaRioPanel.SelectionListener {
    private EditorDialogTrips tripsDialog;
    private EditorDialogLegs legsDialog;
    private EditorDialogFlowComparison flowComparisonTableDialog;
    private EditorDialogDrt drtDialog;
    private QuavaRioPanel networkPanel;
    /**
     * When this is non-null and non-empty, exportAllFiles writes straight into this directory and
     * never shows a chooser.
     */
    private String workingDirectory;
    /**
     * The only thing this field does here is gate the Network Demand Analysis Table case; that
     * case passes the network derived from the selection, not this field.
     */
    private Network network;

    /**
     * Collects the current map selection, works out which editors can show it, lets the user
     * choose when several apply, and opens the chosen one. Returns without action when nothing
     * suitable is selected or the choice dialog is closed.
     */
    void showSelectionInTableView() {
        // All sets are read up front from the same selection model, so the choices offered and the
        // data handed to the chosen editor come from one snapshot.
        SelectionModel sm = networkPanel.getSelectionModel();
        Set<Id<Person>> selectedPersons = sm.getSelectedPersonIdsFromPopulation();
        Set<Node> selectedNodes = sm.getSelectedNodes();
        Set<Link> selectedLinks = sm.getSelectedLinks();
        Set<PtStopFacility> selectedStops = sm.getSelectedStopFacilities();
        Set<PtLine> selectedLines = sm.getSelectedTransitLines();
        Set<PtRoute> selectedRoutes = sm.getSelectedTransitRoutes();
        Set<Facility> selectedFacilities = sm.getSelectedFacilities();
        Set<TripsLayerManager.TripZone> selectedZones = sm.getSelectedTripZones();
        Set<TripsLayerManager.TripFlow> selectedFlows = sm.getSelectedTripFlows();
        Set<PolygonLayerManager.PolygonFeature> selectedPolygons = sm.getSelectedPolygons();
        Set<Id<Vehicle>> selectedVehicleIds = sm.getSelectedVehicleIds();
        Set<TripsLayerManager.SimpleTrip> selectedTrips = sm.getSelectedTrips();
        Set<CountStation> selectedCounts = sm.getSelectedCounts();
        Set<XyTimePoint> selectedXyTimePoints = sm.getSelectedXyTimePoints();
        Set<AnnotationManager.Annotation> selectedAnnotations = sm.getSelectedAnnotations();
        Set<PtStopFacility> selectedDrtStops = sm.getSelectedDrtStops();
        // Only emptiness matters at this point; the DRT areas themselves are read again from the
        // model when the DRT Area Editor case runs.
        boolean isDrtAreaSelection = !sm.getSelectedDrtAreas().isEmpty();

        // Handle specific network links from the difference layer
        boolean hasComparisonLinks = false;
        // Selected links are split into those drawn from the comparison (difference) layer and
        // ordinary ones, because each kind leads to a different editor.
        boolean hasNormalLinks = false;
        if (networkPanel.getNetworkComparisonManager() != null && networkPanel.getNetworkComparisonManager().hasData()) {
            Network compNet = networkPanel.getNetworkComparisonManager().getComparisonNetwork();
            for (Link l : selectedLinks) {
                // This is an identity test, not an id match. A link counts as a comparison link
                // only if the comparison network stores that exact object under its id. For
                // example, base link "A" and comparison link "A" share an id but are different
                // objects, so selecting the base one sets hasNormalLinks.
                if (compNet.getLinks().get(l.getId()) == l) {
                    hasComparisonLinks = true;
                } else {
                    hasNormalLinks = true;
                }
            }
        } else {
            // Without loaded comparison data, every selected link is treated as an ordinary
            // network link.
            hasNormalLinks = !selectedLinks.isEmpty();
        }

        Set<LegsLayerManager.SimpleLeg> selectedCSVLegs = sm.getSelectedLegs();
        Set<LegsLayerManager.LegZone> selectedLegZones = sm.getSelectedLegZones();
        Set<LegsLayerManager.LegFlow> selectedLegFlows = sm.getSelectedLegFlows();
        Set<FlowComparisonManager.DiffZone> selectedDiffZones = sm.getSelectedFlowDiffZones();
        Set<FlowComparisonManager.DiffFlow> selectedDiffFlows = sm.getSelectedFlowDiffFlows();
        Set<DrtLegsLayerManager.DrtLeg> selectedDrtLegs = sm.getSelectedDrtLegs();
        Set<DrtLegsLayerManager.DrtZone> selectedDrtZones = sm.getSelectedDrtZones();
        Set<DrtLegsLayerManager.DrtFlow> selectedDrtFlows = sm.getSelectedDrtFlows();

        // Gathers the people inside the selected vehicles at the panel's current time, across all
        // loaded events runs. These ids feed the three Passengers/Drivers choices.
        Set<Id<Person>> vehiclePassengerIds = new HashSet<>();
        if (!selectedVehicleIds.isEmpty()) {
            double currentTime = networkPanel.getCurrentTime();
            for (EventsProcessing run : networkPanel.getEventsLayers()) {
                // Vehicle ids are read per run, so a vehicle is only looked up in the events run
                // it was selected from. Null results for vehicles with no occupancy info are
                // skipped.
                for (Id<Vehicle> vId : sm.getSelectedVehicleIds(run.getLayerId())) {
                    Set<Id<Person>> passengers = run.getPassengersInVehicleAtTime(vId, currentTime);
                    if (passengers != null) vehiclePassengerIds.addAll(passengers);
                }
            }
        }

        // Both sources are derived before the user chooses; the schedule is used by the transit
        // demand case and the network by the network demand case.
        Network sourceNetwork = sourceNetworkOf(selectedNodes, selectedLinks);
        TransitManager sourceSchedule = sourceScheduleOf(selectedStops, selectedLines, selectedRoutes);

        // The order of the adds below fixes the button order in the choice dialog. Each label must
        // match its iconMap key and switch case exactly, because the same string serves as key in
        // all three places.
        List<String> editorChoices = new ArrayList<>();
        if (!selectedPersons.isEmpty()) editorChoices.add("Population Editor");
        // Passenger-based population editing is only offered when some population is loaded;
        // otherwise the people found in vehicles could not be resolved to plans.
        if (!vehiclePassengerIds.isEmpty() && networkPanel.hasAnyPopulationData()) editorChoices.add("Population Editor (Passengers/Drivers)");

        if (!selectedStops.isEmpty() || !selectedLines.isEmpty() || !selectedRoutes.isEmpty()) {
            editorChoices.add("Transit Editor");
            // The demand table is only considered when transit elements are selected at all, and
            // only appears right after the Transit Editor entry.
            if (offersTransitDemandAnalysis(selectedStops, selectedLines, selectedRoutes)) {
                editorChoices.add("Transit Demand Analysis Table");
            }
        }
        // Links that belong only to the comparison layer do not offer the Network Editor; they
        // lead to the Network Comparison Table below.
        if (!selectedNodes.isEmpty() || hasNormalLinks) editorChoices.add("Network Editor");
        if (!selectedFacilities.isEmpty() || !selectedFacilities.isEmpty()) editorChoices.add("Facilities Editor");
        if (!selectedZones.isEmpty() || !selectedFlows.isEmpty())
            editorChoices.add("Trips Viewer (Trip Zones/OD Flows)");
        if (!selectedTrips.isEmpty())
            editorChoices.add("Trips Viewer (Trips)");
        if (!selectedPolygons.isEmpty()) editorChoices.add("Zones Viewer");
        // Like the population case, the passenger-based trips and legs viewers need loaded trips
        // or legs data to look people up in.
        if (!vehiclePassengerIds.isEmpty() && networkPanel.hasAnyTripsData()) editorChoices.add("Trips Viewer (Passengers/Drivers)");

        if (!selectedLegZones.isEmpty() || !selectedLegFlows.isEmpty())
            editorChoices.add("Legs Viewer (Leg Zones/OD Flows)");
        if (!selectedCSVLegs.isEmpty()) editorChoices.add("Legs Viewer (Legs)");
        if (!vehiclePassengerIds.isEmpty() && networkPanel.hasAnyLegsData()) editorChoices.add("Legs Viewer (Passengers/Drivers)");

        if (!selectedDrtZones.isEmpty() || !selectedDrtFlows.isEmpty())
            editorChoices.add("DRT Viewer (DRT Zones/OD Flows)");
        if (!selectedDrtLegs.isEmpty()) editorChoices.add("DRT Viewer (DRT Legs)");

        if (!selectedCounts.isEmpty()) editorChoices.add("Counts Editor");
        if (hasComparisonLinks) editorChoices.add("Network Comparison Table");
        if (!selectedDiffZones.isEmpty() || !selectedDiffFlows.isEmpty())
            editorChoices.add("Flow & Zone Comparison Table");
        // Stop and route diffs from a schedule comparison share one table, so either kind alone is
        // enough to offer it.
        if (!sm.getSelectedTransitStopDiffs().isEmpty() || !sm.getSelectedTransitRouteDiffs().isEmpty())
            editorChoices.add("Schedule Comparison Table");
        if (offersNetworkDemandAnalysis(selectedNodes, selectedLinks)) {
            editorChoices.add("Network Demand Analysis Table");
        }
        if (!selectedXyTimePoints.isEmpty()) {
            editorChoices.add("XY-Time Viewer");
        }
        if (!selectedAnnotations.isEmpty()) {
            editorChoices.add("Annotations Editor");
        }

        if (isDrtAreaSelection) editorChoices.add("DRT Area Editor");

        // DRT Stops Editor & Signal Editor
        if (!selectedDrtStops.isEmpty()) {
            editorChoices.add("DRT Stops Editor");
        }
        if (!sm.getSelectedSignals().isEmpty() || !sm.getSelectedSignalSystems().isEmpty()) {
            // Exactly one of the two signal labels is added: the events viewer when the signal
            // selection came from a run, otherwise the plan editor.
            editorChoices.add(sm.getSignalSelectionRun() != null
                    ? "Traffic Signals from Events" : "Traffic Signal Plans");
        }

        // With no applicable editor, the user gets an info message and nothing opens.
        if (editorChoices.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select persons, transit elements, nodes, links, trips, legs, etc. on the map to view them in the table.", "No Suitable Selection", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        String editorToOpen;
        // A single applicable editor opens directly without asking.
        if (editorChoices.size() == 1) {
            editorToOpen = editorChoices.get(0);
        } else {
            // The dialog is modal, so setVisible(true) further down blocks until a button disposes
            // it or the user closes the window.
            JDialog selectionDialog = new JDialog(this, "Choose Editor", true);
            selectionDialog.setLayout(new BorderLayout(10, 10));

            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
            mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

            JLabel titleLabel = new JLabel("Your selection contains multiple element types. Which editor would you like to open?");
            titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            mainPanel.add(titleLabel);
            mainPanel.add(Box.createRigidArea(new Dimension(0, 15)));

            // A one-element array lets the button lambdas record the choice, since a local they
            // capture must be effectively final. It stays null if the window is closed without a
            // click.
            String[] selectedEditorHolder = {null};

            // Icon file per editor label. A label missing from this map gets a null icon, and its
            // button shows text only.
            Map<String, String> iconMap = new HashMap<>();
            iconMap.put("Population Editor", "add_plan.svg");
            iconMap.put("Population Editor (Passengers/Drivers)", "add_plan.svg");
            iconMap.put("Transit Editor", "add_route.svg");
            iconMap.put("Transit Demand Analysis Table", "transit_demand.svg");
            iconMap.put("Network Editor", "add_link.svg");
            iconMap.put("Facilities Editor", "add_facility.svg");
            iconMap.put("Counts Editor", "add_count.svg");

            iconMap.put("Trips Viewer (Trip Zones/OD Flows)", "tripsCSV.svg");
            iconMap.put("Trips Viewer (Passengers/Drivers)", "tripsCSV.svg");
            iconMap.put("Trips Viewer (Trips)", "tripsCSV.svg");

            iconMap.put("Legs Viewer (Leg Zones/OD Flows)", "tripsCSV.svg");
            iconMap.put("Legs Viewer (Legs)", "tripsCSV.svg");
            iconMap.put("Legs Viewer (Passengers/Drivers)", "tripsCSV.svg");

            iconMap.put("DRT Viewer (DRT Zones/OD Flows)", "tripsCSV.svg");
            iconMap.put("DRT Viewer (DRT Legs)", "tripsCSV.svg");

            iconMap.put("Zones Viewer", "polygons.svg");
            iconMap.put("Network Comparison Table", "diff_map.svg");
            iconMap.put("Flow & Zone Comparison Table", "diff_trips_legs.svg");
            iconMap.put("Schedule Comparison Table", "diff_transit.svg");
            iconMap.put("Network Demand Analysis Table", "sum_map.svg");
            iconMap.put("XY-Time Viewer", "xyGrid.svg");
            iconMap.put("Annotations Editor", "annotation_comment.svg");
            iconMap.put("DRT Area Editor", "polygon_drt.svg");
            iconMap.put("DRT Stops Editor", "stop_drt.svg");
            iconMap.put("Traffic Signal Plans", "add_signal.svg");
            iconMap.put("Traffic Signals from Events", "add_signal.svg");

            for (String editorName : editorChoices) {
                String iconName = iconMap.get(editorName);
                FlatSVGIcon icon = null;
                if (iconName != null) {
                    // Icons are loaded from the logos/ resource folder and scaled to 24 by 24
                    // pixels.
                    icon = new FlatSVGIcon("logos/" + iconName, 24, 24);
                }
                JButton button = new JButton(editorName, icon);
                button.setHorizontalAlignment(SwingConstants.LEFT);
                button.setAlignmentX(Component.CENTER_ALIGNMENT);
                // BoxLayout on the Y axis stretches components up to their maximum size, so this
                // cap keeps the buttons at a uniform width instead of filling the dialog.
                button.setMaximumSize(new Dimension(300, 40));
                button.addActionListener(e -> {
                    selectedEditorHolder[0] = editorName;
                    selectionDialog.dispose();
                });
                mainPanel.add(button);
                mainPanel.add(Box.createRigidArea(new Dimension(0, 5)));
            }
            selectionDialog.add(mainPanel, BorderLayout.CENTER);
            selectionDialog.pack();
            selectionDialog.setLocationRelativeTo(this);
            selectionDialog.setVisible(true);

            // This runs only after the modal dialog has closed, so the holder already holds the
            // clicked label or null.
            editorToOpen = selectedEditorHolder[0];
        }

        // Null here means the choice dialog was dismissed without a selection.
        if (editorToOpen == null) {
            return;
        }

        switch (editorToOpen) {
            case "Population Editor":
                // Selected plan activities and plan legs are merged into one list, so the editor
                // receives every selected plan element alongside the selected persons.
                Set<PlanElementId> selectedPlanActivities = sm.getSelectedPlanActivities();
                Set<PlanElementId> selectedPlanLegs = sm.getSelectedPlanLegs();
                List<PlanElementId> allSelectedElements = new ArrayList<>();
                allSelectedElements.addAll(selectedPlanActivities);
                allSelectedElements.addAll(selectedPlanLegs);
                showPopulationEditorDialog(sm.getSelectedPersonsFromPopulation(), allSelectedElements);
                break;
            case "Population Editor (Passengers/Drivers)":
                // People found in vehicles are turned into person references and opened with no
                // preselected plan elements.
                showPopulationEditorDialog(personRefsOf(vehiclePassengerIds), new ArrayList<>());
                break;
            case "DRT Stops Editor":
                showDrtStopsEditorDialog(new ArrayList<>(selectedDrtStops));
                break;
            case "Traffic Signal Plans":
                showSignalsEditor(sm.getSelectedSignals(), sm.getSelectedSignalSystems());
                break;
            case "Traffic Signals from Events":
                showSignalRunViewer(runForSignalSelection(),
                        sm.getSelectedSignals(), sm.getSelectedSignalSystems());
                break;
            case "Transit Editor":
                showTransitEditorDialog(new ArrayList<>(selectedStops), new ArrayList<>(selectedLines));
                break;
            case "Transit Demand Analysis Table":
                // The demand dialog opens only when a transit schedule is loaded. Its selection is
                // synced from the map only if the show call returned a dialog.
                if (networkPanel.getTransitManager() != null) {
                    TransitDemandAnalysisDialog dialog = showTransitDemandAnalysisDialog(sourceSchedule);
                    if (dialog != null) {
                        dialog.updateSelectionFromMap();
                    }
                }
                break;
            case "Network Editor":
                showNetworkEditorDialog(new ArrayList<>(selectedNodes), new ArrayList<>(selectedLinks));
                break;
            case "Facilities Editor":
                showFacilitiesEditorDialog(new ArrayList<>(selectedFacilities));
                break;
            case "Trips Viewer (Trip Zones/OD Flows)":
                // The trips dialog is opened without a trip list, and the zones and flows are
                // pushed into it afterwards, provided the show call left a dialog behind.
                showTripsEditorDialog(null);
                if (tripsDialog != null && (!selectedZones.isEmpty() || !selectedFlows.isEmpty())) {
                    tripsDialog.setSelectedTrips(new ArrayList<>(selectedZones), new ArrayList<>(selectedFlows));
                }
                break;
            case "Trips Viewer (Trips)":
                showTripsEditorDialog(new ArrayList<>(selectedTrips));
                break;
            case "Trips Viewer (Passengers/Drivers)":
                List<TripsLayerManager.SimpleTrip> paxTrips = new ArrayList<>();
                for (TripsLayerManager tripsLayer : networkPanel.getTripsLayers()) {
                    // Passenger trips are collected from every loaded trips layer, so one person
                    // can contribute trips from several layers.
                    paxTrips.addAll(tripsLayer.findTripsByPersonIds(vehiclePassengerIds));
                }
                showTripsEditorDialog(paxTrips);
                break;

            case "Legs Viewer (Leg Zones/OD Flows)":
                showLegsEditorDialog(null);
                if (legsDialog != null && (!selectedLegZones.isEmpty() || !selectedLegFlows.isEmpty())) {
                    legsDialog.setSelectedLegs(new ArrayList<>(selectedLegZones), new ArrayList<>(selectedLegFlows));
                }
                break;
            case "Legs Viewer (Legs)":
                showLegsEditorDialog(new ArrayList<>(selectedCSVLegs));
                break;
            case "DRT Viewer (DRT Zones/OD Flows)":
                showDrtEditorDialog(null);
                // Unlike the trips and legs cases, both DRT cases push the selection without
                // checking for emptiness, so empty lists are passed as they are.
                if (drtDialog != null) {
                    drtDialog.setSelectedZonesAndFlows(new ArrayList<>(selectedDrtZones), new ArrayList<>(selectedDrtFlows));
                }
                break;
            case "DRT Viewer (DRT Legs)":
                showDrtEditorDialog(null);
                if (drtDialog != null) {
                    drtDialog.setSelectedRawLegs(new ArrayList<>(selectedDrtLegs));
                }
                break;
            case "Legs Viewer (Passengers/Drivers)":
                List<LegsLayerManager.SimpleLeg> paxLegs = new ArrayList<>();
                for (LegsLayerManager legsLayer : networkPanel.getLegsLayers()) {
                    paxLegs.addAll(legsLayer.findLegsByPersonIds(vehiclePassengerIds));
                }
                showLegsEditorDialog(paxLegs);
                break;
            case "Zones Viewer":
                // Selected polygons are grouped by the layer they belong to before the zones
                // viewer opens.
                showPolygonsEditorDialog(networkPanel.getPolygonManager().groupSelectedByLayer(sm.getSelectedPolygons()));
                break;
            case "Counts Editor":
                showCountsEditorDialog(new ArrayList<>(selectedCounts));
                break;
            case "Network Comparison Table":
                // The comparison manager is non-null here, because this choice is only offered
                // when hasComparisonLinks was set. The same identity test is repeated, so only the
                // comparison-layer subset of the selected links is shown.
                Network cNet = networkPanel.getNetworkComparisonManager().getComparisonNetwork();
                List<Link> compLinks = new ArrayList<>();
                for (Link l : selectedLinks) {
                    if (cNet.getLinks().get(l.getId()) == l) compLinks.add(l);
                }
                showNetworkComparisonTableDialog(compLinks);
                break;
            case "Flow & Zone Comparison Table":
                // The table is tied to one comparison manager, taken from the first selected diff
                // zone or, failing that, the first diff flow. If the selection spans several
                // managers, the set's iteration order decides which one is used.
                FlowComparisonManager source = null;
                if (!selectedDiffZones.isEmpty()) source = selectedDiffZones.iterator().next().owner();
                if (source == null && !selectedDiffFlows.isEmpty())
                    source = selectedDiffFlows.iterator().next().owner();

                showFlowComparisonTableDialog(source);
                if (flowComparisonTableDialog != null) {
                    flowComparisonTableDialog.setSelected(selectedDiffZones, selectedDiffFlows);
                }
                break;
            case "Schedule Comparison Table":
                // Stop diffs and route diffs go into one list typed as Object, because the
                // comparison table takes both kinds together.
                List<Object> selectedDiffs = new ArrayList<>();
                selectedDiffs.addAll(sm.getSelectedTransitStopDiffs());
                selectedDiffs.addAll(sm.getSelectedTransitRouteDiffs());
                showTransitComparisonTableDialog(selectedDiffs);
                break;
            case "XY-Time Viewer":
                showXyTimeEditorDialog(new ArrayList<>(selectedXyTimePoints));
                break;
            case "Annotations Editor":
                showAnnotationsEditorDialog(new ArrayList<>(selectedAnnotations));
                break;
            case "DRT Area Editor":
                showDrtAreaEditorDialog(sm.getSelectedDrtAreas());
                break;
            case "Network Demand Analysis Table":
                if (network != null) {
                    // The analysis table receives ids rather than objects, together with the
                    // network the selection was traced to.
                    Set<Id<Node>> nodeIds = selectedNodes.stream().map(Node::getId).collect(java.util.stream.Collectors.toSet());
                    Set<Id<Link>> linkIds = selectedLinks.stream().map(Link::getId).collect(java.util.stream.Collectors.toSet());
                    showElementAnalysisTableDialog(nodeIds, linkIds, sourceNetwork);
                }
                break;
        }
    }

    // ===================================================================================
    // EXPORT LOGIC
    // ===================================================================================

    void exportAllFiles(boolean showDialog) {
        // Delegates to the two-flag overload with forceOverwrite false.
        exportAllFiles(showDialog, false);
    }

    /**
     * Resolves the export directory and hands it to exportAllFilesTo with no completion callback.
     */
    public void exportAllFiles(boolean showDialog, boolean forceOverwrite) {
        File directory = null;

        // An empty working directory string is treated the same as an unset one and leads to the
        // chooser.
        if (workingDirectory != null && !workingDirectory.isEmpty()) {
            directory = new File(workingDirectory);
        } else {
            JFileChooser fc = createFileChooser();
            fc.setDialogTitle("Export All Files");
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            // Cancelling the chooser ends the export before anything is written.
            if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
            directory = fc.getSelectedFile();
        }

        // The null callback means nobody is told when this export completes.
        exportAllFilesTo(directory, showDialog, forceOverwrite, null);
    }

    /**
     * Entry point for callers that already know the directory and want a completion callback. It
     * always exports with showDialog set to false.
     */
    public void exportAllFilesTo(File directory, boolean forceOverwrite, Consumer<Boolean> onDone) {
        exportAllFilesTo(directory, false, forceOverwrite, onDone);
    }
}
