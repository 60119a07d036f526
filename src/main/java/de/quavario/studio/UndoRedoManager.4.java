package de.quavario.studio;

import de.quavario.simInfra.Id;
import de.quavario.simInfra.network.NetworkChangeEvent;
import de.quavario.simInfra.population.Household;
import de.quavario.simInfra.population.Households;
import de.quavario.simInfra.pt.PtLine;
import de.quavario.simInfra.pt.PtRoute;
import de.quavario.simInfra.pt.PtStopFacility;
import de.quavario.simInfra.pt.Vehicle;
import de.quavario.simInfra.pt.VehicleType;
import de.quavario.simInfra.signals.SignalsData;
import de.quavario.studio.network.NetworkChangeEventsSet;
import de.quavario.studio.network.NetworkLayer;
import de.quavario.studio.population.PopulationManager;
import de.quavario.studio.transit.TransitManager;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Application-wide undo/redo ledger.
 *
 * <p>Each transit step carries its owning layer's id and resolves it lazily at run time,
 * so an undo targets the layer the edit was made on.</p>
 *
 * <p>Deep-state steps (vehicles, the whole transit layer) store an in-memory byte snapshot
 * produced by the layer's own {@code save…} API.</p>
 */
public class UndoRedoManager {

    private final QuavaRioGuiApp app;
    private final QuavaRioPanel panel;
    private final Deque<Step> undoStack = new ArrayDeque<>();
    private final Deque<Step> redoStack = new ArrayDeque<>();
    // While `busy` is set, any further undo/redo request is rejected so the stacks are never
    // re-entered. heavyTitle names the operation currently running ("Undo"/"Redo").
    private volatile boolean busy = false;
    private String heavyTitle = "Undo";
    /**
     * Coalesces style-dialog sessions into undo steps. May be {@code null}; live sessions are
     * flushed before an undo/redo and resumed afterwards.
     */
    private StyleDialogUndoTracker styleTracker;

    /**
     * One inverse operation in the ledger.
     */
    private interface UndoableAction {
        void restore() throws Exception;
    }

    /**
     * An un-do/re-doable step: the action plus a short, human-readable description of the
     * change it reverses.
     */
    private static final class Step {
        final UndoableAction action;
        final String label;

        Step(UndoableAction action, String label) {
            this.action = action;
            this.label = label;
        }
    }

    /**
     * A transit change's owner layer, recorded by a layer id and resolved to the layer lazily
     * at run time. The no-arg constructor takes the currently active edit-transit layer at record
     * time, while the stop/line overloads resolve the owner from the given feature.
     */
    private final class TransitTarget implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String layerId;

        TransitTarget(de.quavario.simInfra.pt.PtStopFacility stop) {
            TransitManager layer = panel.getTransitLayerForStop(stop);
            this.layerId = layer != null ? layer.getLayerId() : null;
        }

        TransitTarget(de.quavario.simInfra.pt.PtLine line) {
            TransitManager layer = panel.getTransitLayerForLine(line);
            this.layerId = layer != null ? layer.getLayerId() : null;
        }

        TransitTarget() {
            TransitManager layer = panel.getEditTransitLayer();
            this.layerId = layer != null ? layer.getLayerId() : null;
        }

        /** Wraps an id recorded earlier. */
        TransitTarget(String layerId) {
            this.layerId = layerId;
        }

        /** The recorded owner layer's id ({@code null} when there was no transit layer at record time). */
        String id() {
            return layerId;
        }

