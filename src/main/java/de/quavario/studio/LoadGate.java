package de.quavario.studio;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Decides which loads must wait for which and which may run at the same
 * time; waiting loads start once nothing they collide with is running.
 */
public final class LoadGate {

    /**
     * The kinds of load; the label is a readable name of the kind.
     */
    public enum Kind {
        NETWORK("a network"),
        TRANSIT("a transit schedule"),
        VEHICLES("vehicles"),
        DRT_VEHICLES("DRT vehicles"),
        POPULATION("a population"),
        HOUSEHOLDS("households"),
        FACILITIES("facilities"),
        COUNTS("counts"),
        CHANGE_EVENTS("network change events"),
        EVENTS("events"),
        TRAIN_STATES("train states"),
        LINK_ATTRIBUTES("link attributes"),
        XY_TIME("XY-time data"),
        POLYGONS("polygons"),
        DRT_STOPS("DRT stops"),
        DRT_AREAS("DRT areas"),
        PERSONS_CSV("a persons CSV"),
        ANNOTATIONS("annotations"),
        OBJECT_ATTRIBUTES("object attributes"),
        /** Collides with every other load. */
        SESSION("the session reset");

        final String label;

        Kind(String label) {
            this.label = label;
        }
    }

    /**
     * Loads that must wait while a network is loading.
     */
    private static final Set<Kind> BOUND_TO_A_NETWORK = EnumSet.of(
            Kind.TRANSIT, Kind.DRT_VEHICLES, Kind.POPULATION, Kind.HOUSEHOLDS,
            Kind.FACILITIES, Kind.COUNTS, Kind.CHANGE_EVENTS, Kind.EVENTS,
            Kind.TRAIN_STATES, Kind.LINK_ATTRIBUTES, Kind.DRT_STOPS,
            Kind.OBJECT_ATTRIBUTES);

    /**
     * Loads whose objects can carry object attributes; an object attributes
     * load waits for them.
     */
    private static final Set<Kind> CARRY_OBJECT_ATTRIBUTES = EnumSet.of(
            Kind.NETWORK, Kind.TRANSIT, Kind.VEHICLES, Kind.POPULATION,
            Kind.HOUSEHOLDS, Kind.FACILITIES);

    /**
     * Whether a load of kind {@code starting} must wait while a load of kind
     * {@code running} is in progress.
     */
    static boolean collides(Kind starting, Kind running) {
        // Two loads of the same kind never run at the same time.
        if (starting == running) {
            return true;
        }
        if (starting == Kind.SESSION || running == Kind.SESSION) {
            return true;
        }
        // A network load waits for every other running load.
        if (starting == Kind.NETWORK) {
            return true;
        }
        if (running == Kind.NETWORK && BOUND_TO_A_NETWORK.contains(starting)) {
            return true;
        }
        if (starting == Kind.HOUSEHOLDS && running == Kind.POPULATION) {
            return true;
        }
        if (starting == Kind.POPULATION && running == Kind.FACILITIES) {
            return true;
        }
        if (starting == Kind.EVENTS && running == Kind.TRANSIT) {
            return true;
        }
        // An object attributes load waits while any load whose objects can carry attributes is
        // running.
        if (starting == Kind.OBJECT_ATTRIBUTES && CARRY_OBJECT_ATTRIBUTES.contains(running)) {
            return true;
        }
        return false;
    }

    /**
     * A load in progress. {@code openWorkers} of 0 does not mean finished as
     * long as {@code started} is false: the start code may still add workers.
     */
    private static final class Running {
        final Kind kind;
        final String what;
        int openWorkers;
        boolean started;
        final List<SwingWorker<?, ?>> workers = new ArrayList<>();

        Running(Kind kind, String what) {
            this.kind = kind;
            this.what = what;
        }
    }

    private record Waiting(Kind kind, String what, Runnable start) {
    }

    private final List<Running> running = new ArrayList<>();
    /**
     * Loads whose code is running right now; {@link #track} attaches workers
     * to the topmost one.
     */
    private final Deque<Running> starting = new ArrayDeque<>();
    private final List<Waiting> waiting = new ArrayList<>();
    private final Consumer<String> log;

    /**
     * @param log receives a line when a load has to wait or starts later; may be null
     */
    LoadGate(Consumer<String> log) {
        // A null log becomes a no-op, so callers need no null checks.
        this.log = log != null ? log : msg -> { };
    }

    /**
     * Starts now, if possible, otherwise waits for the colliding load.
     */
    public void run(Kind kind, String what, Runnable start) {
        // Loads whose start code is running right now do not block, so a load can start another
        // from inside its start code.
        String blocker = blockerOf(kind, waiting.size(), starting);
        if (blocker != null) {
            waiting.add(new Waiting(kind, what, start));
            log.accept("\n" + what + " waits until " + blocker + " has finished loading.");
        } else {
            startNow(kind, what, start);
        }
    }

