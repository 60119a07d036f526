package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.io.NetworkWriter;
import de.quavario.simInfra.io.PopulationWriter;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.network.NetworkChangeEvent;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Household;
import de.quavario.simInfra.population.Households;
import de.quavario.simInfra.population.Population;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtSchedule;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.simInfra.pt.Vehicles;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.studio.counts.CountsManager;
import de.quavario.studio.drt.DrtStopsManager;
import de.quavario.studio.network.NetworkChangeEventsSet;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.FacilitiesManager;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.EditorDialogTransitVehicles;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.vehicles.VehiclesManager;
import de.quavario.studio.xyt.XyTimeManager;
import java.awt.Window;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import javax.swing.SwingUtilities;

/**
 * Encapsulates undo/redo management for {@link QuavaRioGuiApp}.
 *
 * <p>Each {@link UndoableAction} records enough state to restore the data touched by one
 * user-initiated change.
 */
public class UndoRedoManager {

    private final QuavaRioGuiApp app;
    private final QuavaRioPanel panel;

    // -------------------------------------------------------------------------
    // Undoable action types
    // -------------------------------------------------------------------------

    private interface UndoableAction { void restore() throws Exception; }

    /** Identifies a transit layer by its layer id, so actions survive replaced layer objects. */
    private final class TransitTarget implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Null when no layer matched; every action then resolves to no layer and its restore
         * returns early or passes null on.
         */
        private final String layerId;

        TransitTarget(PtStopFacility stop) {
            TransitManager layer = panel.getTransitLayerForStop(stop);
            layerId = layer != null ? layer.getLayerId() : null;
        }

        TransitTarget(PtLine line) {
            TransitManager layer = panel.getTransitLayerForLine(line);
            layerId = layer != null ? layer.getLayerId() : null;
        }

        /** Targets the transit layer currently being edited. */
        TransitTarget() {
            TransitManager layer = panel.getEditTransitLayer();
            layerId = layer != null ? layer.getLayerId() : null;
        }

        TransitTarget(String layerId) {
            this.layerId = layerId;
        }

        String id() {
            return layerId;
        }

