/*
 * Receives signal group state change events from the dispatcher.
 */
package de.quavario.simInfra.simulationEvents;

public interface SignalGroupStateChangedEventProcessor extends EventProcessor {
    void process(SignalGroupStateChangedEvent event);
}
