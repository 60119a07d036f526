/*
 * Receives person-enters-vehicle events; one object may implement several such interfaces.
 */
package de.quavario.simInfra.simulationEvents;

public interface PersonEntersVehicleEventProcessor extends EventProcessor {
    void process(PersonEntersVehicleEvent event);
}
