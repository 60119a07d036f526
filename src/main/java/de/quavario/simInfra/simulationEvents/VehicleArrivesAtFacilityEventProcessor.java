/*
 * Receives vehicle arrivals at transit stop facilities from the dispatcher.
 */
package de.quavario.simInfra.simulationEvents;

public interface VehicleArrivesAtFacilityEventProcessor extends EventProcessor {
    void process(VehicleArrivesAtFacilityEvent event);
}
