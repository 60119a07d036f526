/*
 * Both event handlers share one wall-clock timestamp, so whichever event arrives first after the
 * interval reports its simulation time and restarts the wait.
 */
package de.quavario.analysis;

import de.quavario.simInfra.simulationEvents.ActEndEvent;
import de.quavario.simInfra.simulationEvents.ActEndEventProcessor;
import de.quavario.simInfra.simulationEvents.VehicleArrivesAtFacilityEvent;
import de.quavario.simInfra.simulationEvents.VehicleArrivesAtFacilityEventProcessor;

import java.util.function.Consumer;

/**
 * Reports the current simulation time to a consumer, at most once per update interval.
 * It listens to activity end events and vehicle arrivals at facilities.
 */
public class TimeProgressHandler implements ActEndEventProcessor, VehicleArrivesAtFacilityEventProcessor {

    private final Consumer<Object> progressConsumer;
    /**
     * Starting at zero lets the first event report at once, because the current wall-clock time is
     * far past one second.
     */
    private long lastUpdateTime = 0;
    private static final long UPDATE_INTERVAL_MS = 1000;

    public TimeProgressHandler(Consumer<Object> progressConsumer) {
        this.progressConsumer = progressConsumer;
    }

    @Override
    public void process(ActEndEvent event) {
        long now = System.currentTimeMillis();
        // Strictly greater, so an event exactly one second after the last report is not reported.
        if (now - lastUpdateTime > UPDATE_INTERVAL_MS) {
            if (progressConsumer != null) {
                progressConsumer.accept(event.getTime());
            }
            lastUpdateTime = now;
        }
    }

    @Override
    public void reset() {
        // The next event of either kind reports at once.
        lastUpdateTime = 0;
    }

    @Override
    public void process(VehicleArrivesAtFacilityEvent event) {
        long now = System.currentTimeMillis();
        // Same throttle as for activity ends, sharing lastUpdateTime.
        if (now - lastUpdateTime > UPDATE_INTERVAL_MS) {
            if (progressConsumer != null) {
                progressConsumer.accept(event.getTime());
            }
            lastUpdateTime = now;
        }
    }
}
