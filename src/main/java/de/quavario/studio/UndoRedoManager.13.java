package de.quavario.studio;

import de.quavario.analysis.EventsProcessing;
import de.quavario.simInfra.Id;
import de.quavario.simInfra.MStudioNetworkUtils;
import de.quavario.simInfra.io.NetworkReader;
import de.quavario.simInfra.network.Network;
import de.quavario.simInfra.population.Facilities;
import de.quavario.simInfra.population.Household;
import de.quavario.simInfra.population.Households;
import de.quavario.simInfra.population.Population;
import de.quavario.simInfra.pt.PtDeparture;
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
import de.quavario.studio.railsim.RailsimDynamicLinkAttributes;
import de.quavario.studio.railsim.TrainStatesProcessing;
import de.quavario.studio.transit.EditorDialogTransitVehicles;
import de.quavario.studio.transit.TransitManager;
import de.quavario.studio.vehicles.VehiclesManager;
import de.quavario.studio.xyt.XyTimeManager;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import javax.swing.SwingUtilities;

/**
 * Undo/redo for operations on networks, schedules, vehicles, facilities,
 * populations and further layer data.
 *
 * <p>A heavy snapshot keeps the serialised file contents of each affected
 * layer as bytes; restoring reads them back through temp files.
 */
public class UndoRedoManager {

    private final QuavaRioGuiApp app;
    private final QuavaRioPanel panel;
    private final Deque<Step> undoStack = new ArrayDeque<>();
    private final Deque<Step> redoStack = new ArrayDeque<>();
    private volatile boolean busy = false;

    /**
     * All data structures needed to restore the application state.
     */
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

