package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.countstations.CountMeasurement;
import de.quavario.simInfra.countstations.CountStation;
import de.quavario.simInfra.drt.DrtFleet;
import de.quavario.simInfra.drt.DrtVehicle;
import de.quavario.simInfra.network.Link;
import de.quavario.simInfra.population.Households;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.crs.LayerCrsService;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.drt.DrtVehiclesManager;
import de.quavario.studio.drt.EditorDialogDrtVehicles;
import de.quavario.studio.network.NetworkChangeEventsSet;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.tripsLegsFromCsv.LegsLayerManager;
import de.quavario.studio.tripsLegsFromCsv.PersonsCsvManager;
import de.quavario.studio.tripsLegsFromCsv.TripsLayerManager;
import de.quavario.studio.vehicles.EditorDialogVehicles;
import de.quavario.studio.vehicles.VehiclesManager;
import de.quavario.studio.xyt.XyTimeManager;
import java.awt.Window;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import javax.swing.SwingUtilities;

public class UndoRedoManager {
    private final QuavaRioGuiApp app;
    private final QuavaRioPanel panel;

    /** A recorded step that can put the previous state back. */
    private interface UndoableAction {
        void restore() throws Exception;
    }

    /** Reference to a {@link CountsManager} layer by its layer id. Resolves lazily via
     *  the {@link QuavaRioPanel}. */
    private final class CountsLayerRef {
        private final String layerId;

        /**
         * The layer id is captured now, while the station is still inside its layer; if no layer
         * holds it, the id is null and get resolves it later.
         */
        CountsLayerRef(CountStation station) {
            CountsManager layer = panel.getCountsLayerFor(station);
            this.layerId = layer != null ? layer.getLayerId() : null;
        }

        CountsLayerRef(String layerId) {
            this.layerId = layerId;
        }

        String id() {
            return layerId;
        }

        /**
         * Resolves the layer fresh each time, so a layer that was removed and re-inserted is still
         * found as long as its id is unchanged.
         */
        CountsManager get() {
            return countsLayerFromId(layerId);
        }
    }

    /** Serialized per-layer state of the project. */
    private static class Snapshot {
        Map<String, byte[]> networkDataPerLayer;
        Map<String, byte[]> scheduleDataPerLayer;
        Map<String, byte[]> vehicleDataPerLayer;
        Map<String, byte[]> populationDataPerLayer;
        Map<String, byte[]> facilitiesDataPerLayer;
        Map<String, byte[]> countsDataPerLayer;
        Map<String, byte[]> drtStopsDataPerLayer;
        Map<String, byte[]> xyTimeDataPerLayer;
        Map<String, byte[]> standaloneVehiclesPerLayer;
        Map<String, Households> householdsPerLayer;
        Map<String, NetworkChangeEventsSet> changeEventsPerLayer;
        Map<String, SignalsData> signalsPerLayer;
    }

