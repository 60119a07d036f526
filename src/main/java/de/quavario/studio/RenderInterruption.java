package de.quavario.studio;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.InvocationEvent;
import java.awt.event.MouseEvent;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Decides whether a layer rebuild may be abandoned during a map paint because
 * user input is waiting.
 * <ul>
 *   <li>{@link #beginFrame} and {@link #endFrame} surround a map paint;
 *       {@link #endFrame} reports whether a rebuild of the frame was
 *       abandoned.</li>
 *   <li>{@link #mayAbandon} tells whether a rebuild may be abandoned: only
 *       in an armed frame and only when a previous result exists.</li>
 *   <li>{@link #run} executes the rebuild, either to completion or until a
 *       checkpoint abandons it. Once a rebuild was abandoned in a frame, later
 *       abandonable rebuilds of that frame are not started.</li>
 *   <li>{@link #checkpoint} is called by the running rebuild at regular
 *       intervals.</li>
 * </ul>
 */
final class RenderInterruption {

    /**
     * Thrown by {@link #checkpoint()} when pending user input ends the
     * rebuild early. Caught in {@link #run}.
     * <p>
     * Created once and without a stack trace, since it only serves as a signal.
     */
    static final class Aborted extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private Aborted() {
            super("layer rebuild abandoned for pending user input", null, false, false);
        }
    }

    /**
     * One shared instance is thrown each time; it has no stack trace and is suppression-free, so
     * reusing it costs no allocation.
     */
    private static final Aborted ABORTED = new Aborted();

    /** Minimum pause between two event queue inspections, in nanoseconds. */
    static final long CHECK_INTERVAL_NANOS = 10_000_000L; //=10ms

    /**
     * Number of checkpoints between two clock reads: only every
     * CLOCK_STRIDE-th checkpoint reads the time, and only when
     * {@link #CHECK_INTERVAL_NANOS} has passed is the event queue inspected.
     */
    static final int CLOCK_STRIDE = 4;

    private final BooleanSupplier inputPending;

    private final boolean armEveryPaint;

    private boolean armed = false;
    private boolean abandonedThisFrame = false;

    private boolean rebuildRunning = false;
    private int countdown = CLOCK_STRIDE;
    private long nextLookNanos = 0;

    /**
     * Built for the map panel, it watches the event queue for mouse input
     * aimed at the map panel.
     */
    RenderInterruption(Component map) {
        // The map panel version arms only paints that are marked interruptible.
        this(() -> userInputQueued(map), false);
    }

    /**
     * @param inputPending  tells whether user input is waiting
     * @param armEveryPaint arms every frame, not only interruptible ones
     */
    RenderInterruption(BooleanSupplier inputPending, boolean armEveryPaint) {
        this.inputPending = inputPending;
        this.armEveryPaint = armEveryPaint;
    }

    // Does nothing; posted only for the side effect of the posting itself.
    private static final Runnable NO_OP = () -> {
    };

    /**
     * Tells whether a mouse wheel, press or drag event aimed at the map panel
     * or one of its children is waiting on the system event queue.
     */
    static boolean userInputQueued(Component map) {
        EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();

        // Post an empty event first so that pending native input is moved
        // onto the queue before it is peeked.
        queue.postEvent(new InvocationEvent(Toolkit.getDefaultToolkit(), NO_OP));

        return isOn(map, queue.peekEvent(MouseEvent.MOUSE_WHEEL))
                || isOn(map, queue.peekEvent(MouseEvent.MOUSE_PRESSED))
                || isOn(map, queue.peekEvent(MouseEvent.MOUSE_DRAGGED));
    }

    /**
     * Resolves the component under the position of a mouse event and checks
     * whether it is the map panel or one of its children. Returns
     * <code>false</code> for non-mouse events, <code>null</code>, and events
     * whose source is not a component.
     */
    static boolean isOn(Component map, AWTEvent event) {
        if (!(event instanceof MouseEvent mouse)
                || !(mouse.getSource() instanceof Component source)) {
            return false;
        }

        // Mouse coordinates are relative to the source, so the deepest child at that point decides
        // whether the map is hit.
        Component target = SwingUtilities.getDeepestComponentAt(source, mouse.getX(), mouse.getY());

        // When no child lies under the point, the source itself is taken as the target.
        if (target == null) {
            target = source;
        }

        return target == map || SwingUtilities.isDescendingFrom(target, map);
    }

    /**
     * Starts a map panel paint and arms it when it is interruptible or when
     * every paint is to be armed.
     */
    void beginFrame(boolean interruptible) {
        this.armed = interruptible || this.armEveryPaint;
        this.abandonedThisFrame = false;
    }

    /**
     * Closes the paint frame and reports whether a rebuild of the frame was
     * abandoned.
     */
    boolean endFrame() {
        this.armed = false;

        // The flag keeps its value until the next beginFrame resets it.
        return this.abandonedThisFrame;
    }

    /**
     * Tells whether a rebuild may be abandoned: the frame is armed and a
     * previous result exists to fall back on.
     */
    boolean mayAbandon(Object previous) {
        return this.armed && previous != null;
    }

    /**
     * Runs a layer rebuild, interruptible when {@link #mayAbandon} allows it.
     *
     * @return <code>true</code> when the rebuild finished,
     *         <code>false</code> when it was abandoned or not started because
     *         an earlier rebuild of this frame was abandoned.
     */
    boolean run(Object previous, Runnable rebuild) {
        // Without an armed frame or a previous result, the rebuild always runs to the end with
        // checkpoints disabled, since rebuildRunning stays false.
        if (!mayAbandon(previous)) {

            rebuild.run();

            return true;
        }

        // Abandonment is sticky for the frame: once a rebuild was abandoned,
        // further abandonable rebuilds of the same frame are skipped.
        if (this.abandonedThisFrame) {
            return false;
        }

        this.rebuildRunning = true;
        this.countdown = CLOCK_STRIDE;
        // The first queue inspection comes no earlier than 10 ms after the rebuild starts.
        this.nextLookNanos = System.nanoTime() + CHECK_INTERVAL_NANOS;

        try {
            rebuild.run();

            return true;
        } catch (Aborted aborted) {
            this.abandonedThisFrame = true;

            return false;
        } finally {
            // Cleared on every exit, so checkpoints called outside a rebuild stay no-ops even
            // after an abort or another exception.
            this.rebuildRunning = false;
        }
    }

    /**
     * Called by the running rebuild; aborts it when user input is pending.
     * A no-op outside of an interruptible rebuild, and cheap enough to be
     * called inside tight loops.
     */
    void checkpoint() {
        if (!this.rebuildRunning) {
            return;
        }

        // Most calls end here after a single decrement.
        if (--this.countdown > 0) {
            return;
        }

        this.countdown = CLOCK_STRIDE;

        long now = System.nanoTime();

        if (now < this.nextLookNanos) {
            return;
        }

        // The next inspection is scheduled from now, so inspections are at least 10 ms apart
        // however often checkpoints fire.
        this.nextLookNanos = now + CHECK_INTERVAL_NANOS;

        if (this.inputPending.getAsBoolean()) {
            // The exception leaves the rebuild and is caught in run, which marks the frame as
            // abandoned.
            throw ABORTED;
        }
    }
}
