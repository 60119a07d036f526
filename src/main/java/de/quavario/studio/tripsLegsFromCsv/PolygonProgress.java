package de.quavario.studio.tripsLegsFromCsv;

import java.util.concurrent.CancellationException;

/**
 * Progress and cooperative-cancellation callback for the long-running polygon
 * operations.
 *
 * <p>{@link #isCancelled()} is <b>cooperative</b>: the geometry work checks it
 * between steps.
 */
public interface PolygonProgress {

    /** Reports the current step; a non-positive {@code total} means indeterminate. */
    void report(int done, int total, String message);

    /** {@code true} once the user asked to cancel. */
    default boolean isCancelled() {
        // Implementations that do not override this can never be cancelled.
        return false;
    }

    /** Throws a {@link CancellationException} once cancellation was requested. */
    default void checkCancelled() {
        // Only takes effect where the work calls it, so the running step always finishes first.
        if (isCancelled()) {
            throw new CancellationException("Cancelled by the user");
        }
    }

    /** The do-nothing implementation. */
    PolygonProgress NONE = (done, total, message) -> { };
}
