/*
 * Once install has registered it, listens to all AWT window and component events and turns each
 * editing session in a style window into one undo entry. A session start stores the style returned
 * by captureNow, and the session end passes that earlier snapshot to record. Style dialogs use the
 * single openDialog/before pair, while look windows each keep their own snapshot in liveSessions.
 * Session ends are deferred with invokeLater so the final edits are applied before recording, and
 * the end handlers ignore a second notice for the same window.
 */
package de.quavario.studio;

import de.quavario.studio.diffMapPersons.PersonComparisonDialog;
import de.quavario.studio.signals.SignalStyleDialog;
import de.quavario.studio.style.StyleSnapshot;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

/**
 * Records one undo entry per style-dialog session (styler dialogs and the signal style editor).
 * <p>
 * A session opens when a style dialog is opened and captures the style before any change; it ends
 * when the dialog is closed or hidden, and the captured snapshot is then handed to the recorder.
 * Only one dialog session is tracked at a time.
 * <p>
 * Live look windows (the person-comparison dialog) record per activation: a session starts when the
 * window is activated and ends when it is closed, hidden or loses focus to a window outside its
 * owner tree.
 * <p>
 * The tracker knows nothing about what the snapshot encodes, capturing and recording go through
 * {@code captureNow} and {@code record}.
 */
final class StyleDialogUndoTracker implements AWTEventListener {

    private final Supplier<StyleSnapshot> captureNow;
    private final Predicate<StyleSnapshot> record;
    private Window openDialog;
    /**
     * Style captured when openDialog was opened; null while no dialog session is open.
     */
    private StyleSnapshot before;

    /** The tracker currently registered with the toolkit. */
    private static StyleDialogUndoTracker installed;

    StyleDialogUndoTracker(Supplier<StyleSnapshot> captureNow, Predicate<StyleSnapshot> record) {
        this.captureNow = captureNow;
        this.record = record;
    }

    void install() {
        // replace a previously installed tracker
        if (installed != null) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(installed);
        }
        installed = this;
        Toolkit.getDefaultToolkit().addAWTEventListener(this,
                AWTEvent.WINDOW_EVENT_MASK | AWTEvent.COMPONENT_EVENT_MASK);
    }

    @Override
    public void eventDispatched(AWTEvent event) {
        if (event instanceof WindowEvent we) {
            Window w = we.getWindow();
            // A second style dialog opened while one is tracked is ignored by dialogOpened.
            if (we.getID() == WindowEvent.WINDOW_OPENED && isStyleDialog(w)) {
                dialogOpened(w);
            } else if (we.getID() == WindowEvent.WINDOW_CLOSED && w == openDialog) {
                // commit after the pending events have been processed
                SwingUtilities.invokeLater(() -> dialogClosed(w));
            } else if (isLiveLookWindow(w)) {
                liveWindowEvent(we);
            }
        } else if (event instanceof ComponentEvent ce
                && ce.getID() == ComponentEvent.COMPONENT_HIDDEN) {
            // COMPONENT_HIDDEN and WINDOW_CLOSED can both arrive for one dialog, and each
            // schedules dialogClosed; its openDialog check lets only the first one record.
            if (ce.getComponent() == openDialog) {
                // hiding the dialog ends its session as well
                Window w = openDialog;
                SwingUtilities.invokeLater(() -> dialogClosed(w));
            } else if (ce.getComponent() instanceof Window w && liveSessions.containsKey(w)) {
                // hiding a look window ends its live session
                SwingUtilities.invokeLater(() -> liveSessionEnded(w));
            }
        }
    }

    /** Starts or ends the live session of a look window on activation changes and close. */
    private void liveWindowEvent(WindowEvent we) {
        Window w = we.getWindow();
        switch (we.getID()) {
            case WindowEvent.WINDOW_CLOSED -> SwingUtilities.invokeLater(() -> liveSessionEnded(w));
            case WindowEvent.WINDOW_ACTIVATED -> liveSessionStarted(w);
            case WindowEvent.WINDOW_DEACTIVATED -> {
                // focus moving to a window owned by the look window keeps the session open
                if (!isOwnedBy(we.getOppositeWindow(), w)) {
                    // A null opposite window, as when focus leaves the application, also ends the
                    // session, since isOwnedBy returns false for null.
                    SwingUtilities.invokeLater(() -> liveSessionEnded(w));
                }
            }
        }
    }

    /**
     * Whether {@code child} is {@code owner} or owned by it, directly or indirectly; a null
     * {@code child} yields false.
     */
    private static boolean isOwnedBy(Window child, Window owner) {
        // Walks the owner chain upwards from child; reaching owner means child lies in owner's
        // tree.
        for (Window o = child; o != null; o = o.getOwner()) {
            if (o == owner) {
                return true;
            }
        }
        return false;
    }

    void dialogOpened(Window w) {
        if (openDialog != null) {
            return;
        }
        // The snapshot is taken when WINDOW_OPENED arrives, before any edit in the dialog.
        openDialog = w;
        before = captureNow.get();
    }

    void dialogClosed(Window w) {
        if (w != openDialog) {
            return; // unmatched or already handled close, record once
        }
        // The fields are cleared before record runs, so a dialog opened during record starts a
        // fresh session; record's boolean result is not used.
        StyleSnapshot b = before;
        openDialog = null;
        before = null;
        record.test(b);
    }

    /**
     * Starts a live session for {@code w} unless one is already open, capturing the current style.
     */
    void liveSessionStarted(Window w) {
        // Repeated activations keep the snapshot from the first one, so one entry covers the whole
        // session.
        if (!liveSessions.containsKey(w)) {
            liveSessions.put(w, captureNow.get());
        }
    }

    /**
     * Ends the live session for {@code w}, if any, and records the snapshot taken at its start.
     */
    void liveSessionEnded(Window w) {
        // remove returns null for windows without a session, so repeated end notices record
        // nothing.
        StyleSnapshot b = liveSessions.remove(w);
        if (b != null) {
            record.test(b);
        }
    }

    /** Snapshots taken at the start of each open live session. */
    private final Map<Window, StyleSnapshot> liveSessions = new IdentityHashMap<>();

    /**
     * Ends and records all open live sessions and returns their windows.
     */
    List<Window> flushLiveSessions() {
        // The keys are copied first because liveSessionEnded removes entries from the map during
        // the loop.
        List<Window> flushed = new ArrayList<>(liveSessions.keySet());
        for (Window w : flushed) {
            liveSessionEnded(w);
        }
        return flushed;
    }

    /** Re-opens the sessions of the given windows that are still showing and active. */
    void resumeLiveSessions(List<Window> windows) {
        for (Window w : windows) {
            // Only windows still visible and focused get a new session, with a fresh snapshot
            // taken now.
            if (w.isShowing() && w.isActive()) {
                liveSessionStarted(w);
            }
        }
    }

    static boolean isStyleDialog(Window w) {
        if (w == null) {
            return false;
        }
        if (w instanceof SignalStyleDialog) {
            return true;
        }
        Class<?> c = w.getClass();
        // Besides the signal dialog, matches classes in the same package as StyleSnapshot whose
        // simple name starts with StylerDialog, except StylerDialogRule.
        return c.getPackageName().equals(StyleSnapshot.class.getPackageName())
                && c.getSimpleName().startsWith("StylerDialog")
                && !c.getSimpleName().equals("StylerDialogRule");
    }

    static boolean isLiveLookWindow(Window w) {
        return w instanceof PersonComparisonDialog;
    }
}
