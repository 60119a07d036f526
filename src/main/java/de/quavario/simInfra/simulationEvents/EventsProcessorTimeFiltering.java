/*
 * Wraps another EventsProcessor and passes on only the events inside an optional time window.
 * Events before startTime are dropped, and a throttled progress message reports the skipped time.
 * The first event after endTime sends a one-time finalization message; that event and every later
 * one throw TimeFilterAbortException. Registration calls go straight to the delegate.
 */
package de.quavario.simInfra.simulationEvents;

import de.quavario.simInfra.MStudioTimeFormatUtils;

import java.util.function.Consumer;

public class EventsProcessorTimeFiltering implements EventsProcessor {

    private final EventsProcessor delegate;
    /**
     * A null bound disables that side of the filter, and an event exactly at either bound passes
     * because both comparisons are strict.
     */
    private final Double startTime;
    private final Double endTime;

    private boolean isAborted = false;
    private long lastUpdateTimeMillis = 0;
    private double lastReportedSimTime = -1;

    private final Consumer<Object> progressConsumer;
    private boolean finalizationMessageSent = false;

    /**
     * Carries no stack trace, because fillInStackTrace returns the instance unfilled, which keeps
     * the throw for each event cheap.
     */
    public static class TimeFilterAbortException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        @Override
        public synchronized Throwable fillInStackTrace() {
            return this;
        }
    }

    public EventsProcessorTimeFiltering(EventsProcessor delegate, Double startTime, Double endTime, Consumer<Object> progressConsumer) {
        this.delegate = delegate;
        this.startTime = startTime;
        this.endTime = endTime;
        this.progressConsumer = progressConsumer;
    }

    @Override
    public void process(Event event) {
        if (isAborted) {
            return;
        }

        double eventTime = event.getTime();

        if (startTime != null && eventTime < startTime) {
            long now = System.currentTimeMillis();
            // Report at most once per second of wall-clock time, and only for advancing simulation time
            if (now - lastUpdateTimeMillis > 1000 && eventTime > lastReportedSimTime) {
                // The first skipped event always reports, since lastUpdateTimeMillis starts at 0
                // and lastReportedSimTime at -1. Example: skips at 100 s and 100.5 s within one
                // wall-clock second produce one message.
                if (progressConsumer != null) {
                    progressConsumer.accept("Skipping events at time " + MStudioTimeFormatUtils.writeTime(eventTime) + "...");
                }
                lastUpdateTimeMillis = now;
                lastReportedSimTime = eventTime;
            }
            return;
        }

        if (endTime != null && eventTime > endTime) {
            if (!finalizationMessageSent) {
                if (progressConsumer != null) {
                    progressConsumer.accept("Time window reached. Finalizing analysis...");
                }
                finalizationMessageSent = true;
            }
            // finalizationMessageSent limits only the message; the exception is thrown again for
            // every later event.
            throw new TimeFilterAbortException();
        }

        delegate.process(event);
    }

    @Override
    public void addProcessor(de.quavario.simInfra.simulationEvents.EventProcessor eventProcessor) {
        delegate.addProcessor(eventProcessor);
    }

    @Override
    public void removeProcessor(de.quavario.simInfra.simulationEvents.EventProcessor eventProcessor) {
        delegate.removeProcessor(eventProcessor);
    }
}