    private class TransitLayerAddedAction implements UndoableAction {
        final TransitManager layer;
        final int index;
        final String previousEditLayerId;
        TransitLayerAddedAction(TransitManager layer, int index, String previousEditLayerId) { this.layer = layer; this.index = index; this.previousEditLayerId = previousEditLayerId; }
        @Override
        public void restore() {
            // The added layer is removed first, then the previous edit layer is looked up by id;
            // if that layer is gone too, the edit layer is left as the panel set it on removal.
            panel.removeTransitLayer(layer);
            TransitManager previous = previousEditLayerId != null ? panel.getTransitLayerById(previousEditLayerId) : null;
            if (previous != null) {
                panel.setEditTransitLayer(previous);
            }
            // Listeners are told the edit layer changed even if no previous layer was restored,
            // because removal alone may have changed it.
            app.onEditTransitLayerChanged();
        }
    }
    private class NetworkLayerAddedAction implements UndoableAction {
        final NetworkLayer layer;
        final int index;
        final String previousEditLayerId;
        NetworkLayerAddedAction(NetworkLayer layer, int index, String previousEditLayerId) { this.layer = layer; this.index = index; this.previousEditLayerId = previousEditLayerId; }
        @Override
        public void restore() {
            panel.removeNetworkLayer(layer);
            NetworkLayer previous = previousEditLayerId != null ? panel.getNetworkLayerById(previousEditLayerId) : null;
            if (previous != null) {
                panel.setEditNetworkLayer(previous);
            }
            app.onEditNetworkLayerChanged();
        }
    }
    private class NetworkLayerRemovedAction implements UndoableAction {
        final NetworkLayer layer;
        final int index;
        final String editLayerIdAfterwards;
        NetworkLayerRemovedAction(NetworkLayer layer, int index, String editLayerIdAfterwards) { this.layer = layer; this.index = index; this.editLayerIdAfterwards = editLayerIdAfterwards; }
        @Override
        public void restore() { panel.insertNetworkLayer(layer, index); panel.setEditNetworkLayer(layer); app.onEditNetworkLayerChanged(); }
    }
    private class TransitLayerRemovedAction implements UndoableAction {
        final TransitManager layer;
        final int index;
        final String editLayerIdAfterwards;
        TransitLayerRemovedAction(TransitManager layer, int index, String editLayerIdAfterwards) { this.layer = layer; this.index = index; this.editLayerIdAfterwards = editLayerIdAfterwards; }
        @Override
        public void restore() { panel.insertTransitLayer(layer, index); panel.setEditTransitLayer(layer); app.onEditTransitLayerChanged(); }
    }
    private class PopulationLayerAddedAction implements UndoableAction {
        final PopulationManager layer;
        final int index;
        final String previousEditLayerId;
        PopulationLayerAddedAction(PopulationManager layer, int index, String previousEditLayerId) { this.layer = layer; this.index = index; this.previousEditLayerId = previousEditLayerId; }
        /**
         * Unlike the network and transit actions, this sends no app-level change notice after
         * switching the edit layer.
         */
        @Override public void restore() { panel.removePopulationLayer(layer); PopulationManager previous = previousEditLayerId != null ? panel.getPopulationLayerById(previousEditLayerId) : null; if (previous != null) panel.setEditPopulationLayer(previous); }
    }
    private class PopulationLayerRemovedAction implements UndoableAction {
        final PopulationManager layer;
        final int index;
        final String editLayerIdAfterwards;
        PopulationLayerRemovedAction(PopulationManager layer, int index, String editLayerIdAfterwards) { this.layer = layer; this.index = index; this.editLayerIdAfterwards = editLayerIdAfterwards; }
        @Override public void restore() { panel.insertPopulationLayer(layer, index); panel.setEditPopulationLayer(layer); }
    }
    private class VehiclesLayerAddedAction implements UndoableAction {
        final VehiclesManager layer;
        final int index;
        final String previousLoadTargetId;
        VehiclesLayerAddedAction(VehiclesManager layer, int index, String previousLoadTargetId) { this.layer = layer; this.index = index; this.previousLoadTargetId = previousLoadTargetId; }
        /**
         * For vehicles, persons, trips and legs the "previous" id names the load target, which is
         * set through the matching set-manager call rather than an edit-layer setter.
         */
        @Override public void restore() { panel.removeVehiclesLayer(layer); VehiclesManager previous = previousLoadTargetId != null ? panel.getVehiclesLayerById(previousLoadTargetId) : null; if (previous != null) panel.setVehiclesManager(previous); }
    }
    private class VehiclesLayerRemovedAction implements UndoableAction {
        final VehiclesManager layer;
        final int index;
        final String loadTargetIdAfterwards;
        VehiclesLayerRemovedAction(VehiclesManager layer, int index, String loadTargetIdAfterwards) { this.layer = layer; this.index = index; this.loadTargetIdAfterwards = loadTargetIdAfterwards; }
        @Override public void restore() { panel.insertVehiclesLayer(layer, index); panel.setVehiclesManager(layer); }
    }
    private class PersonsCsvLayerAddedAction implements UndoableAction {
        final PersonsCsvManager layer;
        final int index;
        final String previousLoadTargetId;
        PersonsCsvLayerAddedAction(PersonsCsvManager layer, int index, String previousLoadTargetId) { this.layer = layer; this.index = index; this.previousLoadTargetId = previousLoadTargetId; }
        @Override public void restore() { panel.removePersonsCsvLayer(layer); PersonsCsvManager previous = previousLoadTargetId != null ? panel.getPersonsCsvLayerById(previousLoadTargetId) : null; if (previous != null) panel.setPersonsCsvManager(previous); }
    }
    private class PersonsCsvLayerRemovedAction implements UndoableAction {
        final PersonsCsvManager layer;
        final int index;
        final String loadTargetIdAfterwards;
        PersonsCsvLayerRemovedAction(PersonsCsvManager layer, int index, String loadTargetIdAfterwards) { this.layer = layer; this.index = index; this.loadTargetIdAfterwards = loadTargetIdAfterwards; }
        @Override public void restore() { panel.insertPersonsCsvLayer(layer, index); panel.setPersonsCsvManager(layer); }
    }
    private class TripsLayerAddedAction implements UndoableAction {
        final TripsLayerManager layer;
        final int index;
        final String previousLoadTargetId;
        TripsLayerAddedAction(TripsLayerManager layer, int index, String previousLoadTargetId) { this.layer = layer; this.index = index; this.previousLoadTargetId = previousLoadTargetId; }
        @Override public void restore() { panel.removeTripsLayer(layer); TripsLayerManager previous = previousLoadTargetId != null ? panel.getTripsLayerById(previousLoadTargetId) : null; if (previous != null) panel.setTripsLayerManager(previous); }
    }
    private class TripsLayerRemovedAction implements UndoableAction {
        final TripsLayerManager layer;
        final int index;
        final String loadTargetIdAfterwards;
        TripsLayerRemovedAction(TripsLayerManager layer, int index, String loadTargetIdAfterwards) { this.layer = layer; this.index = index; this.loadTargetIdAfterwards = loadTargetIdAfterwards; }
        @Override public void restore() { panel.insertTripsLayer(layer, index); panel.setTripsLayerManager(layer); }
    }
    private class LegsLayerAddedAction implements UndoableAction {
        final LegsLayerManager layer;
        final int index;
        final String previousLoadTargetId;
        LegsLayerAddedAction(LegsLayerManager layer, int index, String previousLoadTargetId) { this.layer = layer; this.index = index; this.previousLoadTargetId = previousLoadTargetId; }
        @Override public void restore() { panel.removeLegsLayer(layer); LegsLayerManager previous = previousLoadTargetId != null ? panel.getLegsLayerById(previousLoadTargetId) : null; if (previous != null) panel.setLegsLayerManager(previous); }
    }
    private class LegsLayerRemovedAction implements UndoableAction {
        final LegsLayerManager layer;
        final int index;
        final String loadTargetIdAfterwards;
        LegsLayerRemovedAction(LegsLayerManager layer, int index, String loadTargetIdAfterwards) { this.layer = layer; this.index = index; this.loadTargetIdAfterwards = loadTargetIdAfterwards; }
        @Override public void restore() { panel.insertLegsLayer(layer, index); panel.setLegsLayerManager(layer); }
    }
    private class EventsLayerAddedAction implements UndoableAction {
        final EventsProcessing layer;
        final int index;
        final String previousEditLayerId;
        EventsLayerAddedAction(EventsProcessing layer, int index, String previousEditLayerId) { this.layer = layer; this.index = index; this.previousEditLayerId = previousEditLayerId; }
        @Override public void restore() { panel.removeEventsLayer(layer); EventsProcessing previous = previousEditLayerId != null ? panel.getEventsLayerById(previousEditLayerId) : null; if (previous != null) { panel.setEditEventsLayer(previous); } }
    }
    private class EventsLayerRemovedAction implements UndoableAction {
        final EventsProcessing layer;
        final int index;
        final String editLayerIdAfterwards;
        EventsLayerRemovedAction(EventsProcessing layer, int index, String editLayerIdAfterwards) { this.layer = layer; this.index = index; this.editLayerIdAfterwards = editLayerIdAfterwards; }
        @Override public void restore() { panel.insertEventsLayer(layer, index); panel.setEditEventsLayer(layer); }
    }
    private class XyTimeLayerAddedAction implements UndoableAction {
        final XyTimeManager layer;
        final int index;
        final String previousEditLayerId;
        XyTimeLayerAddedAction(XyTimeManager layer, int index, String previousEditLayerId) { this.layer = layer; this.index = index; this.previousEditLayerId = previousEditLayerId; }
        /**
         * XY-time layers have a default layer instead of an edit layer; the previous default is
         * restored only if it still exists.
         */
        @Override public void restore() { panel.removeXyTimeLayer(layer); XyTimeManager previous = previousEditLayerId != null ? panel.getXyTimeLayerById(previousEditLayerId) : null; if (previous != null) { panel.setDefaultXyTimeLayer(previous); } }
    }
    private class XyTimeLayerRemovedAction implements UndoableAction {
        final XyTimeManager layer;
        final int index;
        final String editLayerIdAfterwards;
        XyTimeLayerRemovedAction(XyTimeManager layer, int index, String editLayerIdAfterwards) { this.layer = layer; this.index = index; this.editLayerIdAfterwards = editLayerIdAfterwards; }
        @Override public void restore() { panel.insertXyTimeLayer(layer, index); panel.setDefaultXyTimeLayer(layer); }
    }
    private class DrtStopsLayerAddedAction implements UndoableAction {
        final DrtStopsManager layer;
        final int index;
        final String previousEditLayerId;
        DrtStopsLayerAddedAction(DrtStopsManager layer, int index, String previousEditLayerId) { this.layer = layer; this.index = index; this.previousEditLayerId = previousEditLayerId; }
        @Override public void restore() { panel.removeDrtStopsLayer(layer); DrtStopsManager previous = previousEditLayerId != null ? panel.getDrtStopsLayerById(previousEditLayerId) : null; if (previous != null) { panel.setEditDrtStopsLayer(previous); } }
    }
    private class DrtStopsLayerRemovedAction implements UndoableAction {
        final DrtStopsManager layer;
        final int index;
        final String editLayerIdAfterwards;
        DrtStopsLayerRemovedAction(DrtStopsManager layer, int index, String editLayerIdAfterwards) { this.layer = layer; this.index = index; this.editLayerIdAfterwards = editLayerIdAfterwards; }
        @Override public void restore() { panel.insertDrtStopsLayer(layer, index); panel.setEditDrtStopsLayer(layer); }
    }


