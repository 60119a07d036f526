/*
 * Receives vehicle position snapshots, the last event type tested during dispatch.
 */
package de.quavario.simInfra.simulationEvents;

public interface PositionEventProcessor extends EventProcessor {
    void process(PositionEvent event);
}
