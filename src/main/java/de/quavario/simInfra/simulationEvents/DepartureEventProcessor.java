/*
 * Receives departure events once added to an EventsProcessor implementation.
 */
package de.quavario.simInfra.simulationEvents;

public interface DepartureEventProcessor extends EventProcessor {
    void process(DepartureEvent event);
}