    private class CountCreatedAction implements UndoableAction {
        final CountStation count; final CountsLayerRef layerRef;
        CountCreatedAction(Id<Link> linkId) {
            // Takes the station now on this link in the panel's current counts manager, so this
            // must be called right after creation; if no station is found, count stays null and
            // restore does nothing.
            count = panel.getCountsManager().getCounts().getCounts().get(linkId);
            layerRef = new CountsLayerRef(count);
        }
        CountCreatedAction(CountStation c, String layerId) { count = c; layerRef = new CountsLayerRef(layerId); }
        @Override
        public void restore() {
            // A null count comes from a creation lookup that found nothing, and makes this undo a
            // no-op.
            if (count == null) return;
            CountsManager layer = layerRef.get();
            if (layer != null) layer.removeCountStation(count);
        }
    }

    /**
     * Undoes a removal by adding the saved station object back to its layer, looked up by id; if
     * the layer is gone, nothing happens.
     */
    private class CountRestoredAction implements UndoableAction {
        final CountStation count; final CountsLayerRef layerRef;
        CountRestoredAction(CountStation c, String layerId) { count = c; layerRef = new CountsLayerRef(layerId); }
        @Override
        public void restore() {
            if (count == null) return;
            CountsManager layer = layerRef.get();
            if (layer != null) {
                layer.addCountStation(count);
            }
        }
    }

