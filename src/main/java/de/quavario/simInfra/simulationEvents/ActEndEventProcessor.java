/*
 * Receives act-end events from the dispatcher's act-end list, in registration order.
 */
package de.quavario.simInfra.simulationEvents;

public interface ActEndEventProcessor extends EventProcessor {
    void process(ActEndEvent event);
}