        TransitManager get() {
            // Looked up again on each call, so a layer that was replaced under the same id is
            // found, and a layer that is gone yields null.
            return transitLayerFromId(layerId);
        }
    }

    /** Captured transfer times of a single stop (from/to entries that involve the stop). */
    private class TransferTimesEditAction implements UndoableAction {
        final Id<PtStopFacility> stopId;
        /* from this stop to other stops: <toStop, time> */
        final Map<Id<PtStopFacility>, Double> savedFrom;
        /* from other stops to this stop: <fromStop, time> */
        final Map<Id<PtStopFacility>, Double> savedTo;
        final TransitTarget target;

        TransferTimesEditAction(Id<PtStopFacility> stopId,
                                Map<Id<PtStopFacility>, Double> savedFrom,
                                Map<Id<PtStopFacility>, Double> savedTo) {
            // Binds to the layer being edited at construction time, not at undo time, so switching
            // layers before undo still targets the original schedule.
            this(stopId, savedFrom, savedTo, new TransitTarget().id());
        }

        TransferTimesEditAction(Id<PtStopFacility> stopId,
                                Map<Id<PtStopFacility>, Double> savedFrom,
                                Map<Id<PtStopFacility>, Double> savedTo, String layerId) {
            this.stopId = stopId;
            this.target = new TransitTarget(layerId);
            // Copies the maps so later edits to the caller's maps cannot change what undo
            // restores; null becomes an empty map, which restores "no transfer times".
            this.savedFrom = savedFrom != null ? new HashMap<>(savedFrom) : new HashMap<>();
            this.savedTo = savedTo != null ? new HashMap<>(savedTo) : new HashMap<>();
        }

        @Override public void restore() {
            // Remove every transfer time involving this stop, then replay the saved pairs.
            TransitManager owner = target.get();
            if (owner == null) return;
            PtSchedule ps = owner.getTransitSchedule();
            // Drops the row of transfer times that start at this stop.
            ps.getMinimumTransferTimes().remove(stopId);
            // Also drop this stop as a destination in every other stop's row, so only the saved
            // pairs remain afterwards.
            for (var m : ps.getMinimumTransferTimes().values()) m.remove(stopId);
            for (var e : savedFrom.entrySet())
                ps.setMinimumTransferTime(stopId, e.getKey(), e.getValue());
            for (var e : savedTo.entrySet())
                ps.setMinimumTransferTime(e.getKey(), stopId, e.getValue());
        }
    }

    /** Restores the complete minimumTransferTimes map of a schedule. */
    private class AllTransferTimesEditAction implements UndoableAction {
        final Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> savedTimes;
        final TransitTarget target;

        AllTransferTimesEditAction(Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> savedTimes) {
            this(savedTimes, new TransitTarget().id());
        }

        AllTransferTimesEditAction(Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> savedTimes,
                                   String layerId) {
            // Kept as given, not copied; the caller must not change this map or its inner maps
            // after handing it over.
            this.savedTimes = savedTimes;
            this.target = new TransitTarget(layerId);
        }

        @Override public void restore() {
            TransitManager owner = target.get();
            if (owner == null) return;
            PtSchedule ps = owner.getTransitSchedule();
            // Cleared first so pairs added after the capture do not survive the restore.
            ps.getMinimumTransferTimes().clear();
            for (Map.Entry<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> entry :
                    savedTimes.entrySet()) {
                for (Map.Entry<Id<PtStopFacility>, Double> inner : entry.getValue().entrySet()) {
                    ps.setMinimumTransferTime(entry.getKey(), inner.getKey(), inner.getValue());
                }
            }
        }
    }

    /** Undoes the creation of vehicles and vehicle types by removing them again. */
    private class MissingVehiclesCreatedAction implements UndoableAction {
        final List<Vehicle> createdVehicles;
        final List<VehicleType> createdTypes;
        final TransitTarget target;
        MissingVehiclesCreatedAction(List<Vehicle> createdVehicles, List<VehicleType> createdTypes,
                                     String layerId) {
            // Copies the lists so later changes by the caller do not alter what gets removed; a
            // null list stays null.
            this.createdVehicles = createdVehicles != null ? new ArrayList<>(createdVehicles) : null;
            this.createdTypes = createdTypes != null ? new ArrayList<>(createdTypes) : null;
            this.target = new TransitTarget(layerId);
        }
        @Override public void restore() {
            TransitManager owner = target.get();
            // Runs even when the owner is null; the remove helpers receive that null.
            removeLightweightVehicles(createdVehicles, owner);
            removeLightweightVehicleTypes(createdTypes, owner);
        }
    }

    /** Restores the same vehicle and vehicle type objects that were removed. */
    private class MissingVehiclesRestoredAction implements UndoableAction {
        final List<Vehicle> createdVehicles;
        final List<VehicleType> createdTypes;
        final TransitTarget target;
        MissingVehiclesRestoredAction(List<Vehicle> createdVehicles, List<VehicleType> createdTypes,
                                      String layerId) {
            this.createdVehicles = createdVehicles != null ? new ArrayList<>(createdVehicles) : null;
            this.createdTypes = createdTypes != null ? new ArrayList<>(createdTypes) : null;
            this.target = new TransitTarget(layerId);
        }
        @Override public void restore() {
            TransitManager owner = target.get();
            // Types go back before vehicles, the reverse of the removal order in the created
            // action, so each vehicle's type is present again when the vehicle returns.
            restoreLightweightVehicleTypes(createdTypes, owner);
            restoreLightweightVehicles(createdVehicles, owner);
        }
    }

    /** Restores the serialized schedule and vehicles of one transit layer. */
    private class TransitLayerSnapshotAction implements UndoableAction {
        final byte[] scheduleData;
        final byte[] vehicleData;
        final TransitTarget target;
        TransitLayerSnapshotAction(byte[] scheduleData, byte[] vehicleData, String layerId) {
            this.scheduleData = scheduleData;
            this.vehicleData = vehicleData;
            this.target = new TransitTarget(layerId);
        }
        @Override public void restore() throws Exception {
            TransitManager owner = target.get();
            if (owner == null) return;
            if (scheduleData != null) {
                // Output of the loader is discarded; only the loaded schedule matters here.
                readFromBytes(scheduleData, f -> owner.loadTransitSchedule(f, msg -> {}, false));
            } else {
                // A null schedule means none was loaded at capture time, so undo empties the
                // schedule instead of leaving the later one.
                owner.clearSchedule();
            }
            // A null vehicle snapshot leaves the current vehicles untouched.
            if (vehicleData != null) {
                readFromBytes(vehicleData, f -> owner.loadVehicles(f, true, msg -> {}));
            }
            // Rebuilt last because both the schedule and the vehicles may have been replaced.
            owner.rebuildRouteToLineMap();
        }
    }

    /** Restores the serialized vehicles of one transit layer and refreshes open vehicle editors. */
    private class VehiclesSnapshotAction implements UndoableAction {
        final byte[] vehicleData;
        final TransitTarget target;
        VehiclesSnapshotAction(byte[] vehicleData, String layerId) {
            this.vehicleData = vehicleData;
            this.target = new TransitTarget(layerId);
        }
        @Override public void restore() throws Exception {
            TransitManager owner = target.get();
            if (owner == null) return;
            readFromBytes(vehicleData, f -> owner.loadVehicles(f, true, msg -> {}));
            owner.rebuildRouteToLineMap();
            for (Window w : Window.getWindows()) {
                if (w instanceof EditorDialogTransitVehicles && w.isVisible()) {
                    // Deferred to the event queue so dialogs refresh after restore has finished
                    // changing the vehicles.
                    SwingUtilities.invokeLater(() -> ((EditorDialogTransitVehicles) w).refreshAfterUndo());
                }
            }
        }
    }

    /** Maps the index of each element of {@code list} that is (by identity) in {@code wanted} to that element. */
    private static <T> TreeMap<Integer, T> positionsOf(List<T> list, Collection<T> wanted) {
        // An identity set, so elements that are equal but distinct objects are not mistaken for
        // the wanted ones.
        Set<T> set = Collections.newSetFromMap(new IdentityHashMap<>());
        set.addAll(wanted);
        // Sorted by index, so callers can walk positions in ascending order to re-insert or in
        // descending order to remove.
        TreeMap<Integer, T> positions = new TreeMap<>();
        for (int i = 0; i < list.size(); i++) {
            if (set.contains(list.get(i))) positions.put(i, list.get(i));
        }
        return positions;
    }

    /** Restores edited network change events from copies taken before the edit. */
    private class ChangeEventsChangedAction implements UndoableAction {
        final NetworkChangeEventsSet set;
        final IdentityHashMap<NetworkChangeEvent, NetworkChangeEvent> saved = new IdentityHashMap<>();
        ChangeEventsChangedAction(NetworkChangeEventsSet set) {
            this.set = set;
        }
        /** Saves a copy of the event unless one is already saved. */
        void add(NetworkChangeEvent e) {
            // Only the first copy is kept, so if one event is edited several times within one
            // action, undo returns it to its state before the first edit.
            saved.computeIfAbsent(e, k -> k.copy());
        }
        @Override public void restore() {
            for (Map.Entry<NetworkChangeEvent, NetworkChangeEvent> entry : saved.entrySet()) {
                // Each event object is restored in place, so other references to it see the old
                // values without the list changing.
                entry.getKey().restoreFrom(entry.getValue());
            }
            app.refreshChangeEventsAndHouseholdsTables();
        }
        /** Captures the current state of the same events. */
        ChangeEventsChangedAction inverse() {
            // Copies the current state of the same event objects; it must be built before restore
            // runs to serve as the redo step.
            ChangeEventsChangedAction inv = new ChangeEventsChangedAction(set);
            for (NetworkChangeEvent e : saved.keySet()) inv.add(e);
            return inv;
        }
    }

    /** Restores the signals of a network layer from a copy. */
    private class SignalsSnapshotAction implements UndoableAction {
        final NetworkLayer layer;
        final SignalsData snapshot;
        SignalsSnapshotAction(NetworkLayer layer, SignalsData snapshot) {
            this.layer = layer;
            this.snapshot = snapshot;
        }
        @Override public void restore() {
            // Copies into the existing signals object instead of replacing it, so the layer keeps
            // the same instance.
            layer.getSignals().copyFrom(snapshot);
            app.onSignalsChanged(layer);
        }
    }

    /** Removes network change events that were added. */
    private class ChangeEventsAddedAction implements UndoableAction {
        final NetworkChangeEventsSet set;
        final List<NetworkChangeEvent> added;
        ChangeEventsAddedAction(NetworkChangeEventsSet set, List<NetworkChangeEvent> added) {
            this.set = set;
            this.added = added;
        }
        @Override public void restore() {
            List<NetworkChangeEvent> list = set.getEvents().getEvents();
            // Matched by identity, so an equal event added by someone else stays in the list.
            TreeMap<Integer, NetworkChangeEvent> positions = positionsOf(list, added);
            // Remove from the back so the remaining indices stay valid.
            for (int index : positions.descendingKeySet()) list.remove(index);
            app.refreshChangeEventsAndHouseholdsTables();
        }
    }

    /** Re-inserts removed network change events at their former positions. */
    private static class ChangeEventsRemovedAction implements UndoableAction {
        final NetworkChangeEventsSet set;
        final TreeMap<Integer, NetworkChangeEvent> removedAt;
        final Runnable refresh;
        private ChangeEventsRemovedAction(NetworkChangeEventsSet set, TreeMap<Integer, NetworkChangeEvent> removedAt,
                                          Runnable refresh) {
            this.set = set;
            this.removedAt = removedAt;
            this.refresh = refresh;
        }
        @Override public void restore() {
            List<NetworkChangeEvent> list = set.getEvents().getEvents();
            for (Map.Entry<Integer, NetworkChangeEvent> entry : removedAt.entrySet()) {
                // Ascending order makes each saved index correct once the earlier ones are back.
                // The index is capped at the list size, so if the list has shrunk since, the event
                // goes to the end instead of failing.
                list.add(Math.min(entry.getKey().intValue(), list.size()), entry.getValue());
            }
            refresh.run();
        }
    }

    /** Restores edited households from copies taken before the edit. */
    private class HouseholdsChangedAction implements UndoableAction {
        final PopulationManager layer;
        final IdentityHashMap<Household, Household> saved = new IdentityHashMap<>();
        HouseholdsChangedAction(PopulationManager layer) {
            this.layer = layer;
        }
        /** Saves a copy of the household unless one is already saved. */
        void add(Household h) {
            // The copy keeps the id from before the edit, so restore can tell whether the edit
            // renamed the household.
            saved.computeIfAbsent(h, k -> k.copy(k.getId()));
        }
        @Override public void restore() {
            Households households = layer.getHouseholds();
            for (Map.Entry<Household, Household> entry : saved.entrySet()) {
                Household h = entry.getKey();
                h.restoreFrom(entry.getValue());
                // Re-keys the household only if it was renamed and is still registered under its
                // current id as this same object; otherwise the registry is left alone.
                if (!h.getId().equals(entry.getValue().getId()) && households.get(h.getId()) == h) {
                    households.rename(h, entry.getValue().getId());
                }
            }
            app.refreshChangeEventsAndHouseholdsTables();
        }
        /** Captures the current state of the same households. */
        HouseholdsChangedAction inverse() {
            HouseholdsChangedAction inv = new HouseholdsChangedAction(layer);
            for (Household h : saved.keySet()) inv.add(h);
            return inv;
        }
    }

    /** Removes households that were added, if they are still registered under their id. */
    private class HouseholdsAddedAction implements UndoableAction {
        final PopulationManager layer;
        final List<Household> added;
        HouseholdsAddedAction(PopulationManager layer, List<Household> added) {
            this.layer = layer;
            this.added = added;
        }
        @Override public void restore() {
            Households households = layer.getHouseholds();
            for (Household h : added) {
                // Removes by id only while that id still maps to this exact object, so a different
                // household that took the id later is not removed.
                if (households.get(h.getId()) == h) households.remove(h.getId());
            }
            app.refreshChangeEventsAndHouseholdsTables();
        }
    }

    /** Re-inserts removed households at their former positions. */
    private static class HouseholdsRemovedAction implements UndoableAction {
        final PopulationManager layer;
        final TreeMap<Integer, Household> removedAt;
        final Runnable refresh;
        private HouseholdsRemovedAction(PopulationManager layer, TreeMap<Integer, Household> removedAt,
                                        Runnable refresh) {
            this.layer = layer;
            this.removedAt = removedAt;
            this.refresh = refresh;
        }
        @Override public void restore() {
            Households households = layer.getHouseholds();
            // Works on an ordered list and replaces the whole registry afterwards, so the former
            // positions are kept.
            List<Household> ordered = households.inOrder();
            for (Map.Entry<Integer, Household> entry : removedAt.entrySet()) {
                // Same as for change events: ascending indices, capped at the current size.
                ordered.add(Math.min(entry.getKey().intValue(), ordered.size()), entry.getValue());
            }
            households.replaceAll(ordered);
            refresh.run();
        }
    }


    // -------------------------------------------------------------------------
    // Full-snapshot helpers (used by FullSnapshotAction)
    // -------------------------------------------------------------------------

    /** Writes data to, or reads data from, a file. */
    private interface FileAction { void run(File f) throws Exception; }

    /** A complete capture of all loaded layers, keyed by layer id. */
    private static class Snapshot {
        Map<String,byte[]> networkDataPerLayer;
        Map<String,byte[]> scheduleDataPerLayer;
        Map<String,byte[]> vehicleDataPerLayer;
        Map<String,byte[]> populationDataPerLayer;
        Map<String,byte[]> facilitiesDataPerLayer;
        Map<String,byte[]> countsDataPerLayer;
        Map<String,byte[]> drtStopsDataPerLayer;
        Map<String,byte[]> xyTimeDataPerLayer;
        Map<String,byte[]>             standaloneVehiclesPerLayer;
        Map<String, Households>        householdsPerLayer;
        Map<String, NetworkChangeEventsSet> changeEventsPerLayer;
        Map<String, SignalsData>       signalsPerLayer;
    }

    /**
     * Captures the complete current state as a {@link Snapshot} together with the view transform, and restores both.
     */
    private class FullSnapshotAction implements UndoableAction {
        final Snapshot snapshot;
        /**
         * The view transform at capture time, so restore also moves the view back to where it was.
         */
        final double   tx, ty, scale;

        FullSnapshotAction() throws Exception {
            // Logged because a full capture serializes every loaded layer and can take noticeable
            // time.
            System.err.println("[Undo/Redo] Capturing full snapshot (heavy: serializing all loaded data).");
            snapshot = heavyWork("Saving the current state\u2026", s -> captureCurrentState(s));
            tx       = panel.getViewState().getTranslateX();
            ty       = panel.getViewState().getTranslateY();
            scale    = panel.getViewState().getScale();
        }

        @Override public void restore() throws Exception {
            // Parsing runs under the progress popup; assigning the parsed data to the layers in
            // restoreState happens after it.
            Prepared p = heavyWork("Reading the snapshot\u2026", s -> prepare(snapshot, s));
            restoreState(snapshot, p);
            panel.getViewState().setTransform(tx, ty, scale);
        }
    }

    /**
     * Runs a heavy worker behind the blocking progress popup and sets the {@code busy} flag while it runs.
     */
    private <T> T heavyWork(String firstMessage, BlockingProgress.Work<T> work) throws Exception {
        // The old value is saved and restored in finally, so nested heavy work leaves the flag set
        // until the outermost call ends, and so does a failure.
        boolean wasBusy = busy;
        busy = true;
        try {
            return BlockingProgress.run(app, heavyTitle, status -> {
                status.accept(firstMessage);
                return work.run(status);
            });
        } finally {
            busy = wasBusy;
        }
    }

    /** See {@link #heavyWork}. True while heavy snapshot work runs. */
    private volatile boolean busy = false;

    /** Title of the progress popup shown while heavy snapshot work runs. */
    private String heavyTitle = "Undo";

    /**
     * Builds and serializes the complete current state. Heavy, so the callback reports what is currently being saved.
     */
    private Snapshot captureCurrentState(Consumer<String> status) throws Exception {
        Snapshot s = new Snapshot();

        status.accept("Saving the current state: networks\u2026");
        s.networkDataPerLayer = new LinkedHashMap<>();
        for (NetworkLayer nl : panel.getNetworkLayerObjects()) {
            Network net = nl.getNetwork();
            // Null stands for "no network loaded", so restore can tell an empty layer from a
            // failed capture.
            s.networkDataPerLayer.put(nl.getLayerId(),
                    net != null ? writeToBytes(f -> new NetworkWriter(net).write(f.getAbsolutePath()))
                            : null);
        }

        status.accept("Saving the current state: transit schedules\u2026");
        s.scheduleDataPerLayer = new LinkedHashMap<>();
        s.vehicleDataPerLayer  = new LinkedHashMap<>();
        // Schedule and vehicles are stored separately, each null when absent, so either one can be
        // restored on its own.
        for (TransitManager tl : panel.getTransitLayers()) {
            s.scheduleDataPerLayer.put(tl.getLayerId(),
                    tl.isTransitScheduleLoaded()
                            ? writeToBytes(f -> tl.saveTransitSchedule(f)) : null);
            s.vehicleDataPerLayer.put(tl.getLayerId(),
                    tl.getVehicles() != null
                            ? writeToBytes(f -> tl.saveVehicles(f)) : null);
        }

        status.accept("Saving the current state: populations\u2026");
        s.populationDataPerLayer = new LinkedHashMap<>();
        for (PopulationManager pl : panel.getPopulationLayers()) {
            s.populationDataPerLayer.put(pl.getLayerId(),
                    pl.hasData()
                            ? writeToBytes(f -> new PopulationWriter(pl.getPopulation())
                            .write(f.getAbsolutePath())) : null);
        }

        s.householdsPerLayer    = new LinkedHashMap<>();
        for (PopulationManager pl : panel.getPopulationLayers()) {
            // Only the registry is new; the same household objects are shared, so later in-place
            // edits to a household also show up in this snapshot.
            Households copy = new Households();
            for (Household h : pl.getHouseholds().getHouseholds().values()) copy.add(h);
            s.householdsPerLayer.put(pl.getLayerId(), copy);
        }
        s.changeEventsPerLayer = new LinkedHashMap<>();
        for (NetworkLayer nl : panel.getNetworkLayerObjects()) {
            // A separate copy per layer, so later event edits do not change the snapshot.
            NetworkChangeEventsSet copy = new NetworkChangeEventsSet(null);
            copy.copyFrom(nl.getChangeEvents());
            s.changeEventsPerLayer.put(nl.getLayerId(), copy);
        }
        // Signals belong to the network layer; capture a copy per layer.
        s.signalsPerLayer = new LinkedHashMap<>();
        for (NetworkLayer nl : panel.getNetworkLayerObjects()) {
            // A copy, not the live signals object, so later signal edits do not reach the
            // snapshot.
            s.signalsPerLayer.put(nl.getLayerId(), nl.getSignals().copy());
        }

        status.accept("Saving the current state: facilities, counts and the rest\u2026");
        s.facilitiesDataPerLayer = new LinkedHashMap<>();
        for (FacilitiesManager fl : panel.getFacilitiesLayers()) {
            s.facilitiesDataPerLayer.put(fl.getLayerId(),
                    fl.isFacilitiesLoaded() ? writeToBytes(fl::saveFacilities) : null);
        }

        s.countsDataPerLayer = new LinkedHashMap<>();
        for (CountsManager cl : panel.getCountsLayers()) {
            s.countsDataPerLayer.put(cl.getLayerId(),
                    cl.hasData() ? writeToBytes(cl::saveCounts) : null);
        }

        s.drtStopsDataPerLayer = new LinkedHashMap<>();
        for (DrtStopsManager dl : panel.getDrtStopsLayers()) {
            s.drtStopsDataPerLayer.put(dl.getLayerId(),
                    !dl.getAllDrtStops().isEmpty() ? writeToBytes(dl::saveStops) : null);
        }

        s.xyTimeDataPerLayer = new LinkedHashMap<>();
        for (XyTimeManager xl : panel.getXyTimeLayers()) {
            s.xyTimeDataPerLayer.put(xl.getLayerId(),
                    xl.hasData() ? writeToBytes(xl::saveToFile) : null);
        }

        s.standaloneVehiclesPerLayer = new LinkedHashMap<>();
        for (VehiclesManager vl : panel.getVehiclesLayers()) {
            s.standaloneVehiclesPerLayer.put(vl.getLayerId(),
                    vl.hasData() ? writeToBytes(vl::saveVehicles) : null);
        }

        // Maps keep layer order (LinkedHashMap), so restore visits layers in the order they were
        // captured.
        return s;
    }

    /**
     * The data objects parsed from a {@link Snapshot}, keyed by layer id; {@link #restoreState} assigns them to the
     * layers.
     */
    private static final class Prepared {
        /**
         * Plain hash maps: lookups here are by layer id, so their order does not matter.
         */
        final Map<String, Network> networks = new HashMap<>();
        final Map<String, TransitManager.ReadSchedule> schedules = new HashMap<>();
        final Map<String, Vehicles> transitVehicles = new HashMap<>();
        final Map<String, Facilities> facilities = new HashMap<>();
        final Map<String, Population> populations = new HashMap<>();
    }
}