    private class GeneralVehiclesSnapshotAction implements UndoableAction {
        final VehiclesManager vm;
        final byte[] vehicleData;
        GeneralVehiclesSnapshotAction(VehiclesManager vm, byte[] data) {
            this.vm = vm;
            this.vehicleData = data;
        }
        @Override
        public void restore() throws Exception {
            // Restores by reloading serialized vehicle data through the normal load path; the true
            // flag and the no-op message callback are passed as they stand.
            readFromBytes(vehicleData, file -> vm.loadVehicles(file, true, msg -> {}));
            // Refresh open EditorDialogVehicles windows so they show the restored state
            for (Window w : Window.getWindows()) {
                if (w instanceof EditorDialogVehicles && w.isVisible()) {
                    EditorDialogVehicles dlg = (EditorDialogVehicles) w;
                    final EditorDialogVehicles finalDlg = dlg;
                    // The refresh is queued, not run directly, so visible vehicle editor dialogs
                    // update on the event thread after the reload has finished.
                    SwingUtilities.invokeLater(() -> finalDlg.refreshAfterUndo());
                }
            }
        }
    }

    private class CrsChangeAction implements UndoableAction {
        final LayerCrsService.Snapshot state;
        CrsChangeAction(LayerCrsService.Snapshot state) {
            this.state = state;
        }

        @Override
        public void restore() throws Exception {
            panel.getCrsService().restore(state);
            // Restoring the CRS can move coordinates, so the panel is told afterwards so it can
            // update what depends on them.
            panel.afterCoordinatesMoved();
        }
    }

    private class DrtVehiclesStateAction implements UndoableAction {
        final DrtVehiclesManager vm;
        final Map<String, DrtFleet> savedFleets;

