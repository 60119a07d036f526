/*
 * Checks whether the current map selection can be cut or deleted, finds persons who depend on
 * facilities about to be deleted, and builds the message shown when selected elements could not be
 * deleted. Almost every check finds the layer that owns a selected element through the panel and
 * compares it by identity with the layer that is currently in edit mode. Elements of other layers
 * are never treated as deletable. DeletionAnalysisResult collects the direct selection, the
 * elements that are deleted along with it, and counts of elements skipped because their layer is
 * not in edit mode. notInEditModeMessage reads those counts and layer names to explain why nothing
 * was deleted.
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
import de.quavario.simInfra.signals.Signal;
import de.quavario.simInfra.signals.SignalSystem;
import de.quavario.studio.annotations.AnnotationManager;
import de.quavario.studio.drt.DrtAreaManager;
import de.quavario.studio.network.LinkDeletionDependencies;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.EditorDialogFacilities;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PersonRef;
import de.quavario.studio.population.PlanElementId;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.PolygonLayerManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.swing.JFrame;

public class QuavaRioGuiApp
        extends JFrame
        implements QuavaRioPanel.SelectionListener {

    /**
     * Supplies the selection model, the edit-mode layers and the element-to-layer lookups that
     * every check below relies on.
     */
    private QuavaRioPanel networkPanel;
    /**
     * Fallback network that editNetwork() returns when the edit network layer is missing or has no
     * network.
     */
    private Network network;

    /**
     * Accumulates one deletion pass: the selected* sets hold direct picks, the implicitly* and
     * affected sets hold elements pulled in by dependencies, and the counters and name sets record
     * what was skipped. Each getAll* helper returns a new set, so changing its result leaves these
     * fields untouched.
     */
    private static class DeletionAnalysisResult {
        // Basis-Infos
        LinkDeletionDependencies linkDependencies;
        final Set<Id<Node>> selectedNodeIds = new HashSet<>();
        final Set<Id<Link>> selectedLinkIds = new HashSet<>();
        final Set<Id<PtStopFacility>> selectedStopIds = new HashSet<>();
        final Set<Id<PtStopFacility>> selectedDrtStopIds = new HashSet<>();
        final Set<Id<PtLine>> selectedLineIds = new HashSet<>();
        final Set<Id<Person>> selectedPersonIds = new HashSet<>();
        final Map<PopulationManager, Set<Id<Person>>> dependentPersonsByPopulation = new LinkedHashMap<>();

        /**
         * Matches a population by its layer id, not by manager identity, so the person must be
         * listed under a population whose layer id equals ref.layerId(). Returns false when no
         * dependent persons were recorded.
         */
        boolean isDependent(PersonRef ref) {
            for (Map.Entry<PopulationManager, Set<Id<Person>>> entry : dependentPersonsByPopulation.entrySet()) {
                if (entry.getKey().getLayerId().equals(ref.layerId())
                        && entry.getValue().contains(ref.personId())) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Sums the set sizes per population, so a person id listed under two populations counts
         * twice.
         */
        int dependentPersonCount() {
            int count = 0;
            for (Set<Id<Person>> ids : dependentPersonsByPopulation.values()) {
                count += ids.size();
            }
            return count;
        }

        final Set<Id<Facility>> selectedFacilityIds = new HashSet<>();
        final Set<CountStation> selectedCounts = new HashSet<>();
        /**
         * Skip counters; notInEditModeMessage prints a line only for those above zero.
         */
        int countsSkippedNotInEditMode = 0;
        int facilitiesSkippedNotInEditMode = 0;
        int personsSkippedNotInEditMode = 0;
        int networkElementsSkippedNotInEditMode = 0;
        /** Names of the network layers whose Nodes/Links were selected but skipped because not in edit mode. */
        final Set<String> skippedNetworkLayerNames = new LinkedHashSet<>();
        int transitElementsSkippedNotInEditMode = 0;
        /**
         * Insertion-ordered and duplicate-free, so each skipped transit layer is named once, in
         * the order it was first recorded.
         */
        final Set<String> skippedTransitLayerNames = new LinkedHashSet<>();
        int drtStopsSkippedNotInEditMode = 0;
        final Set<String> skippedDrtStopsLayerNames = new LinkedHashSet<>();

        // Annotationen, DRT-Flächen, Polygone
        final Set<AnnotationManager.Annotation> selectedAnnotations = new HashSet<>();
        final Set<DrtAreaManager.DrtPolygon> drtAreasToDelete = new HashSet<>();
        final Set<PolygonLayerManager.PolygonFeature> polygonsToDelete = new HashSet<>();

        /**
         * Kept apart from selectedFacilityIds and not checked by isEmpty(), so facilities listed
         * only here do not make the result non-empty.
         */
        final Set<Facility> facilitiesToClearLinkId = new HashSet<>();

        // Sekundäre / implizite Löschungen
        final Set<Id<Link>> implicitlyDeletedLinkIds = new HashSet<>();
        /**
         * Both affectedLineIds and implicitlyDeletedLineIds feed getAllLinesToDelete, so a line
         * recorded in either one is deleted together with the selected lines.
         */
        final Set<Id<PtLine>> affectedLineIds = new HashSet<>();
        final Set<Id<PtLine>> implicitlyDeletedLineIds = new HashSet<>();
        final Set<CountStation> implicitlyDeletedCounts = new HashSet<>();
        // Implizit mitzulöschende Stops (Netzwerk-Layer) und DRT-Halte (DRT-Stops-Layer)
        final Set<Id<PtStopFacility>> implicitlyDeletedStopIds = new HashSet<>();
        final Set<Id<PtStopFacility>> implicitlyDeletedDrtStopIds = new HashSet<>();

        // ---------------------------------
        // Helper-Methoden: Tatsächliche Löschlisten
        // ---------------------------------
        Set<Id<Link>> getAllLinksToDelete() {
            // Starting from a copy of selectedLinkIds and adding the implicit ids leaves each id
            // only once, even when a link appears in both sets.
            Set<Id<Link>> all = new HashSet<>(selectedLinkIds);
            all.addAll(implicitlyDeletedLinkIds);
            return all;
        }

        Set<CountStation> getAllCountsToDelete() {
            Set<CountStation> all = new HashSet<>(selectedCounts);
            all.addAll(implicitlyDeletedCounts);
            return all;
        }

        /** All stop ids to delete (selected + implicitly deleted). */
        Set<Id<PtStopFacility>> getAllStopIdsToDelete() {
            Set<Id<PtStopFacility>> all = new HashSet<>(selectedStopIds);
            all.addAll(implicitlyDeletedStopIds);
            return all;
        }

        /** All DRT stop ids to delete (selected + implicitly deleted). */
        Set<Id<PtStopFacility>> getAllDrtStopIdsToDelete() {
            Set<Id<PtStopFacility>> all = new HashSet<>(selectedDrtStopIds);
            all.addAll(implicitlyDeletedDrtStopIds);
            return all;
        }

        Set<Id<PtLine>> getAllLinesToDelete() {
            Set<Id<PtLine>> all = new HashSet<>(selectedLineIds);
            all.addAll(affectedLineIds);
            all.addAll(implicitlyDeletedLineIds);
            return all;
        }

        /**
         * Looks only at direct selections; a result that holds only implicit deletions or only
         * skip counts still reports empty.
         */
        boolean isEmpty() {
            return selectedNodeIds.isEmpty() && selectedLinkIds.isEmpty() &&
                    selectedStopIds.isEmpty() && selectedLineIds.isEmpty() &&
                    selectedDrtStopIds.isEmpty() && selectedPersonIds.isEmpty() &&
                    selectedFacilityIds.isEmpty() && selectedCounts.isEmpty() &&
                    selectedAnnotations.isEmpty() && drtAreasToDelete.isEmpty() &&
                    polygonsToDelete.isEmpty();
        }
    }

    /**
     * Welche Personen haengen von Facilities ab, die geloescht werden sollen?
     */
    Map<PopulationManager, List<Person>> personsDependingOnFacilitiesBeingDeleted(SelectionModel sm) {
        // Returns an empty map early when no facilities are selected. Otherwise it keeps only
        // facilities of the edit facilities layer and asks EditorDialogFacilities which persons,
        // per population, use them. Persons already selected are dropped, and populations with
        // nobody left are omitted, so an empty result means no extra persons are affected.
        Map<PopulationManager, List<Person>> byPopulation = new LinkedHashMap<>();
        Set<Facility> selectedFacilities = sm.getSelectedFacilities();
        if (selectedFacilities.isEmpty()) return byPopulation;

        FacilitiesManager editFacilitiesLayer = this.networkPanel.getEditFacilitiesLayer();
        // Only facilities of the layer in edit mode are deleted, so only persons
        // depending on those are reported.
        Set<Id<Facility>> facIdsBeingDeleted = selectedFacilities.stream()
                .filter(f -> this.networkPanel.getFacilitiesLayerFor(f) == editFacilitiesLayer)
                .map(Facility::getId)
                .collect(Collectors.toSet());
        // Persons already selected are assumed to be deleted with the selection, so they are not
        // reported as dependent.
        Set<PersonRef> alreadySelected = sm.getSelectedPersonsFromPopulation();

        // Abhaengige Personen je Population sammeln.
        for (Map.Entry<PopulationManager, List<Person>> entry : EditorDialogFacilities.personsUsingFacilities(networkPanel, editFacilitiesLayer, facIdsBeingDeleted).entrySet()) {
            List<Person> newlyAffected = new ArrayList<>();
            for (Person p : entry.getValue()) {
                // Wenn die Person bereits Teil der aktuellen Selektion ist, ist alles gut.
                if (alreadySelected.contains(new PersonRef(entry.getKey().getLayerId(), p.getId()))) continue;
                newlyAffected.add(p);
            }
            // Adding only non-empty lists keeps the key set equal to the populations that actually
            // need attention.
            if (!newlyAffected.isEmpty()) {
                byPopulation.put(entry.getKey(), newlyAffected);
            }
        }
        return byPopulation;
    }



    /**
     * Returns the network of the Edit network layer, or the loaded base network
     * when the Edit network layer has no network.
     */
    private Network editNetwork() {
        NetworkLayer layer = networkPanel.getEditNetworkLayer();
        // Both the layer and its network must be non-null. Otherwise, for example when no network
        // layer is in edit mode, the loaded base network is used.
        return (layer != null && layer.getNetwork() != null) ? layer.getNetwork() : this.network;
    }


    /** True when the selection contains nodes/links of the edit network and no link
     * that belongs to the loaded comparison network. */
    boolean canCutSelection() {
        // Both conditions must hold. A selection that mixes edit-network nodes with a
        // comparison-network link is not cuttable.
        return hasCuttableSelection() && !selectionContainsComparisonLinks();
    }

    private boolean selectionContainsComparisonLinks() {
        // Without a comparison manager, or before it holds data, no link can belong to the
        // comparison network, so the check ends with false.
        if (networkPanel.getNetworkComparisonManager() == null
                || !networkPanel.getNetworkComparisonManager().hasData()) return false;
        Network compNet = networkPanel.getNetworkComparisonManager().getComparisonNetwork();
        for (Link l : networkPanel.getSelectionModel().getSelectedLinks()) {
            // The link must be the very object stored in the comparison network under its id. A
            // link with the same id taken from another network does not match.
            if (compNet.getLinks().get(l.getId()) == l) return true;
        }
        return false;
    }

    private boolean hasCuttableSelection() {
        NetworkLayer editLayer = networkPanel.getEditNetworkLayer();
        Network editNetwork = (editLayer != null) ? editLayer.getNetwork() : null;
        // Unlike editNetwork(), there is no fallback to the base network here. Without an edit
        // layer network, nothing can be cut.
        if (editNetwork == null) return false;
        SelectionModel sm = networkPanel.getSelectionModel();
        for (Node node : sm.getSelectedNodes()) {
            // The identity check means a node from another layer that shares an id with an
            // edit-network node does not count.
            if (editNetwork.getNodes().get(node.getId()) == node) return true;
        }
        for (Link link : sm.getSelectedLinks()) {
            if (editNetwork.getLinks().get(link.getId()) == link) return true;
        }
        return false;
    }


    /**
     * Returns true at the first selected element that could be deleted. Annotations, DRT areas and
     * polygons count whatever their layer; every other kind counts only when its owning layer is
     * the layer in edit mode.
     */
    private boolean hasDeletableSelection() {
        SelectionModel sm = networkPanel.getSelectionModel();
        if (!sm.getSelectedAnnotations().isEmpty()) return true;
        if (!sm.getSelectedDrtAreas().isEmpty()) return true;
        if (!sm.getSelectedPolygons().isEmpty()) return true;
        // Signale nur prüfen, wenn keine Signal-Selektion läuft
        if (sm.getSignalSelectionRun() == null) {
            for (Signal signal : sm.getSelectedSignals()) {
                if (networkPanel.networkLayerOfSignal(signal) == networkPanel.getEditNetworkLayer()) return true;
            }
            for (SignalSystem system : sm.getSelectedSignalSystems()) {
                if (networkPanel.networkLayerOfSignalSystem(system) == networkPanel.getEditNetworkLayer()) return true;
            }
        }
// Handelt es sich um Stops aus dem DRT-Stops-Manager?
        for (PtStopFacility drtStop :  sm.getSelectedDrtStops()) {
            if (this.networkPanel.getDrtStopsLayerFor(drtStop) == this.networkPanel.getEditDrtStopsLayer()) return true;
        }

        // Stops, lines and routes are all compared against this single edit transit layer, fetched
        // once.
        TransitManager editTransitLayer = this.networkPanel.getEditTransitLayer();
        for (PtStopFacility stop :  sm.getSelectedStopFacilities()) {
            if (this.networkPanel.getTransitLayerForStop(stop) == editTransitLayer) return true;
        }
        for (PtLine line :  sm.getSelectedTransitLines()) {
            if (this.networkPanel.getTransitLayerForLine(line) == editTransitLayer) return true;
        }
        for (PtRoute route :  sm.getSelectedTransitRoutes()) {
            if (this.networkPanel.getTransitLayerForRoute(route) == editTransitLayer) return true;
        }
        PopulationManager editPopulationLayer = this.networkPanel.getEditPopulationLayer();
        // Without an edit population layer, selected activities, legs and persons never count.
        // With one, they are matched by layer id equality rather than identity.
        if (editPopulationLayer != null) {
            for (PlanElementId id : sm.getSelectedPlanActivities()) {
                if (editPopulationLayer.getLayerId().equals(id.layerId())) return true;
            }
            for (PlanElementId id : sm.getSelectedPlanLegs()) {
                if (editPopulationLayer.getLayerId().equals(id.layerId())) return true;
            }
            for (PersonRef ref : sm.getSelectedPersonsFromPopulation()) {
                if (editPopulationLayer.getLayerId().equals(ref.layerId())) return true;
            }
        }

        // Network and facility elements come last, so an earlier match above already ends the
        // scan.
        NetworkLayer editNetworkLayer = this.networkPanel.getEditNetworkLayer();
        for (Node node : sm.getSelectedNodes()) {
            if (this.networkPanel.getNetworkLayerForNode(node) == editNetworkLayer) return true;
        }
        for (Link link : sm.getSelectedLinks()) {
            if (this.networkPanel.getNetworkLayerForLink(link) == editNetworkLayer) return true;
        }
        for (Facility facility : sm.getSelectedFacilities()) {
            if (this.networkPanel.getFacilitiesLayerFor(facility) == this.networkPanel.getEditFacilitiesLayer()) return true;
        }
        for (CountStation count :  sm.getSelectedCounts()) {
            if (this.networkPanel.getCountsLayerFor(count) == this.networkPanel.getEditCountsLayer()) return true;
        }
        return false;
    }

    // ---------- "not in edit mode" skip message -------------------

    private static String namedNetworkLayers(Set<String> names) {
        // An empty set gives a generic phrase. Otherwise names are quoted, joined by commas and
        // given a singular or plural prefix; {"base","edit"} becomes "network layers 'base',
        // 'edit'".
        if (names.isEmpty()) return "a network that is not in edit mode";
        String quoted = names.stream().map(n -> "'" + n + "'").collect(Collectors.joining(", "));
        return (names.size() == 1 ? "network layer " : "network layers ") + quoted;
    }

    private static String namedTransitLayers(Set<String> names) {
        // Same format as namedNetworkLayers, with transit wording.
        if (names.isEmpty()) return "a schedule that is not in edit mode";
        String quoted = names.stream().map(n -> "'" + n + "'").collect(Collectors.joining(", "));
        return (names.size() == 1 ? "transit layer " : "transit layers ") + quoted;
    }

    private static String namedDrtStopsLayers(Set<String> names) {
        // Same format as namedNetworkLayers, with DRT stops wording.
        if (names.isEmpty()) return "a DRT stops layer that is not in edit mode";
        String quoted = names.stream().map(n -> "'" + n + "'").collect(Collectors.joining(", "));
        return (names.size() == 1 ? "DRT stops layer " : "DRT stops layers ") + quoted;
    }

    private static String notInEditModeMessage(DeletionAnalysisResult result) {
        // The header and the closing hint are always present, so the text is built even when every
        // counter is zero; the bullets only appear for counters above zero.
        StringBuilder sb = new StringBuilder("Nothing was deleted.\n\n");
        if (result.networkElementsSkippedNotInEditMode > 0) {
            // Example: 3 skipped elements with names {"edit"} give "- 3 selected node(s)/link(s)
            // belong to network layer 'edit'."
            sb.append("- ").append(result.networkElementsSkippedNotInEditMode)
                    .append(" selected node(s)/link(s) belong to ")
                    .append(namedNetworkLayers(result.skippedNetworkLayerNames)).append(".\n");
        }
        if (result.transitElementsSkippedNotInEditMode > 0) {
            sb.append("- ").append(result.transitElementsSkippedNotInEditMode)
                    .append(" selected transit stop(s)/line(s)/route(s) belong to ")
                    .append(namedTransitLayers(result.skippedTransitLayerNames)).append(".\n");
        }
        if (result.drtStopsSkippedNotInEditMode > 0) {
            sb.append("- ").append(result.drtStopsSkippedNotInEditMode)
                    .append(" selected DRT stop(s) belong to ")
                    .append(namedDrtStopsLayers(result.skippedDrtStopsLayerNames)).append(".\n");
        }
        // Facilities, counts and persons have no layer-name sets, so their lines name no layer.
        if (result.facilitiesSkippedNotInEditMode > 0) {
            sb.append("- ").append(result.facilitiesSkippedNotInEditMode)
                    .append(" selected facility/facilities belong to a facilities layer that is not in edit mode.\n");
        }
        if (result.countsSkippedNotInEditMode > 0) {
            sb.append("- ").append(result.countsSkippedNotInEditMode)
                    .append(" selected count station(s) belong to a counts layer that is not in edit mode.\n");
        }
        if (result.personsSkippedNotInEditMode > 0) {
            sb.append("- ").append(result.personsSkippedNotInEditMode)
                    .append(" selected person(s) belong to a population that is not in edit mode.\n");
        }
        // The final hint is appended after all bullets, in fixed order: network, transit, DRT,
        // facilities, counts, persons.
        sb.append("\nSwitch the pencil icon of that layer on to edit it, then delete again.");
        return sb.toString();
    }

}
