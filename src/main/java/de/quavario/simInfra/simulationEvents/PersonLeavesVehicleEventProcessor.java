/*
 * Receives person-leaves-vehicle events, called in the order the processors were added.
 */
package de.quavario.simInfra.simulationEvents;

public interface PersonLeavesVehicleEventProcessor extends EventProcessor {
    void process(PersonLeavesVehicleEvent event);
}