        DrtVehiclesStateAction(DrtVehiclesManager vm) {
            this.vm = vm;
            // Deep copy of every fleet, keeping the fleet order
            this.savedFleets = vm.getFleets().entrySet().stream()
                .collect(Collectors.toMap(
                    Map.Entry::getKey,
                    e -> {
                        DrtFleet originalFleet = e.getValue();
                        DrtFleet copiedFleet = new DrtFleet(originalFleet.getFleetId());
                        // Vehicles are rebuilt from id, start link, times and capacity only, so
                        // any other vehicle state is not part of the undo snapshot.
                        originalFleet.getVehicles().getVehicles().values().forEach(v ->
                            copiedFleet.getVehicles().addVehicle(new DrtVehicle(
                                v.getId(), v.getStartLink(), v.getT0(), v.getT1(), v.getCapacity()))
                        );
                        return copiedFleet;
                    },
                    (v1, v2) -> v1,
                    LinkedHashMap::new
                ));
        }

        @Override
        public void restore() {
            // The live map is cleared and refilled in place instead of being replaced, so code
            // holding a reference to the manager's fleet map sees the restored fleets. The saved
            // fleet objects themselves go into the live map, so this action should only be
            // restored once.
            vm.getFleets().clear();
            vm.getFleets().putAll(savedFleets);
            for (Window w : Window.getWindows()) {
                if (w instanceof EditorDialogDrtVehicles && w.isVisible()) {
                    EditorDialogDrtVehicles dlg = (EditorDialogDrtVehicles) w;
                    // The dialog refresh is queued on the Swing event thread and so runs after
                    // restore returns, once the fleets are already back in place.
                    SwingUtilities.invokeLater(() -> dlg.refreshAfterUndo());
                }
            }
        }
    }

    private class CountMoveAction implements UndoableAction {
        final Id<Link> oldLinkId;
        final Id<Link> newLinkId;
        final String oldName, oldId, oldRefType, oldDesc;
        final Double oldX, oldY;
        final Map<String, CountMeasurement> savedMeasurements;
        final CountsLayerRef layerRef;

        CountMoveAction(CountStation count, Id<Link> newLinkId) { this(count, newLinkId, null); }
        CountMoveAction(CountStation count, Id<Link> newLinkId, String layerId) {
            // An explicit layer id wins; without one the layer is looked up from the station at
            // construction time, which must happen before the station moves or is removed from its
            // layer.
            this.layerRef = layerId != null ? new CountsLayerRef(layerId) : new CountsLayerRef(count);
            this.oldLinkId = count.getLinkId();
            this.newLinkId = newLinkId;
            this.oldName = count.getStationName();
            this.oldId = count.getId();
            this.oldRefType = count.getRefType();
            this.oldDesc = count.getDescription();
            this.oldX = count.getX();
            this.oldY = count.getY();
            this.savedMeasurements = new HashMap<>();
            // Each measurement is copied with its mode, interval, type and values, so later edits
            // to the live station's measurements do not leak into this saved state. The copy of
            // the values map is shallow: the map is new, its entries are shared.
            for (Map.Entry<String, CountMeasurement> entry : count.getMeasurements().entrySet()) {
                CountMeasurement m = entry.getValue();
                CountMeasurement copy = new CountMeasurement(m.getNetworkMode(), m.getInterval());
                copy.setType(m.getType());
                copy.getValues().putAll(m.getValues());
                savedMeasurements.put(entry.getKey(), copy);
            }
        }
        @Override
        public void restore() {
            // Undo is skipped when the counts layer no longer resolves by id, for example after
            // that layer was removed, so nothing is written into another layer.
            CountsManager manager = layerRef.get();
            if (manager == null) return;

            // Remove the station at the NEW position
            CountStation currentNew = manager.getCounts().getCounts().get(newLinkId);
            if (currentNew != null) manager.removeCountStation(currentNew);

            // Remove any station at the OLD position so the re-created one does not collide with it
            CountStation currentOld = manager.getCounts().getCounts().get(oldLinkId);
            if (currentOld != null) manager.removeCountStation(currentOld);

            // Re-create at old position with all attributes
            CountStation c = manager.getCounts().createAndAddCount(oldLinkId, oldName);
            c.setId(oldId);
            c.setRefType(oldRefType);
            c.setDescription(oldDesc);
            c.setX(oldX);
            c.setY(oldY);
            // The measurement copies taken at construction are put back, so edits made to the
            // measurements after the move do not carry into the undone state.
            c.getMeasurements().putAll(savedMeasurements);
            manager.addCountStation(c);
        }
    }

}
