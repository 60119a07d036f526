/*
 * Receives transit-driver-start events, routed by their concrete event class.
 */
package de.quavario.simInfra.simulationEvents;

public interface TransitDriverStartsEventProcessor extends EventProcessor {
    void process(TransitDriverStartsEvent event);
}
