package de.quavario.studio.ai;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Performs an agent-triggered scenario load with a deadline.
 *
 * <p>A load that never reports back, for instance because it is waiting behind a dialog, becomes
 * an error message delivered to the agent instead of an unanswered tool call.</p>
 *
 * <p>The GUI dispatch is injected, not hard-wired, so the waiting can be exercised with the
 * dispatch stubbed out.</p>
 */
final class AgentScenarioLoader implements AiAgentTools.ScenarioLoader {

    /** How long a load may take to report back before the agent is told it did not. */
    static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(5);

    /**
     * Starts a load and reports its outcome through the callback.
     *
     * <p>The callback receives {@code null} on success and the failure description otherwise.</p>
     */
    interface LoadDispatch {
        void start(String toolName, File file, Consumer<String> onError);
    }

    private final LoadDispatch dispatch;
    private final Duration timeout;

    AgentScenarioLoader(LoadDispatch dispatch) {
        this(dispatch, DEFAULT_TIMEOUT);
    }

    AgentScenarioLoader(LoadDispatch dispatch, Duration timeout) {
        this.dispatch = dispatch;
        this.timeout = timeout;
    }

    @Override
    public String loadFromPlayground(String toolName, File file) {
        // The latch is counted down at most once, by the first report; await returns as soon as
        // that happens.
        CountDownLatch reported = new CountDownLatch(1);
        AtomicReference<String> outcome = new AtomicReference<>();
        // Guards the callback so that a second report neither overwrites the outcome nor counts
        // the latch again.
        AtomicBoolean first = new AtomicBoolean(false);
        try {
            dispatch.start(toolName, file, message -> {
                // Only the first report counts when a dispatcher reports twice.
                if (first.compareAndSet(false, true)) {
                    outcome.set(message);
                    reported.countDown();
                }
            });
        } catch (RuntimeException ex) {
            // A broken dispatch must not strand the session either.
            return "The load could not be started: " + ex;
        }
        try {
            // A timeout shorter than one millisecond becomes zero, so await only checks whether
            // the report has already arrived.
            if (!reported.await(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                // toMinutes truncates, so a timeout under one minute is reported as 0 minutes.
                return "The load of '" + file.getName() + "' as " + toolName
                        + " did not report back within " + timeout.toMinutes() + " minutes. It may"
                        + " still be running, or it may be waiting behind a dialog in the"
                        + " application. Do not assume the file is loaded.";
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers further up still see the cancellation.
            Thread.currentThread().interrupt();
            return "The load of '" + file.getName() + "' was cancelled before it reported back.";
        }
        // Null here means success, matching the ScenarioLoader contract; the latch guarantees the
        // value was set before this read.
        return outcome.get();
    }
}