        /** The owner layer right now — resolved by id, {@code null} when it cannot be found. */
        TransitManager get() {
            return transitLayerFromId(layerId);
        }
    }

    // === Transit timetable (stop-table edits) ========================================
    private class RouteRenameAction implements UndoableAction {
        final Id<PtLine> lineId;
        final Id<PtRoute> oldId, newId;

        final TransitTarget target;

        // With `ref` omitted it targets the then-active edit-transit layer.
        RouteRenameAction(Id<PtLine> l, Id<PtRoute> o, Id<PtRoute> n) { this(l, o, n, new TransitTarget().id()); }
        /**
         * A null ref is kept as is; get() then resolves through transitLayerFromId(null).
         */
        RouteRenameAction(Id<PtLine> l, Id<PtRoute> o, Id<PtRoute> n, String ref) {
            lineId = l; oldId = o; newId = n; target = new TransitTarget(ref);
        }

        @Override
        public void restore() {
            // When the owner layer can no longer be resolved, the step does nothing and raises no
            // error.
            TransitManager layer = target.get();  // resolve at run time
            if (layer != null) {
                // Swapping the argument order makes the same action serve both directions: undo
                // renames new back to old.
                layer.renameTransitRoute(lineId, newId, oldId);  // swap new → old
            }
        }
    }

    private class SignalsSnapshotAction implements UndoableAction {
        final NetworkLayer layer; final SignalsData snapshot;
        SignalsSnapshotAction(NetworkLayer layer, SignalsData snapshot) { this.layer = layer; this.snapshot = snapshot; }
        /**
         * The copy made at record time is applied onto the layer's existing signals object, and
         * that layer is then reported to the app as changed.
         */
        @Override public void restore() { layer.getSignals().copyFrom(snapshot); app.onSignalsChanged(layer); }
    }

    private class ChangeEventsAddedAction implements UndoableAction {
        final NetworkChangeEventsSet set;
        final List<NetworkChangeEvent> added;
        ChangeEventsAddedAction(NetworkChangeEventsSet set, List<NetworkChangeEvent> added) { this.set = set; this.added = added; }
        @Override
        public void restore() {
            java.util.List<NetworkChangeEvent> list = set.getEvents().getEvents();
            // Positions are looked up in the live list when undo runs, not at record time, because
            // earlier undo steps may have moved these events since.
            final TreeMap<Integer, NetworkChangeEvent> positions = UndoRedoManager.positionsOf(list, added);
            // remove from the highest index down so earlier indices stay valid
            for (int index : positions.descendingKeySet()) {
                list.remove(index);
            }
            app.refreshChangeEventsAndHouseholdsTables();
        }
    }
    private static class ChangeEventsRemovedAction implements UndoableAction {
        final NetworkChangeEventsSet set;
        final java.util.TreeMap<Integer, NetworkChangeEvent> removedAt;
        final Runnable refresh;
        private ChangeEventsRemovedAction(NetworkChangeEventsSet set,
                                          java.util.TreeMap<Integer, NetworkChangeEvent> removedAt,
                                          Runnable refresh) {
            this.set = set; this.removedAt = removedAt; this.refresh = refresh;
        }
        @Override
        public void restore() {
            java.util.List<NetworkChangeEvent> list = set.getEvents().getEvents();
            // re-insert in ascending index order so later (higher) ones land after earlier ones
            for (java.util.Map.Entry<Integer, NetworkChangeEvent> en : removedAt.entrySet()) {
                // Ascending order rebuilds the original layout: entries {1:a, 3:b} restored into
                // [x, y, z] give [x, a, y, b, z]. An index past the end is clamped to the list
                // size, so the event is appended rather than causing IndexOutOfBoundsException.
                list.add(Math.min(en.getKey(), list.size()), en.getValue());
            }
            refresh.run();
        }
    }

    private class HouseholdsAddedAction implements UndoableAction {
        final PopulationManager layer; final List<Household> added;
        HouseholdsAddedAction(PopulationManager layer, List<Household> added) { this.layer = layer; this.added = added; }
        @Override
        public void restore() {
            Households households = layer.getHouseholds();
            for (Household h : added) {
                // Removes only when the id still maps to this very object (identity, not equals),
                // so a different household that later took the same id is left alone.
                if (households.get(h.getId()) == h) households.remove(h.getId());
            }
            app.refreshChangeEventsAndHouseholdsTables();
        }
    }

    /** Records a transit route rename. */
    public void recordRouteRename(Id<PtLine> lineId, Id<PtRoute> oldId, Id<PtRoute> newId, TransitManager owner) {
        // Store the owner's id so undo resolves the layer at run time.
        addToUndoStack(new RouteRenameAction(lineId, oldId, newId, owner != null ? owner.getLayerId() : new TransitTarget().id()),
                "Rename transit route " + oldId + " to " + newId);
    }

    /**
     * Records the current transfer times involving a stop before it is edited.
     * The owner layer is the currently active edit-transit layer.
     */
    public void recordTransferTimesBeforeEdit(Id<PtStopFacility> stopId, Map<Id<PtStopFacility>, Double> oldFrom, Map<Id<PtStopFacility>, Double> oldTo) {
        addToUndoStack(new TransferTimesEditAction(stopId, oldFrom, oldTo), "Edit transfer times at stop " + stopId);
    }
    /** As above, for an explicit {@code owner} layer. */
    public void recordTransferTimesBeforeEdit(Id<PtStopFacility> stopId, Map<Id<PtStopFacility>, Double> oldFrom, Map<Id<PtStopFacility>, Double> oldTo, TransitManager owner) {
        addToUndoStack(new TransferTimesEditAction(stopId, oldFrom, oldTo, owner != null ? owner.getLayerId() : new TransitTarget().id()), "Edit transfer times at stop " + stopId);
    }

    /** Snapshot the whole minimum-transfer-times map — for edits that touch many stops. */
    public void recordAllTransferTimesBeforeEdit() { recordAllTransferTimesBeforeEdit(panel.getEditTransitLayer()); }
    public void recordAllTransferTimesBeforeEdit(TransitManager owner) {
        // No step is recorded when there is no owner or schedule, so the next undo skips this
        // edit.
        if (owner == null || owner.getTransitSchedule() == null) return;
        // Each inner map is copied as well, because a shallow copy would share the inner maps and
        // later edits would change the snapshot too.
        Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> clone = new HashMap<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>>();
        Map<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> times = owner.getTransitSchedule().getMinimumTransferTimes();
        for (Map.Entry<Id<PtStopFacility>, Map<Id<PtStopFacility>, Double>> e : times.entrySet()) {
            clone.put(e.getKey(), new HashMap<Id<PtStopFacility>, Double>(e.getValue()));
        }
        // No label is passed for this step, unlike the per-stop overload.
        addToUndoStack(new AllTransferTimesEditAction(clone, owner.getLayerId()));
    }

    // === Network change events ===========================================================
    /**
     * Records the given events before they are edited, as one step. The returned handle accepts
     * further events via {@link #addChangeEventBeforeEdit}.
     */
    public Object recordChangeEventsBeforeEdit(NetworkChangeEventsSet set, Collection<NetworkChangeEvent> events) {
        // The action is pushed before the caller edits and is returned as a handle, so events
        // added later through the handle belong to the same step.
        final ChangeEventsChangedAction action = new ChangeEventsChangedAction(set);
        for (NetworkChangeEvent e : events) action.add(e);
        addToUndoStack(action);
        return action;
    }
    public void addChangeEventBeforeEdit(Object handle, NetworkChangeEvent event) {
        // A handle of any other type is ignored silently.
        if (handle instanceof ChangeEventsChangedAction) ((ChangeEventsChangedAction) handle).add(event);
    }
    /** Inverse for "add these events": remove them. */
    public void recordChangeEventsAdded(NetworkChangeEventsSet set, java.util.List<NetworkChangeEvent> added) {
        // The list is copied so later changes to the caller's list do not change what undo
        // removes.
        addToUndoStack(new ChangeEventsAddedAction(set, new java.util.ArrayList<>(added)),
                "Add " + UndoRedoManager.count(added.size(), "network change event", "network change events"));
    }
    /** Inverse for "delete these events": re-insert them at their original positions. */
    public void recordChangeEventsRemoved(NetworkChangeEventsSet set, java.util.List<NetworkChangeEvent> removed) {
        // Positions are taken from the list as it is before the deletion, so this must be called
        // before the events are removed.
        addToUndoStack(new ChangeEventsRemovedAction(set,
                positionsOf(set.getEvents().getEvents(), removed), app::refreshChangeEventsAndHouseholdsTables),
                "Delete " + UndoRedoManager.count(removed.size(), "network change event", "network change events"));
    }

    // === Control signals: whole-plan snapshot =============================================
    /**
     * Inverse for any signal-plan edit: restore a deep copy of the signal system. Call BEFORE
     * mutating. A {@code null} layer is a no-op, so callers need not null-check.
     */
    public void recordSignalsBeforeEdit(NetworkLayer layer) {
        if (layer == null) return;
        // The snapshot is a copy taken now, so this must be called before any mutation, or the
        // undo would restore the already-changed plan.
        addToUndoStack(new SignalsSnapshotAction(layer, layer.getSignals().copy()));
    }

    // === Households =======================================================================
    /**
     * Records the given households before they are edited, as one step. The returned handle
     * accepts further households via {@link #addHouseholdBeforeEdit}.
     */
    public Object recordHouseholdsBeforeEdit(PopulationManager layer, Collection<Household> households) {
        final HouseholdsChangedAction action = new HouseholdsChangedAction(layer);
        for (Household h : households) action.add(h);
        addToUndoStack(action);
        return action;
    }
    public void addHouseholdBeforeEdit(Object handle, Household household) {
        if (handle instanceof HouseholdsChangedAction) ((HouseholdsChangedAction) handle).add(household);
    }
    /** Inverse for "add these households": remove them individually. */
    public void recordHouseholdsAdded(PopulationManager layer, java.util.List<Household> added) {
        addToUndoStack(new HouseholdsAddedAction(layer, new java.util.ArrayList<>(added)),
                "Add " + UndoRedoManager.count(added.size(), "household", "households"));
    }
    /** Inverse for "delete these households": re-insert them at their original positions. */
    public void recordHouseholdsRemoved(PopulationManager layer, java.util.List<Household> removed) {
        // Like the change-event case, positions come from the current household order, so this
        // must run before the households are removed.
        addToUndoStack(new HouseholdsRemovedAction(layer,
                positionsOf(layer.getHouseholds().inOrder(), removed), app::refreshChangeEventsAndHouseholdsTables),
                "Delete " + UndoRedoManager.count(removed.size(), "household", "households"));
    }

    // === Vehicles === The captured state belongs to a specific layer's transit manager,
    // so the owner is bound at record time by its layer id.

    /** Convenience: snapshot the currently active edit-transit layer's vehicles. */
    public void recordVehiclesStateBeforeEdit() { recordVehiclesStateBeforeEdit(panel.getEditTransitLayer()); }

    /** Snapshot the vehicles of {@code owner}. */
    public void recordVehiclesStateBeforeEdit(TransitManager owner) { recordVehiclesStateBeforeEdit(owner, null); }

    /**
     * As above, with an explicit {@code label} for the undo step.
     */
    public void recordVehiclesStateBeforeEdit(TransitManager owner, String label) {
        try {
            // Nothing is recorded when there is no owner or no vehicles.
            if (owner == null || owner.getVehicles() == null) return;
            // The vehicles are serialised through the layer's own save API into memory, so the
            // step holds bytes rather than live objects.
            final byte[] vData = writeToBytes(file -> owner.saveVehicles(file));
            addToUndoStack(new VehiclesSnapshotAction(vData, owner.getLayerId()), label);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Snapshot the transit schedule and vehicles of {@code layer}, before mutating it. */
    public void recordTransitLayerStateBeforeEdit(TransitManager layer) { recordTransitLayerStateBeforeEdit(layer, null); }

    /** As above, with an explicit {@code label} — {@code null} uses the generic "Change schedule “…”". */
    public void recordTransitLayerStateBeforeEdit(TransitManager layer, String label) {
        try {
            if (layer == null) return;
            // Each part is snapshotted only if it exists; a missing part is stored as null.
            final byte[] scheduleData = layer.isTransitScheduleLoaded() ? writeToBytes(file -> layer.saveTransitSchedule(file)) : null;
            final byte[] vehicleData  = layer.getVehicles() != null ? writeToBytes(file -> layer.saveVehicles(file)) : null;
            addToUndoStack(new TransitLayerSnapshotAction(scheduleData, vehicleData, layer.getLayerId()), label != null ? label : "Change schedule “" + layer.getName() + "”");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // === Undo the creation of the automatic missing vehicles
    /**
     * Records that {@code createdVehicles}/{@code createdTypes} were just auto-created on the
     * active edit-transit layer.
     */
    public void recordMissingVehiclesCreation(List<Vehicle> createdVehicles, List<VehicleType> createdTypes) {
        recordMissingVehiclesCreation(createdVehicles, createdTypes, panel.getEditTransitLayer());
    }

    /**
     * Records that {@code createdVehicles}/{@code createdTypes} were just auto-created on
     * {@code owner}, so the inverse removes them from that layer. Nothing is recorded when both
     * lists are null or empty.
     */
    public void recordMissingVehiclesCreation(List<Vehicle> createdVehicles, List<VehicleType> createdTypes, TransitManager owner) {
        // Nothing is recorded when both lists are null or empty; one non-empty list is enough to
        // record the step.
        if ((createdVehicles == null || createdVehicles.isEmpty())
                && (createdTypes == null || createdTypes.isEmpty())) return;
        addToUndoStack(new MissingVehiclesCreatedAction(createdVehicles, createdTypes,
                owner != null ? owner.getLayerId() : null),
                "Create " + UndoRedoManager.count(UndoRedoManager.size(createdVehicles), "missing vehicle", "missing vehicles"));
    }

    // === Undo / redo ======================================================================
    /** Undoes one step. */
    public void undo() { undo(1); }

    /** Re-applies one step. */
    public void redo() { redo(1); }

    /** Undoes {@code steps} steps at once. */
    public void undo(int steps) { run(steps, undoStack, redoStack); }

    /** Re-applies {@code steps} steps at once. */
    public void redo(int steps) { run(steps, redoStack, undoStack); }

    /** Applies up to {@code steps} inverse actions and moves them to the opposite stack. */
    private void run(int steps, Deque<Step> from, Deque<Step> to) {
        // A step still running is not re-entered.
        if (busy) return;
        // heavyTitle is set by comparing the stack object itself, so only a call that takes
        // undoStack as its source counts as "Undo".
        heavyTitle = from == undoStack ? "Undo" : "Redo";
        // Flush every open live style session before its step can be moved between stacks;
        // resume them once the work is done.
        java.util.List<Window> live = styleTracker != null ? styleTracker.flushLiveSessions() : java.util.List.of();
        try {
            // The finish hook decides from the actions actually applied.
            final List<UndoableAction> applied = new ArrayList<>();
            try {
                for (int i = 0; i < steps && !from.isEmpty(); i++) {
                    // The inverse is pushed onto the opposite stack before restore() runs, so it
                    // must capture the current state first; restoring first would make the inverse
                    // capture the already-restored state.
                    final Step step = from.pop();
                    to.push(new Step(createInverseAction(step.action), step.label));
                    applied.add(step.action);
                    // A step whose restore() throws is already in `applied` and its inverse is
                    // already on the opposite stack; only the source stack is cleared below.
                    step.action.restore();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Stacks out of sync — discard history rather than risk corruption
                from.clear();
            }
            // When nothing was applied, for example when steps is zero or the stack is empty, no
            // rebuild or selection clear happens, but the buttons are still refreshed.
            if (!applied.isEmpty()) {
                try {
                    finishOperation(applied);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            updateButtons();
        } finally {
            // This runs even when a restore or finish throws, so style dialogs flushed above are
            // never left suspended.
            if (styleTracker != null) styleTracker.resumeLiveSessions(live);
        }
    }

    /**
     * User-initiated undo from the UI. Restoring a whole-data snapshot can take long on a large
     * scenario, so a run touching any heavy step first asks for confirmation, and a wait cursor is
     * shown for the duration. Programmatic {@link #undo()} stays silent.
     */
    public void undoFromUi(int steps, Component parent) {
        // This check runs before the dialog, so no confirmation is shown while another undo or
        // redo is running.
        if (busy) return;
        if (!confirmHeavySteps(undoStack, steps, "Undo", parent)) return;
        withWaitCursor(parent, () -> undo(steps));
    }

    /** User-initiated redo from the UI — see {@link #undoFromUi}. */
    public void redoFromUi(int steps, Component parent) {
        if (busy) return;
        if (!confirmHeavySteps(redoStack, steps, "Redo", parent)) return;
        withWaitCursor(parent, () -> redo(steps));
    }

    /** Asks before restoring a whole-data snapshot among the next {@code steps} steps of {@code stack}; true → proceed. */
    private boolean confirmHeavySteps(Deque<Step> stack, int steps, String verb, Component parent) {
        // A non-interactive run never shows a dialog and always proceeds.
        if (!QuavaRioGuiApp.isInteractive()) return true;  // non-interactive run: never block on a dialog
        final List<String> heavy = new ArrayList<>();
        int i = 0;
        // A Deque iterates from its head, which is the same order pop() uses, so these are exactly
        // the next `steps` steps to run.
        for (Step s : stack) {
            // The counter increments on every step, so only the first `steps` entries are checked
            // for heavy actions.
            if (i++ >= steps) break;
            if (isHeavy(s.action)) heavy.add(s.label);
        }
        if (heavy.isEmpty()) return true;
        final StringBuilder msg = new StringBuilder();
        msg.append(heavy.size() == 1
                ? verb + " “" + heavy.get(0) + "” restores all loaded data from a snapshot.\n"
                : verb + " includes " + heavy.size() + " steps that restore all loaded data from a snapshot:\n");
        if (heavy.size() > 1) {
            for (String h : heavy) msg.append("   • ").append(h).append('\n');
        }
        msg.append("\nWith a large scenario this can take from a few seconds to several minutes,\n")
           .append("during which the application does not respond.\n")
           .append("Please wait until it has finished and do not close the application meanwhile.\n\n")
           .append("Continue?");
        final int choice = JOptionPane.showConfirmDialog(parent,
                msg.toString(), verb + ": Restore All Data?",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // Closing the dialog returns a value other than OK_OPTION, so it counts as cancel.
        return choice == JOptionPane.OK_OPTION;
    }

    /** Shows a busy cursor on the owning window for the duration of {@code work} (restoring the previous one). */
    private static void withWaitCursor(Component parent, Runnable work) {
        // A null parent, or one not yet placed in a window, gives no window; the work still runs,
        // just without a wait cursor.
        final Window w = parent == null ? null
                : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
        final Cursor before = w != null ? w.getCursor() : null;
        if (w != null) w.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            work.run();
        } finally {
            // The previous cursor is put back even when the work throws.
            if (w != null) w.setCursor(before);
        }
    }

    /**
     * Post-undo/redo bookkeeping, scoped to what the steps touched. Look-only steps (layer rename,
     * style and look restores) only invalidate the style caches and, for look steps, rebuild the
     * layer controls. Anything else falls back to the full clear-and-rebuild.
     */
    private void finishOperation(List<UndoableAction> applied) {
        boolean anyStyle = false, anyLook = false, onlyLooks = true;
        for (UndoableAction a : applied) {
            // The checks form an else-if chain, so a single action updates at most one flag; a
            // layer rename changes none of them and keeps onlyLooks true.
            if (a instanceof StyleSnapshotAction) anyStyle = true;
            else if (a instanceof LayerLookAction) anyLook = true;
            else if (!(a instanceof LayerRenameAction)) onlyLooks = false;
        }
        // When only look steps ran, the selection and painter caches are kept, because nothing in
        // the data changed.
        if (onlyLooks) {
            if (anyStyle || anyLook) app.invalidateAllStyleCaches();
            if (anyLook) app.rebuildLayerControls();
            return;
        }
        // The style caches are invalidated after the full rebuild, so mixed runs that include look
        // steps still drop stale styles.
        finishOperation();
        if (anyStyle || anyLook) app.invalidateAllStyleCaches();
    }

    /** Full finish: clears the selection, rebuilds the controls, drops the painter caches and repaints. */
    private void finishOperation() {
        panel.getSelectionModel().clearSelection();
        app.rebuildLayerControls();
        // Controls are enabled only when the edit network has data after the restore.
        app.setControlsEnabled(app.editNetworkHasData());
        panel.onDataChanged();
        panel.getPainter().invalidateLinkCache();
        panel.getPainter().invalidateTransitLineCache();
        panel.getPainter().invalidateStopCache();
        panel.getPainter().invalidatePolygonCache();
        panel.getPainter().invalidateFacilityCache();
        panel.repaint();
    }
}