    /**
     * Counts the worker towards the load whose code is running; the load
     * finishes once all its workers are done.
     */
    public void track(SwingWorker<?, ?> worker) {
        // Workers created outside any start code, and null workers, are not counted.
        Running load = starting.peek();
        if (load == null || worker == null) {
            return;
        }
        load.openWorkers++;
        load.workers.add(worker);
        worker.addPropertyChangeListener(event -> {
            if ("state".equals(event.getPropertyName())
                    && event.getNewValue() == SwingWorker.StateValue.DONE) {
                load.openWorkers--;
                // While the start code still runs, reaching zero does not finish the load;
                // startNow checks it once the code returns.
                if (load.openWorkers == 0 && load.started) {
                    finish(load);
                }
            }
        });
    }

    /**
     * Whether a load of this kind is running or waiting.
     */
    public boolean isBusy(Kind kind) {
        for (Running r : running) {
            if (r.kind == kind) {
                return true;
            }
        }
        for (Waiting w : waiting) {
            if (w.kind() == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether any load is running or waiting.
     */
    public boolean isBusy() {
        return !running.isEmpty() || !waiting.isEmpty();
    }

    /**
     * The load whose code is running right now, or null; can be handed to
     * {@link #continueLoad} later.
     */
    public Object currentLoad() {
        return starting.peek();
    }

    /**
     * Runs a later part of a load so that workers started there still count
     * towards it, as long as the load is still running.
     */
    public void continueLoad(Object load, Runnable part) {
        // A load that has already finished is not pushed back, so later workers are not counted
        // towards it.
        if (load instanceof Running r && running.contains(r)) {
            starting.push(r);
            try {
                part.run();
            } finally {
                starting.pop();
            }
        } else {
            part.run();
        }
    }

    /**
     * Names of the loads in progress.
     */
    public List<String> runningLoads() {
        List<String> names = new ArrayList<>();
        for (Running r : running) {
            names.add(r.what);
        }
        return names;
    }

    /**
     * Cancels all unfinished workers of the loads in progress.
     */
    public void cancelRunning() {
        for (Running r : new ArrayList<>(running)) {
            for (SwingWorker<?, ?> w : r.workers) {
                if (!w.isDone()) {
                    w.cancel(true);
                }
            }
        }
    }

    /**
     * Drops all waiting loads and returns their names.
     */
    public List<String> dropWaiting() {
        List<String> dropped = new ArrayList<>();
        for (Waiting w : waiting) {
            dropped.add(w.what());
        }
        waiting.clear();
        return dropped;
    }

    private void startNow(Kind kind, String what, Runnable start) {
        Running load = new Running(kind, what);
        running.add(load);
        starting.push(load);
        try {
            start.run();
        } finally {
            starting.pop();
            // Set only after the start code returns, so workers that end during the start code
            // cannot finish the load early.
            load.started = true;
            // A load without workers is finished once its start code returns.
            if (load.openWorkers == 0) {
                finish(load);
            }
        }
    }

    /**
     * The name of the load that {@code kind} has to wait for, or null. Loads
     * in {@code callers} are ignored, as are waiting loads that themselves wait
     * for one of them; only the first {@code queuedBefore} waiting loads count.
     */
    private String blockerOf(Kind kind, int queuedBefore, Collection<Running> callers) {
        // Running loads block first; after that, waiting loads earlier in the queue block in both
        // directions, so later loads do not jump ahead.
        for (Running r : running) {
            if (!callers.contains(r) && collides(kind, r.kind)) {
                return r.what;
            }
        }
        // Loads queued earlier keep their turn.
        for (int i = 0; i < queuedBefore && i < waiting.size(); i++) {
            Waiting w = waiting.get(i);
            // A queued load that itself waits for one of the callers is skipped, since it can only
            // run after them and would otherwise block them forever.
            if (waitsForAnyOf(w.kind(), callers)) {
                continue;
            }
            if (collides(kind, w.kind()) || collides(w.kind(), kind)) {
                return w.what();
            }
        }
        return null;
    }

    private static boolean waitsForAnyOf(Kind kind, Collection<Running> loads) {
        for (Running r : loads) {
            if (collides(kind, r.kind)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a finished load and starts waiting loads later on the EDT.
     */
    private void finish(Running load) {
        // A second call for the same load does nothing.
        if (!running.remove(load)) {
            return; // already finished
        }
        // Waiting loads start on the EDT in a later event, not inside the worker's listener or the
        // start code.
        SwingUtilities.invokeLater(this::startWhatMayStart);
    }

    /**
     * Starts waiting loads in order as long as one of them is no longer blocked.
     */
    private void startWhatMayStart() {
        while (true) {
            Waiting next = null;
            for (int i = 0; i < waiting.size(); i++) {
                Waiting w = waiting.get(i);
                // Only loads queued before index i count, so the first unblocked load in queue
                // order starts.
                if (blockerOf(w.kind(), i, List.of()) == null) {
                    next = waiting.remove(i);
                    break;
                }
            }
            if (next == null) {
                return;
            }
            log.accept("\n" + next.what() + " starts loading.");
            // After each start the queue is scanned again from the front, since the new load may
            // block others.
            startNow(next.kind(), next.what(), next.start());
        }
    }
}