        // Per-layer extended data
        Map<String, Households> householdsPerLayer;
        Map<String, NetworkChangeEventsSet> changeEventsPerLayer;
        Map<String, SignalsData> signalsPerLayer;
    }

    // =========================================================================
    // Heavy state restore (used by undo / redo)
    // =========================================================================

    private static final class Prepared {
        final Map<String, Network> networks = new HashMap<>();
        final Map<String, TransitManager.ReadSchedule> schedules = new HashMap<>();
        final Map<String, Vehicles> transitVehicles = new HashMap<>();
        final Map<String, Facilities> facilities = new HashMap<>();
        final Map<String, Population> populations = new HashMap<>();
    }

    @FunctionalInterface
    private interface FileAction { void run(File f) throws Exception; }

    /**
     * Reads every serialised artefact in the snapshot into fresh objects.
     * Facilities are read before populations, so a population that sits
     * on top of a facilities layer is resolved against the facilities
     * object produced by {@link #facilitiesAfterRestore}.
     */
    private Prepared prepare(Snapshot s, Consumer<String> status) throws Exception {
        // Reading everything into fresh objects before touching live layers means a failed read
        // throws before any layer has changed.
        Prepared p = new Prepared();

        // ----- Networks --------------------------------------------------------
        if (s.networkDataPerLayer != null) {
            status.accept("Reading networks…");
            for (NetworkLayer l : panel.getNetworkLayerObjects()) {
                byte[] data = s.networkDataPerLayer.get(l.getLayerId());
                // Layers without bytes in the snapshot are left out of the prepared result;
                // restoreState then leaves them unchanged.
                if (data == null) continue;
                readFromBytes(data, f -> {
                    Network net = MStudioNetworkUtils.createNetwork();
                    new NetworkReader(net).readFile(f.getAbsolutePath());
                    p.networks.put(l.getLayerId(), net);
                });
            }
        }

        // ----- Schedules + vehicles --------------------------------------------
        if (s.scheduleDataPerLayer != null) {
            status.accept("Reading transit schedules…");
            for (TransitManager l : panel.getTransitLayers()) {
                String id = l.getLayerId();
                byte[] scheduleBytes = s.scheduleDataPerLayer.get(id);
                if (scheduleBytes != null) {
                    readFromBytes(scheduleBytes,
                            f -> p.schedules.put(id,
                                    TransitManager.readTransitSchedule(f, m -> {})));
                }
                // Vehicle bytes are only looked at for layers that also have schedule handling,
                // because this block runs only when schedule data exists.
                byte[] vehBytes = s.vehicleDataPerLayer != null
                        ? s.vehicleDataPerLayer.get(id) : null;
                if (vehBytes != null) {
                    readFromBytes(vehBytes,
                            f -> p.transitVehicles.put(id,
                                    TransitManager.readVehicles(f, m -> {})));
                }
            }
        }

        // ----- Facilities ------------------------------------------------------
        // Stored per facilities layer, so each layer restores its own container.
        if (s.facilitiesDataPerLayer != null) {
            status.accept("Reading facilities…");
            for (FacilitiesManager layer : panel.getFacilitiesLayers()) {
                byte[] data = s.facilitiesDataPerLayer.get(layer.getLayerId());
                if (data == null) continue;
                readFromBytes(data,
                        f -> p.facilities.put(layer.getLayerId(),
                                FacilitiesManager.readFacilities(f, m -> {})));
            }
        }

        // ----- Populations -----------------------------------------------------
        if (s.populationDataPerLayer != null) {
            status.accept("Reading populations…");
            for (PopulationManager l : panel.getPopulationLayers()) {
                byte[] data = s.populationDataPerLayer.get(l.getLayerId());
                if (data == null) continue;

                // Resolved before reading so the population binds to the facilities object this
                // restore will install, not to one about to be replaced; this depends on
                // facilities being read first in this method.
                Facilities linked = facilitiesAfterRestore(s, p, l);
                readFromBytes(data, f -> {
                    PopulationManager tempMgr = new PopulationManager();
                    p.populations.put(l.getLayerId(),
                            tempMgr.loadPopulation(linked, f, m -> {}, () -> false));
                });
            }
        }
        // Reported before returning; the live objects are changed by restoreState, not here.
        status.accept("Putting the data back…");
        return p;
    }

    /**
     * Returns the Facilities the population will be linked to after the
     * restore: the freshly-loaded one when the snapshot carried facilities
     * data for that layer, otherwise the current object.
     */
    private Facilities facilitiesAfterRestore(
            Snapshot s, Prepared p, PopulationManager pop) {
        FacilitiesManager own = panel.facilitiesLayerFor(pop);
        if (own == null) return null;
        if (s.facilitiesDataPerLayer != null
                && s.facilitiesDataPerLayer.containsKey(own.getLayerId())) {
            // May be null when the snapshot held a null entry for that layer, since prepare only
            // fills facilities for non-null bytes.
            return p.facilities.get(own.getLayerId());
        }
        return own.getFacilities();
    }

    // =========================================================================
    // Apply a prepared snapshot to the live objects.
    // =========================================================================

    private void restoreState(Snapshot s, Prepared prepared) throws Exception {
        System.out.println("[Undo/Redo] Restoring state via Heavy Snapshot...");
        long startTime = System.currentTimeMillis();

        // The view transform is saved up front and reapplied last so the restore does not move or
        // rezoom the map.
        double savedTx = panel.getViewState().getTranslateX();
        double savedTy = panel.getViewState().getTranslateY();
        double savedScale = panel.getViewState().getScale();
        // Cleared first because the selection may point at objects the restore replaces.
        panel.getSelectionModel().clearSelection();

        EventsProcessing savedEvents = panel.getEventsManager();
        TrainStatesProcessing savedTrains = panel.getTrainStatesManager();
        RailsimDynamicLinkAttributes savedDLA = panel.getRailsimDynamicLinkAttributes();

        // -- Networks -------------------------------------------------------------
        if (s.networkDataPerLayer != null) {
            System.out.println("  - Restoring Networks...");
            for (NetworkLayer layer : panel.getNetworkLayerObjects()) {
                // A key present with a null value and an absent key both skip the layer here,
                // unlike facilities, populations and counts, where a null value clears the layer.
                if (!s.networkDataPerLayer.containsKey(layer.getLayerId())) continue;
                byte[] data = s.networkDataPerLayer.get(layer.getLayerId());
                if (data == null) continue;

                boolean isEditLayer = (layer == panel.getEditNetworkLayer());
                Network net = prepared.networks.get(layer.getLayerId());
                // A layer whose bytes did not yield a network in prepare stays unchanged.
                if (net == null) continue;
                layer.setNetwork(net);

                // Only the edit layer is wired into the app; replacing its network rebinds every
                // transit layer and re-installs the events, train-state and dynamic link objects
                // captured before any layer was touched.
                if (isEditLayer) {
                    app.setNetwork(net);
                    for (TransitManager tl : panel.getTransitLayers()) {
                        Network bound = panel.networkFor(tl);
                        if (bound != null) tl.setNetwork(bound);
                    }
                    app.setTransitManager(panel.getEditTransitLayer());
                    // These three were read before the network swap so they survive whatever the
                    // network setters reset.
                    panel.setEventsManager(savedEvents);
                    panel.setTrainStatesManager(savedTrains);
                    panel.setDynamicLinkAttributes(savedDLA);
                }
            }
        }

        // -- Schedules ------------------------------------------------------------
        if (s.scheduleDataPerLayer != null) {
            System.out.println("  - Restoring Schedules...");
            for (TransitManager tl : panel.getTransitLayers()) {
                if (!s.scheduleDataPerLayer.containsKey(tl.getLayerId())) continue;
                byte[] scheduleBytes = s.scheduleDataPerLayer.get(tl.getLayerId());
                if (scheduleBytes != null) {
                    // A schedule-only step has no vehicle bytes, so the current vehicles are kept;
                    // the route-to-line map is rebuilt in either case because adoption replaced
                    // the schedule.
                    tl.adoptTransitSchedule(prepared.schedules.get(tl.getLayerId()), false);
                }
                Vehicles v = prepared.transitVehicles.get(tl.getLayerId());
                if (v != null) tl.adoptVehicles(v);
                tl.rebuildRouteToLineMap();
            }
        }

        // -- Facilities -----------------------------------------------------------
        // The fresh Facilities instance is adopted into the existing layer;
        // a layer without data in the snapshot is cleared.
        if (s.facilitiesDataPerLayer != null) {
            System.out.println("  - Restoring Facilities...");
            for (FacilitiesManager layer : panel.getFacilitiesLayers()) {
                if (!s.facilitiesDataPerLayer.containsKey(layer.getLayerId())) continue;
                byte[] data = s.facilitiesDataPerLayer.get(layer.getLayerId());
                // A null entry means the layer was empty when the snapshot was taken, so it is
                // emptied in place and its spatial index rebuilt rather than skipped.
                if (data == null) {
                    layer.getFacilities().getFacilities().clear();
                    layer.buildSpatialIndex();
                    continue;
                }
                layer.adoptFacilities(prepared.facilities.get(layer.getLayerId()));
            }
        }

        // -- Populations ----------------------------------------------------------
        if (s.populationDataPerLayer != null) {
            System.out.println("  - Restoring Populations...");
            for (PopulationManager l : panel.getPopulationLayers()) {
                if (!s.populationDataPerLayer.containsKey(l.getLayerId())) continue;
                byte[] data = s.populationDataPerLayer.get(l.getLayerId());
                if (data == null) {
                    l.getPopulation().clearPersons();
                    l.buildSpatialIndices();
                    continue;
                }
                Population loaded = prepared.populations.get(l.getLayerId());
                if (loaded == null) continue;
                l.setPopulation(loaded);
                l.buildSpatialIndices();

                // Drawing is switched on only for a non-empty population; an empty restore leaves
                // the user's draw flags as they were.
                if (!loaded.getPersons().isEmpty()) {
                    if (!l.getDrawActivities()) l.setDrawActivities(true);
                    if (!l.getDrawLegs()) l.setDrawLegs(true);
                }
            }
        }


        // --- Extended layer data restore ---

        // Households
        if (s.householdsPerLayer != null) {
            for (PopulationManager pl : panel.getPopulationLayers()) {
                Households snapHh = s.householdsPerLayer.get(pl.getLayerId());
                if (snapHh == null) continue;
                // Households are copied into a fresh container so later edits to the layer do not
                // alter the snapshot; the Household objects themselves are shared.
                Households copy = new Households();
                for (Household hh : snapHh.getHouseholds().values()) {
                    copy.add(hh);
                }
                pl.setHouseholds(copy);
            }
        }

        // Change Events
        if (s.changeEventsPerLayer != null) {
            for (NetworkLayer nl : panel.getNetworkLayerObjects()) {
                NetworkChangeEventsSet saved = s.changeEventsPerLayer.get(nl.getLayerId());
                if (saved == null) continue;
                // Copied into the existing set rather than replaced, so references other code
                // holds to the layer's change events stay valid.
                nl.getChangeEvents().copyFrom(saved);
            }
        }

        // Signals
        if (s.signalsPerLayer != null) {
            for (NetworkLayer nl : panel.getNetworkLayerObjects()) {
                SignalsData saved = s.signalsPerLayer.get(nl.getLayerId());
                if (saved == null) continue;
                nl.getSignals().copyFrom(saved);
            }
        }

        // == Counts ============================================================
        if (s.countsDataPerLayer != null) {
            System.out.println("  - Restoring Counts...");
            for (CountsManager layer : panel.getCountsLayers()) {
                if (!s.countsDataPerLayer.containsKey(layer.getLayerId())) continue;
                byte[] data = s.countsDataPerLayer.get(layer.getLayerId());
                if (data == null) {
                    layer.getCounts().getCounts().clear();
                    layer.buildSpatialIndex();
                } else {
                    // loadCounts is given a temp file and may record it as the source, so the real
                    // path is saved first and put back afterwards.
                    File originalSource = layer.getSourceFile();
                    readFromBytes(data, f -> {
                        try {
                            layer.loadCounts(f, m -> {});
                        } catch (Exception e) {
                            // FileAction allows checked exceptions, so this wrapping only turns
                            // them into an unchecked one; the restore still aborts.
                            throw new RuntimeException(e);
                        }
                    });
                    layer.setSourceFile(originalSource); // WICHTIG: Pfad zurücksetzen!
                }
            }
        }

        // == DRT Stops =========================================================
        if (s.drtStopsDataPerLayer != null) {
            for (DrtStopsManager layer : panel.getDrtStopsLayers()) {
                if (!s.drtStopsDataPerLayer.containsKey(layer.getLayerId())) continue;
                byte[] data = s.drtStopsDataPerLayer.get(layer.getLayerId());
                // Captured before loading for the same reason as with counts; restored even when
                // the layer was only cleared.
                File origin = layer.getSourceFile();
                if (data == null) {
                    layer.clearAllStops();
                } else {
                    readFromBytes(data, f -> {
                        try {
                            layer.loadStops(f, m -> {});
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
                // Runs on both branches so a later save still targets the user's file, not a
                // deleted temp file.
                layer.setSourceFile(origin);
            }
        }

        // == X-Y-Times =========================================================
        if (s.xyTimeDataPerLayer != null) {
            for (XyTimeManager layer : panel.getXyTimeLayers()) {
                if (!s.xyTimeDataPerLayer.containsKey(layer.getLayerId())) continue;
                byte[] data = s.xyTimeDataPerLayer.get(layer.getLayerId());
                // Same source-file preservation as for DRT stops.
                File origin = layer.getSourceFile();
                if (data == null) {
                    layer.clearData();
                } else {
                    readFromBytes(data, f -> {
                        try {
                            layer.loadSavedFile(f, m -> {});
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
                layer.setSourceFile(origin);
            }
        }

        // == Standalone Vehicles ==============================================
        if (s.standaloneVehiclesPerLayer != null) {
            for (VehiclesManager layer : panel.getVehiclesLayers()) {
                if (!s.standaloneVehiclesPerLayer.containsKey(layer.getLayerId())) continue;
                byte[] data = s.standaloneVehiclesPerLayer.get(layer.getLayerId());
                // Same source-file preservation as for DRT stops.
                File origin = layer.getSourceFile();
                if (data == null) {
                    layer.clearVehicles();
                } else {
                    readFromBytes(data, f -> {
                        try {
                            layer.loadVehicles(f, true, m -> {});
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
                layer.setSourceFile(origin);
            }
        }

        long duration = System.currentTimeMillis() - startTime;
        System.out.println("[Undo/Redo] Snapshot restored in " + duration + "ms.");

        // Controls are rebuilt and enabled only after all layers are restored, so they reflect the
        // final state.
        app.rebuildLayerControls();
        app.setControlsEnabled(app.editNetworkHasData());
        panel.onDataChanged();

        // Every painter cache is dropped because any layer may now hold new objects.
        panel.getPainter().invalidateLinkCache();
        panel.getPainter().invalidateTransitLineCache();
        panel.getPainter().invalidateStopCache();
        panel.getPainter().invalidateActivityCache();
        panel.getPainter().invalidateLegLayersCache();
        panel.getPainter().invalidateFacilityCache();

        panel.getViewState().setTransform(savedTx, savedTy, savedScale);
        panel.repaint();
    }

    // =========================================================================
    // State queries
    // =========================================================================

    /** Whether a restore is currently running. */
    public boolean isBusy() { return busy; }
    /** Whether there is at least one step waiting to be undone. */
    public boolean canUndo() { return !undoStack.isEmpty(); }
    /** Whether there is at least one step waiting to be redone. */
    public boolean canRedo() { return !redoStack.isEmpty(); }

    /**
     * Returns the head of the undo stack as an opaque checkpoint token, or
     * {@code null} when the undo stack is empty. Pass it to
     * {@link #revertToMark(Object)} to undo the steps recorded since.
     */
    public Object getUndoMark() {
        // peek returns the top step itself; revertToMark compares by identity, so the token must
        // be this exact object.
        return undoStack.isEmpty() ? null : undoStack.peek();
    }

    /**
     * Reverts (undoes) every step recorded since the given mark, top-down,
     * via the normal {@link #undo()} path.
     */
    public void revertToMark(Object mark) {
        // Stops when the mark is on top. A mark no longer in the stack, or null, undoes
        // everything; the loop also ends if undo empties the stack.
        while (!undoStack.isEmpty() && undoStack.peek() != mark) {
            undo();
        }
    }

    // =========================================================================
    // Helpers (Snapshot-Management)
    // =========================================================================

    /**
     * Clones the lightweight Vehicle wrapper objects (IDs and types only) for affected departures.
     * Returns {@code null} when nothing was found.
     */
    private List<Vehicle> extractVehiclesFromDepartures(Collection<PtDeparture> departures, TransitManager owner) {
        // Returns null rather than an empty list so callers can store null for "no vehicles
        // touched".
        if (departures == null || owner == null || owner.getVehicles() == null) return null;
        List<Vehicle> result = new ArrayList<>();
        Map<Id<Vehicle>, Vehicle> vMap = owner.getVehicles().getVehicles();
        for (PtDeparture dep : departures) {
            if (dep.getVehicleId() != null) {
                Vehicle v = vMap.get(dep.getVehicleId());
                if (v != null) {
                    // Only the id and type are copied, so restoring re-adds a plain wrapper
                    // without any other state the original held.
                    Vehicle clone = new Vehicle(v.getId(), v.getVehicleType());
                    result.add(clone);
                }
            }
        }
        // An empty result is folded into null, matching the early return above.
        return result.isEmpty() ? null : result;
    }

    /** Re-adds vehicle wrapper objects that are missing from the container map. */
    private void restoreLightweightVehicles(List<Vehicle> vehicles, TransitManager owner) {
        if (vehicles == null || owner == null || owner.getVehicles() == null) return;
        Vehicles container = owner.getVehicles();
        for (Vehicle v : vehicles) {
            // Skips ids already present, so repeated undo/redo does not overwrite a vehicle added
            // since.
            if (!container.getVehicles().containsKey(v.getId())) container.addVehicle(v);
        }
        refreshVehiclesUI();
    }

    /** Removes vehicle wrapper objects from the container map. */
    private void removeLightweightVehicles(List<Vehicle> vehicles, TransitManager owner) {
        if (vehicles == null || owner == null || owner.getVehicles() == null) return;
        Vehicles container = owner.getVehicles();
        for (Vehicle v : vehicles) container.removeVehicle(v.getId());
        refreshVehiclesUI();
    }

    /** Tells every visible transit vehicle editor dialog to refresh. */
    private void refreshVehiclesUI() {
        for (Window window : Window.getWindows()) {
            if (window instanceof EditorDialogTransitVehicles && window.isVisible()) {
                // Deferred to the event thread because this may run off it during a restore.
                SwingUtilities.invokeLater(() -> ((EditorDialogTransitVehicles) window).refreshAfterUndo());
            }
        }
    }

    /** Collects the distinct vehicle types used by the given vehicles. */
    private List<VehicleType> extractTypesForVehicles(List<Vehicle> vehicles, TransitManager owner) {
        // Returns null for no vehicles as well as for no resolvable types.
        if (vehicles == null || vehicles.isEmpty() || owner == null || owner.getVehicles() == null) return null;
        Set<Id<VehicleType>> seen = new HashSet<>();
        List<VehicleType> result = new ArrayList<>();
        Map<Id<VehicleType>, VehicleType> typeMap = owner.getVehicles().getVehicleTypes();
        for (Vehicle v : vehicles) {
            if (v.getVehicleType() == null) continue;
            Id<VehicleType> tid = v.getVehicleType().getId();
            // HashSet.add returns false for a repeated id, so each type is looked up and listed
            // once.
            if (!seen.add(tid)) continue;
            VehicleType t = typeMap.get(tid);
            // Types missing from the container are dropped silently.
            if (t != null) result.add(t);
        }
        return result.isEmpty() ? null : result;
    }

    /** Re-registers vehicle types that are missing from the container. */
    private void restoreLightweightVehicleTypes(List<VehicleType> types, TransitManager owner) {
        if (types == null || owner == null || owner.getVehicles() == null) return;
        Vehicles container = owner.getVehicles();
        for (VehicleType t : types) {
            if (!container.getVehicleTypes().containsKey(t.getId())) container.addVehicleType(t);
        }
        refreshVehiclesUI();
    }

    /** Removes vehicle types from the container, skipping those still used by a vehicle. */
    private void removeLightweightVehicleTypes(List<VehicleType> types, TransitManager owner) {
        if (types == null || owner == null || owner.getVehicles() == null) return;
        Vehicles container = owner.getVehicles();
        for (VehicleType t : types) {
            // A type is kept while any remaining vehicle references it, so removal never leaves a
            // vehicle with an unregistered type.
            boolean stillInUse = container.getVehicles().values().stream()
                    .anyMatch(v -> v.getVehicleType() != null && v.getVehicleType().getId().equals(t.getId()));
            if (!stillInUse) {
                container.removeVehicleType(t.getId());
            }
        }
        refreshVehiclesUI();
    }

    // =========================================================================
    // Byte serialisation helpers
    // =========================================================================

    /**
     * Runs a file-writing action against a temp file and returns its bytes.
     */
    private byte[] writeToBytes(FileAction writer) throws Exception {
        // The suffix lets readers that choose compression by file name treat the temp file as
        // gzipped XML.
        File temp = File.createTempFile("ms_snap", ".xml.gz");
        try {
            writer.run(temp);
            try (FileInputStream fis = new FileInputStream(temp);
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                fis.transferTo(bos);
                return bos.toByteArray();
            }
        } finally {
            // Deleted in finally so a failing writer does not leave temp files behind; the return
            // value of delete is ignored.
            temp.delete();
        }
    }

    /**
     * Materialises {@code data} to a temp file and runs {@code reader} against
     * it. Null-safe — a no-op for a missing layer snapshot.
     */
    private void readFromBytes(byte[] data, FileAction reader) throws Exception {
        // Lets callers pass a map lookup directly; a missing layer runs no reader.
        if (data == null) return;
        File temp = File.createTempFile("ms_rest", ".xml.gz");
        try {
            // The stream is closed before the reader runs so all bytes are flushed to disk first.
            try (FileOutputStream fos = new FileOutputStream(temp)) {
                fos.write(data);
            }
            reader.run(temp);
        } finally {
            temp.delete();
        }
    }
}
